/*
 * Checks SplashActivity's start-up: it animates its loading view and asks for READ_PHONE_STATE,
 * shows a dialog that closes it when the permission is denied, and when it is granted checks the
 * subscription, stores isSubscribed and opens MainActivity. It also feeds parseJson each branch of
 * the promotion reply, and runs both download tasks against an unreachable and an unreadable
 * address to check the App Error dialog.
 */
package com.evsatix.TrdWapLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PhoneHost;
import zed.toneroom.configuration.ConfigurationHelper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void asksForPhoneStateAndClosesWhenDenied() throws Exception {
		PhoneHost.service();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.loading.getAnimation());
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

		// Calls the permission callback directly as the system would, with a denial; the negative
		// button of the dialog that follows finishes the splash.
		splash.onRequestPermissionsResult(SplashActivity.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE,
				new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void grantedPhoneStateChecksSubscriptionAndOpensMainActivity() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The number is set after setup and before the grant, so the subscription check that the
		// grant starts uses it.
		PhoneHost.phone("5550100001");
		// Drops the activities started during setup, so the next one taken is the MainActivity the
		// grant leads to.
		shadowOf(splash).clearNextStartedActivities();
		splash.onRequestPermissionsResult(SplashActivity.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE,
				new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_GRANTED });

		PhoneHost.await(() -> splash.isFinishing());
		assertEquals("true", ConfigurationHelper.getInstance().getConfigItem(splash, "isSubscribed").getValue());
		MainActivity main = PhoneHost.next(splash, MainActivity.class);
		assertFalse(main.getIntent().hasExtra("startingurl"));
	}

	@Test
	public void promotionReplyOpensMainActivityOnEachBranch() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		PhoneHost.phone("5550100004");
		shadowOf(splash).clearNextStartedActivities();

		// Code 0 opens MainActivity at the redeem-promotion page at once; any other code shows its
		// Message first, a reply that is not JSON shows a fixed error text, and in both cases OK
		// then opens MainActivity without a starting URL.
		splash.parseJson("{\"Code\":\"0\"}");
		assertEquals(PhoneHost.service().root() + "/Commerce/RedeemFreeTrialPromotion",
				shadowOf(splash).getNextStartedActivity().getStringExtra("startingurl"));

		splash.parseJson("{\"Code\":\"7\",\"Message\":\"Promotion already redeemed\"}");
		assertDialogThenMainActivity(splash, "Promotion already redeemed");

		splash.parseJson("<html>Server Error</html>");
		assertDialogThenMainActivity(splash, "An error has occured checking your promotion.");
	}

	@Test
	public void failedOrUnreadableRepliesShowAppErrorWhoseOkCloses() throws Exception {
		// The subscription check, then the config download: each unreachable, then unreadable
		String[] replies = { "http://127.0.0.1:1/", PhoneHost.service().root() + "/nothing" };
		// stage < 2 picks the subscription task and higher stages the config task, while stage % 2
		// picks the reply, so stage 0 is the subscription task on the unreachable address and
		// stage 3 the config task on the unreadable one.
		for (int stage = 0; stage < 4; stage++) {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// Clears the record of dialogs, so the wait below sees only this stage's dialog and
			// not the previous stage's.
			ShadowAlertDialog.reset();
			(stage < 2 ? splash.new DownloadUserXMLContent(splash, "5550100001") : splash.new DownloadXMLContent(splash)).execute(replies[stage % 2]);
			PhoneHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("App Error", shadowOf(dialog).getTitle());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(splash.isFinishing());
		}
	}

	private static void assertDialogThenMainActivity(SplashActivity splash, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// No activity may start while the dialog is open; only its OK button opens MainActivity.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(main.hasExtra("startingurl"));
	}
}
