package com.zaldedor.fphiwidgetcore;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 	Estructura de configuración para todos los módulos del
 * 	SDK.
 *
 */
public class WidgetConfiguration implements Parcelable
{
	// Constante de calidad por defecto para un image
	private static final float defaultJPGQuality = 0.92f;

	// Tipo de Liveness a aplicar
	private WidgetLivenessMode liveness = WidgetLivenessMode.LIVENESS_PASSIVE;

	// Modo de estabilidad
	private boolean stabilizationMode = false;

	// Modo QR
	private boolean flag_qr = false;

	// Modo tutorial
	private boolean flag_tutorial = false;

	// Etiquetas de usuario
	private byte[] userTags = new byte[4];
	
	// Tipo de cámara preferida
	private boolean cameraPreferred = true;

	// Forced Camera size id (only for forced cameras)
	private int forcedCamera = -1;

	// Tamaño de la preview de la cámara
	private Point cameraPreviewSize = null;

	// Depuración
	private boolean debug = false;

	// Configuración de la extracción
	private ExtractionConfig extractionConfig;

	// Parámetros para el widget
	private HashMap<String,String> parameters;

	// Tiempo máximo de una fase (en segundos)
	private float sceneTimeout = 0.0f;

	// Nombre de la implementación del IFPhiWidgetQR
	private String IFPhiWidgetQR_classname = "";

	// Calidad de la imagen JPG (rango válido: [0.0,1.0])
	private float jpgQuality;

	// Contenido que sobrecarga los views del widget
	private String viewsContent = null;

	// Contenido que sobrecarga las traducciones del widget
	private String translationsContent = null;

	// Plantillas del SDK optimizadas
	private boolean templateRawOptimized;

	// Nombre de la implementación del IFPhiWidgetEventListener
	private String IFPhiWidgetEventListener_classname = "";

	// Nombre del fichero de video
	private String videoFilename = "";

	// Flash de la cámara
	private boolean cameraFlash = false;

	/**
	 * Default configuration. Unlike the String constructor, it adds no ResourcesBundlePath entry,
	 * so getResourcesPath returns null until one is set.
	 */
	public WidgetConfiguration()
	{
		liveness = WidgetLivenessMode.LIVENESS_PASSIVE;
		stabilizationMode = false;
		flag_qr = false;
		flag_tutorial = false;
		for (int i = 0; i < userTags.length; ++i)
		{
			userTags[i]=0;
		}
		debug = false;
		IFPhiWidgetQR_classname = "";
		extractionConfig = new ExtractionConfig();
		parameters = new HashMap<String,String>();
		jpgQuality = defaultJPGQuality;
		viewsContent = null;
		translationsContent = null;
		templateRawOptimized = true;
		IFPhiWidgetEventListener_classname = "";
		videoFilename = "";
		cameraFlash = false;
		forcedCamera = -1;
	}
	
	@Deprecated
	private WidgetConfiguration(WidgetLivenessMode _liveness, boolean _isQr, byte[] _tags)
	{
		liveness = _liveness;
		stabilizationMode = false;
		flag_qr = _isQr;
		flag_tutorial = false;
		// At most 4 tags are copied. A longer array is cut to its first 4 bytes, and a shorter one
		// leaves the remaining tags at zero. A null array throws NullPointerException.
		System.arraycopy(_tags,0,userTags,0,Math.min(4,_tags.length));
		debug = false;
		IFPhiWidgetQR_classname = "";
		extractionConfig = new ExtractionConfig();
		parameters = new HashMap<String,String>();
		jpgQuality = defaultJPGQuality;
		viewsContent = null;
		translationsContent = null;
		templateRawOptimized = true;
		IFPhiWidgetEventListener_classname = "";
		videoFilename = "";
		cameraFlash = false;
		forcedCamera = -1;
	}

