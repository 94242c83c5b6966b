/*
 * Runs a frontend inside an Android NativeActivity and offers public Java helpers that launch
 * other apps and emulators, keep integer settings, and show menus and dialogs. launchEmulator
 * finds the first ROM extension present on disk, then tries each configured launcher component in
 * order, building the intent in one of three ways; the first launcher that starts ends the search.
 * Failures are logged and shown as toasts, and toast and dialog work is posted with runOnUiThread
 * so it runs on the UI thread whatever thread calls these methods. Full-screen immersive flags are
 * reapplied whenever the bars reappear or the window regains focus.
 */
package com.melnofen.hyperspin;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*============================================================================


                       H Y P E R S P I N   F R O N T E N D


GENERAL DESCRIPTION:

Contains native activity methods for HSFENativeActivity.

============================================================================*/
public class HSFENativeActivity extends NativeActivity {
	public static final String TAG = "HSFENativeActivity";

	static {
	    // Loaded once, when the class is initialized, so the libraries are in memory before any
	    // instance's onCreate runs.
	    System.loadLibrary("avformat");
	    System.loadLibrary("avcodec");
	    System.loadLibrary("swscale");
	    System.loadLibrary("avutil");
	}
	
	/**
	 * Returns true only if startActivity accepted the launch intent. A package with no launcher
	 * entry gives a null intent; the exception startActivity then throws is caught, so the method
	 * shows a toast and returns false.
	 */
	public boolean launchApp(String packageName) {
		PackageManager pManager = getPackageManager();
		Intent i = pManager.getLaunchIntentForPackage(packageName);

		boolean result = true;
		try {
			startActivity(i);
		} catch (Exception e) {
			String msg = "Warning - Attempting to launch an invalid app: " + packageName;
			Log.w(TAG, msg);
			runOnUiThread(new ToastError(msg));
			
			result = false;
		}
		
		return result;
	}
	
	/**
	 * romExt is a comma list, while packageNameAndClass and command are pipe lists matched by
	 * index. For example, romExt "zip,7z", romDir "/roms" and rom "game" check /roms/game.zip and
	 * then /roms/game.7z.
	 */
	public boolean launchEmulator(String workingDir, String packageNameAndClass, String rom, 
			String romDir, String romExt, String command) {
		
        String []multiRomExt  = romExt.split(",");
        int iSuffix;
        for (iSuffix = 0; iSuffix < multiRomExt.length; ++iSuffix )
        {
        	File romFile = new File(romDir + "/" + rom + "." + multiRomExt[iSuffix]);
        	
        	if (romFile.exists())
        	{
        		break;
        	}
        }
        
        // iSuffix reaches the array length only when no candidate file exists.
        if (iSuffix < multiRomExt.length)
        {
			String []multiPackageClass = packageNameAndClass.split("\\|");
			String []multiCommand = command.split("\\|");
	
			// Padding lets multiCommand[i] be read for every launcher. For example, "a/A|b/B" with
			// command "x" gives ["x", null], so launcher b falls through to the URI form.
			if (multiCommand.length < multiPackageClass.length)
			{
				//tmpMultiCommand is a temporary string array used for reallocating "multiCommand"
				String []tmpMultiCommand = multiCommand;
				multiCommand = new String[multiPackageClass.length];
				
				//Copy the existing commands, missing ones stay null
				System.arraycopy(tmpMultiCommand, 0, multiCommand, 0, tmpMultiCommand.length);
			}
	
			//Each package class is potentially a launcher for a given commmand
			//search for first usable launch point
			for (int i = 0; i < multiPackageClass.length; ++i)
			{
				boolean retrySuccess = true;
				Log.w(TAG, "Attempting " + i + ": " + multiPackageClass[i] + " args: " + multiCommand[i]);
				
				Intent launchIntent = new Intent();
				// Each entry is expected as package/class, and index 1 is read outside the try
				// block.
				String []splitPackageClass = multiPackageClass[i].split("/");
	
				launchIntent.setComponent(new ComponentName(splitPackageClass[0], splitPackageClass[1]));
	
				// RetroArch always gets libretro extras, even when its command is null. Other
				// launchers get the ROM path under the command as an extra key, or a file URI with
				// ACTION_VIEW when there is no command.
				if (splitPackageClass[0].equals("com.retroarch")) {
					setupLibretroIntent(launchIntent, splitPackageClass[0], rom, romDir, multiRomExt[iSuffix], multiCommand[i]);
				} else if (multiCommand[i] != null && !multiCommand[i].isEmpty()) {
					setupExtrasIntent(launchIntent, multiCommand[i], rom, romDir, multiRomExt[iSuffix]);
				} else {
					launchIntent.setAction(Intent.ACTION_VIEW);
					setupUriIntent(launchIntent, rom, romDir, multiRomExt[iSuffix]);
				}
	
				// A launcher that throws only clears retrySuccess, so the loop goes on to the next
				// one.
				try {
					startActivity(launchIntent);
				} catch (Exception e) {
					Log.w(TAG, "Warning - Launching " + splitPackageClass[0] + " failed");
					retrySuccess = false;
				}
	
				if (retrySuccess) {
					return true;
				}
			}

			// Reached only when every launcher threw.
			String msg = "Warning - Attempting to launch invalid emulator(s): " + packageNameAndClass;
			Log.w(TAG, msg);
			runOnUiThread(new ToastError(msg));
			
			return false;
        }
        else
        {
        	String msg = "Warning - Attempting to launch missing rom";
			Log.w(TAG, msg);
			
			runOnUiThread(new ToastError(msg));
			return false;
        }
	}
	
