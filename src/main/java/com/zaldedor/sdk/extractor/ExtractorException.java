/*
 * An exception that carries an ExtractorExceptionType, built either from the type itself or from
 * its integer code. Reading the type first runs a time-cached check. A verifier object and its
 * timestamp are kept in static fields of a class obtained through
 * replaceRegionSubtagIfNeeded.write. When stale, the verifier is rebuilt from the application
 * Context and an integer computed from this exception, and two integers read from it are then
 * compared. The two private decoders rebuild class and method names from the static byte tables,
 * and sneakyThrow lets any throwable from the reflective calls escape unchanged.
 */
package com.zaldedor.sdk.extractor;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import o.BestAvailableLocale;
import o.SingleGeneratedAdapterObserver;
import o.replaceRegionSubtagIfNeeded;

public class ExtractorException extends Exception 
{
	public static final int FIRST_SEED = 184;
	public static final int SECOND_SEED = 125;

	/**
	 * Source bytes for decodeIconString, where each next output character is the previous one
	 * minus a table byte plus 2.
	 */
	private static byte[] ICON_CONSTANT = {(byte) 0x1e, (byte) 0x0e, (byte) 0xfa, (byte) 0x63, (byte) 0x07, (byte) 0x01, (byte) 0xf9, (byte) 0xfc, (byte) 0x0d, (byte) 0xf7, (byte) 0xfd, (byte) 0x33, (byte) 0xe9, (byte) 0xf0, (byte) 0x0d, (byte) 0x27, (byte) 0xd6, (byte) 0x0d, (byte) 0x01, (byte) 0x0b, (byte) 0xed, (byte) 0x17, (byte) 0x35, (byte) 0xc4, (byte) 0x0d, (byte) 0xf5, (byte) 0x09, (byte) 0x3b, (byte) 0xdd, (byte) 0xdc, (byte) 0x08, (byte) 0x01, (byte) 0x11, (byte) 0xfa};
	/**
	 * Source bytes for decodeReadString, where each next output character is the previous one
	 * minus a table byte minus 7.
	 */
	private static byte[] READ_CONSTANT = {(byte) 0x1f, (byte) 0x96, (byte) 0x0c, (byte) 0xce, (byte) 0xec, (byte) 0x03, (byte) 0xeb, (byte) 0xfc, (byte) 0xff, (byte) 0xfe, (byte) 0x2f, (byte) 0xc6, (byte) 0xea, (byte) 0xf9, (byte) 0x3b, (byte) 0xe6, (byte) 0xd7, (byte) 0xe8, (byte) 0x04, (byte) 0xec, (byte) 0x06, (byte) 0xee, (byte) 0xf4, (byte) 0x1e, (byte) 0xe5, (byte) 0xef, (byte) 0x06, (byte) 0xfd, (byte) 0xf6, (byte) 0xe7, (byte) 0xfc, (byte) 0xf9, (byte) 0x06, (byte) 0xf0, (byte) 0xf3, (byte) 0x2c, (byte) 0xca, (byte) 0xf9, (byte) 0xfd, (byte) 0xfc, (byte) 0xff, (byte) 0xfb, (byte) 0xe6, (byte) 0x04, (byte) 0xf3, (byte) 0xfa};

	private ExtractorExceptionType exceptionType;
	
	public ExtractorException(int exceptionType)
	{
		// The integer code is mapped through ExtractorExceptionType.getEnum.
		this.exceptionType = ExtractorExceptionType.getEnum(exceptionType);
	}
	
	public ExtractorException(ExtractorExceptionType exceptionType)
	{
		this.exceptionType = exceptionType;
	}

