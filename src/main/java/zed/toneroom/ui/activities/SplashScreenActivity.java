/*
 * Abstract subclass of ZedActivity that adds nothing, so concrete subclasses must still implement
 * onZedCreate.
 */
package zed.toneroom.ui.activities;

public abstract class SplashScreenActivity extends ZedActivity {

}
