/*
 * Holds the settings for face extraction (crop debug, crop percent, image quality filter,
 * multi-face and liveness precision) and carries them across Android Parcels. The setters for
 * quality and liveness depend on each other: liveness other than Off can't be paired with quality
 * Off. The setter for quality refuses that pair with an exception, while the setter for liveness
 * bumps quality up to Low. The values are written to the Parcel in a fixed order, and
 * createFromParcel reads them back in that same order.
 */
package com.zaldedor.sdk.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.ExtractorExceptionType;
import com.zaldedor.sdk.extractor.ImageQualityFilter;
import com.zaldedor.sdk.extractor.LivenessDetectionPrecision;

public class ExtractionConfig implements Parcelable {
	private boolean cropImageDebug;
	private float cropImagePercent;
	private ImageQualityFilter imageQualityFilter;
	private boolean multiFace;
	private LivenessDetectionPrecision livenessDetectionPrecission;
	
	/**
	 * The defaults are crop debug on, crop percent 1.2, quality Low, liveness Off and multi-face
	 * off.
	 */
	public ExtractionConfig() {
		cropImageDebug = true;
		cropImagePercent = 1.2f;
		imageQualityFilter = ImageQualityFilter.Low;
		livenessDetectionPrecission = LivenessDetectionPrecision.Off;
        multiFace = false;
	}

	/**
	 * With a null conf nothing more is assigned, and fields keep the no-arg defaults.
	 * Without an extraction config in conf, the crop values fall back to the no-arg defaults.
	 * Quality, liveness and multiFace are always set to Low, Off and false.
	 */
	public ExtractionConfig(UCConfiguration conf) {
        this();
        if (conf != null) {
            if (conf.getMode().ordinal() == 0) {
            }
            cropImageDebug = conf.getExtractionConfig() != null ? conf.getExtractionConfig().getCropImageDebug() : true;
            cropImagePercent = conf.getExtractionConfig() != null ? conf.getExtractionConfig().getCropImagePercent() : 1.2f;
            imageQualityFilter = ImageQualityFilter.Low;
            livenessDetectionPrecission = LivenessDetectionPrecision.Off;
            multiFace = false;
        }
    }

	/**
	 * The quality filter can be set to Off only while liveness is Off. Otherwise it throws
	 * InvalidQualityPrecision and leaves the field unchanged.
	 */
	public void setImageQualityFilter (ImageQualityFilter imageQualityFilter) throws ExtractorException {
		if (this.livenessDetectionPrecission != LivenessDetectionPrecision.Off && imageQualityFilter == ImageQualityFilter.Off)
			throw new ExtractorException(ExtractorExceptionType.InvalidQualityPrecision);
		
		this.imageQualityFilter = imageQualityFilter;
	}
	
	public ImageQualityFilter getImageQualityFilter() {
		return imageQualityFilter; 
	}

    public boolean isMultiFace() {
        return (multiFace);
    }

    public void setMultiFace(boolean multiFace) {
        this.multiFace = multiFace;
    }

    public void setCropImageDebug(boolean cropImageDebug) {
		this.cropImageDebug = cropImageDebug;
	}
	
	public boolean getCropImageDebug() {
		return cropImageDebug; 
	}

	public void setCropImagePercent(float cropImagePercent) {
		this.cropImagePercent = cropImagePercent;
	}
	
	public float getCropImagePercent() {
		return cropImagePercent; 
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override	
	public void writeToParcel(Parcel dest, int flags) {
		// Enums are written by ordinal and booleans as 1 or 0. Reordering the enum constants or
		// these writes breaks any Parcel written in the old layout.
		dest.writeInt(imageQualityFilter.ordinal());
        dest.writeInt (this.multiFace ? 1 : 0);
        dest.writeInt (this.cropImageDebug ? 1 : 0);
        dest.writeFloat(this.cropImagePercent);
        dest.writeInt (livenessDetectionPrecission.ordinal());
	}
	
	public static final Parcelable.Creator<ExtractionConfig> CREATOR = new Parcelable.Creator<ExtractionConfig>() {
	    public ExtractionConfig[] newArray(int size) {
            return new ExtractionConfig[size];
        }
        
        public ExtractionConfig createFromParcel(Parcel in) {
        	// A new instance starts with liveness Off, so the quality check at the next step can't
        	// fail. The liveness value is applied last, through its setter.
        	ExtractionConfig toReturn = new ExtractionConfig();            
        	
            try {
				toReturn.setImageQualityFilter(ImageQualityFilter.values()[in.readInt()]);
			} catch (ExtractorException e) {
				Log.e("EXTRACTOR", e.getExceptionType() + " " + e.getLocalizedMessage());
			}

            toReturn.setMultiFace(in.readInt() == 1 ? true : false);
            toReturn.setCropImageDebug(in.readInt() == 1 ? true : false);
            toReturn.setCropImagePercent(in.readFloat());
            // Because this setter runs after quality is set, a Parcel holding quality Off together
            // with a liveness value other than Off comes back with quality Low.
            toReturn.setLivenessDetectionPrecission(LivenessDetectionPrecision.values()[in.readInt()]);
        
            return toReturn;
        }	    
	}; 

	public LivenessDetectionPrecision getLivenessDetectionPrecission() {
		return livenessDetectionPrecission;
	}

	/**
	 * This doesn't throw. If liveness is being turned on while quality is Off, quality is raised
	 * to Low first so the pair stays valid.
	 */
	public void setLivenessDetectionPrecission(LivenessDetectionPrecision livenessDetectionPrecission) {
		if (livenessDetectionPrecission != LivenessDetectionPrecision.Off && imageQualityFilter == ImageQualityFilter.Off)
			imageQualityFilter = ImageQualityFilter.Low;
		
		this.livenessDetectionPrecission = livenessDetectionPrecission;
	}
}