	/**
	 * 	Constructor
	 * 	@param resourcesPath Ruta al bundle de los recursos
	 */
	@Deprecated
	public WidgetConfiguration(String resourcesPath)
	{
		liveness = WidgetLivenessMode.LIVENESS_PASSIVE;
		stabilizationMode = false;
		flag_qr = false;
		flag_tutorial = false;
		for (int i = 0; i < userTags.length; ++i)
		{
			userTags[i]=0;
		}
		debug = false;
		IFPhiWidgetQR_classname = "";
		extractionConfig = new ExtractionConfig();
		parameters = new HashMap<String,String>();
		setResourcesPath(resourcesPath);
		jpgQuality = defaultJPGQuality;
		viewsContent = null;
		translationsContent = null;
		templateRawOptimized = true;
		IFPhiWidgetEventListener_classname = "";
		videoFilename = "";
		cameraFlash = false;
		forcedCamera = -1;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * The write order here is the parcel format and must match createFromParcel exactly. A new
	 * field must be written and read at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Presence flag so that a null preview size can round-trip. The x and y values follow only
		// when it is 1.
		dest.writeInt((this.cameraPreviewSize != null)?1:0);
		if (this.cameraPreviewSize != null)
		{
			dest.writeInt(this.cameraPreviewSize.x);
			dest.writeInt(this.cameraPreviewSize.y);
		}
		dest.writeInt(this.cameraPreferred? 1 : 0);
		// Stores the ordinal, not getValue(). LIVENESS_PASSIVE travels as 1, not 3, so reordering
		// the enum constants changes what stored parcels decode to.
		dest.writeInt(this.liveness.ordinal());
		dest.writeInt(this.stabilizationMode? 1 : 0);
		dest.writeInt(this.flag_qr? 1 : 0);
		dest.writeInt(this.flag_tutorial? 1 : 0);
		// The reader fills the existing 4-byte array, so userTags must stay 4 bytes long.
		// setUserTags keeps that length by copying into the array.
		dest.writeByteArray(this.userTags);
		dest.writeInt(this.debug? 1 : 0);
		dest.writeParcelable(this.extractionConfig,flags);
		// The count comes first so the reader knows how many key/value pairs follow. Null values
		// are written and read back as null.
		dest.writeInt(this.parameters.size());
		for (String key : this.parameters.keySet())
		{
			dest.writeString(key);
			dest.writeString(this.parameters.get(key));
		}
		dest.writeFloat(this.sceneTimeout);
		dest.writeString(this.IFPhiWidgetQR_classname);
		dest.writeFloat(this.jpgQuality);
		dest.writeString(this.viewsContent);
		dest.writeString(this.translationsContent);
		dest.writeInt(this.templateRawOptimized? 1 : 0);
		dest.writeString(this.IFPhiWidgetEventListener_classname);
		dest.writeString(this.videoFilename);
		dest.writeInt(this.cameraFlash? 1 : 0);
		dest.writeInt(this.forcedCamera);
	}
	
