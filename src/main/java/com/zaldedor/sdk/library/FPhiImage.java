package com.zaldedor.sdk.library;

import android.graphics.Bitmap;

import com.zaldedor.sdk.extractor.ExtractionResult;

import java.nio.ByteBuffer;

/**
 * A captured frame as kept after the capture: the pixels, the extraction result they gave, the
 * capture time, the rotation, the size and the pixel format.
 */
public class FPhiImage {
    private ByteBuffer image;
    private ExtractionResult extractionResult;
    private long time;
    private int rotation;
    private int width;
    private int height;
    private Bitmap.Config config;

    public FPhiImage(ByteBuffer image, ExtractionResult extractionResult, long time, int rotation, int width, int height, Bitmap.Config config) {
        this.image = image;
        this.extractionResult = extractionResult;
        this.time = time;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.config = config;
    }
}
