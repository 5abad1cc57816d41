/*
 * Builds a configuration record from a server response: fromResult decodes the response bytes as
 * UTF-8 and parses them as JSON. The private constructor then copies the transaction URL and
 * color, picks the label text and logo object for the device locale, and fetches each logo size
 * through the given CommCallback. Decoding or parsing failures are logged and yield null, while
 * download failures propagate as IdentityGuardMobileException.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.util.Log;

import com.solrator.identityGuard.identity.LocaleIterator;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes a JSON config file holding a transaction URL, a color, a localized name and localized logo graphics.
 */
public class ConfigFile {
	/**
	 * Each field stays null when its JSON key is missing or holds only whitespace.
	 */
	String configURL;
	String transactionURL;
	String color;
	String name;
	byte[] smallGraphic;
	byte[] mediumGraphic;
	byte[] largeGraphic;
	byte[] xlargeGraphic;
	
	/**
	 * Leaves every field null, so values arrive only through the setters.
	 */
	ConfigFile() { }
	
	private ConfigFile(String configURL, CommCallback commDelegate, JSONObject jobj) throws IdentityGuardMobileException {
		this.configURL = configURL;
		// optString yields an empty string for a missing key, which trimToNull turns into null.
		this.transactionURL = trimToNull(jobj.optString("transactionurl"));
		this.color = trimToNull(jobj.optString("color"));
		// The stored value gains a leading hash, so a JSON value of "ff8800" becomes "#ff8800"; a
		// missing color stays null rather than becoming "#".
		if(this.color != null) this.color = "#" + this.color;
		
		JSONObject jobjLabel = jobj.optJSONObject("label");
		if(jobjLabel != null) {
			this.name = trimToNull(getLocalizedString(jobjLabel));
		}
			
		JSONObject jobjLogo = jobj.optJSONObject("logo");
		// The logo is keyed by locale like the label; if none of the keys from LocaleIterator
		// holds a JSON object, no graphic is downloaded.
		if(jobjLogo != null) jobjLogo = getLocalizedObject(jobjLogo);
		if(jobjLogo != null) {
			// Each size is a separate blocking request through commDelegate, made in the order
			// small, medium, large, xlarge. An exception from any request aborts construction, so
			// fromResult throws instead of returning a partly filled object.
			this.smallGraphic = downloadGraphic(jobjLogo, commDelegate, "small");
			this.mediumGraphic = downloadGraphic(jobjLogo, commDelegate, "medium");
			this.largeGraphic = downloadGraphic(jobjLogo, commDelegate, "large");
			this.xlargeGraphic = downloadGraphic(jobjLogo, commDelegate, "xlarge");
		}
	}

	static ConfigFile fromResult(CommCallback commDelegate, String configURL, CommResult res) throws IdentityGuardMobileException {
		try {
			// A response that is not a JSON object makes fromResult log and return null rather
			// than throw.
			String data = new String(res.getData(), "UTF-8");
			JSONObject jobj = new JSONObject (data);
			return new ConfigFile(configURL, commDelegate, jobj);
		} catch(UnsupportedEncodingException e) { 
			Log.i(ConfigFile.class.getName(), "There was a problem processing the config file.", e);			
			return null; 
		} catch(JSONException e) { 
			Log.i(ConfigFile.class.getName(), "There was a problem parsing the JSON objects in the config file.", e);
			return null;
		} 
	}
    
	/**
	 * Trims surrounding whitespace and maps null, empty or all-space input to null, so "  x "
	 * gives "x" and "   " gives null.
	 */
	private static String trimToNull(String myString) {
		if(myString != null) {
			myString = myString.trim();
			if(myString.length() == 0) myString = null;
		}
		return myString;		
	}
	
	/**
	 * Walks the candidate keys in the order LocaleIterator yields them and returns the first value
	 * that is non-empty as a string, or null when none match.
	 */
	private static String getLocalizedString(JSONObject jobj) {
        LocaleIterator locIterator = new LocaleIterator(Locale.getDefault(), "default");

        while(locIterator.hasNext()) {
	    	String myString = jobj.optString(locIterator.next());
	    	if(myString.length() > 0) return myString;
        }
        
        return null;
	}
	
	/**
	 * Returns the raw response body for the URL under sizeKey, or null when that key is missing or
	 * blank. With DefaultCommCallback, a body over 1,000,000 bytes raises MaxSizeReachedException.
	 */
	private byte[] downloadGraphic(JSONObject jobjGraphics, CommCallback commDelegate, String sizeKey) throws IdentityGuardMobileException {
		String downloadUrl = trimToNull(jobjGraphics.optString(sizeKey));
		
		if(downloadUrl != null) {
			CommRequest commReq = new CommRequest();
			commReq.setRequestURL(downloadUrl);	
			commReq.setMaxResponseSize(1000000);  // Allow only 1MB responses
			CommResult commRes = commDelegate.get(commReq);
			return commRes.getData();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Uses the same locale walk as getLocalizedString, but returns the first value that is a JSON
	 * object, or null if there is none.
	 */
	private static JSONObject getLocalizedObject(JSONObject jobj) {	
        LocaleIterator locIterator = new LocaleIterator(Locale.getDefault(), "default");

        while(locIterator.hasNext()) {
	    	JSONObject jobjSubObj = jobj.optJSONObject(locIterator.next());
	    	if(jobjSubObj != null) return jobjSubObj;
        }
        
        return null;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * @return the configURL
	 */
	public String getConfigURL() {
		return configURL;
	}

	/**
	 * @return the largeGraphic
	 */
	public byte[] getLargeGraphic() {
		return largeGraphic;
	}

	/**
	 * @return the mediumGraphic
	 */
	public byte[] getMediumGraphic() {
		return mediumGraphic;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the smallGraphic
	 */
	public byte[] getSmallGraphic() {
		return smallGraphic;
	}

	/**
	 * @return the transactionURL
	 */
	public String getTransactionURL() {
		return transactionURL;
	}

	/**
	 * @return the xlargeGraphic
	 */
	public byte[] getXLargeGraphic() {
		return xlargeGraphic;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * @param configURL the configURL to set
	 */
	public void setConfigURL(String configURL) {
		this.configURL = configURL;
	}

	/**
	 * @param largeGraphic the largeGraphic to set
	 */
	public void setLargeGraphic(byte[] largeGraphic) {
		this.largeGraphic = largeGraphic;
	}

	/**
	 * @param mediumGraphic the mediumGraphic to set
	 */
	public void setMediumGraphic(byte[] mediumGraphic) {
		this.mediumGraphic = mediumGraphic;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param smallGraphic the smallGraphic to set
	 */
	public void setSmallGraphic(byte[] smallGraphic) {
		this.smallGraphic = smallGraphic;
	}

	/**
	 * @param transactionURL the transactionURL to set
	 */
	public void setTransactionURL(String transactionURL) {
		this.transactionURL = transactionURL;
	}

	/**
	 * @param xlargeGraphic the xlargeGraphic to set
	 */
	public void setXLargeGraphic(byte[] xlargeGraphic) {
		this.xlargeGraphic = xlargeGraphic;
	}
}
