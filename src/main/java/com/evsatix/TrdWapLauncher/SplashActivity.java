/*
 * Runs the launch sequence behind a rotating loading image. Once READ_PHONE_STATE is granted,
 * initApplication reads the device phone number and starts DownloadUserXMLContent. That task
 * stores the server's subscription status, and activityHandler then either opens MainActivity at
 * once or starts DownloadXMLContent for the full config. After the full config is stored,
 * startApplication shows TutorialActivity on the first run and MainActivity on later runs. The
 * tutorial's result code decides whether MainActivity opens with a promotion validation URL.
 * Failed downloads and unreadable replies end in showLaunchError, whose OK button closes the
 * splash.
 */
package com.evsatix.TrdWapLauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import zed.toneroom.common.Encryption;
import zed.toneroom.common.ServiceHelper;
import zed.toneroom.configuration.ConfigData;
import zed.toneroom.configuration.ConfigDescriptor;
import zed.toneroom.configuration.ConfigItem;
import zed.toneroom.configuration.ConfigurationHelper;

public class SplashActivity extends Activity{
	
	public static final int MY_PERMISSIONS_READ_PHONE_NUMBERS =0;
	public static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 0;
	/**
	 * Request code sent with the READ_PHONE_STATE request and matched again in
	 * onRequestPermissionsResult.
	 */
	public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
	
	public static final int SHOW_TUTORIAL = 3;
	private static final String TAG = "MAIN";
	/**
	 * Assigned only in startApplication, so onResume does nothing with it until the full config
	 * has been stored.
	 */
	SharedPreferences prefs = null;
	public ImageView loading= null;
	/**
	 * Opens the same preferences file as prefs and holds the tutorial run counter.
	 */
	SharedPreferences tutorialPrefs = null;
	
	//request codes
	static final int TUTORIAL_REQUEST = 99;  // The request code
	
	/**
	 * The spinner starts before the permission check so that it keeps turning while the permission
	 * dialog or the downloads are pending.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		loading = (ImageView) findViewById(R.id.imgSplashLoadingAnim);
		loading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.infinite_rotation));
		
		// Without the permission, startup waits for onRequestPermissionsResult. With it, startup
		// goes on right away.
		if (ContextCompat.checkSelfPermission(this,
		                android.Manifest.permission.READ_PHONE_STATE)
		        != PackageManager.PERMISSION_GRANTED) {
		
		        ActivityCompat.requestPermissions(this,
		                new String[]{android.Manifest.permission.READ_PHONE_STATE},
		                MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
		
		        // The callback method gets the result of the request.
		}else{
			initApplication();
		}
	}
	
	/*
	 * Start MainActivity
	 */
	private void startApplication(){
		// Runs only after DownloadXMLContent has stored every config item, so the tutorial and
		// MainActivity can read their values from ConfigurationHelper.
		Log.v(TAG, "___ SPLASH startApplication ___");
		try {
			prefs = this.getSharedPreferences("com.evsatix.TrdWapLauncher", Context.MODE_PRIVATE);
			// commit writes the flag synchronously, so it is stored before the next activity
			// starts.
			prefs.edit().putBoolean("appRestart", true).commit();
			
			//get tutorial prefs 
			tutorialPrefs = this.getSharedPreferences("com.evsatix.TrdWapLauncher", Context.MODE_PRIVATE);
			// The default of 1 makes a fresh install count as a first run. For example, with no
			// stored value the counter reads 1, 2 is stored and the tutorial opens. On the next
			// launch it reads 2 and MainActivity opens directly.
			int tutorialCounter = tutorialPrefs.getInt("tutPrefs", 1);
			Log.w(TAG, " Tutorial shown " + tutorialCounter);

			// The tutorial is shown the first time; after that, an empty string means
			// MainActivity gets no "startingurl" extra and opens on its default page.
			if(tutorialCounter == 1){
				// The counter is raised before the tutorial opens, so a later launch skips the
				// tutorial even if this one never finishes it.
				tutorialPrefs.edit().putInt("tutPrefs", tutorialCounter + 1).commit();
				showTutorial();
			}else{
				showMainActivity("");
			}

		}catch (Exception e) {
			// The exception is only printed. No next activity is started, and the splash stays on
			// screen.
			e.printStackTrace();
		}
		
	}
	
	public void initApplication(){
		// The phone number selects the service URL and also ends the request path.
		String phnNumber = ConfigurationHelper.getInstance().GetDevPhoneNumber(this);
		try {
			// Only exceptions thrown while the request is being built land here. Failures during
			// the download itself are handled in the task's onPostExecute.
			getUserXMLContent(this, phnNumber);
    	} catch (Exception e) {
			showLaunchError();
		}
	}

