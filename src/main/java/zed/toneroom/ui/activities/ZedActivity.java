/*
 * Base Activity that logs creation and runs the platform onCreate before handing control to the
 * subclass hook onZedCreate.
 */
package zed.toneroom.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class ZedActivity extends Activity {

	private String logTag = "Zed";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "On create for ZedActivity.");
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so subclasses work with a fully initialised Activity.
		onZedCreate(savedInstanceState);
	}

	public void StartActivity(String Category, Intent intent) {
	}

	protected abstract void onZedCreate(Bundle savedInstanceState);

}
