/*
 * Contract for activity-like objects that expose their topmost parent Activity and can be
 * finished.
 */
package zed.toneroom.ui.activities;

import android.app.Activity;

public interface IZedActivity {
	
	public Activity GetTopParent();

	public <T> T GetFirstThatIs();
	
	public void finish();

	public void runOnUiThread(String RUI);
	
}
