package com.solrator.identityGuard.identity;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobile.crypto.android.FileUtils;
import com.solrator.identityGuard.softtoken.client.ClientUtils;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * Manage the secret key used for encrypting local storage of identities, PIN, etc.
 */
public class KeyManager {
	/**
	 * Must be set by init before getInstance, since the constructor reads the key file and the
	 * device ID through it.
	 */
	private static Context m_context;
	
	/**
	 * Reads the key split across the key file, or makes and stores a new one. A failure while
	 * generating is rethrown.
	 */
	private KeyManager() throws Exception {
		// The low two bits of the device ID pick the key byte position, 0 to 3, in each part. With
		// no ID the position is 1. Example: ID "1f" is 31, so the position is 3. An ID that is not
		// hex makes the constructor throw.
		String aid=Settings.Secure.getString(m_context.getContentResolver(),Settings.Secure.ANDROID_ID);
		long offset;
		if (aid==null) {
			offset=1;
		} else {
			BigInteger id=new BigInteger(aid,RADIX_HEX);
			offset=id.byteValue() & 0x03;
		}
		try {
			// First check for the key read by the initial MobileOTP installation
			JSONArray obj=FileUtils.readJSONArrayFromFile(m_context,FILENAME,null);
			// Any count other than four parts leaves m_oldKey null, so a new key is generated and
			// the file is overwritten.
			if (obj.length()==4) {
				byte[][] keypart=new byte[4][];
				for (int i=0;i<4;i++) {
					keypart[i]=Base64.decode(obj.getString(i),Base64.DEFAULT);
				}
				byte[] keydata=new byte[keypart[0].length];
				int currentbyte=0;
				// Each part gives every fourth byte from the offset, taken in part order. Example:
				// 16-byte parts with offset 1 give bytes 1, 5, 9 and 13 of each part, 16 key bytes
				// in all.
				for (int i=0;i<4;i++) {
					for (int j=0;j<keydata.length;j++) {
						if (((j-offset) & 3)==0) {
							keydata[currentbyte]=keypart[i][j];
							currentbyte++;
						}
					}
				}
				m_oldKey=new SecretKeySpec(keydata,"AES"); //$NON-NLS-1$
			}
			// If we get here, then either we've got a v1 key, or nothing.
			// Check to see if there's KeyStore information
			m_key=DeviceKeyManager.getInstance().getKey();			
			m_fallbackKey=DeviceKeyManager.getInstance().getFallbackKey();
		} catch (FileNotFoundException fnfe) {
			// Do nothing here. If it's not found, we just need to create a new one. That code
			// is in the outer block.
		} catch (Exception e) {
			// A read error that leaves m_oldKey null falls through to generating a new key.
			LogDelegate.logError(getClass().getName(),"Error loading Key information.",e); //$NON-NLS-1$
			// Otherwise the device keys could not be loaded, so getInstance fails and keeps no instance.
			if (m_oldKey!=null) {
				throw e;
			}
		}
		if (m_oldKey==null) { 
			// We don't have either a v1 key, or none - we generate a new one
			try {
				KeyGenerator keygen=KeyGenerator.getInstance("AES"); //$NON-NLS-1$
				keygen.init(KEY_SIZE);
				m_oldKey=keygen.generateKey();
				byte[] keydata=m_oldKey.getEncoded();
				// Three random filler bytes per key byte: a 16-byte key needs 48, filling four
				// 16-byte parts.
				byte[] randombytes=new byte[keydata.length*3];
				SecureRandom random=SecureRandom.getInstance("SHA1PRNG"); //$NON-NLS-1$
				random.nextBytes(randombytes);
				int currentrandom=0;
				byte[][] keypart=new byte[4][];
				int currentbyte=0;
				for (int i=0;i<4;i++) {
					keypart[i]=new byte[keydata.length];
					for (int j=0;j<keydata.length;j++) {
						// Same positions as the read loop, so reading the file back rebuilds this
						// key.
						if (((j-offset) % 4)==0) {
							keypart[i][j]=keydata[currentbyte];
							currentbyte++;
						} else {
							keypart[i][j]=randombytes[currentrandom];
							currentrandom++;
						}
					}
				}
				JSONArray obj=new JSONArray();
				for (int i=0;i<keypart.length;i++) {
					obj.put(ClientUtils.base64Encode(keypart[i],false,75));
				}
				FileUtils.writeJSONArrayToFile(m_context, FILENAME, null, obj);	
				// Load the device keys now that the key file has been written.
				m_key=DeviceKeyManager.getInstance().getKey();
				m_fallbackKey=DeviceKeyManager.getInstance().getFallbackKey();
			} catch (Exception e) {
				LogDelegate.logError(getClass().getName(),"Error generating new key.",e); //$NON-NLS-1$
				// Rethrown so getInstance fails and keeps no instance; the next call tries again.
				throw e;
			}
		} 
	}
	
	/**
	 * This should be called once, and only once, very early in the life of the
	 * application. In particular it MUST be called before getInstance, and should
	 * be called and return before any other internal classes are called or used.
	 */
	public static void init(Context context) {
		m_context=context;
	}
	
	/**
	 * Deletes the stored key file and resets the instance.
	 */
	public static void reinit() {
		// The next getInstance finds no file and generates a new key.
		m_context.deleteFile(FILENAME);
		m_instance=null;
	}
	
	/**
	 * @return A KeyManager that can be used for encrypting local storage.
	 */		
	public static synchronized KeyManager getInstance() throws Exception {
		// Synchronized so two callers cannot both build an instance.
		if (m_instance==null) {
			m_instance=new KeyManager();
		}
		return m_instance;
	}
	
	/**
	 * Get the key we are to use for encrypting information, as provided
	 * by the DeviceKeyManager.
	 * 
	 * @return The key
	 */
	public SecretKey getKey() {
		return m_key;
	}
	
	public SecretKey getOldKey() {
		return m_oldKey;
	}
	
	public SecretKey getFallbackKey(){
		return m_fallbackKey;
	}
	
	private static final String FILENAME="keystorage"; //$NON-NLS-1$
	private static final BigInteger BIGINT_4=BigInteger.valueOf(4);
	private static final int RADIX_HEX=16;
	/**
	 * In bits, so 16 bytes per key and per stored part.
	 */
	public static final int KEY_SIZE=128;
	private static KeyManager m_instance=null;
	private SecretKey m_key;
	private SecretKey m_oldKey;
	private SecretKey m_fallbackKey;
}
