/*
 * Holds the app's constants and keeps a local SQLite copy of the server configuration in step with
 * the server. getCurrentConfig ties the parts together: it picks the service root URL, fetches the
 * server descriptor through ServiceHelper, and compares it with the one stored by
 * getConfigDescriptor. Only when they differ does it fetch the data, flush both tables, and
 * reinsert the descriptor and every item. Each database method opens its own DataOpenHelper and
 * closes it in a finally block, so no connection is held between calls.
 */
package zed.toneroom.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Iterator;

import zed.toneroom.common.ServiceHelper;
import zed.toneroom.data.DataOpenHelper;

public class ConfigurationHelper {
	//	Application constants/helpers/interface pointers	
	public static final boolean ENCRYPT_CTN = false;
	public static final String ENCRYPTED_CTN_PREFIX = "ectn:";
	
	public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	
	public final String RES_APP_EXIT_CONF_MSG = "resxApplicationExitConfirmationMessage";
	public final String RES_YES_MSG = "resxYesMessage";
	public final String RES_NO_MSG = "resxNoMessage";
	public final String RES_DEF_RINGTONE_SET = "resxDefaultRingtoneSet";
	public final String RES_RELOADING_APP = "resxReloadingApplication";
	public final String RES_CONTINUE_TEXT = "resxContinueText";
	public final String RES_GOBACK_TEXT = "resxGoBackText";
	public final String RES_PICK_DEF_RINGTONE = "resxPickDefaultRingtone";
	public final String RES_SAVING_RINGTONE = "resxSavingRingtone";
	public final String RES_DOWNLOADING = "resxDownloading";
	
	public static final String EXT_ROOT_SITE_URL = "http://trdroid.m.ext.vendor.example";
	public static final String EXT_ROOT_SRV_URL = "http://api.m.ext.vendor.example/RESTUserManagement.svc";
	// The production URLs can be pointed elsewhere (the stand-in in stubs/) with system properties
	public static final String PROD_ROOT_SITE_URL = System.getProperty("zed.siteUrl", "http://trdroid.m.vendor.example");
	/**
	 * Both production URLs are read once, when the class is initialised, so setting these
	 * properties afterwards changes nothing.
	 */
	public static final String PROD_ROOT_SRV_URL = System.getProperty("zed.serviceUrl", "http://api.m.vendor.example/RESTUserManagement.svc");
	
	/**
	 * Because this is false, the three-argument GetExtProdUrl passes useDropped as true, so every
	 * URL resolved that way is the production one.
	 */
	public final boolean IS_EXT = false;
	public final boolean USE_TEST_PHONE_NUMBER = false;
	public final String TEST_PHONE_NUMBER = "5550100123";
	public final String TRD_ORIGINATED_MESSAGE_CODE = "333";
	public static final String DISTRIBUTION_POINT = "DISTRIBUTION_POINT_ID_PLACEHOLDER";
	
	public final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public final String SMS_RESP_OK = "0";
	
	public final String NO_SD_DIALOG_TITLE = "resxNoExternalStorageTitle";
	public final String NO_SD_DIALOG_MESSAGE = "resxNoExternalStorageMessage";
	public final String DIALOG_BTN_CONTINUE = "resxContinueText"; 
	
	/**
	 * One UDI is shared by everything that uses this class.
	 */
	public static UDI udi = new UDI();
	
	//	Data constants
	public static final String ERRMSG_DBINTEGRITYFAILURE = "Database integrity compromised.";

	public static final String DB_NAME = "Zed";
	
	/**
	 * getConfigDescriptor reads by column position, so this table's first two columns must be
	 * language and then version.
	 */
	public static final String TBL_CONFIGDESC = "CfgDesc";
	public static final String FLD_LANGUAGE = "Language";
	public static final String FLD_VERSION = "Version";

	/**
	 * getConfigItem likewise reads column 0 as the name and column 1 as the value.
	 */
	public static final String TBL_CONFIGITEM = "CfgItem";
	public static final String FLD_NAME = "Name";
	public static final String FLD_VALUE = "Value";
	
	//	Device methods
	public String GetDevPhoneNumber(Context context) {
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getLine1Number();
	}
	
