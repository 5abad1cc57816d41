package com.zaldedor.sdk.library;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.ui.FPhiUserControlPreview;

import java.util.Locale;

/**
 * This class is used for libraries colors customization
 */
public class UCCustomized implements Parcelable {
    /**
     * Static, so the format is shared by all instances and is changed by setTextFormat or by
     * unparcelling.
     */
    private static TextFormat textFormat = TextFormat.Capitalize;
    private int buttonCancelColorText;
    private int buttonCancelColorBackground;
    private int buttonCancelColorDecorator;
    private int buttonOkColorText;
    private int buttonOkColorBackground;
    private int buttonOkColorDecorator;
    private int buttonImproveColorText;
    private int buttonImproveColorBackground;
    private int buttonImproveColorDecorator;
    private int dotColorEnabled;
    private int dotColorDisabled;
    private int warningMessageColor;
    private int progressColor;
    private String customFontAssetName;
    private boolean showLogo;

    /**
     * Defaults are black text and transparent backgrounds for cancel and OK with an opaque grey
     * (104, 104, 104) border, BLUE_ZALDEDOR for the improve button and progress, an empty font
     * asset name and no logo.
     */
    public UCCustomized() {
        buttonCancelColorText = Color.BLACK;
        buttonCancelColorBackground = Color.TRANSPARENT;
        buttonCancelColorDecorator = Color.argb(255, 104, 104, 104);
        buttonOkColorText = Color.BLACK;
        buttonOkColorBackground = Color.TRANSPARENT;
        buttonOkColorDecorator = Color.argb(255, 104, 104, 104);
        buttonImproveColorText = FPhiUserControlPreview.BLUE_ZALDEDOR;
        buttonImproveColorBackground = Color.TRANSPARENT;
        buttonImproveColorDecorator = FPhiUserControlPreview.BLUE_ZALDEDOR;
        dotColorEnabled = Color.argb(255, 6, 212, 139);
        dotColorDisabled = Color.GRAY;
        warningMessageColor = Color.RED;
        progressColor = FPhiUserControlPreview.BLUE_ZALDEDOR;
        customFontAssetName = "";
        showLogo = false;
    }

    /**
     * The parcel stores the ordinal of these constants, so their order is part of the serialized
     * form.
     */
    public enum TextFormat {
        AllUpper,
        AllLower,
        Capitalize
    }

    /**
     * Returns the text modified with the format applied.
     *
     * @param text text to format
     * @return formatted text
     */
    public static String getFormattedText(String text) {
        // This reads the shared static format, so the result does not depend on any instance. Null
        // text throws NullPointerException.
        String textFormatted;
        switch (textFormat) {
            case AllUpper:
                // Locale.ENGLISH keeps case mapping independent of the device locale, so letters
                // such as i are not mapped to locale-specific forms.
                textFormatted = text.toUpperCase(Locale.ENGLISH);
                break;

            case AllLower:
                textFormatted = text.toLowerCase(Locale.ENGLISH);
                break;

            case Capitalize:
                // Capitalize needs at least one character, because substring(0, 1) throws on empty
                // text. For example, "hELLO wORLD" becomes "Hello world", with only the first
                // character upper-cased.
                textFormatted = text.substring(0, 1).toUpperCase(Locale.ENGLISH) + text.substring(1).toLowerCase(Locale.ENGLISH);
                break;
            // This cannot be reached with the three current constants. A new constant without its
            // own case falls back to upper case.
            default:
                textFormatted = text.toUpperCase(Locale.ENGLISH);
        }
        return textFormatted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes this customization to the parcel.
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The shared static format is written with each instance. It goes as an ordinal, so
        // reordering TextFormat constants changes the meaning of stored values.
        dest.writeInt(textFormat.ordinal());
        // For each button the order is background, text, then decorator, and the dots go disabled
        // before enabled. This differs from the declaration order and must stay identical in
        // createFromParcel.
        dest.writeInt(buttonCancelColorBackground);
        dest.writeInt(buttonCancelColorText);
        dest.writeInt(buttonCancelColorDecorator);

        dest.writeInt(buttonOkColorBackground);
        dest.writeInt(buttonOkColorText);
        dest.writeInt(buttonOkColorDecorator);

        dest.writeInt(buttonImproveColorBackground);
        dest.writeInt(buttonImproveColorText);
        dest.writeInt(buttonImproveColorDecorator);

        dest.writeInt(dotColorDisabled);
        dest.writeInt(dotColorEnabled);

        dest.writeInt(warningMessageColor);
        dest.writeInt(progressColor);
        // writeString accepts null and readString returns it as null, so a null font asset name
        // round-trips.
        dest.writeString(customFontAssetName);
        dest.writeInt(showLogo ? 1 : 0);

    }

