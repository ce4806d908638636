/*
 * Turns configuration and SMS-processing XML into ConfigDescriptor, ConfigData and SmsProcResponse
 * objects, reading it either from a URL or from text the caller already holds. Each entry point
 * builds a namespace-aware SAX reader with external entities switched off, attaches a fresh
 * instance of one of the three inner handlers, parses, and returns the object that handler filled
 * in. The handlers all work the same way: the start of a tracked element opens a new buffer and
 * turns buffering on, characters appends to that buffer, and the element's end stores the text and
 * drops the buffer. A single lazily created instance is handed out by getInstance.
 */
package zed.toneroom.common;

import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import zed.toneroom.SMS.SmsProcResponse;
import zed.toneroom.configuration.ConfigData;
import zed.toneroom.configuration.ConfigDescriptor;
import zed.toneroom.configuration.ConfigItem;

public class ServiceHelper {
	
	/**
	 * Created on the first getInstance call and reused by every call after it.
	 */
	private static ServiceHelper instance = null;
	
	// Retrieval methods
 
	public ConfigDescriptor getConfigDescFromServer(String cfgDescUrl) throws Exception
	{
		// Fetches the descriptor XML from the given URL and returns the filled ConfigDescriptor.
		// Any failure, from a malformed URL to a network or parse error, is logged and then thrown
		// on to the caller.
		try
		{
			// Set up XML reader
		    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		    // Namespace awareness makes the parser fill in localName, which every handler below
		    // matches on. With it off, localName may arrive empty and no element would match.
		    parserFactory.setNamespaceAware(true);
		    SAXParser parser = parserFactory.newSAXParser();
		    DefaultHandler handler = new ConfigDescHandler();
		    
		    // Create a url object
		    URL url;
		    // The URL constructor throws MalformedURLException for text it cannot parse, and the
		    // catch below logs it and rethrows it.
		    url = new URL(cfgDescUrl);
		    
		    // Get an XML reader
		    XMLReader xmlReader = parser.getXMLReader();
		    xmlReader.setContentHandler(handler);
		    
		    // Keep external entities out of the parsed document
		    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    
		    // Create an input source from the URL stream
		    InputStream inputStream = url.openStream();
		    InputSource inputSource = new InputSource(inputStream);
			
		    // Parse the XML
			try {
				// parse runs the handler callbacks synchronously, so the handler holds the
				// complete result once it returns. The finally closes the stream even when parsing
				// fails partway.
				xmlReader.parse(inputSource);
			} finally {
				inputStream.close();
			}

			// Return the data object
			ConfigDescHandler configDescHandler = (ConfigDescHandler)xmlReader.getContentHandler();		
			// getContentHandler returns the handler that was set above, so this cast always
			// succeeds.
			return configDescHandler.GetData();
		}
		catch(Exception ex)
		{
			Log.e("ServiceHelper.getConfigDescFromServer",  ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Follows the same steps as the descriptor fetch but collects key/value pairs. The result is
	 * non-null after a successful parse and is simply empty if the XML has no pair elements.
	 */
	public ConfigData getConfigDataFromServer(String cfgDataUrl) throws Exception
	{
	    ConfigData returnConfigData = null;

		try
		{
			// Set up XML reader
		    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		    parserFactory.setNamespaceAware(true);
		    SAXParser parser = parserFactory.newSAXParser();
		    DefaultHandler handler = new ConfigDataHandler();
		    
		    // Create a url object
		    URL url;
		    url = new URL(cfgDataUrl);
		    
		    // Get an XML reader
		    XMLReader xmlReader = parser.getXMLReader();
		    xmlReader.setContentHandler(handler);
		    
		    // Keep external entities out of the parsed document
		    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    
		    // Create an input source from the URL stream
		    InputStream inputStream = url.openStream();
		    InputSource inputSource = new InputSource(inputStream);
			
		    // Parse the XML
			try {
				xmlReader.parse(inputSource);
			} finally {
				inputStream.close();
			}

			// Get the data object
			ConfigDataHandler configDataHandler = (ConfigDataHandler)xmlReader.getContentHandler();
			returnConfigData = configDataHandler.GetData(); 
		}
		catch(Exception ex)
		{
			Log.e("ServiceHelper.getConfigDataFromServer",  ex.getMessage());
			// Thrown on, so the caller keeps its stored config rather than flushing it for no data
			throw ex;
		}
		
		return returnConfigData;
	}
	
	/**
	 * Fetches the server's processing result for an SMS. Unlike the two config fetches, any
	 * failure here is only logged and the method returns null, so callers must check for null.
	 */
	public SmsProcResponse getProcessedSmsMessageFromServer(String smsUrl) throws Exception
	{
		SmsProcResponse returnSmsResponse = null;
		
		try
		{		
			// Set up XML reader
		    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		    parserFactory.setNamespaceAware(true);
		    SAXParser parser = parserFactory.newSAXParser();
		    DefaultHandler handler = new SmsResponseHandler();

			// URL does not percent-encode its input, so spaces are escaped here by hand; for
			// example "a b" becomes "a%20b". Every other character is passed through unchanged.
			String webPath = smsUrl.replace(" ", "%20");
		    
		    // Create a url object
		    URL url;
		    url = new URL(webPath);
		     
		    // Get an XML reader
		    XMLReader xmlReader = parser.getXMLReader();
		    xmlReader.setContentHandler(handler);
		    
		    // Keep external entities out of the parsed document
		    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   
		    // Create an input source from the URL stream
		    InputStream inputStream = url.openStream();
		    InputSource inputSource = new InputSource(inputStream);
		    
		    // Parse the XML
		    try {
		    	xmlReader.parse(inputSource);
		    } finally {
		    	inputStream.close();
		    }

		    // Get the data object
			SmsResponseHandler smsResponseHandler = (SmsResponseHandler)xmlReader.getContentHandler();
			returnSmsResponse = smsResponseHandler.GetData(); 		
		}
		catch(Exception ex)
		{
			Log.e("ServiceHelper.getProcessedSmsMessageFromServer",  ex.getMessage());
		}
		
		return returnSmsResponse;
	}
	
	// Parsing of downloaded text

	public ConfigDescriptor parseConfDescriptorFromServer(String cfgDesc) throws Exception
	{
		// Parses descriptor text the caller has already downloaded. Parse errors propagate without
		// being logged.
		ConfigDescHandler handler = new ConfigDescHandler();
		parse(cfgDesc, handler);
		return handler.GetData();
	}

	public ConfigData parseConfDataFromServer(String cfgData) throws Exception
	{
		ConfigDataHandler handler = new ConfigDataHandler();
		parse(cfgData, handler);
		return handler.GetData();
	}

	/**
	 * Shared setup for the string-based parsers, using the same reader settings as the URL
	 * fetches. The caller keeps its own reference to the handler so it can collect the result
	 * afterwards.
	 */
	private void parse(String xml, DefaultHandler handler) throws Exception
	{
	    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	    parserFactory.setNamespaceAware(true);
	    XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
	    xmlReader.setContentHandler(handler);

	    // Keep external entities out of the parsed document
	    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	    xmlReader.parse(new InputSource(new StringReader(xml)));
	}
	
	// Data Handlers
	
	public class SmsResponseHandler extends DefaultHandler 
	{
		/**
		 * Text of the tracked element currently being read; it is null between tracked elements.
		 */
		StringBuffer buff = null;
		/**
		 * True only inside a tracked element, so whitespace and text that lie between elements are
		 * never collected.
		 */
		boolean buffering = false;
		
		/**
		 * Created in the constructor, so GetData never returns null. Fields whose elements never
		 * appear keep SmsProcResponse's defaults.
		 */
		SmsProcResponse smsResponse;

		public SmsProcResponse GetData(){
	 		return smsResponse;	
	 	}

		public SmsResponseHandler()
	     {
	     	smsResponse = new SmsProcResponse();
	     }

		public void startDocument() throws SAXException 
		{
			// Nothing to start yet
		}

		public void endDocument() throws SAXException 
		{
			// Nothing to clean up yet
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
		{
	       // Each of the four tracked elements starts a new buffer. If one opened inside another,
	       // the outer element's text gathered so far would be discarded.
	       if (localName.equals("ResponseCode")) 
	       {
	    	   this.buff = new StringBuffer("");
	    	   this.buffering = true;
	       }	

	       if (localName.equals("ActionURL")) 
	       {
	    	   this.buff = new StringBuffer("");
	    	   this.buffering = true;
	       }

	       if (localName.equals("Body")) 
	       {
	    	   this.buff = new StringBuffer("");
	    	   this.buffering = true;
	       }

	       if (localName.equals("Title")) 
	       {
	    	   this.buff = new StringBuffer("");
	    	   this.buffering = true;
	       }
		}

		/**
		 * SAX may deliver one element's text in several chunks, so each chunk is appended rather
		 * than assigned.
		 */
		public void characters(char ch[], int start, int length) 
		{
			if (buffering) 
			{
		    	  this.buff.append(ch, start, length);
		     }
		}

		public void endElement(String namespaceURI, String localName, String qName) 
			throws SAXException 
		{			
			// The code is stored exactly as read, with no trimming, so surrounding whitespace
			// inside the element becomes part of the value.
			if (localName.equals("ResponseCode")) 
			{
				this.buffering = false;
				String value = this.buff.toString();
				
				Log.d("Zed", "Process SMS Response Code:  " + value);
				smsResponse.setResponseCode(value);
				
				this.buff = null;
			}

			if (localName.equals("ActionURL")) 
			{
				this.buffering = false;
				String value = ""; 
							
				// An empty element gives "" for this field, and the same holds for Body and Title.
				if(this.buff.length() > 0)
				{
					value = this.buff.toString();
				}
				
				Log.d("Zed", "Process SMS Action URL:  " + value);
				smsResponse.setActionUrl(value);
				
				this.buff = null;
			}

			if (localName.equals("Body")) 
			{
				this.buffering = false;
				String value = ""; 
							
				if(this.buff.length() > 0)
				{
					value = this.buff.toString();
				}
				
				Log.d("Zed", "Process SMS Body:  " + value);
				smsResponse.setBody(value);
				
				this.buff = null;
			}

			if (localName.equals("Title")) 
			{
				this.buffering = false;
				String value = ""; 
							
				if(this.buff.length() > 0)
				{
					value = this.buff.toString();
				}
				
				Log.d("Zed", "Process SMS Title:  " + value);
				smsResponse.setTitle(value);
				
				this.buff = null;
			}
		}
	}
	
    public class ConfigDataHandler extends DefaultHandler 
    {
     	/**
     	 * The same buffer and flag pattern as SmsResponseHandler, applied to key and value
     	 * elements.
     	 */
     	StringBuffer buff = null;
     	boolean buffering = false;
     	
	 	/**
	 	 * The pair currently being built. It is replaced at the start of each pair element.
	 	 */
	 	ConfigItem configItem;
     	/**
     	 * Collects each completed pair, in document order.
     	 */
     	ConfigData configData = new ConfigData();

	 	public ConfigData GetData()
	 	{
	 		return configData;	
	 	}
	 	
     	public void startDocument() throws SAXException 
     	{
     		// Nothing to do here
     	}
     	
     	public void endDocument() throws SAXException 
     	{
     		// Nothing to do here
     	}
     	
     	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
     		throws SAXException 
     	{
     		// Each pair element starts a new item. Key and value elements must sit inside a pair,
     		// because before the first pair configItem is null and their end handlers would throw
     		// NullPointerException.
     		if (localName.equals("KeyValuePairOfstringstring")) 
     		{
     			configItem = new ConfigItem();
     		}
     	
     		if (localName.equals("key")) 
     		{
     	    	this.buff = new StringBuffer("");
     	    	this.buffering = true;
     		}

     		if (localName.equals("value")) 
     		{
     	    	this.buff = new StringBuffer("");
     	    	this.buffering = true;
     		}
     	}
     		
     	public void characters(char ch[], int start, int length) 
     	{
     		if (buffering) 
     		{
     	    	this.buff.append(ch, start, length);     	    	
     	    }
     	}
     	
     	public void endElement(String namespaceURI, String localName, String qName) 
     		throws SAXException 
     	{
     		if (localName.equals("KeyValuePairOfstringstring")) 
     		{
     			// The item is added when its pair closes, after key and value have already set its
     			// fields. A pair with no value element keeps ConfigItem's default value.
     			configData.add(configItem);
     		}
     		
     		if (localName.equals("key")) 
     		{
     			this.buffering = false;
     			String value = this.buff.toString();
     			
     			// For example, a pair holding key "a" and value "1" yields an item named "a" with
     			// value "1".
     			configItem.setName(value);
     			
		    	this.buff = null;
     		}

     		if (localName.equals("value")) 
     		{
     	     	this.buffering = false;
     	     	String value = this.buff.toString();
     			
     	     	configItem.setValue(value);
     	     	
     	     	this.buff = null;
     		}	    		    
     	} 
     }
    
    public class ConfigDescHandler extends DefaultHandler 
    {
     	StringBuffer buff = null;
     	boolean buffering = false;
     	
	 	/**
	 	 * Fields whose elements are absent from the XML keep ConfigDescriptor's defaults.
	 	 */
	 	ConfigDescriptor configDescriptor = new ConfigDescriptor();

	 	public ConfigDescriptor GetData()
	 	{
	 		return configDescriptor;	
	 	}
	 	
     	public void startDocument() throws SAXException 
     	{
     		// Nothing to do here
     	}
     	
     	public void endDocument() throws SAXException 
     	{
     		// Nothing to do here
     	}
     	
     	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
     		throws SAXException 
     	{
     		if (localName.equals("LanguageID")) 
     		{
     	    	this.buff = new StringBuffer("");
     	    	this.buffering = true;
     		}

     		// Version and SubscriptionStatus start buffering the same way, but their end handlers
     		// store the text in different fields.
     		if (localName.equals("Version") || localName.equals("SubscriptionStatus")) 
     		{
     	    	this.buff = new StringBuffer("");
     	    	this.buffering = true;
     		}
     	}
     		
     	public void characters(char ch[], int start, int length) 
     	{
     		if (buffering) 
     		{
     	    	this.buff.append(ch, start, length);     	    	
     	    }
     	}
     	
     	public void endElement(String namespaceURI, String localName, String qName) 
     		throws SAXException 
     	{
     		if (localName.equals("LanguageID")) 
     		{
     			this.buffering = false;
     			String value = this.buff.toString();
     			
     			configDescriptor.setLanguage(value);
     			
		    	this.buff = null;
     		}
     		
     		if (localName.equals("Version")) 
     		{
     	     	this.buffering = false;
     	     	String value = this.buff.toString();
     			
     	     	configDescriptor.setVersion(value);
     	     	
     	     	this.buff = null;
     		}

     		if (localName.equals("SubscriptionStatus")) 
     		{
     	     	this.buffering = false;
     	     	// The status is stored untrimmed, in the same way as language and version.
     	     	configDescriptor.setSubscriptionStatus(this.buff.toString());
     	     	this.buff = null;
     		}	    		    
     	} 
     }

	/**
	 * Creates the instance on first use. The private constructor makes this the only way to obtain
	 * one.
	 */
	public static ServiceHelper getInstance()
	{
		if(instance == null)
		{
			instance = new ServiceHelper();
		}
		
		return instance;
	}
	
	private ServiceHelper() { }
}