	/**
	 * command is taken as a path under the package's data directory, naming the core to load. IME
	 * passes on the device's default input method read from secure settings.
	 */
	private void setupLibretroIntent(Intent i, String pkg, String rom, 
            String romDir, String romExt, String command) {
		
		Context ctx = this.getApplicationContext();

		i.putExtra("ROM", romDir + "/" + rom + "." + romExt);
		i.putExtra("LIBRETRO", "/data/data/" + pkg + "/" + command);
		i.putExtra("CONFIGFILE", "/storage/emulated/0/Android/data/com.retroarch/files//retroarch.cfg");
		i.putExtra("IME", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
		i.putExtra("DATADIR", "/data/data/" + pkg);
		
		Log.d(TAG, "Retroarch Intent: " + i.getComponent().getPackageName() + " ROM: " + i.getStringExtra("ROM") +
					" LIBRETRO: " + i.getStringExtra("LIBRETRO") + " CONFIGFILE: " + i.getStringExtra("CONFIGFILE") +
					" IME: " + i.getStringExtra("IME") + " DATADIR: " + i.getStringExtra("DATADIR"));
	}
	
	private void setupExtrasIntent(Intent i, String command, String rom, 
			String romDir, String romExt) {

		// The command string is used as the extra key, and its value is the full ROM path.
		i.putExtra(command, romDir + "/" + rom + "." + romExt);
		
		Log.d(TAG, "Extras Intent: " + i.getComponent().getPackageName() + "/" + i.getComponent().getClassName() + " Action: " + i.getAction() + " Extra: " + command + " " + i.getStringExtra(command));
	}
	
	private void setupUriIntent(Intent i, String rom, 
			String romDir, String romExt) {

		// Built by plain concatenation, so the path is not percent-encoded before Uri.parse.
		String uriString = "file://" + romDir + "/" + rom + "." + romExt;		

		Uri romURI = Uri.parse(uriString);
		i.setData(romURI);
		
		Log.d(TAG, "Uri Intent: " + i.getComponent().getPackageName() + "/" + i.getComponent().getClassName() + " Action: " + i.getAction() + " Rom: " + i.getDataString());
	}
	
	// Stores the value when val >= 0 (returns -1), otherwise returns the stored value
	public int putgetSharedPrefsFromIni(String key, int val) {
        int result = -1;
        // getPreferences is scoped to this activity. A negative val always means a read, so
        // negative values can't be stored, and a missing key reads as -1.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (val >= 0) {

	        SharedPreferences.Editor edit = settings.edit();
	        edit.putInt(key, val);
	        
	        // commit writes to storage before returning, so a read right after sees the value.
	        edit.commit();
	        
        } else {
        
        	result = settings.getInt(key, -1);
        }
        
        return result;
	}
	
	/**
	 * Only item 0 (About) has an action; any other index closes the menu and does nothing.
	 */
	public void showMenu() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(HSFENativeActivity.this);
				builder.setItems(R.array.main_menu, new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int which) {				        	  
				        	   switch (which) {
				        	   	case 0:
				        	   		showAboutDialog();
				        	   		break;
				        	   	default:
				        	   }
				           }
				});		
				AlertDialog dialog = builder.create();
				
				dialog.show();
			}			
		});		
	}
	
	/**
	 * The build date is the timestamp of the classes.dex entry in the installed APK. Any failure,
	 * including a missing entry, gives "Unknown".
	 */
	private void showAboutDialog() {
		String lastModified = "Build Date: ";
		
		try {
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
		
			lastModified += SimpleDateFormat.getDateInstance().format(new Date(time));	
			zf.close();
		}
		catch (Exception e) {
			lastModified += "Unknown";
		}
		
		// HTML line breaks, because the message goes through Html.fromHtml.
		lastModified += "<br/><br/>";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HSFENativeActivity.this);
		builder.setTitle("About");
		builder.setMessage(Html.fromHtml(lastModified + getString(R.string.about_text)));
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	// Show a missing data folder dialog and exit the HSFE when it is dismissed
	public void showExitDialog() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				AlertDialog.Builder builder = new AlertDialog.Builder(HSFENativeActivity.this);
				
				builder.setTitle("No Hyperspin Data Folder Found!");
				builder.setMessage("Valid locations are \"/storage/<UUID>/Hyperspin\", \"/sdcard/Hyperspin\", or \"/storage/sdcard0/Hyperspin\". Please visit frontend-info.example for more info.");
				builder.setPositiveButton("OK", null);
				
				// On Dismiss Exit the HSFE
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs on any dismissal, including the OK button, so the activity always
						// finishes after this dialog.
						HSFENativeActivity.this.finish();
					}
				});
				
				AlertDialog dialog = builder.create();
				
				dialog.show();
			}			
		});		
	}
	
	// Hide the navigation/status bars
	private void setUiVisibility(final View decorView, int visibility) {
		// Detect when the status bar become visible and hide (I never want these to show)
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
		{
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final View decorView = getWindow().getDecorView();
		
		// Brings back the immersive flags whenever the system shows the bars.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            	setUiVisibility(decorView, visibility);
            }
        });
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus)
	    {
	    	// Passing 0 forces the flags on at each focus gain, such as on return from a launched
	    	// app.
	    	setUiVisibility(getWindow().getDecorView(), 0);
	    }
	}
	
	/**
	 * Carries a message to be shown as a short toast when run on the UI thread.
	 */
	private class ToastError implements Runnable {
		String text;
		
		public ToastError(String text) {
			this.text = text;
		}
		
		@Override
		public void run() {			
			Toast.makeText(HSFENativeActivity.this, text, Toast.LENGTH_SHORT).show();
		}
	}	
}
