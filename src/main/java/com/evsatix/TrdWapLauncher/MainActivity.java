/*
 * Hosts a WebView that shows a remote site and lets that site's script drive native features.
 * onCreate checks the network, reads the device phone number and config, then loads a start URL
 * built by getStartingUrl, which needs phoneNumber to be set first. The inner DroidStandards class
 * is exposed to page script as "Droid" and opens dialogs, pickers, toasts, audio previews and
 * ringtone downloads. Results come back through onActivityResult, and navigation back into the
 * page goes through the page's changeMobilePage function. mWebView and client stay null when the
 * network check fails, and later callbacks test for that.
 */
package com.evsatix.TrdWapLauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import zed.toneroom.ZedWebViewClient;
import zed.toneroom.common.Encryption;
import zed.toneroom.common.NetHelper;
import zed.toneroom.common.RingtoneHelper;
import zed.toneroom.configuration.ConfigurationHelper;
import zed.toneroom.view.Dialogs;

public class MainActivity extends Activity {
    /* Declare our main WebView component */
    private WebView mWebView = null;

    /**
     * Created only in onCreate, and only when a non-empty start URL was produced, so onPause
     * checks it for null; the preview bridge methods call it without a check.
     */
    private ZedWebViewClient client = null;

    public boolean closeMe = false;
    /* Pages finished since the screen started, counted by ZedWebViewClient */
    public int loadCount = 0;
    /**
     * Device number read in onCreate. getStartingUrl and onKeyDown both look up the site URL with
     * it, so they depend on onCreate having run the reachable branch; otherwise it stays null.
     */
    private String phoneNumber;
    
