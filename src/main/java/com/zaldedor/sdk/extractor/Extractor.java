package com.zaldedor.sdk.extractor;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.zaldedor.sdk.imaging.Image;
import com.zaldedor.sdk.imaging.ImageFormat;
import com.zaldedor.sdk.imaging.ImagingException;
import com.zaldedor.sdk.imaging.ImagingExceptionType;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * La clase Extractor ofrece numerosas sobrecargas diseñadas para interactuar y manejar imágenes en diversos formatos, facilitando la extracción de plantillas faciales específicas para su procesamiento y almacenamiento posterior.
 */
public class Extractor {
    /**
     * Inicializa una nueva instancia de la clase Extractor que no ha sido inicializada.
     */
    public Extractor() throws ExtractorException {
        // Creates a native extractor with no configuration. initiated() reports whether its base
        // is ready.
        ptr = nCreate();
    }

    /**
     * Inicializa una nueva instancia de la clase Extractor.
     *
     * @param configurationManager
     *              Configuración con licencias y opciones de extracción.
     */
    public Extractor(ExtractorConfigurationManager configurationManager) throws ExtractorException {
        Objects.requireNonNull(configurationManager);
        // Builds the native extractor from the configuration manager's handle. A null manager
        // throws before native code runs.
        ptr = nCreateWithConfiguration(configurationManager.getPtr());
    }

    /**
     * Inicializa una nueva instancia de la clase Extractor.
     *
     * @param extractor
     *              Copia de Extractor a utilizar.
     */
    public Extractor(Extractor extractor) {
        Objects.requireNonNull(extractor);
        // The new native extractor is created from the source's handle. This instance owns the
        // result and destroys it in finalize.
        ptr = nCreate2(extractor.ptr);
    }

    @Override
    protected void finalize() throws Throwable {
        // The native extractor is released only when the garbage collector finalizes this
        // instance.
        nDestroy(ptr);
        super.finalize();
    }


    /**
     * Obtiene una cadena con la versión de la librería.
     *
     * @return Cadena describiendo número de versión del módulo nativo.
     */
    public static String getVersion() {
        // Static, so the version can be read without creating or configuring an extractor.
        return nGetVersion();
    }