    public static final Parcelable.Creator<UCCustomized> CREATOR
            = new Parcelable.Creator<UCCustomized>() {
        public UCCustomized[] newArray(int size) {
            return new UCCustomized[size];
        }

        public UCCustomized createFromParcel(Parcel source) {
            // The new instance starts from the constructor defaults, but every field below is
            // overwritten, so none of those defaults survive unparcelling.
            UCCustomized toReturn = new UCCustomized();

            // The text format is static, so reading any parcel replaces the format for every
            // instance, not just the one returned.
            textFormat = TextFormat.values()[source.readInt()];
            toReturn.buttonCancelColorBackground = source.readInt();
            toReturn.buttonCancelColorText = source.readInt();
            toReturn.buttonCancelColorDecorator = source.readInt();

            toReturn.buttonOkColorBackground = source.readInt();
            toReturn.buttonOkColorText = source.readInt();
            toReturn.buttonOkColorDecorator = source.readInt();

            toReturn.buttonImproveColorBackground = source.readInt();
            toReturn.buttonImproveColorText = source.readInt();
            toReturn.buttonImproveColorDecorator = source.readInt();

            toReturn.dotColorDisabled = source.readInt();
            toReturn.dotColorEnabled = source.readInt();

            toReturn.warningMessageColor = source.readInt();
            toReturn.progressColor = source.readInt();

            toReturn.customFontAssetName = source.readString();
            // Any value other than 1 reads as false.
            toReturn.showLogo = source.readInt() == 1;

            return toReturn;
        }
    };



    /**
     * Return the text format.
     *
     * @return text format
     */
    public TextFormat getTextFormat() {
        // This reports the shared static format, not a value held by this instance.
        return textFormat;
    }

    /**
     * Sets the text format.
     * This text format is shared by all instances.
     *
     * @param textFormat
     */
    public void setTextFormat(TextFormat textFormat) {
        // This assigns the static field, so the change is visible through every UCCustomized and
        // in getFormattedText.
        UCCustomized.textFormat = textFormat;
    }

    /**
     * Returns the color of the warning message text.
     *
     * @return warning color text
     */
    public int getWarningMessageColor() {
        return warningMessageColor;
    }

    /**
     * Sets the color of the warning message text.
     *
     * @param warningMessageColor
     */
    public void setWarningMessageColor(int warningMessageColor) {
        this.warningMessageColor = warningMessageColor;
    }

    /**
     * Returns the progress bar color.
     *
     * @return progress color
     */
    public int getProgressColor() {
        return progressColor;
    }

    /**
     * Sets the progress bar color.
     *
     * @param progressColor
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    /**
     * Returns the disabled circles color.
     *
     * @return dot color disabled
     */
    public int getDotColorDisabled() {
        return dotColorDisabled;
    }

    /**
     * Sets the disabled circles color.
     *
     * @param dotColorDisabled
     */
    public void setDotColorDisabled(int dotColorDisabled) {
        this.dotColorDisabled = dotColorDisabled;
    }

    /**
     * Returns the enabled circles color
     *
     * @return dot color enabled
     */
    public int getDotColorEnabled() {
        return dotColorEnabled;
    }

    /**
     * Sets the enabled circles color
     *
     * @param dotColorEnabled
     */
    public void setDotColorEnabled(int dotColorEnabled) {
        this.dotColorEnabled = dotColorEnabled;
    }

    /**
     * Returns the cancel button text color.
     *
     * @return color of the text corresponding to cancel button
     */
    public int getButtonCancelColorText() {
        return buttonCancelColorText;
    }

    /**
     * Sets the cancel button text color.
     *
     * @param buttonCancelColorText
     */
    public void setButtonCancelColorText(int buttonCancelColorText) {
        this.buttonCancelColorText = buttonCancelColorText;
    }

