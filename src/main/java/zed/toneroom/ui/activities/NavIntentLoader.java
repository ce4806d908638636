/*
 * Declares an empty class with no fields or methods.
 */
package zed.toneroom.ui.activities;

public class NavIntentLoader {

}
