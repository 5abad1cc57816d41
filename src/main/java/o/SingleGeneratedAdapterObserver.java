package o;

import android.util.Log;

/**
 * Reports a failed integrity check; returns normally, the caller decides what follows.
 */
public final class SingleGeneratedAdapterObserver {

    public static void IconCompatParcelizer(BestAvailableLocale failure) {
        Log.e("Integrity", String.valueOf(failure));
    }
}