    /**
     * Returns the cancel button background color.
     *
     * @return color of background corresponding to cancel button
     */
    public int getButtonCancelColorBackground() {
        return buttonCancelColorBackground;
    }

    /**
     * Sets the cancel button background color.
     *
     * @param buttonCancelColorBackground
     */
    public void setButtonCancelColorBackground(int buttonCancelColorBackground) {
        this.buttonCancelColorBackground = buttonCancelColorBackground;
    }

    /**
     * Returns the cancel button decorator border color.
     * Colored border of cancel button.
     *
     * @return button cancel color decorator
     */
    public int getButtonCancelColorDecorator() {
        return buttonCancelColorDecorator;
    }

    /**
     * Sets the cancel button decorator border color.
     * Colored border of cancel button.
     *
     * @param buttonCancelColorDecorator
     */
    public void setButtonCancelColorDecorator(int buttonCancelColorDecorator) {
        this.buttonCancelColorDecorator = buttonCancelColorDecorator;
    }

    /**
     * Returns the okay button text color.
     *
     * @return color of the text corresponding to okay button
     */
    public int getButtonOkColorText() {
        return buttonOkColorText;
    }

    /**
     * Set the okay button text color.
     *
     * @param buttonOkColorText
     */
    public void setButtonOkColorText(int buttonOkColorText) {
        this.buttonOkColorText = buttonOkColorText;
    }

    /**
     * Returns the okay button background color.
     *
     * @return color of background corresponding to okay button
     */
    public int getButtonOkColorBackground() {
        return buttonOkColorBackground;
    }

    /**
     * Sets the okay button background color.
     *
     * @param buttonOkColorBackground
     */
    public void setButtonOkColorBackground(int buttonOkColorBackground) {
        this.buttonOkColorBackground = buttonOkColorBackground;
    }

    /**
     * Returns the okay button decorator border color.
     * Colored border of okay button.
     *
     * @return button ok color decorator
     */
    public int getButtonOkColorDecorator() {
        return buttonOkColorDecorator;
    }

    /**
     * Sets the okay button decorator border color.
     * Colored border of okay button.
     *
     * @param buttonOkColorDecorator
     */
    public void setButtonOkColorDecorator(int buttonOkColorDecorator) {
        this.buttonOkColorDecorator = buttonOkColorDecorator;
    }

    /**
     * Returns improve button text color.
     *
     * @return improve button text color
     */
    public int getButtonImproveColorText() {
        return buttonImproveColorText;
    }

    /**
     * Sets the improve button text color.
     *
     * @param buttonImproveColorText
     */
    public void setButtonImproveColorText(int buttonImproveColorText) {
        this.buttonImproveColorText = buttonImproveColorText;
    }

    /**
     * Returns the improve button background color.
     *
     * @return improve button background color
     */
    public int getButtonImproveColorBackground() {
        return buttonImproveColorBackground;
    }

    /**
     * Sets the improve button background color.
     *
     * @param buttonImproveColorBackground
     */
    public void setButtonImproveColorBackground(int buttonImproveColorBackground) {
        this.buttonImproveColorBackground = buttonImproveColorBackground;
    }

    /**
     * Returns the improve button decorator border color.
     * Colored border of improve button.
     *
     * @return button improve color decorator
     */
    public int getButtonImproveColorDecorator() {
        return buttonImproveColorDecorator;
    }

    /**
     * Sets the improve button decorator border color.
     * Colored border of improve button.
     *
     * @param buttonImproveColorDecorator
     */
    public void setButtonImproveColorDecorator(int buttonImproveColorDecorator) {
        this.buttonImproveColorDecorator = buttonImproveColorDecorator;
    }

    /**
     * Returns the custom font name in assets.
     *
     * @return name of custom font
     */
    public String getCustomFontAssetName() {
        return customFontAssetName;
    }

    /**
     * Sets the custom font name from assets.
     *
     * @param customFontAssetName
     */
    public void setCustomFontAssetName(String customFontAssetName) {
        this.customFontAssetName = customFontAssetName;
    }

    /**
     * Returns whether the logo is shown.
     *
     * @return if the logo is shown
     */
    public boolean getShowLogo() {
        return showLogo;
    }

    /**
     * Sets whether the logo will be shown.
     *
     * @param showLogo
     */
    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }
}
