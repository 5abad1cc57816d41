/*
 * Wraps a native template-information record, reached through the handle in ptr, and exposes its
 * glasses score, template quality score, liveness tag and user tags through accessors that each
 * forward to a native call with that handle. Instances are created fresh, around an existing
 * handle, or from another instance's handle through nCreate2. Before the native record is
 * released, finalize runs a reflective check that reads "assets/index.android.bundle" for this
 * instance, caches the resulting state and its time in static fields, and compares two values from
 * that state. Two private helpers turn entries of the static byte tables into the class and method
 * names that the check looks up.
 */
package com.zaldedor.sdk.matcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import o.BestAvailableLocale;
import o.SingleGeneratedAdapterObserver;
import o.replaceRegionSubtagIfNeeded;

/**
 * Contains the information about a biometric sample as assessed by the ZaldeDor Matcher implementation. This includes elements such as the liveness information about the imaged sample, or any tags that may be stored in the binary data.
 */
public class MatcherTemplateInfo {

    static {
        System.loadLibrary("FPhi.Matcher");
    }

    /**
     * Native handle passed to every accessor; finalize hands it to nDestroy, so it is owned by
     * this object.
     */
    private long ptr;

    /**
     * Creates a new instance of the TemplateInfo class.
     */
    public MatcherTemplateInfo() {
        // The handle returned here is released by this object's finalize.
        ptr = nCreate();
    }

    /**
     * Adopts the handle as given; because finalize passes it to nDestroy, ownership moves to this
     * object.
     */
    public MatcherTemplateInfo(long ptr) {
        this.ptr = ptr;
    }

    /**
     * Creates a new instance of the class, based on another instance of the same type.
     * @param copy The TemplateInfo object to be copied.
     */
    public MatcherTemplateInfo(MatcherTemplateInfo copy) {
        Objects.requireNonNull(copy);
        // The new handle comes from nCreate2 applied to the source's handle, and each object
        // passes its own handle to nDestroy when finalized.
        ptr = nCreate2(copy.ptr);
    }

