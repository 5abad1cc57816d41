/*
 * ExtractionResult holds a face-extraction result in a native object reached through the handle
 * ptr, and each getter and setter forwards to a native n* method with that handle. Along the way
 * it converts Android Rect and Point to and from the SDK's Rectangle and Point, and diagnostic
 * enums to and from ints. For Parcelable support, writeToParcel emits the fields in a fixed order
 * and the Parcel constructor builds a fresh native object and reads them back in that same order,
 * so the two must always change together. getYaw runs a reflective check, cached for a short
 * window in static fields of another class, before it returns the native yaw.
 */
package com.zaldedor.sdk.extractor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.os.Parcel;
import android.os.Parcelable;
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
import android.widget.Toast;

import com.zaldedor.sdk.imaging.Rectangle;

import java.util.Objects;

import o.BestAvailableLocale;
import o.SingleGeneratedAdapterObserver;
import o.replaceRegionSubtagIfNeeded;

/**
* \~spanish Contenedor que almacena el resultado de una extracción.
* <br/>
* \~english Container for storing the result of an extraction.
*/
public class ExtractionResult implements Parcelable {
    /**
     * Native handle passed as the first argument of every n* call. It comes from nCreate or from
     * the long constructor, and finalize releases it with nDestroy.
     */
    private long ptr;
    private static byte[] key;
    public static final int write;
    private static byte[] data;
    public static final int IconCompatParcelizer;

