package com.solrator.identityGuard.mobile;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;

/**
 * The preferences fragment that this application uses on Android 3.0+ platforms.
 */
@TargetApi(11)
public class PreferencesFragment extends PreferenceFragment {

  /**
   * The category containing PIN lock settings.
   */
  private PreferenceCategory m_pinSection;

  /**
   * The category containing biometric settings.
   */
  private PreferenceCategory m_biometricSection;

  /**
   * The autolock timeout preference.
   */
  private ListPreference m_autolockTime;

  /**
   * The preference that allows the user to configure a default identity.
   */
  private ListPreference m_defaultIdentity;

  /**
   * The configuration option for enabling/disabling PIN.
   */
  private CheckBoxPreference m_pinLock;

  /**
   * The configuration option for enabling/disabling fingerprint scanning.
   */
  private CheckBoxPreference m_fingerprint;

  /**
   * The preference that shows the user the fingerprint status.
   */
  private Preference m_fingerprintStatus;

  /**
   * The configuration option for enabling/disabling facial recognition.
   */
  private CheckBoxPreference m_face;

  /**
   * The configuration option for confirming actions in the mobile application.
   */
  private CheckBoxPreference m_confirmActions;

  /**
   * The configuration option for enabling/disabling notifications.
   */
  private CheckBoxPreference m_notifications;

  /**
   * Allows the user to change their PIN value.
   */
  private Preference m_changePin;

  /**
   * Clears the user's facial recognition data.
   */
  private Preference m_clearFaceData;

  /**
   * The configuration option for enabling/disabling notification vibration.
   */
  private CheckBoxPreference m_notificationVibrate;

  /**
   * The configuration option for turning the notification LED on or off on compatible devices.
   */
  private CheckBoxPreference m_notificationLed;

  /**
   * The configuration option for enabling/disabling logging.
   */
  private CheckBoxPreference m_enableLogs;

  /**
   * The configuration option for setting the notification tone.
   */
  private RingtonePreference m_notificationSound;

  /**
   * The button that allows the user to send the log files.
   */
  private Preference m_sendLogs;

  /**
   * The button that allows the user to delete the local log files.
   */
  private Preference m_clearLogs;

  /**
   * {@inheritDoc}
   *
   * This method will also grab references to the user interface objects in order to dynamically configure the
   * interface based on the state of the application as well as the user's selections.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The hierarchy must be inflated from the XML before getPreferences runs. findPreference only
    // searches the attached hierarchy, so it would return null for every key otherwise.
    addPreferencesFromResource(R.xml.preferences);
    // The fields stay null until this call, so the getters below return null if they are used
    // before onCreate.
    getPreferences();
  }

  /**
   * Gets references to the various user interface objects in order to dynamically configure the interface based on
   * the state of the application as well as the user's selections.
   */
  private void getPreferences() {
    // Each key must match a key in R.xml.preferences, or the field is left null. A cast throws
    // ClassCastException if the XML declares another type for that key, for example a plain
    // Preference where a CheckBoxPreference is expected.
    m_pinSection = (PreferenceCategory) findPreference(PreferencesManager.PIN_CATEGORY);
    m_biometricSection = (PreferenceCategory) findPreference(PreferencesManager.BIOMETRIC_CATEGORY);
    m_pinLock = (CheckBoxPreference) findPreference(PreferencesManager.PIN_LOCK_PREF);
    // Button-style entries are kept as plain Preference with no cast, so any preference type under
    // these keys is accepted.
    m_changePin = findPreference(PreferencesManager.CHANGE_PIN_PREF);
    m_clearFaceData = findPreference(PreferencesManager.CLEAR_FACE_DATA);
    m_fingerprint = (CheckBoxPreference) findPreference(PreferencesManager.FINGERPRINT_LOCK_PREF);
    m_face = (CheckBoxPreference) findPreference(PreferencesManager.FACE_RECOGNITION_LOCK_PREF);
    m_fingerprintStatus = findPreference(PreferencesManager.FINGERPRINT_STATUS_PREF);
    // PreferencesManager parses this list's stored value with Integer.valueOf, so every entry
    // value in the XML must be a decimal integer string.
    m_autolockTime = (ListPreference) findPreference(PreferencesManager.PIN_AUTOLOCK_PREF);
    m_confirmActions = (CheckBoxPreference) findPreference(PreferencesManager.CONFIRM_ACTIONS_PREF);
    m_notifications = (CheckBoxPreference) findPreference(PreferencesManager.NOTIFICATIONS_PREF);
    // The no-choice value read back by PreferencesManager is the R.string.none text, so this
    // list's entry values should use the same string.
    m_defaultIdentity = (ListPreference) findPreference(PreferencesManager.DEFAULT_IDENTITY_PREF);
    m_notificationLed = (CheckBoxPreference) findPreference(PreferencesManager.NOTIFICATION_LED);
    m_notificationVibrate = (CheckBoxPreference) findPreference(PreferencesManager.NOTIFICATION_VIBRATE);
    m_notificationSound = (RingtonePreference) findPreference(PreferencesManager.NOTIFICATION_SOUND);
    m_sendLogs = findPreference(PreferencesManager.SEND_LOGS);
    m_clearLogs = findPreference(PreferencesManager.CLEAR_LOGS);
    // Checkbox and list changes are saved to the default SharedPreferences under these same keys.
    // That is where PreferencesManager reads them back.
    m_enableLogs = (CheckBoxPreference) findPreference(PreferencesManager.ENABLE_LOGS);
  }

