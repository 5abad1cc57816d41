package com.solrator.identityGuard.identity;

import android.content.Context;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.softtoken.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;
import com.solrator.identityGuard.mobile.crypto.android.FileUtils;
import com.solrator.identityGuard.softtoken.client.ClientUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Persist information related to the PIN to local storage.
 * This includes management of the PIN and auto lock feature.
 */
public class PINManager {	
	
	/**
	 * Tries the current key, then the old split key, then the fallback key. Errors are logged,
	 * never thrown, so getInstance always returns an instance.
	 */
	private PINManager() {
		try {
			readPINFromFile((KeyManager.getInstance().getKey()));
		} catch (FileNotFoundException fnfe) {
			// No PIN file yet. A one-byte placeholder can never equal a 16-byte derived PIN, so
			// hasPIN is true while every validate fails.
			blockIfDataPresent();
			try {
				// Writes the file so later starts take the normal read path.
				save();
			} catch (Exception e) {
				LogDelegate.logError(getClass().getName(),"Error saving PIN information.",e); //$NON-NLS-1$
			}
		} catch (IOException ioexp) {
			try {
                // A file read with the old or fallback key stays in that form until the next save
                // rewrites it under getKey.
                LogDelegate.logInfo(getClass().getName(),"PIN Information decode failed. Retry with old key, this could be an update from version 1.x Mobile OTP app");//$NON-NLS-1$
                readPINFromFile((KeyManager.getInstance().getOldKey()));
            } catch (IOException ioexp1) {
			    try {
		                LogDelegate.logInfo(getClass().getName(),"PIN Information decode failed. Retry with other available keys, this could be an upgrade to Android 8");//$NON-NLS-1$
		                readPINFromFile((KeyManager.getInstance().getFallbackKey()));
		        } catch (Exception ioexp2) {
			        LogDelegate.logError(getClass().getName(),"Error loading PIN information.",ioexp2); //$NON-NLS-1$
			        blockIfDataPresent();
			    }
            } catch (Exception ioexp1) {
                LogDelegate.logError(getClass().getName(),"Error loading PIN information.",ioexp1); //$NON-NLS-1$
                blockIfDataPresent();
            }
		}catch (Exception e) {
			LogDelegate.logError(getClass().getName(),"Error loading PIN information.",e); //$NON-NLS-1$
			blockIfDataPresent();
		}
	}

	/**
	 * Sets the placeholder PIN when Identities or Transactions exist, so Authentication stays
	 * blocked: with no PIN file, and with one that no key can read.
	 */
	private void blockIfDataPresent() {
		if (Identities.getInstance().size()>0 || TransactionManager.getInstance().hasTransactions()) {
			// Because we have Identities or Transactions, we want to claim we have
			// a PIN. That way if somehow something goes wrong with the Identity persistence
			// we can block Authentication. 
			m_pin=new byte[1];
			m_pin[0]=0;
		}
	}

	/**
	 * Fields absent from the file keep their current values. The counts fall back to 100, 3 and 0.
	 */
	private void readPINFromFile(SecretKey key) throws Exception {
        JSONObject obj=FileUtils.readJSONObjectFromFile(m_context,FILENAME,key);
        if (obj.has(PIN_PIN)) {
        	m_pin=ClientUtils.base64Decode(obj.getString(PIN_PIN));
        }
        if (obj.has(PIN_SALT)) {
        	m_salt=ClientUtils.base64Decode(obj.getString(PIN_SALT));
        }
        mHashCount=obj.optInt(PIN_HASH_COUNT,DEFAULT_HASHCOUNT);
        mAutoLock=obj.optInt(PIN_AUTOLOCK,DEFAULT_AUTOLOCK);
        mLockCount=obj.optInt(PIN_LOCKCOUNT,0);
    }
	
	/**
	 * This should be called once, and only once, very early in the life of the
	 * application. In particular it MUST be called before getInstance, and should
	 * be called and return before any other internal classes are called or used.
	 */
	public static void init(Context context) {
		m_context=context;
	}
	
	public static void reinit() {
		// The next getInstance rebuilds from scratch, setting the placeholder PIN again if
		// identities or transactions remain.
		m_context.deleteFile(FILENAME);
		m_instance=null;
	}
	
	/**
	 * Get the instance of this class
	 * @return The instance
	 */	
	public static synchronized PINManager getInstance() {
		if (m_instance==null) {
			m_instance=new PINManager();
		}
		return m_instance;
	}
	
