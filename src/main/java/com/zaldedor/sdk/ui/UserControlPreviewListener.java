package com.zaldedor.sdk.ui;

/**
 * Events from the capture preview to the activity hosting it.
 */
public interface UserControlPreviewListener {
    void onFinish();

    void requestCamera(boolean enableFacePreview);
}
