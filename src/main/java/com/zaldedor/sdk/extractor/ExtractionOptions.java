package com.zaldedor.sdk.extractor;

import com.zaldedor.sdk.imaging.Rectangle;

import java.util.Objects;

/**
 * La clase ExtractionOptions permite la configuración de opciones utilizadas durante el proceso de extracción.
 */
public class ExtractionOptions {
    /**
     * Inicializa una nueva instancia de la clase ExtractionOptions.
     */
    public ExtractionOptions() {
        // Each instance owns one native options object. Its handle is kept in ptr and released in
        // finalize.
        ptr = nCreate();
    }

    /**
     * Inicializa una nueva instancia de la clase ExtractionOptions.
     *
     * @param options Copia de ExtractionOptions a utilizar.
     */
    public ExtractionOptions(ExtractionOptions options) {
        // A null source throws here, before its handle can reach native code.
        Objects.requireNonNull(options);
        // Hands the source's native handle to nCreate2. The handle returned becomes this
        // instance's own, which finalize later destroys.
        ptr = nCreate2(options.ptr);
    }

    /**
     * Wraps an existing native handle without creating one. finalize still calls nDestroy on it,
     * so this instance takes over its release.
     */
    public ExtractionOptions(long nativePtr) {
        ptr = nativePtr;
    }

    @Override
    protected void finalize() throws Throwable {
        // The native object is released only when the garbage collector finalizes this instance.
        // There is no explicit close, so the release time is not fixed.
        nDestroy(ptr);
        super.finalize();
    }

    /**
     * Raw handle passed to Extractor natives, such as initStreamExtractionSmart. It stays valid
     * only while this instance is reachable, since finalize destroys it.
     */
    public long getPtr(){
        return ptr;
    }

    /**
     * Gets the extraction mode used in the extraction process.
     *
     * Obtiene el modo de extracción utilizado en el proceso de extracción.
     */
    public ExtractionMode getExtractionMode() {
        // Returns null if the native code matches none of the ExtractionMode constants.
        return ExtractionMode.getEnum(nGetExtractionMode(ptr));
    }

    /**
     * Establece el modo de extracción utilizado en el proceso de extracción.
     *
     * @param mode El modo de extracción utilizado en el proceso de extracción.
     */
    public void setExtractionMode(ExtractionMode mode) {
        // Rejects null so that only a defined mode code reaches the native setter.
        Objects.requireNonNull(mode);
        nSetExtractionMode(ptr, ExtractionMode.getValue(mode));
    }

    /**
     * Obtiene la etiqueta de detección de pretendientes definida por el usuario.
     *
     * @return La etiqueta de detección de pretendientes definida por el usuario.
     */
    public int getLivenessTag() { return nGetLivenessTag(ptr); }

    /**
     * Establece la etiqueta de detección de pretendientes definida por el usuario.
     *
     * @param tag La etiqueta de detección de pretendientes definida por el usuario.
     */
    public void setLivenessTag(int tag) { nSetLivenessTag(ptr, tag); }

    /**
     * Obtiene las etiquetas definidas por el usuario.
     *
     * @return Un blob de bytes con las etiquetas definidas por el usuario.
     */
    public byte[] getUserTags() { return nGetUserTags(ptr); }

    /**
     * Establece las etiquetas definidas por el usuario.
     *
     * @param userTags Un blob de bytes con las etiquetas definidas por el usuario.
     */
    public void setUserTags(byte[] userTags) { nSetUserTags(ptr, userTags); }

    /**
     * Obtiene el valor que indica el uso de la función "SmartMinIOD", que intenta mejorar la estimación del parámetro de IOD permitiendo la extracción en imágenes borrosas.
     *
     * @return El valor que indica el uso de la función "SmartMinIOD", que puede mejorar la estimación del parámetro de IOD permitiendo la extracción en imágenes borrosas.
     */
    public boolean getSmartMinIOD() { return nGetSmartMinIOD(ptr); }

    /**
     * Establece el valor que indica el uso de la función "SmartMinIOD", que intenta mejorar la estimación del parámetro de IOD permitiendo la extracción en imágenes borrosas.
     *
     * @param smartMinIOD Valor que indica el uso de la función "SmartMinIOD".
     */
    public void setSmartMinIOD(boolean smartMinIOD) { nSetSmartMinIOD(ptr, smartMinIOD); }