	/**
	 * Saves the PIN data
	 */
	public void save() throws Exception {
		JSONObject obj=new JSONObject();
		// A null PIN or salt is left out of the file, so a reload keeps it null.
		if (m_pin!=null) {
			obj.put(PIN_PIN, ClientUtils.base64Encode(m_pin,false,75));
		}
		if (m_salt!=null) {
			obj.put(PIN_SALT,ClientUtils.base64Encode(m_salt,false,75));
		}
		obj.put(PIN_AUTOLOCK, mAutoLock);
		obj.put(PIN_LOCKCOUNT, mLockCount);
		obj.put(PIN_HASH_COUNT, mHashCount);
		// Throws if KeyManager cannot be built.
		FileUtils.writeJSONObjectToFile(m_context, FILENAME, KeyManager.getInstance().getKey(), obj);
	}
	
	/**
	 * Sets the PIN. Note that the value is not immediate - you need to call save()
	 * to have the PIN persisted.
	 * @param value The PIN.
	 */
	public void set(String value) throws Exception {
		// Clearing leaves the salt and hash count in place. Each new PIN gets a fresh 8-byte salt,
		// and the count is reset to 100.
		if (value==null) {
			m_pin=null;;
		} else {
			Pbkdf2 pkbdf2=new Pbkdf2();
			pkbdf2.setPrf(new HmacSha256());
			mHashCount=DEFAULT_HASHCOUNT;
			m_salt=new byte[PIN_SALT_LENGTH];
			SecureRandom random=SecureRandom.getInstance("SHA1PRNG"); //$NON-NLS-1$
			random.nextBytes(m_salt);
			// 16 bytes of PBKDF2 with HMAC-SHA256 over the UTF-8 PIN.
			m_pin=pkbdf2.kdf(value.getBytes("UTF-8"), m_salt, mHashCount, PIN_KEYLEN); //$NON-NLS-1$
		}
	}
	
	/**
	 * @return true if a PIN is present.
	 */
	public boolean hasPIN() {
		return (m_pin!=null);
	}

	/**
	 * Validate the PIN
	 * @param value The PIN to check
	 * @return true if the PIN matches the stored one
	 */
	public boolean validate(String value) {
		boolean result=false;
		// Recomputes with the stored salt and count. Any exception, including one from a null
		// value, returns false.
		if (m_pin!=null) {
			try {
				Pbkdf2 pkbdf2=new Pbkdf2();
				pkbdf2.setPrf(new HmacSha256());
				byte[] val=pkbdf2.kdf(value.getBytes("UTF-8"), m_salt, mHashCount, PIN_KEYLEN); //$NON-NLS-1$
				result=Arrays.equals(m_pin, val);
			} catch (Exception e) {
				// Dont log here - this can fail normally during validate.
			}
		}
		return result;
	}
	
	/**
	 * Get the auto lock setting.
	 * 
	 * @return The auto lock setting.
	 */
	public int getAutoLock() {
		return mAutoLock;
	}
	
	/**
	 * Set the amount of time allowed before auto lock. This does
	 * require that a call to save be made.
	 * 
	 * @param val The auto lock setting
	 */
	public void setAutoLock(int val) {
		mAutoLock=val;
	}
	
	public int getLockout(){
		return mLockCount;
	}
	
	public boolean isLocked(){
		// Locked from the fifth failed attempt on.
		return mLockCount>=MAX_LOCK;
	}
	
	public boolean updateLockout(){
		// No upper bound. Call save to persist the count.
		mLockCount++;			
		return isLocked();
	}
	
	/**
	 * Returns true only when the count changed, so the caller knows whether to save.
	 */
	public boolean resetLockout(){
		boolean reset=false;
		if(mLockCount!=0){
			mLockCount=0;
			reset=true;
		}
		return reset;
	}
	
	/** Max number of try **/
	public static final int MAX_LOCK = 5;
	 
	private static final String FILENAME="pinstorage"; //$NON-NLS-1$
	private static final String PIN_PIN="pin"; //$NON-NLS-1$
	private static final String PIN_SALT="pinSalt"; //$NON-NLS-1$
	private static final String PIN_HASH_COUNT="pinHashCount"; //$NON-NLS-1$
	private static final String PIN_AUTOLOCK="autolock"; //$NON-NLS-1$
	private static final String PIN_LOCKCOUNT="lockcount";	
	private static final int PIN_SALT_LENGTH=8; 
	private static final int PIN_KEYLEN=16; // Bytes
	private static final int DEFAULT_HASHCOUNT=100;
	private static final int DEFAULT_AUTOLOCK=3;

	private static Context m_context;
	private static PINManager m_instance=null;
	private byte[] m_pin;
	private byte[] m_salt;
	private int mHashCount=DEFAULT_HASHCOUNT;
	private int mAutoLock=DEFAULT_AUTOLOCK;
	private int mLockCount=0;
	
}
