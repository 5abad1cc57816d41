package com.solrator.identityGuard.identity;

import android.content.Context;
import android.util.Patterns;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.sdk.ConfigFile;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * This class represents an IGA configuration.  It is constructed from a configuration file, that is fetched from the URL
 * where the IGA files are hosted.
 */
public class IGConfig {
	public static class IGConfigException extends Exception {
		private static final long serialVersionUID = 1L;
		public IGConfigException() {}
		public IGConfigException(Throwable e) {
			super(e);
		}
	};
	public static class HTTPException extends IGConfigException {
		private static final long serialVersionUID = 1L;
	}
	public static class ContentException extends IGConfigException {
		private static final long serialVersionUID = 1L;
	}
	public static class SSLConfigException extends IGConfigException {
		private static final long serialVersionUID = 1L;
		public SSLConfigException(Throwable e) {
			super(e);
		}
	}
	public static class ConnectException extends IGConfigException {
		private static final long serialVersionUID = 1L;
		public ConnectException(Throwable e) {
			super(e);
		}
	}
    public static class CannotLoadGraphicsException extends IGConfigException {
        private static final long serialVersionUID = 1L;
        public CannotLoadGraphicsException(Throwable e) {
            super(e);
        }
    }
	public static class NoNetworkException extends IGConfigException {
        private static final long serialVersionUID = 1L;
        public NoNetworkException() {}
        public NoNetworkException(Throwable e) {
            super(e);
        }
    }

	
	/**
	 * Upper bound in bytes for config.json; a larger response makes process throw
	 * MaxSizeReachedException.
	 */
	private static final int MAX_CONFIG_SIZE = 1000000;
    private static final String CONFIG_TRANSACTIONURL = "transactionurl";
    private static final String CONFIG_COLOR = "color";
    private static final String CONFIG_LABEL = "label";
    private static final String CONFIG_LOGO = "logo";
    private static final String CONFIG_GRAPHIC_SMALL = "small";
    private static final String CONFIG_GRAPHIC_MEDIUM = "medium";
    private static final String CONFIG_DEFAULT = "default";
    private static final int MAX_GRAPHIC_SIZE = 1000000;
	
	String name;
    String color;
    String transactionURL;
    String configURL;

    byte[] smallgraphic;
	byte[] mediumgraphic;
	byte[] largegraphic;
	byte[] xlargegraphic;

    private ConfigFile mConfigFile;

    /**
     * Validates the URL is both well formed and a URL.
     * @param url String to validate.
     * @return Null is returned if the string is not a URL or is not well formed. Otherwise the string is returned.
     */
	private static String convertURL(String url) {
		// A null, empty or non-matching value yields null, so transactionURL is null when absent
		// or malformed.
		if(url == null || url.isEmpty() || !Patterns.WEB_URL.matcher(url).matches()) {
			return null;
		}
		return url;
	}
	
	/**
	 * Checks a string for null or empty.
	 * @param s The string to check.
	 * @return Returns null if the string was null or empty, otherwise the string is returned.
	 */
	private static String convert(String s) {
		// Turns the empty string that optString returns for missing keys into null.
		return s == null || s.isEmpty() ? null : s;
	}
	