	//	Data methods
	public ConfigDescriptor getConfigDescriptor(Context context) throws Exception
	{		
		// Get the db instance
		DataOpenHelper dataOpenHelper = new DataOpenHelper(context, DB_NAME, null, 1);
		
		try
		{
			// A null projection, selection and ordering read every row and every column of the
			// table.
			Cursor cursor = dataOpenHelper.getReadableDatabase().query(TBL_CONFIGDESC, null, null, null, null, null, null);
			
			ConfigDescriptor configDescriptor = null;
			
			// No rows gives null, which getCurrentConfig treats as needing a download. One row
			// gives a descriptor, and more than one raises the integrity error.
			if(cursor.getCount() == 1)
			{
				configDescriptor = new ConfigDescriptor();
				cursor.moveToNext();
				
				configDescriptor.setLanguage(cursor.getString(0));
				configDescriptor.setVersion(cursor.getString(1));
			}
			else if(cursor.getCount() > 1)
			{
				if(cursor.isClosed() == false)
				{
					cursor.close();
				}
				
				// This is thrown inside the try, so the catch below logs and rethrows it, and the
				// finally still closes the helper.
				throw new Exception(ERRMSG_DBINTEGRITYFAILURE);
			}
			
			// Cleanup
			if(cursor.isClosed() == false)
			{
				cursor.close();	
			}
			
			return configDescriptor;
		}
		catch(Exception ex)
		{
			Log.e("ConfigurationHelper.getConfigDescriptor",  ex.getMessage());
			throw ex;
		}
		finally
		{
			dataOpenHelper.close();
		}
	}
	
	public void insertConfigDescriptor(Context context, ConfigDescriptor configDescriptor) throws Exception
	{
		// Get the db instance
		DataOpenHelper dataOpenHelper = new DataOpenHelper(context, DB_NAME, null, 1);
		
		try
		{
			// Fill the content
			ContentValues contentValues = new ContentValues();
			contentValues.put(FLD_LANGUAGE, configDescriptor.getLanguage());
			contentValues.put(FLD_VERSION, configDescriptor.getVersion());
			
			// Only language and version are stored; other descriptor fields are not written to the
			// table.
			dataOpenHelper.getWritableDatabase().insert(TBL_CONFIGDESC, null, contentValues);
		}
		catch(Exception ex)
		{
			Log.e("ConfigurationHelper.insertConfigDescriptor",  ex.getMessage());
			throw ex;
		}
		finally
		{
			dataOpenHelper.close();
		}
	}

	public ConfigItem getConfigItem(Context context, String cfgKey) throws Exception
	{
		// Get the db instance
		DataOpenHelper dataOpenHelper = new DataOpenHelper(context, DB_NAME, null, 1);
		
		try
		{
			ConfigItem configItem = null;
			
			// The key is bound as a selection argument, so it is compared as a value and never
			// spliced into the SQL text.
			Cursor cursor = dataOpenHelper.getReadableDatabase().query(TBL_CONFIGITEM, null, 
				FLD_NAME + "=?", 
				new String[] { cfgKey }, 
				null, null, null);
			
			if(cursor.getCount() == 1)
			{
				configItem = new ConfigItem();
				cursor.moveToNext();
				
				configItem.setName(cursor.getString(0));
				// A NULL value column becomes "", so a found item always has a non-null value.
				if(cursor.isNull(1))
				{
					configItem.setValue("");
				}
				else
				{
					configItem.setValue(cursor.getString(1));
				}
				// Closed here, so the isClosed check below skips a second close; that check is
				// what closes cursors with zero rows.
				cursor.close();
			}
			else if(cursor.getCount() > 1)
			{
				if(cursor.isClosed() == false)
				{
					cursor.close();
				}
				
				throw new Exception(ERRMSG_DBINTEGRITYFAILURE);
			}
			
			// Cleanup, also of a cursor with no rows
			if(cursor.isClosed() == false)
			{
				cursor.close();
			}
			
			return configItem;
		}
		catch(Exception ex)
		{
			Log.e("ConfigurationHelper.getConfigItem",  ex.getMessage());
			throw ex;
		}
		finally
		{
			dataOpenHelper.close();
		}
	}
	
	public void insertConfigItem(Context context, ConfigItem configItem) throws Exception
	{
		// Get the db instance
		DataOpenHelper dataOpenHelper = new DataOpenHelper(context, DB_NAME, null, 1);
		
		try
		{
			// Fill the content
			ContentValues contentValues = new ContentValues();
			contentValues.put(FLD_NAME, configItem.getName());
			contentValues.put(FLD_VALUE, configItem.getValue());
			
			dataOpenHelper.getWritableDatabase().insert(TBL_CONFIGITEM, null, contentValues);
		}
		catch(Exception ex)
		{
			Log.e("ConfigurationHelper.insertConfigItem",  ex.getMessage());
			throw ex;
		}
		finally
		{
			dataOpenHelper.close();
		}
	}
	