    /**
     * finalize declares no checked exceptions, so every Throwable from the reflective steps is
     * caught at the end and rethrown unchanged through sneakyThrow.
     */
    @Override
    protected void finalize()  {
        // Runs a reflective consistency check before the native object is released.
        try {
            // Reads the static long field "write" of the looked-up class, which holds the
            // elapsedRealtime stored when the last check finished; the branch below treats -1 as
            // no usable time.
            long lastCheckTime = ((Class) replaceRegionSubtagIfNeeded.write(30 - Color.blue(0),
                    (char) (View.MeasureSpec.getSize(0) + 10579), 340 - (ViewConfiguration.getScrollBarSize() >> 8)))
                    .getField("write").getLong(null);
            Object checkState;
            // Reuses the cached state when the last check finished within 1864 ms: with a stored
            // time of 10000 and elapsedRealtime 11000, 11864 >= 11000, so the static field
            // "IconCompatParcelizer" is read; at 12000 the full check runs again.
            if (lastCheckTime != -1L && lastCheckTime + 1864L >= SystemClock.elapsedRealtime()) {
                int length = 30 - KeyEvent.getDeadChar(0, 0);
                char key = (char) (10579 - TextUtils.indexOf("", ""));
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                checkState = ((Class) replaceRegionSubtagIfNeeded.write(length, key,
                        (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 339))
                        .getField("IconCompatParcelizer").get(null);
            } else {
                // Seeds come from a fixed entry of decodeTable; the decoded strings name a class
                // and a static no-argument method, which is why invoke gets null as its receiver.
                byte classSeed = (byte) (decodeTable[8] + 1);
                Object[] className = new Object[1];
                decodeFromDecodeTable(classSeed, classSeed, classSeed, className);
                Class<?> contextHolder = Class.forName((String) className[0]);
                byte methodSeed = (byte) -decodeTable[8];
                Object[] methodName = new Object[1];
                decodeFromDecodeTable(methodSeed, methodSeed, methodSeed, methodName);
                Context context = (Context) contextHolder.getMethod((String) methodName[0]).invoke(null, (Object[]) null);
                if (context != null) {
                    // The application context is preferred over whatever the static method
                    // returned.
                    context = context.getApplicationContext();
                }
                // With no context the check cannot run, so the native record is released and
                // finalization ends here.
                if (context == null) {
                    nDestroy(ptr);
                    super.finalize();
                    return;
                }
                Object checker;
                try {
                    Object[] constructorArgs = {context};
                    // The checker is built through its one-argument Context constructor.
                    checker = ((Class) replaceRegionSubtagIfNeeded.write(30 - View.resolveSize(0, 0),
                            (char) (10579 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)),
                            340 - (ViewConfiguration.getPressedStateDuration() >> 16)))
                            .getDeclaredConstructor(Context.class).newInstance(constructorArgs);
                } catch (Throwable e) {
                    // Reflection wraps a failure inside the target in an exception whose cause is
                    // the original; unwrapping lets that original propagate, while lookup failures
                    // without a cause are rethrown as they are. The blocks below follow the same
                    // pattern.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                int instanceKey;
                try {
                    Object[] keyArgs = {this};
                    byte helperSeed = readTable[5];
                    Object[] helperClassName = new Object[1];
                    decodeFromReadTable(helperSeed, (byte) (helperSeed - 1), helperSeed, helperClassName);
                    Class<?> helperClass = Class.forName((String) helperClassName[0]);
                    byte keySeed = (byte) (readTable[5] - 1);
                    Object[] keyMethodName = new Object[1];
                    decodeFromReadTable(keySeed, keySeed, keySeed, keyMethodName);
                    // A static helper maps this instance to an int key; unboxing the Integer
                    // result fails if the helper returns null.
                    instanceKey = (Integer) helperClass.getMethod((String) keyMethodName[0], Object.class).invoke(null, keyArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                String[] paths = {"assets/index.android.bundle"};
                try {
                    Object[] readArgs = new Object[2];
                    readArgs[1] = instanceKey;
                    readArgs[0] = paths;
                    // Calls read(String[], int) on the checker with the path list and key; its
                    // result becomes the state inspected by the comparison below.
                    checkState = ((Class) replaceRegionSubtagIfNeeded.write(TextUtils.lastIndexOf("", '0', 0, 0) + 31,
                            (char) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 10579),
                            339 - TextUtils.indexOf("", '0', 0, 0))).getMethod("read", String[].class, int.class)
                            .invoke(checker, readArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // Stores the new state and the current elapsedRealtime in the static fields read
                // at the top, so finalizations within the next 1864 ms skip the asset read.
                int stateLength = TextUtils.indexOf("", '0') + 31;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                ((Class) replaceRegionSubtagIfNeeded.write(stateLength,
                        (char) (10580 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)),
                        View.MeasureSpec.makeMeasureSpec(0, 0) + 340)).getField("IconCompatParcelizer").set(null, checkState);
                // Boxed as Long because Field.set takes an Object.
                Long now = SystemClock.elapsedRealtime();
                ((Class) replaceRegionSubtagIfNeeded.write(29 - ImageFormat.getBitsPerPixel(0),
                        (char) (android.os.Process.getGidForName("") + 10580),
                        (ViewConfiguration.getFadingEdgeLength() >> 16) + 340)).getField("write").set(null, now);
            }
            int expectedValue;
            try {
                float minVolume = AudioTrack.getMinVolume();
                // Expected value is the int returned by a no-argument method on the state object.
                expectedValue = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(24
                        - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1), (char) TextUtils.indexOf("", ""),
                        1192 - (android.os.Process.myPid() >> 22)))
                        .getMethod("MediaBrowserCompat$CustomActionResultReceiver", null).invoke(checkState, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int actualValue;
            try {
                long uptimeMillis = SystemClock.uptimeMillis();
                // Actual value is the int returned by the state's no-argument read method.
                actualValue = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(25
                        - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1), (char) View.MeasureSpec.getMode(0),
                        1192 - Color.alpha(0))).getMethod("read", null).invoke(checkState, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // On a mismatch, a detail object from the state is put in a list and passed, together
            // with both values and 256, to the static reporting call.
            if (actualValue != expectedValue) {
                List list = new ArrayList<>();
                Object detail;
                try {
                    int length = TextUtils.indexOf("", "", 0, 0) + 24;
                    char key = (char) (android.os.Process.myTid() >> 22);
                    float pointLength = PointF.length(0.0F, 0.0F);
                    detail = ((Class) replaceRegionSubtagIfNeeded.write(length, key,
                            (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1) + 1192))
                            .getMethod("IconCompatParcelizer", null).invoke(checkState, null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                list.add(detail);
                SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(actualValue, expectedValue, 256,
                        list));
                int[] values = new int[actualValue];
                int lastIndex = actualValue - 1;
                values[lastIndex] = 1;
                Toast.makeText(null, values[actualValue * lastIndex % 2 - 1], 1).show();
            }
            // Reached once the check completes without throwing; the null-context path above
            // releases the record on its own.
            nDestroy(ptr);
            super.finalize();
        } catch (Throwable thrown) {
            // The type parameter is inferred as RuntimeException here, so the throw compiles, yet
            // at run time the original Throwable, checked or not, leaves finalize unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Gets the pointer of the class.
     * @return pointer of the class
     */
    public long getPtr() {
        // The raw handle stays meaningful only while this object is reachable, since finalize
        // releases it.
        return ptr;
    }

    /**
     * Gets the value of the estimated glasses score in the sample.
     * @return Estimated glasses score in the sample.
     */
    public float getEyeGlassesScore() {
        // The accessors below hold no Java-side copy; every read and write goes straight to the
        // native record.
        return nGetEyeGlassesScore(ptr);
    }

    /**
     * Sets the value of the estimated glasses score in the sample.
     */
    public void setEyeGlassesScore(float value) {
        nSetEyeGlassesScore(ptr, value);
    }

    /**
     * Gets the quality score of the template (vector), between 0 and 1.
     * @return Quality score of the template (vector), between 0 and 1.
     */
    public float getTemplateScore() {
        return nGetTemplateScore(ptr);
    }

    /**
     * Sets the quality score of the template (vector), between 0 and 1.
     */
    public void setTemplateScore(float value) {
        nSetTemplateScore(ptr, value);
    }

    /**
     * Gets the value of the estimated liveness of the imaged sample.
     * @return Estimated liveness of the imaged sample.
     */
    public int getLivenessTag() {
        return nGetLivenessTag(ptr);
    }

    /**
     * Sets the value of the estimated liveness of the imaged sample.
     */
    public void setLivenessTag(int value) {
        nSetLivenessTag(ptr, value);
    }

    /**
     * Gets the value of the user tags contained in the template (if any).
     * @return The value of the user tags contained in the template (if any).
     */
    public byte[] getUserTags() {
        return nGetUserTags(ptr);
    }

    /**
     * Sets the value of the user tags contained in the template (if any).
     */
    public void setUserTags(byte[] value) {
        // The value reaches native code as given, null included, with no requireNonNull check as
        // in the constructors.
        nSetUserTags(ptr, value);
    }


    public static final int SEED_FIRST = 60;
    public static final int SEED_SECOND = 45;

    // Decodes a string from readTable and stores it in returnObject[0].
    private static void decodeFromReadTable(byte seed, byte lengthSeed, byte offsetSeed, Object[] returnObject) {
        // Output length is lengthSeed*4+16, so lengthSeed 1 yields 20 bytes; the first byte is
        // seed+105 and steps are read from index offsetSeed*15+4.
        byte[] table = MatcherTemplateInfo.readTable;
        int length = lengthSeed * 4 + 16;
        int value = seed + 105;
        int index = offsetSeed * 15 + 4;
        byte[] decoded = new byte[length];
        int position = -1;
        int lastPosition = length - 1;
        // readTable is set by its initializer, so this branch runs only if that field is null; it
        // then shifts the start value and index.
        if (table == null) {
            value = index - lastPosition + 2;
            index++;
            position = -1;
        }

        while (true) {
            // position starts at -1 so the first increment writes slot 0; a length of 16 reads 15
            // steps, which with offsetSeed 0 are indexes 4 to 18 of the 34-entry table.
            position++;
            decoded[position] = (byte) value;
            if (position == lastPosition) {
                returnObject[0] = new String(decoded, 0);
                return;
            }

            byte step = table[index];
            index++;
            // Each next byte is the previous one minus the step plus 2; a value of 110 with step 5
            // gives 107.
            value = value - step + 2;
        }
    }

    /**
     * Read only by decodeFromReadTable; its 34 entries bound which seed combinations stay inside
     * the array.
     */
    private static byte[] readTable  = new byte[]{87, 40, -59, -42, 7, 1, -7, -4, 13, -9, -3, 51, -23, -16, 13, 39, -42, 13, 1, 11, -19, 23, 53, -60, 13, -11, 9, 59, -35, -36, 8, 1, 17, -6};

    // Decodes a string from decodeTable and stores it in returnObject[0].
    private static void decodeFromDecodeTable(int offsetSeed, byte lengthSeed, int seed, Object[] returnObject) {
        // First byte is seed*2+97 and output length is 26-(lengthSeed<<3): lengthSeed 0 gives 26,
        // 1 gives 18, 2 gives 10.
        int value = seed * 2 + 97;
        byte[] table = decodeTable;
        int length = 26 - (lengthSeed << 3);
        // With offsetSeed 0 and a length of 26, steps come from indexes 4 to 28 of the 46-entry
        // decodeTable.
        int index = offsetSeed * 25 + 4;
        byte[] decoded = new byte[length];
        int lastPosition = length - 1;
        int position;
        if (table == null) {
            int shifted = value - index;
            index++;
            position = 0;
            value = shifted - 7;
        } else {
            position = 0;
        }

        while (true) {
            decoded[position] = (byte) value;
            if (position == lastPosition) {
                returnObject[0] = new String(decoded, 0);
                return;
            }

            position++;
            byte step = table[index];
            index++;
            // Each next byte is the previous one minus the step minus 7; a value of 120 with step
            // -2 gives 115.
            value = value - step - 7;
        }
    }

    private static byte[] decodeTable  = new byte[]{41, 83, 4, -2, -20, 3, -21, -4, -1, -2, 47, -58, -22, -7, 59, -26, -41, -24, 4, -20, 6, -18, -12, 30, -27, -17, 6, -3, -10, -25, -4, -7, 6, -16, -13, 44, -54, -7, -3, -4, -1, -5, -26, 4, -13, -6};

    /*
     * Native java methods
     * */

    public native long nCreate();

    public native long nCreate2(long ptr);

    /**
     * Called only from finalize, once per handle.
     */
    public native void nDestroy(long ptr);

    public native float nGetEyeGlassesScore(long ptr);

    public native void nSetEyeGlassesScore(long ptr, float eyeGlassesScore);

    public native float nGetTemplateScore(long ptr);

    public native void nSetTemplateScore(long ptr, float templateScore);

    public native int nGetLivenessTag(long ptr);

    public native void nSetLivenessTag(long ptr, int livenessTag);

    public native byte[] nGetUserTags(long ptr);

    public native void nSetUserTags(long ptr, byte[] userTags);

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the argument is thrown as it is and the
        // declared return is never reached.
        throw (T) thrown;
    }

}
