/*
 * Carries one frame and its metadata through facial extraction: a copy of the image bytes,
 * rotation, width, height, a timestamp, the image format and an optional ExtractionResult. Both
 * data constructors clone the byte array, while setExtractImageData and getExtractImageData pass
 * the array reference through unchanged. Every setter except setWidth only assigns its field.
 * setWidth first runs a reflective sequence through ReflectionLookup that reads and may rebuild
 * static state, and it assigns width only if that sequence finishes without throwing.
 */
package com.zaldedor.fphiwidgetcore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.imaging.ImageFormat;

import java.util.ArrayList;
import java.util.List;

import o.DetectionState;
import o.ResultHandler;
import o.ReflectionLookup;

/**
 * Facial extraction parameters.
 */

public class ExtractParams {

    /**
     * This is an owned copy when set by a constructor; after setExtractImageData it is the
     * caller's array itself.
     */
    private byte[] extractImageData;

    /**
     * Stored as given, with no range check.
     */
    private int extractRotation;

    /**
     * Null after the no-argument and Context constructors until setExtractionResult is called.
     */
    private ExtractionResult detectResult;

    private int width;

    private int height;

    private long time;

    /**
     * Null after the no-argument constructor; the Context constructor always sets YUV_NV21.
     */
    private ImageFormat format;

    /**
     * Default constructor.
     */

    public ExtractParams() {}

    /**
     * Creates a new instance of extraction parameters.
     *
     * @param context
     * @param data
     * @param time
     * @param extractRotation
     * @param width
     * @param height
     */

    public ExtractParams(Context context, byte[] data, long time, int extractRotation, int width, int height) {
        // clone detaches the frame from the caller's buffer, so later writes to that buffer do not
        // change it; null data throws NullPointerException here.
        extractImageData = data.clone();
        detectResult = null;
        this.extractRotation = extractRotation;
        this.width = width;
        this.height = height;
        this.time = time;
        // context is never read, and the format is fixed to NV21 whatever bytes were passed.
        this.format = ImageFormat.YUV_NV21;
    }

    /**
     * Creates a new instance of extraction parameters.
     *
     * @param data
     * @param detectResult
     * @param time
     * @param extractRotation
     * @param width
     * @param height
     * @param format
     */

    public ExtractParams(byte[] data, ExtractionResult detectResult, long time, int extractRotation, int width, int height, ImageFormat format) {
        // Same cloning as the other constructor; detectResult and format come from the caller and
        // may be null.
        extractImageData = data.clone();
        this.detectResult = detectResult;
        this.extractRotation = extractRotation;
        this.width = width;
        this.height = height;
        this.time = time;
        this.format = format;
    }

    /**
     * Gets extract image data.
     *
     * @return byte[]
     */

    public byte[] getExtractImageData() {
        // Returns the internal array, so writes through it change this frame.
        return extractImageData;
    }

    /**
     * Sets extract image data.
     *
     * @param extractImageData
     */

    public void setExtractImageData(byte[] extractImageData) {
        // Unlike the constructors, this keeps the caller's reference, so later writes to that
        // array show through.
        this.extractImageData = extractImageData;
    }

    /**
     * Gets extract rotation.
     *
     * @return int
     */

    public int getExtractRotation() {
        return this.extractRotation;
    }

    /**
     * Sets extract rotation.
     *
     * @param extractRotation
     */

    public void setExtractRotation(int extractRotation) {
        this.extractRotation = extractRotation;
    }

    /**
     * Gets extraction result.
     *
     * @return ExtractionResult
     */

    public ExtractionResult getExtractionResult() {
        return detectResult;
    }

    /**
     * Sets extraction result.
     *
     * @param detectResult
     */

    public void setExtractionResult(ExtractionResult detectResult) {
        this.detectResult = detectResult;
    }

    /**
     * Gets width size.
     *
     * @return int
     */

    public int getWidth() {
        return width;
    }

    /**
     * Sets width size.
     *
     * @param width
     */

