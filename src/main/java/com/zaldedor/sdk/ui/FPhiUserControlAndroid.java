/*
 * Runs a full-screen capture activity around an FPhiUserControlPreview and returns its outcome to
 * the caller as a UCResult in the "result" extra. onCreate resolves the UCConfiguration, builds
 * the preview and sets its first status by mode. If construction fails, the activity ends with
 * RESULT_CANCELED. onResume locks the current orientation, picks a camera for the mode, checks the
 * write-settings and camera permissions, and only then opens the camera. onPause, onStop and
 * onDestroy stop extraction and release it. The preview calls back through requestCamera and
 * onFinish, and onFinish turns each result frame into a cropped, rotated FPhiImage.
 */
package com.zaldedor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.sdk.library.FPhiImage;
import com.zaldedor.sdk.library.Singleton;
import com.zaldedor.sdk.library.UCConfiguration;
import com.zaldedor.sdk.library.UCMode;
import com.zaldedor.fphiwidgetcore.WidgetPermissions;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.fphiwidgetcore.WidgetException;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class FPhiUserControlAndroid extends Activity implements com.zaldedor.sdk.ui.UserControlPreviewListener {
    DecimalFormat numberFormat = new DecimalFormat("#.00");
    Camera camera;
    int cameraId;
    FrameLayout mainLayout;
    FPhiUserControlPreview mPreview;
    UCConfiguration conf;
    /**
     * Set once the system write-settings screen has been launched, so the next checkPermissions
     * reads the answer instead of launching the screen again.
     */
    boolean askingWriteSettings=false;

    private Point screenSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainLayout = new FrameLayout(this);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        // Carries the resolved configuration, so the preview sees the same default object when the
        // intent had none.
        Bundle extras = new Bundle();
        conf = getIntent().getParcelableExtra("configuration");
        if (conf==null)
            conf = new UCConfiguration();
        extras.putParcelable("configuration", conf);


        // Window features must be requested before setContentView, which runs at the end of
        // onCreate.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        if(getActionBar()!=null)
            getActionBar().hide();

        // Reset before the preview is built, because onFinish later adds captured images to this
        // same Singleton instance.
        Singleton.Reset();
        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        try {
            mPreview = new FPhiUserControlPreview(this, getWindowManager().getDefaultDisplay().getRotation(), extras, getContentResolver(), null);
            mPreview.setDebug(conf.getDebug());
            mPreview.setMode(conf.getMode());
            mPreview.listener = this;

            // WizardRegister opens on the wizard tip, the two QR modes on QR scanning, and every
            // other mode waits for a face.
            switch (conf.getMode()) {
                case WizardRegister:
                    mPreview.setStatus(FPhiUCStatus.UCWizardInitialTip);
                    break;
                case WizardLivenessQR:
                case AuthenticateQR:
                    mPreview.setStatus(FPhiUCStatus.UCQR);
                    break;
                default:
                    mPreview.setStatus(FPhiUCStatus.UCWaitingFacePrev);
            }
    } catch (WidgetException e) {
            Intent intent = getIntent();
            intent.putExtra("result", new UCResult(e));
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        } catch (Exception e) {
            Intent intent = getIntent();
            intent.putExtra("result", new UCResult(new WidgetException(e.getMessage(), e)));
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }
        mPreview.setVerticalGravity(android.view.Gravity.CENTER_VERTICAL);
        mainLayout.addView(mPreview);
        setContentView(mainLayout);
    }

    /**
     * Stays true below API 23 and on a first check that found write access. After returning from
     * the settings screen it holds the real canWrite answer, and the camera check still runs even
     * if that answer is false.
     */
    boolean permissionWriteSettings;
    /**
     * Returns true only when the camera may be opened now. It returns false while the settings
     * screen or the camera permission dialog is showing, and the onResume that follows repeats the
     * check.
     */
    private boolean checkPermissions() {
        boolean cameraPermission = false;
        permissionWriteSettings= true;

        if (Build.VERSION.SDK_INT >= 23) {
            if(!askingWriteSettings){
                if(!Settings.System.canWrite(this)){
                    askingWriteSettings=true;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    return false;
            }
            }
            else
            {
                permissionWriteSettings=Settings.System.canWrite(this);
            }
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 201 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                    201);
        } else cameraPermission = true;

        return cameraPermission;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 201:
                // A grant does nothing here, because the camera is opened by the next onResume. A
                // denial, or an empty grantResults from an interrupted request, ends the activity
                // with CameraPermissionDenied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    Intent intent = getIntent();
                    intent.putExtra("result", new UCResult(new WidgetException(WidgetExceptionType.CameraPermissionDenied)));
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                return;

        }
    }

    int mNumberOfCameras;
    /**
     * Only chooses cameraId and opens nothing. The loop keeps the last camera that matches, so
     * with camera 0 facing back and 1 facing front, true gives 1 and false gives 0. If nothing
     * matches, cameraId keeps its previous value, which is 0 on the first run.
     */
    private void StartCameras(boolean enableFacePreview){
        //Get the number of cameras
        mNumberOfCameras = Camera.getNumberOfCameras();

        // Pick the last camera facing the requested direction

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for ( int i = 0; i < mNumberOfCameras; i++ )
        {
            Camera.getCameraInfo( i, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT &&
                    enableFacePreview)
            {
                cameraId = i;
            }
            else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK &&
                    !enableFacePreview)
            {
                cameraId = i;
            }
        }
    }

    /**
     * Turns rotation plus configuration orientation into a fixed ActivityInfo value that locks the
     * current orientation. Portrait at ROTATION_180 gives REVERSE_PORTRAIT, and landscape at
     * ROTATION_270 gives REVERSE_LANDSCAPE.
     */
    public static int getScreenOrientation(Activity activity)
    {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;

        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPreview.RegenerateUserControl(getBaseContext());
        setRequestedOrientation(getScreenOrientation(this));

        // The QR modes use the back camera, and all other modes use the front one.
        switch (conf.getMode())
        {
            case WizardLivenessQR:
            case AuthenticateQR:
                StartCameras(false);
                break;
            default:
                StartCameras(true);
                break;
        }
        // Camera.open throws RuntimeException when the camera can't be connected, and that ends
        // the activity with HardwareError.
        try {
            boolean cPermission = checkPermissions();
            if (cPermission) {
                mPreview.setWriteSettingsPermission(permissionWriteSettings);
                camera = Camera.open(cameraId);
                mPreview.setCamera(camera, cameraId);
            }
        } catch (RuntimeException exception) {
            Intent intent = getIntent();
            intent.putExtra("result", new UCResult(new WidgetException(WidgetExceptionType.HardwareError)));
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Extraction stops before the camera is released. Clearing the preview callback first stops
     * frame delivery into the preview.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPreview.stopExtracting();
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            } catch (Exception e) {
                // camera is nulled even when release throws, so onStop and onDestroy won't try
                // again.
                camera = null;
            }
        }
    }




    /**
     * Repeats the onPause teardown, and the null check makes the repeat a no-op.
     */
    @Override
    public void onStop() {
        super.onStop();
        mPreview.stopExtracting();
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            } catch (Exception e) {
                camera = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate finishes without a preview when its construction fails.
        if (mPreview != null)
            mPreview.stopExtracting();

        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            } catch (Exception e) {
                camera = null;
            }
        }
    }

    /**
     * The flag is only written when true, but any restore sets it true whatever was saved. A
     * recreated activity therefore reads canWrite and never relaunches the settings screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (askingWriteSettings)
            savedInstanceState.putBoolean("askingWriteSettings",askingWriteSettings);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        askingWriteSettings=true;

    }

    /**
     * Back goes through the preview's cancel handling instead of finishing the activity directly.
     */
    @Override
    public void onBackPressed() {
        mPreview.onClickCancel();
    }



    /**
     * Rewinding makes the copy start at position 0. The buffer must hold at least width × height
     * pixels in config c.
     */
    public static Bitmap GetBitmap(int width, int height, ByteBuffer data, Bitmap.Config c)
    {
        ((Buffer) data).rewind();
        Bitmap bmp = Bitmap.createBitmap(width, height, c);
        bmp.copyPixelsFromBuffer(data);
        return bmp;
    }

    /**
     * Rotation codes 1, 2 and 3 become 90, 180 and 270 degrees. Any other value, 0 included, keeps
     * the identity matrix.
     */
    private Bitmap RotateImage(Bitmap rotateImage, int rotation) {
        Matrix matrix = new Matrix();

        switch (rotation) {
            case 1:
                matrix.postRotate(90);
                break;
            case 2:
                matrix.postRotate(180);
                break;
            case 3:
                matrix.postRotate(270);
                break;
        }


        Bitmap rotatedBitmap = Bitmap.createBitmap(rotateImage, 0, 0, rotateImage.getWidth(), rotateImage.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    /**
     * Grows the face box by cropPercent around its centre. For a 100x120 face centred at (320,240)
     * with 1.7, that gives 170x204 and the rect (235,138)-(405,342). The rect is then clamped to
     * the bitmap, with right and bottom capped at width-1 and height-1.
     */
    private Bitmap cropBitmap(Bitmap originalBmp, Rect face) {
        double cropPercent = mPreview.getExtractionConfig().getCropImagePercent();

        if (conf.getMode()==UCMode.WizardLivenessPhoto)
            cropPercent =  1.7;

        double toAddX = face.width() * cropPercent;
        double toAddY = face.height() * cropPercent;

        Rect newRect = new Rect((int) (face.centerX() - (toAddX / 2)), (int) (face.centerY() - (toAddY / 2)), (int) (face.centerX() + (toAddX / 2)), (int) (face.centerY() + (toAddY / 2)));

        if (newRect.left < 0) newRect.left = 0;
        if (newRect.top < 0) newRect.top = 0;

        if (newRect.right >= originalBmp.getWidth()) newRect.right = originalBmp.getWidth() - 1;

        if (newRect.bottom >= originalBmp.getHeight()) newRect.bottom = originalBmp.getHeight() - 1;

        return Bitmap.createBitmap(originalBmp, newRect.left, newRect.top, newRect.width(), newRect.height());
    }


    /**
     * Called by the preview once it has finished, and it always ends the activity with the outcome
     * set on the intent.
     */
    @Override
    public void onFinish() {
        System.gc();
        Intent intent = getIntent();
        // Cancel maps to StoppedManually and timeout maps to Timeout. Any other status is treated
        // as success, unless building the result throws, which returns RESULT_CANCELED.
        if (mPreview.getStatus() == FPhiUCStatus.UCCancelByUser) {
            intent.putExtra("result", new UCResult(new WidgetException(WidgetExceptionType.StoppedManually)));
            setResult(RESULT_CANCELED, intent);

        } else if (mPreview.getStatus() == FPhiUCStatus.UCTimeout) {
            intent.putExtra("result", new UCResult(new WidgetException(WidgetExceptionType.Timeout)));
            setResult(RESULT_CANCELED, intent);
        } else {
            // In WizardLivenessPhoto only bestImage is kept, so both the result and the stored
            // image come from that frame.
            if (conf.getMode()==UCMode.WizardLivenessPhoto){
                mPreview.getResults().clear();
                mPreview.getResults().add(mPreview.bestImage);
            }

            // The last entry supplies the diagnostic and template, so results must hold at least
            // one entry here.
            ExtractParams lastParams = mPreview.getResults().get(mPreview.getResults().size() - 1);

            UCResult ucResult = null;
            try {

                ucResult = new UCResult(
                        lastParams.getExtractionResult().getFinalDiagnostic(),
                        lastParams.getExtractionResult().getTemplate(),
                        lastParams.getExtractionResult().getTemplateInfo(),
                        mPreview.getLivenessDiagnostic(),
                        mPreview.getQRData());


                // Each frame goes YUV in the camera's preview format, then JPEG at quality 100,
                // then a decoded bitmap, then a face crop, then a rotation. camera.getParameters()
                // needs the camera still open at this point.
                for (int i = 0; i < mPreview.getResults().size(); i++) {
                    ExtractParams img = mPreview.getResults().get(i);

                    YuvImage yuvImage = new YuvImage(img.getExtractImageData(), camera.getParameters().getPreviewFormat(), img.getWidth(), img.getHeight(), null);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, img.getWidth(), img.getHeight()), 100, out);
                    byte[] imageBytes = out.toByteArray();
                    Bitmap finalImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    finalImage = cropBitmap(finalImage, img.getExtractionResult().getFace());

                    finalImage = RotateImage(finalImage, img.getExtractRotation());

                    int nBytes = finalImage.getByteCount();
                    // The direct buffer is sized by getByteCount. The copy leaves its position at
                    // the end, hence the rewind.
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(nBytes);
                    finalImage.copyPixelsToBuffer(byteBuffer);
                    ((Buffer) byteBuffer).rewind();

                    // An FPhiImage is built for each frame, but it is only kept when the Singleton
                    // has images enabled.
                    FPhiImage newImage = new FPhiImage(byteBuffer, img.getExtractionResult(), img.getTime(), 0, finalImage.getWidth(), finalImage.getHeight(), finalImage.getConfig());
                    if (Singleton.getInstance().isImagesEnabled()) {
                        Singleton.getInstance().addImage(newImage);
                    }
                }

                intent.putExtra("result", ucResult);
                setResult(RESULT_OK, intent);
            } catch (ExtractorException faceReaderException) {
                intent.putExtra("result", new UCResult(new WidgetException(faceReaderException.getMessage(), faceReaderException)));
                setResult(RESULT_CANCELED, intent);
            }

        }

        // Hides the preview and turns off the exit animation after finishing.
        finish();
        mPreview.setVisibility(View.GONE);
        overridePendingTransition(0, 0);

    }


    /**
     * Opens the camera for the direction the preview asks for. Unlike onResume, it runs no
     * permission check.
     */
    @Override
    public void requestCamera(boolean enableFacePreview) {
        StartCameras(enableFacePreview);
        camera = Camera.open(cameraId);
        mPreview.setCamera(camera, cameraId);

    }

    /**
     * Request code 2 expects a PermissionResultType in the "permission" extra. Camera_Denied and
     * Settings_Denied end the activity, and any other value leaves it running.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            WidgetPermissions.PermissionResultType permissionResult = (WidgetPermissions.PermissionResultType) data.getSerializableExtra("permission");
            switch (permissionResult) {
                case Camera_Denied:
                    Intent intent = getIntent();
                    intent.putExtra("result", new UCResult(new WidgetException(WidgetExceptionType.CameraPermissionDenied)));
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    break;
                case Settings_Denied:
                    Intent intent2 = getIntent();
                    intent2.putExtra("result", new UCResult(new WidgetException(WidgetExceptionType.SettingsPermissionDenied)));
                    setResult(RESULT_CANCELED, intent2);
                    finish();
                    break;
            }


        }

    }

}
