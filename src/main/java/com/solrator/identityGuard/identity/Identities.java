package com.solrator.identityGuard.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.PreferencesManager;
import com.solrator.identityGuard.mobile.R;
import com.solrator.identityGuard.mobile.crypto.android.FileUtils;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenLicenseProvider;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Identities manager class.
 *
 */
public class Identities {

    private static final String LOG_COMNPONENT = Identities.class.getName();

    /**
     * Must be set through init before the first getInstance, because the constructor reads files
     * through it.
     */
    private static Context m_context;
    private static Identities m_instance = null;

    private static final String FILENAME = "identities";

    /**
     * Saved Identities.
     */
    private Map<String, TokenIdentity> m_identities;

    /**
     * Contains identities marked as deleted (isDeleted == true), whether read
     * from disk or removed during the current session. On save, those without
     * transactions are dropped from this collection.
     */
    private Map<String, TokenIdentity> m_deletedIdentitiesById;
    /**
     * Keyed by identity id, while m_identities is keyed by localized name. add and remove update
     * both maps together.
     */
    private Map<String, TokenIdentity> m_idMap;
    /**
     * null means not computed yet. Only save resets it; add, remove and deleteIdentity leave it as
     * is.
     */
    private Boolean m_hasRegistered = null;
    /**
     * Highest order among the loaded live identities. It starts at -1 so the first getNextOrder
     * returns 0.
     */
    private int m_nextOrder = -1;

    /**
     * Constructor.
     *
     * @throws Exception
     */
    private Identities() throws Exception {
        LogDelegate.logDebug(LOG_COMNPONENT, "Initializing identities ...");

        this.m_identities = new HashMap<String, TokenIdentity>();
        this.m_idMap = new HashMap<String, TokenIdentity>();
        this.m_deletedIdentitiesById = new HashMap<String, TokenIdentity>();

        File dir = Identities.m_context.getFilesDir();
        LogDelegate.logDebug(LOG_COMNPONENT, "App installation: " + dir.getAbsolutePath());
        File idFile = new File(dir, "identities");
        LogDelegate.logDebug(LOG_COMNPONENT, "Does the identities file exists? " + idFile.exists());
        if (idFile.exists())
            LogDelegate.logDebug(LOG_COMNPONENT, "Identities file path: " + idFile.getAbsolutePath());

        // First, attempt to read with the primary key.
        try {
            // Keys are tried in turn: primary, old, then fallback. FileNotFoundException is an
            // IOException, so its catch must come first, or a missing file would trigger the key
            // retries.
            SecretKey key = KeyManager.getInstance().getKey();
            readIdentitiesFromFile(key);
        }
        catch (FileNotFoundException e) {
            LogDelegate.logWarning(this.getClass().getName(), "Identities file not found.  No saved identities exist");
        }
        catch (IOException e) {
            // Second, attempt to read with the old version's key
            try {
                LogDelegate.logInfo(this.getClass().getName(), "Identities load failed. Retry with old encryption key, this could be an upgrade to 1.X version");
                // Only IOException is caught below. Anything else thrown here leaves the
                // constructor, and getInstance then returns null.
                SecretKey oldKey = KeyManager.getInstance().getOldKey();
                readIdentitiesFromFile(oldKey);
            }
            catch (IOException ioexp) {
                // Third, attempt to read with the fallback key
                try {
                    LogDelegate.logInfo(this.getClass().getName(), "Identities load failed. Retry with other available keys, this could be an upgrade to Android 8");
                    SecretKey fallbackKey = KeyManager.getInstance().getFallbackKey();
                    // Last attempt. On failure the error is logged and the instance starts with no
                    // identities.
                    readIdentitiesFromFile(fallbackKey);
                }
                catch (Exception e2) {
                    LogDelegate.logError(this.getClass().getName(), "Error reading identities.", e2);
                }
            }
        }
        catch (Exception e) {
            LogDelegate.logError(this.getClass().getName(), "Error reading identities.", e);
        }

        // This will find and remove 3rd party tokens that belong to deleted
        // identities.
        this.removeOrphanedTokens();
    }