    /**
     * Rebuilds instances through the Parcel constructor. If that constructor throws
     * ExtractorException, the stack trace is printed and null is returned, so unparcelled arrays
     * can hold null entries.
     */
    public static final Parcelable.Creator<ExtractionResult> CREATOR = new Parcelable.Creator<ExtractionResult>() {
        
        public final ExtractionResult[] newArray(int i) {
            return new ExtractionResult[i];
        }
        public final ExtractionResult createFromParcel(Parcel parcel) {
            try {
                return new ExtractionResult(parcel);
            } catch (ExtractorException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    static {
        key = new byte[] {26, 60, 104, -65, -7, -1, 7, 4, -13, 9, 3, -51, 23, 16, -13, -39, 42, -13, -1, -11, 19, -23, -53, 60, -13, 11, -9, -59, 35, 36, -8, -1, -17, 6};
        write = 203;
        data = new byte[] {102, 4, -41, -65, 20, -3, 21, 4, 1, 2, -47, 58, 22, 7, -59, 26, 41, 24, -4, 20, -6, 18, 12, -30, 27, 17, -6, 3, 10, 25, 4, 7, -6, 16, 13, -44, 54, 7, 3, 4, 1, 5, 26, -4, 13, 6, 59, -46, 56, -34, 48, -36, 51, -39, 52, -40, 57, -38, 50, 10, 8, -39, 7, 5, 50, -33, 3, 10, -1, 12, 54, -40, 6, 4, 14, 3, 7, 9, 50, 11, 3, -35, 50, -42, 13, 8, 50, 9, 5, 6, 9, 5, -35, 8, 47, -37, 9, 9, 51, -37, 47, 10, -42, 57, -40, 53, -37, 53, -38, 2, 9, -38, 2, 13, 4, 8, 54, 6, -44, 16, -2, 10, 11, 8, 5, 55, 3, -34, 51, 6, 8, -40, 3, 54, -33, 4, 3, 55, -40, 13, 7, 52, -40, 3, 8, 11, 53, -47, 57, 7, -37, 55, -39, 8, 7, 48, -35, 2, 7, 6, 11, 7, 8, 5, 11, -1, 6, 10, 7, 54, -34, 49};
        IconCompatParcelizer = 34;
        // Loaded in the static initializer so the native methods are bound before any constructor
        // or getter can run. If the library is missing, class initialization fails here.
        System.loadLibrary("FPhi.Extractor");
    }

    
    public ExtractionResult() {
        // Allocates a new, empty native result that this instance owns until finalize.
        this.ptr = this.nCreate();
    }

    
    public ExtractionResult(final long ptr) {
        // Adopts an existing native handle without allocating. Because finalize destroys ptr, this
        // instance takes over release of that handle.
        this.ptr = ptr;
    }

    
    public ExtractionResult(final Parcel parcel) throws ExtractorException {
        // Reads in exactly the order writeToParcel writes. Enums are stored as ordinals, booleans
        // as 1 or 0, and optional geometry as a 0/1 presence flag followed by its coordinates.
        Objects.requireNonNull(parcel);
        this.ptr = this.nCreate();
        if (parcel.readInt() != 0) {
            // The four ints are left, top, right and bottom, matching the order writeToParcel
            // writes, and not x, y, width, height.
            this.setFace(new Rect(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt()));
        }
        boolean b = true;
        boolean b2 = false;
        // Only the value 1 reads as true; any other int gives false.
        this.setFaceAvailable(parcel.readInt() == 1);
        // An ordinal outside FinalDiagnostic.values() throws ArrayIndexOutOfBoundsException here.
        this.setFinalDiagnostic(FinalDiagnostic.values()[parcel.readInt()]);
        if (parcel.readInt() != 0) {
            this.setLeftEye(new Point(parcel.readInt(), parcel.readInt()));
        }
        this.setLeftEyeAvailable(parcel.readInt() == 1);
        if (parcel.readInt() != 0) {
            this.setRightEye(new Point(parcel.readInt(), parcel.readInt()));
        }
        final boolean rightEyeAvailable = parcel.readInt() == 1;
        // b is always true, so b2 ends up equal to rightEyeAvailable; the result is the same as
        // passing that flag directly.
        b2 = b;
        if (!rightEyeAvailable) {
            b2 = false;
        }
        this.setRightEyeAvailable(b2);
        this.setSampleDiagnostic(SampleDiagnostic.values()[parcel.readInt()]);
        this.setValidPatterns(parcel.readInt());
        // The template length and bytes are present only for TemplateCreated, which mirrors the
        // writer's condition. The value is read back from native right after being set, and
        // getFinalDiagnostic can throw ExtractorException out of this constructor.
        if (this.getFinalDiagnostic() == FinalDiagnostic.TemplateCreated) {
            final int int1 = parcel.readInt();
            // A length of 0 (or less) means no bytes follow, and the template is set to null.
            if (int1 > 0) {
                final byte[] template = new byte[int1];
                parcel.readByteArray(template);
                this.setTemplate(template);
            }
            else {
                this.setTemplate(null);
            }
        }
        this.setLivenessDiagnostic(LivenessDiagnostic.values()[parcel.readInt()]);
        // The writer always emits two floats here, substituting a default TemplateInfo when none
        // exists, so they are read unconditionally.
        final TemplateInfo templateInfo = new TemplateInfo();
        templateInfo.setEyeGlassesScore(parcel.readFloat());
        templateInfo.setTemplateScore(parcel.readFloat());
        this.setTemplateInfo(templateInfo);
        this.setFacialScore(parcel.readFloat());
        // Feeds nSetFaceStabilizedStatus, the value that getFaceStabilizedStatus returns later.
        this.setFaceStabilized(parcel.readInt());
        final int int2;
        // Unlike the template, the raw template always carries a length prefix whatever the final
        // diagnostic. A 0 means null.
        if ((int2 = parcel.readInt()) > 0) {
            final byte[] template2 = new byte[int2];
            parcel.readByteArray(template2);
            this.setTemplateRaw(template2);
        }
        else {
            this.setTemplateRaw(null);
        }
        this.setYaw(parcel.readFloat());
        this.setPitch(parcel.readFloat());
        this.setLivenessImageIndex(parcel.readInt());
        this.setFacialScoreDiagnostic(parcel.readInt());
    }

    protected void finalize() throws Throwable {
        // Releases the native object when the collector finalizes this instance. ptr is not
        // cleared afterward.
        this.nDestroy(this.ptr);
        super.finalize();
    }

    public native long nCreate();

    public native void nDestroy(final long p0);

    
    public Rect getFace() {
        final Rectangle nGetFace = this.nGetFace(this.ptr);
        // Converts the native x, y, width, height into right and bottom edges. For example, x=10,
        // y=20, width=100, height=50 gives Rect(10, 20, 110, 70). A null Rectangle gives null.
        return (nGetFace == null) ? null : new Rect(nGetFace.x, nGetFace.y, nGetFace.x + nGetFace.width, nGetFace.y + nGetFace.height);
    }

    
    public boolean getFaceAvailable() {
        return this.nGetFaceAvailable(this.ptr);
    }

    public native Rectangle nGetFace(final long p0);

    public native boolean nGetFaceAvailable(final long p0);

    
    public FinalDiagnostic getFinalDiagnostic() throws ExtractorException {
        // getEnum maps the native int to the enum and can throw ExtractorException, which is why
        // this and the other enum getters declare it.
        return FinalDiagnostic.getEnum(this.nGetFinalDiagnostic(this.ptr));
    }

    public native int nGetFinalDiagnostic(final long p0);

    
    public Point getLeftEye() {
        final com.zaldedor.sdk.imaging.Point nGetLeftEye = this.nGetLeftEye(this.ptr);
        // Copies the native point into an android.graphics.Point; a null from native stays null.
        return (nGetLeftEye == null) ? null : new Point(nGetLeftEye.x, nGetLeftEye.y);
    }

    
    public boolean getLeftEyeAvailable() {
        return this.nGetLeftEyeAvailable(this.ptr);
    }

    public native com.zaldedor.sdk.imaging.Point nGetLeftEye(final long p0);

    public native boolean nGetLeftEyeAvailable(final long p0);

    
    public Point getRightEye() {
        final com.zaldedor.sdk.imaging.Point nGetRightEye = this.nGetRightEye(this.ptr);
        return (nGetRightEye == null) ? null : new Point(nGetRightEye.x, nGetRightEye.y);
    }

    
    public boolean getRightEyeAvailable() {
        return this.nGetRightEyeAvailable(this.ptr);
    }

    public native com.zaldedor.sdk.imaging.Point nGetRightEye(final long p0);

    public native boolean nGetRightEyeAvailable(final long p0);

    
    public SampleDiagnostic getSampleDiagnostic() throws ExtractorException {
        return SampleDiagnostic.getEnum(this.nGetSampleDiagnostic(this.ptr));
    }

    public native int nGetSampleDiagnostic(final long p0);

    
    public byte[] getTemplate() {
        // Returns whatever array native hands back, which may be null when no template exists.
        return this.nGetTemplate(this.ptr);
    }

    public native byte[] nGetTemplate(final long p0);

    
    public int getValidPatterns() {
        return this.nGetValidPatterns(this.ptr);
    }

    public native int nGetValidPatterns(final long p0);

    
    public float getFacialScore() {
        return this.nGetFacialScore(this.ptr);
    }

    public native float nGetFacialScore(final long p0);

    
    public int getFaceStabilizedStatus() {
        return this.nGetFaceStabilizedStatus(this.ptr);
    }

    public native int nGetFaceStabilizedStatus(final long p0);

    
    public LivenessDiagnostic getLivenessDiagnostic() throws ExtractorException {
        return LivenessDiagnostic.getEnum(this.nGetLivenessDiagnostic(this.ptr));
    }

    public native int nGetLivenessDiagnostic(final long p0);

    
    public TemplateInfo getTemplateInfo() throws ExtractorException {
        // The two scores are copied into a newly constructed TemplateInfo instead of returning the
        // object produced by native. A null result stays null.
        final TemplateInfo nGetTemplateInfo = this.nGetTemplateInfo(this.ptr);
        TemplateInfo templateInfo;
        if (nGetTemplateInfo == null) {
            templateInfo = null;
        }
        else {
            templateInfo = new TemplateInfo();
            templateInfo.setEyeGlassesScore(nGetTemplateInfo.getEyeGlassesScore());
            templateInfo.setTemplateScore(nGetTemplateInfo.getTemplateScore());
        }
        return templateInfo;
    }

    public native TemplateInfo nGetTemplateInfo(final long p0);

    
    public byte[] getTemplateRaw() {
        return this.nGetTemplateRaw(this.ptr);
    }

    public native byte[] nGetTemplateRaw(final long p0);

    
    /**
     * Returns nGetYaw, but first runs a check whose state lives in the static fields write and
     * IconCompatParcelizer of the class returned by replaceRegionSubtagIfNeeded.write. That state
     * is a timestamp plus a checker object, and two int values from the checker are compared at
     * the end. Any Throwable, checked ones included, leaves through sneakyThrow without being
     * declared.
     */
    public float getYaw() {
        try {
            // The check result is cached and only recomputed after 1896 ms.
            final long lastCheck = ((Class<?>) replaceRegionSubtagIfNeeded.write(3 - (ViewConfiguration.getLongPressTimeout() >> 16), (char)(View.getDefaultSize(0, 0) + 61372), 257 - (android.os.Process.myTid() >> 22))).getField("write").getLong(null);
            final Integer one = 1;
            Object checker;
            // For example, a last check at 10000 ms is reused up to elapsedRealtime 11896. At
            // 12000 the sum 11896 is smaller, so the checker is rebuilt.
            if (lastCheck != -1L && lastCheck + 1896L >= SystemClock.elapsedRealtime()) {
                checker = ((Class<?>) replaceRegionSubtagIfNeeded.write(3 - (android.os.Process.myPid() >> 22), (char)(61372 - TextUtils.getOffsetAfter("", 0)), 256 - TextUtils.lastIndexOf("", '0'))).getField("IconCompatParcelizer").get(null);
            }
            else {
                // Decodes a class name and then a method name from the data table. The static
                // no-argument method is invoked to obtain a Context, and its application context
                // is used.
                final byte[] data = ExtractionResult.data;
                final byte b = data[1];
                final byte b2 = data[50];
                final Object[] array = new Object[1];
                decodeName(b, b2, 105, array);
                final Class<?> forName = Class.forName((String)array[0]);
                final byte[] data2 = ExtractionResult.data;
                final byte b3 = (byte)(data2[8] - 1);
                final byte b4 = data2[58];
                final Object[] array2 = new Object[1];
                decodeName(b3, b4, 80, array2);
                Context context = (Context) forName.getMethod((String)array2[0]).invoke(null, (Object[])null);
                if (context != null) {
                    context = context.getApplicationContext();
                }
                // With no Context the check is skipped entirely. The cached fields are left
                // untouched, so the next call tries again.
                if (context == null) {
                    return this.nGetYaw(this.ptr);
                }
                int token;
                try {
                    final Object[] array3 = new Object[1];
                    array3[0] = this;
                    // Decodes a class name and a method name from the key table. The static method
                    // is called with this instance as its only argument, and the Integer it
                    // returns becomes token.
                    final byte b5 = (byte)(ExtractionResult.key[5] + 1);
                    final byte b6 = (byte)(ExtractionResult.key[5] + 1);
                    final Object[] array4 = new Object[1];
                    decodeName2(b5, (byte)(b5 | 0xe), b6, array4);
                    final Class<?> tokenClass = Class.forName((String)array4[0]);
                    final byte b7 = (byte)(-ExtractionResult.key[5]);
                    final byte b8 = ExtractionResult.key[5];
                    final Object[] array5 = new Object[1];
                    decodeName2(b7, b8, (byte)(b8 + 1), array5);
                    token = (Integer) tokenClass.getMethod((String)array5[0], Object.class).invoke(null, array3);
                }
                catch (Throwable e) {
                    // Reflection wraps failures of the called method. The cause, when present, is
                    // rethrown so callers see the underlying exception; every later try block
                    // repeats this.
                    final Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // A string decoded from data, together with context, token and the constant 1,
                // goes to the static MediaBrowserCompat$CustomActionResultReceiver method, whose
                // result becomes checker.
                final byte[] data3 = ExtractionResult.data;
                final byte b9 = (byte)(data3[17] - 1);
                final byte b10 = (byte)(data3[8] - 1);
                final Object[] array6 = new Object[1];
                decodeName(b9, b10, (byte)(b10 | 0x3f), array6);
                final String s = (String)array6[0];
                try {
                    final Object[] array7 = new Object[4];
                    array7[3] = one;
                    array7[2] = token;
                    array7[1] = s;
                    array7[0] = context;
                    checker = ((Class<?>) replaceRegionSubtagIfNeeded.write(3 - Color.red(0), (char)(61372 - TextUtils.getOffsetAfter("", 0)), 257 - (android.os.Process.getThreadPriority(0) + 20 >> 6))).getMethod("MediaBrowserCompat$CustomActionResultReceiver", Context.class, String.class, int.class, int.class).invoke(null, array7);
                }
                catch (Throwable e) {
                    final Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                int checkA;
                try {
                    final int i = 14 - ExpandableListView.getPackedPositionChild(0L);
                    final char c = (char)(ViewConfiguration.getEdgeSlop() >> 16);
                    final long nanos = SystemClock.elapsedRealtimeNanos();
                    // The int and char arguments to replaceRegionSubtagIfNeeded.write come from
                    // platform calls, and the class it returns supplies the accessor invoked on
                    // checker. This accessor and RemoteActionCompatParcelizer below give the two
                    // values compared.
                    checkA = (Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(i, c, 1117 - (nanos < 0L ? -1 : nanos == 0L ? 0 : 1))).getMethod("IconCompatParcelizer", (Class<?>[])null).invoke(checker, (Object[])null);
                }
                catch (Throwable e) {
                    final Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                int checkB;
                try {
                    checkB = (Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(14 - (byte)KeyEvent.getModifierMetaStateMask(), (char)TextUtils.indexOf("", "", 0), 1116 - Color.green(0))).getMethod("RemoteActionCompatParcelizer", (Class<?>[])null).invoke(checker, (Object[])null);
                }
                catch (Throwable e) {
                    final Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // When the two values differ, checker is rebuilt with a second decoded string, and
                // both accessors are called on it again. Their results are discarded here and
                // compared again further down.
                if (checkB != checkA) {
                    final byte[] data4 = ExtractionResult.data;
                    final byte b11 = (byte)(data4[17] - 1);
                    final byte b12 = data4[105];
                    final byte b13 = (byte)(data4[8] - 1);
                    final Object[] array8 = new Object[1];
                    decodeName(b11, b12, b13, array8);
                    final String s2 = (String)array8[0];
                    try {
                        final Object[] array9 = new Object[4];
                        array9[3] = one;
                        array9[2] = token;
                        array9[1] = s2;
                        array9[0] = context;
                        checker = ((Class<?>) replaceRegionSubtagIfNeeded.write(Color.argb(0, 0, 0, 0) + 3, (char)(61372 - (ViewConfiguration.getEdgeSlop() >> 16)), 257 - (ViewConfiguration.getScrollBarSize() >> 8))).getMethod("MediaBrowserCompat$CustomActionResultReceiver", Context.class, String.class, int.class, int.class).invoke(null, array9);
                    }
                    catch (Throwable e) {
                        final Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    try {
                        ((Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(15 - (ViewConfiguration.getTouchSlop() >> 8), (char)(AndroidCharacter.getMirror('0') - 48), (KeyEvent.getMaxKeyCode() >> 16) + 1116)).getMethod("IconCompatParcelizer", (Class<?>[])null).invoke(checker, (Object[])null)).intValue();
                    }
                    catch (Throwable e) {
                        final Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    try {
                        final int i = ExpandableListView.getPackedPositionType(0L) + 15;
                        final long uptime = SystemClock.uptimeMillis();
                        ((Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(i, (char)(1 - (uptime < 0L ? -1 : uptime == 0L ? 0 : 1)), 1116 - (ViewConfiguration.getScrollBarFadeDuration() >> 16))).getMethod("RemoteActionCompatParcelizer", (Class<?>[])null).invoke(checker, (Object[])null)).intValue();
                    }
                    catch (Throwable e) {
                        final Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                }
                final float fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f);
                ((Class<?>) replaceRegionSubtagIfNeeded.write(3 - (fraction > 0.0f ? 1 : fraction == 0.0f ? 0 : -1), (char)(61372 - View.resolveSize(0, 0)), 257 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24))).getField("IconCompatParcelizer").set(null, checker);
                final Long now = SystemClock.elapsedRealtime();
                ((Class<?>) replaceRegionSubtagIfNeeded.write(3 - (ViewConfiguration.getEdgeSlop() >> 16), (char)(MotionEvent.axisFromString("") + 61373), (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 257)).getField("write").set(null, now);
            }
            int first;
            try {
                final int i = 15 - KeyEvent.getDeadChar(0, 0);
                final long threadTime = SystemClock.currentThreadTimeMillis();
                // Both the cached and the fresh path arrive here with a checker, whose two values
                // are read once more for the final comparison.
                first = (Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(i, (char)((threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) - 1), KeyEvent.getDeadChar(0, 0) + 1116)).getMethod("IconCompatParcelizer", (Class<?>[])null).invoke(checker, (Object[])null);
            }
            catch (Throwable e) {
                final Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int second;
            try {
                final int i = View.MeasureSpec.makeMeasureSpec(0, 0) + 15;
                final float maxVolume = AudioTrack.getMaxVolume();
                second = (Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(i, (char)(1 - (maxVolume > 0.0f ? 1 : maxVolume == 0.0f ? 0 : -1)), Gravity.getAbsoluteGravity(0, 0) + 1116)).getMethod("RemoteActionCompatParcelizer", (Class<?>[])null).invoke(checker, (Object[])null);
            }
            catch (Throwable e) {
                final Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            if (second != first) {
                // On a mismatch, the pair (second, first) is passed with 64 through
                // BestAvailableLocale to SingleGeneratedAdapterObserver.IconCompatParcelizer.
                SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(second, first, 64));
                Toast.makeText(null, second + ((Integer) null).intValue(), 1).show();
            }
            // Reached only when no exception escaped the check above.
            return this.nGetYaw(this.ptr);
        }
        catch (Throwable t) {
            // The compiler treats sneakyThrow as returning a RuntimeException, so this throw
            // statement closes the method. The original throwable is what actually propagates.
            throw sneakyThrow(t);
        }
    }

    // Decodes an obfuscated string from the data table.
    private static void decodeName(final byte b, final int i, final int i1, final Object[] out) {
        // Builds a string one byte at a time: the first byte is i + 49, and each next byte adds
        // data[index] - 7 to the previous one. For byte k ≥ 1, index is 108 - i1 + k.
        int value = i + 49;
        // The length is always even. b = 1 gives 20 bytes, and b must be at least -8 for the
        // length to be positive.
        final int length = b * 2 + 18;
        int index = 108 - i1;
        final byte[] data = ExtractionResult.data;
        final byte[] bytes = new byte[length];
        final int last = length - 1;
        int pos = 0;
        if (data == null) {
            value = value + index - 7;
        }
        while (true) {
            index++;
            bytes[pos] = (byte) value;
            final int next = pos + 1;
            if (pos == last) {
                // String(byte[], int hibyte) with hibyte 0 turns each byte, taken as 0 to 255,
                // directly into one char without a charset.
                out[0] = new String(bytes, 0);
                return;
            }
            value = value + data[index] - 7;
            pos = next;
        }
    }

    // Decodes an obfuscated string from the key table.
    private static void decodeName2(final int i, final byte b, final short s, final Object[] out) {
        final byte[] key = ExtractionResult.key;
        // Same running-sum scheme, using the key table: the first byte is 106 - i, and each next
        // byte adds key[index] + 2. For byte k ≥ 1, index is b + 4 + k.
        int value = 106 - i;
        int index = b + 4;
        // s = 1 gives 13 bytes and s = 5 gives 1. Any s of 6 or more gives a negative size and
        // fails on allocation.
        final int length = 16 - s * 3;
        final byte[] bytes = new byte[length];
        int pos = 0;
        if (key == null) {
            value = value + index + 2;
        }
        while (true) {
            bytes[pos] = (byte) value;
            if (++pos == length) {
                out[0] = new String(bytes, 0);
                return;
            }
            index++;
            value = value + key[index] + 2;
        }
    }

    
    public float getPitch() {
        // Read straight from native, with none of the checks getYaw performs.
        return this.nGetPitch(this.ptr);
    }

    public native float nGetPitch(final long p0);

    public native float nGetYaw(final long p0);

    
    public int getLivenessImageIndex() {
        return this.nGetLivenessImageIndex(this.ptr);
    }

    public native int nGetLivenessImageIndex(final long p0);

    
    public int getFacialScoreDiagnostic() {
        return this.nGetFacialScoreDiagnostic(this.ptr);
    }

    public native int nGetFacialScoreDiagnostic(final long p0);

    
    public void setFace(final Rect rect) {
        // The inverse of getFace: right and bottom become width and height. A null rect throws
        // NullPointerException before native is reached.
        Objects.requireNonNull(rect);
        this.nSetFace(this.ptr, new Rectangle(rect.left, rect.top, rect.width(), rect.height()));
    }

    
    public void setFaceAvailable(final boolean b) {
        this.nSetFaceAvailable(this.ptr, b);
    }

    public native void nSetFace(final long p0, final Rectangle p1);

    public native void nSetFaceAvailable(final long p0, final boolean p1);

    
    public void setFinalDiagnostic(final FinalDiagnostic finalDiagnostic) {
        Objects.requireNonNull(finalDiagnostic);
        // Native stores the value from FinalDiagnostic.getValue, while the parcel format uses
        // ordinal(). The two encodings are kept separate, and getEnum converts back.
        this.nSetFinalDiagnostic(this.ptr, FinalDiagnostic.getValue(finalDiagnostic));
    }

    public native void nSetFinalDiagnostic(final long p0, final int p1);

    
    public void setLeftEye(final Point point) {
        Objects.requireNonNull(point);
        // Copies into the SDK Point type, and a null point is rejected before the native call, as
        // in setRightEye.
        this.nSetLeftEye(this.ptr, new com.zaldedor.sdk.imaging.Point(point.x, point.y));
    }

    
    public void setLeftEyeAvailable(final boolean b) {
        this.nSetLeftEyeAvailable(this.ptr, b);
    }

    public native void nSetLeftEye(final long p0, final com.zaldedor.sdk.imaging.Point p1);

    public native void nSetLeftEyeAvailable(final long p0, final boolean p1);

    
    public void setRightEye(final Point point) {
        Objects.requireNonNull(point);
        this.nSetRightEye(this.ptr, new com.zaldedor.sdk.imaging.Point(point.x, point.y));
    }

    
    public void setRightEyeAvailable(final boolean b) {
        this.nSetRightEyeAvailable(this.ptr, b);
    }

    public native void nSetRightEye(final long p0, final com.zaldedor.sdk.imaging.Point p1);

    public native void nSetRightEyeAvailable(final long p0, final boolean p1);

    
    public void setSampleDiagnostic(final SampleDiagnostic sampleDiagnostic) {
        Objects.requireNonNull(sampleDiagnostic);
        this.nSetSampleDiagnostic(this.ptr, SampleDiagnostic.getValue(sampleDiagnostic));
    }

    
    public void setTemplate(final byte[] array) {
        // Unlike the other object setters, this accepts null. The Parcel constructor relies on
        // that for an absent template.
        this.nSetTemplate(this.ptr, array);
    }

    public native void nSetSampleDiagnostic(final long p0, final int p1);

    public native void nSetTemplate(final long p0, final byte[] p1);

    
    public void setValidPatterns(final int n) {
        this.nSetValidPatterns(this.ptr, n);
    }

    public native void nSetValidPatterns(final long p0, final int p1);

    
    public void setLivenessDiagnostic(final LivenessDiagnostic livenessDiagnostic) {
        Objects.requireNonNull(livenessDiagnostic);
        this.nSetLivenessDiagnostic(this.ptr, LivenessDiagnostic.getValue(livenessDiagnostic));
    }

    public native void nSetLivenessDiagnostic(final long p0, final int p1);

    
    public void setTemplateInfo(final TemplateInfo templateInfo) {
        Objects.requireNonNull(templateInfo);
        // Passes the TemplateInfo's own native handle rather than its two scores. A null argument
        // throws NullPointerException.
        this.nSetTemplateInfo(this.ptr, templateInfo.getPtr());
    }

    
    public void setFacialScore(final float n) {
        this.nSetFacialScore(this.ptr, n);
    }

    public native void nSetFacialScore(final long p0, final float p1);

    public native void nSetTemplateInfo(final long p0, final long p1);

    
    public void setFaceStabilized(final int n) {
        // Despite its name, this stores the value read later by getFaceStabilizedStatus.
        this.nSetFaceStabilizedStatus(this.ptr, n);
    }

    public native void nSetFaceStabilizedStatus(final long p0, final int p1);

    
    public void setTemplateRaw(final byte[] array) {
        // Null is allowed, as with setTemplate, and the Parcel constructor passes null for an
        // empty raw template.
        this.nSetTemplateRaw(this.ptr, array);
    }

    public native void nSetTemplateRaw(final long p0, final byte[] p1);

    
    public void setYaw(final float n) {
        this.nSetYaw(this.ptr, n);
    }

    public native void nSetYaw(final long p0, final float p1);

    
    public void setPitch(final float n) {
        this.nSetPitch(this.ptr, n);
    }

    public native void nSetPitch(final long p0, final float p1);

    
    public void setLivenessImageIndex(final int n) {
        this.nSetLivenessImageIndex(this.ptr, n);
    }

    public native void nSetLivenessImageIndex(final long p0, final int p1);

    
    public void setFacialScoreDiagnostic(final int n) {
        this.nSetFacialScoreDiagnostic(this.ptr, n);
    }

    public native void nSetFacialScoreDiagnostic(final long p0, final int p1);

    
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    
    @Override
    public void writeToParcel(final Parcel parcel, int n) {
        // The flags parameter is not used; n is reused as scratch for the 0/1 presence flags.
        // Every getter call reads from native again, so getFace, getTemplate and the others run
        // once per use.
        Objects.requireNonNull(parcel);
        n = ((this.getFace() == null) ? 0 : 1);
        parcel.writeInt(n);
        if (this.getFace() != null) {
            parcel.writeInt(this.getFace().left);
            parcel.writeInt(this.getFace().top);
            parcel.writeInt(this.getFace().right);
            parcel.writeInt(this.getFace().bottom);
        }
        // n stays 1 here unless the right eye is absent, and then it becomes the right eye's
        // presence flag.
        n = 1;
        parcel.writeInt((this.getFaceAvailable() ? 1 : 0));
        try {
            // Enums are written as ordinals, which the Parcel constructor turns back with
            // values()[ordinal].
            parcel.writeInt(this.getFinalDiagnostic().ordinal());
        }
        catch (ExtractorException ex) {
            ex.printStackTrace();
        }
        parcel.writeInt(((this.getLeftEye() == null) ? 0 : 1));
        if (this.getLeftEye() != null) {
            parcel.writeInt(this.getLeftEye().x);
            parcel.writeInt(this.getLeftEye().y);
        }
        parcel.writeInt((this.getLeftEyeAvailable() ? 1 : 0));
        if (this.getRightEye() == null) {
            n = 0;
        }
        parcel.writeInt(n);
        if (this.getRightEye() != null) {
            parcel.writeInt(this.getRightEye().x);
            parcel.writeInt(this.getRightEye().y);
        }
        parcel.writeInt((this.getRightEyeAvailable() ? 1 : 0));
        try {
            parcel.writeInt(this.getSampleDiagnostic().ordinal());
        }
        catch (ExtractorException ex) {
            ex.printStackTrace();
        }
        parcel.writeInt(this.getValidPatterns());
        try {
            // The template is written only when the final diagnostic is TemplateCreated, with a
            // length prefix and 0 standing for null. That is the condition the Parcel constructor
            // checks before reading it.
            if (this.getFinalDiagnostic() == FinalDiagnostic.TemplateCreated) {
                if (this.getTemplate() != null) {
                    parcel.writeInt(this.getTemplate().length);
                    parcel.writeByteArray(this.getTemplate());
                }
                else {
                    parcel.writeInt(0);
                }
            }
        }
        catch (ExtractorException ex) {
            ex.printStackTrace();
        }
        try {
            parcel.writeInt(this.getLivenessDiagnostic().ordinal());
        }
        catch (ExtractorException ex) {
            ex.printStackTrace();
        }
        try {
            final TemplateInfo nativeInfo = this.getTemplateInfo();
            // A default TemplateInfo stands in when native has none, so the reader always finds
            // exactly two floats at this point.
            final TemplateInfo templateInfo = (nativeInfo != null) ? nativeInfo : new TemplateInfo();
            parcel.writeFloat(templateInfo.getEyeGlassesScore());
            parcel.writeFloat(templateInfo.getTemplateScore());
        }
        catch (ExtractorException ex) {
            ex.printStackTrace();
        }
        parcel.writeFloat(this.getFacialScore());
        parcel.writeInt(this.getFaceStabilizedStatus());
        // The raw template is always length-prefixed, with 0 when there is none, matching the
        // unconditional read in the constructor.
        if (this.getTemplateRaw() != null) {
            parcel.writeInt(this.getTemplateRaw().length);
            parcel.writeByteArray(this.getTemplateRaw());
        }
        else {
            parcel.writeInt(0);
        }
        // This getYaw call runs the same cached check as a direct call, and any exception from it
        // escapes writeToParcel unchecked.
        parcel.writeFloat(this.getYaw());
        parcel.writeFloat(this.getPitch());
        parcel.writeInt(this.getLivenessImageIndex());
        parcel.writeInt(this.getFacialScoreDiagnostic());
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so the throwable is rethrown unchanged
        // whatever its type. The method never returns normally.
        throw (T) thrown;
    }
}
