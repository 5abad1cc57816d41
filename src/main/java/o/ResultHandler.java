package o;

import android.util.Log;

/**
 * Reports a failed integrity check (fphiwidgetcore.ExtractParams); returns normally.
 */
public final class ResultHandler {

    public static void IconCompatParcelizer(DetectionState failure) {
        Log.e("Integrity", String.valueOf(failure));
    }
}
