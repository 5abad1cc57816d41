/*
 * Forwards the lifecycle of an Android Service to a setGestureDetector delegate that is created on
 * first use, and exposes the reportSubmit hooks that send intents to AppMeasurementReceiver and
 * stop requests to stopSelfResult. attachBaseContext, getApplicationContext, getBaseContext and
 * getResources each run a reflective check before they return. Each check either reuses an object
 * cached in static fields of a class returned by replaceRegionSubtagIfNeeded.write, or rebuilds it
 * from an int that a static method, named through unpackName, computes from this service; it then
 * compares two ints that the object returns. When the ints differ, a BestAvailableLocale holding
 * both, plus six further values, goes to SingleGeneratedAdapterObserver.IconCompatParcelizer.
 * attachBaseContext also runs a second, similar check on an object built from the application
 * context, and every throwable from these chains leaves through rethrow unchanged.
 */
package com.google.android.gms.measurement;

import android.app.Service;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import o.BestAvailableLocale;
import o.SingleGeneratedAdapterObserver;
import o.replaceRegionSubtagIfNeeded;
import o.reportSubmit;
import o.setGestureDetector;

/**
 * Implements reportSubmit, whose three methods follow; every lifecycle callback builds the
 * setGestureDetector delegate with this service as its constructor argument before forwarding to
 * it.
 */
public final class AppMeasurementService extends Service implements reportSubmit {
    /**
     * Assigned 125 in the static initializer rather than inline, so it is not a compile-time
     * constant: classes that read it fetch the value at run time instead of copying 125 into their
     * own code.
     */
    public static final int MediaBrowserCompat$CustomActionResultReceiver;
    /**
     * Read only by unpackName and by the name-building steps in the check blocks, which also use
     * entries 5 and 8 as offsets, lengths and seeds. Editing any entry therefore changes every
     * name those steps produce, and with it the class and method that the reflective lookups ask
     * for.
     */
    private static byte[] ENCODED_NAMES = {31, -106, 12, -50, 7, 1, -7, -4, 13, -9, -3, 51, -23, -16, 13, 39, -42, 13, 1, 11, -19, 23, 53, -60, 13, -11, 9, 59, -35, -36, 8, 1, 17, -6};
    /**
     * Built lazily by whichever callback runs first. Every callback repeats the null check, so
     * none depends on another having run, and the field is never reset, so one delegate serves the
     * whole life of the service.
     */
    private setGestureDetector delegate;

    static {
        MediaBrowserCompat$CustomActionResultReceiver = 125;
    }

    /**
     * Handles an intent passed back through reportSubmit by handing it to the static
     * AppMeasurementReceiver.RemoteActionCompatParcelizer; the service keeps no state of its own
     * for it.
     */
    @Override // o.reportSubmit
    public final void MediaBrowserCompat$CustomActionResultReceiver(Intent intent) {
        AppMeasurementReceiver.RemoteActionCompatParcelizer(intent);
    }

    /**
     * Delegates to Service.stopSelfResult, which stops the service only when i equals the start id
     * of the most recent onStartCommand call. A caller finishing an older start request gets false
     * back, and the service keeps running.
     */
    @Override // o.reportSubmit
    public final boolean RemoteActionCompatParcelizer(int i) {
        return stopSelfResult(i);
    }

