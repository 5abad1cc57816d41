/*
 * Draws the scanning overlay above the camera preview: the area outside the CameraManager framing
 * rectangle is filled with a mask colour, and inside it either eight marker bars or a result
 * bitmap are drawn. onDraw draws nothing until setCameraManager has been called and the manager
 * returns both framing rectangles. While no result bitmap is set, each draw schedules a redraw of
 * just the frame area 80 ms later, which keeps the markers redrawing. drawResultBitmap stops this
 * loop, and drawViewfinder clears the bitmap and starts it again. setFoundBarcode switches the
 * marker colour, and possible result points are collected in a list with a size limit.
 */
package com.solrator.identityGuard.mobile.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.solrator.identityGuard.mobile.R;
import com.solrator.identityGuard.mobile.qrcode.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds partial transparency outside the
 * framing rectangle and draws corner markers inside it, or the result bitmap once one is set.
 */
public class ViewfinderView extends View {

    /**
     * onDraw advances scannerAlpha through these 8 indices, wrapping from 7 back to 0.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final long ANIMATION_DELAY = 80L;
    /**
     * Alpha of 160 out of 255, applied when drawing the result bitmap.
     */
    private static final int CURRENT_POINT_OPACITY = 0xA0;
    /**
     * Limit on possibleResultPoints before it is trimmed.
     */
    private static final int MAX_RESULT_POINTS = 20;
    /**
     * Margin in pixels added around the frame when scheduling the partial redraw.
     */
    private static final int POINT_SIZE = 6;

    private CameraManager cameraManager;
    /**
     * The canvas most recently passed to onDraw, returned by getCanvas; null until the first draw
     * after a camera manager is set.
     */
    private Canvas canvas;
    private final Paint paint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;
    private final int laserColor;
    private final int resultLaserColor;
    private int scannerAlpha;
    /**
     * Guarded by synchronizing on the list itself in addPossibleResultPoint.
     */
    private List<ResultPoint> possibleResultPoints;
    /**
     * When true, the markers use resultLaserColor instead of laserColor.
     */
    private boolean foundBarcode;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();

        // Colours are read from resources once, here in the constructor, and are not read again.
        maskColor = resources.getColor(R.color.qr_scan_mask);
        resultColor = resources.getColor(R.color.result_view);
        laserColor = resources.getColor(R.color.qr_scan_laser);
        resultLaserColor = resources.getColor(R.color.qr_scan_laser_result);
        scannerAlpha = 0;
        possibleResultPoints = new ArrayList<ResultPoint>(5);
    }

    /**
     * Must be called before the overlay can draw; until then onDraw returns at once.
     */
    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }

        this.canvas = canvas;
        Rect frame = cameraManager.getFramingRect();
        // previewFrame is only checked for null here; both rectangles must exist before anything
        // is drawn.
        Rect previewFrame = cameraManager.getFramingRectInPreview();
        if (frame == null || previewFrame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands cover everything outside frame: the top at full width, left and right strips
        // level with the frame, and the bottom at full width. The +1 keeps frame.right and
        // frame.bottom unmasked, so a frame with left 100 and right 300 leaves columns 100 to 300
        // uncovered.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            // The bitmap is scaled to fill frame; a null source rectangle means the whole bitmap
            // is used.
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            // Draw the corner markers of the framing rectangle
            paint.setColor(foundBarcode ? resultLaserColor : laserColor);
            paint.setAlpha(255);
            scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
            // middle and middleWidth mark the centre of the frame, and each bar stops short of it.
            // For a frame with top 100 and height 400, middle is 300, so the left vertical bars
            // end at 240 and start again at 360.
            int middle = frame.height() / 2 + frame.top;
            int middleWidth = frame.width() / 2 + frame.left;
            // Below API 11, the bars sit 10 px in from the sides and 15 px from the top and
            // bottom, with a 40 px gap from the horizontal centre. From API 11, they are inset 30
            // and 35 px, with a 120 px gap. Each bar is 15 px thick.
            if (Build.VERSION.SDK_INT < 11) {
                canvas.drawRect(frame.left + 10, frame.top + 15, middleWidth - 40, frame.top + 30,
                        paint);
                canvas.drawRect(frame.left + 10, frame.top + 15, frame.left + 25, middle - 60,
                        paint);
                canvas.drawRect(frame.left + 10, frame.bottom - 30, middleWidth - 40,
                        frame.bottom - 15, paint);
                canvas.drawRect(frame.left + 10, middle + 60, frame.left + 25, frame.bottom - 15,
                        paint);
                canvas.drawRect(middleWidth + 40, frame.top + 15, frame.right - 10, frame.top + 30,
                        paint);
                canvas.drawRect(frame.right - 25, frame.top + 15, frame.right - 10, middle - 60,
                        paint);
                canvas.drawRect(middleWidth + 40, frame.bottom - 30, frame.right - 10,
                        frame.bottom - 15, paint);
                canvas.drawRect(frame.right - 25, middle + 60, frame.right - 10, frame.bottom - 15,
                        paint);
            } else {
                canvas.drawRect(frame.left + 30, frame.top + 35, middleWidth - 120, frame.top + 50,
                        paint);
                canvas.drawRect(frame.left + 30, frame.top + 35, frame.left + 45, middle - 60,
                        paint);
                canvas.drawRect(frame.left + 30, frame.bottom - 50, middleWidth - 120,
                        frame.bottom - 35, paint);
                canvas.drawRect(frame.left + 30, middle + 60, frame.left + 45, frame.bottom - 35,
                        paint);
                canvas.drawRect(middleWidth + 120, frame.top + 35, frame.right - 30, frame.top + 50,
                        paint);
                canvas.drawRect(frame.right - 45, frame.top + 35, frame.right - 30, middle - 60,
                        paint);
                canvas.drawRect(middleWidth + 120, frame.bottom - 50, frame.right - 30,
                        frame.bottom - 35, paint);
                canvas.drawRect(frame.right - 45, middle + 60, frame.right - 30, frame.bottom - 35,
                        paint);
            }
            // Request another update at the animation interval, but only repaint the framing
            // rectangle, not the entire viewfinder mask.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE, frame.top - POINT_SIZE,
                    frame.right + POINT_SIZE, frame.bottom + POINT_SIZE);
        }
    }

    /**
     * Clears any result bitmap, recycling it, and invalidates so the markers and their redraw loop
     * resume. The field is set to null before recycle, so the next draw takes the marker branch
     * instead of using the recycled bitmap.
     */
    public void drawViewfinder() {
        Bitmap resultBitmap = this.resultBitmap;
        this.resultBitmap = null;
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        invalidate();
    }

    /**
     * Draw a bitmap instead of the live scanning display.
     */
    public void drawResultBitmap(Bitmap barcode) {
        // Once the bitmap is set, onDraw stops rescheduling itself and masks with resultColor
        // until drawViewfinder clears it.
        resultBitmap = barcode;
        invalidate();
    }

    /**
     * Adds a point and, once there are more than 20, drops the oldest so that 10 remain: at size
     * 21, indices 0 to 10 are cleared, leaving the last 10.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        List<ResultPoint> points = possibleResultPoints;
        // Locks on the list itself, so callers on different threads share one monitor.
        synchronized (points) {
            points.add(point);
            int size = points.size();
            if (size > MAX_RESULT_POINTS) {
                // trim it
                points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Takes effect at the next draw, because no invalidate is requested here.
     */
    public void setFoundBarcode(boolean foundBarcode) {
        this.foundBarcode = foundBarcode;
    }
}