    /**
     * Obtiene el valor que indica el uso de la funcionalidad "SmartROI", que evalúa y ajusta dinámicamente la configuración del parámetro "ROI" desde dentro de la biblioteca.
     *
     * @return El valor que indica el uso de la función "SmartROI", que evalúa y ajusta dinamicamente la configuración del parámetro "ROI" en la biblioteca.
     */
    public boolean getSmartROI() { return nGetSmartROI(ptr); }

    /**
     * Establece el valor que indica el uso de la función "SmartROI", que evaluará y ajustará dinámicamente la configuración del parámetro "ROI" desde dentro de la biblioteca.
     *
     * @param smartROI Indique el uso de la función "SmartROI".
     */
    public void setSmartROI(boolean smartROI) { nSetSmartROI(ptr, smartROI); }

    /**
     * Obtiene el nivel de precisión deseado utilizado durante la detección de pretendientes por las variaciones de movimiento de las imágenes.
     *
     * @return El nivel de precisión durante la detección de pretendientes.
     */
    public LivenessDetectionPrecision getLivenessDetectionPrecision() {
        // Returns null if the native code matches no LivenessDetectionPrecision constant.
        return LivenessDetectionPrecision.getEnum(nGetLivenessDetectionPrecision(ptr));
    }

    /**
     * Establece el nivel de precisión deseado utilizado durante la detección de pretendientes por las variaciones de movimiento de las imágenes.
     *
     * @param value El nivel de precisión utilizado durante la detección de pretendientes.
     */
    public void setLivenessDetectionPrecision(LivenessDetectionPrecision value) {
        Objects.requireNonNull(value);
        // The enum is sent to native as its integer code, not as its ordinal.
        nSetLivenessDetectionPrecision(ptr, LivenessDetectionPrecision.getValue(value));
    }

    /**
     * Obtiene la configuración de la cantidad de plantillas de imagen crudas necesarias al extraer una plantilla a nivel de sistema.
     *
     * @return El valor de la configuración del número de plantillas.
     */
    public int getRawTemplates() {
        return nGetRawTemplates(ptr);
    }

    /**
     * Establece la configuración de la cantidad de plantillas de imagen crudas necesarias al extraer una plantilla a nivel de sistema.
     *
     * @param numberOfTemplates El valor de la configuración del número de plantillas.
     */
    public void setRawTemplates(int numberOfTemplates) {
        // No range check is made here; the count goes to native as given.
        nSetRawTemplates(ptr, numberOfTemplates);
    }

    /**
     * Obtiene la configuración de compresión de plantilla.
     *
     * @return El valor de la configuración de compresión de plantilla.
     */
    public boolean getRawTemplatesCompressed() {
        return nGetRawTemplatesCompressed(ptr);
    }

    /**
     * Establece la configuración de compresión de plantilla.
     *
     * @param rawTemplatesCompressed El valor de compresión de plantilla.
     */
    public void setRawTemplatesCompressed(boolean rawTemplatesCompressed) {
        nSetRawTemplatesCompressed(ptr, rawTemplatesCompressed);
    }

    /**
     * Obtiene un "ROI" específico para las operaciones de extracción.
     *
     * @return El rectángulo que define el "ROI" para trabajar con imágenes.
     */
    public Rectangle getROI() {
        // The native layer builds and returns the Rectangle object directly.
        return nGetROI(ptr);
    }

    /**
     * Establece un "ROI" específico para las operaciones de extracción.
     *
     * @param roi Rectángulo que define el "ROI".
     */
    public void setROI(Rectangle roi) {
        // The Rectangle object itself, not a handle, is passed to native, so it must be non-null.
        Objects.requireNonNull(roi);
        nSetROI(ptr, roi);
    }

    /**
     * Obtiene la configuración para habilitar o desactivar el flujo de comprobación de calidad de imagen.
     *
     * @return ImageQualityFilter El flujo de trabajo de las comprobaciones de calidad de imagen.
     */
    public ImageQualityFilter getImageQualityFilter() {
        // Returns null if the native code matches no ImageQualityFilter constant.
        return ImageQualityFilter.getEnum(nGetImageQualityFilter(ptr));
    }

