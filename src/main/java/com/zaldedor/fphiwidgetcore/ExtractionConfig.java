package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.ImageQualityFilter;

/**
 * Extraction config.
 */

public class ExtractionConfig implements Parcelable {

    private static final float defaultCropImagePercent = 1.7F;

    public static final Creator<ExtractionConfig> CREATOR = new Creator<ExtractionConfig>()
    {
        public ExtractionConfig createFromParcel(Parcel parcel)
        {
            // Fields are read in the order writeToParcel writes them: filter ordinal, debug flag
            // as an int, then the crop percent.
            ExtractionConfig extractionConfig = new ExtractionConfig();
            ImageQualityFilter imageQualityFilter;
            try {
                if (false) {
                    throw (ExtractorException) null;
                }
                // The ordinal indexes values(), so reordering ImageQualityFilter constants changes
                // what parceled data decodes to; an out-of-range ordinal throws
                // ArrayIndexOutOfBoundsException, which this catch does not handle.
                imageQualityFilter = ImageQualityFilter.values() [parcel.readInt()];
                extractionConfig.setImageQualityFilter(imageQualityFilter);
            } catch (ExtractorException e) {
                Log.e("EXTRACTOR", "" + e.getExceptionType() + " " + e.getLocalizedMessage());
            }
            // Any value other than 1 reads as false.
            boolean cropImageDebug = ( parcel.readInt() == 1 );
            extractionConfig.setCropImageDebug(cropImageDebug);
            float cropImagePercent = parcel.readFloat();
            extractionConfig.setCropImagePercent(cropImagePercent);
            return extractionConfig;
        }

        public ExtractionConfig[] newArray(int i)
        {
            return new ExtractionConfig[i];
        }
    };

    private ImageQualityFilter imageQualityFilter;

    private boolean cropImageDebug;

    private float cropImagePercent;

    /**
     * Default constructor.
     */

    public ExtractionConfig () {
        // Init parameters.
        cropImageDebug = true;
        cropImagePercent = defaultCropImagePercent;
        imageQualityFilter = ImageQualityFilter.Low;
    }

    /**
     * Creates a new extraction configuration.
     *
     * @param configuration
     */

    public ExtractionConfig (WidgetConfiguration configuration) {
        this();
        // Check parameter.
        if (configuration == null) return;

        // Init parameters.
        this.cropImageDebug = configuration.getExtractionConfig() == null || configuration.getExtractionConfig().getCropImageDebug();
        // Without a nested extraction config, this and the line above fall back to the default
        // constructor's values, debug true and percent 1.7; a null configuration returns earlier
        // and keeps all the default constructor's values.
        this.cropImagePercent = (configuration.getExtractionConfig() != null) ? configuration.getExtractionConfig().getCropImagePercent() : ExtractionConfig.defaultCropImagePercent;
        // The filter is always Low here and is not taken from the configuration.
        this.imageQualityFilter = ImageQualityFilter.Low;
    }

    /**
     * Sets image quality filter.
     *
     * @param imageQuialityFilter
     */

    public void setImageQualityFilter (ImageQualityFilter imageQuialityFilter) {
        this.imageQualityFilter = imageQuialityFilter;
    }

    /**
     * Gets image quality filter.
     *
     * @return ImageQualityFilter
     */

    public ImageQualityFilter getImageQualityFilter () {
        return this.imageQualityFilter;
    }

    /**
     * Sets crop image debug.
     *
     * @param cropImageDebug
     */

    public void setCropImageDebug (boolean cropImageDebug) {
        this.cropImageDebug = cropImageDebug;
    }

    /**
     * Gets crop image debug.
     *
     * @return boolean
     */

    public boolean getCropImageDebug () {
        return this.cropImageDebug;
    }

    /**
     * Sets crop image percent.
     *
     * @param cropImagePercent
     */

    public void setCropImagePercent (float cropImagePercent) {
        this.cropImagePercent = cropImagePercent;
    }

    /**
     * Gets crop image percent.
     *
     * @return float
     */

    public float getCropImagePercent () {
        return this.cropImagePercent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order must match createFromParcel, and imageQualityFilter must be non-null
        // because ordinal() is called on it.
        parcel.writeInt(this.imageQualityFilter.ordinal());
        parcel.writeInt(this.cropImageDebug ? 1 : 0);
        parcel.writeFloat(this.cropImagePercent);
    }
}
