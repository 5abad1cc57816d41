/*
 * Sends a single HTTP GET or form-encoded POST from the constructor and keeps the connection open
 * so that a subclass can read the response in process() through the protected fields is and es.
 * The status code and message are stored for the getters. Calling cleanup() afterwards disconnects
 * the connection.
 */
package com.solrator.identityGuard.identity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

abstract class PerformHttp {

	public static final String LOG_COMPONENT=PerformHttp.class.getName();
	
	PerformHttp(String sUrl, boolean post, Map<String, String> parms) throws Exception {
		this(sUrl, post, parms, null);
	}
	
	/**
	 * If any step throws, cleanExit is still false, so the finally block disconnects. After a
	 * successful return, the connection stays open until cleanup().
	 */
	PerformHttp(String sUrl, boolean post, Map<String,String> parms, String cookies) throws IOException {
		init();
		boolean cleanExit=false;
		try {
			URL url=new URL(sUrl);
			urlConnection=(HttpURLConnection)url.openConnection();
			if (urlConnection instanceof HttpsURLConnection) {
				HttpsURLConnection surlConnection=(HttpsURLConnection)urlConnection;
			}
			if ( cookies != null ) {
				urlConnection.setRequestProperty("Cookie", cookies); //$NON-NLS-1$
			}
			if (post) {
				StringBuilder postData = new StringBuilder();
				// Pairs follow the map's iteration order. For example, {a="1 2", b=null} encodes
				// to "a=1+2&b=null", because String.valueOf(null) gives "null". A POST needs a
				// non-null parms.
				for (Map.Entry<String,String> param : parms.entrySet()) {
				    if (postData.length() != 0) {
				    	postData.append('&');
				    }
				    postData.append(URLEncoder.encode(param.getKey(), "UTF-8")); //$NON-NLS-1$
				    postData.append('=');
				    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8")); //$NON-NLS-1$
				}
				byte[] postDataBytes = postData.toString().getBytes("UTF-8"); //$NON-NLS-1$
    
				urlConnection.setDoOutput(true);
				// A chunk length of 0 selects the default chunk size.
				urlConnection.setChunkedStreamingMode(0);
				urlConnection.setRequestMethod("POST"); //$NON-NLS-1$
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
				urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length)); //$NON-NLS-1$
				urlConnection.setDoOutput(true);
				urlConnection.getOutputStream().write(postDataBytes);
				urlConnection.getOutputStream().flush();
				urlConnection.getOutputStream().close();
			} else {
				urlConnection.setRequestMethod("GET"); //$NON-NLS-1$
			}
			// Reading the status sends the request and waits for the reply. For a status of 400 or
			// above, getInputStream on the next line throws, so the finally block disconnects.
			responseCode=urlConnection.getResponseCode();
			responseMessage=urlConnection.getResponseMessage();
			is = new BufferedInputStream(urlConnection.getInputStream());
			es = new BufferedInputStream(urlConnection.getErrorStream());
			cleanExit=true;
		} finally {
			if (!cleanExit && urlConnection!=null) urlConnection.disconnect();
		} 
	}
	
	/**
	 * Clearing the field makes a repeated call do nothing.
	 */
	void cleanup() {
		if (urlConnection!=null) { urlConnection.disconnect(); urlConnection=null; }
	}
	
	public int getResponseCode(){
		return responseCode;
	}
	
	public String getResponseMessage(){
		return responseMessage;
	}
	
	abstract boolean process() throws Exception;
	
	private static volatile boolean initialized=false;
	
	private static synchronized void init() {
		if (!initialized) {
		}
	}

	protected HttpURLConnection urlConnection=null;
	protected int responseCode=-1;
	protected String responseMessage=null;
	protected BufferedInputStream is=null;
	protected BufferedInputStream es=null;
}