	/**
	 * Tells the user that the app can't be launched; OK closes the splash. Shown when the
	 * subscription check or the config download fails or can't be read.
	 */
	private void showLaunchError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog can't be cancelled, so OK is the only way out, and it finishes the splash.
		builder.setMessage("Application can not be launched. "+"Please try again later.")
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("App Error")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SplashActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.setOwnerActivity(this);
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // Any other request code falls through the switch and is ignored.
	    switch (requestCode) {
	        // grantResults[0] belongs to the single permission in the request.
	        case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	// The permission is granted, so startup goes on the same way as when it was
	            	// granted already.
	            	initApplication();
	            } else {
	            	// On denial the reason is shown, and OK closes the dialog and finishes the
	            	// splash without going on to initApplication.
	            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(
                      "You have chosen to deny the App access to vital info that is required.  "+
                      " The PHONE  permission is needed ONLY to confirm your number is on the Acme Mobile network. In order to launch and use the App, simply restart the App and allow access when asked again.  "+
                      " \n The App will now shut down due to "+
                      "restricted permissions.");
                    builder.setCancelable(true);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                               		SplashActivity.this.finish();
                               }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
	            }
	            return;
	        }
	    }
	}



	
	/**
	 * It is started for a result so that onActivityResult gets TutorialActivity's choice under
	 * TUTORIAL_REQUEST. The splash stays underneath until that choice arrives.
	 */
	public void showTutorial(){
		Log.d(TAG, " ___ showTutorial ____ ");
		Intent pushIntent = new Intent(this, TutorialActivity.class);
        startActivityForResult(pushIntent, TUTORIAL_REQUEST);
	}
	
	/**
	 * Opens MainActivity and removes the splash. With no transition and finish() called, the back
	 * key in MainActivity doesn't return to the splash.
	 */
	public void showMainActivity(String url){
		Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        if(url != ""){
        	mainIntent.putExtra("startingurl", url);
        }
        
        this.startActivity(mainIntent);
        // Overriding with 0, 0 turns off the enter and exit animations, alongside
        // FLAG_ACTIVITY_NO_ANIMATION.
        this.overridePendingTransition(0, 0);
        this.finish();
	}
	
	 /**
	  * Results with any other request code are ignored.
	  */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
		 	// Only the request code and result code are used. The extras TutorialActivity puts in
		 	// data are not read.
		 	Log.d(TAG, " ___ REQUEST CODE ____ " + requestCode);
		 	Log.d(TAG, " ___ RESULT CODE ____ " + resultCode);
		 	
		 	//TUTORIAL_REQUEST
		 	if(requestCode == TUTORIAL_REQUEST){
		 		
		 		//start with out redeeming
		 		if(resultCode == RESULT_CANCELED)  // The resultCode is the one set in TutorialActivity
		        {
		 			try {
						showMainActivity("");
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		        // RESULT_OK is set by TutorialActivity.startAppWithRedeem. The phone
		        // number is appended to the validation URL as the pn query value.
		        if (resultCode == RESULT_OK)  // This resultCode is the one set in TutorialActivity
		        {
		        	try {
		        		
		        		// Read again here because the phone number picks the site URL and is also
		        		// sent as the pn value.
		        		String phnNo = ConfigurationHelper.getInstance().GetDevPhoneNumber(this);
						
						new Encryption();
						
						//generate URL
						String url = ConfigurationHelper.getInstance().GetSiteUrl(phnNo) + "/Commerce/ValidateFreeTrialPromotion?pn=" + phnNo;
						
						Log.d(TAG, "PASSING ->" + url);
						showMainActivity(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		 		
		 	}
		 	
	 }
	 
	 
	 /**
	  * prefs is set only after startApplication has run, so firstrun is switched to false the
	  * first time the splash resumes after that, such as on return from the tutorial.
	  */
	 @Override
	    protected void onResume() {
	        super.onResume();
	        
			if(prefs != null){
				if(prefs.getBoolean("firstrun", true)) {
					prefs.edit().putBoolean("firstrun", false).commit();
				}
			}
			
	 }
	 
	  /**
	   * Because super isn't called, the key's default handling doesn't run, and the back key
	   * doesn't close the splash while it loads.
	   */
	  @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// All key events are swallowed on the splash screen
	        return false;
		}
	  
	  /**
	   * Fetches the full config. Its path has an extra /Data segment before the fixed identifier
	   * and the phone number, unlike the user request. The reply is handled in
	   * DownloadXMLContent.onPostExecute.
	   */
	  public void getXMLContent(Context cnt, String phoneNumber) throws Exception{
			String rootSrvUrl = ConfigurationHelper.getInstance().GetServiceUrl(phoneNumber);
			DownloadXMLContent downContent = new DownloadXMLContent(cnt);
			downContent.execute(rootSrvUrl +"/config/active/Data/84006612-EACE-487A-9AC0-37F42A9ACCAB/"+phoneNumber);
			
	  }

	  /**
	   * Returns as soon as the task is queued. The request runs off the main thread, and the flow
	   * continues in DownloadUserXMLContent.onPostExecute.
	   */
	  public void getUserXMLContent(Context cnt, String phoneNumber) throws Exception {
	  	  String rootSrvUrl = ConfigurationHelper.getInstance().GetServiceUrl(phoneNumber);
	  	  DownloadUserXMLContent downUserData = new DownloadUserXMLContent(cnt,phoneNumber);
	  	  downUserData.execute(rootSrvUrl+"/config/active/84006612-EACE-487A-9AC0-37F42A9ACCAB/"+phoneNumber);
	  }
	  
	  /**
	   * Boolean.valueOf is true only for "true" in any case. A null or other value counts as not
	   * subscribed. A missing item throws, the exception is printed, and the launch error is shown.
	   */
	  private void activityHandler(String phnNo) {
	  	try{
	  		// Reads back the item that DownloadUserXMLContent stored just before this call.
	  		ConfigItem subStatus = ConfigurationHelper.getInstance().getConfigItem(this,"isSubscribed");
	  		boolean isStatusSub = Boolean.valueOf(subStatus.getValue());
	  		if (isStatusSub) {
	  			// Subscribed users skip both the full config download and the tutorial.
	  			showMainActivity("");
	  		} else {
	  			// The full config is fetched next, and startApplication runs only after it has
	  			// been stored.
	  			getXMLContent(this,phnNo);
	  		}
	  	} catch(Exception ex) {
	  		ex.printStackTrace();
	  		showLaunchError();
	  	}
	  }
	  
	  
	  /**
	   * Keeps the phone number so that onPostExecute can pass it on to activityHandler for the
	   * second download.
	   */
	  public class DownloadUserXMLContent extends AsyncTask<String, Void, String> {
	  	private Context cntx = null;
	  	private String phoneNumber = null;
	  	
	  	public DownloadUserXMLContent(Context cntx,String phoneNumber) {
	  		this.cntx = cntx;
	  		this.phoneNumber = phoneNumber;
	  	}
	  	
	    @Override
	    protected String doInBackground(String... urls) {
	  	  Log.d(TAG, " ____ doInBackground ___ ");
	      String responseStr = null;
	      try {
	        // With several URLs only the last response is kept. A failed request leaves null, and
	        // onPostExecute then shows the launch error.
	        for(String url : urls){
	          //set HTTP request params
	          DefaultHttpClient client = new DefaultHttpClient();

	          HttpGet get = new HttpGet(url);
	          
	          //Send HTTPGet and get response;
	          HttpResponse resp = client.execute(get);
	          HttpEntity respEntity = resp.getEntity();
	          // EntityUtils reads the whole body, using the entity's charset or ISO-8859-1 when
	          // none is given.
	          responseStr = EntityUtils.toString(respEntity);
	          // The client is shut down only after the body has been read, because the body
	          // streams over this client's connection.
	          client.getConnectionManager().shutdown();
	        }
	        
	      } catch (UnsupportedEncodingException e) {
	      } catch (ClientProtocolException e) {
	      } catch (Exception e) {
	      
	      }
	      return responseStr;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	  	  if (result != null) {
	  		  Log.d(TAG, "__ USER DATA __ " + result );
	  		  try{
	  			  // Only the subscription status is kept from the parsed reply. The raw reply is
	  			  // not stored.
	  			  ConfigDescriptor srvConfigDesc = ServiceHelper.getInstance().parseConfDescriptorFromServer(result);

	  			  ConfigItem subStatus = new ConfigItem();
	  			  subStatus.setName("isSubscribed");
	  			  // The status is stored under isSubscribed, which is the name activityHandler
	  			  // reads back.
	  			  subStatus.setValue(srvConfigDesc.getSubscriptionStatus());

	  			  // flushConfig runs before the insert, in the same order as in
	  			  // DownloadXMLContent.
	  			  ConfigurationHelper.getInstance().flushConfig(cntx);
	  			  ConfigurationHelper.getInstance().insertConfigItem(cntx, subStatus);
	  			  activityHandler(phoneNumber);
	  		  }catch (Exception e) {
					e.printStackTrace();
					showLaunchError();
		     	}
	  	  } else {
	  		  showLaunchError();
	  	  }
	    }
	  }
	  
	  
	  /**
	   * Downloads the full config set. Its onPostExecute stores the items and continues the launch
	   * through startApplication.
	   */
	  public class DownloadXMLContent extends AsyncTask<String, Void, String> {
		  private Context cntx = null;
		  
		  
		  public DownloadXMLContent(Context cntx) {
			  this.cntx = cntx;
		  }
		  
	      @Override
	      protected String doInBackground(String... urls) {
	        String responseStr = null;
	        try {
	          for(String url : urls){
	            
	            //set HTTP request params
	            DefaultHttpClient client = new DefaultHttpClient();

	            HttpGet get = new HttpGet(url);
	            
	            //Send HTTPGet and get response;
	            HttpResponse resp = client.execute(get);
	            HttpEntity respEntity = resp.getEntity();
	            responseStr = EntityUtils.toString(respEntity);
	            client.getConnectionManager().shutdown();
	          }
	          
	        } catch (UnsupportedEncodingException e) {
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        
	        }
	        return responseStr;
	      }

	      @Override
	      protected void onPostExecute(String result) {
	    	  if (result != null) {
    			  Log.d(TAG, result);
    	    	  try {
    				// The reply is parsed into a ConfigData that is iterated item by item.
    				ConfigData svrConfigData = ServiceHelper.getInstance().parseConfDataFromServer(result);

    				//set new values
    				ConfigurationHelper.getInstance().flushConfig(cntx);
    				// Items are inserted in the order the parsed data gives them.
    				for(ConfigItem configItem: svrConfigData){
    					ConfigurationHelper.getInstance().insertConfigItem(cntx, configItem);	
    				}
    				
    				
    				// Reached only after every item is stored. Any parse or insert exception skips
    				// it, and the launch error is shown instead.
    				startApplication();
    			} catch (Exception e) {
    				e.printStackTrace();
    				showLaunchError();
    			}
    	          
	    	  } else {
	    		  showLaunchError();
	    	  }
	      }
	  }
	  

	  
	  
	/**
	 * Treats a Code of "0" as success and opens MainActivity on the redeem URL. Any other code
	 * shows the server's Message, and its OK opens MainActivity with no starting URL. Malformed
	 * JSON or a missing Code or Message key goes to the catch block. That block shows a generic
	 * error whose OK also opens MainActivity, so every path ends in MainActivity.
	 */
	public void parseJson(String json) {

		try {

			JSONObject newObj = new JSONObject(json);

			String ResultCode = newObj.getString("Code");

			// For example, {"Code":"0"} takes the redeem path, and {"Code":"5","Message":"M"}
			// shows M in a dialog.
			if (ResultCode.equalsIgnoreCase("0")) {

				String phnNo = ConfigurationHelper.getInstance().GetDevPhoneNumber(this);

				// dynamic URL generation
				String url = ConfigurationHelper.getInstance().GetSiteUrl(phnNo) + "/Commerce/RedeemFreeTrialPromotion";

				showMainActivity(url);

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// getString throws if Message is absent, and that sends control to the generic
				// error below.
				builder.setMessage(newObj.getString("Message"))
						.setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Error")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								showMainActivity("");
							}
						});
				AlertDialog alert = builder
						.create();
				alert.setOwnerActivity(this);
				alert.show();
			}

		} catch (Exception e) {
			e.printStackTrace();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("An error has occured checking your promotion.")
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Error")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showMainActivity("");
						}
					});
			AlertDialog alert = builder.create();
			alert.setOwnerActivity(this);
			alert.show();

		}

	}
	
	
	/**
	 * Fetches a promotion validation reply and passes it to parseJson on the main thread. A failed
	 * request passes null.
	 */
	public class ValidatePromotion extends AsyncTask<String, Void, String> {
	    private Context cntx = null;
	    private boolean result = false;
	    
	    public ValidatePromotion(Context cntx){
	    	this.cntx = cntx;
	    }
	    
	    @Override
	    protected String doInBackground(String... urls) {
	      String responseStr = null;
	      try {
	        for(String url : urls){
	          
	          //set HTTP request params
	          DefaultHttpClient client = new DefaultHttpClient();

	          HttpGet get = new HttpGet(url);
	          
	          //Send HTTPGet and get response;
	          HttpResponse resp = client.execute(get);
	          HttpEntity respEntity = resp.getEntity();
	          responseStr = EntityUtils.toString(respEntity);
	          client.getConnectionManager().shutdown();
	        }
	        
	      } catch (UnsupportedEncodingException e) {
	      } catch (ClientProtocolException e) {
	      } catch (IOException e) {
	      
	      }
	      return responseStr;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	Log.d(TAG, "__ Validation JSON __ " + result);
	    	try {
	    		// parseJson catches its own exceptions, so this catch only covers what escapes it.
	    		parseJson(result);
	    	} catch (Exception e) {
	    		e.printStackTrace();
			}
	    }
	  }


}