    /**
     * Reads the Identities file using the specified key.
     *
     * @param key
     * @throws Exception
     */
    private void readIdentitiesFromFile(SecretKey key) throws Exception {
        LogDelegate.logDebug(this.getClass().getName(), "Attempting to read the identities file.");
        JSONArray arr = FileUtils.readJSONArrayFromFile(Identities.m_context, FILENAME, key);

        for (int i = 0; i < arr.length(); ++i) {
            JSONObject jsonObj = arr.getJSONObject(i);
            TokenIdentity id = new TokenIdentity(jsonObj);
            // Deleted identities stay out of the name and id maps and do not affect the order
            // counter.
            if (!id.getIsDeleted()) {
                if (id.getOrder() > this.m_nextOrder)
                    this.m_nextOrder = id.getOrder();
                this.add(id);
            }
            else
                this.m_deletedIdentitiesById.put(id.getBaseIdentity().getIdentityId(), id);
        }
    }

    /**
     * Starts identities.
     *
     * @param c
     */
    public static void init(Context c) {
        Identities.m_context = c;
    }

    public static void reinit() {
        // Deletes the stored file and drops the instance. The next getInstance builds an empty
        // one, while m_context is kept.
        Identities.m_context.deleteFile(FILENAME);
        Identities.m_instance = null;
    }

    /**
     * Returns instance of Identities.
     *
     * @return
     */
    public synchronized static Identities getInstance() {
        // A failed construction leaves the instance null, so every later call tries again and may
        // still return null.
        if (Identities.m_instance == null) {
            try {
                Identities.m_instance = new Identities();
            }
            catch (Exception e) {
                PlatformDelegate.logError(Identities.LOG_COMNPONENT, "Error establishing identities", e);
            }
        }
        return Identities.m_instance;
    }

    /**
     * Looks for orphaned tokens in all known 3rd party token providers. When
     * orphaned tokens are discovered they are deleted.
     */
    private void removeOrphanedTokens() {

        // Note: This array is empty intentionally.
        String[] providerClasses = new String[] { };

        // Try to remove tokens for each of the known third party token
        // providers.
        for (String className : providerClasses) {
            ThirdPartyTokenManager manager = null;
            try {
                manager = ThirdPartyTokenManagerFactory.getProvider(className, false);

                if (manager == null || manager.isAvailable() == false) {
                    if (manager != null)
                        PlatformDelegate.logDebug(Identities.LOG_COMNPONENT, "3rd Party Token manager is not present on this device. Manager is: " + manager.getClass().getName());
                    continue;
                }

                TokenLicenseProvider licenseProvider = manager.getLicenseProvider();
                if (licenseProvider != null && licenseProvider.isLicensedForUse() == false) {
                    // this provider is not licensed for use on this
                    // device...skip it.
                    PlatformDelegate.logDebug(Identities.LOG_COMNPONENT, "3rd Party Token manager is not licensed on this device. Manager is: " + manager.getClass().getName());
                    continue;
                }

                // Holds the TOTP and OCRA token ids of every live identity that uses this manager.
                // Stored tokens not in the set are deleted, including those of deleted identities.
                Set<String> liveSet = new TreeSet<String>();
                for (TokenIdentity identity : this.m_identities.values()) {
                    Identity sdkIdentity = identity.getBaseIdentity();
                    if (className.equals(sdkIdentity.getTokenManagerClassName())) {
                        liveSet.add(sdkIdentity.getTotpTokenId());
                        liveSet.add(sdkIdentity.getOcraTokenId());
                    }
                }

                manager.getStorageProvider().deleteOrhpanedTokens(liveSet);
            }
            catch (IdentityGuardMobileException e) {
                PlatformDelegate.logWarning(Identities.LOG_COMNPONENT, "Exception while trying to remove orphaned tokens for: " + (manager != null ? manager.getClass().getName() : "failed"), e);
            }
        }
    }

    public boolean saveNoThrow(String from) {
        boolean saved;
        try {
            this.save();
            saved = true;
        }
        catch (Throwable e) {
            PlatformDelegate.logError(Identities.LOG_COMNPONENT, "Failed to save on behalf of " + from + " with error: " + e.getMessage());
            saved = false;
        }
        return saved;
    }

