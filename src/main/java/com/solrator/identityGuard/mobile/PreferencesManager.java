package com.solrator.identityGuard.mobile;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * A singleton that stores the string keys of this application's preferences
 * and reads their values.
 */
public class PreferencesManager {

  /**
   * The key for the category that contains all of the PIN lock settings.
   */
  public static final String PIN_CATEGORY = "pref_key_pin_settings";

  /**
   * The key for the category that contains all of the biometric lock settings.
   */
  public static final String BIOMETRIC_CATEGORY = "pref_key_biometric_settings";

  /**
   * The key for the PIN lock preference.
   */
  public static final String PIN_LOCK_PREF = "pref_key_pin_lock";

  /**
   * The key for the change PIN preference.
   */
  public static final String CHANGE_PIN_PREF = "pref_key_change_pin";

  /**
   * The key for the clear face data preference.
   */
  public static final String CLEAR_FACE_DATA = "pref_key_clear_face";

  /**
   * The key for the fingerprint preference.
   */
  public static final String FINGERPRINT_LOCK_PREF = "pref_key_fingerprint";

  /**
   * The key for the preference that shows the user the current fingerprint status.
   */
  public static final String FINGERPRINT_STATUS_PREF = "pref_key_fingerprint_status";

  /**
   * The key for the facial recognition preference.
   */
  public static final String FACE_RECOGNITION_LOCK_PREF = "pref_key_face";

  /**
   * The key for the preference that shows the user the current facial recognition status.
   */
  public static final String FACE_RECOGNITION_STATUS_PREF = "pref_key_face_status";

  /**
   * The key for the auto lock preference.
   */
  public static final String PIN_AUTOLOCK_PREF = "pref_key_pin_auto_lock";

  /**
   * The key for the confirm actions preference.
   */
  public static final String CONFIRM_ACTIONS_PREF = "pref_key_confirm_actions";

  /**
   * The key for the notification preference.
   */
  public static final String NOTIFICATIONS_PREF = "pref_key_notifications";

  /**
   * Name of the default identity for the application.
   */
  public static final String DEFAULT_IDENTITY_PREF = "pref_key_default_identity";

  /**
   * Name of the pref to be used for notification vibration.
   */
  public static final String NOTIFICATION_VIBRATE = "pref_key_notification_vibrate";

  /**
   * Name of the pref for the notification LED.
   */
  public static final String NOTIFICATION_LED = "pref_key_notification_led";

  /**
   * Name of the pref for specifying the notification sound.
   */
  public static final String NOTIFICATION_SOUND = "pref_key_notification_sound";

  /**
   * Name of the pref that enables or disables logging
   */
  public static final String ENABLE_LOGS = "pref_key_enable_logs";

  /**
   * Name of the pref that lets the user send the logs.
   */
  public static final String SEND_LOGS = "pref_key_send_logs";

  /**
   * Name of the pref for clearing the log files.
   */
  public static final String CLEAR_LOGS = "pref_key_clear_logs";

  /**
   * Name of the pref for storing the facial recognition data for a user.
   */
  public static final String USER_FACIAL_STRUCTURE = "pref_user_facial_structure";

  /**
   * ID for the setting that specifies the number of failed face recognition attempts.
   */
  public static final String FACE_ATTEMPTS = "pref_face_attempts";

  /**
   * Singleton instance of this class.
   */
  private static PreferencesManager instance;

  /**
   * The context that the app is running under.
   */
  private Context m_context;

  /**
   * Non-default constructor for the singleton class.
   *
   * @param context   The {@link Context} that the application is running under.
   */
  private PreferencesManager(Context context) {
    // The context given here is kept and used for every later preference read.
    m_context = context;
  }

  /**
   * Gets an instance of this class.
   *
   * @param context   The {@link Context} that the application is running under.
   * @return  An instance of the preferences manager to be used by the application.
   */
  public static PreferencesManager getInstance(Context context) {
    // Only the first call creates the instance. Later calls return it and ignore their context
    // argument.
    if (instance == null) {
      instance = new PreferencesManager(context);
    }
    return instance;
  }