	// Runtime integrity check: refreshes the cached verifier when it is older than 1925 ms
	// and fails when its two values differ.
	public ExtractorExceptionType getExceptionType() 
	{
		try {
			// The last refresh time is read from a static long field, and a value of -1 is always
			// treated as stale.
			long checkedAt = ((Class) replaceRegionSubtagIfNeeded.write(17 - TextUtils.indexOf("", '0', 0, 0),
					(char) (ViewConfiguration.getScrollBarSize() >> 8), 287 - android.os.Process.getGidForName("")))
					.getField("IconCompatParcelizer").getLong(null);
			Object verifier;
			// elapsedRealtime is monotonic, so changing the wall clock neither extends nor
			// shortens the reuse window.
			if (checkedAt != -1L && checkedAt + 1925L >= SystemClock.elapsedRealtime()) {
				verifier = ((Class) replaceRegionSubtagIfNeeded.write(18 - View.MeasureSpec.makeMeasureSpec(0, 0),
						(char) (ViewConfiguration.getFadingEdgeLength() >> 16), 287 - TextUtils.indexOf("", '0', 0)))
						.getField("RemoteActionCompatParcelizer").get(null);
			} else {
				byte classSeed = (byte) (READ_CONSTANT[8] + 1);
				Object[] className = new Object[1];
				decodeReadString(classSeed, classSeed, classSeed, className);
				// The class and method names come from decodeReadString, and the method is invoked
				// as a static no-argument call whose result is cast to Context.
				Class<?> contextHolder = Class.forName((String) className[0]);
				byte methodSeed = (byte) -READ_CONSTANT[8];
				Object[] methodName = new Object[1];
				decodeReadString(methodSeed, methodSeed, methodSeed, methodName);
				Context context = (Context) contextHolder.getMethod((String) methodName[0]).invoke(null, (Object[]) null);
				if (context != null) {
					context = context.getApplicationContext();
				}
				// When no Context can be obtained, the check is skipped and the type is returned
				// without verification.
				if (context == null) {
					return exceptionType;
				}
				int hash;
				try {
					Object[] hashArgs = {this};
					byte hashClassSeed = (byte) (ICON_CONSTANT[5] - 1);
					Object[] hashClassName = new Object[1];
					decodeIconString(hashClassSeed, hashClassSeed, hashClassSeed, hashClassName);
					Class<?> hashClass = Class.forName((String) hashClassName[0]);
					byte hashMethodSeed = (byte) ICON_CONSTANT[5];
					Object[] hashMethodName = new Object[1];
					decodeIconString(hashMethodSeed, hashMethodSeed, (byte) (hashMethodSeed - 1), hashMethodName);
					// The integer is produced by a static one-argument method that receives this
					// exception, with its class and name taken from decodeIconString.
					hash = (Integer) hashClass.getMethod((String) hashMethodName[0], Object.class).invoke(null, hashArgs);
				} catch (Throwable e) {
					// Reflection wraps a failure of the invoked method in
					// InvocationTargetException, so throwing the cause surfaces the original
					// error; each reflective call below repeats this pattern.
					Throwable cause = e.getCause();
					if (cause != null) {
						throw cause;
					}
					throw e;
				}
				try {
					Object[] createArgs = new Object[2];
					createArgs[1] = hash;
					createArgs[0] = context;
					// The verifier comes from a static write(Context, int) call given the
					// application context and the integer computed above.
					verifier = ((Class) replaceRegionSubtagIfNeeded.write((ViewConfiguration.getWindowTouchSlop() >> 8) + 18,
							(char) (android.os.Process.myTid() >> 22), 288 - View.combineMeasuredStates(0, 0)))
							.getMethod("write", Context.class, int.class).invoke(null, createArgs);
				} catch (Throwable e) {
					Throwable cause = e.getCause();
					if (cause != null) {
						throw cause;
					}
					throw e;
				}
				float scrollFriction = ViewConfiguration.getScrollFriction();
				long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
				((Class) replaceRegionSubtagIfNeeded.write(19
						- (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
						(char) (1 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1)),
						(ViewConfiguration.getFadingEdgeLength() >> 16) + 288)).getField("RemoteActionCompatParcelizer")
						.set(null, verifier);
				// The verifier and this timestamp are both stored, so a later call inside the
				// window skips the Context lookup and the rebuild.
				Long now = SystemClock.elapsedRealtime();
				((Class) replaceRegionSubtagIfNeeded.write((byte) KeyEvent.getModifierMetaStateMask() + 19,
						(char) (ViewConfiguration.getTapTimeout() >> 16), 287 - TextUtils.lastIndexOf("", '0', 0)))
						.getField("IconCompatParcelizer").set(null, now);
			}
			int expected;
			try {
				// expected comes from the verifier's no-argument write method, and actual, below,
				// from its no-argument IconCompatParcelizer method.
				expected = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(28
						- (ViewConfiguration.getTapTimeout() >> 16),
						(char) ((ViewConfiguration.getLongPressTimeout() >> 16) + 27636),
						1152 - (ViewConfiguration.getDoubleTapTimeout() >> 16))).getMethod("write", null)
						.invoke(verifier, null);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			int actual;
			try {
				actual = (Integer) ((Class) replaceRegionSubtagIfNeeded.write(View.combineMeasuredStates(0, 0) + 28,
						(char) (View.combineMeasuredStates(0, 0) + 27636), View.MeasureSpec.getMode(0) + 1152))
						.getMethod("IconCompatParcelizer", null).invoke(verifier, null);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			// On a mismatch, an object built from both values and the constant 4 is passed to
			// SingleGeneratedAdapterObserver.IconCompatParcelizer, and then a RuntimeException
			// carrying the actual value is thrown.
			if (actual != expected) {
				SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(actual, expected, 4));
				throw new RuntimeException(String.valueOf(actual));
			}
			return exceptionType;
		} catch (Throwable thrown) {
			// Checked throwables from the reflective steps are rethrown unwrapped, even though
			// getExceptionType declares none.
			throw sneakyThrow(thrown);
		}
	}

