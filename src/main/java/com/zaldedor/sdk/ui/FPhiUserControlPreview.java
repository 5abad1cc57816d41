package com.zaldedor.sdk.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.sdk.extractor.ExtractionMode;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.imaging.ImageFormat;
import com.zaldedor.sdk.library.UCMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Capture view of FPhiUserControlAndroid. Its construction runs the base class's extractor set-up
 * (where the extractor licence is checked); once given a camera it feeds each preview frame to the
 * extractor until a template is created, the scene times out or the user cancels, and then calls
 * listener.onFinish().
 */
public class FPhiUserControlPreview extends FPhiUserControlBase implements Camera.PreviewCallback {

    public static final int BLUE_ZALDEDOR = Color.argb(255, 20, 163, 199);

    public UserControlPreviewListener listener;
    public ExtractParams bestImage;

    private final List<ExtractParams> results = new ArrayList<ExtractParams>();
    private final int displayRotation;
    private boolean debug;
    private UCMode mode;
    private FPhiUCStatus status;
    private boolean writeSettingsPermission;
    private Camera camera;
    private int cameraId;
    private int previewWidth;
    private int previewHeight;
    private boolean extracting;
    private long startTime;
    private LivenessDiagnostic livenessDiagnostic = LivenessDiagnostic.NotRated;
    private String qrData;

    public FPhiUserControlPreview(Context context, int displayRotation, Bundle extras, ContentResolver contentResolver, OnFragmentFinished fragmentFinished) throws ExtractorException {
        super(context, extras, fragmentFinished);
        this.displayRotation = displayRotation;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setMode(UCMode mode) {
        this.mode = mode;
    }

    public void setStatus(FPhiUCStatus status) {
        this.status = status;
    }

    public FPhiUCStatus getStatus() {
        return status;
    }

    /**
     * Starts a new capture: results and diagnostics of an earlier one are dropped.
     */
    public void RegenerateUserControl(Context context) {
        results.clear();
        bestImage = null;
        livenessDiagnostic = LivenessDiagnostic.NotRated;
    }

    public void setWriteSettingsPermission(boolean writeSettingsPermission) {
        this.writeSettingsPermission = writeSettingsPermission;
    }

    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        if (camera == null)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        getExtractor().initStreamExtractionSmart(mode == UCMode.WizardRegister ? ExtractionMode.Register : ExtractionMode.Authenticate);
        extracting = true;
        startTime = SystemClock.elapsedRealtime();
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!extracting)
            return;
        float timeout = getConfiguration().getSceneTimeout();
        if (timeout > 0 && SystemClock.elapsedRealtime() - startTime > timeout * 1000) {
            status = FPhiUCStatus.UCTimeout;
            finishCapture();
            return;
        }
        ExtractionResult result = getExtractor().extractNextSmart(ImageFormat.YUV_NV21, data, previewWidth, previewHeight, previewWidth);
        if (result == null)
            return;
        try {
            if (result.getFinalDiagnostic() == FinalDiagnostic.TemplateCreated) {
                ExtractParams params = new ExtractParams(data, result, SystemClock.elapsedRealtime(), displayRotation, previewWidth, previewHeight, ImageFormat.YUV_NV21);
                results.add(params);
                bestImage = params;
                livenessDiagnostic = result.getLivenessDiagnostic();
                finishCapture();
            }
        } catch (ExtractorException e) {
            e.printStackTrace();
        }
    }

    private void finishCapture() {
        stopExtracting();
        if (listener != null)
            listener.onFinish();
    }

    public void stopExtracting() {
        if (!extracting)
            return;
        extracting = false;
        if (camera != null)
            camera.setPreviewCallback(null);
        getExtractor().stopStreamExtraction();
    }

    public void onClickCancel() {
        status = FPhiUCStatus.UCCancelByUser;
        finishCapture();
    }

    public List<ExtractParams> getResults() {
        return results;
    }

    public LivenessDiagnostic getLivenessDiagnostic() {
        return livenessDiagnostic;
    }

    public String getQRData() {
        return qrData;
    }
}
