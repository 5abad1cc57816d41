package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.TemplateInfo;
import com.zaldedor.sdk.library.FPhiImage;

import java.util.List;

/**
 * Clase que contiene todos los resultados de una extracción, imágenes, diagnóstico de razón de
 * finalización, etc
 * 
 * @see WidgetException
 * @see TemplateInfo
 * 
 */
public class WidgetResult implements Parcelable {
	/**
	 * Images are not held here. addImage, setBestImage and the image getters all go through the
	 * WidgetPersistentData singleton, so every WidgetResult reads the same image list and no image
	 * is written to a Parcel.
	 */
	private FinalDiagnostic finalDiagnostic;
	private byte[] template;
	private byte[] templateRaw;
	private TemplateInfo templateInfo;
	private LivenessDiagnostic livenessDiagnostic;
	private WidgetException exception;
	private String QRData;  
	private int bestImageFacialScoreDiagnostic;
	private String statistics;

	/**
	 * Devuelve el diagnóstico de la razón por la que se detuvo la extracción
	 * 
	 * @return Diagnóstico de la razón por la que se detuvo la extracción
	 */
	public FinalDiagnostic getFinalDiagnostic() {
		return this.finalDiagnostic;
	}

	/**
	 * Obsoleto - Obtiene la plantilla (template) generada por la extracción<br>
	 * <b>NOTA:</b> ¡No utilice para autenticar!
	 * 
	 * @return Plantilla (template) generada por la extracción
	 * @deprecated Utilice {@link #getTemplateRaw()} en su defecto.
	 */
	@Deprecated
    public byte[] getTemplate() {
		return this.template;
	}
	
	/**
	 * Obtiene la plantilla (template) generada por la extracción
	 * 
	 * @return Plantilla (template) generada por la extracción
	 */
	public byte[] getTemplateRaw() {
		return this.templateRaw;
	}

	/**
	 * Obsoleto - Obtiene la información de la plantilla extraída
	 * 
	 * @return Información de la plantilla extraída
	 * @see TemplateInfo
	 */
	@Deprecated
    public TemplateInfo getTemplateInfo() {
		return this.templateInfo;
	}
	
	/**
	 * Obsoleto - Obtiene el diagnóstico de liveness de la prueba de vida
	 * 
	 * @return Diagnóstico de liveness de la prueba de vida
	 */
	@Deprecated
    public LivenessDiagnostic getLivenessDiagnostic() {
		return this.livenessDiagnostic;
	}
	
	/**
	 * Obtiene la información contenida en el código QR
	 * 
	 * @return Información contenida en el código QR
	 */
	public String getQRData() {
		return this.QRData;
	}	
	
	/**
	 * Indica la razón por la cual el score de la imagen no es óptimo
	 * 
	 * @return Razón por la cual el score facial no es óptimo
	 */
	public int getFacialScoreDiagnostic() {
		return this.bestImageFacialScoreDiagnostic;
	}	
	
	/**
	 * Indica información estadística de las extracciones
	 * 
	 * @return Información estadística de las extracciones
	 */
	public String getStatistics() {
		return this.statistics;
	}	
	
	/**
	 * Constructor
	 */
	public WidgetResult() {
	}	

	/**
	 * Constructor
	 */
	public WidgetResult(WidgetException widgetException) {
		this.exception = widgetException;
	}	

	/**
	 * Constructor
	 * 
	 * @param finalDiagnostic
	 * @param template
	 * @param templateRaw
	 * @param templateInfo
	 * @param livenessDiagnostic
	 */
	public WidgetResult(FinalDiagnostic finalDiagnostic, byte[] template, byte[] templateRaw, TemplateInfo templateInfo, LivenessDiagnostic livenessDiagnostic, String QRData, 
			int facialScoreDiagnostic, String statistics) {
		this.finalDiagnostic = finalDiagnostic;
		this.template = template;
		this.templateRaw = templateRaw;
		this.templateInfo = templateInfo;
		this.livenessDiagnostic = livenessDiagnostic;
		// A liveness result other than NotRated or LivenessDetected clears template and
		// templateInfo, while templateRaw is kept. A null diagnostic keeps both.
		if ( (livenessDiagnostic != null && livenessDiagnostic != LivenessDiagnostic.NotRated && 
			  livenessDiagnostic != LivenessDiagnostic.LivenessDetected) ) {
			this.template = null;
			this.templateInfo = null;				
		}
		this.QRData = QRData;
		this.bestImageFacialScoreDiagnostic = facialScoreDiagnostic;
		this.statistics = statistics;
	}
	
	/**
	 * Agrega una imagen a la lista de imágenes del resultado
	 * 
	 * @param fphiImage Imagen con información adicional (diagnóstico, tipo, etc)
	 * @see FPhiImage
	 * 
	 */
	public void addImage(FPhiImage fphiImage) {
		WidgetPersistentData.getInstance().addImage(fphiImage);
	}
	
	public void setBestImage(FPhiImage fphiImage) {
		WidgetPersistentData.getInstance().setBestImage(fphiImage);
	}
	
