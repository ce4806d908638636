/*
 * Drives MainActivity's JavaScript bridge the way its page would and checks what each call does:
 * dialogs whose buttons load a URL or JavaScript into the WebView, toasts, history clearing and
 * app reload, preview playback, saving a ringtone to external or app storage, picking the default
 * ringtone and importing a contact. Before each test, openMainActivity goes from the splash to
 * MainActivity and takes the bridge object named Droid once the first page has finished, and every
 * test then calls that bridge through js. A Store provider under the media store authority records
 * each inserted row, so assertRingtone can check what the app registered.
 */
package com.evsatix.TrdWapLauncher;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class DroidStandardsTest {
	private MainActivity main;
	private WebView web;
	/**
	 * The object the WebView exposes to JavaScript as Droid; it is kept as Object and reached by
	 * reflection, so only the methods marked for JavaScript can be called.
	 */
	private Object droid;
	/**
	 * A prefix ending in a slash, built on PhoneHost's service root, to which the test file names
	 * preview.mp3, ringtone.mp3 and missing.mp3 are appended.
	 */
	private String files;
	/**
	 * The provider under the media store authority; its rows list receives each ringtone row the
	 * app inserts during a test.
	 */
	private Store media;

	@Before
	public void openMainActivity() throws Exception {
		// Sets the phone number in PhoneHost before any activity is built, so the activities
		// started below see it.
		PhoneHost.phone("5550100001");
		// Robolectric's own media store refuses _data, which a phone takes from an app that targets SDK 28.
		media = provider(MediaStore.AUTHORITY);
		files = PhoneHost.service().root() + "/files/";
		// setup() takes the splash through create, start and resume, and PhoneHost.next then
		// yields the MainActivity that the splash starts.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		open(PhoneHost.next(splash, MainActivity.class));
	}

	/** Takes the activity's bridge, once its WebView has finished the first page. */
	private void open(MainActivity activity) {
		main = activity;
		web = main.findViewById(R.id.webview);
		// The shadow WebView runs no page, so the finish callback is called by hand with the last
		// loaded URL before the bridge is read.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		droid = shadowOf(web).getJavascriptInterface("Droid");
	}

	/** Calls the bridge as the page does, which sees only the methods marked for JavaScript. */
	private void js(String name, Object... args) throws Exception {
		// Looks for a public method with the same name and argument count that carries
		// @JavascriptInterface, and tells overloads apart by their argument types.
		for (Method method : droid.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean fits = method.getName().equals(name) && types.length == args.length && method.isAnnotationPresent(JavascriptInterface.class);
			for (int i = 0; fits && i < types.length; i++) {
				// wrap() turns a primitive parameter type into its box, so showToast("Timed",
				// 4000) fits an int parameter and showToast("Short", true) fits a boolean one,
				// while neither fits the other.
				fits = MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]);
			}
			if (fits) {
				method.invoke(droid, args);
				return;
			}
		}
		// Reached when no marked method fits, so a call to a missing or unmarked method fails the
		// test instead of passing silently.
		throw new AssertionError("The page can't call Droid." + name);
	}

	/**
	 * Checks the label of the latest alert dialog's button before clicking it, then idles the main
	 * looper so the click handler and any URL it loads have run before the next assertion.
	 */
	private static void press(int which, String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(label, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private void awaitUrl(String url) throws InterruptedException {
		PhoneHost.await(() -> url.equals(lastUrl()));
	}

	private static void assertToast(String text, int duration) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		assertEquals(duration, ShadowToast.getLatestToast().getDuration());
	}

	/**
	 * Scans the shown dialogs from newest to oldest and returns the latest ProgressDialog; callers
	 * use it only after one has been shown, because with none the index reaches -1 and get throws.
	 */
	private static ProgressDialog progress() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1;; i--) {
			if (shown.get(i) instanceof ProgressDialog) {
				return (ProgressDialog) shown.get(i);
			}
		}
	}

	/**
	 * Builds a Store registered under the given authority, so the app's resolver calls to that
	 * authority reach it; each call makes a new instance with an empty rows list.
	 */
	private static Store provider(String authority) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		return Robolectric.buildContentProvider(Store.class).create(info).get();
	}

	private void assertRingtone(File file) throws Exception {
		// The saved file must equal stubs/files/ringtone.mp3 byte for byte, and the first inserted
		// media row must hold its absolute path and be flagged as a ringtone.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/ringtone.mp3")), Files.readAllBytes(file.toPath()));
		ContentValues row = media.rows.get(0);
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
	}

	/**
	 * Each dialog check clicks one button and reads the URL that the click loaded: confirm and
	 * select load changeMobilePage with their target, cont loads its target as given, and goback
	 * loads its target or, without one, history.back().
	 */
	@Test
	public void dialogsToastsReloadAndHistory() throws Exception {
		String start = lastUrl();
		js("confirm", "Remove", "Remove this tone?", "/Manage/MyRingtones");
		press(BUTTON_NEGATIVE, "No");
		// No loads nothing, so the last URL is still the start page.
		assertEquals(start, lastUrl());
		js("confirm", "Remove", "Remove this tone?", "/Manage/MyRingtones");
		press(BUTTON_POSITIVE, "Yes");
		assertEquals("javascript: changeMobilePage('/Manage/MyRingtones');", lastUrl());

		js("select", "Language", new String[] { "en-US", "es-US" }, 0, "/Manage/SetLanguage/%s");
		// Picks item 1 instead of the preselected item 0, so the %s in the target becomes es-US.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(BUTTON_POSITIVE, "Yes");
		assertEquals("javascript: changeMobilePage('/Manage/SetLanguage/es-US');", lastUrl());

		js("cont", "Saved", "Your tone is saved.", "/Manage/MyRingtones");
		press(BUTTON_POSITIVE, "Continue");
		assertEquals("/Manage/MyRingtones", lastUrl());
		js("goback", "Sorry", "Not found.");
		press(BUTTON_POSITIVE, "Go Back");
		assertEquals("javascript: history.back();", lastUrl());
		js("goback", "Sorry", "Not found.", "/Home");
		press(BUTTON_POSITIVE, "Go Back");
		assertEquals("/Home", lastUrl());

		js("showToast", "Long");
		assertToast("Long", Toast.LENGTH_LONG);
		js("showToast", "Short", true);
		assertToast("Short", Toast.LENGTH_SHORT);
		// An int argument becomes the toast's duration as given, true gives LENGTH_SHORT, and with
		// no second argument the toast is LENGTH_LONG.
		js("showToast", "Timed", 4000);
		assertToast("Timed", 4000);

		assertFalse(shadowOf(web).wasClearHistoryCalled());
		js("clearHistory");
		// The history clear is checked only after a following page has finished.
		shadowOf(web).getWebViewClient().onPageFinished(web, PhoneHost.service().root() + "/Manage/MyRingtones");
		assertTrue(shadowOf(web).wasClearHistoryCalled());

		js("reloadApp");
		assertToast("Reloading...", Toast.LENGTH_SHORT);
		assertTrue(main.isFinishing());
		// reloadApp finishes this activity and starts a new MainActivity, which open takes over so
		// the fatal dialog is raised by a live activity.
		open(PhoneHost.next(main, MainActivity.class));
		js("fatal", "Error", "Something went wrong.");
		press(BUTTON_POSITIVE, "Go Back");
		assertTrue(main.isFinishing());
	}

	@Test
	public void previewsPlayAndStop() throws Exception {
		for (String id : new String[] { "42", "7" }) {
			// ShadowMediaPlayer plays only sources registered beforehand, so the cache files
			// 42.mp3 and 7.mp3 get a 1000 ms length and no preparation delay, while id 9 is left
			// unregistered.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(main.getCacheDir(), id + ".mp3").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		String preview = files + "preview.mp3";
		js("playPreview", preview, 42);
		// Playing downloads the preview into the cache as <id>.mp3 and switches that id to the
		// pause icon; playing the same id again stops it and restores the play icon, and the waits
		// are needed because these steps finish asynchronously.
		awaitUrl("javascript: ensureIconPause(42);");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/preview.mp3")), Files.readAllBytes(new File(main.getCacheDir(), "42.mp3").toPath()));
		js("playPreview", preview, 42);
		awaitUrl("javascript: ensureIconPlay(42);");

		js("togglePreview", preview, 42);
		awaitUrl("javascript: ensureIconPause(42);");
		js("stopPreview", 42);
		// stopPreview restores the play icon before returning, so the URL is checked without
		// waiting.
		assertEquals("javascript: ensureIconPlay(42);", lastUrl());

		js("togglePreview", preview, 7);
		awaitUrl("javascript: ensureIconPause(7);");
		main.onPause();
		// Pausing the activity stops the preview that is playing; only the prefix of the URL is
		// checked.
		assertTrue(lastUrl().startsWith("javascript: ensureIconPlay("));

		js("togglePreview", preview, 42);
		awaitUrl("javascript: ensureIconPause(42);");
		// Advancing the clock by the registered one-second length lets playback complete, which
		// restores the play icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("javascript: ensureIconPlay(42);", lastUrl());

		js("playPreview", files + "missing.mp3", 9);
		PhoneHost.await(() -> !progress().isShowing());
		// A file that cannot be fetched still ends with the progress dialog closed and the play
		// icon shown for id 9.
		assertEquals("javascript: ensureIconPlay(9);", lastUrl());
	}

	@Test
	public void saveRingtoneStoresAndRegistersIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With external storage mounted, the file is saved as media/audio/ringtones/<name> under
		// the external storage directory, and a progress dialog stays open until the save and
		// registration finish.
		js("SaveRingtone", files + "ringtone.mp3", "tone.mp3");
		ProgressDialog progress = progress();
		assertTrue(progress.isShowing());
		PhoneHost.await(() -> !progress.isShowing());
		assertRingtone(new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/tone.mp3"));
	}

	@Test
	public void ringtoneNameOutsideTheFolderIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A name containing .. must not leave the ringtones folder: nothing is written one level
		// up and no media row is inserted.
		js("SaveRingtone", files + "ringtone.mp3", "../tone.mp3");
		PhoneHost.await(() -> !progress().isShowing());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "media/audio/tone.mp3").exists());
		assertTrue(media.rows.isEmpty());
	}

	@Test
	public void withoutExternalStorageContinueSavesInAppStorageAndCancelOnlyCloses() throws Exception {
		// Without external storage the app asks first: Cancel writes and registers nothing, while
		// Continue saves into the app's own storage and registers that file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		js("SaveRingtone", files + "ringtone.mp3", "tone.mp3");
		press(BUTTON_NEGATIVE, "Cancel");
		assertFalse(progress().isShowing());
		assertFalse(main.getFileStreamPath("tone.mp3").exists());
		assertTrue(media.rows.isEmpty());

		js("SaveRingtone", files + "ringtone.mp3", "tone.mp3");
		press(BUTTON_POSITIVE, "Continue");
		assertFalse(progress().isShowing());
		assertRingtone(main.getFileStreamPath("tone.mp3"));
	}

	@Test
	public void pickedRingtoneBecomesTheDefault() throws Exception {
		// The picker must open with the current default as its existing URI; a picked URI becomes
		// the default with a toast, and picking the system's default-ringtone URI gives the
		// "already set" toast instead.
		Uri current = Uri.parse("content://media/internal/audio/media/1");
		RingtoneManager.setActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE, current);
		js("setDefaultRingtone");
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(current, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

		Uri picked = Uri.parse("content://media/external/audio/media/7");
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		assertEquals(picked, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
		assertToast("Ringtone set as Default.", 4000);
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Settings.System.DEFAULT_RINGTONE_URI));
		assertToast("Ringtone already set as Default!", 4000);
	}

	@Test
	public void importedContactReachesThePage() throws Exception {
		// Registers a Store under the contacts authority, so it answers both the contact's name
		// query and its phone query.
		provider(ContactsContract.AUTHORITY);
		js("importContact");
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());

		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		// The page gets the first number, 555-0107, and the name with its apostrophe escaped for
		// the JavaScript string.
		assertEquals("javascript: changeMobilePage('/Manage/Contact/0?name=Dan O\\'Brien&pn=555-0107');", lastUrl());
	}

	/**
	 * The phone's contacts (contact 7, Dan O'Brien, with two numbers) and its media store, which
	 * takes the _data of a row from an app that targets SDK 28.
	 */
	public static class Store extends ContentProvider {
		/**
		 * Every inserted ContentValues, in insertion order; delete and update change nothing, so
		 * within a test the list only grows.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The returned column depends only on the URI: the phone URI gets NUMBER and any other
			// URI gets DISPLAY_NAME.
			boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			MatrixCursor cursor = new MatrixCursor(new String[] { phones ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.Contacts.DISPLAY_NAME });
			// Rows come back only when the first selection argument is "7"; a query without
			// selection arguments throws here.
			if ("7".equals(args[0])) {
				cursor.addRow(new Object[] { phones ? "555-0107" : "Dan O'Brien" });
				// The second row is always a number, so the name query also returns two rows and a
				// reader of its first row gets the name.
				cursor.addRow(new Object[] { "555-0199" });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Returns the URI with the new row count as its id, for example .../1 for the first
			// insert.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Matches nothing, so the delete the app makes before inserting a ringtone leaves the
			// rows list as it is.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
