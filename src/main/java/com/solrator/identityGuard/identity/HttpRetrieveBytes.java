package com.solrator.identityGuard.identity;

import com.solrator.identityGuard.mobile.sdk.exception.MaxSizeReachedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * This class allows the retrieval of HTTP content.
 */
public class HttpRetrieveBytes extends PerformHttp {
	private int maximumResponseSize;
	private byte[] buffer;
	private byte[] errors;
	
	/**
	 * Constructor
	 * @param urlLocation The location of the content.
	 * @param post 'true' if a POST should be performed.
	 * @param maximumResponseSize The maximum number of bytes the response can contain.
	 * @param parms Parameters to contain in the request.
     * @throws IOException Exceptions can occur.
	 */
	public HttpRetrieveBytes(String urlLocation, boolean post, int maximumResponseSize, Map<String, String> parms) throws IOException {
		this(urlLocation, post, maximumResponseSize, parms, null);
	}

    /**
     * Constructor
     * @param urlLocation The location of the content.
     * @param post 'true' if a POST should be performed.
     * @param maximumResponseSize The maximum number of bytes the response can contain.
     * @param parms Parameters to contain in the request.
     * @param cookies Cookies to send with the request.
     * @throws IOException Exceptions can occur.
     */
    public HttpRetrieveBytes(String urlLocation, boolean post, int maximumResponseSize, Map<String, String> parms, String cookies) throws IOException {
		super(urlLocation, post, parms, cookies);
		this.maximumResponseSize = maximumResponseSize;
		this.buffer = null;
		this.errors = null;
	}

    /**
     * Executes the HTTP content retreival.
     * @return 'true' if the return code was a success 'false' otherwise.
     * @throws MaxSizeReachedException If the maximum number of bytes to be read is reached this exception is thrown.
     * @throws IOException
     */
	@Override
	public boolean process() throws MaxSizeReachedException, IOException {
		// Both streams are read before cleanup, so the body and the error body stay available
		// through the getters even when process returns false.
		try {
			buffer = readStream(is);
			errors = readStream(es);
		} finally {
			cleanup();
		}
		
		// Only exactly 200 counts as success; any other code, including other 2xx codes, returns
		// false.
		return responseCode == 200;
	}

    /**
     * Reads all the bytes from the stream.
     * @param inputStream Stream to read from.
     * @return Bytes that were read.
     * @throws IOException
     * @throws MaxSizeReachedException If the maximum number of bytes to be read is reached this exception is thrown.
     */
	private byte[] readStream(BufferedInputStream inputStream) throws IOException, MaxSizeReachedException {
		byte[] bytes = null;
		// A null stream yields null, not an empty array, so getBytes and getErrorBytes can return
		// null.
		if (inputStream != null) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				// An IOException on the very first read returns null for this stream instead of
				// propagating.
				int first = inputStream.read();
				if (first != -1) {
					outputStream.write(first);
				}
			} catch (IOException e) {
				//There was an issue reading the stream. Straightaway return null.
				return bytes;
			}
			byte[] buffer = new byte[1024];
			int length = 0;
			try {
				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
					// A negative maximum disables the limit. The check runs after each chunk is
					// written, so the exception fires once the total passes the maximum; with a
					// maximum of 1000000, reaching 1000001 bytes throws.
					if (maximumResponseSize >= 0 && outputStream.size() > maximumResponseSize) {
						throw new MaxSizeReachedException(urlConnection.getURL().toString());
					}
				}
			} finally {
				// Close failures are ignored.
				try {
					inputStream.close();
				} catch (Exception e1) {}
			}
			bytes = outputStream.toByteArray();
		}
		return bytes;
	}
	
	/**
	 * Returns the bytes retrieved from the HTTP content.
	 * @return Bytes read from the HTTP content.
	 */
	public byte[] getBytes() {		
		return buffer;
	}
	
	/**
	 * Returns the bytes retrieved from the HTTPS error stream. 
	 * @return Bytes read from the error stream.
	 */
	public byte[] getErrorBytes() {
		return errors;
	}
}
