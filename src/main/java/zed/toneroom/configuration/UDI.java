/*
 * Reports the device and app as strings, most of them read directly from android.os.Build, and
 * getUDI joins them into one formatted line. ExtraInfo is the only state; it is set and read
 * through its accessors and is not part of that line.
 */
package zed.toneroom.configuration;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.text.MessageFormat;

public class UDI {
	private String ExtraInfo;
	
	// Properties
    public String getApplication(){
    	return ConfigurationHelper.DISTRIBUTION_POINT;
    }
    
    public String getAppVersion(){
    	return "2.0.28.Dev";
    }
    
    public String getDevice(){
    	return Build.DEVICE;	
    }
    
    public String getManufacturer(){
    	return Build.MANUFACTURER;	
    }
    public String getBrand(){
    	return Build.BRAND;	
    }
    
    public String getOS(){
    	return Build.VERSION.CODENAME;	
    }
    
    public String getOSVersion(){
    	return Build.VERSION.RELEASE;	
    }
    
    public void setExtraInfo(String value){
    	this.ExtraInfo = value;	
    }
    
    public String getExtraInfo(){
    	return ExtraInfo;	
    }
    
    public String getModel(){
    	return Build.MODEL;	
    }
    
    public String getEncryptedCTN(){
    	return "";
    }

    public String getID(){
    	return Build.ID;
    }
    
    public String getTags(){
    	return Build.TAGS;
    }

    public String getSerial(){
    	String id=null;
    	
    	try {
			// Read the serial through the hidden SystemProperties API
			Class<?> c;
			// Reads the serial by reflection through SystemProperties.get(key, default), which
			// yields "unknown" when the property is unset. Any reflection failure is logged and
			// leaves id null.
			c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class );
	
		    id = (String) get.invoke(c, "ro.serialno", "unknown" );
		    
		} catch (Exception e) {
				
			Log.e("UDI.getSerial", e.getMessage());
		}
    	
    	return id;
    }
    
    // Methods
    public String getUDI() {
    	// Fills twelve placeholders in order, from manufacturer through tags. A null argument,
    	// such as a failed serial read, is formatted as the text "null".
    	return MessageFormat.format("{0} {1} {2} / {3} {4} || {5} {6} || {7} {8} || {9} - {10} || {11}", getManufacturer(),
			getDevice(),
			getID(),
			getOS(),
			getOSVersion(),
			getBrand(),
			getModel(),
			getApplication(),
			getAppVersion(),
			getEncryptedCTN(),
			getSerial(),
			getTags());
    }
}
