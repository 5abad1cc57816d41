package com.solrator.identityGuard.mobile.qrcode.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for the QR scanner, runs its preview and hands out preview frames. The
 * framing rectangle is the centred square in which the code is read; ViewfinderView darkens
 * everything outside it. The scanner runs in landscape, the camera's own orientation, so screen
 * and preview coordinates differ only in scale.
 */
@SuppressWarnings("deprecation")
public final class CameraManager
{
    private final Context mContext;
    private Camera mCamera;
    private Point mScreenResolution;
    private Point mCameraResolution;
    private Rect mFramingRect;
    private Rect mFramingRectInPreview;
    private boolean mPreviewing;

    public CameraManager(Context context)
    {
        mContext = context;
    }

    /**
     * Opens the camera and shows its preview in the given surface.
     *
     * @throws IOException if there is no camera or it cannot be used.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException
    {
        if (mCamera == null)
        {
            mCamera = Camera.open();
            if (mCamera == null)
                throw new IOException("No back camera.");
        }
        mCamera.setPreviewDisplay(holder);

        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        Camera.Size size = parameters.getPreviewSize();
        mCameraResolution = new Point(size.width, size.height);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        mScreenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        mFramingRect = null;
        mFramingRectInPreview = null;
    }

    public synchronized void closeDriver()
    {
        if (mCamera != null)
        {
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
        }
    }

    public synchronized void startPreview()
    {
        if (mCamera != null && !mPreviewing)
        {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview()
    {
        if (mCamera != null && mPreviewing)
        {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * The next preview frame goes to the callback, once.
     */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback)
    {
        if (mCamera != null && mPreviewing)
            mCamera.setOneShotPreviewCallback(callback);
    }

    /**
     * @return the square in screen coordinates in which the code is read, or null before the
     *         camera is open.
     */
    public synchronized Rect getFramingRect()
    {
        if (mFramingRect == null && mScreenResolution != null)
        {
            int side = Math.min(mScreenResolution.x, mScreenResolution.y) * 5 / 8;
            int left = (mScreenResolution.x - side) / 2;
            int top = (mScreenResolution.y - side) / 2;
            mFramingRect = new Rect(left, top, left + side, top + side);
        }
        return mFramingRect;
    }

    /**
     * @return the framing rectangle in preview-frame coordinates, or null before the camera is
     *         open.
     */
    public synchronized Rect getFramingRectInPreview()
    {
        Rect frame = getFramingRect();
        if (mFramingRectInPreview == null && frame != null && mCameraResolution != null)
        {
            Rect rect = new Rect(frame);
            rect.left = rect.left * mCameraResolution.x / mScreenResolution.x;
            rect.right = rect.right * mCameraResolution.x / mScreenResolution.x;
            rect.top = rect.top * mCameraResolution.y / mScreenResolution.y;
            rect.bottom = rect.bottom * mCameraResolution.y / mScreenResolution.y;
            mFramingRectInPreview = rect;
        }
        return mFramingRectInPreview;
    }

    /**
     * @return the part of a preview frame (YUV, luminance first) inside the framing rectangle.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height)
    {
        Rect rect = getFramingRectInPreview();
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                                            rect.width(), rect.height(), false);
    }
}
