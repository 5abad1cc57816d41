/*
 * Wraps a native extractor configuration object held by its address in ptr, and each getter and
 * setter forwards to a native call with that address, converting enum settings to and from their
 * integer codes. An instance comes from a fresh native object, from nCreate2 on another instance,
 * from an existing address, or from a Parcel, and finalize hands the address to nDestroy.
 * Parceling writes the seven settings as ints in a fixed order, and the Parcel constructor reads
 * them back in that same order into a newly created native object. Two static helpers ask the
 * native library for a suggested configuration and for a best capture resolution.
 */
package com.zaldedor.sdk.extractor;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.imaging.Rectangle;

import java.util.List;
import java.util.Objects;

public class ExtractorConfigurationManager implements Parcelable {
	static {
		// The native library has to be loaded before any native method of this class runs, and
		// this block loads it once when the class is initialized.
		System.loadLibrary("FPhi.Extractor");
	}

	/**
	 * Address of the native configuration; every accessor passes it to the native side, so it has
	 * to stay valid for as long as the wrapper is used.
	 */
	private long ptr;

	public long getPtr() {
		return ptr;
	}

	public native long nCreate();
	public native void nDestroy(long ptr);

	public native long nCreate2(long rhs);

	public native int nGetImageQualityFilter(long ptr);
	public native void nSetImageQualityFilter(long ptr, int value);

	public native int nGetLivenessDetectionPrecision(long ptr);
	public native void nSetLivenessDetectionPrecision(long ptr, int value);

	public native int nGetMaximumThreads(long ptr);
	public native void nSetMaximumThreads(long ptr, int value);

	public native int nGetMinimumDistanceBetweenEyesAllowed(long ptr);
	public native void nSetMinimumDistanceBetweenEyesAllowed(long ptr, int value);

	public native int nGetMaximumDistanceBetweenEyesAllowed(long ptr);
	public native void nSetMaximumDistanceBetweenEyesAllowed(long ptr, int value);

	public native boolean nGetMultiFace(long ptr);
	public native void nSetMultiFace(long ptr, boolean value);

	public native int nGetPatternQualityFilter(long ptr);
	public native void nSetPatternQualityFilter(long ptr, int value);

	public static native ExtractorConfigurationManager nGetSuggestedExtractorConfigurationManager(int MinDistanceBetweenEyesAllowed, int MaxDistanceBetweenEyesAllowed);

	/// IMPLEMENTATION
	public ExtractorConfigurationManager(long ptr)
	{
		// Wraps an existing native address without creating a new object, and finalize still
		// passes this address to nDestroy.
		this.ptr = ptr;
	}

	public ExtractorConfigurationManager()
	{
		ptr = nCreate();
	}

	public ExtractorConfigurationManager(ExtractorConfigurationManager rhs) {
		Objects.requireNonNull(rhs);
		// Builds a new native object from rhs's address through nCreate2; a null rhs fails with
		// NullPointerException before any native call.
		ptr = nCreate2(rhs.ptr);
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the native object when the garbage collector finalizes this wrapper, then lets
		// Object's own finalization run.
		nDestroy(ptr);
		super.finalize();
	}

	public ImageQualityFilter getImageQualityFilter() {
		return ImageQualityFilter.getEnum(nGetImageQualityFilter(ptr));
	}

	public void setImageQualityFilter(ImageQualityFilter value) {
		// A null filter fails with NullPointerException here rather than reaching the native
		// setter.
		Objects.requireNonNull(value);
		nSetImageQualityFilter(ptr, ImageQualityFilter.getValue(value));
	}

	public LivenessDetectionPrecision getLivenessDetectionPrecision() {
		return LivenessDetectionPrecision.getEnum(nGetLivenessDetectionPrecision(ptr));
	}

	public void setLivenessDetectionPrecision(LivenessDetectionPrecision value) {
		Objects.requireNonNull(value);
		nSetLivenessDetectionPrecision(ptr, LivenessDetectionPrecision.getValue(value));
	}
	
	public int getMaximumThreads() {
		return nGetMaximumThreads(ptr);
	}

	public void setMaximumThreads(int value) {
		nSetMaximumThreads(ptr, value);
	}

	public int getMinimumDistanceBetweenEyesAllowed() {
		return nGetMinimumDistanceBetweenEyesAllowed(ptr);
	}

	public void setMinimumDistanceBetweenEyesAllowed(int value) {
		nSetMinimumDistanceBetweenEyesAllowed(ptr, value);
	}

	public int getMaximumDistanceBetweenEyesAllowed() {
		return nGetMaximumDistanceBetweenEyesAllowed(ptr);
	}

	public void setMaximumDistanceBetweenEyesAllowed(int value) {
		nSetMaximumDistanceBetweenEyesAllowed(ptr, value);
	}

	public boolean getMultiFace() {
		return nGetMultiFace(ptr);
	}

