/*
 * Wraps a native image object held as a long pointer. The constructors create or copy that object
 * natively, initialize passes raw bytes with a width, a height and an ImageFormat code to the
 * native side, and the getters and rotateClockwise read from it. Before getWidth returns the
 * native width, it runs a reflective check whose result is cached in static fields and compares
 * two integers taken from that result; on a mismatch it reports details and throws. decodeString
 * rebuilds names from the static byte table, and sneakyThrow lets checked exceptions leave
 * getWidth unchanged.
 */
package com.zaldedor.sdk.imaging;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import o.BestAvailableLocale;
import o.SingleGeneratedAdapterObserver;
import o.replaceRegionSubtagIfNeeded;

/**
 * Class used to store images
 */
public class Image
{
	/**
	 * Byte table read by decodeString; each call reads forward from an offset derived from its
	 * index argument.
	 */
	private static byte[] encodedBytes = {74, -11, -72, 82, 7, 1, -7, -4, 13, -9, -3, 51, -23, -16, 13, 39, -42, 13, 1, 11, -19, 23, 53, -60, 13, -11, 9, 59, -35, -36, 8, 1, 17, -6};

	public static final int BASE_VALUE = 72;

    static
    {
        System.loadLibrary("FPhi.Extractor");
    }

    public native long nCreate();
    public native long nCreate2(long otherPtr);
    public native void nDestroy(long ptr);
    public native void nInitialize(long ptr, byte[] data, int width, int height, int format);
    public native int nGetHeight(long ptr);
    public native int nGetWidth(long ptr);
    public native Image nRotateClockwise(long ptr, int angle);

    /**
     * Adopts an already created native pointer as it is; no native call is made.
     */
    public Image(long ptr)
    {
        _ptr = ptr;
    }

    /**
     * Creates a new instance of a Image class
     */
    public Image()
    {
        // Allocates the native object only; pixel data is supplied later through initialize.
        _ptr = nCreate();
    }

    /**
     * Creates a new instance of the {@link Image} class copying the data from another instance
     * @param image Another instance to be copied
     */
    public Image(Image image)
    {
        Objects.requireNonNull(image);
        // The new pointer is produced natively from the other instance's pointer, so the two
        // objects hold distinct pointers.
        _ptr = nCreate2(image._ptr);
    }

    /**
     * Creates a new instance of the {@link Image} class from a image data
     * @param imageData The image data
     * @param width The image width
     * @param height The image height
     * @param format The image format
     */
    public Image(byte[] imageData, int width, int height, ImageFormat format)
    {
        // Both arguments are checked before any native allocation, so a null throws
        // NullPointerException and no native object is created.
        Objects.requireNonNull(imageData);
        Objects.requireNonNull(format);
        _ptr = nCreate();
        // The enum is turned into its integer code before it crosses into native code, for example
        // RGB_24bpp becomes 2.
        nInitialize(_ptr, imageData, width, height, ImageFormat.getValue(format));
    }

    /**
     * Returns the native object pointer
     * @return Returns the native object pointer
     */
    public long getPtr()
    {
        return _ptr;
    }

    /**
     * Initializes the image data
     * @param imageData The image data
     * @param width The image width
     * @param height The image height
     * @param format The image format
     */
    public void initialize(byte[] imageData, int width, int height, ImageFormat format)
    {
        Objects.requireNonNull(imageData);
        Objects.requireNonNull(format);
        // Initializes the existing native object again instead of allocating a new one; width and
        // height are passed on unchecked.
        nInitialize(_ptr, imageData, width, height, ImageFormat.getValue(format));
    }

    /**
     * Gets the image height
     * @return The image height
     */
    public int getHeight()
    {
        return nGetHeight(_ptr);
    }

