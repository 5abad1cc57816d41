/*
 * Holds one process-wide instance that keeps a list of FPhiImage objects and a flag for whether
 * images are enabled. The instance is made lazily on first access and is swapped for a new one on
 * Reset.
 */
package com.zaldedor.sdk.library;

import java.util.ArrayList;
import java.util.List;

public class Singleton {
	private static Singleton mInstance= null;

	private List<FPhiImage> _imageList = new ArrayList<FPhiImage>();
	private boolean _enableImages = false;

	private Singleton() {}

	private Singleton(boolean enableImages) {
		_enableImages = enableImages;
	}

	public static Singleton getInstance() {
		if (mInstance == null) {
			mInstance = new Singleton();
		}
		
		return mInstance;
	}
	
	/**
	 * This returns the field itself, so changes made through the result change the stored list.
	 * getImages returns the same list.
	 */
	public List<FPhiImage> getImageList() {
		return _imageList;
	}
	
	public void addImage(FPhiImage image) {
		_imageList.add(image);
	}

	public boolean isEmptyImages() {
		return (_imageList.size() == 0);
	}

	public List<FPhiImage> getImages() {
		return _imageList;
	}

	public boolean isImagesEnabled() {
		return _enableImages;
	}

	public void enableImages(boolean enableImages) {
		_enableImages = enableImages;
	}

	/**
	 * Reset makes a new instance with an empty image list but keeps the current enabled flag.
	 * References taken earlier still point to the old instance.
	 */
	public static void Reset() {
		if (mInstance == null)
			mInstance = new Singleton();
		else
			mInstance = new Singleton(mInstance._enableImages);
	}
}