    /**
     * Saves the identities.
     *
     * @throws Exception
     */
    public void save() throws Exception {
        LogDelegate.logDebug(this.getClass().getName(), "Save identities called.");

        JSONArray arr = new JSONArray();

        // Live identities are written first, then deleted identities that still have transactions.
        Iterator<TokenIdentity> it = this.iterator();
        while (it.hasNext())
            arr.put(it.next().toJSONObject());

        it = this.m_deletedIdentitiesById.values().iterator();
        while (it.hasNext()) {
            TokenIdentity id = it.next();
            // A deleted identity without transactions is removed from the map through the
            // iterator, so it is neither written nor kept in memory.
            if (TransactionManager.getInstance().hasTransactions(id.getBaseIdentity().getIdentityId()))
                arr.put(id.toJSONObject());
            else
                it.remove();
        }

        // Clears the cached registration flag so the next getHasRegistered call recomputes it.
        this.m_hasRegistered = null;

        // Always writes with the primary key, so a file read with the old or fallback key is
        // rewritten under the primary key.
        SecretKey key = KeyManager.getInstance().getKey();

        LogDelegate.logDebug(this.getClass().getName(), "Attempting to write the identities file.");
        FileUtils.writeJSONArrayToFile(Identities.m_context, FILENAME, key, arr);
        LogDelegate.logDebug(this.getClass().getName(), "Updated the identities file.");
    }

    /**
     * Gets a TokenIdentity by name.
     *
     * @param name
     *            String.
     * @return TokenIdentity, null if not found.
     */
    public TokenIdentity getByName(String name) {
        // Uses the same localization as add, so lookups ignore case under the current default
        // locale.
        return this.m_identities.get(Identities.localizeName(name));
    }

    /**
     * Gets a TokenIdentit by ID or deleted ID.
     * @param id String.
     * @return TokenIdentity, null if not found.
     */
    public TokenIdentity getByIdOrDeletedId(String id) {
        /*
         * Note: This method is intended for use with Transactions. Transactions
         * can be matched against deleted identities since Transactions can reach
         * the app if the ID was deleted but the transaction has not timed out.
         */
        TokenIdentity ident = this.m_idMap.get(id);
        // Falls back to deleted identities so transactions can still be matched to them.
        if (ident == null)
            ident = this.m_deletedIdentitiesById.get(id);
        return ident;
    }

    /**
     * Gets a TokenIdentity by serial number.
     *
     * @param serialNumber String.
     * @return TokenIdentity, null if not found.
     */
    public TokenIdentity getBySerialNumber(String serialNumber) {
        // Support standard (hyphen separated) EG serial numbers
        // and also support serial numbers without '-'
        if (serialNumber.contains("-")) {
            // Only the argument is stripped. The stored serial number is compared unchanged,
            // ignoring case.
            serialNumber = serialNumber.replace("-", "");
        }

        TokenIdentity identity = null;

        for (Map.Entry<String, TokenIdentity> e : this.m_identities.entrySet()) {
            TokenIdentity ti = e.getValue();
            // Returns the first match in HashMap iteration order, which is unspecified if several
            // identities match.
            if (ti.getBaseIdentity().getSerialNumber().equalsIgnoreCase(serialNumber)) {
                identity = ti;
                // Should assert there is only 1
                break;
            }
        }
        return identity;
    }

    /**
     * Gets default identity.
     *
     * @return
     */
    public TokenIdentity getDefaultIdentity() {
        // Returns the first identity flagged as default, or null if none is flagged.
        Iterator<TokenIdentity> it = this.iterator();
        {
            while (it.hasNext()) {
                TokenIdentity identity = it.next();
                if (identity.isDefaultIdentity()) {
                    return identity;
                }
            }
        }

        return null;
    }

