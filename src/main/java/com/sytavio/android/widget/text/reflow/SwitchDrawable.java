/*
 * Draws a tinted bitmap region scaled into its bounds, and exposes its position, size, alpha and
 * tint progress as animatable Property objects. TOP_LEFT, WIDTH and HEIGHT store a field and then
 * call updateBounds, which reads position, so TOP_LEFT must be set before WIDTH or HEIGHT or the
 * bounds update throws a NullPointerException. PROGRESS blends fromColor toward toColor in HSL
 * into the shared hsl array, tints the paint with it, and swaps in the target bitmap once progress
 * reaches switchPoint. The WIDTH setter and the PROGRESS getter also run a reflective check whose
 * result is cached in static fields with a timestamp, and they decode class and method names from
 * byte tables before use.
 */
package com.sytavio.android.widget.text.reflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Property;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import o.BestAvailableLocale;
import o.LifecycleCameraRepository$LifecycleCameraRepositoryObserver;
import o.SingleGeneratedAdapterObserver;
import o.replaceRegionSubtagIfNeeded;

/**
 * Only the current from bitmap and rectangle are ever drawn; the to pair becomes visible only
 * after PROGRESS copies it over.
 */
class SwitchDrawable extends Drawable {


    /**
     * Read only by decodeString; entry 8 is also the seed from which the WIDTH setter derives its
     * decode keys.
     */
    public static final byte[] encodedNames = {95, -44, -103, -31, 20, -3, 21, 4, 1, 2, -47, 58, 22, 7, -59, 26, 41, 24, -4, 20, -6, 18, 12, -30, 27, 17, -6, 3, 10, 25, 4, 7, -6, 16, 13, -44, 54, 7, 3, 4, 1, 5, 26, -4, 13, 6};
    public static final int PLAYBACK_STATE_CODE = 239;
  /**
   * Stores the caller's PointF reference itself, so later changes to that object move nothing
   * until the next set call recomputes bounds.
   */
  static final Property<SwitchDrawable, PointF> TOP_LEFT = new Property<SwitchDrawable, PointF>(PointF.class, "topLeft") {
    @Override public PointF get(SwitchDrawable object) {
      return object.position;
    }

    @Override public void set(SwitchDrawable object, PointF value) {
      object.position = value;
      object.updateBounds();
    }
  };
  static final Property<SwitchDrawable, Integer> WIDTH = new Property<SwitchDrawable, Integer>(Integer.class, "width") {
    @Override public Integer get(SwitchDrawable object) {
      return object.width;
    }

    @Override public void set(SwitchDrawable object, Integer value) {
      try {
          // Unboxing here means a null value throws before any other work is done.
          int newVal = value.intValue();
          // A recent cached check result is reused; otherwise it is recomputed and cached again.
          float complexToFloat = TypedValue.complexToFloat(0);
          // A stored timestamp of -1 marks that no check result is cached yet. The arguments
          // reduce to 34, 64058 and 306, because complexToFloat(0) is 0.0 and indexOf on an empty
          // string returns -1; the lookup at the next branch resolves to the same triple.
          long lastCheck = ((Class<?>) replaceRegionSubtagIfNeeded.write(34 - (KeyEvent.getMaxKeyCode() >> 16), (char) ((complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 64058), TextUtils.indexOf("", '0', 0, 0) + 307)).getField("read").getLong(null);
          Object dp;
          // The cache is valid for 2017 ms of the elapsedRealtime clock after the stored
          // timestamp.
          if (lastCheck != -1L && lastCheck + 2017L >= SystemClock.elapsedRealtime()) {
              dp = ((Class<?>) replaceRegionSubtagIfNeeded.write(MotionEvent.axisFromString("") + 35, (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 64058), 306 - (ViewConfiguration.getFadingEdgeLength() >> 16))).getField("write").get(null);
          } else {
              // The same byte is passed as all three keys, so the decoded length, start offset and
              // first character all depend on this one table entry.
              byte classKey = encodedNames[8];
              Object[] classOut = new Object[1];
              SwitchDrawable.decodeString(classKey, classKey, classKey, classOut);
              Class<?> cls = Class.forName((String) classOut[0]);
              // Using a key one lower decodes a different name from the same table, here a static
              // no-argument method on the decoded class.
              byte methodKey = (byte) (SwitchDrawable.encodedNames[8] - 1);
              Object[] methodOut = new Object[1];
              SwitchDrawable.decodeString(methodKey, methodKey, methodKey, methodOut);
              Context context = (Context) cls.getMethod((String) methodOut[0]).invoke(null, (Object[]) null);
              if (context != null) {
                  // Only the application context is passed on to the check.
                  context = context.getApplicationContext();
              }
              // Without a context the check is skipped entirely and the width is still applied, so
              // the setter keeps working.
              if (context == null) {
                  object.width = newVal;
                  object.updateBounds();
                  return;
              }
              try {
                  // The arguments are the context, the requested width and a zero.
                  Object[] args = new Object[]{context, Integer.valueOf(newVal), 0};
                  long nanos = SystemClock.elapsedRealtimeNanos();
                  // A positive nanosecond clock makes the first argument 35 - 1 = 34, and
                  // keyCodeFromString("") yields 0, so this is the same 34, 64058, 306 class used
                  // for the cache fields.
                  dp = ((Class<?>) replaceRegionSubtagIfNeeded.write(35 - (nanos < 0L ? -1 : nanos == 0L ? 0 : 1), (char) (KeyEvent.keyCodeFromString("") + 64058), TextUtils.indexOf("", '0', 0, 0) + 307)).getMethod("read", Context.class, Integer.TYPE, Integer.TYPE).invoke(null, args);
              } catch (Throwable th2) {
                  // Reflection wraps failures of the invoked method, so its cause is rethrown to
                  // surface the original exception instead of the wrapper.
                  Throwable cause2 = th2.getCause();
                  if (cause2 != null) {
                      throw cause2;
                  }
                  throw th2;
              }
              ((Class<?>) replaceRegionSubtagIfNeeded.write(34 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), (char) (TextUtils.getOffsetAfter("", 0) + 64058), (byte) KeyEvent.getModifierMetaStateMask() + 307)).getField("write").set(null, dp);
              Long now = SystemClock.elapsedRealtime();
              ((Class<?>) replaceRegionSubtagIfNeeded.write(34 - Color.green(0), (char) (64058 - (android.os.Process.myTid() >> 22)), 306 - TextUtils.indexOf("", "", 0, 0))).getField("read").set(null, now);
          }
          int expected;
          try {
              float minVolume = AudioTrack.getMinVolume();
              // The arguments reduce to 12, 18743 and 1180, since getMinVolume is 0.0 and the
              // packed group of 0 is 0; the following lookup reaches the same triple through 18744
              // - 1 and 1179 + 1.
              expected = (Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(12 - Color.argb(0, 0, 0, 0), (char) (18743 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)), ExpandableListView.getPackedPositionGroup(0L) + 1180)).getMethod("IconCompatParcelizer", new Class[0]).invoke(dp, new Object[0]);
          } catch (Throwable th3) {
              Throwable cause3 = th3.getCause();
              if (cause3 != null) {
                  throw cause3;
              }
              throw th3;
          }
          int actual;
          try {
              long nanos = SystemClock.elapsedRealtimeNanos();
              actual = (Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(12 - Gravity.getAbsoluteGravity(0, 0), (char) (18744 - (nanos < 0L ? -1 : nanos == 0L ? 0 : 1)), 1179 - android.os.Process.getGidForName(""))).getMethod("read", new Class[0]).invoke(dp, new Object[0]);
          } catch (Throwable th4) {
              Throwable cause4 = th4.getCause();
              if (cause4 != null) {
                  throw cause4;
              }
              throw th4;
          }
          // On a mismatch the details are reported and the app is made to fail.
          if (actual != expected) {
              // On a mismatch the two differing values, the code 8 and two more values read from
              // dp are bundled into one BestAvailableLocale for reporting.
              List list = new ArrayList<>();
              Object first;
              try {
                  long elapsedRealtime = SystemClock.elapsedRealtime();
                  first = ((Class<?>) replaceRegionSubtagIfNeeded.write(Drawable.resolveOpacity(0, 0) + 12, (char) (TextUtils.getTrimmedLength("") + 18743), (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 1179)).getMethod("write", new Class[0]).invoke(dp, new Object[0]);
              } catch (Throwable th5) {
                  Throwable cause5 = th5.getCause();
                  if (cause5 != null) {
                      throw cause5;
                  }
                  throw th5;
              }
              list.add(first);
              Object second;
              try {
                  second = ((Class<?>) replaceRegionSubtagIfNeeded.write(12 - (ViewConfiguration.getTapTimeout() >> 16), (char) (TextUtils.indexOf("", "", 0, 0) + 18743), (ViewConfiguration.getDoubleTapTimeout() >> 16) + 1180)).getMethod("MediaBrowserCompat$ItemReceiver", new Class[0]).invoke(dp, new Object[0]);
              } catch (Throwable th6) {
                  Throwable cause6 = th6.getCause();
                  if (cause6 != null) {
                      throw cause6;
                  }
                  throw th6;
              }
              list.add(second);
              SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(actual, expected, 8, list));
              // The product of consecutive integers (actual - 1) * actual is always even, so the
              // divisor is 0 and an ArithmeticException is thrown before makeText runs.
              Toast.makeText(null, actual / ((actual - 1) * actual % 2), 0).show();
          }
          // Reached only when the check passes or the cached result matches, so a mismatch leaves
          // the old width in place.
          object.width = newVal;
          object.updateBounds();
      } catch (Throwable undeclared) {
          // Rethrowing through sneakyThrow lets checked throwables from the reflective calls
          // escape a set method that declares none.
          throw sneakyThrow(undeclared);
      }
    }

