/*
 * Carries the outcome of one user control run: final diagnostic, biometric template bytes and
 * info, liveness diagnostic, QR text and any exception. writeToParcel writes each optional field
 * as a presence flag followed by its value, and CREATOR reads them back in the same order, leaving
 * absent fields null. Images are not held by the instance: addImage and getImages both go through
 * Singleton.getInstance(), so images are never written to the parcel.
 */
package com.zaldedor.sdk.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.TemplateInfo;

import com.zaldedor.fphiwidgetcore.WidgetException;

import java.util.List;

/**
 * This class is used for obtaining the result of the user control operation.
 * It holds the final diagnostic, the biometric template and its info, the liveness diagnostic,
 * the QR data read and the exception, if any.
 *
 * @see UCMode
 */
public class UCResult implements Parcelable {

    private FinalDiagnostic _finalDiagnostic;
    /**
     * Null means no template. When present it is parceled with an explicit length before the
     * bytes.
     */
    private byte[] _template;
    /**
     * Only the eye-glasses score and the template score cross the parcel; createFromParcel builds
     * a fresh TemplateInfo from those two values.
     */
    private TemplateInfo templateInfo;
    private LivenessDiagnostic _livenessDiagnostic;
    /**
     * Set only by the exception constructor or setException; the five-argument constructor leaves
     * it null.
     */
    private WidgetException _exception;
    private String QRData;

    /**
     * Returns the final diagnostic.
     *
     * @return finalDiagnostic
     */
    public FinalDiagnostic getFinalDiagnostic() {
        return this._finalDiagnostic;
    }

    /**
     * Returns biometric template.
     *
     * @return template
     */
    public byte[] getTemplate() {
        return this._template;
    }

    /**
     * Return biometric template info.
     *
     * @return template Info
     */
    public TemplateInfo getTemplateInfo() {
        return this.templateInfo;
    }

    /**
     * Returns liveness diagnostic.
     *
     * @return livenessDiagnostic
     */
    public LivenessDiagnostic getLivenessDiagnostic() {
        return this._livenessDiagnostic;
    }

    /**
     * Returns the QR string data read.
     *
     * @return QRData
     */
    public String getQRData() {
        return this.QRData;
    }

    /**
     * Creates an empty result.
     */
    public UCResult() {

    }

    /**
     * Creates a result holding the given exception.
     *
     * @param exception User control Exception
     */
    public UCResult(WidgetException exception) {
        // Every other field stays null, so when parceled all presence flags except the exception's
        // are 0.
        _exception = exception;
    }

    /**
     * Any argument may be null; each null field is parceled as a lone 0 flag.
     */
    public UCResult(FinalDiagnostic finalDiagnostic, byte[] template, TemplateInfo templateInfo, LivenessDiagnostic livenessDiagnostic, String QRData) {
        _finalDiagnostic = finalDiagnostic;
        _template = template;
        this.templateInfo = templateInfo;
        _livenessDiagnostic = livenessDiagnostic;
        this.QRData = QRData;
    }

    /**
     * The image is not stored in this result but in the Singleton's list, which getImages reads
     * back.
     */
    public void addImage(FPhiImage image) {
        Singleton.getInstance().addImage(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes this result to the parcel.
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each field is written as flag 1 plus its value, or flag 0 alone; createFromParcel relies
        // on this exact order and layout.
        if (_template != null) {
            dest.writeInt(1);
            int tempTemplateSize = _template.length;
            // The length goes first so the reader can allocate an array of matching size before
            // readByteArray; a 512-byte template is written as 1, 512, then the bytes.
            dest.writeInt(tempTemplateSize);
            dest.writeByteArray(_template);
        } else {
            dest.writeInt(0);
        }

        if (templateInfo != null) {
            dest.writeInt(1);
            dest.writeFloat(templateInfo.getEyeGlassesScore());
            dest.writeFloat(templateInfo.getTemplateScore());
        } else {
            dest.writeInt(0);
        }

        if (_finalDiagnostic != null) {
            dest.writeInt(1);
            // Enums travel as ints through getValue and are restored on the reading side with
            // getEnum.
            dest.writeInt(FinalDiagnostic.getValue(_finalDiagnostic));
        } else {
            dest.writeInt(0);
        }
        if (_livenessDiagnostic != null) {
            dest.writeInt(1);
            dest.writeInt(LivenessDiagnostic.getValue(_livenessDiagnostic));
        } else {
            dest.writeInt(0);
        }
        if (_exception != null) {
            dest.writeInt(1);
            // writeParcelable also records the class, which is why the reader passes
            // WidgetException's class loader.
            dest.writeParcelable(_exception, flags);
        } else {
            dest.writeInt(0);
        }
        if (QRData != null) {
            dest.writeInt(1);
            dest.writeString(QRData);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<UCResult> CREATOR
            = new Parcelable.Creator<UCResult>() {
        public UCResult[] newArray(int size) {
            return new UCResult[size];
        }

        public UCResult createFromParcel(Parcel source) {
            UCResult toReturn = new UCResult();
            toReturn.templateInfo = null;
            // Despite its name, tempTemplateSize holds each field's presence flag in turn; the
            // template length is the following int.
            int tempTemplateSize = source.readInt();
            if (tempTemplateSize != 0) {
                int templateLength = source.readInt();
                byte[] tempTemplate = new byte[templateLength];
                source.readByteArray(tempTemplate);
                toReturn._template = tempTemplate;
            }

            tempTemplateSize = source.readInt();
            if (tempTemplateSize != 0) {
                float eyeGlassesScore = source.readFloat();
                float templateScore = source.readFloat();
                toReturn.templateInfo = new TemplateInfo();
                toReturn.templateInfo.setEyeGlassesScore(eyeGlassesScore);
                toReturn.templateInfo.setTemplateScore(templateScore);
            }

            tempTemplateSize = source.readInt();
            if (tempTemplateSize != 0) {
                // The int produced by FinalDiagnostic.getValue on the writing side is mapped back
                // here.
                toReturn._finalDiagnostic = FinalDiagnostic.getEnum(source.readInt());

            }

            tempTemplateSize = source.readInt();
            if (tempTemplateSize != 0) {
                toReturn._livenessDiagnostic = LivenessDiagnostic.getEnum(source.readInt());

            }

            tempTemplateSize = source.readInt();
            if (tempTemplateSize != 0) {
                toReturn._exception = source.readParcelable(WidgetException.class.getClassLoader());
            }

            tempTemplateSize = source.readInt();
            if (tempTemplateSize != 0) {
                toReturn.QRData = source.readString();
            }

            return toReturn;
        }
    };


    /**
     * Returns images
     *
     * @return images list
     */
    public List<FPhiImage> getImages() {
        // Returns the Singleton's list, not data stored in or parceled with this result, so a
        // result rebuilt from a parcel shows whatever that list holds in the current process.
        return Singleton.getInstance().getImageList();
    }

    /**
     * Returns the exception thrown when operation ran wrong.
     *
     * @return exception
     */
    public WidgetException getException() {
        return this._exception;
    }

    public void setException(WidgetException exception) {
        _exception = exception;
    }

}