    /**
     * Texts for the blocking dialog shown when onCreate finds no network.
     */
    private final String dlgNetworkUnreachableTitle = "Network Unreachable";
    private final String dlgNetworkUnreachableMsg = "Oops. It appears that you are not connected to the internet.  "
            + "Please make sure that you\u2019re able to browse the internet before accessing Tone Room Deluxe.";
    private final String dlgNetworkUnreachableBtnText = "Close";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Anything thrown during setup is only printed, so the activity stays open with whatever
        // views were set up before the failure.
        try {
            // When unreachable, none of the WebView setup below runs and mWebView stays null; the
            // dialog cannot be cancelled, so its button, which finishes the activity, is the only
            // way out.
            if(!NetHelper.getInstance().isNetworkReachable(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(dlgNetworkUnreachableMsg)
                       .setCancelable(false)
                       .setIcon(android.R.drawable.ic_dialog_alert)
                       .setTitle(dlgNetworkUnreachableTitle)
                       .setPositiveButton(dlgNetworkUnreachableBtnText, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               MainActivity.this.finish();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.setOwnerActivity(this);
                alert.show();
            } else {
                // Read first because both the config load and getStartingUrl take the number.
                phoneNumber = ConfigurationHelper.getInstance().GetDevPhoneNumber(this);
                
                
                // A failed config load is only printed and setup goes on, so later config lookups
                // work with whatever ConfigurationHelper already holds.
                try{
                    ConfigurationHelper.getInstance().getCurrentConfig(this, phoneNumber);
                } catch(Exception e) {
                    e.printStackTrace();
                }
    
                mWebView = (WebView) findViewById(R.id.webview);
                // Starts hidden while the first page loads; onNewIntent hides it again with
                // INVISIBLE.
                mWebView.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setAllowFileAccess(true);
    
                // Exposing APIs to JavaScript from Android
                mWebView.addJavascriptInterface(new DroidStandards(this), "Droid");

                /* Define our home page URL base */
                String startingUrl = "";

                try {                    
                    /* Load our home page from settings */
                    startingUrl = getStartingUrl(getIntent());
                } catch (InvalidKeyException e) {
                    Log.e("MainActivity.onCreate", e.getMessage());
                } catch (UnsupportedEncodingException e) {
                    Log.e("MainActivity.onCreate", e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    Log.e("MainActivity.onCreate", e.getMessage());
                } catch (NoSuchPaddingException e) {
                    Log.e("MainActivity.onCreate", e.getMessage());
                } catch (InvalidAlgorithmParameterException e) {
                    Log.e("MainActivity.onCreate", e.getMessage());
                } catch (IllegalBlockSizeException e) {
                    Log.e("MainActivity.onCreate", e.getMessage());
                } catch (BadPaddingException e) {
                    Log.e("MainActivity.onCreate", e.getMessage());
                }

                if(!startingUrl.equalsIgnoreCase("")) {
                    Log.d("Zed", "Starting to URL for new Intent: " + startingUrl);
                    mWebView.loadUrl(startingUrl);
    
                    // Gives the WebView input focus so key and keyboard input go to the page.
                    mWebView.requestFocus(View.FOCUS_DOWN);
    
                    // Takes focus back on every press and release so page text fields can get
                    // typed input again after focus moved away; returning false still lets the
                    // WebView handle the touch itself.
                    mWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                if (!v.hasFocus()) {
                                    v.requestFocus();
                                }
                                break;
                            }
                            return false;
                        }
                    });
    
                    client = new ZedWebViewClient(this);
                    mWebView.setWebViewClient(client);
                    mWebView.setWebChromeClient(new WebChromeClient());
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without network no WebView was set up; the unreachable dialog stays until Close
        if(mWebView == null)
            return;
        // Replaces the stored intent because onKeyDown and reloadApp read getIntent(); without
        // this they would keep using the launch intent.
        setIntent(intent);
        mWebView.setVisibility(View.INVISIBLE);
        // Unlike onCreate, the load below runs even when this stays empty after an exception.
        String startingUrl = "";

        try {
            startingUrl = getStartingUrl(intent);
        } catch (InvalidKeyException e) {
            Log.e("MainActivity.onCreate", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e("MainActivity.onCreate", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("MainActivity.onCreate", e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e("MainActivity.onCreate", e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("MainActivity.onCreate", e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e("MainActivity.onCreate", e.getMessage());
        } catch (BadPaddingException e) {
            Log.e("MainActivity.onCreate", e.getMessage());
        }

        Log.d("Zed", "Starting to URL for new Intent: " + startingUrl);
        mWebView.loadUrl(startingUrl);
    }

    /**
     * Returns the intent's "startingurl" extra only when it begins with the site URL plus "/".
     * Otherwise it builds the home page from the site URL and the device number. Example with site
     * S and number N: extra "S/tones" is used as is, while an extra of just "S" or of another host
     * gives "S/?pn=N".
     */
    protected String getStartingUrl(Intent intent) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        String startingUrl = "";
        new Encryption();

        String siteUrl = ConfigurationHelper.getInstance().GetSiteUrl(phoneNumber);
        // The default "" keeps startsWith from failing on a missing value. Requiring the slash
        // means a URL that only shares leading characters with the site, such as its host followed
        // by more letters, does not match.
        if(intent.hasExtra("startingurl") && intent.getExtras().getString("startingurl", "").startsWith(siteUrl + "/")) {
            /* Use the starting URL passed with the intent when it is a page of the site */
            startingUrl = intent.getExtras().getString("startingurl");
        } else {
            /* Build our home page from the configured site URL */
            startingUrl = siteUrl 
                    + "/?pn=" 
                    + phoneNumber;
        }

        return startingUrl;
    }

    /* Hides the loading indicator once a page has finished */
    public void hideLoading() {
        // Touches a view, so it must be called on the UI thread.
        findViewById(R.id.loading).setVisibility(View.GONE);
    }

    /* Asks for the permission under this request code when it isn't held */
    public void requestPermission(String permission, int requestCode) {
        // Does nothing when the permission is already held; requestCode lets the caller tell the
        // answer apart.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        }
    }

    public void onPause() {
        // Stops any playing preview when the screen leaves the foreground.
        super.onPause();
        if(client != null)
            client.StopPreview(0);
    }

    /**
     * Back on the site's home page offers to quit; back elsewhere walks WebView history or sends
     * the page home. Home means the site URL with a trailing slash, the start URL, or the start
     * URL followed by "#/?pn". With site S and number N, "S/", "S/?pn=N" and "S/?pn=N#/?pn=N" are
     * home, and "S/Tones" is not.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String currentUrl = "";
        String defaultUrl = "";
        String startingUrl = "";
        String startingUrlAppend = "#/?pn";

        try {  
            if(mWebView != null) {
                currentUrl = mWebView.getUrl();
                // Recomputed on every key press from the current intent, so a URL passed through
                // onNewIntent becomes the home page.
                startingUrl = getStartingUrl(getIntent());

                // Appends "/" only when missing, so "S" and "S/" both give "S/".
                if(ConfigurationHelper.getInstance().GetSiteUrl(phoneNumber).endsWith("/")) {
                    defaultUrl = ConfigurationHelper.getInstance().GetSiteUrl(phoneNumber);
                } else {
                    defaultUrl = ConfigurationHelper.getInstance().GetSiteUrl(phoneNumber) + "/";
                }
                
                // Only back is consumed here; every other key goes to the default handling below.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if ((mWebView.canGoBack()) && ((!currentUrl.equals(startingUrl)) && (!currentUrl.equals(defaultUrl)) && (!currentUrl.startsWith(startingUrl + startingUrlAppend)))) {
                        mWebView.goBack();
                    } else if (currentUrl == null || currentUrl.equals(defaultUrl) || currentUrl.equals(startingUrl) || currentUrl.startsWith(startingUrl + startingUrlAppend)) {
                        Dialogs.getInstance().QuitAppDialog(this);
                    } else {
                        // No history left but not on a home page: the page's changeMobilePage
                        // navigates it home instead of leaving the app.
                        mWebView.loadUrl("javascript: changeMobilePage('" + startingUrl + "');");
                    }
                    
                    return true;
                }
            } else {
                // Without a WebView, every key press opens the quit dialog and then still goes to
                // the default handling.
                Dialogs.getInstance().QuitAppDialog(this);
            }
        } catch (Exception e) {
            // After any exception the key falls through to the default handling.
            Log.e("MainActivity.onKeyDown", e.getMessage());
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        boolean handled = false;
        // Pressing search four times in a row (three repeats) plays a navigation sound and
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && repeatCount == 3)
        {
            mWebView.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
            handled = true;
        }
        if (!handled)
        {
            handled = super.onKeyMultiple(keyCode, repeatCount, event);
        }
        return handled;
    }

    /**
     * Request codes the bridge passes to startActivityForResult; onActivityResult uses them to
     * route each result to its handler.
     */
    int SetDefaultRingtone = 1001;
    int ImportContact = 1002;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are ignored.
        if(requestCode == SetDefaultRingtone) {
            setDefaultRingtone(resultCode, data);
        } else if(requestCode == ImportContact) {
            importContact(resultCode, data);
        }
    }
    
    protected void setDefaultRingtone(int resultCode, Intent data) {
        // Cancelling the picker does nothing. A failure such as missing extras is logged. Picking
        // a real sound sets it as the phone ringtone; picking a settings default URI only shows a
        // message.
        if(resultCode == RESULT_OK)
        {
            try {
                Uri uri = (Uri)(data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

                if(!RingtoneManager.isDefault(uri)) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
                    Toast.makeText(this, 
                                    ConfigurationHelper.getInstance().getConfigItem(this, "resxDefaultRingtoneSet").getValue(), 
                                    4000).show();
                } else {
                    Toast.makeText(this, 
                                    "Ringtone already set as Default!", 
                                    4000).show();
                }
            } catch (Exception e) {
                Log.e("MainActivity.setDefaultRingtone", e.getMessage());
            }
        }
    }

    protected void importContact(int resultCode, Intent data) {
        // The contact id is the last segment of the returned URI, e.g. "42" from a URI ending
        // "/contacts/42". A missing name or number becomes the text "null" in the route.
        if (resultCode == Activity.RESULT_OK) {
            Uri result = data.getData();
            String contactId = result.getLastPathSegment();        
            String contactName = getContactName(contactId);
            String contactPhoneNumber = getContactPhoneNumber(contactId);

            // Values are escaped for the JavaScript string but not URL-encoded, e.g. a name
            // O'Brien goes in as O\'Brien.
            mWebView.loadUrl("javascript: changeMobilePage('" + "/Manage/Contact/0?name=" + escapeJs(contactName) + "&pn=" + escapeJs(contactPhoneNumber) + "');");
        }
    }

    /* Escapes a value for use inside a single-quoted JavaScript string */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled before quotes are escaped; in the reverse order the
        // backslash added before each quote would be doubled too. Example: it's becomes it\'s and
        // a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    protected String getContactName(String contactId){
        String name = null;
        // managedQuery ties the cursor to the activity's lifecycle. The result is the first
        // matching row's display name, or null when there is no row or the column is null.
        Cursor cursor = managedQuery(ContactsContract.Contacts.CONTENT_URI,null, ContactsContract.Contacts._ID + " = ?", new String[] { contactId }, null);
        if( cursor.moveToFirst() ) {
            if(!cursor.isNull(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)))
                name =cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        return name;
    }

    protected String getContactPhoneNumber(String contactId){
        // Shadows the field of the same name; the device number is not touched.
        String phoneNumber = null;
        // Query the phone numbers of the contact and take the first one
        Cursor cursor = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
        // Returns null when the contact has no phone rows or the number column is null.
        if( cursor.moveToFirst() ) {
            if(!cursor.isNull(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                phoneNumber =cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }   
        return phoneNumber;
    }

    /**
     * DroidStandards Class
     * 
     * This will be our WWW object which will expose our supported Dialog methods to Javascript
     */
    public class DroidStandards {
        /**
         * Choice in the latest select dialog; each select call resets it to that call's default.
         */
        private int selectedIndex = 0;

        /**
         * Activity used for dialogs, toasts and config lookups.
         */
        final Activity context;

        public DroidStandards(Activity context) {
            this.context = context;
        }

        @JavascriptInterface
        public void playPreview(final String url, final int originControlId) {
            // Passes the URL and control id to the client unchanged, on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    client.playPreview(url, originControlId);
                }
            });
        }

        @JavascriptInterface
        public void stopPreview(final int originControlId) {
            // Stops the preview tied to this control id.
            runOnUiThread(new Runnable() {
                public void run() {
                    client.StopPreview(originControlId);
                }
            });
        }

        @JavascriptInterface
        public void togglePreview(final String url, final int originControlId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Leaves it to the client whether this starts or stops the preview.
                    client.HandlePreview(url, originControlId);
                }
            });
        }
        