    /**
     * A plain Service has no job to finish, so this reportSubmit method throws
     * UnsupportedOperationException on every call, whatever the parameters or the flag.
     */
    @Override // o.reportSubmit
    public final void write(JobParameters jobParameters, boolean z) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the binder that the delegate's IconCompatParcelizer produces for the intent. Android
     * calls onCreate before onBind, so the null check here normally finds the delegate already
     * built.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        if (this.delegate == null) {
            this.delegate = new setGestureDetector(this);
        }
        return this.delegate.IconCompatParcelizer(intent);
    }

    @Override
    public final void onCreate() {
        // super.onCreate runs first, so the Service base class is set up before the delegate
        // starts its own work through IconCompatParcelizer().
        super.onCreate();
        if (this.delegate == null) {
            this.delegate = new setGestureDetector(this);
        }
        this.delegate.IconCompatParcelizer();
    }

    @Override
    public final void onDestroy() {
        if (this.delegate == null) {
            this.delegate = new setGestureDetector(this);
        }
        // The delegate's teardown runs before super.onDestroy, so it still sees a live service;
        // swapping the two calls would run it only after the base class had finished.
        this.delegate.RemoteActionCompatParcelizer();
        super.onDestroy();
    }

    @Override
    public final void onRebind(Intent intent) {
        if (this.delegate == null) {
            this.delegate = new setGestureDetector(this);
        }
        // Rebinding clients reach the delegate through the one-argument
        // RemoteActionCompatParcelizer; Android calls onRebind only after onUnbind has returned
        // true, which this class always does.
        this.delegate.RemoteActionCompatParcelizer(intent);
    }

    @Override
    public final int onStartCommand(Intent intent, int i, int i2) {
        if (this.delegate == null) {
            this.delegate = new setGestureDetector(this);
        }
        // The flags i and the start id i2 are passed to the delegate unchanged; the return value
        // does not depend on what the delegate does with them.
        this.delegate.write(intent, i, i2);
        // 2 is Service.START_NOT_STICKY: if the process is killed after this call, Android does
        // not recreate the service until a new start request arrives.
        return 2;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        if (this.delegate == null) {
            this.delegate = new setGestureDetector(this);
        }
        this.delegate.MediaBrowserCompat$CustomActionResultReceiver(intent);
        // Returning true asks Android to call onRebind, rather than onBind, when new clients bind
        // after all earlier ones have unbound.
        return true;
    }

    // Decodes a name from ENCODED_NAMES into out[0].
    private static void unpackName(short offset, short lengthParam, int seed, Object[] out) {
        // The output is 16 - 2 * lengthParam bytes long. The first byte is 106 - seed, and each
        // later byte is the previous value minus the next table entry plus 2. For example,
        // lengthParam 5 and seed 6 give six bytes starting at 100, and a next entry of 3 makes the
        // second byte 100 - 3 + 2 = 99.
        byte[] encoded = ENCODED_NAMES;
        int value = 106 - seed;
        // lengthParam must stay below 8. At 8 the length is 0, and the first store into decoded
        // fails with an index error; above 8 the array size is negative.
        int length = 16 - lengthParam * 2;
        // index starts at offset + 4 and is incremented before each store, so the first table
        // entry read is at offset + 5. Output byte k then uses entry offset + 4 + k. An offset too
        // close to either end of the table raises ArrayIndexOutOfBoundsException.
        int index = offset + 4;
        byte[] decoded = new byte[length];
        int position;
        if (encoded == null) {
            position = 0;
            value = length - value + 2;
        } else {
            position = 0;
        }
        while (true) {
            int next = position + 1;
            index++;
            // The cast keeps only the low 8 bits, so value may run outside the byte range during
            // the loop; only the stored byte wraps.
            decoded[position] = (byte) value;
            if (next == length) {
                // String(byte[], int hibyte) with hibyte 0 maps each byte to the char with the
                // same unsigned value, 0 to 255, without any charset lookup.
                out[0] = new String(decoded, 0);
                return;
            }
            // The table is read only after the length test, so a name of n bytes consumes exactly
            // n - 1 entries and never reads past the ones it needs.
            byte delta = encoded[index];
            position = next;
            value = value - delta + 2;
        }
    }

    /**
     * After attaching the context, runs two checks in sequence. The first gets a checker object,
     * cached for 1909 ms, and reports when its IconCompatParcelizer and read values differ. The
     * second gets a signer object built from the application context, cached for 1982 ms, and
     * reports when its two int methods differ. A throwable from any step escapes through rethrow,
     * so attaching fails outright instead of carrying on with a partial check.
     */
    @Override
    public final void attachBaseContext(Context context) {
        try {
            // Runs before any check, so even when a later step throws, the service is left with
            // its base context attached.
            super.attachBaseContext(context);
            // Boxed once and reused as the int argument that follows the hash in both static write
            // invocations of this method.
            Integer zero = 0;
            // Reads the time of the last checker build from a static long field; -1 means none has
            // been stored. Every argument to replaceRegionSubtagIfNeeded.write is a platform call
            // on a fixed input plus an offset. Color.green(0) is 0, getPackedPositionChild(0L) is
            // -1 and makeMeasureSpec(0, 0) is 0, so this call is write(3, (char) 0, 370).
            long lastCheck = ((Class) replaceRegionSubtagIfNeeded.write(Color.green(0) + 3,
                    (char) (ExpandableListView.getPackedPositionChild(0L) + 1),
                    View.MeasureSpec.makeMeasureSpec(0, 0) + 370))
                    .getField("MediaBrowserCompat$CustomActionResultReceiver").getLong(null);
            // Reuse lasts 1909 ms: a build stamped at 10000 ms of elapsedRealtime is reused
            // through 11909 and rebuilt from 11910 on. elapsedRealtime counts from boot, including
            // deep sleep, so changes to the wall clock neither stretch nor shorten the window.
            Object checker;
            // A recent check result is reused instead of being computed again.
            if (lastCheck != -1L && lastCheck + 1909L >= SystemClock.elapsedRealtime()) {
                // On a cache hit the stored object is read from the static field "read", which
                // skips the hash and the write call entirely.
                checker = ((Class) replaceRegionSubtagIfNeeded.write(Color.red(0) + 3, (char) TextUtils.indexOf("", ""),
                        (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 370)).getField("read").get(null);
            } else {
                int hash;
                try {
                    Object[] hashArgs = {this};
                    // The class and method names come from unpackName, with offsets, lengths and
                    // seeds that are themselves table entries. The method is found with
                    // getMethod(name, Object.class) and invoked with a null target, so it must be
                    // public and static and accept one Object, here this service.
                    byte nameOffset = (byte) (ENCODED_NAMES[8] + 1);
                    byte nameLength = (byte) (ENCODED_NAMES[5] - 1);
                    Object[] className = new Object[1];
                    unpackName(nameOffset, nameLength, (byte) nameLength, className);
                    Class<?> hashClass = Class.forName((String) className[0]);
                    byte methodOffset = (byte) -ENCODED_NAMES[5];
                    byte methodSeed = (byte) ENCODED_NAMES[5];
                    Object[] methodName = new Object[1];
                    unpackName(methodOffset, (byte) (methodOffset + 1), methodSeed, methodName);
                    // The result is unboxed from Integer: a non-Integer result throws
                    // ClassCastException, and a null result throws NullPointerException.
                    hash = (Integer) hashClass.getMethod((String) methodName[0], Object.class).invoke(null, hashArgs);
                } catch (Throwable e) {
                    // Reflection wraps exceptions thrown inside the called method in
                    // InvocationTargetException. Rethrowing the cause surfaces the original
                    // exception, while a throwable with no cause is rethrown as it is. Both then
                    // reach the outer catch.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                try {
                    // The static write(int, int) receives the hash first and 0 second, and its
                    // result becomes checker, the target of every later reflective call in this
                    // method.
                    Object[] writeArgs = new Object[2];
                    writeArgs[1] = zero;
                    writeArgs[0] = hash;
                    // Only the signs of these platform values reach the arguments.
                    // getPackedPositionForGroup(0) is 0, which makes the first argument 3, and the
                    // positive zoom-controls timeout makes the char 1 - 1 = 0.
                    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    checker = ((Class) replaceRegionSubtagIfNeeded.write((packedPositionForGroup < 0L ? -1
                            : packedPositionForGroup == 0L ? 0 : 1) + 3,
                            (char) (1 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)),
                            370 - (ViewConfiguration.getTouchSlop() >> 8))).getMethod("write", int.class, int.class)
                            .invoke(null, writeArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // The new checker is stored into "read" before the timestamp is written. In
                // sequential use, a caller that finds a fresh timestamp therefore also finds the
                // checker built with it. The positive maximum volume is subtracted from 4 to give
                // 3.
                float maxVolume = AudioTrack.getMaxVolume();
                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                ((Class) replaceRegionSubtagIfNeeded.write(4 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                        (char) ((globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 1),
                        View.combineMeasuredStates(0, 0) + 370)).getField("read").set(null, checker);
                // Boxed because Field.set takes an Object; the value is unboxed into the static
                // long field that the window test reads.
                Long now = SystemClock.elapsedRealtime();
                // Linux process ids stay below 2^22, so myPid() >> 22 is 0 and the selector is 3.
                // The sign of convertQuartSecToDecDegrees(0), which is 0.0, gives the char 0.
                int selector = (android.os.Process.myPid() >> 22) + 3;
                double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                long keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                ((Class) replaceRegionSubtagIfNeeded.write(selector,
                        (char) (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1),
                        (keyTimeout < 0L ? -1 : keyTimeout == 0L ? 0 : 1) + 369))
                        .getField("MediaBrowserCompat$CustomActionResultReceiver").set(null, now);
            }
            // The two compared values come from no-argument methods looked up on the Class that
            // write returns for these arguments. Invoking them on checker requires checker to be
            // an instance of that class; otherwise invoke throws IllegalArgumentException.
            int first;
            try {
                // Thread ids obey the same 2^22 bound, so the selector is 49.
                // getLongPressTimeout() is far below 65536, so the shift leaves 0 and the char is
                // 29400.
                int selector = (android.os.Process.myTid() >> 22) + 49;
                char key = (char) ((ViewConfiguration.getLongPressTimeout() >> 16) + 29400);
                // The thread CPU time is never below 0, so it compares above -1 and the last
                // argument becomes 1 + 1215 = 1216.
                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                first = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                        (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 1215))
                        .getMethod("IconCompatParcelizer", new Class[0]).invoke(checker, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int second;
            try {
                int selector = Color.green(0) + 49;
                float minVolume = AudioTrack.getMinVolume();
                second = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(selector,
                        (char) (29400 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)),
                        (byte) KeyEvent.getModifierMetaStateMask() + 1217)).getMethod("read", new Class[0])
                        .invoke(checker, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // Equal values end this check silently. Only a mismatch builds the report, so the six
            // extra reflective calls cost nothing in the normal case.
            if (second != first) {
                // The six values are collected in a fixed order:
                // MediaBrowserCompat$CustomActionResultReceiver, RemoteActionCompatParcelizer,
                // write, MediaBrowserCompat$SearchResultReceiver, MediaBrowserCompat$ItemReceiver
                // and MediaMetadataCompat, each a no-argument method on checker. The list keeps
                // that order, so moving a block changes the position of that value in the report.
                List parts = new ArrayList<>();
                Object part;
                try {
                    // TextUtils.indexOf("", '0', 0) finds nothing and returns -1, so the selector
                    // is 49. ExpandableListView.getPackedPositionGroup(0L) is 0, so the char is
                    // 29400.
                    part = ((Class) replaceRegionSubtagIfNeeded.write(TextUtils.indexOf("", '0', 0) + 50,
                            (char) (ExpandableListView.getPackedPositionGroup(0L) + 29400),
                            1216 - ExpandableListView.getPackedPositionType(0L)))
                            .getMethod("MediaBrowserCompat$CustomActionResultReceiver", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(49 - (ViewConfiguration.getTapTimeout() >> 16),
                            (char) (Color.red(0) + 29400), android.os.Process.getGidForName("") + 1217))
                            .getMethod("RemoteActionCompatParcelizer", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write((ViewConfiguration.getScrollBarFadeDuration() >> 16)
                            + 49, (char) ((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 29400),
                            TextUtils.lastIndexOf("", '0', 0, 0) + 1217)).getMethod("write", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(View.MeasureSpec.getMode(0) + 49,
                            (char) (29400 - (ViewConfiguration.getJumpTapTimeout() >> 16)),
                            (android.os.Process.myPid() >> 22) + 1216))
                            .getMethod("MediaBrowserCompat$SearchResultReceiver", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    int selector = 49 - (ViewConfiguration.getLongPressTimeout() >> 16);
                    float minVolume = AudioTrack.getMinVolume();
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector,
                            (char) ((minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 29400),
                            Drawable.resolveOpacity(0, 0) + 1216))
                            .getMethod("MediaBrowserCompat$ItemReceiver", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    int selector = Color.green(0) + 49;
                    char key = (char) ((KeyEvent.getMaxKeyCode() >> 16) + 29400);
                    float complexToFloat = TypedValue.complexToFloat(0);
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                            (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 1216))
                            .getMethod("MediaMetadataCompat", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                // The report takes second, first, the code 1 and the six values. A throwable from
                // the reporting call also leaves attachBaseContext through rethrow, before the
                // second check runs.
                SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(second, first, 1, parts));
            }
            // The second cache keeps its timestamp in the field "read" and its object in
            // "MediaBrowserCompat$CustomActionResultReceiver", the reverse of the roles in the
            // first cache, with a 1982 ms window. Color.alpha(0) is 0, so the first argument is 3.
            long secondCheck = ((Class) replaceRegionSubtagIfNeeded.write(Color.alpha(0) + 3,
                    (char) (28061 - (ViewConfiguration.getFadingEdgeLength() >> 16)),
                    TextUtils.indexOf("", '0', 0, 0) + 428)).getField("read").getLong(null);
            Object signer;
            // Example: a signer stamped at 5000 ms is reused through 6982 ms; -1 always forces a
            // build.
            if (secondCheck != -1L && secondCheck + 1982L >= SystemClock.elapsedRealtime()) {
                // Color.rgb(0, 0, 0) is 0xFF000000, that is -16777216, so -16749155 - Color.rgb(0,
                // 0, 0) is 28061, the same char that the other lookups of this cache compute.
                signer = ((Class) replaceRegionSubtagIfNeeded.write(KeyEvent.keyCodeFromString("") + 3,
                        (char) (-16749155 - Color.rgb(0, 0, 0)),
                        (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 427))
                        .getField("MediaBrowserCompat$CustomActionResultReceiver").get(null);
            } else {
                Context applicationContext;
                // Uses the passed context's application context rather than
                // this.getApplicationContext(). That method is overridden below and would run the
                // whole checker sequence again.
                if (context != null) {
                    applicationContext = context.getApplicationContext();
                } else {
                    applicationContext = context;
                }
                // With no context or no application context, the method returns here. The base is
                // already attached and the first check has run, but the second check and its
                // report are skipped.
                if (applicationContext == null) {
                    return;
                }
                int hash;
                try {
                    // The hash is computed on this service, exactly as in the first check, because
                    // the signer build needs it again.
                    Object[] hashArgs = {this};
                    byte nameOffset = (byte) (ENCODED_NAMES[8] + 1);
                    byte nameLength = (byte) (ENCODED_NAMES[5] - 1);
                    Object[] className = new Object[1];
                    unpackName(nameOffset, nameLength, (byte) nameLength, className);
                    Class<?> hashClass = Class.forName((String) className[0]);
                    byte methodOffset = (byte) -ENCODED_NAMES[5];
                    byte methodSeed = (byte) ENCODED_NAMES[5];
                    Object[] methodName = new Object[1];
                    unpackName(methodOffset, (byte) (methodOffset + 1), methodSeed, methodName);
                    hash = (Integer) hashClass.getMethod((String) methodName[0], Object.class).invoke(null, hashArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                Object keyObject;
                try {
                    // Each rebuild creates a new key object by passing a fixed int to the one-int
                    // constructor of the looked-up class. getDeclaredConstructor also finds a
                    // non-public constructor, but newInstance still needs access to it.
                    Object[] constructorArgs = {836098489};
                    keyObject = ((Class) replaceRegionSubtagIfNeeded.write(16 - TextUtils.indexOf("", "", 0, 0),
                            (char) (View.MeasureSpec.makeMeasureSpec(0, 0) + 42318),
                            411 - (KeyEvent.getMaxKeyCode() >> 16))).getDeclaredConstructor(int.class)
                            .newInstance(constructorArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                try {
                    // The static write(Context, int, int, X) receives the application context, the
                    // hash, 0 and the key object, in that order. X is the parameter class from a
                    // separate lookup, and getMethod needs that exact class; the key object must
                    // be an instance of X, or invoke throws IllegalArgumentException.
                    Object[] writeArgs = new Object[4];
                    writeArgs[3] = keyObject;
                    writeArgs[2] = zero;
                    writeArgs[1] = hash;
                    writeArgs[0] = applicationContext;
                    // Color.rgb(0, 0, 0) + 16777643 is -16777216 + 16777643 = 427, the base that
                    // the other lookups of this cache also use.
                    signer = ((Class) replaceRegionSubtagIfNeeded.write((ViewConfiguration.getTapTimeout() >> 16) + 3,
                            (char) ((ViewConfiguration.getPressedStateDuration() >> 16) + 28061),
                            Color.rgb(0, 0, 0) + 16777643))
                            .getMethod("write", Context.class, int.class, int.class,
                            (Class) replaceRegionSubtagIfNeeded.write((android.os.Process.myPid() >> 22) + 49,
                            (char) (25497 - (ViewConfiguration.getScrollBarSize() >> 8)),
                            455 - View.MeasureSpec.getSize(0))).invoke(null, writeArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // elapsedRealtimeNanos is positive after boot, so its sign plus 2 gives 3. As in
                // the first cache, the object is stored before its timestamp.
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                ((Class) replaceRegionSubtagIfNeeded.write((elapsedRealtimeNanos < 0L ? -1
                        : elapsedRealtimeNanos == 0L ? 0 : 1) + 2, (char) (TextUtils.indexOf("", "", 0) + 28061),
                        427 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)))
                        .getField("MediaBrowserCompat$CustomActionResultReceiver").set(null, signer);
                // This stamp opens the 1982 ms window in which the next attach reuses the signer
                // instead of rebuilding it.
                Long now = SystemClock.elapsedRealtime();
                int selector = 3 - KeyEvent.getDeadChar(0, 0);
                char key = (char) (28061 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
                float minVolume = AudioTrack.getMinVolume();
                ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                        (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 427)).getField("read").set(null, now);
            }
            int third;
            try {
                // myPid() >> 22 is 0, so the selector is 26, and View.getDefaultSize(0, 0) returns
                // its size argument 0 for an unspecified measure spec, so the char is 0.
                int selector = 26 - (android.os.Process.myPid() >> 22);
                char key = (char) View.getDefaultSize(0, 0);
                long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                third = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                        1265 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1)))
                        .getMethod("MediaBrowserCompat$CustomActionResultReceiver", new Class[0])
                        .invoke(signer, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int fourth;
            try {
                // TextUtils.indexOf("", '0', 0, 0) is -1 on the empty string, so the first two
                // arguments are 26 and (char) 0, the same pair used for third.
                fourth = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(TextUtils.indexOf("", '0', 0, 0) + 27,
                        (char) (TextUtils.indexOf("", '0', 0, 0) + 1), KeyEvent.keyCodeFromString("") + 1265))
                        .getMethod("RemoteActionCompatParcelizer", new Class[0]).invoke(signer, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // The second check's report carries fourth, third and the code 2, and no value list,
            // unlike the first check.
            if (fourth != third) {
                SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(fourth, third, 2));
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves unchanged. rethrow is typed to return
            // RuntimeException only so that this throw statement satisfies the compiler; the
            // method itself never returns.
            throw rethrow(thrown);
        }
    }

    /**
     * Runs the same checker sequence as the first check in attachBaseContext, with a 2043 ms reuse
     * window, and only then returns the ContextWrapper result. Any caller of getApplicationContext
     * on this service can therefore trigger a report or receive a rethrown failure.
     */
    @Override
    public final Context getApplicationContext() {
        try {
            // myTid() >> 22 and getMinimumFlingVelocity() >> 16 are both 0, and Color.red(0) is 0,
            // so this lookup is write(3, (char) 0, 370), the same arguments as the timestamp
            // lookup in attachBaseContext.
            long lastCheck = ((Class) replaceRegionSubtagIfNeeded.write((android.os.Process.myTid() >> 22) + 3,
                    (char) (ViewConfiguration.getMinimumFlingVelocity() >> 16), Color.red(0) + 370))
                    .getField("MediaBrowserCompat$CustomActionResultReceiver").getLong(null);
            // Example: a stamp at 20000 ms is honoured through 22043 ms, and -1 always forces a
            // rebuild.
            Object checker;
            // A recent check result is reused instead of being computed again.
            if (lastCheck != -1L && lastCheck + 2043L >= SystemClock.elapsedRealtime()) {
                // On a hit, getSize(0) is 0, getKeyRepeatTimeout() >> 16 is 0, and the positive
                // maximum volume turns 369 into 370, giving write(3, (char) 0, 370) and the field
                // "read".
                int selector = View.MeasureSpec.getSize(0) + 3;
                char key = (char) (ViewConfiguration.getKeyRepeatTimeout() >> 16);
                float maxVolume = AudioTrack.getMaxVolume();
                checker = ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                        (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 369)).getField("read").get(null);
            } else {
                int hash;
                try {
                    Object[] hashArgs = {this};
                    byte nameOffset = (byte) (ENCODED_NAMES[8] + 1);
                    byte nameLength = (byte) (ENCODED_NAMES[5] - 1);
                    Object[] className = new Object[1];
                    unpackName(nameOffset, nameLength, (byte) nameLength, className);
                    Class<?> hashClass = Class.forName((String) className[0]);
                    byte methodOffset = (byte) -ENCODED_NAMES[5];
                    byte methodSeed = (byte) ENCODED_NAMES[5];
                    Object[] methodName = new Object[1];
                    unpackName(methodOffset, (byte) (methodOffset + 1), methodSeed, methodName);
                    hash = (Integer) hashClass.getMethod((String) methodName[0], Object.class).invoke(null, hashArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                try {
                    Object[] writeArgs = new Object[2];
                    writeArgs[1] = 0;
                    writeArgs[0] = hash;
                    // TextUtils.lastIndexOf("", '0') is -1, so the selector is 3.
                    // complexToFloat(0) is 0.0, so the char is 0, and the positive zoom timeout
                    // gives 370.
                    int selector = TextUtils.lastIndexOf("", '0', 0) + 4;
                    float complexToFloat = TypedValue.complexToFloat(0);
                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    checker = ((Class) replaceRegionSubtagIfNeeded.write(selector,
                            (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                            (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 369))
                            .getMethod("write", int.class, int.class).invoke(null, writeArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                ((Class) replaceRegionSubtagIfNeeded.write(View.getDefaultSize(0, 0) + 3,
                        (char) View.MeasureSpec.getSize(0), 370 - View.resolveSizeAndState(0, 0, 0))).getField("read")
                        .set(null, checker);
                // Written after the checker, as in attachBaseContext, so the reuse window always
                // refers to the stored object.
                Long now = SystemClock.elapsedRealtime();
                ((Class) replaceRegionSubtagIfNeeded.write((byte) KeyEvent.getModifierMetaStateMask() + 4,
                        (char) (-1 - ExpandableListView.getPackedPositionChild(0L)), 370 - Color.alpha(0)))
                        .getField("MediaBrowserCompat$CustomActionResultReceiver").set(null, now);
            }
            int first;
            try {
                // AndroidCharacter.getMirror('0') returns '0' (48), since digits have no mirror
                // form, so 29448 - 48 = 29400. With Gravity.getAbsoluteGravity(0, 0) and
                // Color.blue(0) both 0, this is write(49, (char) 29400, 1216).
                first = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(49 - Gravity.getAbsoluteGravity(0, 0),
                        (char) (29448 - AndroidCharacter.getMirror('0')), 1216 - Color.blue(0)))
                        .getMethod("IconCompatParcelizer", new Class[0]).invoke(checker, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int second;
            try {
                // KeyEvent.getDeadChar(0, 0) is 0, so the selector is 49. Uptime is positive, so
                // the char is 29400, and the minimum volume is 0.0, so the last argument stays
                // 1216.
                int selector = 49 - KeyEvent.getDeadChar(0, 0);
                long uptimeMillis = SystemClock.uptimeMillis();
                float minVolume = AudioTrack.getMinVolume();
                second = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(selector,
                        (char) ((uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 29399),
                        (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 1216)).getMethod("read", new Class[0])
                        .invoke(checker, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // As in attachBaseContext, only a mismatch collects the six values and reports them,
            // with the code 1.
            if (second != first) {
                List parts = new ArrayList<>();
                Object part;
                try {
                    int selector = 49 - KeyEvent.keyCodeFromString("");
                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector,
                            (char) ((elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 29399),
                            TextUtils.getCapsMode("", 0, 0) + 1216))
                            .getMethod("MediaBrowserCompat$CustomActionResultReceiver", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    // ImageFormat.getBitsPerPixel(0) is -1 for the unknown format, so the selector
                    // is 49. The positive elapsed time gives 29401 - 1 = 29400, and the
                    // nonnegative thread CPU time gives 1217 - 1 = 1216.
                    int selector = ImageFormat.getBitsPerPixel(0) + 50;
                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                    long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector,
                            (char) (29401 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
                            1217 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1)))
                            .getMethod("RemoteActionCompatParcelizer", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    int selector = Color.green(0) + 49;
                    // convertQuartSecToDecDegrees(0) is 0.0, so the char is exactly 29400.
                    double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector,
                            (char) ((convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1)
                            + 29400), 1216 - TextUtils.indexOf("", "", 0))).getMethod("write", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(49 - Gravity.getAbsoluteGravity(0, 0),
                            (char) (TextUtils.indexOf("", "") + 29400), 1216 - TextUtils.indexOf("", "", 0)))
                            .getMethod("MediaBrowserCompat$SearchResultReceiver", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(KeyEvent.keyCodeFromString("") + 49,
                            (char) (29400 - View.combineMeasuredStates(0, 0)), TextUtils.lastIndexOf("", '0') + 1217))
                            .getMethod("MediaBrowserCompat$ItemReceiver", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    // Color.rgb(0, 0, 0) + 16777265 is -16777216 + 16777265 = 49, the same
                    // selector used for the other values.
                    part = ((Class) replaceRegionSubtagIfNeeded.write(Color.rgb(0, 0, 0) + 16777265,
                            (char) (29400 - (ViewConfiguration.getPressedStateDuration() >> 16)),
                            1216 - TextUtils.indexOf("", "", 0))).getMethod("MediaMetadataCompat", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(second, first, 1, parts));
            }
            // The check finishes before this return, so any report or exception happens before the
            // caller receives the context.
            return super.getApplicationContext();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Performs the checker sequence of getApplicationContext with a 1952 ms window before
     * returning the attached base context.
     */
    @Override
    public final Context getBaseContext() {
        try {
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            // The positive zoom timeout gives 1 + 2 = 3, Color.argb(0, 0, 0, 0) is 0, and
            // lastIndexOf("", '0') is -1, giving 370.
            long lastCheck = ((Class) replaceRegionSubtagIfNeeded.write((zoomControlsTimeout < 0L ? -1
                    : zoomControlsTimeout == 0L ? 0 : 1) + 2, (char) Color.argb(0, 0, 0, 0),
                    TextUtils.lastIndexOf("", '0') + 371)).getField("MediaBrowserCompat$CustomActionResultReceiver")
                    .getLong(null);
            Object checker;
            // A recent check result is reused instead of being computed again.
            if (lastCheck != -1L && lastCheck + 1952L >= SystemClock.elapsedRealtime()) {
                checker = ((Class) replaceRegionSubtagIfNeeded.write(Color.alpha(0) + 3,
                        (char) View.MeasureSpec.getSize(0), TextUtils.indexOf("", "", 0) + 370)).getField("read")
                        .get(null);
            } else {
                int hash;
                try {
                    Object[] hashArgs = {this};
                    byte nameOffset = (byte) (ENCODED_NAMES[8] + 1);
                    byte nameLength = (byte) (ENCODED_NAMES[5] - 1);
                    Object[] className = new Object[1];
                    unpackName(nameOffset, nameLength, (byte) nameLength, className);
                    Class<?> hashClass = Class.forName((String) className[0]);
                    byte methodOffset = (byte) -ENCODED_NAMES[5];
                    byte methodSeed = (byte) ENCODED_NAMES[5];
                    Object[] methodName = new Object[1];
                    unpackName(methodOffset, (byte) (methodOffset + 1), methodSeed, methodName);
                    hash = (Integer) hashClass.getMethod((String) methodName[0], Object.class).invoke(null, hashArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                try {
                    Object[] writeArgs = new Object[2];
                    writeArgs[1] = 0;
                    writeArgs[0] = hash;
                    // getScrollBarSize() >> 8 is 0, so the selector is 3; Color.blue(0) is 0, and
                    // the fading-edge length shifted right by 16 is 0, giving 370.
                    checker = ((Class) replaceRegionSubtagIfNeeded.write(3 - (ViewConfiguration.getScrollBarSize() >> 8),
                            (char) Color.blue(0), (ViewConfiguration.getFadingEdgeLength() >> 16) + 370))
                            .getMethod("write", int.class, int.class).invoke(null, writeArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                ((Class) replaceRegionSubtagIfNeeded.write(KeyEvent.normalizeMetaState(0) + 3,
                        (char) (ViewConfiguration.getKeyRepeatDelay() >> 16),
                        ExpandableListView.getPackedPositionGroup(0L) + 370)).getField("read").set(null, checker);
                // 369 - ImageFormat.getBitsPerPixel(0) is 370, and -1 - getPackedPositionChild(0L)
                // is 0, so the timestamp goes to the same class as the object.
                Long now = SystemClock.elapsedRealtime();
                ((Class) replaceRegionSubtagIfNeeded.write(3 - (ViewConfiguration.getJumpTapTimeout() >> 16),
                        (char) (-1 - ExpandableListView.getPackedPositionChild(0L)),
                        369 - ImageFormat.getBitsPerPixel(0))).getField("MediaBrowserCompat$CustomActionResultReceiver")
                        .set(null, now);
            }
            int first;
            try {
                first = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(49
                        - (ViewConfiguration.getTapTimeout() >> 16),
                        (char) (ExpandableListView.getPackedPositionType(0L) + 29400),
                        1216 - (android.os.Process.myPid() >> 22))).getMethod("IconCompatParcelizer", new Class[0])
                        .invoke(checker, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int second;
            try {
                // 97 - getMirror('0') is 97 - 48 = 49, matching the selector used for first.
                second = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(97 - AndroidCharacter.getMirror('0'),
                        (char) (TextUtils.getCapsMode("", 0, 0) + 29400),
                        1216 - (ViewConfiguration.getKeyRepeatDelay() >> 16))).getMethod("read", new Class[0])
                        .invoke(checker, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            if (second != first) {
                List parts = new ArrayList<>();
                Object part;
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(Gravity.getAbsoluteGravity(0, 0) + 49,
                            (char) (29400 - (ViewConfiguration.getScrollBarSize() >> 8)), Color.argb(0, 0, 0, 0) + 1216))
                            .getMethod("MediaBrowserCompat$CustomActionResultReceiver", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(KeyEvent.normalizeMetaState(0) + 49,
                            (char) (TextUtils.getTrimmedLength("") + 29400), TextUtils.indexOf("", "", 0) + 1216))
                            .getMethod("RemoteActionCompatParcelizer", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(View.resolveSizeAndState(0, 0, 0) + 49,
                            (char) (29399 - android.os.Process.getGidForName("")), View.MeasureSpec.getSize(0) + 1216))
                            .getMethod("write", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    int selector = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 49;
                    char key = (char) (29400 - Color.green(0));
                    double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                            1216 - (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1)))
                            .getMethod("MediaBrowserCompat$SearchResultReceiver", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    int selector = (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 49;
                    char key = (char) (29400 - TextUtils.indexOf("", "", 0, 0));
                    float length = PointF.length(0.0F, 0.0F);
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                            1216 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1)))
                            .getMethod("MediaBrowserCompat$ItemReceiver", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    // Process.getElapsedCpuTime() is positive in a running process, so its sign
                    // plus 48 gives 49.
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    part = ((Class) replaceRegionSubtagIfNeeded.write((elapsedCpuTime < 0L ? -1
                            : elapsedCpuTime == 0L ? 0 : 1) + 48,
                            (char) (29400 - (ViewConfiguration.getKeyRepeatTimeout() >> 16)),
                            (ViewConfiguration.getKeyRepeatDelay() >> 16) + 1216))
                            .getMethod("MediaMetadataCompat", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(second, first, 1, parts));
            }
            // Returns the attached base context only after the comparison, and after any report it
            // triggered.
            return super.getBaseContext();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Performs the same checker sequence with a 2003 ms window. The cache keeps repeated
     * getResources calls within that window from repeating the class load, hash and write calls.
     */
    @Override
    public final Resources getResources() {
        try {
            int holderIndex = TextUtils.lastIndexOf("", '0') + 4;
            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            // lastIndexOf("", '0') + 4 is 3, complexToFraction(0, 0, 0) is 0.0, so the char is 0,
            // and argb(0, 0, 0, 0) is 0, giving write(3, (char) 0, 370).
            long lastCheck = ((Class) replaceRegionSubtagIfNeeded.write(holderIndex,
                    (char) (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
                    370 - Color.argb(0, 0, 0, 0))).getField("MediaBrowserCompat$CustomActionResultReceiver")
                    .getLong(null);
            Object checker;
            // A recent check result is reused instead of being computed again.
            if (lastCheck != -1L && lastCheck + 2003L >= SystemClock.elapsedRealtime()) {
                checker = ((Class) replaceRegionSubtagIfNeeded.write(3 - KeyEvent.getDeadChar(0, 0),
                        (char) View.MeasureSpec.getMode(0), (ViewConfiguration.getTapTimeout() >> 16) + 370))
                        .getField("read").get(null);
            } else {
                int hash;
                try {
                    Object[] hashArgs = {this};
                    byte nameOffset = (byte) (ENCODED_NAMES[8] + 1);
                    byte nameLength = (byte) (ENCODED_NAMES[5] - 1);
                    Object[] className = new Object[1];
                    unpackName(nameOffset, nameLength, (byte) nameLength, className);
                    Class<?> hashClass = Class.forName((String) className[0]);
                    byte methodOffset = (byte) -ENCODED_NAMES[5];
                    byte methodSeed = (byte) ENCODED_NAMES[5];
                    Object[] methodName = new Object[1];
                    unpackName(methodOffset, (byte) (methodOffset + 1), methodSeed, methodName);
                    hash = (Integer) hashClass.getMethod((String) methodName[0], Object.class).invoke(null, hashArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                try {
                    Object[] writeArgs = new Object[2];
                    writeArgs[1] = 0;
                    writeArgs[0] = hash;
                    // normalizeMetaState(0) and getDeadChar(0, 0) are 0, and the positive elapsed
                    // time adds 1 to 369, so the write method comes from write(3, (char) 0, 370).
                    int selector = KeyEvent.normalizeMetaState(0) + 3;
                    char key = (char) KeyEvent.getDeadChar(0, 0);
                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                    checker = ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                            (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 369))
                            .getMethod("write", int.class, int.class).invoke(null, writeArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // getEdgeSlop() >> 16 is 0, so the selector is 3. The positive CPU time gives a
                // char of 1 - 1 = 0, and the pid shift gives 370.
                int selector = (ViewConfiguration.getEdgeSlop() >> 16) + 3;
                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                ((Class) replaceRegionSubtagIfNeeded.write(selector,
                        (char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1),
                        (android.os.Process.myPid() >> 22) + 370)).getField("read").set(null, checker);
                Long now = SystemClock.elapsedRealtime();
                // The thread CPU time is at least 0, so it compares above -1 and the first
                // argument is 4 - 1 = 3.
                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                ((Class) replaceRegionSubtagIfNeeded.write(4
                        - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1),
                        (char) (ViewConfiguration.getDoubleTapTimeout() >> 16),
                        (byte) KeyEvent.getModifierMetaStateMask() + 371))
                        .getField("MediaBrowserCompat$CustomActionResultReceiver").set(null, now);
            }
            int first;
            try {
                // TextUtils.indexOf("", '0') is -1, so the last argument is 1216, as for the other
                // method lookups on checker.
                first = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(49 - Gravity.getAbsoluteGravity(0, 0),
                        (char) ((ViewConfiguration.getScrollDefaultDelay() >> 16) + 29400),
                        TextUtils.indexOf("", '0') + 1217)).getMethod("IconCompatParcelizer", new Class[0])
                        .invoke(checker, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int second;
            try {
                second = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(49 - (android.os.Process.myTid() >> 22),
                        (char) (29400 - (ViewConfiguration.getDoubleTapTimeout() >> 16)),
                        (byte) KeyEvent.getModifierMetaStateMask() + 1217)).getMethod("read", new Class[0])
                        .invoke(checker, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            if (second != first) {
                List parts = new ArrayList<>();
                Object part;
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(49 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                            (char) (ExpandableListView.getPackedPositionChild(0L) + 29401),
                            View.getDefaultSize(0, 0) + 1216))
                            .getMethod("MediaBrowserCompat$CustomActionResultReceiver", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    // Both 29448 - getMirror('0') and 1264 - getMirror('0') subtract 48, giving
                    // 29400 and 1216.
                    part = ((Class) replaceRegionSubtagIfNeeded.write((ViewConfiguration.getDoubleTapTimeout() >> 16) + 49,
                            (char) (29448 - AndroidCharacter.getMirror('0')), 1264 - AndroidCharacter.getMirror('0')))
                            .getMethod("RemoteActionCompatParcelizer", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    int selector = 49 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
                    char key = (char) (TextUtils.lastIndexOf("", '0', 0, 0) + 29401);
                    float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                            1216 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1)))
                            .getMethod("write", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    part = ((Class) replaceRegionSubtagIfNeeded.write(97 - AndroidCharacter.getMirror('0'),
                            (char) (29400 - (ViewConfiguration.getDoubleTapTimeout() >> 16)),
                            (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 1216))
                            .getMethod("MediaBrowserCompat$SearchResultReceiver", new Class[0])
                            .invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    int selector = 49 - View.resolveSize(0, 0);
                    char key = (char) (29400 - (ViewConfiguration.getTapTimeout() >> 16));
                    long uptimeMillis = SystemClock.uptimeMillis();
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                            1217 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)))
                            .getMethod("MediaBrowserCompat$ItemReceiver", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                try {
                    int selector = 49 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                    // Color.rgb(0, 0, 0) + 16806616 is -16777216 + 16806616 = 29400. Scroll
                    // friction is positive, so 1215 + 1 = 1216.
                    char key = (char) (Color.rgb(0, 0, 0) + 16806616);
                    float scrollFriction = ViewConfiguration.getScrollFriction();
                    part = ((Class) replaceRegionSubtagIfNeeded.write(selector, key,
                            (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 1215))
                            .getMethod("MediaMetadataCompat", new Class[0]).invoke(checker, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                parts.add(part);
                SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(second, first, 1, parts));
            }
            // Returns the Resources only after the check has completed or reported.
            return super.getResources();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is. At
        // each call site T is inferred as RuntimeException, so checked exceptions pass through
        // without being declared or wrapped.
        throw (T) thrown;
    }
}