  /**
   * Gets the user's preference for PIN lock.
   *
   * @return True if the user has specified they want to protect the app with a PIN lock.
   */
  public Boolean getPinLockPreference() {
    // Reads the default SharedPreferences, the same store the preference screen writes to, so the
    // key constants must match R.xml.preferences. PIN lock counts as on until the user saves a
    // value.
    return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(PIN_LOCK_PREF, true);
  }

  /**
   * Gets the user's preference for fingerprint lock.
   * @return True if the user has specified they want to protect the app with a fingerprint lock.
   */
  public Boolean getFingerprintPreference() {
    // Biometric locks default to off, both fingerprint here and face recognition below, until the
    // user turns them on.
    return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(FINGERPRINT_LOCK_PREF, false);
  }

  /**
   * Gets the user's preference for facial recognition lock.
   * @return True if the user has specified they want to protect the app with a facial recognition lock.
   */
  public Boolean getFaceRecognitionPreference() {
    return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(FACE_RECOGNITION_LOCK_PREF, false);
  }

  /**
   * Gets the fingerprint status.
   * @return The current fingerprint status.
   */
  public String getFingerprintStatusPreference() {
    // Returns an empty string when no status has ever been stored.
    return PreferenceManager.getDefaultSharedPreferences(m_context).getString(FINGERPRINT_STATUS_PREF, "");
  }

  /**
   * Gets the facial recognition status.
   * @return The current facial recognition status.
   */
  public String getFaceRecognitionStatusPreference() {
    return PreferenceManager.getDefaultSharedPreferences(m_context).getString(FACE_RECOGNITION_STATUS_PREF, "");
  }

  /**
   * Gets the user's preference for confirm actions.
   *
   * @return True if the user has specified they want to confirm actions.
   */
  public Boolean getConfirmActionsPreference() {
    // Confirm actions and notifications default to on when nothing is stored.
    return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(CONFIRM_ACTIONS_PREF, true);
  }

  /**
   * Gets the user's preference for notifications.
   *
   * @return True if the user has specified they want notifications.
   */
  public Boolean getNotificationsPreference() {
    return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(NOTIFICATIONS_PREF, true);
  }

  /**
   * Gets the default identity preference for the application.
   *
   * @return the identity that will be used by default.
   */
  public String getDefaultIdentityPreference() {
    // When unset, this returns the localized R.string.none text. Callers must compare against that
    // resource string, not a fixed literal.
    return PreferenceManager.getDefaultSharedPreferences(m_context).getString(DEFAULT_IDENTITY_PREF, m_context.getResources().getString(R.string.none));
  }

  /**
   * Gets the PIN autolock preference.
   *
   * @return Autolock timeout.
   */
  public int getPinAutolockPreference() {
    // ListPreference stores its value as a String, so it is parsed here; a stored "5" gives 5. A
    // stored or default value that is not a decimal integer makes Integer.valueOf throw
    // NumberFormatException.
    return Integer.valueOf( PreferenceManager.getDefaultSharedPreferences(m_context).getString(PIN_AUTOLOCK_PREF, m_context.getResources().getString(R.string.prefs_autolock_default_value)));
  }

  /**
   * @return True if the notifications for this application should vibrate, false if not.
   */
  public Boolean getNotificationVibrate() {
    // Vibration, the LED and logging below all default to on until the user turns them off.
    return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(NOTIFICATION_VIBRATE, true);
  }

  /**
   * @return True if the notifications for this application should activate the LED for compatible devices, false if not.
   */
  public Boolean getNotificationLed() {
    return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(NOTIFICATION_LED, true);
  }

  /**
   * @return the configured notification sound for this device.
   */
  public String getNotificationSound() {
    // Return default notification sound if no sound is set.
    return PreferenceManager.getDefaultSharedPreferences(m_context).getString(NOTIFICATION_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
  }

  /**
   * @return True if logging is enabled.
   */
  public Boolean isLoggingEnabled() {
    return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(ENABLE_LOGS, true);
  }

}