        @JavascriptInterface
        public void importContact() {
            // Opens the system contact picker; the chosen contact comes back through
            // onActivityResult under ImportContact.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, ImportContact);
        }

        @JavascriptInterface
        public void reloadApp() {
            try {
                Log.d("Zed", "Reloading application");
                // Shows a short toast, then finishes and restarts with the current intent, so
                // onCreate runs again and re-reads the config.
                showToast(ConfigurationHelper.getInstance().getConfigItem(context, "resxReloadingApplication").getValue(), true);
                finish();
                startActivity(getIntent());
            } catch(Exception e) {
                Log.e("DroidStandards.reloadApp", e.getMessage());
            }
        }

        @JavascriptInterface
        public void showToast(String text) {
            // Long duration by default; the boolean form maps true to short and false to long.
            showToast(text, false);
        }

        @JavascriptInterface
        public void showToast(String text, boolean isShort) {
            showToast(text, isShort?Toast.LENGTH_SHORT:Toast.LENGTH_LONG);
        }

        @JavascriptInterface
        public void showToast(final String text, final int duration) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The int form passes its value straight to Toast as the duration.
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
        
        @JavascriptInterface
        public void clearHistory() {
            // Only sets the client's flag; acting on it is left to the client.
            client.clearHistory = true;
        }