    public void setWidth(int width) {
        // Any Throwable from the steps below, checked or not, leaves through sneakyThrow, and
        // width then stays unchanged.
        try {
            // Reflectively fetches a shared state object (refreshed at most every 2 seconds),
            // compares two of its values and reports any mismatch before storing the width.
            long lastRefresh = ((Class) ReflectionLookup.write((KeyEvent.getMaxKeyCode() >> 16) + 3,
                    (char) TextUtils.indexOf("", "", 0, 0), 369 - TextUtils.lastIndexOf("", '0', 0)))
                    .getField("MediaBrowserCompat$CustomActionResultReceiver").getLong(null);
            Object state;
            // -1 marks a timestamp that was never set. Otherwise the cached state is reused while
            // at most 2000 ms of elapsedRealtime have passed: set at 10000, a call at 11500 reuses
            // it and one at 12500 rebuilds it.
            if (lastRefresh != -1L && lastRefresh + 2000L >= SystemClock.elapsedRealtime()) {
                // On a cache hit the state is read from the static field named read, without
                // calling write.
                state = ((Class) ReflectionLookup.write(3 - TextUtils.indexOf("", "", 0, 0),
                        (char) (ViewConfiguration.getFadingEdgeLength() >> 16), TextUtils.getOffsetBefore("", 0) + 370))
                        .getField("read").get(null);
            } else {
                try {
                    // The static write(int, int) receives the new width first and 0 second.
                    Object[] args = new Object[2];
                    args[1] = 0;
                    args[0] = width;
                    int classId = 3 - KeyEvent.getDeadChar(0, 0);
                    float minVolume = AudioTrack.getMinVolume();
                    state = ((Class) ReflectionLookup.write(classId,
                            (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                            370 - (ViewConfiguration.getTapTimeout() >> 16))).getMethod("write", int.class, int.class)
                            .invoke(null, args);
                } catch (Throwable e) {
                    // invoke wraps exceptions from the target in InvocationTargetException, so
                    // rethrowing the cause surfaces the original; reflection errors with no cause
                    // are rethrown as is. Every reflective call below repeats this unwrapping.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // The new state is stored before the timestamp. If storing the state throws, the
                // old timestamp stays and no fresh time is recorded for a state that was never
                // saved.
                int classId = 3 - TextUtils.getOffsetAfter("", 0);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                ((Class) ReflectionLookup.write(classId,
                        (char) (1 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)),
                        371 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1))).getField("read")
                        .set(null, state);
                // Boxed because Field.set takes an Object.
                Long refreshTime = SystemClock.elapsedRealtime();
                int timeClassId = Drawable.resolveOpacity(0, 0) + 3;
                float maxVolume = AudioTrack.getMaxVolume();
                ((Class) ReflectionLookup.write(timeClassId,
                        (char) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)),
                        370 - TextUtils.getOffsetAfter("", 0)))
                        .getField("MediaBrowserCompat$CustomActionResultReceiver").set(null, refreshTime);
            }
            int expected;
            try {
                // expected comes from the instance method IconCompatParcelizer on state, and
                // actual from its read method. Each result is unboxed to int, so a null return
                // throws NullPointerException.
                expected = (Integer) ((Class) ReflectionLookup.write(-16777167 - Color.rgb(0, 0, 0),
                        (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 29400),
                        (ViewConfiguration.getTouchSlop() >> 8) + 1216)).getMethod("IconCompatParcelizer", (Class[]) null)
                        .invoke(state, (Object[]) null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int actual;
            try {
                int classId = (ViewConfiguration.getWindowTouchSlop() >> 8) + 49;
                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                actual = (Integer) ((Class) ReflectionLookup.write(classId,
                        (char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 29399),
                        1216 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1)))
                        .getMethod("read", (Class[]) null).invoke(state, (Object[]) null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // Only a mismatch builds a report; equal values go straight to storing the width.
            if (actual != expected) {
                // The six values below are added in a fixed order, and DetectionState receives the
                // list in that order, so reordering the calls reorders the report.
                List details = new ArrayList<>();
                Object first;
                try {
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    first = ((Class) ReflectionLookup.write((elapsedCpuTime < 0L ? -1
                            : elapsedCpuTime == 0L ? 0 : 1) + 48, (char) (29399 - MotionEvent.axisFromString("")),
                            TextUtils.indexOf("", "") + 1216))
                            .getMethod("MediaBrowserCompat$CustomActionResultReceiver", (Class[]) null)
                            .invoke(state, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                details.add(first);
                Object second;
                try {
                    int classId = (android.os.Process.myPid() >> 22) + 49;
                    char key = (char) (29400 - TextUtils.indexOf("", ""));
                    float complexToFloat = TypedValue.complexToFloat(0);
                    second = ((Class) ReflectionLookup.write(classId, key,
                            1216 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1)))
                            .getMethod("RemoteActionCompatParcelizer", (Class[]) null).invoke(state, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                details.add(second);
                Object third;
                try {
                    third = ((Class) ReflectionLookup.write(49 - Drawable.resolveOpacity(0, 0),
                            (char) (Gravity.getAbsoluteGravity(0, 0) + 29400),
                            1216 - ExpandableListView.getPackedPositionGroup(0L))).getMethod("write", (Class[]) null)
                            .invoke(state, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                details.add(third);
                Object fourth;
                try {
                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                    fourth = ((Class) ReflectionLookup.write((globalActionKeyTimeout < 0L ? -1
                            : globalActionKeyTimeout == 0L ? 0 : 1) + 48, (char) (View.resolveSize(0, 0) + 29400),
                            TextUtils.lastIndexOf("", '0') + 1217))
                            .getMethod("MediaBrowserCompat$SearchResultReceiver", (Class[]) null)
                            .invoke(state, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                details.add(fourth);
                Object fifth;
                try {
                    float complexToFloat = TypedValue.complexToFloat(0);
                    fifth = ((Class) ReflectionLookup.write(49
                            - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                            (char) (AndroidCharacter.getMirror('0') + 29352),
                            1216 - (android.os.Process.getThreadPriority(0) + 20 >> 6)))
                            .getMethod("MediaBrowserCompat$ItemReceiver", (Class[]) null)
                            .invoke(state, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                details.add(fifth);
                Object sixth;
                try {
                    sixth = ((Class) ReflectionLookup.write(49 - ExpandableListView.getPackedPositionType(0L),
                            (char) (29400 - TextUtils.getTrimmedLength("")), 1216 - TextUtils.getOffsetAfter("", 0)))
                            .getMethod("MediaMetadataCompat", (Class[]) null).invoke(state, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                details.add(sixth);
                // The report carries actual, expected, the constant 1 and the six values. It is
                // passed on before the width is stored, so an exception from
                // ResultHandler.IconCompatParcelizer leaves width unchanged.
                ResultHandler.IconCompatParcelizer(new DetectionState(actual, expected, 1, details));
            }
            // Reached after either branch: a mismatch never blocks the assignment, only a thrown
            // exception does.
            this.width = width;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Gets height size.
     *
     * @return int
     */

    public int getHeight() {
        return height;
    }

    /**
     * Sets height size.
     *
     * @param height
     */

    public void setHeight(int height) {
        // Plain assignment; unlike setWidth, no reflective work runs first.
        this.height = height;
    }

    /**
     * Set time.
     *
     * @param time
     */

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Gets time.
     *
     * @return long
     */

    public long getTime() {
        return time;
    }

    /**
     * Gets format.
     *
     * @return ImageFormat
     */

    public ImageFormat getFormat() {
        return format;
    }

    /**
     * Sets format.
     *
     * @param format
     */

    public void setFormat(ImageFormat format) {
        this.format = format;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the throwable propagates unchanged even
        // when it is checked. The RuntimeException return type only lets call sites write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
