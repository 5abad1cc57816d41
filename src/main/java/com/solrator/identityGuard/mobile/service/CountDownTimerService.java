/*
 * Runs a 30-second countdown, started by an intent whose action is "Face" or "Fingerprint", that
 * writes a per-second lock message into default shared preferences under the matching status key
 * and clears that key when the countdown ends. Each onStartCommand builds a new CountDownTimer and
 * keeps it in countDownTimer, which onTaskRemoved and onDestroy cancel before calling its onFinish
 * to blank the status. The service is never bound and returns START_NOT_STICKY.
 */
package com.solrator.identityGuard.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.R;

public class CountDownTimerService extends Service {
    CountDownTimer countDownTimer;
    private static final String TAG = "LockCountDownTimerService";

    public CountDownTimerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        LogDelegate.logInfo(TAG, "Countdown Timer Service invoked by:" + intent.getAction());
        // 30000 ms in total, ticking every 1000 ms; e.g. with 12000 ms left, onTick writes the
        // countdown string formatted with 12.
        countDownTimer = new CountDownTimer(30000L, 1000) {
            // The editor is taken once per timer and reused by every tick and by the finish call.
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

            public void onTick(long millisUntilFinished) {
                // Any other action writes nothing, though the editor is still applied.
                if (intent.getAction().equals("Face")) {
                    prefs.putString("pref_key_face_status", getString(R.string.face_locked_countdown,
                            millisUntilFinished / 1000));
                } else if (intent.getAction().equals("Fingerprint")) {
                    prefs.putString("pref_key_fingerprint_status", getString(R.string.fingerprint_locked_countdown, millisUntilFinished / 1000));
                }
                prefs.apply();
            }

            public void onFinish() {
                if (intent.getAction().equals("Face")) {
                    prefs.putString("pref_key_face_status", "");
                } else if (intent.getAction().equals("Fingerprint")) {
                    prefs.putString("pref_key_fingerprint_status", "");
                }
                prefs.apply();
                // Stops with this start id, so a later start request keeps the service running.
                stopSelf(startId);
            }
        }.start();

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogDelegate.logError(TAG, "onTaskRemoved:CountDown timer service forced to stop");
        // onFinish is called directly because a cancelled CountDownTimer does not call it, and the
        // status key still has to be emptied.
        countDownTimer.cancel();
        countDownTimer.onFinish();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        LogDelegate.logError(TAG, "onDestroy: CountDown timer service destroy");
        super.onDestroy();
        countDownTimer.cancel();
        countDownTimer.onFinish();
        stopSelf();
    }
}
