/*
 * Builds the app's dialogs through one lazily created shared instance: a missing-storage prompt
 * that downloads a ringtone and registers it, a plain one-button alert, and an exit confirmation.
 * Most labels are read from ConfigurationHelper config items by key. The storage prompt moves a
 * caller-supplied ProgressDialog from 5 to 100 and dismisses it on the UI thread whichever button
 * is pressed.
 */
package zed.toneroom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import zed.toneroom.common.NetHelper;
import zed.toneroom.common.RingtoneHelper;
import zed.toneroom.configuration.ConfigurationHelper;

/**
 * General system dialogs used in the app
 * 
 */
public class Dialogs {
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	protected  static Dialogs instance = null;
	
	/**
	 * SD Card not detected dialog, prompt to install anyway on external storage or hand set
	 * @param context
	 * @param progressDialog
	 * @param downloadUrl
	 * @param destFile
	 * @return
	 * 	AlertDialog
	 */
	public AlertDialog noSDCardDialog(final Activity context,final ProgressDialog progressDialog,final String downloadUrl,final String destFile) { 
		AlertDialog   alertDialog = null;	
		
		// The dialog is created before the try block, so if a config lookup throws, the caller
		// still gets a dialog, possibly without its title, message or buttons.
		alertDialog = new AlertDialog.Builder(context).create();
		try {
			alertDialog.setTitle(ConfigurationHelper.getInstance().getConfigItem(context, "resxNoExternalStorageTitle").getValue());	
			alertDialog.setMessage(ConfigurationHelper.getInstance().getConfigItem(context,"resxNoExternalStorageMessage").getValue());
			alertDialog.setButton(ConfigurationHelper.getInstance().getConfigItem(context,"resxContinueText").getValue(),new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int which) {
					// Storage state is checked when Continue is pressed, not when the dialog is
					// built, so the target location is chosen at click time.
					if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
					{
						// External storage available
						File SDCardRoot =Environment.getExternalStorageDirectory();
						// Ringtones folder under the external storage root.
						File destSDAudioDir = new File(SDCardRoot + "/media/audio/ringtones/");
						if (!destSDAudioDir.exists() || !destSDAudioDir.isDirectory())
						{
							// mkdirs also creates any missing parent folders.
							destSDAudioDir.mkdirs();
						}
						
						// For example, a destFile of tone.mp3 gives the path
						// root/media/audio/ringtones/tone.mp3.
						String fullDestFilePath = destSDAudioDir.getAbsolutePath() + "/" + destFile;

						progressDialog.setProgress(5);
						// The boolean is false on this branch and true on the other, and the same
						// value goes to both the download and the registration.
						NetHelper.getInstance().downloadFile(context,downloadUrl,fullDestFilePath,false,progressDialog);
						try
						{
							// A registration failure is only printed, so progress still reaches
							// 100 and the dialog is still dismissed.
							RingtoneHelper.getInstance().registerRingTone(context,destFile,fullDestFilePath,false,progressDialog);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
						progressDialog.setProgress(100);
					}
					else
					{ 						
						// With no mounted storage, the bare file name is used as the destination.
						String fullDestFilePath=destFile;						
						progressDialog.setProgress(5);
						NetHelper.getInstance().downloadFile(context,downloadUrl,fullDestFilePath,true,progressDialog);
						try
						{
							RingtoneHelper.getInstance().registerRingTone(context,destFile,fullDestFilePath,true,progressDialog);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}						
						progressDialog.setProgress(100);
					}
				   // Dismissal is posted through runOnUiThread so it runs on the activity's UI
				   // thread.
				   context.runOnUiThread(new Runnable(){
					   		public void run() {
					   			progressDialog.dismiss();
					   		}
					   	});						
				}
			});
			// The Cancel label is fixed text and not a config item.
			alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					context.runOnUiThread(new Runnable(){
				   		public void run() {
				   			progressDialog.dismiss();
				   		}
				   	});
				}
			});
			// Back or an outside touch can close this dialog, which skips both click handlers, so
			// the progress dialog is dismissed here as Cancel does.
			alertDialog.setCancelable(true);
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					progressDialog.dismiss();
				}
			});
			alertDialog.setIcon(android.R.drawable.stat_notify_sdcard_prepare);
		}
		catch(Exception ex){
			Log.e("Dialogs.noSDCardDialog",ex.getMessage());
		}		

			
		return alertDialog;
	}
	
	/**
	 * Create simple alert dialog for user interaction
	 * @param context
	 * @param title
	 * @param message
	 * @param buttonText
	 * @param buttonListener
	 * @return
	 * 	AlertDialog
	 */
	public AlertDialog simpleAlertDialog(Activity context, String title, String message, String buttonText, DialogInterface.OnClickListener buttonListener) {
		AlertDialog   alertDialog = null;		
		alertDialog = new AlertDialog.Builder(context).create();
		try {
			alertDialog.setTitle(title);	
			alertDialog.setMessage(message);
			alertDialog.setButton(buttonText,buttonListener);					
		}
		catch(Exception ex){
			Log.e("Dialogs.simpleAlertDialog",ex.getMessage());
		}		
		return alertDialog;
	}
	
	/**
	 * The dialog is shown at once; because nothing is caught here, a failed config lookup is
	 * thrown to the caller before anything is shown.
	 */
	public void QuitAppDialog(final Activity context) throws Exception{	    			    
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(ConfigurationHelper.getInstance().getConfigItem(context,"resxApplicationExitConfirmationMessage").getValue())
			.setCancelable(false)
			.setPositiveButton(ConfigurationHelper.getInstance().getConfigItem(context,"resxYesMessage").getValue(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Yes ends the calling activity.
				context.finish();
			}
		})
		.setNegativeButton(ConfigurationHelper.getInstance().getConfigItem(context,"resxNoMessage").getValue(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				/* Just dismiss since this is modal dialog (cancelable is false) */
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The singleton accessor 
	 * 	
	 * @return Dialogs The singletone object
	 */
	static public Dialogs getInstance() {
		// Creates the instance only on the first call; later calls return that same object.
		if (instance == null) {
			instance = new Dialogs();
		}
		return instance;
	}
	/**
	 * Protected constructor, prevent instantiation the singleton
	 */
	protected Dialogs(){
		
	}
}