  /**
   * @return the category that encompasses the PIN lock preferences.
   */
  public PreferenceCategory getPinCategory() {
    // The getters return the same objects shown on screen, so a caller that hides, disables or
    // relabels one changes the displayed preference directly.
    return m_pinSection;
  }

  /**
   * @return the category that encompasses the biometric preferences.
   */
  public PreferenceCategory getBiometricCategory() {
    return m_biometricSection;
  }

  /**
   * @return the preference that determines how long to wait before automatically locking.
   */
  public ListPreference getAutoLockTime() {
    return m_autolockTime;
  }

  /**
   * @return the preference that allows the user to choose their default identity.
   */
  public ListPreference getDefaultIdentity() {
    return m_defaultIdentity;
  }

  /**
   * @return the preference that tells the application to lock the app with a PIN.
   */
  public CheckBoxPreference getPinLock() {
    return m_pinLock;
  }

  /**
   * @return the preference that allows the user to choose whether fingerprint authentication will be enabled.
   */
  public CheckBoxPreference getFingerprint() {
    return m_fingerprint;
  }

  /**
   * @return the preference that allows the user to choose whether the application uses facial recognition as an authentication method.
   */
  public CheckBoxPreference getFacialRecognition() {
    return m_face;
  }

  /**
   * @return the preference that shows the user the current fingerprint status.
   */
  public Preference getFingerprintStatus() {
    return m_fingerprintStatus;
  }

  /**
   * @return the preference for confirming actions.
   */
  public CheckBoxPreference getConfirmActions() {
    return m_confirmActions;
  }

  /**
   * @return the preference that allows the user to turn notifications on or off.
   */
  public CheckBoxPreference getNotifications() {
    return m_notifications;
  }

  /**
   * @return the preference that turns the notification led on for compatible devices.
   */
  public CheckBoxPreference getNotificationLed() {
    return m_notificationLed;
  }

  /**
   * @return the preference that tells the application to use vibration for incoming notifications.
   */
  public CheckBoxPreference getNotificationVibrate() {
    return m_notificationVibrate;
  }

  /**
   * @return the preference that allows the user to turn logging on or off.
   */
  public CheckBoxPreference getEnableLogs() {
    return m_enableLogs;
  }

  /**
   * @return the setting for the notification sound.
   */
  public RingtonePreference getNotificationSound() {
    return m_notificationSound;
  }

  /**
   * Gets the button for sending the logs.
   */
  public Preference getSendLogs() {
    return m_sendLogs;
  }

  /**
   * Gets the button for clearing the log files.
   */
  public Preference getClearLogs() {
    return m_clearLogs;
  }

  /**
   * @return the button for clearing the facial recognition data.
   */
  public Preference getClearFaceData() {
    return m_clearFaceData;
  }

  /**
   * @return the preference that allows the user to change the PIN used to lock the application.
   */
  public Preference getChangePin() {
    return m_changePin;
  }

}
