/*
 * Shows the camera preview and decodes QR codes from single preview frames. The camera starts only
 * once the CAMERA permission is granted and the preview surface exists. onResume and
 * surfaceCreated each check the other condition, so whichever comes last starts it. Frames come
 * one at a time: a frame without a code asks for the next, and the first code found ends the
 * screen with a VIEW intent to QuickLinkActivity. onPause releases the camera, so every resume
 * opens it again.
 */
package com.solrator.identityGuard.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrator.identityGuard.mobile.qrcode.ViewfinderView;
import com.solrator.identityGuard.mobile.qrcode.camera.CameraManager;

/**
 * Scans a QR code with the camera. The code holds a launch link (activation or transaction); it is
 * handed to QuickLinkActivity, as a link opened from outside the application would be.
 */
@SuppressWarnings("deprecation")
public class QrCaptureActivity extends ActivityWithIdle implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    private CameraManager mCameraManager;
    private ViewfinderView mViewfinderView;
    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume starts the camera only while
     * it is true, otherwise surfaceCreated does it later.
     */
    private boolean mHasSurface = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcapture);

        mCameraManager = new CameraManager(getApplicationContext());
        mViewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        mViewfinderView.setCameraManager(mCameraManager);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
        else if (mHasSurface)
            startCamera(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
    }

    @Override
    protected void onPause()
    {
        // The preview is stopped, which also drops a pending one-shot frame callback, before the
        // camera is released.
        mCameraManager.stopPreview();
        mCameraManager.closeDriver();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When granted, the camera starts in the onResume that follows the permission dialog.
        if (requestCode == CAMERA_PERMISSION_REQUEST &&
            (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
        {
            Toast.makeText(this, R.string.perm_camera_qr_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        mHasSurface = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            startCamera(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mHasSurface = false;
    }

    private void startCamera(SurfaceHolder holder)
    {
        try
        {
            // The order matters: requestPreviewFrame does nothing unless the preview is running,
            // so it must follow startPreview, which needs the driver open.
            mCameraManager.openDriver(holder);
            mCameraManager.startPreview();
            mCameraManager.requestPreviewFrame(this);
            mViewfinderView.drawViewfinder();
        }
        catch (Exception e)
        {
            // Any failure, including the IOException for a missing camera, closes the screen with
            // the same message as a refused permission.
            LogDelegate.logError(getClass().getName(), "Error opening the camera.", e);
            Toast.makeText(this, R.string.perm_camera_qr_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Decodes one preview frame; without a code in it, the next frame is requested.
     */
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try
        {
            // The frame is cropped to the framing square in preview coordinates before binarizing;
            // for example, on a 1920x1080 screen with a 1280x720 preview, the 675-pixel square at
            // (622,202) becomes a 450-pixel square at (414,134).
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(
                    mCameraManager.buildLuminanceSource(data, size.width, size.height))));
            mViewfinderView.setFoundBarcode(true);
            LogDelegate.logInfo(getClass().getName(), "QR code read.");
            finishWithActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getText()), this, QuickLinkActivity.class));
        }
        catch (ReaderException e)
        {
            // No code in this frame: the one-shot callback is used up, so the next frame must be
            // asked for again.
            mCameraManager.requestPreviewFrame(this);
        }
        finally
        {
            // Runs after every attempt, found or not, so the shared reader starts fresh on the
            // next frame.
            mReader.reset();
        }
    }
}