    /**
     * Gets the image width
     * @return The image width
     */
    public int getWidth()
    {
        // Any Throwable raised inside, including checked ones from reflection, reaches the final
        // catch and is rethrown unchanged through sneakyThrow.
        try {
            // The cached check result is reused while it is at most 1855 ms old
            long lastCheckTime = ((Class) replaceRegionSubtagIfNeeded.write(18 - Color.alpha(0),
                    (char) (ViewConfiguration.getMinimumFlingVelocity() >> 16), 288 - View.MeasureSpec.getMode(0)))
                    .getField("read").getLong(null);
            Object checkResult;
            // -1 means no cached result. Otherwise a stored stamp of, say, 10000 ms keeps the
            // cache valid until elapsedRealtime passes 11855.
            if (lastCheckTime != -1L && lastCheckTime + 1855L >= SystemClock.elapsedRealtime()) {
                int nameLength = View.resolveSizeAndState(0, 0, 0) + 18;
                char key = (char) (ViewConfiguration.getScrollBarSize() >> 8);
                long threadTime = SystemClock.currentThreadTimeMillis();
                // Cache still fresh: the object stored in the static field MediaMetadataCompat of
                // the same class is reused instead of being computed again.
                checkResult = ((Class) replaceRegionSubtagIfNeeded.write(nameLength, key,
                        (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) + 287))
                        .getField("MediaMetadataCompat").get(null);
            } else {
                int checkInput;
                try {
                    // Cache stale or empty: this instance is passed to a static method whose class
                    // and method names are rebuilt by decodeString, and its int result is kept.
                    Object[] invokeArgs = {this};
                    byte classIndex = encodedBytes[5];
                    byte classKey = classIndex;
                    Object[] className = new Object[1];
                    // The class name uses encodedBytes[5] as index and key and one less as the
                    // length argument; the method name below uses one less for all three.
                    decodeString(classIndex, classKey, (byte) (classKey - 1), className);
                    Class<?> checkClass = Class.forName((String) className[0]);
                    byte methodIndex = (byte) (encodedBytes[5] - 1);
                    byte methodKey = methodIndex;
                    Object[] methodName = new Object[1];
                    decodeString(methodIndex, methodKey, methodKey, methodName);
                    checkInput = (Integer) checkClass.getMethod((String) methodName[0], Object.class).invoke(null, invokeArgs);
                } catch (Throwable e) {
                    // Reflection wraps an exception thrown by the invoked method in an
                    // InvocationTargetException, so its cause is rethrown to surface the original
                    // error; any other failure is rethrown as it is. The same pattern repeats for
                    // each reflective call below.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                try {
                    Object[] invokeArgs = {checkInput};
                    // The int result goes to the static method
                    // MediaBrowserCompat$CustomActionResultReceiver of the cache class, which
                    // yields the object examined below.
                    checkResult = ((Class) replaceRegionSubtagIfNeeded.write(KeyEvent.getDeadChar(0, 0) + 18,
                            (char) View.resolveSize(0, 0), Color.alpha(0) + 288))
                            .getMethod("MediaBrowserCompat$CustomActionResultReceiver", int.class).invoke(null, invokeArgs);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                ((Class) replaceRegionSubtagIfNeeded.write((ViewConfiguration.getWindowTouchSlop() >> 8) + 18,
                        (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                        KeyEvent.keyCodeFromString("") + 288)).getField("MediaMetadataCompat").set(null, checkResult);
                // The new result is stored in MediaMetadataCompat before the time stamp is written
                // to read. Calls within the next 1855 ms then take the cached branch.
                Long now = SystemClock.elapsedRealtime();
                int nameLength = Drawable.resolveOpacity(0, 0) + 18;
                long childPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                ((Class) replaceRegionSubtagIfNeeded.write(nameLength,
                        (char) ((childPosition < 0L ? -1 : childPosition == 0L ? 0 : 1) + 1),
                        ExpandableListView.getPackedPositionType(0L) + 288)).getField("read").set(null, now);
            }
            // Both integers come from no-argument methods called on the result object, through a
            // class resolved with the arguments 28, 27636 and 1152. The sign expression adds 1 to
            // 27 because elapsedRealtimeNanos is positive.
            int expected;
            try {
                long nanos = SystemClock.elapsedRealtimeNanos();
                expected = (Integer) ((Class) replaceRegionSubtagIfNeeded.write((nanos < 0L ? -1
                        : nanos == 0L ? 0 : 1) + 27, (char) (27636 - TextUtils.indexOf("", "")),
                        1152 - View.combineMeasuredStates(0, 0))).getMethod("write").invoke(checkResult);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int actual;
            try {
                actual = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(KeyEvent.getDeadChar(0, 0) + 28,
                        (char) (View.resolveSize(0, 0) + 27636),
                        (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 1152))
                        .getMethod("IconCompatParcelizer").invoke(checkResult);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // The native width is returned only when the value from IconCompatParcelizer equals
            // the one from write. The comparison runs on every call, even when the result comes
            // from the cache.
            if (actual == expected) {
                return nGetWidth(_ptr);
            }
            // Check failed: report it and abort
            List details = new ArrayList<>();
            // On a mismatch, one more value from RemoteActionCompatParcelizer is collected as the
            // only entry in the details list.
            Object detail;
            try {
                int nameLength = Drawable.resolveOpacity(0, 0) + 28;
                long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
                detail = ((Class) replaceRegionSubtagIfNeeded.write(nameLength,
                        (char) (27636 - (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1)),
                        TextUtils.indexOf("", '0', 0) + 1153)).getMethod("RemoteActionCompatParcelizer")
                        .invoke(checkResult);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            details.add(detail);
            // The actual and expected values, the number 16 and the details list are passed to
            // SingleGeneratedAdapterObserver.IconCompatParcelizer before the exception carrying
            // the actual value is thrown.
            SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(actual, expected, 16, details));
            throw new RuntimeException(String.valueOf(actual));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rotates the image clockwise
     * @param angle The rotation angle
     * @return Returns the rotated image
     */
    public Image rotateClockwise(int angle)
    {
        // Native code returns the rotated image as a separate Image; the _ptr of this instance is
        // left unchanged.
        return nRotateClockwise(_ptr, angle);
    }

    /**
     * Native object pointer
     */
    private long _ptr;

	/**
	 * Builds a string of 16 + 3*index3 bytes. The first byte is index2 + 105, and each later byte
	 * is the previous one minus encodedBytes[offset] plus 2, reading forward from offset 4 +
	 * 15*index. The result is returned through args[0].
	 */
	private static void decodeString(short index, byte index2, int index3, Object[] args) {
		int bLength = 16 + index3*3;
		int offset = 4 + index * 15;
		int v0 = index2 + 105;

		byte[] encArray = encodedBytes;
		byte[] buf = new byte[bLength];
		if (encArray == null) {
			offset++;
			v0 = v0 - bLength + 2;
		}

		int i1 = 0;
		while (true) {
			// The cast keeps only the low 8 bits, so v0 may run past the byte range without
			// affecting the stored bytes.
			buf[i1] = (byte) v0;
			if (++i1 == bLength) {
				// The String(byte[], int) constructor with a high byte of 0 maps each byte to a
				// char whose high byte is zero, so negative bytes become chars 128 to 255 without
				// using any charset.
				args[0] = new String(buf, 0);
				return;
			}
			v0 += -encArray[offset++] + 2;
		}
	}

	/**
	 * Rethrows any Throwable without declaring it. The cast to T is erased at run time, so checked
	 * exceptions escape unchanged, and the RuntimeException return type lets callers write throw
	 * sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
