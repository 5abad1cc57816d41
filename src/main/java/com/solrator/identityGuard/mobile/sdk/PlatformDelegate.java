/*
 * Static, process-wide SDK services on Android: log output gated by a numeric level, rooted-device
 * detection with a cached result, parsing of launch links and notification extras into parameter
 * objects, AES encryption under a device key, and configuration values such as application id,
 * version, scheme, TLS protocol lists and API versions. All state lives in static fields. The
 * static initializer sets the log level to warning, turns automatic API version fallback on and
 * fills the protocol and version tables. initialize(Context) has to run before getVersion,
 * getFullVersion, getRandomGenerator, or getApplicationVersion when no version has been set,
 * because it creates versionInfo and the random generator. encryptData and decryptData create the
 * DeviceKeyManager lazily the first time either is called.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.mobile.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobile.crypto.android.PRNGFixes;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.InvalidLaunchLinkException;
import com.solrator.identityGuard.mobile.version.VersionInfo;
import com.solrator.identityGuard.softtoken.client.RandomGeneratorRandomSource;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class PlatformDelegate {
    /**
     * A message is printed only when logLevel is at least the level of the method called.
     * LOG_LEVEL_OFF (0) silences every logError, logWarning, logInfo and logDebug call, and
     * LOG_LEVEL_DEBUG (4) lets all of them through.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final String HTTPS_PROTOCOL_SSLV3 = "SSLv3";
    public static final String HTTPS_PROTOCOL_TLSv1 = "TLSv1";
    public static final String HTTPS_PROTOCOL_TLSv11 = "TLSv1.1";
    public static final String HTTPS_PROTOCOL_TLSv12 = "TLSv1.2";
    public static final String APP_NAME = "IdG Mobile SDK";
    /**
     * Makes PRNGFixes.apply run at most once per process, while the rest of initialize runs again
     * on every call.
     */
    private static boolean initialized = false;
    private static RandomGeneratorRandomSource randomGenerator;
    /**
     * Three states: null means the checks have not run yet. isDeviceRooted sets it once and
     * nothing here resets it, so the first answer holds for the life of the process.
     */
    private static Boolean rooted;
    private static int logLevel;
    private static boolean autoApiVersionFallback;
    private static VersionInfo versionInfo;
    private static CommCallback commCallback;
    private static String applicationId;
    private static String applicationVersion;
    private static String applicationScheme;
    private static DeviceKeyManager deviceKeyManager;
    private static final String[] defaultSslProtocols;
    private static final String[] legacySslProtocols;
    /**
     * Stays null until setAllowedSslProtocols succeeds. Until then, getAllowedSslProtocols returns
     * the default or legacy table for the current API level.
     */
    private static String[] allowedSslProtocols;
    private static final String[] apiVersions;

    /**
     * Each call replaces the random generator, comm callback and version info with new instances.
     * It also logs device details at info level, which the default warning level suppresses.
     */
    public static void initialize(Context context) {
        if(!initialized) {
            PRNGFixes.apply();
            initialized = true;
        }

        randomGenerator = new RandomGeneratorRandomSource();
        commCallback = DefaultCommCallback.getInstance(context);
        versionInfo = new VersionInfo();
        logDeviceInfo();
    }

    public static void addTimingSeed() {
    }

    public static String getVersion() {
        return versionInfo.getVersion();
    }

    public static String getFullVersion() {
        return versionInfo.getFullVersion();
    }

    /**
     * Synchronized so that concurrent first callers cannot run the checks twice. On the first call
     * all five checks run even after one succeeds, so every check that matches logs its own
     * warning. Example: a device with only test-keys in its build tags ends up true, and the shell
     * su check still runs once.
     */
    public static synchronized boolean isDeviceRooted() {
        if(rooted != null) {
            return rooted.booleanValue();
        } else {
            if(hasTestKeys()) {
                Log.w("IGMobileSDK", "device is not secure: build tags contain test-keys");
                rooted = Boolean.valueOf(true);
            }

            if(hasSuperUserFile()) {
                Log.w("IGMobileSDK", "device is not secure: super-user file is accessible");
                rooted = Boolean.valueOf(true);
            }

            if(hasSuBinary()) {
                Log.w("IGMobileSDK", "device is not secure: device can run commands using escalated priviledges");
                rooted = Boolean.valueOf(true);
            }

            if(hasCustomKernel()) {
                Log.w("IGMobileSDK", "device is not secure: device running unsupported kernel");
                rooted = Boolean.valueOf(true);
            }

            if(hasCustomBuild()) {
                Log.w("IGMobileSDK", "device is not secure: device running unsupported build");
                rooted = Boolean.valueOf(true);
            }

            // Still null here means none of the five checks matched.
            if(rooted == null) {
                rooted = Boolean.valueOf(false);
            }

            Log.d("IGMobileSDK", "is device rooted? " + rooted);
            return rooted.booleanValue();
        }
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, and that is treated as having no test keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    // Looks for known super-user files and for an "su" binary in any PATH directory
    private static boolean hasSuperUserFile() {
        try {
            String[] suFiles = new String[]{"/system/app/Superuser.apk", "/system/app/SuperSU/SuperSU.apk", "/system/xbin/su", "/system/xbin/supolicy"};
            String[] files = suFiles;
            int count = suFiles.length;

            int index;
            for(index = 0; index < count; ++index) {
                String suFile = files[index];
                File knownSuFile = new File(suFile);
                if(knownSuFile.exists()) {
                    return true;
                }
            }

            // Also searches every PATH directory for an "su" file. Example: PATH
            // "/sbin:/system/bin/" leads to checks of "/sbin/su" and "/system/bin/su", with the
            // slash added only where it is missing.
            String[] pathDirs = getPathEntries();
            if(pathDirs != null && pathDirs.length > 0) {
                files = pathDirs;
                count = pathDirs.length;

                for(index = 0; index < count; ++index) {
                    String dir = files[index];
                    if(!dir.endsWith("/")) {
                        dir = dir + "/";
                    }

                    String suFilePath = dir + "su";
                    File f = new File(suFilePath);
                    if(f.exists()) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception during the search is reported as no file found, so the root decision
            // then rests on the other checks.
            return false;
        }

        return false;
    }

    private static String[] getPathEntries() {
        String path = System.getenv("PATH");
        // An unset or empty PATH gives null, which the caller treats as having no directories to
        // search.
        return path != null && path.length() > 0?path.split(":"):null;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void logError(String tag, String message) {
        if(logLevel >= LOG_LEVEL_ERROR) {
            logError(tag, message, null);
        }

    }

    public static void logError(String tag, String message, Throwable tr) {
        if(logLevel >= LOG_LEVEL_ERROR) {
            // A null message is replaced by an empty string before it is passed to Log.e.
            String m = message == null?"":message;
            if(tr == null) {
                Log.e(tag, m);
            } else {
                Log.e(tag, m, tr);
            }
        }

    }

    public static void logWarning(String tag, String message) {
        if(logLevel >= LOG_LEVEL_WARNING) {
            Log.w(tag, message);
        }

    }

    public static void logWarning(String tag, String message, Throwable tr) {
        if(logLevel >= LOG_LEVEL_WARNING) {
            Log.w(tag, message, tr);
        }

    }

    public static void logInfo(String tag, String message) {
        if(logLevel >= LOG_LEVEL_INFO) {
            Log.i(tag, message);
        }

    }

    public static void logDebug(String tag, String message) {
        if(logLevel >= LOG_LEVEL_DEBUG) {
            Log.d(tag, message);
        }

    }

    /**
     * Splits the message into pieces of at most 80 characters and sends each piece to logDebug, so
     * nothing appears below debug level. Example: a 200-character message is logged as characters
     * 0-79, 80-159 and 160-199.
     */
    public static void logLongMessage(String tag, String message) {
        int longMessageMaxPrintLength = 80;
        int longMessageStartPrintIndex = 0;
        int tagLength = message.length();

        while(longMessageStartPrintIndex < tagLength) {
            logDebug("IGMobileSDK", tagLength - longMessageStartPrintIndex > longMessageMaxPrintLength?message.substring(longMessageStartPrintIndex, longMessageStartPrintIndex + longMessageMaxPrintLength):message.substring(longMessageStartPrintIndex));
            longMessageStartPrintIndex += longMessageMaxPrintLength;
        }

    }

    public static String getApplicationVersion() {
        // Falls back to the SDK version from versionInfo, so this depends on initialize having run
        // when no application version has been set.
        return applicationVersion == null?versionInfo.getVersion():applicationVersion;
    }

    public static void setApplicationVersion(String appVersion) {
        applicationVersion = appVersion;
    }

    public static void setCommCallback(CommCallback callback) {
        commCallback = callback;
    }

    public static CommCallback getCommCallback() {
        return commCallback;
    }

    /**
     * Needs the Intent's data Uri to have both a scheme and an "action" query parameter. The
     * action is matched case-insensitively against activate, trans and secactivate. Any other
     * action gets a plain LaunchUrlParams that carries only the action and scheme. The action is
     * stored exactly as received, case included.
     */
    public static LaunchUrlParams parseLaunchUrl(Intent intent) throws IdentityGuardMobileException {
        Uri launchUri = intent.getData();
        if(launchUri == null) {
            throw new InvalidLaunchLinkException("The Intent does not contain the URL for the launch link.");
        } else {
            String schemeParam = launchUri.getScheme();
            String actionParam = launchUri.getQueryParameter("action");
            if(schemeParam != null && actionParam != null) {
                Object urlParams;
                if(actionParam.equalsIgnoreCase("activate")) {
                    String encryptedDataMacParam = launchUri.getQueryParameter("regpwd");
                    String registrationUrlParam = launchUri.getQueryParameter("regurl");
                    String serialParam = launchUri.getQueryParameter("serialnum");
                    // regpwd, regurl and serialnum must each be present and non-blank after
                    // trimming. Otherwise an InvalidLaunchLinkException is thrown.
                    if(encryptedDataMacParam != null && !encryptedDataMacParam.trim().isEmpty() && registrationUrlParam != null && !registrationUrlParam.trim().isEmpty() && serialParam != null && !serialParam.trim().isEmpty()) {
                        // The minimum of 8 characters is measured on the untrimmed value. This
                        // case throws the general IdentityGuardMobileException, not
                        // InvalidLaunchLinkException.
                        if(encryptedDataMacParam.length() < 8) {
                            throw new IdentityGuardMobileException("Invalid registration password provided in the activation link: too short.");
                        }

                        // Hyphens are removed from the serial number. Example: "1234-5678-9012"
                        // becomes "123456789012".
                        if(serialParam.contains("-")) {
                            serialParam = serialParam.replace("-", "");
                        }

                        ActivationLaunchUrlParams actParams = new ActivationLaunchUrlParams();
                        actParams.setRegistrationPassword(encryptedDataMacParam);
                        actParams.setRegistrationUrl(registrationUrlParam);
                        actParams.setSerialNumber(serialParam);
                        urlParams = actParams;
                    } else {
                        throw new InvalidLaunchLinkException("The launch link provided is missing at least one: registration password, registration URL, or serial number");
                    }
                } else if(actionParam.equalsIgnoreCase("trans")) {
                    String encryptedDataParam = launchUri.getQueryParameter("enc");
                    String encryptedDataMacParam1 = launchUri.getQueryParameter("mac");
                    String serialParam1 = launchUri.getQueryParameter("sn");
                    String versionParam = launchUri.getQueryParameter("v");
                    // enc, mac, sn and v must each be present and non-blank after trimming.
                    if(encryptedDataParam != null && !encryptedDataParam.trim().isEmpty() && encryptedDataMacParam1 != null && !encryptedDataMacParam1.trim().isEmpty() && serialParam1 != null && !serialParam1.trim().isEmpty() && versionParam != null && !versionParam.trim().isEmpty()) {
                        if(serialParam1.contains("-")) {
                            serialParam1 = serialParam1.replace("-", "");
                        }

                        OfflineTransactionUrlParams txnParams = new OfflineTransactionUrlParams();
                        txnParams.setEncryptedMessage(encryptedDataParam);
                        txnParams.setMac(encryptedDataMacParam1);
                        txnParams.setSerialNumber(serialParam1);
                        txnParams.setVersion(versionParam);
                        urlParams = txnParams;
                    } else {
                        throw new InvalidLaunchLinkException("The launch link provided is missing at least one of: encrypted message, MAC, serial number, or version");
                    }
                } else if(actionParam.equalsIgnoreCase("secactivate")) {
                    String encryptedDataParam1 = launchUri.getQueryParameter("enc");
                    String encryptedDataMacParam2 = launchUri.getQueryParameter("mac");
                    String versionParam1 = launchUri.getQueryParameter("v");
                    // This action takes no serial number. The version only has to be non-empty, so
                    // a value made only of spaces is accepted here.
                    if(encryptedDataParam1 != null && !encryptedDataParam1.trim().isEmpty() && encryptedDataMacParam2 != null && !encryptedDataMacParam2.trim().isEmpty() && versionParam1 != null && !versionParam1.isEmpty()) {
                        SecureOfflineActivationUrlParams secActivateParams = new SecureOfflineActivationUrlParams();
                        secActivateParams.setEncryptedMessage(encryptedDataParam1);
                        secActivateParams.setMac(encryptedDataMacParam2);
                        secActivateParams.setVersion(versionParam1);
                        urlParams = secActivateParams;
                    } else {
                        throw new InvalidLaunchLinkException("The launch link provided is missing at least one of: encrypted message, MAC, or version");
                    }
                } else {
                    urlParams = new LaunchUrlParams();
                }

                ((LaunchUrlParams)urlParams).setAction(actionParam);
                ((LaunchUrlParams)urlParams).setScheme(schemeParam);
                return (LaunchUrlParams)urlParams;
            } else {
                throw new InvalidLaunchLinkException("The launch link provided is missing the scheme and/or the action.");
            }
        }
    }

    /**
     * The extras must contain both "instanceid" and "txnid" with string values that are not blank
     * after trimming. Both failure paths throw the same generic exception, so the message does not
     * tell which check failed.
     */
    public static TransactionNotificationParams parseTransactionNotification(Intent intent) throws IdentityGuardMobileException {
        Bundle extras = intent.getExtras();
        if(extras != null && extras.containsKey("instanceid") && extras.containsKey("txnid")) {
            String transactionId = extras.getString("txnid");
            String instanceId = extras.getString("instanceid");
            if(transactionId != null && !transactionId.trim().equals("") && instanceId != null && !instanceId.trim().equals("")) {
                TransactionNotificationParams params = new TransactionNotificationParams();
                params.setInstanceId(instanceId);
                params.setTransactionId(transactionId);
                return params;
            } else {
                throw new IdentityGuardMobileException("Invalid notification payload provided.");
            }
        } else {
            throw new IdentityGuardMobileException("Invalid notification payload provided.");
        }
    }

    /**
     * Returns null until initialize has run.
     */
    static RandomGeneratorIntf getRandomGenerator() {
        return randomGenerator;
    }

    private static boolean hasCustomKernel() {
        Locale l = Locale.getDefault();
        // The kernel version string is lowercased with the default locale before it is checked
        // against a fixed list of substrings.
        String os = System.getProperty("os.version").toLowerCase(l);
        boolean custom;
        if(!os.contains("cyanogenmod") && !os.contains("modaco") && !os.contains("miui")) {
            custom = false;
        } else {
            Log.w("IGMobileSDK", "device is not secure: device using custom kernel [" + os + "]");
            custom = true;
        }
        return custom;
    }

    private static boolean hasCustomBuild() {
        Locale l = Locale.getDefault();
        // Build.DISPLAY is lowercased and checked against a fixed list of build-name substrings. A
        // match is logged with the full display string.
        String buildDisplay = Build.DISPLAY.toLowerCase(l);
        boolean custom;
        if(!buildDisplay.contains("cyanogen") && !buildDisplay.contains("modaco") && !buildDisplay.contains("miui") && !buildDisplay.contains("darkforest")) {
            custom = false;
        } else {
            Log.w("IGMobileSDK", "device is not secure: device using custom build [" + buildDisplay + "]");
            custom = true;
        }
        return custom;
    }

    private static boolean hasSuBinary() {
        // Any non-null result from the shell executor is taken to mean the su binary could be run.
        return (new ShellCommandExecutor()).execute(ShellCommand.check_su_binary) != null;
    }

    private static void logDeviceInfo() {
        logInfo("IGMobileSDK", "Entrust IdentityGuard Soft Token SDK Version:  " + versionInfo.getFullVersion());
        logInfo("IGMobileSDK", "OS API Level:  " + Build.VERSION.SDK_INT);
        logInfo("IGMobileSDK", "Device Model:  " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")");
        logInfo("IGMobileSDK", "Current language:  " + Locale.getDefault().getDisplayName(Locale.US));
    }

    /**
     * Synchronized and lazy. Once deviceKeyManager is set it is never initialized again. If init
     * throws, the error is only logged and the field stays null, so the next encrypt or decrypt
     * call tries again.
     */
    private static synchronized void initDeviceKeyManager(Context context) {
        if(deviceKeyManager == null) {
            try {
                DeviceKeyManager.init(context);
                deviceKeyManager = DeviceKeyManager.getInstance();
            } catch (Exception ex) {
                Log.e("SmartCredentialSDK", "Failed to initialize DeviceKeyManager. ", ex);
            }
        }

    }

    // Output layout: 16-byte IV followed by the AES/CBC ciphertext
    public static byte[] encryptData(Context context, byte[] data) {
        // Null or empty input returns null without touching the key manager.
        if(data != null && data.length != 0) {
            initDeviceKeyManager(context);
            // A new random IV is made on each call, so encrypting the same plaintext twice gives
            // different output.
            byte[] initData = new byte[16];

            Cipher cipher;
            try {
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                random.nextBytes(initData);
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException("SHA1PRNG secure random algorithm not supported");
            }

            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
            } catch (NoSuchPaddingException ex) {
                throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
            }

            try {
                // Any key or IV failure is wrapped in a RuntimeException, so callers deal with no
                // checked exceptions.
                cipher.init(Cipher.ENCRYPT_MODE, deviceKeyManager.getKey(), new IvParameterSpec(initData));
            } catch (Exception ex) {
                throw new RuntimeException("Cipher key not supported: " + ex.toString());
            }

            try {
                byte[] newData;
                byte[] encrypted = cipher.doFinal(data);
                // PKCS5 padding rounds the plaintext up to the next multiple of 16 bytes. Example:
                // 20 bytes of plaintext give 32 bytes of ciphertext, and 48 bytes are returned
                // once the IV is added in front.
                newData = new byte[encrypted.length + initData.length];

                int i;
                for(i = 0; i < initData.length; ++i) {
                    newData[i] = initData[i];
                }

                for(i = initData.length; i < newData.length; ++i) {
                    newData[i] = encrypted[i - initData.length];
                }

                return newData;
            } catch (BadPaddingException ex) {
                throw new RuntimeException("Cipher padding not supported: " + ex.toString());
            } catch (IllegalBlockSizeException ex) {
                throw new RuntimeException("Cipher block size not supported: " + ex.toString());
            }
        } else {
            return null;
        }
    }

    // Expects the 16-byte IV followed by the ciphertext; retries with the fallback key on failure
    public static byte[] decryptData(Context context, byte[] data) {
        // Null or empty input returns null. Any other input needs at least 16 bytes, because the
        // first 16 are always copied as the IV.
        if(data != null && data.length != 0) {
            initDeviceKeyManager(context);
            byte[] initData = new byte[16];

            int i;
            for(i = 0; i < initData.length; ++i) {
                initData[i] = data[i];
            }

            // Example: a 48-byte input splits into a 16-byte IV and 32 bytes of ciphertext.
            byte[] encryptedData = new byte[data.length - initData.length];

            Cipher cipher;
            for(i = 0; i < encryptedData.length; ++i) {
                encryptedData[i] = data[i + initData.length];
            }

            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
            } catch (NoSuchPaddingException ex) {
                throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
            }

            try {
                // If initializing with the primary key fails, the fallback key is tried. When
                // there is no fallback key, the original failure is rethrown wrapped.
                cipher.init(Cipher.DECRYPT_MODE, deviceKeyManager.getKey(), new IvParameterSpec(initData));
            } catch (Exception ex) {
                SecretKey fallbackKey = deviceKeyManager.getFallbackKey();
                if(fallbackKey == null) {
                    throw new RuntimeException("Cipher key not supported: " + ex.toString());
                }

                try {
                    cipher.init(Cipher.DECRYPT_MODE, fallbackKey, new IvParameterSpec(initData));
                } catch (Exception fallbackEx) {
                    throw new RuntimeException("Cipher key not supported: " + fallbackEx.toString());
                }
            }

            try {
                // If decryption fails after a successful init (a wrong key usually shows up as a
                // padding error), the whole decryption is retried with the fallback key. This
                // covers data encrypted under that key.
                byte[] decrypted = cipher.doFinal(encryptedData);
                return decrypted;
            } catch (Exception ex) {
                if(deviceKeyManager.getFallbackKey() == null) {
                    throw new RuntimeException("Cipher completion error: " + ex.toString());
                } else {
                    try {
                        cipher.init(Cipher.DECRYPT_MODE, deviceKeyManager.getFallbackKey(), new IvParameterSpec(initData));
                        return cipher.doFinal(encryptedData);
                    } catch (BadPaddingException fallbackEx) {
                        throw new RuntimeException("Cipher padding not supported: " + fallbackEx.toString());
                    } catch (IllegalBlockSizeException fallbackEx) {
                        throw new RuntimeException("Cipher block size not supported: " + fallbackEx.toString());
                    } catch (InvalidKeyException | InvalidAlgorithmParameterException fallbackEx) {
                        throw new RuntimeException("Cipher key not supported: " + fallbackEx.toString());
                    }
                }
            }
        } else {
            return null;
        }
    }

    public static boolean isAutoApiVersionFallbackEnabled() {
        return autoApiVersionFallback;
    }

    public static void setAutoApiVersionFallback(boolean autoFallback) {
        autoApiVersionFallback = autoFallback;
    }

    public static String getApiVersion() {
        // Matches the newest entry in the apiVersions table.
        return "4";
    }

    public static String[] getAllApiVersions() {
        return apiVersions;
    }

    public static String getPlatform() {
        return "ANDROID";
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String appId) {
        applicationId = appId;
    }

    public static String getApplicationScheme() {
        return applicationScheme;
    }

    public static void setApplicationScheme(String appId) {
        applicationScheme = appId;
    }

    public static String[] getAllowedSslProtocols() {
        // Below API level 16 the default is TLSv1 only. From API level 16 on it is TLSv1, TLSv1.1
        // and TLSv1.2. A list stored by setAllowedSslProtocols replaces the default on either
        // level.
        return Build.VERSION.SDK_INT < 16?(allowedSslProtocols == null?legacySslProtocols:allowedSslProtocols):(allowedSslProtocols == null?defaultSslProtocols:allowedSslProtocols);
    }

    /**
     * Names are compared case-insensitively. Below API level 16 only SSLv3 and TLSv1 are accepted,
     * so {"TLSv1.2"} is rejected there. From API level 16 on, TLSv1.1 and TLSv1.2 are accepted as
     * well. The first invalid entry throws before anything is assigned, so the previous list stays
     * in force. An empty array passes and is stored.
     */
    public static void setAllowedSslProtocols(String[] allowedProtocols) throws IllegalArgumentException {
        int i;
        if(Build.VERSION.SDK_INT < 16) {
            for(i = 0; i < allowedProtocols.length; ++i) {
                if(!allowedProtocols[i].equalsIgnoreCase("SSLv3") && !allowedProtocols[i].equalsIgnoreCase("TLSv1")) {
                    throw new IllegalArgumentException("Unsupported SSL/TLS protocol.");
                }
            }
        } else {
            for(i = 0; i < allowedProtocols.length; ++i) {
                if(!allowedProtocols[i].equalsIgnoreCase("SSLv3") && !allowedProtocols[i].equalsIgnoreCase("TLSv1") && !allowedProtocols[i].equalsIgnoreCase("TLSv1.1") && !allowedProtocols[i].equalsIgnoreCase("TLSv1.2")) {
                    throw new IllegalArgumentException("Unsupported SSL/TLS protocol.");
                }
            }
        }

        allowedSslProtocols = allowedProtocols;
    }

    static {
        // Runs when the class loads, so these defaults are in place before any static method is
        // called, initialize included.
        logLevel = LOG_LEVEL_WARNING;
        autoApiVersionFallback = true;
        defaultSslProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
        legacySslProtocols = new String[]{"TLSv1"};
        apiVersions = new String[]{"1", "2", "3", "4"};
    }
}