    /**
     * Lanza la búsqueda por detección de rostros de forma global.
     *
     * @param bitmap
     *              Imagen de Android con formato ARGB con 32bpp.
     *
     * @any ImagingException
     *              Cualquier errores en el proceso generará una excepción ImagingException personalizada.
     *
     * @return Resultados de extracción conteniendo las plantillas.
     *         Los datos de rostro en la estructura Face se dejan vacíos.
     */
    public ExtractionResult[] detect(Bitmap bitmap) throws ImagingException {
        Objects.requireNonNull(bitmap);
        // Only ARGB_8888 is accepted, because the buffer below assumes exactly 4 bytes per pixel.
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            throw new ImagingException(ImagingExceptionType.InvalidImageFormat);

        // The multiplication binds before the shift, so the size is width*height*4 bytes. For
        // example, 640x480 gives 307200 pixels and 1228800 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth()*bitmap.getHeight() << 2);
        // Android stores ARGB_8888 pixels in memory as R,G,B,A bytes, which is why the buffer is
        // tagged RGBA_32bpp below. The rows are packed with no padding.
        bitmap.copyPixelsToBuffer(buffer);

        // A heap ByteBuffer always has a backing array, so array() hands the copied pixels over
        // directly. A stride of 0 is passed for the packed rows.
        return nDetect(ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), buffer.array(), bitmap.getWidth(),
                bitmap.getHeight(), 0);

    }

    /**
     * Lanza la búsqueda por detección de rostros de forma global.
     *
     * @param format
     *              Formato de imagen en forma de un valor de ImageFormat.
     * @param img
     *              Puntero a arreglo de bytes.
     * @param width
     *              Número de píxeles como ancho de imagen.
     * @param height
     *              Número de píxeles como alto de imagen.
     * @param stride
     *              El relleno por línea en bytes o (ancho x depth), el cual normalmente corresponde con el ancho deseado.
     *
     * @return Resultados de extracción conteniendo las plantillas.
     *         Los datos faciales en la estructura Face se dejan vacíos.
     */
    public ExtractionResult[] detect(ImageFormat format, byte[] img, int width, int height, int stride) {
        Objects.requireNonNull(img);
        // Only img is null-checked here. format is converted with getValue without a prior check.
        return nDetect(ptr, ImageFormat.getValue(format), img, width, height, stride);
    }

    /**
    * Lanza la búsqueda por detección de rostros de forma global.
    *
    * @param image
    *              Formato interno de imagen.
    *
    * @return Resultados de extracción conteniendo las plantillas.
    *         Los datos faciales en la estructura Face se dejan vacíos.
    */
    public ExtractionResult[] detect(Image image) {
        Objects.requireNonNull(image);
        // Uses the native handle of an Image, so no pixel copy is made on the Java side.
        return nDetectN(ptr, image.getPtr());
    }

    /**
     * Lanza la búsqueda local de cada rostro y extrae las plantillas faciales.
     *
     * @param bitmap
     *              Imagen de Android con formato ARGB con 32bpp.
     *
 * @any ImagingException
 *              Cualquier errores en el proceso generará una excepción ImagingException personalizada.
     *
     * @return Resultados de extracción por frame.
     */
    public ExtractionResult[] extractNext(Bitmap bitmap) throws ImagingException {
        Objects.requireNonNull(bitmap);
        // Same 4-byte-per-pixel precondition as detect(Bitmap).
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            throw new ImagingException(ImagingExceptionType.InvalidImageFormat);

        // Same sizing as detect(Bitmap): width*height*4 bytes, packed rows, stride 0.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth()*bitmap.getHeight() << 2);
        bitmap.copyPixelsToBuffer(buffer);

        // Returns an array of results, unlike the overloads with a search area, which return a
        // single result.
        return nExtractNext(ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), buffer.array(), bitmap.getWidth(),
                bitmap.getHeight(), 0);
    }

    /**
     * Lanza la búsqueda local y extrae las plantillas faciales.
     *
     * @param format
     *              Formato de imagen en forma de un valor de ImageFormat.
     * @param img
     *              Puntero a arreglo de bytes.
     * @param width
     *              Número de píxeles como ancho de imagen.
     * @param height
     *              Número de píxeles como alto de imagen.
     * @param stride
     *              El relleno por línea en bytes o (ancho x depth), el cual normalmente corresponde con el ancho deseado.
     *
     * @return Resultados de extracción por frame.
     */
    public ExtractionResult[] extractNext(ImageFormat format, byte[] img, int width, int height, int stride) {
        Objects.requireNonNull(img);
        return nExtractNext(ptr, ImageFormat.getValue(format), img, width, height, stride);
    }

    /**
     * Lanza la búsqueda local y extrae las plantillas faciales.
     *
     * @param image
     *              Formato interno de imagen.
     *
     * @return Resultados de extracción por frame.
     */
    public ExtractionResult[] extractNext(Image image) {
        Objects.requireNonNull(image);
        return nExtractNextN(ptr, image.getPtr());
    }

    /**
     * Lanza la búsqueda local del rostro señalado y extrae su plantilla facial.
     *
     * @param bitmap
     *               Imagen de Android con formato ARGB con 32bpp.
     * @param minLocation
     *               Punto que indica el margen superior izquierdo del área de búsqueda.
     * @param maxLocation
 *               Punto que indica el margen inferior derecho del área de búsqueda.
 *
     * @Any ImagingException
     *              Cualquier errores en el proceso generará una excepción ImagingException personalizada.
     *
     * @return Resultados de extracción por frame.
     */
    public ExtractionResult extractNext(Bitmap bitmap, Point minLocation, Point maxLocation) throws ImagingException {
        Objects.requireNonNull(bitmap);
        Objects.requireNonNull(minLocation);
        Objects.requireNonNull(maxLocation);
        // Format is checked after the null checks, so a null point throws NullPointerException
        // before any format error.
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            throw new ImagingException(ImagingExceptionType.InvalidImageFormat);

        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth()*bitmap.getHeight() << 2);
        bitmap.copyPixelsToBuffer(buffer);

        // The search corners are unpacked in the order minX, minY, maxX, maxY. No check is made
        // that min lies above and left of max.
        return nExtractNext2(ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), buffer.array(), bitmap.getWidth(),
                bitmap.getHeight(), 0, minLocation.x, minLocation.y, maxLocation.x, maxLocation.y);
    }

    /**
     * Lanza la búsqueda local del rostro señalado y extrae las plantillas faciales.
     *
     * @param format
     *              Formato de imagen en forma de un valor de ImageFormat.
     * @param img
     *              Puntero a arreglo de bytes.
     * @param width
     *              Número de píxeles como ancho de imagen.
     * @param height
     *              Número de píxeles como alto de imagen.
     * @param stride
     *              El relleno por línea en bytes o (ancho x depth), el cual normalmente corresponde con el ancho deseado.
     * @param minLocation
     *               Punto que indica el margen superior izquierdo del área de búsqueda.
     * @param maxLocation
     *               Punto que indica el margen inferior derecho del área de búsqueda.
     *
     * @return Resultados de extracción por frame.
     */
    public ExtractionResult extractNext(ImageFormat format, byte[] img, int width, int height, int stride,
                                        Point minLocation, Point maxLocation) {
        Objects.requireNonNull(img);
        Objects.requireNonNull(minLocation);
        Objects.requireNonNull(maxLocation);
        // The corners go to native in the same minX, minY, maxX, maxY order as the Bitmap
        // overload.
        return nExtractNext2(ptr, ImageFormat.getValue(format), img, width, height, stride,
                minLocation.x, minLocation.y, maxLocation.x, maxLocation.y);
    }

    /**
     * Lanza la búsqueda local del rostro señalado y extrae las plantillas faciales.
     *
     * @param image
     *              Formato interno de imagen.
     * @param minLocation
     *               Punto que indica el margen superior izquierdo del área de búsqueda.
     * @param maxLocation
     *               Punto que indica el margen inferior derecho del área de búsqueda.
     *
     * @return Resultados de extracción por frame.
     */
    public ExtractionResult extractNext(Image image, Point minLocation, Point maxLocation) {
        Objects.requireNonNull(image);
        Objects.requireNonNull(minLocation);
        Objects.requireNonNull(maxLocation);
        // Image variant of the search-area extraction. The points are unpacked the same way.
        return nExtractNext2N(ptr, image.getPtr(), minLocation.x, minLocation.y, maxLocation.x, maxLocation.y);
    }


    /**
     * Determina si la base inicial del módulo ha sido iniciada exitosamente.
     *
     * @return {@code true} si la base de datos ha sido inicializada satisfactoriamente, y {@code false} en cualquier otro caso.
     *
     */
    public boolean initiated(){
       // Lets callers check whether construction produced a usable native extractor before
       // extracting.
       return nInitiated(ptr);
    }


    /**
     * Configura y comience el modo para procesar secuencias de imágenes en un flujo continuo relativamente robusto.
     * En este modo, no se evaluarán los indicadores de calidad estándar, incluyendo OverExposed, UnderExposed, MotionDetection, y HasColor.
     * En cambio, se concentrarán en criterios específicos definidos por minScore y el umbral de ROI.
     *
     * @param minScore
     *               Valor desde el 0 al 255. Si es 0, no será aplicado.
     * @param ROIThreshold
     *               Desde 0 al 10000. Se determina la tolerancia para el margen de relación entre ROI y la imagen asignada.
     */
    public void initStreamExtraction(int minScore, int ROIThreshold){
        // The documented ranges are not enforced here; minScore and ROIThreshold reach native
        // exactly as given.
        nInitStreamExtraction(ptr, minScore, ROIThreshold);
    }

    /**
     * Inicializa el modo de procesamiento de secuencias de imágenes en un flujo continuo relativamente estable.
     *
     * @param extractionFlags
     *                    Configura todos los filtros de detección/extracción activados. Tiene 32 bits como máscara y se define por ImageQualityFlag.
     */
    public void initStreamExtraction(int extractionFlags){
        // The mask is passed through unchanged. Its bits are defined by ImageQualityFlag.
        nInitStreamExtraction2(ptr, extractionFlags);
    }


    /**
     * Libera y detiene el modo para procesar secuencias de imágenes en un flujo continuo relativamente estable.
     */
    public void stopStreamExtraction(){
        // Ends the stream mode started by any initStreamExtraction variant.
        nStopStreamExtraction(ptr);
    }




    /**
    * Evalúa todas las plantillas.
    *
    * @param templates
    *             Arreglo de plantillas.
    *
    * @return Métricas comparativas del grupo de plantillas.
    */
    @Deprecated
    public TemplateInfo evaluateTemplates(byte[][] templates){
        Objects.requireNonNull(templates);
        return nEvaluateTemplates(ptr, templates);
    }


    /**
     * Inicializa el modo de procesamiento de secuencias de imágenes en un flujo continuo relativamente estable.
     *
     * @param mode
     *          Modo de extracción a lanzar.
     */
    public void initStreamExtractionSmart(ExtractionMode mode){
        Objects.requireNonNull(mode);
        // The mode goes to native as its integer code.
        nInitStreamExtractionSmart(ptr, ExtractionMode.getValue(mode));
    }

    /**
     * Inicializa el modo de procesamiento de secuencias de imágenes en un flujo continuo relativamente estable.
     *
     * @param options
     *          Opciones de extracción a lanzar.
     */
    public void initStreamExtractionSmart(ExtractionOptions options){
        Objects.requireNonNull(options);
        // Only the options handle is passed. The options object must stay reachable while native
        // code may use it.
        nInitStreamExtractionSmartWithExtractionOptions(ptr, options.getPtr());
    }

    /**
     * Busca la detección de rostros allasi dentro de una imagen y lanza la extracción.
     *
     * @param bitmap
     *              Imagen de Android con formato ARGB con 32bpp.
     *
     * @any ImagingException
     *              Cualquier errores en el proceso generará una excepción ImagingException personalizada.
     *
     * @return Resultados de extracción.
     */
    public ExtractionResult extractNextSmart(Bitmap bitmap) throws ImagingException {
        Objects.requireNonNull(bitmap);
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            throw new ImagingException(ImagingExceptionType.InvalidImageFormat);

        // Same sizing as detect(Bitmap): width*height*4 bytes, packed rows, stride 0.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth()*bitmap.getHeight() << 2);
        bitmap.copyPixelsToBuffer(buffer);

        return nExtractNextSmart(ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp),
                buffer.array(), bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    /**
    * Busca la detección de rostros allasi dentro de una imagen y lanza la extracción.
    *
    * @param format
    *           Tipo de imagen en un formato de ImageFormat.
    * @param img
    *           Arreglo de bytes image.
    * @param width
    *           Ancho de imagen en píxeles.
    * @param height
    *           Alto de imagen en píxeles.
    * @param stride
    *           Si el relleno es superior al ancho, indíque el relleno.
    *
    * @return Resultados de extracción.
    */
    public ExtractionResult extractNextSmart(ImageFormat format, byte[] img, int width, int height, int stride) {
        // Unlike detect and extractNext with raw bytes, this overload also rejects a null format.
        Objects.requireNonNull(format);
        Objects.requireNonNull(img);
        return nExtractNextSmart(ptr, ImageFormat.getValue(format), img, width, height, stride);
    }

    /**
    * Busca la detección de rostros allasi dentro de una imagen y lanza la extracción.
    *
    * @param image
    *           Formato de imagen interno.
    *
    * @return Resultados de extracción.
    */
    public ExtractionResult extractNextSmart(Image image) {
        Objects.requireNonNull(image);
        return nExtractNextSmartN(ptr, image.getPtr());
    }





    /**
     * Supervisa la detección de fraudes de identidad.
     *
     * @param format
     *              El formato de imagen en forma de un valor de ImageFormat.
     * @param imgs
     *              Puntero al arreglo de imágenes del desafío.
     * @param width
     *              El ancho de la imagen en pixels.
     * @param height
     *              El alto de la imagen en pixels.
     * @param stride
     *              El relleno por línea de la imagen o (ancho x profundidad), normalmente correspondiente al ancho de la constante.
     * @param challengeTimer
     *              Puntero a LivenessTimerDiagnostic. Podría reducirse añadiendo todo el reto desde el módulo, no desde el cliente.
     * @param challengeResult
     *              Pretendiente del desafío.
     *
     * @return Información de la prueba.
     */
    public LivenessResult evaluateLiveness(ImageFormat format, byte[][] imgs, int width, int height,
                                           int stride, LivenessTimerDiagnostic challengeTimer, byte[] challengeResult){

        // Every argument and every image buffer is checked, so no null reaches native code.
        Objects.requireNonNull(format);
        Objects.requireNonNull(imgs);
        for(byte[] src : imgs)
            Objects.requireNonNull(src);
        Objects.requireNonNull(challengeTimer);
        Objects.requireNonNull(challengeResult);
        // The native signature takes imgs before format, which is the reverse of this method's
        // parameter order.
        return nEvaluateLiveness(ptr, imgs, ImageFormat.getValue(format), width, height,
                stride, challengeTimer.getPtr(), challengeResult);
    }

    /**
     * Evalúa el pretendiente.
     *
     * @param imgs
     *              Puntero al arreglo de imágenes del desafío.
     * @param challengeTimer
     *              Puntero a LivenessTimerDiagnostic. Podría reducirse añadiendo todo el reto desde el módulo, no desde el cliente.
     * @param challengeResult
     *              Pretendiente del desafío.
     *
     * @return Información de la prueba.
     */
    public LivenessResult evaluateLiveness(Image[] imgs, LivenessTimerDiagnostic challengeTimer, byte[] challengeResult){
        Objects.requireNonNull(imgs);
        for(Image o : imgs)
            Objects.requireNonNull(o);
        Objects.requireNonNull(challengeTimer);
        Objects.requireNonNull(challengeResult);
        // Native code receives the images as an array of handles, in the same order as imgs.
        long[]imgPtrs = new long[imgs.length];
        for(int i = 0; i < imgs.length; ++i){
            imgPtrs[i] = imgs[i].getPtr();
        }
        return nEvaluateLivenessN(ptr, imgPtrs, challengeTimer.getPtr(), challengeResult);
    }


    /**
    * Establece una máquina de estado para el control de la prueba.
    */
    public void initLivenessHMCCStabilization(){
        nInitLivenessHMCCStabilization(ptr);
    }

    /**
    * Establece una máquina de estado para el control de la prueba.
    *
    * @param extractionOptions
    *          Opciones de extracción.
    */
    public void initLivenessHMCCStabilization(ExtractionOptions extractionOptions){
        // No explicit null check is made here. A null argument fails with NullPointerException at
        // getPtr().
        nInitLivenessHMCCStabilizationWithExtractionOptions(ptr, extractionOptions.getPtr());
    }


    /**
     * Actualice el estado de la máquina disponible y devuelva el resultado de procesar el frame actual de la imagen.
     *
     * @param format
     *               Formato de la imagen.
     * @param img
     *               Arreglo de bytes con la imagen.
     * @param width
     *               Ancho de la imagen en píxeles.
     * @param height
     *               Alto de la imagen en píxeles.
     * @param stride
     *               Si el relleno es superior al ancho, ingréselo para rellenar.
     * @param quality
     *               Métricas sobre la calidad de procesamiento de la imagen.
     *
     * @return Resultados de extracción por frame.
     */
     public ExtractionResult nextLivenessHMCCStabilization(ImageFormat format, byte[] img, int width, int height, int stride, int quality){
         // quality is passed to native unchanged after the null checks.
         Objects.requireNonNull(format);
         Objects.requireNonNull(img);
         return  nNextLivenessHMCCStabilization(ptr, ImageFormat.getValue(format), img, width,
                 height, stride, quality);
     }


    /**
    * Inicializa hmcc pretendientes.
    *
    * @param extractionOptions
    *           Opciones de extracción.
    */
    public void initLivenessHMCCSequence(ExtractionOptions extractionOptions){
        Objects.requireNonNull(extractionOptions);
        nInitLivenessHMCCSequence(ptr, extractionOptions.getPtr());
    }


    /**
    * Actualizar estado para el control de la prueba hmcc y devolver las métricas de la prueba.
    *
    * @return Information resultante de la prueba.
    */
    public LivenessResult nextLivenessHMCCSequence(){
        // Takes no image. It only advances the sequence started by initLivenessHMCCSequence.
        return nNextLivenessHMCCSequence(ptr);
    }


    /**
     * Actualizar estado para el control de la prueba hmcc y devolver las métricas de la prueba.
     *
     * @param format
     *              Formato de la imagen.
     * @param img
     *              Buffer con la imagen.
     * @param width
     *              Ancho de la imagen en píxeles.
     * @param height
     *              Alto de la imagen en píxeles.
     * @param stride
     *              Si el relleno es superior al ancho, ingréselo para rellenar.
     *
     * @return Resultados de extracción por frame.
     */
    public ExtractionResult nextLivenessHMCCImage(ImageFormat format, byte[] img, int width, int height, int stride){
        Objects.requireNonNull(format);
        Objects.requireNonNull(img);
        return nNextLivenessHMCCImage(ptr, ImageFormat.getValue(format), img, width, height, stride);
    }


    /**
    * Evalúa el pretendiente.
    *
    * @param challengeTimer
    *               Puntero a LivenessTimer.
    *
    * @return Información resultante de la prueba.
    */
    public ExtractionResult evaluateLivenessHMCChallenge(LivenessTimer challengeTimer){
        Objects.requireNonNull(challengeTimer);
        // Passes the timer's native handle, not the timer object.
        return nEvaluateLivenessHMCChallenge(ptr, challengeTimer.getPtr());
    }


    /**
    * Convierte un buffer en un token.
    *
    * @param src
    *            Puntero al buffer.
    *
    * @return Token del buffer.
    */
    public byte[] tokenize(byte[] src){
        Objects.requireNonNull(src);
        // The source buffer is sent to native as given, and the token bytes are returned as a new
        // array.
        return nTokenize(ptr, src);
    }



    public native long nCreate();
    public native long nCreateWithConfiguration(long ptr);
    public native long nCreate2(long ptr);
    public native void nDestroy(long ptr);
    public native ExtractionResult[] nDetect(long ptr, int format, byte[] img, int width, int height, int stride);
    public native ExtractionResult[] nDetectN(long ptr, long image);
    public native ExtractionResult[] nExtractNext(long ptr, int format, byte[] img, int width, int height, int stride);
    public native ExtractionResult   nExtractNext2(long ptr, int format, byte[] img, int width, int height, int stride, int minX, int minY, int maxX, int maxY);
    public native ExtractionResult   nExtractNext2N(long ptr, long image, int minX, int minY, int maxX, int maxY);
    public native ExtractionResult[] nExtractNextN(long ptr, long image);
    public native ExtractionResult   nExtractNextSmart(long ptr, int format, byte[] img, int width, int height, int stride);
    public native ExtractionResult nExtractNextSmartN(long ptr, long image);
    public native boolean nInitiated(long ptr);
    public native void    nInitStreamExtraction(long ptr, int minScore, int ROIThreshold);
    public native void    nInitStreamExtraction2(long ptr, int extractionFlags);
    public native void    nStopStreamExtraction(long ptr);
    public native TemplateInfo nEvaluateTemplates(long ptr, byte[][] templates);
    public native void nInitStreamExtractionSmart(long ptr, int mode);
    public native void nInitStreamExtractionSmartWithExtractionOptions(long ptr, long options);
    public native LivenessResult nEvaluateLiveness(long ptr, byte[][] imgs, int format, int width,
                                                    int height, int stride, long challengeTimer,
                                                    byte[] outChallenge);
    public native LivenessResult nEvaluateLivenessN(long ptr, long[] imgs, long challengeTimer, byte[] pChallenge);
    public native void   nInitLivenessHMCCStabilization(long ptr);
    public native void   nInitLivenessHMCCStabilizationWithExtractionOptions(long ptr, long options);
    public native ExtractionResult nNextLivenessHMCCStabilization(long ptr, int format, byte[] img, int width, int height, int stride, int quality);
    /**
     * Static native method, called without an instance handle.
     */
    public native static String nGetVersion();
    public native ExtractionResult nEvaluateLivenessHMCChallenge(long ptr, long challengeTimer);
    public native byte[] nTokenize(long ptr, byte[] src);
    public native void   nInitLivenessHMCCSequence(long ptr, long extractionOptions);
    public native LivenessResult nNextLivenessHMCCSequence(long ptr);
    public native ExtractionResult nNextLivenessHMCCImage(long ptr, int format, byte[] img, int width, int height, int stride);

    /**
     * Every constructor overwrites this value with the handle from the native creator.
     */
    private long ptr = 0L;

    static {
        // Loads the same library as ExtractionOptions. A second load in the same class loader has
        // no further effect.
        System.loadLibrary("FPhi.Extractor");
    }
}
