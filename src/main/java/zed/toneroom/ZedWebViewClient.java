package zed.toneroom;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsatix.TrdWapLauncher.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

import zed.toneroom.common.NetHelper;
import zed.toneroom.configuration.ConfigurationHelper;

/**
 * Drives the main web UI and plays audio previews through one shared MediaPlayer. It reports
 * playback state back to the page through the javascript functions ensureIconPlay and
 * ensureIconPause.
 */
public class ZedWebViewClient extends WebViewClient implements MediaPlayer.OnCompletionListener{
	private static final String TAG = "MAIN";

	private MainActivity activity;
	private WebView mWebView;
	/**
	 * Set by onReceivedError and consumed by the next onPageFinished, which then skips making the
	 * view visible once.
	 */
	private boolean error;

	private ProgressDialog progressDlg;
	private MediaPlayer player;
	private int playerAudioSessionId = 0;
	/**
	 * One-shot flag: the next finished page clears history and resets this to false.
	 */
	public boolean clearHistory = false;
	public boolean showProgress = false;
	
	public ZedWebViewClient(MainActivity trdActivity)
	{
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		activity = trdActivity;
		// One dialog is built here and reused for every page start.
		progressDlg = new ProgressDialog(activity);
	}
	
	/*
	 * (non-Javadoc)
	 * @Description If user made a click on the certain link this method will handle url process out.
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Keeps the latest view so preview callbacks can call javascript into it.
		this.mWebView = view;
		Log.d(TAG, "Navigatig to URL: " + url);



		// Always returns true, so the WebView never handles a link by itself. Either
		// processUrlForLoading consumes it or it is loaded in this same view, never in an external
		// app.
		if (! processUrlForLoading(view, url)) {
			view.loadUrl(url);
		}

		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @Description Some work has to be done on Tone Room Page Finished state.
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	public void onPageFinished(WebView view, String url) {
		
		this.mWebView = view;
		Uri uri = Uri.parse(url);
		if(progressDlg != null)
			progressDlg.dismiss();
		
		// Counts finishes across all pages, and the SMS permission request below keys on this
		// value.
		activity.loadCount++;
		
		String siteUrl = ConfigurationHelper.getInstance().GetSiteUrl(ConfigurationHelper.getInstance().GetDevPhoneNumber(activity));
        Log.d(TAG, "Page finished loading for: " + url + "\n NEW URL ->" + siteUrl);
        
        Log.d(TAG, "------- URI ------- " + url);
        
        // about:blank also triggers a reset. clearCache(false) drops only the in-memory cache and
        // keeps disk files.
        if(clearHistory || url.equalsIgnoreCase("about:blank"))
        {
        	Log.d(TAG, "------- CLEAR HISTORY ------- ");
        	clearHistory = false;
        	mWebView.clearHistory();
        	mWebView.clearCache(false);
        }
        
        activity.hideLoading();
 
        // After an error the view is not made visible on this finish. Resetting the flag lets the
        // next finish show it.
        if(!error)
        	mWebView.setVisibility(View.VISIBLE);
        else error = false;
        
        String lastTwoChars = url.substring(Math.max(url.length() - 2, 0));
        
        try
		{
	        // The app root ("#/" ending or siteUrl plus "/") or a language change resets history
	        // and reloads the configuration. The catch also covers a null path, which an opaque
	        // url such as about:blank yields.
	        if((mWebView != null && lastTwoChars.equals("#/")) || url.equalsIgnoreCase(siteUrl + "/") || uri.getPath().startsWith("/Manage/SetLanguage"))
	        {
	        	Log.d(TAG, "Clearing history.");
	        	mWebView.clearHistory();
	        	ConfigurationHelper.getInstance().getCurrentConfig(activity.getApplicationContext(), 
	        	            ConfigurationHelper.getInstance().GetDevPhoneNumber(activity));
	        }
		}
		catch(Exception ex){ ex.getStackTrace();}
        
        // Stop any preview still playing from the previous page
        StopPreview(0);

		 // Ask for the SMS permission on the second page load, other permissions on their pages
	        if (activity.loadCount == 2)
	        {
				Log.d(TAG, "Load count " + activity.loadCount);
	        	activity.requestPermission(Manifest.permission.RECEIVE_SMS, 6);
	        }
	       else if (url.contains("/Manage/MyContacts"))
			{
				Log.d("____","MY_PERMISSIONS_REQUEST_READ_CONTACTS");
				activity.requestPermission(Manifest.permission.READ_CONTACTS,2);
			}
			else if (url.contains("/Commerce/AdviceOfCharge"))
			{
				activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 5);
			}
	}
	
	/*
	 * (non-Javadoc)
	 * @Description Page Started Loading..
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	public void onPageStarted(WebView view, String url, Bitmap favicon) {		
		this.mWebView = view;
		if(showProgress)
		{
			progressDlg.setCancelable(false);
			progressDlg.setMessage("loading...");
		    progressDlg.show();
		}
	    Log.d(TAG, "Page started loading for: " + url);
		
		
	}
	
	/*
	 * (non-Javadoc)
	 * @Description In case of some error we have to show up error to user 
	 * and decide what to do next.
	 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
	 */	
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		Log.d(TAG, "ERROR for " + failingUrl + " DESCRIPTION " + description);		
		