	/**
	 * Obtains a string based on the current locale. If the string simply cannot be found it defaults
	 * to using the default entry.
	 * @param o The json object to obtain the value from.
	 * @return The string found, or null if there is none.
	 */
	private static String getStringForLocale(JSONObject o) {
		String s = null;
		// Keys are tried in the order LocaleIterator yields them for the current locale and the
		// "default" key; the first non-empty value wins.
		Iterator<String> i = new LocaleIterator(Locale.getDefault(), CONFIG_DEFAULT);
		String locale;
		while(i.hasNext()) {
			locale = i.next();
			s = o.optString(locale);
			// optString returns an empty string for a missing key, so an empty value counts as
			// absent and the search moves to the next candidate.
			if(s.length() > 0) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Obtains a json object based on the current locale. If the object simply cannot be found it defaults to using the default entry.
	 * @param o The JSON object to obtain the value from.
	 * @return The object found, or null if there is none.
	 */
	private static JSONObject getObjectForLocale(JSONObject o) {
		JSONObject i = null;
		Iterator<String> iterator = new LocaleIterator(Locale.getDefault(), CONFIG_DEFAULT);
		String locale;
		while(iterator.hasNext()) {
			locale = iterator.next();
			// optJSONObject returns null for a missing or non-object value, so the search
			// continues.
			i = o.optJSONObject(locale);
			if(i != null) {
				return i;
			}
		}
		return null;
	}
	
	/**
	 * Obtains an image located at the url identified in the JSON object.
	 * @param o The JSON object to obtain the url from.
	 * @param name The name of the field for the URL location. This will be used to lookup the URL.
     * @return The image bytes, or null if no URL is set.
	 * @throws ConnectException Thrown if there is an issue establishing the connection to fetch the file.
	 * @throws HTTPException Thrown if the HTTP response code is not 200.
	 * @throws ContentException Thrown if the content is invalid.
	 * @throws SSLConfigException Thrown if there is an SSL error.
	 * @throws CannotLoadGraphicsException Thrown if the file cannot be found to fetch.
	 */
	private byte[] getGraphic(JSONObject o, String name) throws ConnectException, HTTPException, ContentException, SSLConfigException, CannotLoadGraphicsException {
		byte[] graphic = null;
		// A missing or empty field means nothing is fetched and null is returned.
		String url = convert(o.optString(name));
		if(url != null) {
			HttpRetrieveBytes retrieveBytes = null;
			try {
				retrieveBytes = new HttpRetrieveBytes(url, false, MAX_GRAPHIC_SIZE, null);
				if(retrieveBytes.process()) {
					graphic = retrieveBytes.getBytes();
				} else {
					throw new HTTPException();
				}
			} catch(HTTPException e) {
				throw e;
			} catch(FileNotFoundException e) {
				throw new CannotLoadGraphicsException(e);
			} catch(SSLException e) {
				throw new SSLConfigException(e);
			} catch(Exception e) {
				throw new ConnectException(e);
			} finally {
				// Runs on every path, including failures before or inside process, even though
				// process already calls cleanup on success.
				if(retrieveBytes != null) {
					retrieveBytes.cleanup();
				}
			}
		}
		return graphic;
	}
	
	/**
	 * Leaves every field null.
	 */
	IGConfig() {}


    /**
     * Constructs the IGConfig object by obtaining and storing the pertinent parts of the configuration file.
     * @param url The configuration location.
     * @param o The JSON object that has the data.
     * @throws ConnectException Thrown if there is an issue establishing the connection to fetch a file.
     * @throws HTTPException Thrown if the server HTTP response code is not a 200.
     * @throws ContentException Thrown if the content is invalid.
     * @throws SSLConfigException Thrown if there is an SSL error.
     * @throws CannotLoadGraphicsException Thrown if the file cannot be found to fetch.
     */
	private IGConfig(String url, JSONObject o) throws ConnectException, HTTPException, ContentException, SSLConfigException, CannotLoadGraphicsException {
		this.configURL = url;
		this.transactionURL = convertURL(o.optString(CONFIG_TRANSACTIONURL));
		this.color = convert(o.optString(CONFIG_COLOR));
		// The stored colour gets a leading '#'; "ff0000" becomes "#ff0000". setColor stores its
		// argument unchanged.
		if(this.color != null) {
			this.color = "#" + this.color;
		}
		JSONObject labels = o.optJSONObject(CONFIG_LABEL);
		if(labels != null) {
			this.name = convert(getStringForLocale(labels));
		}
		// Only the small and medium graphics are fetched here; the large and xlarge graphics stay
		// null unless set later. Each fetch is a blocking request, and the first failure aborts
		// construction.
		JSONObject logo = o.optJSONObject(CONFIG_LOGO);
		if(logo != null) {
			JSONObject logoLocale = getObjectForLocale(logo);
			if(logoLocale != null) {
				this.smallgraphic = getGraphic(logoLocale, CONFIG_GRAPHIC_SMALL);
				this.mediumgraphic = getGraphic(logoLocale, CONFIG_GRAPHIC_MEDIUM);
			}
		}
	}
	
	/**
	 * Return name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Set name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Return color
	 */
	public String getColor() {
		return this.color;
	}
	
	/**
	 * Set color
	 */
	public void setColor(String color) {
		this.color = color;
	}
	
	/**
	 * Return transactionURL
	 */
	public String getTransactionURL() {
		return this.transactionURL;
	}
	
	/**
	 * Set transactionURL
	 * @param transactionURL
	 */
	public void setTransactionURL(String transactionURL) {
		this.transactionURL = transactionURL;
	}
	
	public String getConfigURL() {
		return this.configURL;
	}
	
	public void setConfigURL(String configURL) {
		this.configURL = configURL;
	}
	
	public byte[] getSmallGraphic() {
		return this.smallgraphic;
	}
	
	public void setSmallGraphic(byte[] smallgraphic) {
		this.smallgraphic = smallgraphic;
	}
	
	public byte[] getMediumGraphic() {
		return this.mediumgraphic;
	}
	
	public void setMediumGraphic(byte[] mediumgraphic) {
		this.mediumgraphic = mediumgraphic;
	}	
	
	public byte[] getLargeGraphic() {
		return this.largegraphic;
	}
	
	public void setLargeGraphic(byte[] largegraphic) {
		this.largegraphic = largegraphic;
	}
	
	public byte[] getXLargeGraphic() {
		return this.xlargegraphic;
	}
	
	public void setXLargeGraphic(byte[] xlargegraphic) {
		this.xlargegraphic = xlargegraphic;
	}
	
	/**
	 * Loads the IGConfig object.
	 * @param context The context used to check for network access.
	 * @param url The URL where the configuration file live.
	 * @return The loaded configuration.
	 * @throws NoNetworkException Thrown if there is no network access.
	 * @throws ConnectException Thrown if there is an issue establishing the connection to fetch the file.
	 * @throws HTTPException Thrown if the HTTP response code is not 200.
	 * @throws ContentException Thrown if the configuration content cannot be parsed.
	 * @throws SSLConfigException Thrown if there is an SSL error.
	 * @throws CannotLoadGraphicsException Thrown if a graphic file cannot be found to fetch.
	 */
	public static IGConfig load(Context context, URL url) throws IGConfigException {
	    // Check for network connectivity before we try to access the resource
	    if (!Util.hasNetworkAccess(context)) {
	        // Connectivity is checked before any request is made.
	        LogDelegate.logError(IGConfig.class.getName(), "No network access.");
	        throw new NoNetworkException();
	    }

		HttpRetrieveString retrieveString = null;
		IGConfig config = null;
		try {
			// The file name is appended to the given base; a base ending in /iga is fetched as
			// .../iga/config.json.
			retrieveString = new HttpRetrieveString(url + "/config.json", false, MAX_CONFIG_SIZE, null);
			if(retrieveString.process()) {
				String baseURL = url.toString();
				baseURL.replaceFirst("https://", "");
				try {
					config = new IGConfig(baseURL, new JSONObject(retrieveString.getString()));
				} catch(IGConfigException e) {
					throw e;
				} catch(Exception e) {
					throw new ContentException();
				}
			} else {
				LogDelegate.logError(IGConfig.class.getName(), "HTTP error when loading configuration file.");
				throw new HTTPException();
			}
		} catch(IGConfigException e) {
			e.printStackTrace();
			LogDelegate.logError(IGConfig.class.getName(), "Error loading configuration file.", e);
			throw e;
		} catch(SSLException e) {
			e.printStackTrace();
			LogDelegate.logError(IGConfig.class.getName(), "SSL connection error trying to load configuration file.", e);
			throw new SSLConfigException(e);        
		} catch(Exception e) {
	        e.printStackTrace();
	        LogDelegate.logError(IGConfig.class.getName(), "Error loading configuration file.", e);
	        throw new ConnectException(e);
		} finally {
			if(retrieveString != null) {
				retrieveString.cleanup();
			}
		}
		return config;
	}
}