        @JavascriptInterface
        public void confirm(final String title, final String description, final String successUrl) {
            try {
                // No just closes the dialog. Yes hands successUrl to the page's changeMobilePage,
                // so it is a route inside the page rather than a URL the WebView loads. Button
                // labels come from config items.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(description)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(ConfigurationHelper.getInstance().getConfigItem(context, "resxYesMessage").getValue(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Click handlers already run on the UI thread, where runOnUiThread runs
                        // the task immediately.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mWebView.loadUrl("javascript: changeMobilePage('" + successUrl + "');");
                            }
                        });
                    }
                })
                .setNegativeButton(ConfigurationHelper.getInstance().getConfigItem(context, "resxNoMessage").getValue(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing here...
                    }
                });

                builder.show();
            } catch (Exception e) {
                Log.e("DroidStandards.confirm", e.getMessage());
            }
        }

        @JavascriptInterface
        public void select(final String title, final String[] items, final int defaultSelectedIdx, final String successUrlFormat) {
            try {
                // Reset before the builder reads it, so the list opens with the given default
                // marked.
                selectedIndex = defaultSelectedIdx;
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(ConfigurationHelper.getInstance().getConfigItem(context, "resxYesMessage").getValue(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the last tapped item, or the default if none was tapped.
                        String lang = items[selectedIndex];
                        // The chosen item fills the format's %s; e.g. format
                        // "/Settings/Language?lang=%s" with items en and fr and a tap on fr gives
                        // "/Settings/Language?lang=fr".
                        String url = String.format(successUrlFormat, lang);
                        final String jsUrl = String.format("javascript: changeMobilePage('%s');", url);
                        Log.d("Zed", "Loading back to URl for Language Setting: " + url);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                mWebView.loadUrl(jsUrl);
                            }
                        });
                    }
                })
                .setNegativeButton(ConfigurationHelper.getInstance().getConfigItem(context, "resxNoMessage").getValue(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing here...
                    }
                })
                .setSingleChoiceItems(items, selectedIndex, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                selectedIndex = item;
                            }
                });

                builder.show();
            } catch (Exception e) {
                Log.e("DroidStandards.select", e.getMessage());
            }
        }

        @JavascriptInterface
        public void cont(final String title, final String description, final String successUrl) {
            try {
                // Single-button dialog; unlike confirm, successUrl is loaded by the WebView
                // directly, so it must be a full or javascript: URL.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(description)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(ConfigurationHelper.getInstance().getConfigItem(context, "resxContinueText").getValue(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mWebView.loadUrl(successUrl);
                            }
                        });
                    }
                });
                builder.show();
            } catch (Exception e) {
                Log.e("DroidStandards.select", e.getMessage());
            }
        }
        
        @JavascriptInterface
        public void fatal(final String title, final String description) {
            try {
                // The only button closes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(description)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(ConfigurationHelper.getInstance().getConfigItem(context, "resxGoBackText").getValue(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finish();
                            }
                        });
                    }
                });
                builder.show();
            } catch (Exception e) {
                Log.e("DroidStandards.fatal", e.getMessage());
            }
        }

        @JavascriptInterface
        public void goback(final String title, final String description) {
            // Defaults to a javascript: URL that steps the page back in its own history.
            goback(title, description, "javascript: history.back();");
        }
        
        @JavascriptInterface
        public void goback(final String title, final String description, final String successUrl) {
            try {
                // successUrl is loaded by the WebView directly, like cont.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(description)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(ConfigurationHelper.getInstance().getConfigItem(context, "resxGoBackText").getValue(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mWebView.loadUrl(successUrl);
                            }
                        });
                    }
                });
                builder.show();
            } catch (Exception e) {
                Log.e("DroidStandards.goback", e.getMessage());
            }
        }

        @JavascriptInterface
        public void setDefaultRingtone() {
            try {
                // Opens the system ringtone picker for phone ringtones with the current default
                // preselected and the Default entry hidden. The choice comes back through
                // onActivityResult under SetDefaultRingtone.
                Intent ringtoneChooseIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                ringtoneChooseIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                ringtoneChooseIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, ConfigurationHelper.getInstance().getConfigItem(context, "resxPickDefaultRingtone").getValue());
                ringtoneChooseIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                Uri existingRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
                
                ringtoneChooseIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingRingtone);
                startActivityForResult(ringtoneChooseIntent, SetDefaultRingtone);
            } catch (Exception e) {
                Log.e("DroidStandards.setDefaultRingtone", e.getMessage());
            }
        }

        @JavascriptInterface
        public void SaveRingtone(final String downloadUrl, final String destFile) throws Exception {
            try {
                Log.d("Zed", "Preparing progress dialog to show.");
                // Arguments are title, message, not indeterminate and not cancelable, so the user
                // cannot dismiss it while the work runs.
                final ProgressDialog progressDialog = ProgressDialog.show(context, 
                        ConfigurationHelper.getInstance().getConfigItem(context, "resxSavingRingtone").getValue(), 
                        ConfigurationHelper.getInstance().getConfigItem(context, "resxDownloading").getValue(), 
                        false, false);
                Log.d("Zed", "Progress dialog shown to user.");
                
                if(progressDialog != null) {
                    Log.d("Zed", "Progress dialog initialized.");
                }
                
                if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
                    Thread runner = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Log.d("Zed", "Running Ringtone Save processing.");
                                // Built under the external storage root; mkdirs also creates any
                                // missing parent folders.
                                File dir = new File(Environment.getExternalStorageDirectory() + "/" + "media/audio/ringtones/");
                                if(!dir.exists() || !dir.isDirectory()) {
                                    dir.mkdirs();
                                }

                                
                                String fullDestFilePath = dir.getAbsolutePath() + "/" + destFile;
                                // A name such as "../x.mp3" resolves outside the folder and is
                                // rejected; the throw lands in the catch below, and the dialog is
                                // still dismissed.
                                if(!isInsideDirectory(dir, new File(fullDestFilePath))) {
                                    throw new IllegalArgumentException("Invalid ringtone file name: " + destFile);
                                }

                                Log.d("Zed", "Incrementing progress to 5.");
                                progressDialog.setProgress(5);

                                // The download must finish before the file is registered as a
                                // ringtone; both helpers receive the dialog for progress.
                                NetHelper.getInstance().downloadFile(context, downloadUrl, fullDestFilePath, false, progressDialog);
                                RingtoneHelper.getInstance().registerRingTone(context, destFile, fullDestFilePath, false, progressDialog);
                                Log.d("Zed", "Incrementing progress to 100.");
                                progressDialog.setProgress(100);

                                Log.d("Zed", "Processing complete.");
                            } catch (Exception e) {
                                Log.e("MainActivity.goback", e.getMessage());
                            }

                            // Runs after the try/catch, so the dialog closes on success and on
                            // failure; dismiss is posted to the UI thread because this is the
                            // worker.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();                                    
                                }
                            });
                        }
                    });

                    Log.d("Zed", "Preparing to start processing thread.");
                    runner.start();
                    Log.d("Zed", "Processing thread has been started.");
                } else {
                    AlertDialog alert = Dialogs.getInstance().noSDCardDialog(context, progressDialog, downloadUrl, destFile);
                    alert.show();
                }
            } catch (Exception e) {
                Log.e("MainActivity.saveRingtone", e.getMessage());
                throw new Exception("Unable to complete saving ringtone. Error was: " + e);
            }
        }

        /**
         * Compares canonical paths, so ".." and links are resolved first. The separator is
         * appended so a sibling with the same prefix fails: ".../ringtones2/a" starts with
         * ".../ringtones" but not with ".../ringtones/".
         */
        private boolean isInsideDirectory(File dir, File file) throws java.io.IOException {
            String dirPath = dir.getCanonicalPath();
            if(!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        }
    }
}
