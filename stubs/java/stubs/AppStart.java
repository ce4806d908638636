package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsatix.TrdWapLauncher.MainActivity;
import com.evsatix.TrdWapLauncher.R;
import com.evsatix.TrdWapLauncher.SplashActivity;
import com.evsatix.TrdWapLauncher.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone does, under Robolectric, against the config service stand-in:
 * SplashActivity, then each activity that the app starts, printing what each screen shows.
 * Run: mvn -B test -Dtest=AppStart [-Dpn=NUMBER] [-Dtutorial=redeem]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		String number = System.getProperty("pn", "5550100002");
		PhoneHost.phone(number);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Splash screen: checking the subscription of " + number);
		PhoneHost.await(() -> shadowOf(splash).peekNextStartedActivity() != null);

		Intent next = shadowOf(splash).peekNextStartedActivity();
		if (next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
			TutorialActivity tutorial = PhoneHost.next(splash, TutorialActivity.class);
			System.out.println("Tutorial, page two:");
			for (int id : new int[] { R.id.txtPg2Line1, R.id.txtPg2Line2, R.id.txtPg2Body, R.id.btnWelcomeRedeem, R.id.btnWelcomeNoThx }) {
				System.out.println("  " + ((TextView) tutorial.findViewById(id)).getText());
			}
			boolean redeem = "redeem".equals(System.getProperty("tutorial"));
			System.out.println("  pressed: " + (redeem ? "redeem" : "no thanks"));
			tutorial.findViewById(redeem ? R.id.btnWelcomeRedeem : R.id.btnWelcomeNoThx).performClick();
			PhoneHost.returnResult(tutorial, splash);
		}

		MainActivity main = PhoneHost.next(splash, MainActivity.class);
		System.out.println("Main screen: the WebView opens " + ((WebView) main.findViewById(R.id.webview)).getUrl());
	}
}
