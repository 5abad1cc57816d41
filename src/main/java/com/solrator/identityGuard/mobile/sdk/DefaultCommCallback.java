/*
 * Performs HTTP GET and POST requests and returns the status code and body in a CommResult. Both
 * get and post funnel into the synchronized execute, which checks connectivity and the URL, opens
 * the connection, sends cookies and form parameters, accepts only HTTP 200 or 400, and hands the
 * stream to readResponse. execute and readResponse pass the size limit, status code and body
 * through instance fields, so one request runs at a time on the shared instance. Failures surface
 * as IdentityGuardMobileException or its subclasses.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MaxSizeReachedException;
import com.solrator.identityGuard.mobile.sdk.exception.NoNetworkAvailableException;
import com.solrator.identityGuard.mobile.sdk.exception.ServerSSLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Default implementation of an interface used for communicating to web services.
 * <p>
 * This is a singleton. Use {@link #getInstance(Context) getInstance()} method to get the one and only instance.
 */
public class DefaultCommCallback implements CommCallback{
    /**
     * Created by the first getInstance call; the context passed on later calls is ignored.
     */
    private static DefaultCommCallback instance = null;
    public static final String LOG_COMPONENT = DefaultCommCallback.class.getName();

    private Context context;
    /**
     * Per-request scratch state shared between execute and readResponse, overwritten by each
     * request and touched only while execute holds the instance lock.
     */
    private byte[] responseData;
    private int maxResponseSize;
    private int responseCode;

    private DefaultCommCallback(Context context) {
        this.context = context;
    }