    /**
     * Establece en qué nivel de calidad se desea trabajar en el proceso de extracción.
     *
     * @param imageQualityFilter La calidad del proceso de extracción a establecer.
     */
    public void setImageQualityFilter(ImageQualityFilter imageQualityFilter) {
        Objects.requireNonNull(imageQualityFilter);
        nSetImageQualityFilter(ptr, ImageQualityFilter.getValue(imageQualityFilter));
    }

    /**
     * Obtiene la configuración para habilitar o desactivar el flujo de trabajo de las comprobaciones de calidad de patrón.
     *
     * @return El flujo de trabajo de las comprobaciones de calidad de patrón.
     */
    public PatternQualityFilter getPatternQualityFilter() {
        // Returns null if the native code matches no PatternQualityFilter constant.
        return PatternQualityFilter.getEnum(nGetPatternQualityFilter(ptr));
    }

    /**
     * Establece en qué nivel de calidad se desea trabajar en el proceso de extracción.
     *
     * @param patternQualityFilter Nivel de calidad de extracción.
     */
    public void setPatternQualityFilter(PatternQualityFilter patternQualityFilter) {
        Objects.requireNonNull(patternQualityFilter);
        nSetPatternQualityFilter(ptr, PatternQualityFilter.getValue(patternQualityFilter));
    }

    /**
     * Obtiene el valor que indica la funcionalidad única para detectar frontalmente al motor de detección de rostros.
     *
     * @return El ajuste utilizado para detectar frontalmente al motor de detección de rostros.
     */
    public boolean getFrontalFaceDetectorOnly() {
        return nGetFrontalFaceDetectorOnly(ptr);
    }

    /**
     * Establece el valor que indica la funcionalidad única para detectar frontalmente al motor de detección de rostros.
     *
     *  @param value Ajuste del modo de detección de rostros.
     */
    public void setFrontalFaceDetectorOnly(boolean value) {
        nSetFrontalFaceDetectorOnly(ptr, value);
    }


    /**
     * Every native method below, except the creators, takes the handle held in ptr as its first
     * argument.
     */
    public native long nCreate();
    public native long nCreate2(long ptr);
    public native void nDestroy(long ptr);

    public native int     nGetExtractionMode(long ptr);
    public native void    nSetExtractionMode(long ptr, int mode);
    public native int     nGetLivenessTag(long ptr);
    public native void    nSetLivenessTag(long ptr, int tag);
    public native byte[]  nGetUserTags(long ptr);
    public native void    nSetUserTags(long ptr, byte[] userTags);
    public native boolean nGetSmartMinIOD(long ptr);
    public native void    nSetSmartMinIOD(long ptr, boolean smartMinIOD);
    public native boolean nGetSmartROI(long ptr);
    public native void    nSetSmartROI(long ptr, boolean smartROI);
    public native int nGetLivenessDetectionPrecision(long ptr);
    public native void nSetLivenessDetectionPrecision(long ptr, int level);
    public native int  nGetRawTemplates(long ptr);
    public native void nSetRawTemplates(long ptr, int numberOfTemplates);
    public native boolean nGetRawTemplatesCompressed(long ptr);
    public native void    nSetRawTemplatesCompressed(long ptr, boolean rawTemplatesCompressed);
    public native Rectangle nGetROI(long ptr);
    public native void      nSetROI(long ptr, Rectangle roi);
    public native int    nGetImageQualityFilter(long ptr);
    public native void   nSetImageQualityFilter(long ptr, int level);
    public native int    nGetPatternQualityFilter(long ptr);
    public native void   nSetPatternQualityFilter(long ptr, int level);
    public native boolean nGetFrontalFaceDetectorOnly(long ptr);
    public native void    nSetFrontalFaceDetectorOnly(long ptr, boolean value);

    private long ptr;

    static {
        // Runs once when the class is initialised, before any native method can be called. If the
        // library is missing, class initialisation fails.
        System.loadLibrary("FPhi.Extractor");
    }
}