	public static final Parcelable.Creator<WidgetConfiguration> CREATOR = new Parcelable.Creator<WidgetConfiguration>()
	{
		public WidgetConfiguration createFromParcel(Parcel in) 
		{
			// Starting from the default constructor gives a 4-byte userTags and an empty
			// parameters map for the reads below to fill.
			WidgetConfiguration wc = new WidgetConfiguration();

			if (in.readInt() != 0)
			{
				// Java evaluates arguments left to right, so x is read before y, matching the
				// write order.
				wc.cameraPreviewSize = new Point(in.readInt(),in.readInt());
			}

			wc.cameraPreferred = (in.readInt() == 1);
			// An ordinal outside values() throws ArrayIndexOutOfBoundsException.
			wc.liveness = WidgetLivenessMode.values()[in.readInt()];
			wc.stabilizationMode = (in.readInt() == 1);
			wc.flag_qr = (in.readInt() == 1);
			wc.flag_tutorial = (in.readInt() == 1);
			// Parcel.readByteArray throws a RuntimeException if the stored length differs from
			// userTags.length.
			in.readByteArray(wc.userTags);
			wc.debug = (in.readInt() == 1);
			// The ExtractionConfig class loader lets the parcel resolve that class. The result
			// replaces the instance the constructor created.
			wc.extractionConfig = in.readParcelable(ExtractionConfig.class.getClassLoader());
			int sz = in.readInt();
			int i = 0;
			while (i < sz)
			{
				String key = in.readString();
				String value = in.readString();
				wc.parameters.put(key, value);
				++i;
			}
			wc.sceneTimeout = in.readFloat();
			wc.IFPhiWidgetQR_classname = in.readString();
			wc.jpgQuality = in.readFloat();
			wc.viewsContent = in.readString();
			wc.translationsContent = in.readString();
			wc.templateRawOptimized = (in.readInt() == 1);
			wc.IFPhiWidgetEventListener_classname = in.readString();
			wc.videoFilename = in.readString();
			wc.cameraFlash = (in.readInt() == 1);
			wc.forcedCamera = in.readInt();

			return wc;
		}

		public WidgetConfiguration[] newArray(int size) 
		{
			return new WidgetConfiguration[size];
		}
	};

	/**
	 * Returns the extractor's template for encoded image bytes, or null when the Extractor throws
	 * ExtractorException. Other exceptions propagate.
	 */
	public static byte[] generateTemplateRawFromByteArray(byte[] arrayImage)
	{
		byte[] templateToByteArray = null;

		Extractor sdk;
		try {
			sdk = new Extractor();
			templateToByteArray = sdk.tokenize(arrayImage);

		} catch (ExtractorException e) {
			e.printStackTrace();
		}
		return templateToByteArray;
	}

