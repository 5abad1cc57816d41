package com.zaldedor.fphiwidgetcore;

import com.zaldedor.sdk.library.FPhiImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 	Datos almacenados de forma persistente por el módulo.
 *
 */
public class WidgetPersistentData 
{
	/** Patrón Singleton */
	private static WidgetPersistentData mInstance= null;

	/** Lista de imágenes */
	private List<FPhiImage> _imageList = new ArrayList<FPhiImage>(30);

	/** Mejor imagen */
	private FPhiImage _bestImage = null;  

	/** Mejor imagen recortada */
	private FPhiImage _bestImageCropped = null;

	/** Si están activadas las imágenes  */
	@Deprecated
	private boolean _enableImages = false;

	/**
	 * Kept across Reset, unlike the image data and _enableImages.
	 */
	private boolean _logImages = false;
	
	/** Singleton */
	private WidgetPersistentData()
	{
		_logImages = false;
	}

	private WidgetPersistentData(boolean logImages)
	{
		_logImages = logImages;
	}

	/**
	 * 	Obtiene la instancia de la clase
	 * 	@return Instancia de la clase
	 */
	public static WidgetPersistentData getInstance()
	{
		// Created on first use and then shared by the whole process.
		if (mInstance == null)
		{
			mInstance = new WidgetPersistentData();
		}
		return mInstance;
	}

	/**
	 * 	Obtiene la lista de imágenes
	 * 	@return Lista de imágenes
	 */
	public List<FPhiImage> getImageList()
	{
		// Returns the live list. Its initial capacity of 30 is not a limit.
		return _imageList;
	}

	/**
	 * 	Obtiene la mejor imagen
	 * 	@return Mejor imagen
	 */
	public FPhiImage getBestImage()
	{
		return _bestImage;
	}

	/**
	 * 	Obtiene la mejor imagen de cara recortada
	 * 	@return Mejor imagen de cara recortada
	 */
	public FPhiImage getBestImageCropped()
	{
		return _bestImageCropped;
	}

	/**
	 * 	Añade una imagen a la lista
	 * 	@param im Imagen a guardar
	 */
	public void addImage(FPhiImage im )
	{
		_imageList.add(im);
	}

	/**
	 * 	Establece la mejor imagen
	 * 	@param im Imagen a establecer
	 */
	public void setBestImage(FPhiImage im)
	{
		_bestImage = im;
	}

	/**
	 * 	Establece la mejor imagen recortada
	 * 	@param im Imagen a establecer
	 */
	public void setBestImageCropped(FPhiImage im)
	{
		_bestImageCropped = im;
	}

	/**
	 * 	Indica si están vacías las lista de imágenes
	 * 	@return Estado de vaciado de las imágenes
	 */
	public boolean isEmptyImages()
	{
		// The list is assigned once and never set to null, so this is a plain size check.
		return (_imageList != null && _imageList.size() == 0);
	}

	/**
	 * 	Obtiene si guardar las imágenes o no
	 * 	@return Comprobación
	 */
	@Deprecated
	public boolean isImagesEnabled()
	{
		return _enableImages;
	}

	/**
	 * 	Si guardar las imágenes o no
	 * 	@param save Salvar
	 */
	@Deprecated
	public void enableImages(boolean save)
	{
		_enableImages = save;
	}

	public boolean isLogImages()
	{
		return _logImages;
	}

	public void logImages(boolean save)
	{
		_logImages = save;
	}
	
	/**
	 * 	Reinicia los valores del objeto.
	 */
	public static void Reset()
	{
		// Replaces the instance rather than clearing it. Images, best images and _enableImages
		// start over, and only _logImages is carried. Lists obtained earlier still refer to the
		// old data.
		if (mInstance == null)
		{
			mInstance = new WidgetPersistentData();
		}
		else
		{
			mInstance = new WidgetPersistentData(mInstance._logImages);
		}
	}
	
}