    // The cast to T is unchecked and erased, so the original throwable is thrown unchanged; the
    // return type only lets callers write throw.
    private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  };
  static final Property<SwitchDrawable, Integer> HEIGHT = new Property<SwitchDrawable, Integer>(Integer.class, "height") {
    @Override public Integer get(SwitchDrawable object) {
      return object.height;
    }

    // Like WIDTH, but with no check; unboxing a null value throws.
    @Override public void set(SwitchDrawable object, Integer value) {
      object.height = value;
      object.updateBounds();
    }
  };
  static final Property<SwitchDrawable, Integer> ALPHA = new Property<SwitchDrawable, Integer>(Integer.class, "alpha") {
    @Override public Integer get(SwitchDrawable object) {
      // The alpha is read through an external static helper rather than directly from the paint
      // that setAlpha writes.
      return LifecycleCameraRepository$LifecycleCameraRepositoryObserver.MediaBrowserCompat$CustomActionResultReceiver(object);
    }

    @Override public void set(SwitchDrawable object, Integer value) {
      object.setAlpha(value);
    }
  };
  static final Property<SwitchDrawable, Float> PROGRESS = new Property<SwitchDrawable, Float>(Float.class, "progress") {
    // Read only by decodeFirst; entry 5 seeds the keys for the helper class and method names.
    private static byte[] decodeTable = {50, -76, -80, -3, 7, 1, -7, -4, 13, -9, -3, 51, -23, -16, 13, 39, -42, 13, 1, 11, -19, 23, 53, -60, 13, -11, 9, 59, -35, -36, 8, 1, 17, -6};
    public static final int FIRST_CODE = 123;
    // Read only by decodeSecond; entry 8 seeds the keys for the context-providing class and method
    // names.
    private static byte[] decodeTable2 = {74, 49, 72, -91, -20, 3, -21, -4, -1, -2, 47, -58, -22, -7, 59, -26, -41, -24, 4, -20, 6, -18, -12, 30, -27, -17, 6, -3, -10, -25, -4, -7, 6, -16, -13, 44, -54, -7, -3, -4, -1, -5, -26, 4, -13, -6};
    public static final int SECOND_CODE = 135;

    @Override public Float get(SwitchDrawable object) {
      // Ignores the drawable; readProgress returns 0.0F on each path that does not throw, so
      // animators reading this property always see 0.
      return readProgress();
    }

    private Float readProgress() {
      try {
          // A recent cached check result is reused; otherwise it is recomputed and cached again.
          long lastCheck = ((Class<?>) replaceRegionSubtagIfNeeded.write(android.os.Process.getGidForName("") + 27, (char) (ViewConfiguration.getJumpTapTimeout() >> 16), 593 - TextUtils.indexOf("", '0', 0))).getField("IconCompatParcelizer").getLong(null);
          Object obj;
          if (lastCheck != -1L && lastCheck + 2046L >= SystemClock.elapsedRealtime()) {
              obj = ((Class<?>) replaceRegionSubtagIfNeeded.write(26 - (ViewConfiguration.getJumpTapTimeout() >> 16), (char) (ViewConfiguration.getFadingEdgeLength() >> 16), Color.alpha(0) + 594)).getField("RemoteActionCompatParcelizer").get(null);
          } else {
              // The class key is the table entry plus one and the method key its negation, so two
              // different names come from one table.
              byte classKey = (byte) (decodeTable2[8] + 1);
              Object[] classOut = new Object[1];
              decodeSecond(classKey, classKey, classKey, classOut);
              Class<?> cls = Class.forName((String) classOut[0]);
              byte methodKey = (byte) (-decodeTable2[8]);
              Object[] methodOut = new Object[1];
              decodeSecond(methodKey, methodKey, methodKey, methodOut);
              Context applicationContext = (Context) cls.getMethod((String) methodOut[0]).invoke(null, (Object[]) null);
              if (applicationContext != null) {
                  applicationContext = applicationContext.getApplicationContext();
              }
              // Without a context no check runs and the getter still returns 0.
              if (applicationContext == null) {
                  return 0.0F;
              }
              int code;
              try {
                  // The Property instance itself is passed to the helper method, not the drawable.
                  Object[] selfArgs = {this};
                  byte helperLowKey = (byte) (decodeTable[5] - 1);
                  byte helperHighKey = decodeTable[5];
                  Object[] helperClassOut = new Object[1];
                  decodeFirst(helperLowKey, helperLowKey, helperHighKey, helperClassOut);
                  Class<?> helperClass = Class.forName((String) helperClassOut[0]);
                  byte methodLowKey = (byte) (decodeTable[5] - 1);
                  byte methodHighKey = decodeTable[5];
                  Object[] helperMethodOut = new Object[1];
                  // The key order differs from the class-name call above, so the same two bytes
                  // decode a different string.
                  decodeFirst(methodLowKey, methodHighKey, (byte) (methodHighKey - 1), helperMethodOut);
                  // The integer returned here becomes the second argument of the read call below.
                  code = (Integer) helperClass.getMethod((String) helperMethodOut[0], Object.class).invoke(null, selfArgs);
              } catch (Throwable th4) {
                  Throwable cause4 = th4.getCause();
                  if (cause4 != null) {
                      throw cause4;
                  }
                  throw th4;
              }
              try {
                  Object[] objArr = new Object[2];
                  objArr[0] = applicationContext;
                  objArr[1] = Integer.valueOf(code);
                  long elapsedRealtime = SystemClock.elapsedRealtime();
                  Class<?> cls2 = (Class<?>) replaceRegionSubtagIfNeeded.write((ViewConfiguration.getJumpTapTimeout() >> 16) + 26, (char) (ViewConfiguration.getFadingEdgeLength() >> 16), 595 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1));
                  obj = cls2.getMethod("read", Context.class, Integer.TYPE).invoke(null, objArr);
              } catch (Throwable th5) {
                  Throwable cause5 = th5.getCause();
                  if (cause5 != null) {
                      throw cause5;
                  }
                  throw th5;
              }
              float minVolume = AudioTrack.getMinVolume();
              ((Class<?>) replaceRegionSubtagIfNeeded.write((minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 26, (char) TextUtils.getOffsetBefore("", 0), 594 - TextUtils.indexOf("", "", 0))).getField("RemoteActionCompatParcelizer").set(null, obj);
              Long now = SystemClock.elapsedRealtime();
              float minVolume2 = AudioTrack.getMinVolume();
              ((Class<?>) replaceRegionSubtagIfNeeded.write(26 - (minVolume2 > 0.0F ? 1 : minVolume2 == 0.0F ? 0 : -1), (char) Color.alpha(0), (ViewConfiguration.getScrollBarSize() >> 8) + 594)).getField("IconCompatParcelizer").set(null, now);
          }
          int expected;
          try {
              expected = (Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(47 - (ViewConfiguration.getDoubleTapTimeout() >> 16), (char) TextUtils.indexOf("", "", 0, 0), (ViewConfiguration.getWindowTouchSlop() >> 8) + 1316)).getMethod("IconCompatParcelizer", new Class[0]).invoke(obj, new Object[0]);
          } catch (Throwable th7) {
              Throwable cause7 = th7.getCause();
              if (cause7 != null) {
                  throw cause7;
              }
              throw th7;
          }
          int actual;
          try {
              actual = (Integer) ((Class<?>) replaceRegionSubtagIfNeeded.write(47 - Gravity.getAbsoluteGravity(0, 0), (char) (-1 - TextUtils.lastIndexOf("", '0', 0, 0)), 1316 - TextUtils.indexOf("", "", 0))).getMethod("write", new Class[0]).invoke(obj, new Object[0]);
          } catch (Throwable th8) {
              Throwable cause8 = th8.getCause();
              if (cause8 != null) {
                  throw cause8;
              }
              throw th8;
          }
          // On a mismatch the details are reported.
          if (actual != expected) {
              List list = new ArrayList<>();
              Object first;
              try {
                  float minVolume = AudioTrack.getMinVolume();
                  first = ((Class<?>) replaceRegionSubtagIfNeeded.write((ViewConfiguration.getPressedStateDuration() >> 16) + 47, (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1), (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 1316)).getMethod("MediaBrowserCompat$CustomActionResultReceiver", new Class[0]).invoke(obj, new Object[0]);
              } catch (Throwable th9) {
                  Throwable cause9 = th9.getCause();
                  if (cause9 != null) {
                      throw cause9;
                  }
                  throw th9;
              }
              list.add(first);
              Object second;
              try {
                  long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                  second = ((Class<?>) replaceRegionSubtagIfNeeded.write(TextUtils.getOffsetAfter("", 0) + 47, (char) TextUtils.getOffsetAfter("", 0), (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 1316)).getMethod("read", new Class[0]).invoke(obj, new Object[0]);
              } catch (Throwable th10) {
                  Throwable cause10 = th10.getCause();
                  if (cause10 != null) {
                      throw cause10;
                  }
                  throw th10;
              }
              list.add(second);
              SingleGeneratedAdapterObserver.IconCompatParcelizer(new BestAvailableLocale(actual, expected, 32, list));
          }
          return 0.0F;
      } catch (Throwable undeclared) {
          throw sneakyThrow(undeclared);
      }
    }

    @Override public void set(SwitchDrawable object, Float value) {
      float progress = value.floatValue();
      // The shared hsl array is overwritten in place on every call, so its contents are valid only
      // until the next progress update.
      ColorUtils.RemoteActionCompatParcelizer(object.fromColor, object.toColor, progress, object.hsl);
      // SRC_IN keeps the bitmap's alpha and replaces its colour with the blended one, so the
      // bitmap acts as a mask.
      object.paint.setColorFilter(new PorterDuffColorFilter(ColorUtils.write(object.hsl), PorterDuff.Mode.SRC_IN));
      // The swap happens at most once; lowering progress afterwards keeps the target bitmap. For
      // example, ratios 1 and 3 give a switchPoint of 0.25, so the swap happens on the first
      // update at or above 0.25.
      if (!object.switched && progress >= object.switchPoint) {
        object.fromBitmap = object.toBitmap;
        object.fromRect = object.toRect;
        object.switched = true;
      }
    }

      // Decodes an obfuscated string from decodeTable into out[0].
      private static void decodeFirst(short lengthKey, byte offsetKey, int valueKey, Object[] out) {
          byte[] table = decodeTable;
          int length = 16 - lengthKey * 3;
          int offset = 18 - offsetKey * 15;
          int value = valueKey + 105;
          byte[] result = new byte[length];
          int last = length - 1;
          int pos = 0;
          if (table == null) {
              value = last - value + 2;
          }
          while (true) {
              result[pos] = (byte) value;
              offset++;
              if (pos == last) {
                  out[0] = new String(result, 0);
                  return;
              }
              pos++;
              value = value - table[offset] + 2;
          }
      }

      // Decodes an obfuscated string from decodeTable2 into out[0].
      private static void decodeSecond(short offsetKey, byte lengthKey, byte valueKey, Object[] out) {
          // The start index is 25 * offsetKey + 4, the first byte is 2 * valueKey + 97 and the
          // length is 26 - 8 * lengthKey. Each next byte is the previous one minus the table byte
          // at the index, minus 7.
          int offset = offsetKey * 25 + 4;
          int value = valueKey * 2 + 97;
          int length = 26 - (lengthKey << 3);
          byte[] table = decodeTable2;
          byte[] result = new byte[length];
          int last = length - 1;
          int pos = 0;
          int index = offset;
          if (table == null) {
              index++;
              value = offset - value - 7;
          }
          while (true) {
              result[pos] = (byte) value;
              if (pos == last) {
                  out[0] = new String(result, 0);
                  return;
              }
              pos++;
              byte delta = table[index];
              index++;
              value = value - delta - 7;
          }
      }

    private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  };


  /**
   * Size in pixels that updateBounds adds to the rounded top-left corner.
   */
  int width;
  int height;
  /**
   * The bitmap and source rectangle currently drawn; PROGRESS replaces them with the to pair once.
   */
  Bitmap fromBitmap;
  Rect fromRect;
  /**
   * Null until TOP_LEFT is first set, and updateBounds dereferences it.
   */
  PointF position;

  final Bitmap toBitmap;
  final Rect toRect;
  final double[] fromColor;
  final double[] toColor;
  /**
   * Fraction of progress at which the bitmaps swap, fixed at construction.
   */
  final float switchPoint;
  final Paint paint;
  boolean switched = false;
  /**
   * Scratch HSL triple written by the colour blend and read to build the tint.
   */
  final double[] hsl = new double[3];

  SwitchDrawable(
      Bitmap fromBitmap, Rect fromRect, float fromRatio,
      Bitmap toBitmap, Rect toRect, float toRatio,
      int fromColor, int toColor
  ) {
    this.fromBitmap = fromBitmap;
    this.fromRect = fromRect;
    this.toBitmap = toBitmap;
    this.toRect = toRect;
    // Both colours are converted once through ColorUtils.write so each frame only blends the
    // stored arrays.
    this.fromColor = ColorUtils.write(fromColor);
    this.toColor = ColorUtils.write(toColor);
    // If both ratios are 0 this is 0/0 = NaN; progress >= NaN is always false, so the bitmaps
    // never swap.
    this.switchPoint = fromRatio / (fromRatio + toRatio);
    // Bitmap filtering and dithering smooth the scaled drawBitmap output.
    this.paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
  }

  @Override public void draw(Canvas canvas) {
    // The source rectangle of the current bitmap is scaled to fill the bounds, so its aspect
    // follows width and height.
    canvas.drawBitmap(fromBitmap, fromRect, getBounds(), paint);
  }

  @Override public int getAlpha() {
    return paint.getAlpha();
  }

  @Override public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override public ColorFilter getColorFilter() {
    return paint.getColorFilter();
  }

  @Override public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override public int getOpacity() {
    // Reported as translucent because both the bitmap and the paint alpha can leave pixels partly
    // transparent.
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * For example, position (10.6, 3.4) with width 50 and height 20 gives bounds left 11, top 3,
   * right 61, bottom 23.
   */
  final void updateBounds() {
    int left = Math.round(position.x);
    int top = Math.round(position.y);
    setBounds(left, top, left + width, top + height);
  }

    // Decodes an obfuscated string from encodedNames into out[0].
    static void decodeString(short offsetKey, byte valueKey, int lengthKey, Object[] out) {
        byte[] table = encodedNames;
        int offset = 29 - offsetKey * 25;
        int value = 99 - valueKey * 2;
        int length = (lengthKey << 3) + 18;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos = 0;
        if (table == null) {
            value = offset++ + value - 7;
        }
        while (true) {
            result[pos] = (byte) value;
            if (pos == last) {
                out[0] = new String(result, 0);
                return;
            }
            pos++;
            byte delta = table[offset];
            offset++;
            value = value + delta - 7;
        }
    }
}