    /**
     * When post is true the request uses POST with a form-encoded body; otherwise it uses GET. The
     * connectivity check runs first, so an offline device gets NoNetworkAvailableException even
     * for a malformed URL.
     */
    private synchronized CommResult execute(CommRequest commRequest, boolean post) throws IdentityGuardMobileException {
        CommResult result = new CommResult();
        HttpURLConnection urlConnection = null;

        if(!isNetworkAvailable(context)) {
            PlatformDelegate.logError(LOG_COMPONENT, "This device does not have network access.");
            throw new NoNetworkAvailableException();
        } 
        
        // Rejects a null request, a null URL, or one that Patterns.WEB_URL does not match in full,
        // all without opening a connection.
        if (commRequest == null || commRequest.getURL() == null || Patterns.WEB_URL.matcher(commRequest.getURL()).matches() == false) {
            PlatformDelegate.logError(LOG_COMPONENT, "The URL provided is invalid: " + (commRequest == null ? null : commRequest.getURL()));
            throw new IdentityGuardMobileException("The provided URL is invalid");
        }
        
        // Copied into a field because readResponse enforces it; a negative value means no limit.
        maxResponseSize = commRequest.getMaximumResponseSize();

        //Turn on cookie handler
        CookieHandler.setDefault(new CookieManager());
        
        try {

            URL url = new URL(commRequest.getURL());

            // Only URLs beginning with lowercase "https" get the SecureSocketFactory built from
            // the stored context.
            if (commRequest.getURL().startsWith("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                SecureSocketFactory factory = new SecureSocketFactory(context);
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(factory);
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            // The connect timeout is 60 seconds and the read timeout 5 minutes; exceeding either
            // ends in the SocketTimeoutException handler below.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(300000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(post);
            
            //Add any cookies!
            if (commRequest.getCookies() != null && commRequest.getCookies().size() > 0) {
                Enumeration<String> keys = commRequest.getCookies().keys();
                String cookieString = "";
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    // Each cookie is appended as name=value followed by "; ", so {a=1, b=2}
                    // becomes "a=1; b=2; " in enumeration order, trailing separator included;
                    // values are not encoded.
                    cookieString += key + "=" + commRequest.getCookies().get(key) + "; ";
                }
                urlConnection.setRequestProperty("Cookie", cookieString);
            }
            
            if (post) {
                urlConnection.setRequestMethod("POST");
                // Without parameters, a POST is sent with no body written.
                if (commRequest.getParameters() != null && commRequest.getParameters().size() > 0) {
                    PrintWriter out = new PrintWriter(urlConnection.getOutputStream());

                    String requestString = "";
                    Enumeration<String> keys = commRequest.getParameters().keys();
                    boolean first = true;
                    while (keys.hasMoreElements()) {
                        if (first == false) {
                            requestString += "&";
                        } else {
                            first = false;
                        }
                        String key = keys.nextElement();
                        // Only values are URL-encoded as UTF-8, and keys go out as they are;
                        // user=jo smith and pin=12 give "user=jo+smith&pin=12", with order
                        // following the enumeration.
                        requestString += key + "=" + URLEncoder.encode(commRequest.getParameters().get(key), "UTF-8");
                    }
                    out.print(requestString);
                    out.close();
                }
            } else {
                urlConnection.setRequestMethod("GET");
            }

            // Starts the query
            urlConnection.connect();
            InputStream stream = null;
            responseCode = urlConnection.getResponseCode();
            // Only 200 and 400 are accepted; anything else, such as 404 or 500, is logged and
            // thrown as BadServerResponseException.
            if (responseCode != 200 && responseCode != 400) {
                // Unexpected response
                PlatformDelegate.logError(LOG_COMPONENT, "HTTP response code from " + commRequest.getURL() + " had an unsupported value of "
                    + responseCode + ".");

                throw new BadServerResponseException("The remote server returned an unexpected HTTP " + responseCode + " response code.");
            }

            result.setResponseCode(responseCode);
            // A 400 is read from the error stream and a 200 from the normal stream. The error
            // stream can be null, in which case the result carries null data.
            if (responseCode >= 400) {
                stream = urlConnection.getErrorStream();
            } else {
                stream = urlConnection.getInputStream();
            }
            readResponse(stream);
            result.setData(responseData);
            if (stream != null) {
                stream.close();
            }
        } catch (SSLException e) {
            // Connection error to the Server.
            PlatformDelegate.logError(LOG_COMPONENT, "SSL connection error", e);

            throw new ServerSSLException();
        } catch (MalformedURLException e) {
            PlatformDelegate.logError(LOG_COMPONENT, "The provided URL is invalid.", e);
            throw new IdentityGuardMobileException("The provided URL is invalid.");
        } catch (MaxSizeReachedException e) {
            PlatformDelegate.logError(LOG_COMPONENT, "Maximum response size reached.", e);
            // Rethrown unchanged so callers can tell an oversized response from other failures.
            throw e;
        } catch(SocketTimeoutException e) {
            PlatformDelegate.logError(LOG_COMPONENT, "Timeout occurred while waiting for data to be returned from the server.", e);
            throw new IdentityGuardMobileException("SocketTimeout waiting for data from the server.");
        } catch (IOException e) {
            // error in retrieving the response.
            PlatformDelegate.logError(LOG_COMPONENT, "Error retrieving response.", e);
            // Reached only by IOExceptions not caught above. SSLException, MalformedURLException
            // and SocketTimeoutException are IOException subclasses, so their handlers must stay
            // ahead of this one to keep their own exception types.
            throw new ConnectionFailedException();
        } finally {
            if (urlConnection != null) {
                // Runs on success and on every failure after the connection was opened, releasing
                // it.
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Returns true as soon as any reported network is both available and connected; an empty list
     * gives false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = conMgr.getAllNetworkInfo();
        boolean connected = false;
        for (int i = 0; i < networks.length; i++) {
            if (networks[i].isAvailable() && networks[i].isConnected()) {
                connected = true;
                break;
            }
        }
        return connected;
    }

    /**
     * Buffers the whole body in 1 KB reads and checks the limit after each chunk, so with a limit
     * of 1,000,000 and a 1,000,500-byte body, the read that takes the buffer past 1,000,000 throws
     * MaxSizeReachedException. responseData is reset to null first, so a null stream leaves it
     * null. Returns true only when a body was read and the status is 200.
     */
    private boolean readResponse(InputStream stream) throws MaxSizeReachedException, IOException {
        boolean success = false;
        responseData = null;
        if (stream != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] b = new byte[1024]; // Reads 1K at a time.

            int read = 0;
            while ((read = stream.read(b)) != -1) {
                os.write(b, 0, read);
                if ((maxResponseSize >= 0) && os.size() > maxResponseSize) {
                    throw new MaxSizeReachedException();
                }
            }

            responseData = os.toByteArray();
            if (responseCode == 200) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Gets the one and only instance of this class.
     *
     * @param context Used to check network access and to create the secure socket factory.
     * @return DefaultCommCallback The one and only instance of this class (singleton).
     */
    public static DefaultCommCallback getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultCommCallback(context);
        }
        return instance;
    }

    @Override
    public CommResult get(CommRequest commRequest) throws IdentityGuardMobileException {
        // get and post share execute's lock, so concurrent calls on the instance run one after
        // another.
        return execute(commRequest, false);
    }

    @Override
    public CommResult post(CommRequest commRequest) throws IdentityGuardMobileException {
        return execute(commRequest, true);
    }
}