	public void flushConfig(Context context) throws Exception
	{
		// Get the db instance
		DataOpenHelper dataOpenHelper = new DataOpenHelper(context, DB_NAME, null, 1);
		
		try {
			// Items and descriptor are deleted in one transaction, and endTransaction commits
			// because setTransactionSuccessful ran first. Any error is rewrapped in a plain
			// Exception that carries the original only in its message.
			dataOpenHelper.getWritableDatabase().beginTransaction();
			dataOpenHelper.getWritableDatabase().delete(TBL_CONFIGITEM, null, null);
			dataOpenHelper.getWritableDatabase().delete(TBL_CONFIGDESC, null, null);
			dataOpenHelper.getWritableDatabase().setTransactionSuccessful();
			dataOpenHelper.getWritableDatabase().endTransaction();
		}
		catch(Exception ex)
		{
			throw new Exception("Unable to flush database. Error was: " + ex);	
		}
		finally
		{
			dataOpenHelper.close();
		}
	}
	
	/**
	 * Brings the stored configuration up to date with the server for this phone number; any
	 * failure is logged and rethrown.
	 */
	public void getCurrentConfig(Context context, String devPhoneNumber) throws Exception
	{
		try
		{
			// Get the url
			String srvRootUrl = GetServiceUrl(devPhoneNumber);
			
			// Look at the application descriptor
			ConfigDescriptor srvConfigDescriptor = ServiceHelper.getInstance().getConfigDescFromServer(srvRootUrl + "/config/active/" +
				 DISTRIBUTION_POINT + "/" +
			  	 devPhoneNumber);

			ConfigDescriptor dbConfigDescriptor = getConfigDescriptor(context);
			
			boolean acquireData = false;
			
			// Names are compared ignoring case. For example, stored "en"/"1.2" against server
			// "EN"/"1.2" matches, so nothing is downloaded, while a server version of "1.3"
			// triggers a download.
			if(dbConfigDescriptor == null ||
				dbConfigDescriptor.getLanguage().equalsIgnoreCase(srvConfigDescriptor.getLanguage()) == false || 
				dbConfigDescriptor.getVersion().equalsIgnoreCase(srvConfigDescriptor.getVersion()) == false)
			{
				acquireData = true;
			}
			
			if(acquireData == true)
			{
				// If we needed data, get the data
				ConfigData svrConfigData = ServiceHelper.getInstance().getConfigDataFromServer(srvRootUrl + "/config/active/Data/" +
					 DISTRIBUTION_POINT + "/" +
				  	 devPhoneNumber);
							
				// Set it all into the db
				flushConfig(context);
				// The data download happens before the flush, so a failed download leaves the
				// stored rows in place. Each insert opens its own helper, so the rows are not
				// written as one transaction.
				insertConfigDescriptor(context, srvConfigDescriptor);
				
				Iterator<ConfigItem> itemIterator = svrConfigData.iterator();
				
				while(itemIterator.hasNext())
				{
					insertConfigItem(context, itemIterator.next());
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("ConfigurationHelper.getCurrentConfig",  ex.getMessage());
			throw ex;
		}
	}
	
	//	Utility methods
	public String GetServiceUrl(String devPhoneNumber)
	{
		// The service root is chosen by the same rule as the site root, using the service URL
		// pair.
		return GetExtProdUrl(devPhoneNumber, EXT_ROOT_SRV_URL, PROD_ROOT_SRV_URL);
	}
	
	public String GetSiteUrl(String devPhoneNumber)
	{
		return GetExtProdUrl(devPhoneNumber, EXT_ROOT_SITE_URL, PROD_ROOT_SITE_URL);
	}

	public String GetExtProdUrl(String devPhoneNumber, String extUrl, String prodUrl)
	{
		return GetExtProdUrl(devPhoneNumber, extUrl, prodUrl, IS_EXT, !IS_EXT);
	}

	/**
	 * && binds tighter than ||, so the test reads useDropped || (!forceAlt && prefix match). With
	 * useDropped false and forceAlt false, "7735550100" gives prodUrl and "5550100123" gives
	 * extUrl.
	 */
	public String GetExtProdUrl(String devPhoneNumber, String extUrl, String prodUrl, boolean forceAlt, boolean useDropped)
	{
		String returnUrl = "";
		
		if(useDropped == true || 
				forceAlt == false && (devPhoneNumber.startsWith("773") || devPhoneNumber.startsWith("1773")))
		{
			returnUrl = prodUrl;
		}
		else
		{
			returnUrl = extUrl;
		}
		
		return returnUrl;
	}

	// Singleton
	private static ConfigurationHelper instance = null;
 
	/**
	 * Created lazily on the first call. The constructor is protected, so subclasses can still be
	 * created.
	 */
	public static ConfigurationHelper getInstance()
	{
		if(instance == null)
		{
			instance = new ConfigurationHelper();
		}
		
		return instance;
	}
	
	protected ConfigurationHelper() { }
}