	public static byte[] generateTemplateRawFromBitmap(Bitmap image)
	{
		byte[] templateToByteArray = null;
		Extractor sdk;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality here uses the 0–100 integer scale and is fixed at 95. The jpgQuality field
			// (0.0–1.0) is not used.
			image.compress(Bitmap.CompressFormat.JPEG, 95, stream);
			byte[] imageTobuffer = stream.toByteArray();
			
			sdk = new Extractor();
			templateToByteArray = sdk.tokenize(imageTobuffer);
		} catch (ExtractorException e) {
			e.printStackTrace();
		}
		return templateToByteArray;
	}

	public Point getCameraPreviewSize() 
	{
		return cameraPreviewSize;
	}

	public void setCameraPreviewSize(Point cameraPreviewSize) 
	{
		this.cameraPreviewSize = cameraPreviewSize;
	}

	public boolean getPreferredCamera()
	{
		return this.cameraPreferred;
	}

	/**
	 * Choosing a facing also clears any forced camera id back to -1, the value every constructor
	 * starts with.
	 */
	public void setFrontFacingCameraAsPreferred()
	{
		this.cameraPreferred = true;
		this.forcedCamera = -1;
	}

	public void setBackFacingCameraAsPreferred()
	{
		this.cameraPreferred = false;
		this.forcedCamera = -1;
	}
	

	// Return list cameras of the device. Every item is a name of the camera

	public ArrayList<String> getDeviceCameras()
	{
		// Opens every camera in turn to read its parameters. Camera.open throws a RuntimeException
		// while another client holds a camera, and that exception propagates from here.
		ArrayList<String> cameras = new ArrayList<String>();

		int numberOfCameras = android.hardware.Camera.getNumberOfCameras();

		for(int camIdx=0; camIdx<numberOfCameras;camIdx++)
			cameras.add (getCustomCameraDescription(camIdx) );

		return cameras;
	}

	/**
	 * Builds a JSON-like description, e.g. { "id": 0, "facing": "back", "orientation": 90,
	 * "resolutions": ["1280x720", "640x480"], "focus_modes": [...], "flash_modes": [...],
	 * "all_properties": "..." }.
	 */
	private String getCustomCameraDescription(int idCam)
	{
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo( idCam, info);
		android.hardware.Camera cam = android.hardware.Camera.open(idCam);
		String strInfo = "{ \"id\": "+idCam;
		// 1 is Camera.CameraInfo.CAMERA_FACING_FRONT. Any other value is reported as back.
		strInfo+=", \"facing\": \""+((info.facing == 1)?"front":"back")+"\"";
		strInfo+=", \"orientation\": "+info.orientation;
		strInfo+=", \"resolutions\": [";

		// A null list from the camera yields an empty "[]" rather than an omitted key.
		if (cam.getParameters().getSupportedPreviewSizes() != null)
		{
			for (int i = 0; i < cam.getParameters().getSupportedPreviewSizes().size(); i++)
			{
				android.hardware.Camera.Size size = cam.getParameters().getSupportedPreviewSizes().get(i);
				// The separator goes only before the second and later items, so there is no
				// trailing comma.
				strInfo+=(i>0)?", ":"";
				strInfo+="\""+size.width+"x"+size.height+"\"";
			}
		}
		strInfo+="]";

		strInfo+=", \"focus_modes\": [";

		if (cam.getParameters().getSupportedFocusModes() != null)
		{
			for (int i = 0; i < cam.getParameters().getSupportedFocusModes().size(); i++)
			{
				String mode = "\""+cam.getParameters().getSupportedFocusModes().get(i)+"\"";
				strInfo+=(i>0)?", ":"";
				strInfo+=mode;
			}
		}

		strInfo+="]";

		strInfo+=", \"flash_modes\": [";

		if (cam.getParameters().getSupportedFlashModes() != null)
		{
			for (int i = 0; i < cam.getParameters().getSupportedFlashModes().size(); i++)
			{
				String mode = "\""+cam.getParameters().getSupportedFlashModes().get(i)+"\"";
				strInfo+=(i>0)?", ":"";
				strInfo+=mode;
			}
		}

		strInfo+="]";

		strInfo+=", \"all_properties\": \""+cam.getParameters().flatten()+"\"";

		strInfo+=" }";


		// The camera is held open only while its parameters are read. It must be released before
		// the same id can be opened again.
		cam.release();

		return strInfo;
	}
	

	/**
	 * 	Devuelve el identificador de la camara.
	 * 	@return Identificador de la cámara
	 */
	public int getCameraId()
	{
		return forcedCamera;
	}

	/**
	 * 	Mofifica el identificador de la camara.
	 */
	public void setCameraId(int camId)
	{
		this.forcedCamera = camId;
	}


	/**
	 * 	Devuelve el tipo de Liveness a aplicar.
	 * 	@return Tipo de liveness.
	 */
	public WidgetLivenessMode getLivenessMode()
	{
		return liveness;
	}
	
	/**
	 * 	Modifica el tipo de Liveness a aplicar.
	 * 	@param mode Tipo de liveness.
	 */
	public void setLivenessMode(WidgetLivenessMode mode)
	{
		liveness = mode;
	}

	/**
	 * 	Gets the Stabilization mode
	 * 	@return Estabilizacion.
	 */
	public boolean getStabilizationMode(){
		return stabilizationMode;
	}

	/**
	 * 	Gets the QR flag (For QR Application)
	 * 	@return QR flag.
	 */
	public boolean getQRFlag(){
		return flag_qr;
	}

	/**
	 * 	Gets the tutorial flag
	 * 	@return Tutorial flag.
	 */
	public boolean getTutorialFlag(){
		return flag_tutorial;
	}

	/**
	 * 	Modifica el Modo de estabilidad a aplicar.
	 * 	@param value boolean para activar el modo de estabilidad.
	 */
	public void setStabilizationMode(boolean value){
		stabilizationMode = value;
	}

	/**
	 * 	Modifica si es QR.
	 * 	@param value Indica si es QR.
	 */
	public void setQRFlag(boolean value){
		flag_qr = value;
	}

	/**
	 * 	Activa el Tutorial
	 * 	@param value Indica si se activa el tutorial.
	 */
	public void setTutorialFlag(boolean value){
		flag_tutorial = value;
	}

	/**
	 * 	Gets the user tags.
	 * 	@return User tag.
	 */
	public byte[] getUserTags()
	{
		// Returns the internal array itself, so writes into it change this configuration.
		return userTags;
	}

	/**
	 * 	Modifies the user tags.
	 */
	public void setUserTags(byte[] arr)
	{
		// Copies at most userTags.length (4) bytes into the existing array. A 2-byte input
		// replaces tags 0 and 1 and leaves tags 2 and 3 as they were. A null array throws
		// NullPointerException.
		System.arraycopy(arr,0,this.userTags,0,Math.min(this.userTags.length,arr.length));
	}
	
	/**
	 * 	Obtiene la ruta al bundle de recursos de la SDK.
	 * 	@return Ruta al bundle
	 */
	public String getResourcesPath()
	{
		// Stored in the parameters map, so it travels with the map when parceled. Returns null
		// when never set.
		return parameters.get("ResourcesBundlePath");
	}
	
	/**
	 * 	Modifica la ruta al bundle de recursos de la SDK.
	 * 	@param path Ruta al bundle
	 */
	public void setResourcesPath(String path)
	{
		parameters.put("ResourcesBundlePath", path);
	}

	/**
	 * 	Obtiene la localización.
	 *  @return Localización
	 */
	public String getLocale()
	{
		return parameters.get("Locale");
	}
	
	/**
	 * 	Modifica la localización.
	 * 	@param locale Localización
	 */
	public void setLocale(String locale)
	{
		parameters.put("Locale", locale);
	}

	/**
	 * 	Obtiene si el modo fullscreen es activo.
	 * 	@return Estado del modo fullscreen
	 */
	public boolean getFullscreen()
	{
		String fs = parameters.get("Fullscreen");
		// Only the exact string "true" counts. A missing key or any other text, such as "TRUE",
		// gives false.
		return fs != null && fs.equals("true");
	}
	
	/**
	 * 	Modifica el modo fullscreen.
	 * 	@param fullscreen Fullscreen
	 */
	public void setFullscreen(boolean fullscreen)
	{
		// The map holds strings only, so the flag is stored as "true" or "false", the form
		// getFullscreen checks.
		parameters.put("Fullscreen", fullscreen? "true" : "false");
	}
	
	/**
	 * 	Obtiene la configuración de la extracción.
	 * 	@return Configuración de la extracción
	 */
	public ExtractionConfig getExtractionConfig()
	{
		return extractionConfig;
	}

	/**
	 * 	Establece la configuración de la extracción.
	 * 	@param newExtractionConfig Nueva configuración
	 */
	private void setExtractionConfig(ExtractionConfig newExtractionConfig)
	{
		extractionConfig = newExtractionConfig;
	}

	/**
	 *  Obtiene el estado del modo depuración.
	 *  @return Estado
	*/
	public boolean getDebug()
	{
		return debug;
	}
	
	/**
	 *  Modifica el estado del modo depuración.
	 *  @param debug Estado
	*/
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	@Deprecated
	public void enableImages(boolean save)
	{
		// Writes to the process-wide WidgetPersistentData singleton, not to this object. It
		// therefore affects every configuration and is not parceled.
		WidgetPersistentData.getInstance().enableImages(save);
	}

	public void logImages(boolean save)
	{
		// Also a process-wide setting. It survives WidgetPersistentData.Reset, which carries the
		// log flag over.
		WidgetPersistentData.getInstance().logImages(save);
	}

	public boolean isLogImages()
	{
		return WidgetPersistentData.getInstance().isLogImages();
	}
	
	/**
	 * 	Modifica el valor de un parámero.
	 *  @param key Nombre
	 *  @param value Valor
	*/
	public void setParam(String key, String value)
	{
		// Keys share the map with ResourcesBundlePath, Locale and Fullscreen, so setParam can
		// overwrite those entries.
		parameters.put(key, value);
	}

	/**
	 * 	Obtiene el valor de un parámero.
	 *  @param key Nombre
	 *  @return Valor
	*/
	public String getParam(String key)
	{
		return parameters.get(key);
	}

	/**
	 * 	get timeout for capture phase (in seconds)
	 *  @return timeout
	*/
	public float getSceneTimeout()
	{
		return sceneTimeout;
	}

	/**
	 * 	Set timeout for capture phase (in seconds)
	 *  @param timeout timeout
	*/
	public void setSceneTimeout(float timeout)
	{
		sceneTimeout = timeout;
	}



	/**
	 * 	Gets the QR classname (For QR Application)
	 * 	@return Implementation classpath name.
	 */
	public String getIFPhiWidgetQR_classname()
	{
		return IFPhiWidgetQR_classname;
	}

	/**
	 * 	Modifies the QR classname (For QR Application)
	 * 	@param classname Implementation classpath name.
	 */
	public void setIFPhiWidgetQR_classname(String classname)
	{
		IFPhiWidgetQR_classname = classname;
	}

	/**
	 *  Obtiene la calidad de la imagen JPG (rango válido: [0.0,1.0]).
	 *  @return Calidad
	*/
	public float getJPGQuality()
	{
		return jpgQuality;
	}

	/**
	 *  Modificala calidad de la imagen JPG (rango válido: [0.0,1.0]).
	 *  @param quality Calidad
	*/
	public void setJPGQuality(float quality)
	{
		jpgQuality = quality;
	}

	/**
	 *  Obtiene el modo optimizado de las plantillas del SDK.
	 *  @return Optimizado
	*/
	public boolean isTemplateRawOptimized() {
		return templateRawOptimized;
	}

	/**
	 *  Modifica el modo optimizado de las plantillas del SDK.
	 *  @param templateRawOptimized Optimizado
	*/
	public void setTemplateRawOptimized(boolean templateRawOptimized) {
		this.templateRawOptimized = templateRawOptimized;
	}

	/**
	 * 	Gets the Views content.
	 * 	@return Views content.
	 */
	public String getViewsContent(){
		return viewsContent;
	}

	/**
	 * 	Modifies the Views content.
	 */
	public void setViewsContent(String viewsContent) {
		this.viewsContent = viewsContent;
	}

	/**
	 * 	Gets the Translations content.
	 * 	@return Translations content.
	 */
	public String getTranslationsContent(){
		return translationsContent;
	}

	/**
	 * 	Modifies the Translation content.
	 */
	public void setTranslationsContent(String translationsContent) {
		this.translationsContent = translationsContent;
	}

	/**
	 * 	Gets the IFPhiWidgetEventListener clasname.
	 * 	@return Event listener.
	 */
	public String getIFPhiWidgetEventListener_classname() {
		return IFPhiWidgetEventListener_classname;
	}

	/**
	 * 	Modifies the IFPhiWidgetEventListener clasname.
	 */
	public void setIFPhiWidgetEventListener_classname(String IFPhiWidgetEventListener_classname) {
		this.IFPhiWidgetEventListener_classname = IFPhiWidgetEventListener_classname;
	}

	/**
	 *  Obtiene el nombre del fichero de video.
	 *  @return Nombre
	 */
	public String getVideoFilename()
	{
		return videoFilename;
	}

	/**
	 *  Modifica el nombre del fichero de video.
	 *  @param videoFilename
	 */
	public void setVideoFilename(String videoFilename)
	{
		this.videoFilename = videoFilename;
	}

	/**
	 * 	Gets if the camera is with flash enabled.
	 * 	@return flash of camera.
	 */
	public boolean isCameraFlash() {
		return cameraFlash;
	}

	/**
	 *  Modifies the camera flash.
	 *  @param cameraFlash
	 */
	public void setCameraFlash(boolean cameraFlash)
	{
		this.cameraFlash = cameraFlash;
	}
}