		// Default text, replaced when the network itself is unreachable.
		String msg = "An error occurred, and we are unable to reach the Tone Room Deluxe system at this time.  Please make sure that you are able to access the internet, and then try again.";
		// Check network
		if(!NetHelper.getInstance().isNetworkReachable(activity))
		{
			//network not reachable...
			msg = "The phone's data network is unreachable at this moment. Please, review your network configuration settings and try again later.";
		}
			mWebView = view;
			// WebView still calls onPageFinished for the failed load, and this flag keeps the
			// error page hidden there.
			error = true;
			if(progressDlg != null)
				progressDlg.dismiss();
			
			
		
		new AlertDialog.Builder(activity)
	    .setCancelable(false)
	    .setTitle("Unable to Process Request")
	    .setMessage(msg)
	    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {

	        // Restarts the activity with its original intent, whereas finish alone would end the
	        // app.
	        public void onClick(DialogInterface dialog, int id) {

		              activity.finish();
		              activity.startActivity(activity.getIntent());
	              
	            }

	        }) 
	    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            	activity.finish();    
	            }

	        })
	        .show();
    }
	
	
	/**
	 * Hook for subclasses: return true when the url was handled, or false to load it in the view.
	 */
	protected boolean processUrlForLoading(WebView view, String url) {
	    return false;
	}
	
	/*
	 * (non-Javadoc)
	 * try to play a song/piece of music using provided url
	 */
	public void HandlePreview(String aUrl, int aAudioSessionId)
	{
		// Stops the current preview first so the page resets its icon before the new one loads.
		StopPreview(playerAudioSessionId);
		playPreview(aUrl, aAudioSessionId);
	}	
	
	/*
	 * (non-Javadoc)
	 * stops the playing preview and lets the page show the play icon again
	 */
	public void StopPreview(int aAudioSessionId)
	{
		// Only a playing player is stopped and reported; a prepared or idle one is left as is.
		if (player != null && player.isPlaying()) {
			player.stop();
			if(mWebView != null)
	        	mWebView.loadUrl("javascript: ensureIconPlay(" + aAudioSessionId + ");");
        }
	}	
	
	/*
	 * (non-Javadoc)
	 * @Description Plays the preview on a background thread.
	 * If the same audio session id is already playing, the playback is stopped instead.
	 */
	public void playPreview(final String url, final int audioSessionId) {
		// The user can cancel it (last argument true), and every worker path below dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Loading...", false, true);
		Log.e("SONG", "*************** " + url);
		Thread runner = new Thread(new Runnable() {

			public void run() {				
				try {
							// A repeat request for the loaded id acts as a stop toggle. Id 0
							// equals the idle value, so it always takes the stop branch.
							if (playerAudioSessionId != audioSessionId) {
								try {
									player.reset();
									// Recorded before the download, so a later request for the
									// same id is treated as a stop.
									playerAudioSessionId = audioSessionId;
								    // Cached as "<id>.mp3" in the cache dir, so id 42 becomes
								    // 42.mp3 and overwrites any earlier copy. An IOException in
								    // the download returns an empty path.
								    String result = DownloadFromUrl(url, audioSessionId + ".mp3");
									Log.e("PLAY", " *** " + result);
									player.setDataSource(result);
									player.prepare();
								} catch (IllegalArgumentException e) {
									e.getStackTrace();
									throw e;
								} catch (IllegalStateException e) {
									e.getStackTrace();
									throw e;
								} catch (Exception e) {									
									e.getStackTrace();
									// fall back to streaming straight from the url
									try {
										player.reset();
										playerAudioSessionId = audioSessionId;
										player.setDataSource(url);
										player.prepare();
										
									} catch (IllegalStateException e2) {
										e.getStackTrace();
										throw e2;
									} catch (IOException e2) {
										e.getStackTrace();
										throw e2;
									}
								}
								// Player start and the javascript call run on the UI thread, which
								// owns the WebView.
								activity.runOnUiThread(new Runnable() {
									public void run() {
										player.start();
										mWebView.loadUrl("javascript: ensureIconPause(" + audioSessionId + ");");
										progressDialog.dismiss();
									}
								});
							   
							}
							else
							{
								activity.runOnUiThread(new Runnable() {
									public void run() {
										onCompletion(player);
										progressDialog.dismiss();
									}
								});								
							}
											
				} catch (Exception e) {					
					// The preview could not be prepared: nothing is started, and the page gets its
					// play icon back
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							onCompletion(player);
							progressDialog.dismiss();
						}
					});					
				}
			}
		});
		Log.d(TAG, " -------- Preparing to start processing thread. --------");
		runner.start();
		Log.d(TAG, "--------- Processing thread has been started.---------");
	}
	
	/*
	 * (non-Javadoc)
	 * downloads specified url to the file with passed name
	 */
	public String DownloadFromUrl(String fileURL, String fileName) {  //this is the downloader method
        try {
        	String path = activity.getCacheDir().toString();
                URL url = new URL(fileURL);
                File file = new File(path + "/" + fileName);
                
                long startTime = System.currentTimeMillis();                
                Log.d("DOWNLOAD", "download begining");
                Log.d("DOWNLOAD", "download url:" + url);
                Log.d("DOWNLOAD", "saved to path:" + file.toString());

                URLConnection ucon = url.openConnection();                
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                // Reads one byte at a time into a growing buffer, so the whole file is held in
                // memory before it is written.
                try {
                        while ((current = bis.read()) != -1) {
                                baf.append((byte) current);
                        }
                } finally {
                        bis.close();
                }

                FileOutputStream fos = new FileOutputStream(file);
                try {
                        fos.write(baf.toByteArray());
                } finally {
                        fos.close();
                }
                // Integer division: 1999 ms logs as 1 sec.
                Log.d("ImageManager", "download ready in"
                                + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

                return file.toString();

        } catch (IOException e) {
                Log.d("ImageManager", "Error: " + e);                
                // An empty string signals failure to the caller.
                return "";
        }

	}	
	
	/**
	 * Parses the last path segment, so ".../preview/123" gives 123. A non-numeric segment throws
	 * NumberFormatException, and a url without "/" is parsed whole.
	 */
	protected int retrieveAudioSessionId(String url)
	{
		String sessionId = url.substring(url.lastIndexOf("/") + 1);		
		return Integer.parseInt(sessionId);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resets, lets the page show the play icon and clears the id to 0, so the next nonzero id
		// always loads fresh.
		player.reset();
		if(mWebView != null)
			mWebView.loadUrl("javascript: ensureIconPlay(" + playerAudioSessionId + ");");
		playerAudioSessionId = 0;
	}
	
	
}
