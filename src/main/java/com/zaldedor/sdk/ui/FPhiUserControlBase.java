/*
 * Builds the extraction configuration and the face extractor from the UCConfiguration in the
 * "configuration" bundle entry, or from a default one. RestartExtractor derives an
 * ExtractionConfig, ApplyECMSettings turns it into an ExtractorConfigurationManager, and a new
 * Extractor replaces the current one. Subclasses reach these through the getters and report
 * completion through Finish, which hands the result to the OnFragmentFinished callback.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorConfigurationManager;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.library.ExtractionConfig;
import com.zaldedor.sdk.library.UCConfiguration;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.fphiwidgetcore.WidgetException;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;

/**
 * Base view that builds the extraction configuration and extractor from UCConfiguration.
 * Construction fails with a licence-error WidgetException when RestartExtractor returns
 * false.
 */
public class FPhiUserControlBase extends RelativeLayout {

    private ExtractorConfigurationManager ecm = null;


    /**
     * The field is static, so every instance shares the extractor last built by RestartExtractor
     * or set through setExtractor.
     */
    private static Extractor extractor;
    private ExtractionConfig extractionConfig;
    private UCConfiguration configuration;
    /**
     * Finish calls this with no null check, so it must be set before Finish is used.
     */
    private OnFragmentFinished fragmentFinished;

    public FPhiUserControlBase(Context context, Bundle extras, OnFragmentFinished fragmentFinished) throws ExtractorException {
        super(context);
        this.fragmentFinished = fragmentFinished;


        // Null extras or a missing entry leave configuration null, and the next step replaces it
        // with a default.
        if (extras != null) {
            configuration = extras.getParcelable("configuration");
        }

        if (configuration == null)
            configuration = new UCConfiguration();

        if (!RestartExtractor()) {
            throw new WidgetException(getResources().getString(getResourceIdByName(getContext().getPackageName(), "string", "fphiuc_error_licenses")), new Throwable(String.valueOf(WidgetExceptionType.ExtractionLicenseError)));
        }

    }

    /**
     * Rebuilds extractionConfig from the current configuration, for example after
     * setConfiguration. It returns false when the manager or the extractor can't be built.
     */
    protected boolean RestartExtractor() {

        extractionConfig = new ExtractionConfig(configuration);

        if(extractionConfig==null){
            throw new WidgetException(getResources().getString(getResourceIdByName(getContext().getPackageName(), "string", "fphiuc_error_extractor_configuration")), new Throwable(String.valueOf(WidgetExceptionType.BadExtractorConfiguration)));
        }
        try {
            ecm = ApplyECMSettings(extractionConfig);

        } catch (WidgetException e2) {
            e2.printStackTrace();
            return false;
        }

        // A configuration that cannot be built makes ApplyECMSettings throw, so false is returned
        // above. A null ecm keeps the previous extractor and true is still returned.
        if (null != ecm) {
            try {
                extractor = new Extractor(ecm);
            } catch (ExtractorException e) {
                return false;
            }
        }
        return true;
    }

    private ExtractorConfigurationManager ApplyECMSettings(ExtractionConfig config) throws WidgetException{
        ExtractorConfigurationManager ecmAux = null;

        if (configuration.getMode() == null ||  config==null)
            throw new WidgetException("Invalid mode or extractor configuration.", new Throwable(String.valueOf(WidgetExceptionType.ControlNotInitializedError)));

        // With no preview size given, 640x480 is assumed.
        Point p = configuration.getCameraPreviewSize();
        if (p==null)
            p=new Point(640,480);

        // For 640x480 the shorter side is 480, so the maximum eye distance is 144 pixels.
        float minLength = Math.min(p.x, p.y);

        int maximumDistanceBetweenEyes = (int) (minLength * 0.30f);

        try {
            // Starts from the settings suggested for the preview size, then overrides quality
            // filter, liveness precision, multi-face and eye distance from config. Failure becomes
            // BadExtractorConfiguration, which RestartExtractor turns into false.
            ecmAux = ExtractorConfigurationManager.getSuggestedExtractorConfigurationManager(p.x, p.y);
            ecmAux.setImageQualityFilter(config.getImageQualityFilter());
            ecmAux.setLivenessDetectionPrecision(config.getLivenessDetectionPrecission());
            ecmAux.setMultiFace(config.isMultiFace());
            ecmAux.setMaximumDistanceBetweenEyesAllowed(maximumDistanceBetweenEyes);

        } catch (ExtractorException e) {
            throw new WidgetException(getResources().getString(getResourceIdByName(getContext().getPackageName(), "string", "fphiuc_error_extractor_configuration")), new Throwable(String.valueOf(WidgetExceptionType.BadExtractorConfiguration)));
        }

        return ecmAux;
    }

    public void Finish(UCResult results)
    {
        fragmentFinished.finish(results);
    }

    public UCConfiguration getConfiguration() {
        return configuration;
    }
    public void setConfiguration(UCConfiguration configuration) {
        this.configuration = configuration;
    }

    public Extractor getExtractor() {
        return extractor;
    }
    public void setExtractor(Extractor extractor) {
        this.extractor = extractor;
    }

    public com.zaldedor.sdk.library.ExtractionConfig getExtractionConfig() {
        return extractionConfig;
    }
    public void setExtractionConfig(ExtractionConfig extractionConfig) {
        this.extractionConfig = extractionConfig;
    }
    /**
     * Builds a fresh ExtractionConfig and leaves both the configuration field and the extractor
     * unchanged.
     */
    public void setExtractionConfig(UCConfiguration configuration) {
        this.extractionConfig = new ExtractionConfig(configuration);
    }

    /**
     * getIdentifier returns 0 when no resource matches, and getString(0) then throws
     * Resources.NotFoundException.
     */
    public int getResourceIdByName(String packageName, String className, String name) {
        Resources res = getResources();
        return res.getIdentifier(name, className, packageName);
    }

    public interface OnFragmentFinished
    {
        void finish(UCResult results);
    }

}
