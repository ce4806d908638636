/*
 * Checks how MainActivity starts and handles pages with PhoneHost's service: storing the
 * downloaded config, loading the home page or an intent's starting URL, the no-network and
 * load-error dialogs, the permission asked per page, history clearing and config refresh on root
 * pages, and the back key. Most tests go through the splash for the subscribed number, while
 * others build MainActivity directly from a plain intent. State is read back through
 * ConfigurationHelper and the shadow WebView.
 */
package com.evsatix.TrdWapLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.PhoneHost;
import zed.toneroom.configuration.ConfigDescriptor;
import zed.toneroom.configuration.ConfigItem;
import zed.toneroom.configuration.ConfigurationHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String NUMBER = "5550100001";
	/**
	 * The singleton helper through which the tests read, flush and write the stored config.
	 */
	private final ConfigurationHelper config;

	public MainActivityTest() throws Exception {
		PhoneHost.service();
		config = ConfigurationHelper.getInstance();
	}

	/** MainActivity built with the intent the splash sends for the subscribed number. */
	private ActivityController<MainActivity> start() throws Exception {
		PhoneHost.phone(NUMBER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash starts MainActivity asynchronously, so the test waits for the started intent
		// and builds MainActivity from that exact intent, extras included.
		PhoneHost.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	private String site() {
		// The base URL for the number, on which every expected page URL is built.
		return config.GetSiteUrl(NUMBER);
	}

	private static WebView web(MainActivity main) {
		return (WebView) main.findViewById(R.id.webview);
	}

	/**
	 * Returns null when no item of that name is stored, so a test can assert that an item is
	 * absent.
	 */
	private static String item(Context context, String name) throws Exception {
		ConfigItem item = ConfigurationHelper.getInstance().getConfigItem(context, name);
		return item == null ? null : item.getValue();
	}

	private static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Stores an en-US descriptor with the given version plus an item named marker, so a later
	 * start shows whether the config was kept (marker still old) or replaced (marker gone).
	 */
	private void store(Context context, String version) throws Exception {
		ConfigDescriptor descriptor = new ConfigDescriptor();
		descriptor.setLanguage("en-US");
		descriptor.setVersion(version);
		ConfigItem marker = new ConfigItem();
		marker.setName("marker");
		marker.setValue("old");
		config.flushConfig(context);
		config.insertConfigDescriptor(context, descriptor);
		config.insertConfigItem(context, marker);
	}

	@Test
	public void startStoresConfigAndOpensHomeThenNewIntentUrl() throws Exception {
		ActivityController<MainActivity> controller = start();
		MainActivity main = controller.get();
		ConfigDescriptor stored = config.getConfigDescriptor(main);
		assertEquals("en-US", stored.getLanguage());
		assertEquals("2.0.28", stored.getVersion());
		assertEquals("Yes", item(main, "resxYesMessage"));
		// The home page is the site URL followed by /?pn= and the number.
		assertEquals(site() + "/?pn=" + NUMBER, shadowOf(web(main)).getLastLoadedUrl());

		// The activity is singleTop, so newIntent reaches the running instance: a startingurl on
		// the site is loaded, and one on another host falls back to the home page.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
		controller.newIntent(new Intent(main, MainActivity.class).putExtra("startingurl", site() + "/Manage/MyRingtones"));
		assertEquals(site() + "/Manage/MyRingtones", shadowOf(web(main)).getLastLoadedUrl());
		controller.newIntent(new Intent(main, MainActivity.class).putExtra("startingurl", "http://other.example/page"));
		assertEquals(site() + "/?pn=" + NUMBER, shadowOf(web(main)).getLastLoadedUrl());
	}

	@Test
	public void noNetworkShowsUnreachableAndCloseFinishes() throws Exception {
		PhoneHost.phone(NUMBER);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		MainActivity main = controller.get();
		// With no active network the unreachable dialog appears while the activity is built, and a
		// new intent arriving meanwhile does not stop its positive button from finishing the
		// activity.
		assertEquals("Network Unreachable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		controller.newIntent(new Intent(app, MainActivity.class).putExtra("startingurl", site() + "/Manage/MyRingtones"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void configKeptWhenLanguageAndVersionMatchElseReplaced() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PhoneHost.phone(NUMBER);
		store(app, "2.0.28");
		MainActivity kept = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		// A stored descriptor whose language and version match keeps the old items, so marker is
		// still old and resxYesMessage was never stored.
		assertEquals("old", item(kept, "marker"));
		assertNull(item(kept, "resxYesMessage"));

		// With version 2.0.27 the start discards the old items and stores the downloaded config,
		// so marker is gone and the version reads 2.0.28.
		store(app, "2.0.27");
		MainActivity replaced = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		assertNull(item(replaced, "marker"));
		assertEquals("2.0.28", config.getConfigDescriptor(replaced).getVersion());
	}

	@Test
	public void finishedPagesShowViewAskPermissionsAndRootRefreshesConfig() throws Exception {
		MainActivity main = start().get();
		WebView web = web(main);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		// The WebView stays GONE until a page finishes; the first finish sets loadCount to 1,
		// hides the loading view and shows the WebView.
		assertEquals(View.GONE, web.getVisibility());

		client.onPageFinished(web, site() + "/Browse");
		assertEquals(1, main.loadCount);
		assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		// The first finished page requests no permission, which is why /Browse appears again in
		// the table below.
		assertNull(shadowOf(main).getLastRequestedPermission());

		// Each row holds a page path, the permission its finish must request, and the request code
		// expected.
		String[][] asks = { { "/Browse", Manifest.permission.RECEIVE_SMS, "6" },
				{ "/Manage/MyContacts", Manifest.permission.READ_CONTACTS, "2" },
				{ "/Commerce/AdviceOfCharge", Manifest.permission.WRITE_EXTERNAL_STORAGE, "5" } };
		for (String[] ask : asks) {
			client.onPageFinished(web, site() + ask[0]);
			assertEquals(ask[1], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
			assertEquals(Integer.parseInt(ask[2]), shadowOf(main).getLastRequestedPermission().requestCode);
		}
		assertFalse(shadow.wasClearHistoryCalled());

		// For the site root with or without #/, and for the SetLanguage page, a finish must clear
		// the back history and store the config again; the flush beforehand means resxYesMessage
		// returns only if it was stored anew.
		for (String root : new String[] { site() + "/#/", site() + "/", site() + "/Manage/SetLanguage?lang=es" }) {
			config.flushConfig(main);
			shadow.pushEntryToHistory(site() + "/a");
			shadow.pushEntryToHistory(site() + "/b");
			client.onPageFinished(web, root);
			assertFalse(root, web.canGoBack());
			assertEquals(root, "Yes", item(main, "resxYesMessage"));
		}
	}

	@Test
	public void noPermissionAskedWhenHeld() throws Exception {
		MainActivity main = start().get();
		// With RECEIVE_SMS granted, even the second /Browse finish requests nothing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
		WebView web = web(main);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, site() + "/Browse");
		client.onPageFinished(web, site() + "/Browse");
		assertNull(shadowOf(main).getLastRequestedPermission());
	}

	@Test
	public void loadErrorKeepsViewHiddenOnceAndOffersRetryOrExit() throws Exception {
		MainActivity main = start().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
		WebView web = web(main);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "failed", site() + "/Browse");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to Process Request", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("An error occurred"));
		// After a load error the next finish leaves the WebView hidden, and only the one after it
		// shows the WebView.
		client.onPageFinished(web, site() + "/Browse");
		assertEquals(View.GONE, web.getVisibility());
		client.onPageFinished(web, site() + "/Browse");
		assertEquals(View.VISIBLE, web.getVisibility());

		// The negative button finishes the activity without starting another one.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).peekNextStartedActivity());

		// With the network also down, the error message changes and the positive button restarts
		// the activity with an intent that filterEquals its own.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "failed", site() + "/Browse");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The phone's data network is unreachable"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.getIntent().filterEquals(shadowOf(main).getNextStartedActivity()));
	}

	@Test
	public void backGoesBackElsewhereChangesPageAndQuitsOnStartOrRoot() throws Exception {
		MainActivity main = start().get();
		ShadowWebView shadow = shadowOf(web(main));
		String home = site() + "/?pn=" + NUMBER;
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// With no history on the start page, back asks to quit, and No leaves the activity
		// running.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog quit = click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Do you want to quit?", shadowOf(quit).getMessage());
		assertFalse(main.isFinishing());

		shadow.pushEntryToHistory(site() + "/a");
		shadow.pushEntryToHistory(site() + "/b");
		// From /b, back calls goBack once and lands on /a.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(site() + "/a", web(main).getUrl());

		// From /a, back loads changeMobilePage with the home URL instead of calling goBack again.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("javascript: changeMobilePage('" + home + "');", shadow.getLastLoadedUrl());

		shadow.pushEntryToHistory(site() + "/");
		// On the site root, back makes no further goBack call and asks to quit again, and Yes
		// finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadow.getGoBackInvocations());
		AlertDialog yes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Yes", yes.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
