package com.zaldedor.sdk.library;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * This class is used for setting the SDK configuration.
 * It holds the user control mode, the camera preview size, the debug flag,
 * the extraction configuration, the customization, the scene timeout and free parameters.
 * @see UCMode
 */
public class UCConfiguration implements Parcelable {

    public static int MAX_NUM_PATTERNS = 15;
    private UCMode mode;
    private Point cameraPreviewSize;
    private boolean debug;
    private ExtractionConfig extractionConfig;
    private UCCustomized customizedUserControl;
    private HashMap<String, String> parameters;
    private float sceneTimeout;
    private String IFPhiUCQR_classname;


    /**
     * Defaults are Authenticate mode, no preview size, debug off, a zero timeout, an empty QR
     * class name and no parameters.
     */
    public UCConfiguration() {
        sceneTimeout = 0;
        mode = UCMode.Authenticate;
        debug = false;
        extractionConfig = new ExtractionConfig();
        customizedUserControl = new UCCustomized();
        IFPhiUCQR_classname = "";
        parameters = new HashMap<>();

    }

    /**
     * Like the no-argument constructor, but sceneTimeout keeps the Java default of 0 and the
     * preview size stays null.
     */
    public UCConfiguration(UCMode mode) {
        this.mode = mode;
        debug = false;
        extractionConfig = new ExtractionConfig();
        customizedUserControl = new UCCustomized();
        IFPhiUCQR_classname = "";
        parameters = new HashMap<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes this configuration to the parcel.
     * @param out
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly, since the parcel carries no
        // field names.
        out.writeInt(mode.ordinal());
        // A 0/1 flag comes before the optional preview size so that a null size is read back as
        // null instead of as a point at the origin.
        out.writeInt(cameraPreviewSize == null ? 0 : 1);
        if (cameraPreviewSize != null) {
            out.writeInt(cameraPreviewSize.x);
            out.writeInt(cameraPreviewSize.y);
        }
        out.writeInt(debug ? 1 : 0);
        out.writeParcelable(extractionConfig, flags);
        out.writeParcelable(customizedUserControl, flags);
        // Entries go as a count followed by key/value pairs. HashMap order is arbitrary, which
        // does not matter because the reader builds a new map.
        out.writeInt(parameters.size());
        for (String key : parameters.keySet()) {
            out.writeString(key);
            out.writeString(parameters.get(key));
        }
        out.writeFloat(sceneTimeout);
        out.writeString(IFPhiUCQR_classname);
    }
    public static final Parcelable.Creator<UCConfiguration> CREATOR
            = new Parcelable.Creator<UCConfiguration>() {
        public UCConfiguration[] newArray(int size) {
            return new UCConfiguration[size];
        }

        public UCConfiguration createFromParcel(Parcel source) {
            // The default constructor supplies an empty parameter map for the loop below to fill,
            // and every other field is overwritten from the parcel.
            UCConfiguration toReturn = new UCConfiguration();
            // The mode travels as its ordinal, so reordering or inserting UCMode constants changes
            // how a stored parcel is read, and an out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            toReturn.mode = UCMode.values()[source.readInt()];
            int t = source.readInt();
            if (t != 0) {
                toReturn.cameraPreviewSize = new Point();
                toReturn.cameraPreviewSize.x = source.readInt();
                toReturn.cameraPreviewSize.y = source.readInt();

            }
            toReturn.debug = source.readInt() == 1;
            toReturn.extractionConfig = source.readParcelable(ExtractionConfig.class.getClassLoader());
            toReturn.customizedUserControl = source.readParcelable(UCCustomized.class.getClassLoader());
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                String k = source.readString();
                String v = source.readString();
                toReturn.parameters.put(k, v);
            }
            toReturn.sceneTimeout = source.readFloat();
            toReturn.IFPhiUCQR_classname = source.readString();
            return toReturn;
        }
    };

    /**
     * Returns the size of the camera preview frame or null if it hasn't been set.
     * @return camera preview size
     */
    public Point getCameraPreviewSize() {
        return cameraPreviewSize;
    }

    /**
     * Sets the camera preview size.
     * @param cameraPreviewSize The new camera preview size.
     */
    public void setCameraPreviewSize(Point cameraPreviewSize) {
        this.cameraPreviewSize = cameraPreviewSize;
    }

    /**
     * Returns the user control mode. The user control mode defines the operation you want to perform.
     * @return mode
     */
    public UCMode getMode() {
        return mode;
    }

    /**
     * Sets the mode of the user control.
     *
     * @param mode
     */
    public void setMode(UCMode mode) {
        this.mode = mode;
    }

    /**
     * Returns the extraction configuration.
     * @return extractionConfig
     */
    public ExtractionConfig getExtractionConfig() {
        return extractionConfig;
    }

    private void setExtractionConfig(ExtractionConfig extractionConfig) {
        this.extractionConfig = extractionConfig;
    }

    /**
     * Returns the debug configuration (enable or disable)
     * @return debug
     */
    public boolean getDebug() {
        return this.debug;
    }

    /**
     * Enables or disables the debug mode for the User Control.
     * @param debug {@code true}: debug mode enable. {@code false}: debug mode disable.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Enables or disables the images on the final result of the user control.
     * @param enableImages Enables images.
     */
    public void enableImages(boolean enableImages) {
        // The flag goes to the shared Singleton, not to this object, so it is never written to the
        // parcel and applies to every configuration.
        Singleton.getInstance().enableImages(enableImages);
    }

    /**
     * Returns the customized configuration.
     * @return customizedUserControl
     */
    public UCCustomized getCustomizedUserControl() {
        return customizedUserControl;
    }

    /**
     * Sets the customized configuration.
     * It can be used for modifying the user control visualization of colors, fonts, etc.
     * @param customizedUserControl
     */
    public void setCustomizedUserControl(UCCustomized customizedUserControl) {
        this.customizedUserControl = customizedUserControl;
    }

    /**
     * A later call with the same key replaces the earlier value.
     */
    public void setParam(String key, String value) {
        this.parameters.put(key, value);
    }

    public String getParam(String key) {
        return this.parameters.get(key);
    }


    /**
     * Returns the timeout of the scenes.
     *
     * @return timeout
     */
    public float getSceneTimeout() {
        return sceneTimeout;
    }


    /**
     * Sets the timeout of the scenes.
     *
     * @param timeout {float} Timeout for which the scene will be active.
     */
    public void setSceneTimeout(float timeout) {
        this.sceneTimeout = timeout;
    }

    /**
     * Returns the QR scanner class name.
     * @return the class name
     */
    public String getIFPhiUCQR_classname() {
        return IFPhiUCQR_classname;
    }

    /**
     * This function sets the QR scanner class name.
     * @param IFPhiUCQR_classname Class name
     */
    public void setIFPhiUCQR_classname(String IFPhiUCQR_classname) {
        this.IFPhiUCQR_classname = IFPhiUCQR_classname;
    }



}