    /**
     * Get the default TokenIdentity. This is probably redundant and should 
     * probably directly use a TokenIdentity property.   
     * 
     * @param context App context.
     * @return TokenIdentity.
     */
    public TokenIdentity getDefaultIdentity(Context context)
    {
        TokenIdentity id;
        String name = PreferencesManager.getInstance(Identities.m_context).getDefaultIdentityPreference();
        // A null or empty preference falls back to the flagged default identity.
        if((name != null) && (!(name.equals(""))))
        {
            // When the preference is "none", the flagged default is used and its name is stored
            // under pref_key_default_identity.
            if (name.equals(context.getString(R.string.none))) {
                // Pick first identity and set it as default.
                id =
                        this.getDefaultIdentity();
                if (id != null) {
                    SharedPreferences prefsFile = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor prefs = prefsFile.edit();
                    prefs.putString("pref_key_default_identity", id.getName());
                    prefs.apply();
                }
            }
            else {
                // null when no live identity has this name.
                id = this.getByName(name);
            }
        }
        else
        {
            id = this.getDefaultIdentity();
        }

        return id;
    }
    
    /**
     * Gets size.
     *
     * @return
     */
    public int size() {
        return this.m_identities.size();
    }

    /**
     * Localize name to lower case is current Locale.
     *
     * @param name
     *            String.
     * @return
     */
    static public String localizeName(String name) {
        return name.toLowerCase(Locale.getDefault());
    }

    /**
     * Adds TokenIdentity.
     *
     * @param identity
     */
    public void add(TokenIdentity identity) {
        // An identity with the same localized name replaces the earlier one in m_identities, while
        // the earlier id entry stays in m_idMap.
        this.m_identities.put(Identities.localizeName(identity.getName()), identity);
        this.m_idMap.put(identity.getBaseIdentity().getIdentityId(), identity);
    }

    /**
     * Removes TokenIdentity by name.
     *
     * @param name
     *            String.
     * @return TokenIdenity to remove, null if not exist.
     */
    public TokenIdentity remove(String name) {
        TokenIdentity identity = this.m_identities.remove(Identities.localizeName(name));
        if (identity != null) {
            this.m_idMap.remove(identity.getBaseIdentity().getIdentityId());
        }
        return identity;
    }

    /**
     * Deletes identity by name.
     *
     * @param name
     *            String.
     * @throws Exception
     */
    public void deleteIdentity(String name) throws Exception {
        LogDelegate.logDebug(this.getClass().getName(), "Delete identity:  " + name);
        // Removes the identity from both live maps before its tokens and transactions are handled.
        TokenIdentity id = this.remove(name);
        if (id != null) {
            // delete the token data if this is a third party token
            ThirdPartyTokenManager tokenManager = id.getBaseIdentity().getTokenManagerInstance();
            if (tokenManager != null) {
                tokenManager.getStorageProvider().deleteToken(id.getBaseIdentity().getTotpTokenId());
                tokenManager.getStorageProvider().deleteToken(id.getBaseIdentity().getOcraTokenId());
            }

            List<IGTransaction> list = TransactionManager.getInstance().getTransactionsById(id.getBaseIdentity().getIdentityId());
            // The identity is kept as deleted only while transactions refer to it, and its pending
            // transactions become expired. The identities file is not saved here.
            if (list.size() > 0) {
                id.setIsDeleted(true);
                this.m_deletedIdentitiesById.put(id.getBaseIdentity().getIdentityId(), id);
                boolean needsSave = false;
                for (IGTransaction trans : list) {
                    if (trans.getStatus() == IGTransaction.STATUS_PENDING) {
                        trans.setStatus(IGTransaction.STATUS_EXPIRED);
                        needsSave = true;
                    }
                }
                if (needsSave)
                    TransactionManager.getInstance().save();
            }
        }
    }

    /**
     * Gets values as a Collection.
     *
     * @return Collection<TokenIdentity>
     */
    public Collection<TokenIdentity> values() {
        // This is the map's live view, so changes through it affect m_identities but not m_idMap.
        return this.m_identities.values();
    }

    /**
     * Gets iterator.
     *
     * @return Iterator<TokenIdentity>
     */
    public Iterator<TokenIdentity> iterator() {
        return this.m_identities.values().iterator();
    }

