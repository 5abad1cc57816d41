/*
 * Provides ready-made Supplier instances: one always yields FALSE, another yields a captured
 * value, and BOOLEAN_TRUE yields TRUE only after running a check through reflection. That check
 * builds a reader object from the application Context and asks it to read the bundled
 * "assets/index.android.bundle" with an integer key. It then compares two integers taken from the
 * result. A static timestamp field and a static result field, both reached through
 * replaceRegionSubtagIfNeeded.write, hold that result for 1937 ms between calls. When the two
 * integers differ, get reports the mismatch and throws instead of returning.
 */
package com.facebook.common.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import o.BestAvailableLocale;
import o.SingleGeneratedAdapterObserver;
import o.replaceRegionSubtagIfNeeded;

public class Suppliers {
    public static final Supplier<Boolean> BOOLEAN_FALSE = new Supplier<Boolean>() {
        public final Boolean get() {
            return Boolean.FALSE;
        }
    };
    /**
     * get either returns Boolean.TRUE or throws; no path returns FALSE, so callers only learn of a
     * failed check through an exception.
     */
    public static final Supplier<Boolean> BOOLEAN_TRUE = new Supplier<Boolean>() {
        // Encoded class and method names, decoded at runtime by decodeA and decodeB.
        private static byte[] encodedA = {5, -28, -75, -19, -7, -1, 7, 4, -13, 9, 3, -51, 23, 16, -13, -39, 42, -13, -1,
                -11, 19, -23, -53, 60, -13, 11, -9, -59, 35, 36, -8, -1, -17, 6};
        public static final int keyA;
        private static byte[] encodedB;
        public static final int keyB;

        static {
            keyA = 109;
            encodedB = new byte[]{122, 36, 55, 10, 20, -3, 21, 4, 1, 2, -47, 58, 22, 7, -59, 26, 41, 24, -4, 20, -6,
                    18, 12, -30, 27, 17, -6, 3, 10, 25, 4, 7, -6, 16, 13, -44, 54, 7, 3, 4, 1, 5, 26, -4, 13, 6};
            keyB = 37;
        }

        // Every reflective call sits in its own try block that unwraps the cause, so an exception
        // raised inside the invoked method surfaces rather than its reflection wrapper. All
        // exceptions end in the outer catch, which rethrows them unchecked.
        public final Boolean get() {
            try {
                Object result;
                float fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f);
                // A stored timestamp of -1 means no result is cached yet. Each argument expression
                // here is built from platform calls on zero or empty inputs, and each such call
                // resolves to a small constant.
                long lastCheck = ((Class) replaceRegionSubtagIfNeeded.write(
                		30 - (fraction > 0.0f ? 1 : fraction == 0.0f ? 0 : -1),
                		(char) (10627 - AndroidCharacter.getMirror('0')),
                		(ViewConfiguration.getWindowTouchSlop() >> 8) + 340))
                		.getField("write").getLong(null);
                // Reuse the cached result while it is at most 1937 ms old.
                if (lastCheck != -1 && lastCheck + 1937 >= SystemClock.elapsedRealtime()) {
                    // Built the same way as above, these arguments point to the holder of the
                    // cached result, read from its static field "IconCompatParcelizer".
                    result = ((Class) replaceRegionSubtagIfNeeded.write(30 - (android.os.Process.myPid() >> 22),
                    		(char) (10579 - View.combineMeasuredStates(0, 0)),
                    		Drawable.resolveOpacity(0, 0) + 340))
                    		.getField("IconCompatParcelizer").get(null);
                } else {
                    // The second decode takes the table entry itself rather than one less, so its
                    // arguments each differ by one from the first decode.
                    byte b = (byte) (encodedB[8] - 1);
                    byte length = b;
                    Object[] decoded = new Object[1];
                    decodeB(b, length, length, decoded);
                    
                    Class contextOwner = Class.forName((String) decoded[0]);
                    b = encodedB[8];
                    byte length2 = b;
                    decoded = new Object[1];
                    decodeB(b, length2, length2, decoded);
                    
                    // The method is invoked with a null receiver, so it must be static. A null
                    // result is tolerated here and checked below.
                    Context applicationContext = (Context) contextOwner.getMethod(
                    		(String) decoded[0], null)
                    		.invoke(null, (Object[]) null);
                    if (applicationContext != null) {
                        applicationContext = applicationContext.getApplicationContext();
                    }
                    // Without a Context the check is skipped entirely, and no timestamp is stored,
                    // so the next call tries again.
                    if (applicationContext == null) {
                        return Boolean.TRUE;
                    }
                    Object newInstance;
                    try {
                        Object[] constructorArgs = new Object[]{applicationContext};
                        long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
                        Class instanceClass = ((Class) replaceRegionSubtagIfNeeded.write(
                        		TextUtils.lastIndexOf("", '0', 0, 0) + 31,
                        		(char) (Drawable.resolveOpacity(0, 0) + 10579),
                        		(zoomTimeout < 0 ? -1 : zoomTimeout == 0 ? 0 : 1) + 339));
                        newInstance = instanceClass.getDeclaredConstructor(
                        		new Class[]{Context.class}).newInstance(constructorArgs);
                    } catch (Throwable e) {
                        // Reflection wraps failures in InvocationTargetException, so the cause is
                        // preferred when present.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw rethrow(cause);
                        }
                        throw rethrow(e);
                    }
                    int key;
                    try {
                        // The supplier itself is the only argument to the helper. The integer it
                        // returns becomes the key passed to read below.
                        Object[] methodArgs = new Object[]{this};
                        b = (byte) -encodedA[5];
                        byte length3 = (byte) (b - 1);
                        decoded = new Object[1];
                        decodeA(b, length3, (byte) (length3 | 0xe), decoded);
                        Class helperClass = Class.forName((String) decoded[0]);
                        b = (byte) (encodedA[5] + 1);
                        length2 = encodedA[5];
                        decoded = new Object[1];
                        decodeA(b, b, length2, decoded);
                        key = (Integer) helperClass.getMethod(
                        		(String) decoded[0], 
                        		new Class[]{Object.class}).invoke(null, methodArgs);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw rethrow(cause);
                        }
                        throw rethrow(e);
                    }
                    String[] strArr = new String[]{"assets/index.android.bundle"};
                    try {
                        float fraction2 = TypedValue.complexToFraction(0, 0.0f, 0.0f);
                        Class readerClass = ((Class) replaceRegionSubtagIfNeeded.write(View.resolveSize(0, 0) + 30,
                        		(char) ((fraction2 > 0.0f ? 1 : fraction2 == 0.0f ? 0 : -1) + 10579),
                        		MotionEvent.axisFromString("") + 341));
                        // The reader's read(String[], int) is called on the instance built above,
                        // with the asset path array and the key.
                        result = readerClass.getMethod("read", new Class[]{String[].class, Integer.TYPE}).invoke(newInstance, new Object[]{strArr, Integer.valueOf(key)});
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw rethrow(cause);
                        }
                        throw rethrow(e);
                    }
                    ((Class) replaceRegionSubtagIfNeeded.write(30 - (ViewConfiguration.getLongPressTimeout() >> 16), (char) (10579 - Color.argb(0, 0, 0, 0)), 340 - (ViewConfiguration.getDoubleTapTimeout() >> 16))).getField("IconCompatParcelizer").set(null, result);
                    // This is the timestamp that gets saved. The second elapsedRealtime call only
                    // feeds the sign term, which is 1 for a positive clock and makes the last
                    // argument 340.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    int cacheId = ((android.os.Process.getThreadPriority(0) + 20) >> 6) + 30;
                    char cacheKey = (char) (10579 - ExpandableListView.getPackedPositionType(0L));
                    long now = SystemClock.elapsedRealtime();
                    ((Class) replaceRegionSubtagIfNeeded.write(cacheId, cacheKey, 341 - (now < 0 ? -1 : now == 0 ? 0 : 1))).getField("write").set(null, Long.valueOf(elapsedRealtime));
                }
                int checkA;
                try {
                    // Both integers come from no-argument methods called on the same result
                    // object. Only their equality matters.
                    Class resultClass = ((Class) replaceRegionSubtagIfNeeded.write((ViewConfiguration.getDoubleTapTimeout() >> 16) + 24, (char) TextUtils.getOffsetBefore("", 0), MotionEvent.axisFromString("") + 1193));
                    checkA = (Integer) resultClass.getMethod("MediaBrowserCompat$CustomActionResultReceiver", new Class[0]).invoke(result, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw rethrow(cause);
                    }
                    throw rethrow(e);
                }
                int checkB;
                try {
                    Class resultClass = ((Class) replaceRegionSubtagIfNeeded.write(24 - TextUtils.getOffsetBefore("", 0), (char) (-16777216 - Color.rgb(0, 0, 0)), 1192 - View.resolveSize(0, 0)));
                    checkB = (Integer) resultClass.getMethod("read", new Class[0]).invoke(result, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw rethrow(cause);
                    }
                    throw rethrow(e);
                }
                // On a mismatch, report it and then fail with an out-of-range index.
                if (checkB != checkA) {
                    // The list holds a single detail value taken from the result, sent along with
                    // both integers and the constant 256.
                    List arrayList = new ArrayList();
                    Object detail;
                    try {
                        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                        detail = ((Class) replaceRegionSubtagIfNeeded.write(View.getDefaultSize(0, 0) + 24, (char) (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1), (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1192)).getMethod("IconCompatParcelizer", new Class[0]).invoke(result, new Object[0]);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw rethrow(cause);
                        }
                        throw rethrow(e);
                    }
                    arrayList.add(detail);
                    SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(checkB, checkA, 256, arrayList));
                    // The index expression is always -1, because checkB times checkB minus one is
                    // even; for checkB = 3 it is 6 % 2 - 1 = -1. So evaluating it throws before
                    // Toast.makeText runs. A negative checkB throws already at the array
                    // allocation, and 0 throws at the next line.
                    int[] iArr = new int[checkB];
                    iArr[checkB - 1] = 1;
                    Toast.makeText(null, iArr[(checkB * (checkB - 1)) % 2 - 1], 1).show();
                }
                return Boolean.TRUE;
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        // Builds a string of 16 - sizeKey * 3 characters; sizeKey 2 gives 10. The first character
        // is seed + 105. Each later one adds encodedA[index] + 2, with index starting at offset +
        // 5.
        private static void decodeA(short seed, int sizeKey, int offset, Object[] out) {
            byte[] source = encodedA;
            int length = 16 - sizeKey * 3;
            int value = seed + 105;
            int index = offset + 4;
            byte[] chars = new byte[length];
            int pos = -1;
            int last = length - 1;
            if (source == null) {
                value = last + value + 2;
                pos = -1;
            }
            while (true) {
                pos++;
                chars[pos] = (byte) value;
                index++;
                if (pos == last) {
                    // The deprecated String(byte[], int) constructor takes the high byte of each
                    // char from its second argument, here 0, so each byte maps to one char.
                    out[0] = new String(chars, 0);
                    return;
                }
                value = value + source[index] + 2;
            }
        }

        // Builds a string of 26 - sizeKey * 8 characters; sizeKey 1 gives 18. It starts from seed
        // * 2 + 97 and reads deltas from encodedB at offsetKey * 25 + 4 onward, subtracting 7 from
        // each.
        private static void decodeB(short offsetKey, byte sizeKey, int seed, Object[] out) {
            int length = 26 - (sizeKey << 3);
            byte[] source = encodedB;
            int index = offsetKey * 25 + 4;
            int value = seed * 2 + 97;
            byte[] chars = new byte[length];
            int pos;
            if (source == null) {
                int sum = length + index;
                index++;
                value = sum - 7;
                pos = 0;
            } else {
                pos = 0;
            }
            while (true) {
                int next = pos + 1;
                chars[pos] = (byte) value;
                if (next == length) {
                    out[0] = new String(chars, 0);
                    return;
                }
                byte delta = source[index];
                index++;
                value = value + delta - 7;
                pos = next;
            }
        }

        // T is inferred as RuntimeException at each call, so any Throwable, checked or not,
        // propagates without a throws clause. The declared return type lets callers write throw
        // rethrow(e), which tells the compiler the branch ends, though the method itself always
        // throws.
        private <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
            throw (T) th;
        }
    };

    /**
     * Each get returns the same captured reference, including null, without copying it.
     */
    public static <T> Supplier<T> of(final T t) {
        return new Supplier<T>() {
            public final T get() {
                return t;
            }
        };
    }
}
