/*
 * Runs the app's launch flow under Robolectric against the local config service that PhoneHost
 * starts, checking what each screen shows and where MainActivity's WebView goes. Each test sets
 * the line number first, then builds SplashActivity and takes each activity it starts with
 * PhoneHost.next. It hands the tutorial's result back to the splash with PhoneHost.returnResult
 * before expecting MainActivity. The private helpers read what the views show through Robolectric
 * shadows: text, drawable resource ids and the disclaimer HTML.
 */
package com.evsatix.TrdWapLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.PhoneHost;
import zed.toneroom.configuration.ConfigurationHelper;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	@Test
	public void unsubscribedNumberGetsConfigThenTutorialOnceThenMainActivity() throws Exception {
		PhoneHost.phone("5550100002");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// next runs the main looper for up to ten seconds until the splash starts an activity, and
		// fails if that activity is not TutorialActivity.
		TutorialActivity tutorial = PhoneHost.next(splash, TutorialActivity.class);
		// By the time the tutorial starts, the exit message must already be in the stored config,
		// so the splash has stored the service's items first.
		assertEquals("Do you want to quit?", ConfigurationHelper.getInstance().getConfigItem(splash, "resxApplicationExitConfirmationMessage").getValue());

		tutorial.findViewById(R.id.btnWelcomeNoThx).performClick();
		// returnResult delivers the tutorial's result code and intent to the splash, addressed as
		// a result from TutorialActivity.
		PhoneHost.returnResult(tutorial, splash);
		MainActivity main = PhoneHost.next(splash, MainActivity.class);
		// After "No thanks", the site root opens with only the pn query for the number.
		assertEquals(PhoneHost.service().root() + "/?pn=5550100002", webView(main).getUrl());

		// A second launch for the same number must go straight to MainActivity, so the tutorial
		// appears only once, and no startingurl extra is passed.
		SplashActivity laterSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		main = PhoneHost.next(laterSplash, MainActivity.class);
		assertFalse(main.getIntent().hasExtra("startingurl"));
	}

	@Test
	public void tutorialPagesShowOfferAndRedeemOpensValidation() throws Exception {
		PhoneHost.phone("5550100003");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TutorialActivity tutorial = PhoneHost.next(splash, TutorialActivity.class);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		// There are two pages, and on page one the first indicator is the filled circle.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(R.drawable.fill_circle, drawableOf(tutorial, R.id.btn1));

		// Moving to page two swaps the indicators: btn1 becomes the hollow circle and btn2 the
		// filled one.
		pager.setCurrentItem(1);
		assertEquals(R.drawable.holo_circle, drawableOf(tutorial, R.id.btn1));
		assertEquals(R.drawable.fill_circle, drawableOf(tutorial, R.id.btn2));
		assertEquals("Try it free", text(tutorial, R.id.txtPg2Line1));
		assertEquals("One month of ringtones", text(tutorial, R.id.txtPg2Line2));
		assertEquals("Redeem your free month now.", text(tutorial, R.id.txtPg2Body));
		assertEquals("Redeem", text(tutorial, R.id.btnWelcomeRedeem));
		assertEquals("No thanks", text(tutorial, R.id.btnWelcomeNoThx));
		// The disclaimer is HTML shown in a WebView, so it is read from the last loadData call
		// rather than from a TextView.
		assertEquals(true, disclaimer(tutorial).contains("Renews monthly. <a href=\"/terms\">Terms</a>"));

		// Back on page two returns to page one rather than leaving, and the redeem button is
		// hidden on page one.
		tutorial.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, tutorial.findViewById(R.id.btnWelcomeRedeem).getVisibility());
		pager.setCurrentItem(1);
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btnWelcomeRedeem).getVisibility());

		tutorial.findViewById(R.id.btnWelcomeRedeem).performClick();
		PhoneHost.returnResult(tutorial, splash);
		MainActivity main = PhoneHost.next(splash, MainActivity.class);
		// Redeem opens the free-trial validation path with the number as pn.
		assertEquals(PhoneHost.service().root() + "/Commerce/ValidateFreeTrialPromotion?pn=5550100003", webView(main).getUrl());
	}

	@Test
	public void pageTwoOpensBeforeTheTextsAreStored() {
		// The activity is built directly, with no splash run in this test, so page two must show
		// empty text and never a literal "null" where stored texts would go.
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(1);
		assertEquals("", text(tutorial, R.id.txtPg2Line1));
		assertFalse(disclaimer(tutorial).contains("null"));
	}

	/** The disclaimer page as the WebView reads its data: unless base64, a '#' ends it. */
	private static String disclaimer(TutorialActivity tutorial) {
		ShadowWebView.LoadData load = shadowOf((WebView) tutorial.findViewById(R.id.txtDisclaimer)).getLastLoadData();
		// For example, data "Terms#x" loaded without base64 gives "Terms". Base64 data is decoded
		// as UTF-8 in full.
		return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8) : load.data.split("#")[0];
	}

	static WebView webView(MainActivity main) {
		return (WebView) main.findViewById(R.id.webview);
	}

	private static int drawableOf(TutorialActivity tutorial, int id) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so the result
		// can be compared with R.drawable ids.
		return shadowOf(((ImageView) tutorial.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(TutorialActivity tutorial, int id) {
		return ((TextView) tutorial.findViewById(id)).getText().toString();
	}
}