    /**
     * Determines if PIN is required.
     *
     * @return true if required.
     */
    public boolean isPinRequired() {
        // Only activated identities count toward the PIN requirement.
        for (TokenIdentity tokenIdentity:m_identities.values()) {
            if (tokenIdentity.getIsActivated() && tokenIdentity.getBaseIdentity().isPINRequired()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines if Facial Recognition is enabled based on policy.
     *
     * @return true if required.
     */
    public boolean isFaceRecognitionPolicyAllowed() {
        for (TokenIdentity tokenIdentity:m_identities.values()) {
            if (tokenIdentity.getIsActivated() && tokenIdentity.getBaseIdentity().isFaceRecognitionPolicyAllowed()) {
                return true;
            }
        }

        return false;
    }

    /**
     * getNextOrder.
     *
     * @return int of next order.
     */
    public int getNextOrder() {
        // Pre-increments. For example, after loading orders 0 to 4 this returns 5, then 6.
        return ++this.m_nextOrder;
    }

    /**
     * Refresh all identity details with the server.
     *
     * @param context
     * @throws IdentityGuardMobileException
     */
    public static void refreshAll(Context context) throws IdentityGuardMobileException {
        LogDelegate.logDebug(Identities.class.getName(), "Refreshing identities...");
        Iterator<TokenIdentity> it = getInstance().iterator();
        boolean saveNeeded = false;
        boolean notificationsEnabled = false;
        String deviceToken = GCMRegistrar.getRegistrationId(context);
        // Without a registration id a fake device id is sent, and notificationsEnabled stays
        // false.
        if (deviceToken == null || deviceToken.isEmpty())
        {
            deviceToken = TransactionManager.getInstance().getFakeDeviceId();
        } else {
            notificationsEnabled = PreferencesManager.getInstance(context).getNotificationsPreference();
        }

        while (it.hasNext())
        {
            TokenIdentity ti = it.next();
            Identity sdkIdentity = ti.getBaseIdentity();
            if (sdkIdentity.isActivationOrUsageAllowed())
            {
                boolean oldNotify = false;
                boolean notify = false;

                // A transaction URL without transaction registration still asks for notification.
                if (ti.hasTransactionURL() && !sdkIdentity.isRegisteredForTransactions()) {
                    oldNotify = true;
                }
                notify = oldNotify || sdkIdentity.isRegisteredForOnlineTransactions() ||
                        (ti.hasTransactionURL() && sdkIdentity.isRegisteredForTransactions());

                TransactionProvider transactionProvider = new TransactionProvider(context, ti.getTransactionURL());
                // A true result means the server call changed the identity, so it must be
                // persisted.
                boolean result = transactionProvider.changeNotifyStatus(
                        PlatformDelegate.getCommCallback(), ti.getBaseIdentity(), notificationsEnabled, notify, deviceToken);

                saveNeeded |= result;
            }
        }
        if (saveNeeded) {
            // Saves once after all identities are refreshed. Save failures are logged, not thrown.
            getInstance().saveNoThrow(LOG_COMNPONENT);
        }
    }

    public synchronized boolean getHasRegistered() {
        // Lazily computes and caches whether any identity is registered for
        // transactions; the cached flag is cleared on save.

        if (this.m_hasRegistered == null) {
            Iterator<TokenIdentity> tokenIterator = this.m_identities.values().iterator();
            while (tokenIterator.hasNext()) {
                TokenIdentity tokenIdentity = tokenIterator.next();
                if (tokenIdentity.getBaseIdentity().isRegisteredForTransactions()) {
                    return (this.m_hasRegistered = true);
                }
            }

            return (this.m_hasRegistered = false);
        }
        else {
            return this.m_hasRegistered;
        }
    }

    public synchronized boolean doesZaldedorLicensedTokenExist() {
        for (TokenIdentity tokenIdentity : this.m_identities.values()) {
            if (tokenIdentity.getBaseIdentity().isFaceRecognitionLicenseAvailable() == true) {
                return true;
            }
        }
        return false;
    }

    public synchronized void clearTimeChecked() {
        Iterator<TokenIdentity> it = this.iterator();
        // Resets the flag on live identities only.
        while (it.hasNext())
            it.next().setTimeChecked(false);
    }

    public Context getContext() {
        return Identities.m_context;
    }

}