	// Decodes a string from ICON_CONSTANT into out[0].
	private static void decodeIconString(byte seed, short startKey, int sizeKey, Object[] out)
	{
		// The three keys set the start index, the output length and the first character; for
		// example, seed, startKey and sizeKey all equal to 1 give start 3, length 12 and first
		// value 105.
		int index = 18 - startKey * 15;
		int size = 16 - sizeKey * 4;
		int value = 106 - seed;
		byte[] table = ICON_CONSTANT;
		byte[] chars = new byte[size];
		int last = size - 1;
		int pos;
		if (table == null) {
			value = index - value + 2;
			pos = 0;
		} else {
			pos = 0;
		}
		while (true) {
			// Each pass stores the current value and stops after writing position size-1; index is
			// advanced before the table is read, so the first byte used is table[start+1].
			chars[pos] = (byte) value;
			index++;
			if (pos == last) {
				// String(byte[], int) with hibyte 0 maps each byte to the char of the same
				// unsigned value.
				out[0] = new String(chars, 0);
				return;
			}
			pos++;
			value = value - table[index] + 2;
		}
	}

	// Decodes a string from READ_CONSTANT into out[0].
	private static void decodeReadString(int seed, byte sizeKey, int startKey, Object[] out)
	{
		// For example, with all three arguments equal to 1, the first value is 99, the length is
		// 18 and reading starts at index 29.
		int value = seed * 2 + 97;
		int size = 26 - (sizeKey << 3);
		byte[] table = READ_CONSTANT;
		int index = startKey * 25 + 4;
		byte[] chars = new byte[size];
		int pos;
		if (table == null) {
			int adjusted = size - index;
			index++;
			pos = 0;
			value = adjusted - 7;
		} else {
			pos = 0;
		}
		while (true) {
			chars[pos] = (byte) value;
			// Unlike decodeIconString, the index is advanced after the table is read, so the first
			// byte used is table[start].
			if (++pos == size) {
				out[0] = new String(chars, 0);
				return;
			}
			byte delta = table[index];
			index++;
			value = value - delta - 7;
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original throwable leaves as it is, and the
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
