/*
 * Holds one content entry: an id, a name and two URLs read from a JSON object string, plus a
 * static check on whether a response carries a usable "Items" value. Parsing happens once, in the
 * string constructor; after that the public fields are read or set directly.
 */
package com.evsatix.TrdWapLauncher.classes;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String TAG_ITEMS = "Items";
	public static final String TAG_NAME = "Name";
	public static final String TAG_ID = "id";
	public static final String TAG_IMAGE_URL = "BannerURL";
	public static final String TAG_TARGET_URL = "TargetURL";
	public static final String TAG_PROD_TYPE = "ProductType";
	
	public String ID = null;
	public String name = "";
	public String previewURL = null;
	public String type = null;
	public String imageURL  = null;
	public String retailStr = null;
	
	public ContentItem()
	{
		
	}
	
	/**
	 * A parse failure is swallowed in parseJson, so this constructor does not throw it; the fields
	 * simply keep their defaults.
	 */
	public ContentItem(String jsonItem) throws JSONException
	{
		parseJson(jsonItem);
	}
	
	protected void parseJson(String jsonItem)
	{
		try
		{
			// Keys are read in order (id, Name, TargetURL, BannerURL). If one is missing,
			// getString throws, the rest are skipped, and fields read before it keep their values.
			// The type and retailStr fields are never set here.
			JSONObject jsonData = new JSONObject(jsonItem);
			this.ID = jsonData.getString("id");
			this.name = jsonData.getString("Name");
			this.previewURL = jsonData.getString("TargetURL");
			this.imageURL = jsonData.getString("BannerURL");
		}
		catch(Exception ex)
		{
			ex.getStackTrace();
		}
			
	}

	@Override
	public String toString() {
		return "ContentItem{" +
				"ID='" + ID + '\'' +
				", name='" + name + '\'' +
				", previewURL='" + previewURL + '\'' +
				", type='" + type + '\'' +
				", imageURL='" + imageURL + '\'' +
				", retailStr='" + retailStr + '\'' +
				'}';
	}
	
	public String toString1() {
		return "id " + ID + "Name "
				+ name + "TargetURL "
				+ previewURL + "BannerURL "
				+ imageURL;
	}

	public static final boolean isValidJSON(JSONObject aJSObject)
	{
		boolean retVal = false;
		
		if(aJSObject.has(TAG_ITEMS))
		{
			try
			{
				String jsArr = aJSObject.getString(TAG_ITEMS);
				// Example: "[{}]" has 4 characters and gives false. A value needs 6 or more
				// characters to count as valid.
				if(jsArr.length() > 5) //at least have to have more then: [{}]
					retVal = true;
			}
			catch(JSONException ex){}
		}
		
		return retVal;
	}
	
	
}
