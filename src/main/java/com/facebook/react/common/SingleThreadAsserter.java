/*
 * Binds itself to the first Thread that calls assertNow and fails the assertion on any later call
 * from another one. The current thread is not read directly: assertNow builds a class name and a
 * method name from the static byte table with decodeString, then calls that static no-argument
 * method by reflection. Any failure is unwrapped to its cause and rethrown unchecked through
 * sneakyThrow.
 */
package com.facebook.react.common;

import com.facebook.infer.annotation.Assertions;

/**
 * Class used to ensure {@link #assertNow()} is always be called on the same thread. There is no
 * synchronization done so {@link #assertNow()} isn't thread safe.
 */
public class SingleThreadAsserter {

  private static byte[] encodedData = {7, -35, -117, 74, -16, 5, 2, 15, -7, -4, 34, -18, -8, 15, 6, -1, 11, -19, 23, 53, -60, 13, -11, 9, 59, -36, -18, -8, 15, 6, -1};

  public static final int MediaBrowserCompat$CustomActionResultReceiver;

  /**
   * Null until the first assertNow stores its thread here; it is never cleared afterwards.
   */
  private Thread mThread = null;

  static {
    MediaBrowserCompat$CustomActionResultReceiver = 96;
  }

  public void assertNow() {
    try {
      Thread thread;
      try {
        byte marker = encodedData[15];
        byte classSeed = (byte) -encodedData[15];
        Object[] className = new Object[1];
        decodeString((byte) (marker + 1), classSeed, classSeed, className);
        Class<?> cls = Class.forName((String) className[0]);
        byte methodStart = (byte) -encodedData[15];
        byte methodSeed = (byte) (methodStart - 1);
        Object[] methodName = new Object[1];
        decodeString(methodStart, methodSeed, methodSeed, methodName);
        thread = (Thread) cls.getMethod((String) methodName[0], (Class<?>[]) null).invoke(null, (Object[]) null);
      } catch (java.lang.Throwable e) {
        // Exceptions thrown by the invoked method arrive wrapped, so the cause is rethrown to
        // surface the original; lookup errors with no cause are rethrown as they are.
        if (e.getCause() == null) {
          throw e;
        }
        throw e.getCause();
      }
      if (mThread == null) {
        mThread = thread;
      }
      boolean sameThread = false;
      if (thread == mThread) {
        sameThread = true;
      }
      Assertions.assertCondition(sameThread);
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  // Decodes an obfuscated string from encodedData into out[0].
  private static void decodeString(short start, int length, byte seed, Object[] out) {
    // After the first byte, each output byte is the previous value minus data[index] plus 2, with
    // index moving forward one entry per byte. Size is length*3+13, so length 1 yields 16 bytes
    // and reads 15 table entries.
    int value = seed * 7 + 99;
    int size = length * 3 + 13;
    int index = 16 - start * 12;
    byte[] data = encodedData;
    byte[] result = new byte[size];
    int last = size - 1;
    int pos;
    if (data == null) {
      index++;
      pos = 0;
      value = value + -last + 2;
    } else {
      pos = 0;
    }
    while (true) {
      result[pos] = (byte) value;
      if (pos == last) {
        out[0] = new String(result, 0);
        return;
      }
      pos++;
      byte delta = data[index];
      index++;
      value = value + -delta + 2;
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
