package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's part, played under Robolectric: the config service stand-in, the granted phone
 * permission and line number, and each activity that the app starts launched in turn.
 */
public final class PhoneHost {
	private static ConfigServiceStub service;

	private PhoneHost() { }

	/** Starts the stand-in once and points the app's service and site URLs at it. */
	public static synchronized ConfigServiceStub service() throws Exception {
		if (service == null) {
			service = new ConfigServiceStub(Paths.get("stubs"));
			System.setProperty("zed.serviceUrl", service.root() + "/RESTUserManagement.svc");
			System.setProperty("zed.siteUrl", service.root());
		}
		return service;
	}

	/** The phone with this line number, READ_PHONE_STATE granted, against the stand-in. */
	public static void phone(String number) throws Exception {
		service();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	/** Runs the main thread's work until done holds, for at most ten seconds. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The app did not get there in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the activity that from starts next, and launches it as the phone does. */
	public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		ShadowActivity shadow = shadowOf(from);
		await(() -> shadow.peekNextStartedActivity() != null);
		Intent intent = shadow.getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("Started " + intent.getComponent().getClassName() + ", not " + type.getName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished activity's result back to the one that started it for that result. */
	public static void returnResult(Activity from, Activity to) {
		Intent started = new Intent(to, from.getClass());
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}
}