	public void setMultiFace(boolean value) {
		nSetMultiFace(ptr, value);
	}

	public PatternQualityFilter getPatternQualityFilter() {
		return PatternQualityFilter.getEnum(nGetPatternQualityFilter(ptr));
	}

	public void setPatternQualityFilter(PatternQualityFilter value) {
		Objects.requireNonNull(value);
		nSetPatternQualityFilter(ptr, PatternQualityFilter.getValue(value));
	}

	public static ExtractorConfigurationManager getSuggestedExtractorConfigurationManager(int MinDistanceBetweenEyesAllowed, int MaxDistanceBetweenEyesAllowed) throws ExtractorException
	{
		// The native factory returns a complete wrapper object rather than a raw address.
		return nGetSuggestedExtractorConfigurationManager(MinDistanceBetweenEyesAllowed, MaxDistanceBetweenEyesAllowed);
	}
	
	public static native Rectangle nGetBestResolution(Rectangle Resolutions[], Rectangle MinFaceSize, Rectangle MaxFaceSize, float RelMinEyesDistanceToImageSize, int NumImagesToEvaluate, int ReductionFactor); 

	public static Rectangle getBestResolution(List<Rectangle> Resolutions, Rectangle MinFaceSize, Rectangle MaxFaceSize, float RelMinEyesDistanceToImageSize, int NumImagesToEvaluate, int ReductionFactor) 
	{
		Objects.requireNonNull(Resolutions);
		Objects.requireNonNull(MinFaceSize);
		Objects.requireNonNull(MaxFaceSize);
		
		// Each resolution is copied into a new Rectangle at origin (0,0) with only its width and
		// height kept; for example, a 1280x720 entry at any position becomes (0,0,1280,720).
		Rectangle resolutions[] = new Rectangle[Resolutions.size()];
		for(int i = 0; i < Resolutions.size(); i++)
		{
			// A null element fails with NullPointerException before any native work starts.
			Objects.requireNonNull(Resolutions.get(i));
			resolutions[i] = new Rectangle(0, 0, Resolutions.get(i).width, Resolutions.get(i).height);
		}

		// The face size bounds are also rebuilt at the origin, so only their width and height
		// reach the native search.
		return nGetBestResolution(resolutions, 
			new Rectangle(0, 0, MinFaceSize.width, MinFaceSize.height),
			new Rectangle(0, 0, MaxFaceSize.width, MaxFaceSize.height), 
			RelMinEyesDistanceToImageSize,
			NumImagesToEvaluate,
			ReductionFactor);
	}

	// Parcelable
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	public void writeToParcel(Parcel toParcel, int flags) {
		Objects.requireNonNull(toParcel);
		// Enum settings are written by ordinal and the multi-face flag as 1 or 0, and the Parcel
		// constructor depends on exactly this order and encoding.
		toParcel.writeInt(getImageQualityFilter().ordinal());
		toParcel.writeInt(getLivenessDetectionPrecision().ordinal());
		toParcel.writeInt(getMaximumThreads());
		toParcel.writeInt(getMinimumDistanceBetweenEyesAllowed());
		toParcel.writeInt(getMaximumDistanceBetweenEyesAllowed());
		toParcel.writeInt(getMultiFace() ? 1 : 0);
		toParcel.writeInt(getPatternQualityFilter().ordinal());
	}
	
	public ExtractorConfigurationManager(Parcel fromParcel) {
		Objects.requireNonNull(fromParcel);
		// A fresh native object with default settings is created first, and each value read is
		// then applied through the public setters.
		ptr = nCreate();
		
		// IMPORTANT: Follow the order of writing/reading
		
		setImageQualityFilter(ImageQualityFilter.values()[fromParcel.readInt()]);
		// values()[...] turns a written ordinal back into its constant, as with the image quality
		// filter above, and an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
		setLivenessDetectionPrecision(LivenessDetectionPrecision.values()[fromParcel.readInt()]);
		setMaximumThreads(fromParcel.readInt());
		setMinimumDistanceBetweenEyesAllowed(fromParcel.readInt());
		setMaximumDistanceBetweenEyesAllowed(fromParcel.readInt());
		// Any nonzero int restores true, which matches the 1 that writeToParcel writes for true.
		setMultiFace(fromParcel.readInt() == 0 ? false : true);
		setPatternQualityFilter(PatternQualityFilter.values()[fromParcel.readInt()]);
	}

	/**
	 * Android uses this creator to rebuild instances, and createFromParcel delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ExtractorConfigurationManager> CREATOR = new Parcelable.Creator<ExtractorConfigurationManager>() {
		
		public ExtractorConfigurationManager[] newArray(int size) {
			return new ExtractorConfigurationManager[size];
		}
		
		public ExtractorConfigurationManager createFromParcel(Parcel fromParcel) {
			return new ExtractorConfigurationManager(fromParcel);
		}
	};
}
