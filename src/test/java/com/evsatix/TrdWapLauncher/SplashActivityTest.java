package com.evsatix.TrdWapLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

		splash.onRequestPermissionsResult(SplashActivity.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE,
				new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void subscribedNumberOpensMainActivity() throws Exception {
		PhoneHost.phone("5550100001");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		PhoneHost.await(() -> splash.isFinishing());
		assertEquals("true", ConfigurationHelper.getInstance().getConfigItem(splash, "isSubscribed").getValue());
		MainActivity main = PhoneHost.next(splash, MainActivity.class);
		assertFalse(main.getIntent().hasExtra("startingurl"));
	}
}