	@Override
	public int describeContents() {
		// 0 means the Parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Escribe el objeto WidgetResult en un Parcel
	 * 
	 * @param out Parcel en el que se escribe el objeto
	 * @param flags Indicadores de escritura
	 * 
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {			
		// Each nullable field is written as an int flag (1 present, 0 absent) followed by its
		// data, and arrays also carry their length. createFromParcel reads in exactly this order,
		// so any change here must be mirrored there.
		if (template != null) {
			out.writeInt(1);
			out.writeInt(template.length);
			out.writeByteArray(template);
		}
		else {
			out.writeInt(0);			
		}
		if (templateRaw != null) {
			out.writeInt(1);
			out.writeInt(templateRaw.length);
			out.writeByteArray(templateRaw);
		}
		else {
			out.writeInt(0);			
		}		
		if (templateInfo != null) {
			out.writeInt(1);
			// Only these two scores of templateInfo are carried, and the reader builds a new
			// TemplateInfo from them.
			out.writeFloat(templateInfo.getEyeGlassesScore());
			out.writeFloat(templateInfo.getTemplateScore());
		} 
		else {
			out.writeInt(0);			
		}
		if (finalDiagnostic != null) {
			out.writeInt(1);
			// Enums are written as their getValue ints and read back through getEnum, so both
			// sides must share the same mapping.
			out.writeInt(FinalDiagnostic.getValue(finalDiagnostic));
		} 
		else {
			out.writeInt(0);						
		}
		if (livenessDiagnostic != null) {
			out.writeInt(1);
			out.writeInt(LivenessDiagnostic.getValue(livenessDiagnostic));
		} 
		else {
			out.writeInt(0);						
		}		
		if (exception != null) {
			out.writeInt(1);
			out.writeParcelable(exception, flags);
		} 
		else {
			out.writeInt(0);						
		}		
		if (QRData != null) {
			out.writeInt(1);
			out.writeString(QRData);
		} 
		else {
			out.writeInt(0);						
		}
		// These two are written without a flag. The int is always present, and writeString accepts
		// a null statistics string.
		out.writeInt(bestImageFacialScoreDiagnostic);
		out.writeString(statistics);
	}

	/**
	 * Lista de imágenes con información adicional (diagnóstico, tipo, etc)
	 * 
	 * @return Lista de imágenes con información adicional (diagnóstico, tipo, etc)
	 * @see FPhiImage
	 * 
	 */
	public List<FPhiImage> getImages() {
		return WidgetPersistentData.getInstance().getImageList();
	}
	
	/**
	 * Mejor imagen de las capturadas en la extracción
	 * 
	 * @return Mejor imagen de las capturadas en la extracción
	 * 
	 */
	public FPhiImage getBestImage() {
		return WidgetPersistentData.getInstance().getBestImage();
	}	

	/**
	 * Mejor imagen <b>recortada</b> de las capturadas en la extracción
	 * 
	 * @return Mejor imagen <b>recortada</b> de las capturadas en la extracción
	 * 
	 */
	public FPhiImage getBestImageCropped() {
		return WidgetPersistentData.getInstance().getBestImageCropped();
	}
	
	/**
	 * Obtiene la excepción en caso de que haya ocurrido un error
	 * 
	 * @return Excepción en caso de que haya ocurrido un error
	 * 
	 */
	public WidgetException getException() {
		return this.exception;
	}

	/**
	 * Establece la excepción en caso de que haya ocurrido un error
	 * 
	 * @param exception Excepción en caso de que haya ocurrido un error
	 * 
	 */
	public void setException(WidgetException exception) {
		this.exception = exception;
	}	
	
	/**
	 * Rebuilds a WidgetResult from the layout written by writeToParcel. Fields whose flag is 0
	 * stay null.
	 */
	public static final Parcelable.Creator<WidgetResult> CREATOR = 
			new Parcelable.Creator<WidgetResult>() {
				
				/**
				* Recrea un objeto WidgetResult a partir de un Parcel
				* 
				* @param in Parcel que contiene toda la información del objeto 
				* WidgetResult
				* 
				*/
				public WidgetResult createFromParcel(Parcel in) {
					WidgetResult ob = new WidgetResult();
					ob.templateInfo = null;
					if (in.readInt() != 0) {
						// The length is read first so the array has the exact size before
						// readByteArray fills it.
						ob.template = new byte[in.readInt()];
						in.readByteArray(ob.template);
					}	
					if (in.readInt() != 0) {
						ob.templateRaw = new byte[in.readInt()];
						in.readByteArray(ob.templateRaw);
					}	
					if (in.readInt() != 0) {
						float eyeglassesScore = in.readFloat();
						float templateScore = in.readFloat(); 
						ob.templateInfo = new TemplateInfo();
						ob.templateInfo.setEyeGlassesScore(eyeglassesScore);
						ob.templateInfo.setTemplateScore(templateScore);
					}	
					if (in.readInt() != 0) {
						ob.finalDiagnostic = FinalDiagnostic.getEnum(in.readInt()); 
					}	
					if (in.readInt() != 0) {
						ob.livenessDiagnostic = LivenessDiagnostic.getEnum(in.readInt()); 
					}	
					if (in.readInt() != 0) {
						// WidgetException's class loader lets readParcelable find its CREATOR.
						ob.exception = in.readParcelable(WidgetException.class.getClassLoader());
					}	
					if (in.readInt() != 0) {
						ob.QRData = in.readString();
					}	
					ob.bestImageFacialScoreDiagnostic = in.readInt();
					ob.statistics = in.readString();
					return ob;
				}
				
				public WidgetResult[] newArray(int size) {
					return new WidgetResult[size];
				}
	
			};
}
