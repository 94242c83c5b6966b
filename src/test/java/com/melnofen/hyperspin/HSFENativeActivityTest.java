/*
 * Drives HSFENativeActivity under Robolectric, building a fresh one before each test and calling
 * its public entry points directly, as native code would. It then checks the visible effects:
 * system UI flags on the decor view, intents recorded by the shadow activity, the latest toast,
 * and dialogs tracked by ShadowDialog. Tests register package-manager entries so that chosen
 * launches resolve and others fail. ROM files are made in a temporary folder whose path serves as
 * the ROM directory.
 */
package com.melnofen.hyperspin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the activity from the manifest and calls its jobs as the native engine would. */
@RunWith(RobolectricTestRunner.class)
public class HSFENativeActivityTest {
	/**
	 * Tests AND the current visibility with this mask, so extra bits set alongside these three do
	 * not break the comparison.
	 */
	private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * JUnit creates and deletes this folder around each test, so a ROM file made in one test is
	 * never seen by another.
	 */
	@Rule
	public TemporaryFolder roms = new TemporaryFolder();

	private ActivityController<HSFENativeActivity> controller;
	private HSFENativeActivity activity;
	private String romDir;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// window and dialog calls work at once.
		controller = Robolectric.buildActivity(HSFENativeActivity.class).setup();
		activity = controller.get();
		romDir = roms.getRoot().getPath();
	}

	/** Installs an activity taking the given action (VIEW with file data); launches of others then fail. */
	private void install(String pkg, String cls, String action) {
		ComponentName component = new ComponentName(pkg, cls);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		if (Intent.ACTION_VIEW.equals(action)) {
			filter.addDataScheme("file");
		}
		// The MAIN and LAUNCHER categories together let getLaunchIntentForPackage find the
		// component. checkActivities(true) makes startActivity throw for any intent that resolves
		// to nothing, which is how the tests reach fallbacks and warnings.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
		shadowOf(activity.getApplication()).checkActivities(true);
	}

	private Intent started() {
		// Pops the next recorded start, so a later call returns the following one, or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	private String toast() {
		// Drains the main looper first, so a toast shown from a posted task is recorded before the
		// latest one is read.
		idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startHidesTheBarsOnFocusAndWhenTheyShowAgain() {
		View decor = activity.getWindow().getDecorView();
		// Clearing the flags first means only the focus handler can have set them.
		decor.setSystemUiVisibility(0);
		controller.windowFocusChanged(true);
		assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);

		decor.setSystemUiVisibility(0);
		// While a change still reports the fullscreen bit, the listener must leave visibility
		// alone; a change reporting 0 must hide the bars again.
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
		assertEquals(0, decor.getSystemUiVisibility());
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
	}

	@Test
	public void launchAppStartsTheLaunchIntentOrWarns() {
		install("com.example.game", "com.example.game.Main", Intent.ACTION_MAIN);
		assertTrue(activity.launchApp("com.example.game"));
		assertEquals("com.example.game.Main", started().getComponent().getClassName());

		assertFalse(activity.launchApp("com.example.missing"));
		assertEquals("Warning - Attempting to launch an invalid app: com.example.missing", toast());
	}

	@Test
	public void launchEmulatorFindsTheRomByExtensionAndFallsBackToTheNextLauncher() throws Exception {
		roms.newFile("game.zip");
		install("com.example.emu", "com.example.emu.Main", Intent.ACTION_VIEW);
		// The first launcher is not installed, so its start fails and the second is tried. Only
		// game.zip exists, so of the extensions 7z and zip, only zip can match.
		assertTrue(activity.launchEmulator("/", "com.example.none/com.example.none.Main|com.example.emu/com.example.emu.Main",
				"game", romDir, "7z,zip", ""));
		Intent intent = started();
		assertEquals("com.example.emu", intent.getComponent().getPackageName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + romDir + "/game.zip", intent.getDataString());
		// Only one start may be recorded; the failed attempt on the first launcher leaves none.
		assertNull(started());
	}

	@Test
	public void launchEmulatorPassesTheRomUnderTheCommandOrAsRetroArchExtras() throws Exception {
		roms.newFile("game.zip");
		// With a plain launcher, a non-empty last argument names the extra that carries the ROM
		// path.
		assertTrue(activity.launchEmulator("/", "com.example.emu/com.example.emu.Main", "game", romDir, "zip", "ROM_PATH"));
		assertEquals(romDir + "/game.zip", started().getStringExtra("ROM_PATH"));

		// For a RetroArch component the last argument is instead a core path under the package's
		// data directory, as the expected LIBRETRO value shows.
		assertTrue(activity.launchEmulator("/", "com.retroarch/com.retroarch.browser.Main", "game", romDir, "zip",
				"cores/x.so"));
		Intent intent = started();
		assertEquals(romDir + "/game.zip", intent.getStringExtra("ROM"));
		assertEquals("/data/data/com.retroarch/cores/x.so", intent.getStringExtra("LIBRETRO"));
		// The expected value keeps the double slash, so any change to how this path is joined must
		// update it.
		assertEquals("/storage/emulated/0/Android/data/com.retroarch/files//retroarch.cfg",
				intent.getStringExtra("CONFIGFILE"));
		assertEquals("/data/data/com.retroarch", intent.getStringExtra("DATADIR"));
	}

	@Test
	public void launchEmulatorWarnsOnAMissingRomOrWhenNoLauncherStarts() throws Exception {
		install("com.example.emu", "com.example.emu.Main", Intent.ACTION_VIEW);
		// No ROM exists yet, so the launch must fail before starting anything, even though the
		// emulator is installed.
		assertFalse(activity.launchEmulator("/", "com.example.emu/com.example.emu.Main", "game", romDir, "zip", ""));
		assertNull(started());
		assertEquals("Warning - Attempting to launch missing rom", toast());

		roms.newFile("game.zip");
		String launchers = "com.example.a/com.example.a.Main|com.example.b/com.example.b.Main";
		// Neither launcher is installed, and the warning must quote the whole pipe-separated
		// string.
		assertFalse(activity.launchEmulator("/", launchers, "game", romDir, "zip", "ROM_PATH"));
		assertEquals("Warning - Attempting to launch invalid emulator(s): " + launchers, toast());
	}

	@Test
	public void putgetSharedPrefsFromIniStoresAndReadsBack() {
		// Going by these asserts, a value other than -1 is stored and -1 returned; passing -1
		// reads the stored value back, and a key never stored reads as -1.
		assertEquals(-1, activity.putgetSharedPrefsFromIni("volume", 7));
		assertEquals(7, activity.putgetSharedPrefsFromIni("volume", -1));
		assertEquals(-1, activity.putgetSharedPrefsFromIni("never", -1));
	}

	@Test
	public void showMenuListsTheMainMenuAndItsFirstEntryOpensAbout() {
		activity.showMenu();
		idleMainLooper();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String[] entries = activity.getResources().getStringArray(R.array.main_menu);
		assertEquals(entries.length, menu.getListView().getAdapter().getCount());
		assertEquals(entries[0], menu.getListView().getAdapter().getItem(0));

		// Clicking the first entry must open the About dialog, whose message starts with the build
		// date and includes about_text.
		shadowOf(menu).clickOnItem(0);
		idleMainLooper();
		ShadowAlertDialog about = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("About", about.getTitle());
		String message = about.getMessage().toString();
		assertTrue(message.startsWith("Build Date: "));
		assertTrue(message.contains(activity.getString(R.string.about_text)));
	}

	@Test
	public void showExitDialogFinishesTheActivityWhenDismissed() {
		activity.showExitDialog();
		idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// Plain dismissal, with no button pressed, must finish the activity.
		dialog.dismiss();
		idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
