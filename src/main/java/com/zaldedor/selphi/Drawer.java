/*
 * Lays out and paints the screens of a face capture flow (QR scan, tutorials, eye-based extraction
 * with shutter blinds, head-move liveness, results) on an Android canvas. setCanvasSize must run
 * first: it converts dp sizes to pixels, reads system bar insets and fixes the circle and middle
 * panel that nearly every layout and painter relies on. The host maps a state to a screen id with
 * getViewIdFromState, asks getLayout for each element's rectangle (null hides it) and passes that
 * rectangle to draw, which picks a painter by element type. Colours, fonts and images are looked
 * up by screen and element name, per-frame data (state, progress, clocks) comes from the misc map,
 * and all painters share two Paint objects, setting what they need before drawing.
 */
package com.zaldedor.selphi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.Easing;
import com.zaldedor.fphiwidgetcore.FPhiSurface;
import com.zaldedor.fphiwidgetcore.FPhiWidgetDrawerAbstract;
import com.zaldedor.fphiwidgetcore.WidgetConfiguration;
import com.zaldedor.fphiwidgetcore.WidgetResourceManager;

import java.util.HashMap;
import java.util.Locale;

public class Drawer extends FPhiWidgetDrawerAbstract {

    /**
     * Set from the window's FLAG_LAYOUT_NO_LIMITS in setCanvasSize; when true on API 23 or later,
     * the layout is pulled inside the stable insets and drawBackground also recolours the status
     * and navigation bars.
     */
    private boolean layoutNoLimits = false;
    /**
     * Stable top inset in pixels, left at 0 unless layoutNoLimits holds on API 23+; top copies it,
     * and the exit and info buttons are centred from it.
     */
    private float topPadding = 0;
    /**
     * Stable bottom inset in pixels under the same rule as topPadding; bottom is the canvas height
     * minus this value.
     */
    private float bottomPadding = 0;

    /**
     * Compared with getGraphicalScore output in drawResults to choose the arc and text colour:
     * below 0.33 low, from 0.33 good, from 0.66 excellent.
     */
    private final float SCORE_THRESHOLD_COLOR_GOOD = 0.33f;
    private final float SCORE_THRESHOLD_COLOR_EXCELLENT = 0.66f;
    /**
     * Text thresholds in drawResults; the excellent one is 3/3f, exactly 1.0, which
     * getGraphicalScore reaches only for inputs of at least 0.9.
     */
    private final float SCORE_THRESHOLD_TEXT_GOOD = 0.33f;
    private final float SCORE_THRESHOLD_TEXT_EXCELLENT = 3/3f;
    /**
     * Durations in clock units: step 1 sets how long the blinds take to ease in during
     * UCLivenessDetectionStep1 and to retract in UCWaitingEyeDetection.
     */
    private final float livenessStep1Time = 0.5f;
    /**
     * Time over which the blinds close their last 0.2 in UCLivenessDetectionStep3, and over which
     * they drop to 0.8 once eyes are detected in UCWaitingEyeDetection.
     */
    private final float livenessStep3Time = 0.15f;

    /**
     * Cast to Activity in setCanvasSize and drawBackground, so the context handed to setCanvasSize
     * has to be an Activity.
     */
    private Context context;
    /**
     * Reused by drawAnimation every frame and reset before each rotation, so angles do not
     * accumulate between frames.
     */
    private Matrix livenessAnimationRotationMatrix = new Matrix();

    // Screen constants
    private float density;

    /**
     * topUnsafe and bottomUnsafe bound the whole canvas, including areas under system bars, while
     * top and bottom are pulled in by the insets; backgrounds and fades use the unsafe bounds so
     * they reach the screen edges.
     */
    private float topUnsafe;
    private float bottomUnsafe;

    // Interface measures
    private float top;
    /**
     * Usable bottom edge, height minus bottomPadding; every bottom panel, bottom button and logo
     * is measured upward from it.
     */
    private float bottom;

    /**
     * Pixel values of fixed dp sizes, all filled by setCanvasSize through toPixels.
     */
    private float topPanelHeight;
    private float bottomPanelHeight;
    /**
     * Taller bottom panel used on every screen except tutorials, which use bottomPanelHeight;
     * start, finish and repeat buttons stack directly on top of it.
     */
    private float bottomPanelHeightStart;
    private float padding;
    private float buttonWidth;
    private float buttonHeight;
    private float buttonHPadding;
    private float buttonStartWidth;
    private float buttonStartHeight;
    private float buttonExitPadding;
    private float buttonSeparation;
    private float waitingSize;
    private float videoExtractingSize;

    // Circle dimensions and position
    private float circleX;
    /**
     * Circle centre and radius in whole pixels; camera preview, blinds, progress arcs, results,
     * videos and move animations are all placed on this circle.
     */
    private float circleY;
    private float circleRadius;

    // Paints
    private Paint paint = new Paint();
    /**
     * Shared by measuring and drawing; measureText and measureTextHeight overwrite its typeface
     * and size, which is why drawTextCentered sets the size again before every draw.
     */
    private Paint textPaint = new Paint();

    // Canvas dimensions
    private float width = 0;
    /**
     * Canvas size in pixels as last passed to setCanvasSize.
     */
    private float height = 0;

    // Area between the circle and the bottom panel
    private RectF middlePanel = null;

    /**
     * Antialiasing is enabled once here since textPaint is reused for every text draw.
     */
    public Drawer(WidgetResourceManager rm, WidgetConfiguration configuration) {
        super(rm, configuration);

        // Set text antialiasing
        this.textPaint.setAntiAlias(true);
    }

    /**
     * Derives every layout measure from canvas size and density. The circle first spans the width
     * less 20dp each side, starting under the top panel; if the room left beneath it is smaller
     * than two start buttons, their separation and three lines of Results tip text, the radius
     * shrinks so the top panel, circle, that text block and the bottom start panel fit exactly
     * between top and bottom.
     */
    @Override
    public void setCanvasSize(Context context, float width, float height) {

        // Save calling activity context
        this.context = context;

        // Get device density
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // Density is what toPixels multiplies by, so it must be read before any of the measures
        // below are computed.
        this.density = displayMetrics.density;

        // Get if the window is in fullscreen mode
        Window win = ((Activity)context).getWindow();
        // Only a window laid out without limits draws under the system bars, so only then are
        // stable insets read; getRootWindowInsets needs API 23.
        this.layoutNoLimits = (win.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;
        if (this.layoutNoLimits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.topPadding = win.getDecorView().getRootWindowInsets().getStableInsetTop();
            this.bottomPadding = win.getDecorView().getRootWindowInsets().getStableInsetBottom();
        }

        // Get interface measures
        this.padding = toPixels(20);
        this.buttonHPadding = toPixels(30);
        this.buttonWidth = toPixels(120);
        this.buttonHeight = toPixels(38);
        this.topPanelHeight = toPixels(56);
        this.bottomPanelHeight = toPixels(66);
        this.bottomPanelHeightStart = toPixels(76);
        this.buttonStartWidth = toPixels(290);
        this.buttonStartHeight = toPixels(40);
        this.buttonExitPadding = toPixels(20);
        this.buttonSeparation = toPixels(10);
        this.videoExtractingSize = toPixels(110);
        this.waitingSize = toPixels(80);

        // top and bottom form the usable band inside the insets; topUnsafe and bottomUnsafe keep
        // the full canvas.
        this.top = this.topPadding;
        this.topUnsafe = 0;
        this.bottom = height - this.bottomPadding;
        this.bottomUnsafe = height;

        // Get score details font size
        float detailFontSize = this.rm.getFloat("Results", "tip", "font_size");

        // Save canvas dimensions
        this.width = width;
        this.height = height;

        // Calculate circle dimensions and position
        this.circleX = Math.round(width / 2);
        // Example at density 3 on a 1080 x 1600 canvas with no insets: padding is 60 px and the
        // top panel 168 px, so circleX is 540, radius 480 and circleY 168 + 480 = 648.
        this.circleRadius = Math.round(width / 2 - this.padding);
        this.circleY = Math.round(this.top + this.topPanelHeight + this.circleRadius);

        // Calculate if circle should be repositioned (check if score details should be visible)
        float detailTextHeight = Math.round(this.buttonStartHeight * 2 + this.buttonSeparation + toPixels(detailFontSize * 3 * 1.3f));
        // Room between the circle bottom and the bottom start panel. With a 16dp tip font the
        // reserved height is 120 + 120 + 30 + round(62.4 * 3) = 457 px, while the 1600 px example
        // leaves only 1600 - 228 - 1128 = 244, so the circle is resized.
        float middleHeight = this.bottom - this.bottomPanelHeightStart - (this.circleY + this.circleRadius);
        if (middleHeight < detailTextHeight) {
            // New diameter is what remains between the top panel and the reserved block:
            // round((1600 - 228 - 457 - 168) / 2) = 374, moving circleY to 168 + 374 = 542.
            this.circleRadius = Math.round((this.bottom - this.bottomPanelHeightStart - detailTextHeight - (this.top + this.topPanelHeight)) / 2);
            this.circleY = Math.round(this.top + this.topPanelHeight + this.circleRadius);
        }

        // Calculate middle panel
        this.middlePanel = new RectF(0, this.circleY + this.circleRadius, this.width, this.bottom - this.bottomPanelHeightStart);
    }

    /**
     * Left empty: every per-frame decision reads the state from misc rather than keeping it here.
     */
    @Override
    public void setState(String state, String lastState) {

    }

    /**
     * Several states share one screen id, so the Extractor screen stays up through eye detection
     * and all three liveness steps; any state not listed yields null.
     */
    @Override
    public String getViewIdFromState(String state) {
        switch (state) {
            case "UCQR":
            case "UCQRChangeCamera":
            case "UCQRCameraChanged":
                return "ScanQR";
            case "UCTutorialRegister1":
                return "TutorialRegister1";
            case "UCTutorialRegister2":
                return "TutorialRegister2";
            case "UCWaitingFaceStart":
                return "StartExtractor";
            case "UCTutorialMove1":
                return "TutorialMove1";
            case "UCTutorialMove2":
                return "TutorialMove2";
            case "UCTutorialMove3":
                return "TutorialMove3";
            case "UCTutorialBlink1":
                return "TutorialBlink1";
            case "UCTutorialBlink2":
                return "TutorialBlink2";
            case "UCTutorialBlink3":
                return "TutorialBlink3";
            case "UCWaitingFacePrev":
            case "UCExtracting":
            case "UCWaitingEyeDetection":
            case "UCLivenessDetectionStep1":
            case "UCLivenessDetectionStep2":
            case "UCLivenessDetectionStep3":
                return "Extractor";
            case "UCLivenessMoveStabilizing":
            case "UCLivenessMoveStabilized":
            case "UCLivenessMoveDetecting":
            case "UCLivenessMoveProcessing":
                return "LivenessMove";
            case "UCShowResults":
                return "Results";
            case "UCWizardCompleted":
                return "Success";
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas, RectF rect, String screen, String name, String type, float value, float clock, String text, HashMap<String, Object> misc) {
        // Without a screen only the default background is drawn
        if (screen == null) {
            this.drawBackground(canvas, rect, "Results", "background", value, clock, text, misc);
            return;
        }

        // Each case passes its arguments straight through to the matching painter; an unmatched
        // type draws nothing.
        switch (type) {
            case "buttonImage":
                this.drawButtonImage(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "button":
                this.drawButton(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "camera":
                this.drawCamera(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "background":
                this.drawBackground(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "fade":
                this.drawFade(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "text":
                this.drawText(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "image":
                this.drawImage(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "title":
                this.drawTitle(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "video":
                this.drawVideo(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "results":
                this.drawResults(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "waiting":
                this.drawWaiting(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "animation":
                this.drawAnimation(canvas, rect, screen, name, value, clock, text, misc);
                break;
            case "pagination":
                this.drawPagination(canvas, rect, screen, name, value, clock, text, misc);
                break;
        }
    }

    /**
     * Returns one element's pixel rectangle, or null to leave it out this frame. A null screen
     * means the camera preview, results and fade are resolved by type, and everything else by
     * element name, with unknown names giving null. Text rectangles are sized by measuring the
     * same string getText will return, so their height follows its line count and font.
     */
    @Override
    public RectF getLayout(String screen, String name, String type, float value, float clock, String text, HashMap<String, Object> misc) {
        RectF r;
        String state = (String)misc.get("state");

        if (screen == null) {
            // Camera
            int cameraWidth = (int)misc.get("camera_width");
            int cameraHeight = (int)misc.get("camera_height");
            if (cameraWidth > 0 && cameraHeight > 0) {
                if (state.equals("UCQR")) {
                    // QR scanning covers the whole canvas: the larger scale wins, so the frame
                    // overflows one axis. A 720 x 1280 frame on 1080 x 2160 uses max(1.5, 1.6875)
                    // = 1.6875, giving 1215 x 2160 centred, 67.5 px past each side.
                    float sc = Math.max(this.width / cameraWidth, this.height / cameraHeight);
                    float cameraWidthPx = (int) (cameraWidth * sc);
                    float cameraHeightPx = (int) (cameraHeight * sc);
                    float x = this.width / 2;
                    float y = this.height / 2;
                    r = new RectF(x - cameraWidthPx / 2, y - cameraHeightPx / 2, x + cameraWidthPx / 2, y + cameraHeightPx / 2);
                } else {
                    // Elsewhere the frame must be at least as wide as the circle's diameter and as
                    // tall as a 16:9 box of that width. With radius 480 and a 720 x 1280 frame
                    // both ratios are 4/3, giving 960 x 1706 centred on the circle; on camera
                    // screens drawBackground leaves only the circle unpainted.
                    float sc = Math.max(this.circleRadius * 2 / cameraWidth, this.circleRadius * 2 * 16 / 9 / cameraHeight);
                    float cameraWidthPx = (int) (cameraWidth * sc);
                    float cameraHeightPx = (int) (cameraHeight * sc);
                    float x = this.circleX;
                    float y = this.circleY;
                    r = new RectF(x - cameraWidthPx / 2, y - cameraHeightPx / 2, x + cameraWidthPx / 2, y + cameraHeightPx / 2);
                }
            } else {
                r = null;
            }
        } else if (type.equals("results")) {
            r = new RectF(this.circleX - this.circleRadius, this.circleY - this.circleRadius, this.circleX + this.circleRadius, this.circleY + this.circleRadius);
        } else if (type.equals("fade")) {
            r = new RectF(0, this.topUnsafe, this.width, this.bottomUnsafe);
        } else {
            switch (name) {
                case "title":
                    r = new RectF(0, this.top, this.width, this.top + this.topPanelHeight);
                    break;
                case "button_skip":
                case "button_back":
                    // Back and skip sit at the left edge and next and done at the right, both
                    // vertically centred in the tutorial bottom panel.
                    r = new RectF(this.buttonHPadding, this.bottom - this.bottomPanelHeight / 2 - this.buttonHeight / 2, this.buttonHPadding + this.buttonWidth, this.bottom - this.bottomPanelHeight / 2 + this.buttonHeight / 2);
                    break;
                case "button_next":
                case "button_done":
                    r = new RectF(this.width - this.buttonHPadding - this.buttonWidth, this.bottom - this.bottomPanelHeight / 2 - this.buttonHeight / 2, this.width - this.buttonHPadding, this.bottom - this.bottomPanelHeight / 2 + this.buttonHeight / 2);
                    break;
                case "text":
                case "warning":
                    float fontSize = this.rm.getFloat(screen, name, "font_size");
                    Typeface font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));
                    // Centred on the middle panel and then raised by half a start-button height,
                    // which centres the text in the part of the panel left above a button placed
                    // at its foot.
                    float textHeight = this.measureTextHeight(this.getText(screen, name, value, clock, text, misc), fontSize, font);
                    r = new RectF(0, this.middlePanel.centerY() - textHeight / 2 - this.buttonStartHeight / 2, this.width, this.middlePanel.centerY() + textHeight / 2 - this.buttonStartHeight / 2);
                    break;
                case "tip":
                    if (screen.equals("Results")) {
                        float score = this.getGraphicalScore((float)misc.get("progress"));
                        // An excellent score hides button_repeat; the tip keeps the plain-text
                        // offset unless accept and retry are swapped, in which case finish moves
                        // to the upper slot and the tip is centred above both slots.
                        if (score >= 1) {
                            // Excellent score
                            fontSize = this.rm.getFloat(screen, name, "font_size");
                            font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));
                            textHeight = this.measureTextHeight(this.getText(screen, name, value, clock, text, misc), fontSize, font);
                            boolean swapAcceptRetry = "true".equals(this.rm.getString("config", "", "swap_accept_retry_positions"));
                            if (swapAcceptRetry) {
                                r = new RectF(0, this.middlePanel.centerY() - this.buttonStartHeight - this.buttonSeparation / 2 - textHeight / 2, this.width, this.middlePanel.centerY() - this.buttonStartHeight - this.buttonSeparation / 2 + textHeight / 2);
                            } else {
                                r = new RectF(0, this.middlePanel.centerY() - this.buttonStartHeight / 2 - textHeight / 2, this.width, this.middlePanel.centerY() - this.buttonStartHeight / 2 + textHeight / 2);
                            }
                        } else {
                            // Good / low score
                            fontSize = this.rm.getFloat(screen, name, "font_size");
                            font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));
                            textHeight = this.measureTextHeight(this.getText(screen, name, value, clock, text, misc), fontSize, font);
                            // Below excellent both buttons show, so the tip is centred in what
                            // remains above two button heights and their gap: centerY - h - s / 2.
                            r = new RectF(0, this.middlePanel.centerY() - this.buttonStartHeight - this.buttonSeparation / 2 - textHeight / 2, this.width, this.middlePanel.centerY() - this.buttonStartHeight - this.buttonSeparation / 2 + textHeight / 2);
                        }
                    } else {
                        Easing.OutBack(Math.min(clock / livenessStep1Time, 1));

                        // Interface
                        float centerX = this.width / 2;

                        // Tip
                        fontSize = this.rm.getFloat(screen, name, "font_size");
                        font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));
                        // Tip height is measured here so the tip, a 15dp gap and the detail text
                        // can be centred together between the circle bottom and the top of the
                        // tutorial bottom panel, with the tip taking the top of that block.
                        float tipHeight = this.measureTextHeight(this.getText(screen, name, value, clock, text, misc), fontSize, font);
                        float tipHalfSeparation = toPixels(15);

                        // Tip detail
                        fontSize = this.rm.getFloat(screen, "tip_detail", "font_size");
                        font = this.rm.getFont(this.rm.getResourceId(screen, "tip_detail", "font"));
                        float textDetailHeight = this.measureTextHeight(this.getText(screen, "tip_detail", value, clock, text, misc), fontSize, font);

                        // Text area
                        float y = this.circleY + this.circleRadius + (this.bottom - this.bottomPanelHeight - (this.circleY + this.circleRadius)) / 2 - (tipHeight + tipHalfSeparation + textDetailHeight) / 2;
                        r = new RectF(centerX - this.width / 2, y, centerX + this.width / 2, y + tipHeight);
                    }
                    break;
                // Rebuilds the same block as the tip case, reading the tip's text and font by
                // name, so both rectangles agree even though each is computed separately.
                case "tip_detail": {
                    // Tip
                    fontSize = this.rm.getFloat(screen, "tip", "font_size");
                    font = this.rm.getFont(this.rm.getResourceId(screen, "tip", "font"));
                    float tipHeight = this.measureTextHeight(this.getText(screen, "tip", value, clock, text, misc), fontSize, font);
                    float tipHalfSeparation = toPixels(15);

                    // Tip detail
                    fontSize = this.rm.getFloat(screen, name, "font_size");
                    font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));
                    float textDetailHeight = this.measureTextHeight(this.getText(screen, name, value, clock, text, misc), fontSize, font);

                    // Detail goes below the tip
                    float y = this.circleY + this.circleRadius + (this.bottom - this.bottomPanelHeight - (this.circleY + this.circleRadius)) / 2 - (tipHeight + tipHalfSeparation + textDetailHeight) / 2 + tipHeight + tipHalfSeparation;
                    // Starts tip height plus the 15dp gap below the block top, directly under the
                    // tip rectangle.
                    r = new RectF(0, y, this.width, y + textDetailHeight);
                    break;
                }
                // Shown only in UCLivenessMoveDetecting while clock lies in [0.25, 1.75), the
                // values 500/2000 and 3500/2000 evaluate to, as the square around the circle.
                case "liveness_move":
                    // Visible only while detecting the move
                    if (state.equals("UCLivenessMoveDetecting") && clock >= 500 / 2000f && clock < 3500 / 2000f) {
                        r = new RectF(this.circleX - this.circleRadius, this.circleY - this.circleRadius, this.circleX + this.circleRadius, this.circleY + this.circleRadius);
                    } else {
                        r = null;
                    }
                    break;
                case "background":
                    r = new RectF(0, this.topUnsafe, this.width, this.bottomUnsafe);
                    break;
                case "logo_large":
                case "logo_medium":
                    // Logos take the bitmap's own size and are centred in the bottom start panel;
                    // a missing image yields null.
                    String id = this.rm.getResourceId(screen, name, "value");
                    Bitmap logo = this.rm.getImage(id);
                    if (logo == null) {
                        r = null;
                        break;
                    }
                    float logoWidth = logo.getWidth();
                    float logoHeight = logo.getHeight();
                    float x = this.width / 2;
                    r = new RectF(x - logoWidth / 2, this.bottom - this.bottomPanelHeightStart / 2 - logoHeight / 2, x + logoWidth / 2, this.bottom - this.bottomPanelHeightStart / 2 + logoHeight / 2);
                    break;
                case "button_exit":
                case "button_info":
                    id = this.rm.getResourceId(screen, name, "value");
                    Bitmap button = this.rm.getImage(id);
                    if (button == null) {
                        r = null;
                        break;
                    }
                    float buttonWidth = button.getWidth();
                    float buttonHeight = button.getHeight();
                    // Only the exact string "true" swaps; any other value or no value keeps exit
                    // on the right and, through the flip below, info on the left.
                    boolean swapExitInfoPositions = "true".equals(this.rm.getString("config", "", "swap_exit_info_positions"));
                    // The info button takes the side opposite to the exit button
                    if (name.equals("button_info")) {
                        swapExitInfoPositions = !swapExitInfoPositions;
                    }
                    if (swapExitInfoPositions) {
                        x = this.buttonExitPadding;
                        // Centred vertically in the top panel measured from topPadding, which
                        // equals top after setCanvasSize.
                        float centerY = this.topPadding + this.topPanelHeight / 2;
                        r = new RectF(x, centerY - buttonHeight / 2, x + buttonWidth, centerY + buttonHeight / 2);
                    } else {
                        x = this.width - this.buttonExitPadding;
                        float centerY = this.topPadding + this.topPanelHeight / 2;
                        r = new RectF(x - buttonWidth, centerY - buttonHeight / 2, x, centerY + buttonHeight / 2);
                    }
                    break;
                case "tip_video":
                case "camera":
                case "video":
                case "video_success":
                    // Videos and tip videos share the circle's bounding square, which drawVideo
                    // clips back to the circle.
                    r = new RectF(this.circleX - this.circleRadius, this.circleY - this.circleRadius, this.circleX + this.circleRadius, this.circleY + this.circleRadius);
                    break;
                case "pagination": {
                    float centerX = this.width / 2;
                    float centerY = this.bottom - this.bottomPanelHeight / 2;
                    // Only the centre matters: drawPagination lays its dots out around rect's
                    // centre, so a 2 px box centred in the tutorial bottom panel is enough.
                    r = new RectF(centerX - 1, centerY - 1, centerX + 1, centerY + 1);
                    break;
                }
                case "waiting":
                    // The spinner appears only after processing has run longer than 2 clock units,
                    // as a waitingSize square centred in the middle panel.
                    boolean stabilized = misc.get("state").equals("UCLivenessMoveProcessing");
                    boolean showResultMove = stabilized && clock > 2;

                    if (showResultMove) {
                        float centerX = this.width / 2;
                        float centerY = this.middlePanel.centerY();

                        r = new RectF(centerX - this.waitingSize / 2, centerY - this.waitingSize / 2, centerX + this.waitingSize / 2, centerY + this.waitingSize / 2);
                    } else {
                        r = null;
                    }
                    break;
                case "liveness_move_text":
                    // Hidden in UCLivenessMoveProcessing; in other states it is placed like plain
                    // text, centred over the space above a start button.
                    if (state.equals("UCLivenessMoveProcessing") && !state.equals("UCLivenessMoveDetecting")) {
                        r = null;
                        break;
                    }

                    fontSize = this.rm.getFloat(screen, name, "font_size");
                    font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));
                    textHeight = this.measureTextHeight(this.getText(screen, name, value, clock, text, misc), fontSize, font);
                    r = new RectF(0, this.middlePanel.centerY() - textHeight / 2 - this.buttonStartHeight / 2, this.width, this.middlePanel.centerY() + textHeight / 2 - this.buttonStartHeight / 2);
                    break;

                case "button_start":
                    // Centred horizontally and resting directly on the bottom start panel.
                    r = new RectF(this.width / 2 - this.buttonStartWidth / 2, this.bottom - this.bottomPanelHeightStart - this.buttonStartHeight, this.width / 2 + this.buttonStartWidth / 2, this.bottom - this.bottomPanelHeightStart);
                    break;
                case "button_finish": {
                    // Two stacked slots above the bottom start panel; with bottom 2160, a 228 px
                    // panel, 120 px buttons and a 30 px gap the lower slot spans 1812 to 1932 and
                    // the upper 1662 to 1782. Finish takes the lower slot unless accept and retry
                    // are swapped.
                    boolean swapAcceptRetry = "true".equals(this.rm.getString("config", "", "swap_accept_retry_positions"));
                    if (swapAcceptRetry) {
                        r = new RectF(this.width / 2 - buttonStartWidth / 2, this.bottom - (this.bottomPanelHeightStart + this.buttonStartHeight + this.buttonSeparation + this.buttonStartHeight), this.width / 2 + buttonStartWidth / 2, this.bottom - (this.bottomPanelHeightStart + this.buttonSeparation + this.buttonStartHeight));
                    } else {
                        r = new RectF(this.width / 2 - buttonStartWidth / 2, this.bottom - (this.bottomPanelHeightStart + this.buttonStartHeight), this.width / 2 + buttonStartWidth / 2, this.bottom - this.bottomPanelHeightStart);
                    }
                    break;
                }
                case "button_repeat": {
                    // Hidden for an excellent score; otherwise repeat takes whichever slot finish
                    // leaves free.
                    float score = this.getGraphicalScore((float)misc.get("progress"));
                    if (score >= 1) {
                        r = null;
                    } else {
                        boolean swapAcceptRetry = "true".equals(this.rm.getString("config", "", "swap_accept_retry_positions"));
                        if (swapAcceptRetry) {
                            r = new RectF(this.width / 2 - buttonStartWidth / 2, this.bottom - (this.bottomPanelHeightStart + this.buttonStartHeight), this.width / 2 + buttonStartWidth / 2, this.bottom - this.bottomPanelHeightStart);
                        } else {
                            r = new RectF(this.width / 2 - buttonStartWidth / 2, this.bottom - (this.bottomPanelHeightStart + this.buttonStartHeight + this.buttonSeparation + this.buttonStartHeight), this.width / 2 + buttonStartWidth / 2, this.bottom - (this.bottomPanelHeightStart + this.buttonSeparation + this.buttonStartHeight));
                        }
                    }
                    break;
                }
                default:
                    r = null;
                    break;
            }
        }
        return r;
    }

    @Override
    public boolean isValidExtractionResult(Rect faceRegion, Point leftEye, Point rightEye) {
        // Accepts every extraction without looking at the face region or eye positions.
        return true;
    }

    /**
     * Example for a 720 x 1280 frame: the smaller side 720 halves to 360 in integer division,
     * times 0.9 truncates to 324, so the region is (36, 316, 684, 964).
     */
    @Override
    public Rect getExpectedFaceRegion(int width, int height) {

        // Centered square covering 90% of the smallest dimension
        int radius = (int)(Math.min(width, height) / 2 * 0.9f);
        int centerX = width / 2;
        int centerY = height / 2;

        // Create rect
        Rect r = new Rect(centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius);

        // Return region
        return r;
    }

    // Transform region from screen to camera coordinates
    private Rect transformFromScreenToCamera(Rect rect, int width, int height, int canvasWidth, int canvasHeight) {
        // Calculate camera scale inside screen
        float _screenWidth = Math.min(canvasWidth, canvasHeight);
        float _screenHeight = Math.max(canvasWidth, canvasHeight);
        float scaleBetween = Math.min(_screenWidth / width, _screenHeight / height);

        // Get circle position (device dependent)
        float _circleX = this.circleX;
        float _circleY = this.circleY;

        // Calculate region to crop
        int left = Math.round(_circleX - width / 2f * scaleBetween);
        int top = Math.round(_circleY - height / 2f * scaleBetween);
        int bottom = Math.round(_circleY + height / 2f * scaleBetween);
        int right = Math.round(_circleX + width / 2f * scaleBetween);

        Rect cropRegion = new Rect(left, top, right, bottom);
        Rect screenRegion = new Rect(0, 0, (int)_screenWidth, (int)_screenHeight);
        float offsetX = cropRegion.left - screenRegion.left;
        float offsetY = cropRegion.top - screenRegion.top;

        // Calculate face region on original camera coordinates
        int _left = Math.round(rect.left * scaleBetween + offsetX);
        int _top = Math.round(rect.top * scaleBetween + offsetY);
        int _right = Math.round(rect.right * scaleBetween + offsetX);
        int _bottom = Math.round(rect.bottom * scaleBetween + offsetY);
        Rect r = new Rect(_left, _top, _right, _bottom);

        if (r.left < 0) r.left = 0;
        if (r.top < 0) r.top = 0;
        if (r.right > _screenWidth) r.right = (int)_screenWidth;
        if (r.bottom > _screenHeight) r.bottom = (int)_screenHeight;

        // Return region
        return r;
    }

    /**
     * Draws two shutter-coloured blinds clipped to the circle inscribed in rect's width, the top
     * one growing down from rect.top and the bottom one up from rect.bottom, split according to
     * eyesLevel and scaled by alpha (0 none, 1 full). A non-empty message is written near the
     * lower blind's edge.
     */
    private void drawBlind(Canvas canvas, RectF rect, float eyesLevel, float alpha, int color, String message) {
        // Eye level is held within 75% of the radius either side of circleY, truncated to whole
        // pixels by the int casts, so the split never sits near the circle's rim.
        float maxCircleRadius = 0.75f * this.circleRadius;

        // Clamp eyes level
        if (eyesLevel < this.circleY - maxCircleRadius) {
            eyesLevel = (int)(this.circleY - maxCircleRadius);
        }

        if (eyesLevel > this.circleY + maxCircleRadius) {
            eyesLevel = (int)(this.circleY + maxCircleRadius);
        }

        // Calculate blind percentage
        float blindPercentage = 0.5f + 0.5f * ((eyesLevel - rect.centerY()) / (rect.width()/2f ));

        // Calculate blinds height
        float blindHeight = rect.width() * (1 - blindPercentage);

        // Create circular path
        Path circle = new Path();
        // blindPercentage is 0.5 with eyes at rect's centre; eyes a quarter of the half-width
        // below it give 0.625, so at alpha 1 the top blind is 62.5% of the width tall and the
        // bottom one 37.5%.
        circle.addCircle(rect.centerX(), rect.centerY(), rect.width()/2, Path.Direction.CW);

        // Save current matrix and set clipping area
        canvas.save();
        canvas.clipPath(circle, Region.Op.INTERSECT);

        // Top blind
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Both rectangles span the full rect width and rely on the circular clip for their shape;
        // save and restore keep the clip from affecting later drawing.
        canvas.drawRect(new RectF(rect.left, rect.top, rect.right, rect.top + rect.width() * blindPercentage * (alpha)), paint);

        // Bottom blind
        canvas.drawRect(new RectF(rect.left, rect.bottom - blindHeight * (alpha), rect.right, rect.bottom), paint);

        // Restore matrix
        canvas.restore();

        // Get circle dimensions
        float x = this.circleX;
        float y = this.circleY;
        float r = this.circleRadius;

        // Draw text
        if (!message.equals("")) {

            // Retrieve font
            Typeface font = this.rm.getFont(this.rm.getResourceId("config", "", "font_shutter_text"));

            // Get font size
            float textSize = 22;

            // The 22 default is replaced only when the config defines font_shutter_size.
            if (this.rm.isAttribute("config", "", "font_shutter_size")) {
                textSize = this.rm.getFloat("config", "", "font_shutter_size");
            }

            // Calculate text position
            float _x = x; // Draw text on center of the circle
            // Works out to the circle bottom minus the closed part of the lower blind, plus 25dp
            // and half the text size, putting the message just under that blind's edge; if this
            // falls beyond 75% of the radius below centre, the message moves above the top blind's
            // edge instead.
            float _y = y - r + r * 2 - blindHeight + blindHeight * (1 - alpha) + toPixels(25 + textSize/2);
            if (_y > this.circleY + maxCircleRadius) {
                // Draw text on top of the circle
                _y = y - r + rect.width() * blindPercentage * alpha - toPixels(25 + textSize/2);
            }

            // Draw text
            drawTextCentered(canvas, message, _x, _y, textSize, textSize * 1.33f, this.rm.getSetupColor("config", "", "color_shutter_text"), font);
        }
    }

    /**
     * Paints what lies over the camera preview: the progress ring, optional debug marks, and in
     * the eye-detection and blink states the blinds from drawBlind. misc must carry state and
     * progress, and in the blind states also eyesYLevel.
     */
    private void drawCamera(Canvas canvas, RectF layout, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {

        // Calculate progress arc
        float progress = Easing.SmoothStep((float)misc.get("progress"));

        // Retrieve current state and debug information
        String state = (String)misc.get("state");
        Boolean debugInformation = (Boolean)misc.get("debug");

        // Get progress bar color
        int progressBarColor;
        progressBarColor = this.rm.getSetupColor("config", "", "color_progress_bar");
        if (text.equals("Warning")) {
            progressBarColor = this.rm.getSetupColor("config", "", "color_warning_message");
        }

        // Check final animation stage
        if (state.equals("UCLivenessMoveStabilizing") || state.equals("UCLivenessMoveStabilized") || state.equals("UCLivenessMoveDetecting")) {
            // After at least one move attempt the ring is forced full and coloured by the last
            // attempt: excellent colour on success, good colour otherwise.
            boolean last_result = (boolean)misc.get("liveness_move_last_result");
            int attempt = (int)misc.get("liveness_move_attempts");
            if (attempt > 0) {
                progress = 1;

                if (last_result) {
                    progressBarColor = this.rm.getSetupColor("config", "", "color_quality_excellent");
                } else {
                    progressBarColor = this.rm.getSetupColor("config", "", "color_quality_good");
                }

                if (state.equals("UCLivenessMoveDetecting")) {
                    // While detecting, that ring fades over the first 0.5 clock units: alpha 255
                    // at clock 0, 127 at 0.25 and 0 from 0.5 on; setColorAlpha multiplies any
                    // alpha the configured colour already carries.
                    progressBarColor = setColorAlpha(progressBarColor, (int)(255 * CLAMP01((0.5f - clock) * 2)));
                }
            }
        }

        // Draw progress arc
        if (progress > 0) {
            float strokeWidth = toPixels(rm.getFloat("config", "", "width_progress_bar"));
            // Radius is pulled in by half the stroke so the ring sits inside the circle edge; the
            // arc starts at -90 degrees (12 o'clock) and sweeps clockwise, so progress 0.25 ends
            // at 3 o'clock.
            float arcRadius = this.circleRadius - strokeWidth * 0.5f + 0.5f;
            RectF arcRect = new RectF(this.circleX - arcRadius, this.circleY - arcRadius, this.circleX + arcRadius, this.circleY + arcRadius);

            paint.setColor(progressBarColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawArc(arcRect, -90, 360 * progress, false, paint);
        }

        // Draw debug information
        if (debugInformation != null && debugInformation == true && (state.equals("UCLivenessMoveStabilizing") || state.equals("UCExtracting"))) {
            // Get eyes coordinates
            Point leftEye = (Point) misc.get("leftEye");
            Point rightEye = (Point) misc.get("rightEye");

            // Draw eyes points
            if (leftEye != null && rightEye != null) {
                // Debug marks appear only when misc carries debug true in the stabilizing or
                // extracting state; eye points are drawn at their coordinates as given, left red
                // and right green.
                this.paint.setStrokeWidth(toPixels(6));
                this.paint.setStrokeCap(Paint.Cap.ROUND);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setColor(Color.RED);

                canvas.drawPoint(leftEye.x, leftEye.y, this.paint);

                this.paint.setColor(Color.GREEN);

                canvas.drawPoint(rightEye.x, rightEye.y, this.paint);
            }

            // Calculate face region from the eyes
            Rect faceRegion = generateFaceRectFromEyes(leftEye, rightEye);

            // Draw face region
            if (faceRegion != null) {
                // generateFaceRectFromEyes returns null unless both eyes are present, so the
                // yellow box shows only with eye data.
                this.paint.setColor(Color.YELLOW);
                this.paint.setStrokeWidth(toPixels(2));
                this.paint.setStrokeCap(Paint.Cap.ROUND);
                this.paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(faceRegion, this.paint);
            }

            // Try to retrieve face pitch and yaw
            Float pitch = (Float) misc.get("facePitch");
            Float yaw = (Float) misc.get("faceYaw");

            if (pitch != null && yaw != null) {
                // Calculate vector limit
                float x1 = (float) Math.sin(Math.PI * pitch / 180.0f);
                // Each angle becomes an offset of radius times its sine: pitch moves the line end
                // vertically and yaw horizontally with its sign flipped, so pitch 30 and yaw 30
                // end the line half a radius down and half a radius left.
                float y1 = this.circleRadius * x1;

                float x2 = (float) Math.sin(-Math.PI * yaw / 180.0f);
                float y2 = this.circleRadius * x2;

                // Draw pitch and yaw line
                this.paint.setColor(Color.BLUE);
                this.paint.setStrokeWidth(toPixels(2));
                this.paint.setStrokeCap(Paint.Cap.ROUND);
                this.paint.setStyle(Paint.Style.STROKE);

                float centerX = this.circleX;
                float centerY = this.circleY;

                if (leftEye != null && rightEye != null) {
                    // Calculate line origin
                    float eyesPositionX = leftEye.x + rightEye.x;
                    float eyesPositionY = leftEye.y + rightEye.y;

                    centerX = eyesPositionX * 0.5f;
                    // With both eyes known the line starts at their midpoint lowered by half their
                    // horizontal distance; otherwise it starts at the circle centre.
                    centerY = eyesPositionY * 0.5f + (rightEye.x - leftEye.x) * 0.5f;
                }

                canvas.drawLine(centerX, centerY, centerX + y2, centerY + y1, this.paint);
            }
        }

        if (state.equals("UCWaitingEyeDetection") || state.equals("UCLivenessDetectionStep1") || state.equals("UCLivenessDetectionStep2") || state.equals("UCLivenessDetectionStep3")) {
            switch (state) {
                case "UCWaitingEyeDetection":

                    // Blinds start fully closed at alpha 1. Once clockEyeDetectionDetected is
                    // present they drop toward 0.8 over livenessStep3Time (0.075 gives 0.9);
                    // without it, from clock 1 they retract over livenessStep1Time, so 1.25 gives
                    // 0.5 and 1.5 onward gives 0. The detected branch wins even when clock is past
                    // 1.
                    float openEyesAlpha = 1;

                    if (misc.containsKey("clockEyeDetectionDetected")) {
                        // Retrieve face detected clock
                        float clockEyeDetection = (float)misc.get("clockEyeDetectionDetected");

                        // Close eyes on first 150 ms
                        float percentage = (clockEyeDetection / livenessStep3Time) * 0.2f;

                        // Clamp close eye percentage
                        if (percentage < 0) percentage = 0;
                        if (percentage > 0.2f) percentage = 0.2f;

                        // Add alpha delta to open eyes
                        openEyesAlpha -= percentage;
                    } else if (clock >= 1) {
                        // Calculate open eyes transition progress
                        float openEyesTransitionProgress = (1 / livenessStep1Time) * (clock - 1);

                        // Clamp open eyes transition progress
                        if (openEyesTransitionProgress < 0) openEyesTransitionProgress = 0;
                        if (openEyesTransitionProgress > 1) openEyesTransitionProgress = 1;

                        // Add alpha delta to open eyes
                        openEyesAlpha -= openEyesTransitionProgress;
                    }

                    int color = this.rm.getSetupColor("config", "", "color_shutter");
                    // eyesYLevel is unboxed here without a null check, so misc must hold it as a
                    // Float in every blind state.
                    this.drawBlind(canvas, layout, (float)misc.get("eyesYLevel"), openEyesAlpha, color, "");
                    break;

                case "UCLivenessDetectionStep1": {

                    // Calculate open eye timer percentage
                    float openEyesPercentage = Math.min(1, clock / livenessStep1Time);

                    // Calculate open eyes (cubic ease out)
                    float t = openEyesPercentage - 1;
                    // Cubic ease-out over livenessStep1Time: clock 0.25 gives t = -0.5 and
                    // openEyes 0.875, so the blinds stand at 0.7; from clock 0.5 they hold at 0.8.
                    float openEyes = t * t * t + 1;
                    this.drawBlind(canvas, layout, (float)misc.get("eyesYLevel"), 0.8f * openEyes, this.rm.getSetupColor("config", "", "color_shutter"), "");
                    break;
                }

                case "UCLivenessDetectionStep2":
                    // Step 2 holds the blinds at 0.8 and is the only state that passes a message,
                    // the translated blink prompt.
                    color = this.rm.getSetupColor("config", "", "color_shutter");

                    // Draw blind
                    this.drawBlind(canvas, layout, (float)misc.get("eyesYLevel"), 0.8f, color, this.rm.translate("message_blink"));
                    break;

                case "UCLivenessDetectionStep3":
                    // Calculate close eyes time percentage
                    float blindAlpha = Math.min(clock / livenessStep3Time * 0.2f, 0.2f);

                    // Step 3 closes the last 0.2 over livenessStep3Time: clock 0.075 gives 0.9,
                    // and from 0.15 the blinds stay at 1.
                    color = this.rm.getSetupColor("config", "", "color_shutter");

                    // Draw blind
                    this.drawBlind(canvas, layout, (float)misc.get("eyesYLevel"), 0.8f + blindAlpha, color, "");
                    break;
            }
        }
    }

    /**
     * Builds a face box from the eye pair: width is 2.4 times the horizontal eye distance, centred
     * on the eye midpoint, reaching 0.3 of that width above the eyes and 0.7 below. Eyes at (400,
     * 600) and (500, 600) give width 240 and the box (330, 528, 570, 768).
     */
    private Rect generateFaceRectFromEyes(Point leftEye, Point rightEye) {
        if (leftEye == null || rightEye == null) {
            return null;
        }

        int eyesWidth = (int)((rightEye.x - leftEye.x) * 2.4f);

        // Debug information
        float centerX = rightEye.x + leftEye.x >> 1;
        // Addition binds tighter than the shift, so each centre is the integer sum halved, rounded
        // toward negative infinity.
        float centerY = rightEye.y + leftEye.y >> 1;

        int left = (int) (centerX - eyesWidth * 0.5f);
        int top = (int) (centerY - eyesWidth * 0.3f);
        int right = (int) (centerX + eyesWidth * 0.5f);
        int bottom = (int) (centerY + eyesWidth * 0.7f);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Paints the screen colours in horizontal bands keyed to the circle: top, middle top over the
     * circle's height, middle bottom down to the bottom panel, and the bottom panel itself. On
     * camera screens a DIFFERENCE clip leaves the circle unpainted so the preview shows through.
     * With layoutNoLimits on API 23+ it also sets status-bar icon contrast and the navigation-bar
     * colour from the band colours on every call.
     */
    private void drawBackground(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {

        // Get view layout
        boolean mirror = false;

        // Mist is drawn before the bands, so wherever the bands reach they are painted over it.
        if (((String)misc.get("state")).equals("UCWaitingFaceStart")) {
            mirror = true;
        }

        // Draw mirror mist
        if (mirror && this.rm.isAttribute(screen, name, "mirror_mist_color")) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.rm.getSetupColor(screen, name, "mirror_mist_color"));
            canvas.drawRect(rect, this.paint);
        }

        // Get bottom height
        float _bottomPanelHeightStart = this.bottomPanelHeightStart;
        // Tutorial screens end their middle area at the shorter bottomPanelHeight; every other
        // screen uses bottomPanelHeightStart.
        float bottomHeight = screen.contains("Tutorial") ? this.bottomPanelHeight : _bottomPanelHeightStart;

        // Clip background to circle bounds
        boolean clipped = false;
        if (screen.equals("StartExtractor") || screen.equals("Extractor") || screen.equals("ScanQR") || screen.equals("LivenessMove")) {
            // Create region
            Path clipRegion = new Path();
            clipRegion.addCircle(this.circleX, this.circleY, this.circleRadius, Path.Direction.CW);

            // Clip canvas
            canvas.save();
            // DIFFERENCE keeps everything except the circle drawable; the restore at the end runs
            // only when this save happened, keeping save and restore paired.
            canvas.clipPath(clipRegion, Region.Op.DIFFERENCE);

            // Set canvas clipped flag
            clipped = true;
        }


        // Draw top
        int topColor = this.rm.getSetupColor(screen, name, "top");
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(topColor);
        // Bands that share an edge each extend one pixel into the next, so no uncovered seam is
        // left between them.
        canvas.drawRect(rect.left, rect.top, rect.right, this.circleY - this.circleRadius + 1, this.paint);


        if (this.layoutNoLimits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Change status bar color and icons
            Window window = ((Activity)this.context).getWindow();
            View decor = window.getDecorView();

            int light = decor.getSystemUiVisibility();

            // A dark top colour (intensity below 0.5) clears the light-status-bar flag for light
            // icons; a bright one sets it for dark icons.
            float topIntensity = this.colorIntensity(topColor);
            if (topIntensity < 0.5f) {
                decor.setSystemUiVisibility(light &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decor.setSystemUiVisibility(light |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        // Draw middle top
        int color = this.rm.getSetupColor(screen, name, "middle_top");
        this.paint.setColor(color);
        canvas.drawRect(rect.left, this.circleY - this.circleRadius, rect.right, this.circleY + this.circleRadius + 1, this.paint);

        // Draw middle bottom
        color = this.rm.getSetupColor(screen, name, "middle_bottom");
        this.paint.setColor(color);
        canvas.drawRect(rect.left, this.circleY + this.circleRadius, rect.right, this.bottom - bottomHeight + 1, this.paint);


        // Draw bottom
        int bottomColor = this.rm.getSetupColor(screen, name, "bottom");
        this.paint.setColor(bottomColor);
        canvas.drawRect(rect.left, this.bottom - bottomHeight, rect.right, this.height, this.paint);

        if (this.layoutNoLimits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same intensity test for the bottom band: dark bands get a black navigation bar,
            // bright ones white.
            float bottomIntensity = this.colorIntensity(bottomColor);
            if (bottomIntensity < 0.5f) {
                ((Activity)this.context).getWindow().setNavigationBarColor(Color.BLACK);
            } else {
                ((Activity)this.context).getWindow().setNavigationBarColor(Color.WHITE);
            }
        }

        // Draw pagination separator
        if (this.rm.isAttribute(screen, name, "pagination_separator")) {
            this.paint.setColor(this.rm.getSetupColor(screen, name, "pagination_separator"));
            // 1dp line directly above the bottom panel.
            canvas.drawRect(rect.left, this.bottom - bottomHeight - toPixels(1), rect.right, this.bottom - bottomHeight, this.paint);
        }

        // Draw mirror corner border
        if (this.rm.isAttribute(screen, name, "mirror_border_width") && this.rm.isAttribute(screen, name, "mirror_border_color")) {
            float borderWidth = toPixels(this.rm.getFloat(screen, name, "mirror_border_width"));
            int borderColor = this.rm.getSetupColor(screen, name, "mirror_border_color");

            // The stroke centre sits half a border width outside the circle, so the ring lies
            // wholly outside it and the DIFFERENCE clip does not cut it: radius 480 and width 6
            // put the stroke centre at 483, covering 480 to 486.
            if (borderWidth > 0) {
                // Calculate border radius
                float borderRadius = this.circleRadius + borderWidth / 2;

                // Create arc rect
                RectF r = new RectF(this.circleX - borderRadius, this.circleY - borderRadius, this.circleX + borderRadius, this.circleY + borderRadius);

                this.paint.setColor(borderColor);
                this.paint.setStrokeWidth(borderWidth);
                this.paint.setStyle(Paint.Style.STROKE);

                canvas.drawArc(r, 0, 360, false, this.paint);
            }
        }

        // Restore canvas clipping area
        if (clipped) canvas.restore();
    }

    /**
     * Picks a translation key from screen, element name and state; any combination not listed
     * returns an empty string, which drawTextCentered skips and measureTextHeight still measures
     * as one line.
     */
    private String getText(String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {
        String t = "";
        switch (screen) {
            case "StartExtractor":
                if (name.equals("text")) {
                    t = this.rm.translate("start_extractor_title");
                }
                break;
            case "ScanQR":
                String state = (String)misc.get("state");
                if (state.equals("UCQR") == true) {
                    if (name.equals("warning")) {
                        t =  this.rm.translate("qr_not_valid");
                    } else if (name.equals("text")) {
                        t =  this.rm.translate("qr_scan");
                    }
                }
                break;
            case "TutorialRegister1":
                // On tutorial screens any name other than tip receives the detail text, which is
                // how getLayout sizes tip_detail.
                if (name.equals("tip")) {
                    t =  this.rm.translate("registration_tips_title");
                } else {
                    t =  this.rm.translate("registration_tips_detail");
                }
                break;
            case "TutorialRegister2":
                if (name.equals("tip")) {
                    t =  this.rm.translate("face_movement_tips_title");
                } else {
                    t =  this.rm.translate("face_movement_tips_detail");
                }
                break;
            case "TutorialMove1":
                if (name.equals("tip")) {
                    t =  this.rm.translate("tutorialMove1_tip");
                } else {
                    t =  this.rm.translate("tutorialMove1_tip_detail");
                }
                break;
            case "TutorialMove2":
                if (name.equals("tip")) {
                    t =  this.rm.translate("tutorialMove2_tip");
                } else {
                    t =  this.rm.translate("tutorialMove2_tip_detail");
                }
                break;
            case "TutorialMove3":
                if (name.equals("tip")) {
                    t =  this.rm.translate("tutorialMove3_tip");
                } else {
                    t =  this.rm.translate("tutorialMove3_tip_detail");
                }
                break;
            case "TutorialBlink1":
                if (name.equals("tip")) {
                    t =  this.rm.translate("tutorial1_tip");
                } else {
                    t =  this.rm.translate("tutorial1_tip_detail");
                }
                break;
            case "TutorialBlink2":
                if (name.equals("tip")) {
                    t =  this.rm.translate("tutorial2_tip");
                } else {
                    t =  this.rm.translate("tutorial2_tip_detail");
                }
                break;
            case "TutorialBlink3":
                if (name.equals("tip")) {
                    t =  this.rm.translate("tutorial3_tip");
                } else {
                    t =  this.rm.translate("tutorial3_tip_detail");
                }
                break;
            case "LivenessMove":
                state = (String)misc.get("state");
                if ((state.equals("UCLivenessMoveStabilizing") || state.equals("UCLivenessMoveStabilized"))) {
                    if (name.equals("warning")) {
                        t =  this.rm.translate("error_message_face");
                    } else if (name.equals("liveness_move_text")) {
                        Integer status = (Integer)misc.get("faceStabilizedStatus");
                        String message = this.getTextFromFaceStabilizedStatus(status);
                        t =  this.rm.translate(message);
                    }
                } else if (state.equals("UCLivenessMoveDetecting")) {
                    if (name.equals("liveness_move_text")) {
                        // Direction is a float compared exactly: 0 up, 90 left, 180 down, and any
                        // other value right.
                        float direction = (float)misc.get("liveness_move_direction");
                        if (direction == 0) {
                            t =  this.rm.translate("liveness_move_tip_up");
                        } else if (direction == 90) {
                            t =  this.rm.translate("liveness_move_tip_left");
                        } else if (direction == 180) {
                            t =  this.rm.translate("liveness_move_tip_down");
                        } else {
                            t =  this.rm.translate("liveness_move_tip_right");
                        }
                    }
                }
                break;
            case "Extractor":
                if (name.equals("warning")) {
                    t =  this.rm.translate("error_message_face");
                } else if (name.equals("text")) {
                    t =  this.rm.translate("extracting_title");
                }
                break;
            case "Results":
                if (name.equals("tip")) {
                    // Thresholds 1 and 0.333 apply to the mapped score, not the raw value: raw
                    // 0.45 maps to 0.325, just under good, so it reads as low.
                    float score = this.getGraphicalScore((float)misc.get("progress"));
                    if (score >= 1) {
                        // Excellent
                        t = this.rm.translate("results_message_excellent");
                    } else if (score >= 0.333f) {
                        // Good
                        t = this.rm.translate("results_message_good");
                    } else {
                        // Low
                        t = this.rm.translate("results_message_low");
                    }
                }
                break;
        }

        return t;
    }

    /**
     * Turns a numeric stabilization status into a translation key by array index, so entry order
     * must match the status codes. Null, negative or indexes past the 18 entries fall back to the
     * bare key; status 3, for instance, yields liveness_move_stabilizing_not_stabilized_too_far.
     */
    private String getTextFromFaceStabilizedStatus(Integer status) {
        if (status == null) return "liveness_move_stabilizing";

        String[] faceStabilizedStatusDescription = {
                "none",
                "ok",
                "not_stabilized",
                "not_stabilized_too_far",
                "not_stabilized_sun_glasses",
                "not_stabilized_too_close",
                "not_stabilized_too_movement",
                "not_stabilized_low_performance",
                "not_stabilized_no_frontal",
                "not_stabilized_no_frontal_too_left",
                "not_stabilized_no_frontal_too_right",
                "not_stabilized_no_frontal_too_down",
                "not_stabilized_no_frontal_too_up",
                "not_stabilized_no_color",
                "not_stabilized_low_quality",
                "not_stabilized_low_face_quality",
                "not_stabilized_low_pattern_quality",
                "ok_glasses",
        };

        if (status < 0 || status >= faceStabilizedStatusDescription.length) {
            return "liveness_move_stabilizing";
        }

        return "liveness_move_stabilizing_" + faceStabilizedStatusDescription[status];
    }

    /**
     * Seven dots spaced at sevenths of a turn behind a head that advances half a turn per clock
     * unit, on a circle shrunk by one dot size so the largest dot stays inside rect. Sizes shrink
     * by (1 - p²): 12dp for the first dot and about 3.2dp for the seventh, where p = 6/7.
     */
    private void drawWaiting(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {
        // Set paint color
        int color = this.rm.getSetupColor(screen, name, "color");

        // Set dot size
        float textSize = toPixels(12);

        // Set waiting circle radius
        float circleRadius = (rect.width() - textSize) / 2;

        // Configure dots
        int numDots = 7;

        // Draw dots rotating on the circle
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setColor(color);

        for (int i = 0; i < numDots; i++) {
            float position = i / (float)numDots;
            double angle = (float)(-position * 2.0 * Math.PI + (float)Math.PI * clock);
            float x = (float)(Math.cos(angle) * circleRadius);
            float y = (float)(Math.sin(angle) * circleRadius);
            this.paint.setStrokeWidth((1 - position * position) * textSize);
            canvas.drawPoint(x + rect.centerX(), y + rect.centerY(), this.paint);
        }
    }

    /**
     * Node type TEXT_ID draws translated text centred in rect; any other type draws the content
     * bitmap at its own size, centred, and nothing when the image is missing.
     */
    private void drawTitle(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {
        // Check type
        String type = this.rm.getNodeType(screen, name);
        if (type.equals("TEXT_ID")) {
            String id = this.rm.getTextId(screen, name, "content");

            // Get text font and color
            int color = this.rm.getSetupColor(screen, name, "color");
            String t = this.rm.translate(id);
            float fontSize = this.rm.getFloat(screen, name, "font_size");
            Typeface font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));

            // Draw text
            drawTextCentered(canvas, t, rect.centerX(), rect.centerY(), fontSize, fontSize * 1.3f, color, font);
        } else {
            String id = this.rm.getResourceId(screen, name, "content");

            Bitmap content = this.rm.getImage(id);

            if (content == null) {
                return;
            }

            canvas.drawBitmap(content,  Math.round(rect.centerX() - content.getWidth() / 2f), Math.round(rect.centerY() - content.getHeight() / 2f), null);
        }
    }

    /**
     * Draws getText's string centred in rect, with 1.3 times the font size between baselines.
     */
    private void drawText(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {
        float fontSize = this.rm.getFloat(screen, name, "font_size");
        int color = this.rm.getSetupColor(screen, name, "color");
        Typeface font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));

        // Get text value
        String t = this.getText(screen, name, value, clock, text, misc);

        // Draw text
        this.drawTextCentered(canvas, t, rect.centerX(), rect.centerY(), fontSize, fontSize * 1.3f, color, font);
    }

    /**
     * Paints the body in one of three styles chosen by the type attribute, SHADOW when absent and
     * the shadow look for any unlisted value, then the label or icon aligned inside with 16dp
     * padding. The decorator colour defaults to the background colour, so a button without one
     * shows a single colour.
     */
    private void drawButton(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {
        int color = this.rm.getSetupColor(screen, name, "foreground");
        int buttonColor = this.rm.getSetupColor(screen, name, "background");
        int buttonDecorator = buttonColor;
        if (this.rm.isAttribute(screen, name, "decorator")) {
            buttonDecorator = this.rm.getSetupColor(screen, name, "decorator");
        }
        int align = this.rm.getAlign(screen, name, "align");

        String nodeType = this.rm.getNodeType(screen, name);

        // Draw template
        float shadowHeight = toPixels(4);

        String keyType = this.rm.getString(screen, name, "type");
        if (keyType == null) keyType = "SHADOW";
        String keyRadius = this.rm.getString(screen, name, "radius");
        // Radius defaults to 4dp; a configured radius is clamped to half the shorter side, so
        // 100dp on a 120 px tall button at density 3 becomes 60 px, a full pill shape.
        float borderRadius = shadowHeight;
        if (keyRadius != null) {
            borderRadius = toPixels(Float.parseFloat(keyRadius));
            float maxRadius = Math.min(rect.width(), rect.height()) / 2;
            borderRadius = Math.min(borderRadius, maxRadius);
        }

        switch (keyType) {
            case "HORIZONTAL_GRADIENT":
            case "VERTICAL_GRADIENT":
                // Draw button gradient
                LinearGradient gradient;
                float x1 = rect.left;
                float y1 = rect.top;
                float x2;
                float y2;
                // VERTICAL_GRADIENT runs from the left edge to the right edge and
                // HORIZONTAL_GRADIENT from top to bottom, decorator colour first and background
                // colour last.
                if (keyType.equals("VERTICAL_GRADIENT")) {
                    x2 = rect.right;
                    y2 = rect.top;
                } else {
                    x2 = rect.left;
                    y2 = rect.bottom;
                }

                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setAlpha(255);
                gradient = new LinearGradient(x1, y1, x2, y2, buttonDecorator, buttonColor, Shader.TileMode.CLAMP);
                this.paint.setShader(gradient);
                canvas.drawRoundRect(rect, borderRadius, borderRadius, this.paint);
                // The shader is cleared because paint is shared; left in place it would tint every
                // later fill.
                this.paint.setShader(null);
                break;
            case "FLAT_WITH_BORDER":
                float strokeWidth = toPixels(1);

                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(buttonColor);
                canvas.drawRoundRect(rect, borderRadius, borderRadius, this.paint);

                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(strokeWidth);
                this.paint.setColor(buttonDecorator);
                canvas.drawRoundRect(rect, borderRadius, borderRadius, this.paint);

                // Style is returned to FILL so later users of the shared paint are not left in
                // stroke mode.
                this.paint.setStyle(Paint.Style.FILL);
                break;
            default:
                shadowHeight = toPixels(4);

                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(buttonDecorator);
                // The decorator body starts shadowHeight lower and the main body covers its upper
                // part, leaving a 4dp decorator strip along the bottom edge.
                canvas.drawRoundRect(new RectF(rect.left, rect.top + shadowHeight, rect.right, rect.bottom), borderRadius, borderRadius, this.paint);

                this.paint.setColor(buttonColor);
                canvas.drawRoundRect(new RectF(rect.left, rect.top, rect.right, rect.bottom - shadowHeight), borderRadius, borderRadius, this.paint);
                break;
        }

        float buttonPadding = toPixels(16);

        if (nodeType.equals("TEXT_ID")) {
            String id = this.rm.getTextId(screen, name, "content");

            String t = this.rm.translate(id);
            float fontSize = this.rm.getFloat(screen, name, "font_size");
            Typeface font = this.rm.getFont(this.rm.getResourceId(screen, name, "font"));
            // Width is needed only for start and end alignment, to turn an edge position into the
            // centre drawTextCentered expects.
            RectF textRect = this.measureText(t, fontSize, font);
            if (align == 3) {
                // Draw text start aligned
                this.drawTextCentered(canvas, t, rect.left + buttonPadding + textRect.width() / 2, rect.centerY(), fontSize, fontSize * 1.3f, color, font);
            } else if (align == 5) {
                // Draw text end aligned
                this.drawTextCentered(canvas, t, rect.right - buttonPadding - textRect.width() / 2, rect.centerY(), fontSize, fontSize * 1.3f, color, font);
            } else {
                // Draw text center aligned
                this.drawTextCentered(canvas, t, rect.centerX(), rect.centerY(), fontSize, fontSize * 1.3f, color, font);
            }
        } else {
            String id = this.rm.getResourceId(screen, name, "content");

            // Get image
            Bitmap content = this.rm.getImage(id);

            if (content == null) {
                return;
            }

            if (align == 3) {
                // Draw image start aligned
                canvas.drawBitmap(content,  Math.round(rect.left + buttonPadding), Math.round(rect.centerY() - content.getHeight() / 2f), null);
            } else if (align == 5) {
                // Draw image end aligned
                canvas.drawBitmap(content,  Math.round(rect.right - buttonPadding - content.getWidth()), Math.round(rect.centerY() - content.getHeight() / 2f), null);
            } else {
                // Draw image center aligned
                canvas.drawBitmap(content,  Math.round(rect.centerX() - content.getWidth() / 2f), Math.round(rect.centerY() - content.getHeight() / 2f), null);
            }
        }
    }

    /**
     * Draws the bitmap at its own size centred on rect, so rect supplies only a centre; a missing
     * image draws nothing.
     */
    private void drawButtonImage(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {

        // Get image resource
        String id = this.rm.getResourceId(screen, name, "value");

        // Get image
        Bitmap image = this.rm.getImage(id);

        // Draw image
        if (image != null) {
            canvas.drawBitmap(image,  Math.round(rect.centerX() - image.getWidth() / 2f), Math.round(rect.centerY() - image.getHeight() / 2f), null);
        }
    }

    /**
     * Same centring as drawButtonImage: no scaling to rect, and nothing drawn when the image is
     * missing.
     */
    private void drawImage(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {

        // Get image resource
        String id = this.rm.getResourceId(screen, name, "value");

        // Get image
        Bitmap image = this.rm.getImage(id);

        // Draw image
        if (image != null) {
            canvas.drawBitmap(image,  Math.round(rect.centerX() - image.getWidth() / 2f), Math.round(rect.centerY() - image.getHeight() / 2f), null);
        }
    }

    /**
     * Clips to the circle inscribed in rect and stretches the player's current frame to fill rect;
     * with no frame yet only the clip is set and restored. misc has to hold the player under
     * "player".
     */
    private void drawVideo(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {

        // Create circular path
        Path circle = new Path();
        circle.addCircle(rect.centerX(), rect.centerY(), rect.width()/2, Path.Direction.CW);

        // Save current matrix and set clipping area
        canvas.save();
        canvas.clipPath(circle, Region.Op.INTERSECT);

        // Get video player
        FPhiSurface surface = (FPhiSurface)misc.get("player");
        Bitmap bitmap = surface.getBitmap();

        // Draw video frame
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, null);
        }

        // Restore matrix
        canvas.restore();
    }

    /**
     * Plays a numbered image sequence rotated by the move direction. Nothing is drawn for the
     * first 0.25 clock units; after that the sequence runs over 1.5 units and holds its last
     * frame. Clock 1.0 gives progress 0.5; with start "000" and end "059" that is round(29.5) =
     * 30, padded to 030, so the id is the name, 030, a dot and the extension.
     */
    private void drawAnimation(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {
        clock -= 0.25f;
        if (clock < 0) return;

        clock = CLAMP01(clock / 1.5f);

        float angle = (float)misc.get("liveness_move_direction");

        this.livenessAnimationRotationMatrix.reset();
        // Rotates by the negated direction around rect's centre; setMatrix replaces the canvas
        // matrix while the frame is drawn, and restore brings back the saved one.
        this.livenessAnimationRotationMatrix.preRotate(-angle, rect.centerX(), rect.centerY());

        canvas.save();
        canvas.setMatrix(this.livenessAnimationRotationMatrix);

        // Get animation parameters
        String animationName = this.rm.getString(screen, name, "name");
        String animationExt = this.rm.getString(screen, name, "ext");
        String animationStart = this.rm.getString(screen, name, "start");
        String animationEnd = this.rm.getString(screen, name, "end");

        // Padding width is the character length of the start string, so frame numbers are
        // zero-filled to that many digits.
        int resourceCount = animationStart.length();
        int start = Integer.parseInt(animationStart);
        int end = Integer.parseInt(animationEnd);
        int animationFrame = Math.round(LERP(start, end, clock));
        String animationFrameFormatted = String.format(Locale.ENGLISH, "%0"+resourceCount+"d", animationFrame);

        // Get image resource ID
        String id = animationName + animationFrameFormatted + "." + animationExt;

        // Get frame image
        Bitmap frame = this.rm.getImage(id, false, false);

        // Draw image
        if (frame != null) {
            canvas.drawBitmap(frame, null, rect, null);
        }

        canvas.restore();
    }

    /**
     * Covers rect with the target colour at an alpha set by QR state: opaque while switching
     * cameras, following qr_detected (capped at 1, ignored when negative) while scanning, and
     * fading from 1 to 0 over one clock unit after the switch. Any other state gives alpha 0, an
     * invisible rectangle.
     */
    private void drawFade(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {
        int color = this.rm.getSetupColor(screen, name, "target_color");
        float alpha = 0;

        String state = (String)misc.get("state");
        switch (state) {
            case "UCQRChangeCamera":
                alpha = 1;
                break;
            case "UCQR":
                if (misc.containsKey("qr_detected")) {
                    float qrDetected = (float) misc.get("qr_detected");
                    if (qrDetected >= 0) {
                        float detected = qrDetected;
                        if (detected > 1) detected = 1;
                        alpha = detected;
                    }
                }
                break;
            case "UCQRCameraChanged":
                alpha = Math.max(0, 1 - clock);
                break;
        }

        // Alpha multiplies the configured colour's own alpha rather than replacing it.
        color = setColorAlpha(color, (int)(255 * alpha));

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(color);
        canvas.drawRect(rect, this.paint);
    }

    /**
     * Fills the circle inscribed in rect with background_color, then animates a score arc and
     * draws two text lines, the verdict above centre and the quality message below, both in the
     * score colour.
     */
    private void drawResults(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {

        // Create circular path
        Path circle = new Path();
        circle.addCircle(rect.centerX(), rect.centerY(), rect.width()/2, Path.Direction.CW);

        // Save current matrix and set clipping area
        canvas.save();
        canvas.clipPath(circle, Region.Op.INTERSECT);

        // Draw background
        int backgroundColor = this.rm.getSetupColor(screen, name, "background_color");
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(backgroundColor);
        canvas.drawRect(rect, this.paint);

        // Restore matrix
        canvas.restore();

        // Calculate progess bar
        float progress = this.getGraphicalScore((float)misc.get("progress"));
        // The animation lengthens with score: 1 + 1.5 * score clock units. Score 0.5 takes 1.75
        // units and ends at a 180 degree arc; score 1 takes 2.5 units and closes the ring. The two
        // eases are applied in sequence to shape the timing.
        float progressPercentage = Math.min(clock / (1 + progress * 1.5f), 1);
        progressPercentage = Easing.OutQuad(progressPercentage);
        progressPercentage = Easing.InOutQuad(progressPercentage);

        // Get result color
        int color;
        if (progress >= SCORE_THRESHOLD_COLOR_EXCELLENT) {
            color = this.rm.getSetupColor("config", "", "color_quality_excellent");
        } else if (progress >= SCORE_THRESHOLD_COLOR_GOOD){
            color = this.rm.getSetupColor("config", "", "color_quality_good");
        } else {
            color = this.rm.getSetupColor("config", "", "color_quality_low");
        }

        // Draw progress arc
        if (progressPercentage > 0) {
            float strokeWidth = toPixels(rm.getFloat("config", "", "width_progress_bar"));
            float r = this.circleRadius - strokeWidth * 0.5f + 0.5f;
            RectF arcRect = new RectF(this.circleX - r, this.circleY - r, this.circleX + r, this.circleY + r);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawArc(arcRect, -90, progressPercentage * 360 * progress, false, paint);
        }

        // Get result text
        String t;

        // The verdict needs score 1, reached for raw inputs from 0.9, while the excellent colour
        // starts at 0.66, so a 0.7 score is drawn in the excellent colour with the good verdict.
        if (progress >= SCORE_THRESHOLD_TEXT_EXCELLENT) {
            t = this.rm.translate("results_quality_excellent");
        } else if (progress >= SCORE_THRESHOLD_TEXT_GOOD){
            t = this.rm.translate("results_quality_good");
        } else {
            t = this.rm.translate("results_quality_low");
        }

        float padding = toPixels(4);

        // Draw result
        float fontSize = this.rm.getFloat(screen, name, "fontResult_size");
        Typeface font = this.rm.getFont(this.rm.getResourceId(screen, name, "fontResult"));
        RectF textRect = this.measureText(t, fontSize, font);
        // Each line is shifted from the centre by half its own measured height plus 2dp, leaving a
        // 4dp gap between the two lines.
        this.drawTextCentered(canvas, t, rect.centerX(), rect.centerY() - (textRect.height() / 2 + padding / 2), fontSize, fontSize * 1.3f, color, font);

        // Draw result details
        t = this.rm.translate("results_quality_message");

        // Draw result
        fontSize = this.rm.getFloat(screen, name, "fontQuality_size");
        font = this.rm.getFont(this.rm.getResourceId(screen, name, "fontQuality"));
        textRect = this.measureText(t, fontSize, font);
        this.drawTextCentered(canvas, t, rect.centerX(), rect.centerY() + (textRect.height() / 2 + padding / 2), fontSize, fontSize * 1.3f, color, font);
    }

    /**
     * Draws steps indicators evenly spaced and centred on rect's centre, image_on for the 1-based
     * page and image_off for the rest. With 3 steps and 30 px separation they sit at -30, 0 and
     * +30 px; a page outside 1..steps shows all dots off, steps of 0 or less draws nothing, and
     * either image missing also draws nothing.
     */
    private void drawPagination(Canvas canvas, RectF rect, String screen, String name, float value, float clock, String text, HashMap<String, Object> misc) {

        // Get pagination images
        Bitmap rSelected = this.rm.getImage(this.rm.getResourceId(screen, name, "image_on"));
        Bitmap rNormal = this.rm.getImage(this.rm.getResourceId(screen, name, "image_off"));
        if (rSelected == null || rNormal == null) return;

        // Get default values
        int steps = (int)this.rm.getFloat(screen, name, "steps");
        if (steps <= 0) return;
        int step = (int)this.rm.getFloat(screen, name, "page");
        float separation = toPixels(this.rm.getFloat(screen, name, "separation"));

        // Draw pagination
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        float x = centerX - (steps - 1) * separation / 2;
        Bitmap r;

        for (int i=1; i<steps+1; i++) {

            if (i == step) {
                r = rSelected;
            } else {
                r = rNormal;
            }

            canvas.drawBitmap(r,  Math.round(x - r.getWidth() / 2f), Math.round(centerY - r.getHeight() / 2f), null);

            x+= separation;
        }
    }

    /**
     * Centres a possibly multi-line block on (x, y), each line centred on x. Block height is
     * |ascent| + (lines - 1) * separation + descent, and the first baseline sits at y minus half
     * that plus |ascent|. size and separation are dp converted here, separation being the
     * baseline-to-baseline step; a null font keeps whatever typeface textPaint last had.
     */
    private void drawTextCentered(Canvas canvas, String text, float x, float y, float size, float separation, int color, Typeface font) {

        // Check if there's anything to draw
        if (text == null) return;
        if (text.equals("")) return;

        // Apply font
        if (font != null) {
            this.textPaint.setTypeface(font);
        }

        // Convert to pixels
        float textSizePixels = toPixels(size);
        float separationPixels = toPixels(separation);

        // Set text parameters
        this.textPaint.setTextSize(textSizePixels);
        this.textPaint.setColor(color);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setStrokeWidth(0);

        // Split text in lines t multiple draw
        String[] lines = text.split("\n");

        // Get text drawn height
        float textHeight = Math.abs(this.textPaint.ascent()) + (lines.length - 1) * separationPixels + this.textPaint.descent();

        // Translate y vertical coordinate to first line
        y = y - textHeight / 2;
        y = y + Math.abs(this.textPaint.ascent());

        for (String line : lines) {

            // Calculate line width
            float lineWidth = this.textPaint.measureText(line);

            // Calculate line x coordinate
            float x_line = x - lineWidth / 2;

            // Draw text
            canvas.drawText(line, x_line, y, this.textPaint);

            // Translate next line separation
            y += separationPixels;
        }
    }

    /**
     * Uses the same 1.3 line step as the painters, so rectangles sized with it match the drawn
     * text.
     */
    private float measureTextHeight(String text, float size, Typeface font) {
        return this.measureTextHeight(text, size, size * 1.3f, font);
    }

    private float measureTextHeight(String text, float size, float separation, Typeface font) {
        // A null font yields height 0 without touching textPaint.
        if (font == null) return 0;

        // Convert to pixels
        float textSizePixels = toPixels(size);
        float separationPixels = toPixels(separation);

        // Set text parameters
        this.textPaint.setTypeface(font);
        this.textPaint.setTextSize(textSizePixels);

        // Split text in lines t multiple draw
        String[] lines = text.split("\n");

        // Get text drawn height
        float textHeight = Math.abs(this.textPaint.ascent()) + (lines.length - 1) * separationPixels + this.textPaint.descent();

        // Return text height
        return textHeight;
    }

    private RectF measureText(String text, float size, Typeface font) {
        return this.measureText(text, size, size * 1.3f, font);
    }

    /**
     * Width is the widest line and height follows the drawing formula; a null font returns an
     * empty rect at the origin.
     */
    private RectF measureText(String text, float size, float separation, Typeface font) {
        RectF sizes = new RectF();

        if (font == null) return sizes;

        // Get real values
        float textSizePixels = toPixels(size);
        float separationPixels = toPixels(separation);

        // Set paint params
        this.textPaint.setTypeface(font);
        this.textPaint.setTextSize(textSizePixels);

        // Split text in lines t multiple draw
        String[] lines = text.split("\n");

        // Calculate text width
        float textWidth = 0;
        for (String line : lines) {

            // Calculate line width
            float lineWidth = this.textPaint.measureText(line);
            textWidth = Math.max(textWidth, lineWidth);
        }

        // Get text drawn height
        float textHeight = Math.abs(this.textPaint.ascent()) + (lines.length - 1) * separationPixels + this.textPaint.descent();

        // Return text sizes
        sizes.left = 0;
        sizes.top = 0;
        sizes.right = textWidth;
        sizes.bottom = textHeight;

        return sizes;
    }

    /**
     * Keeps x within 0 to 1, used for fade alphas and animation progress.
     */
    private static float CLAMP01(float x) {
        return CLAMP(0, x, 1);
    }

    /**
     * Holds when a <= b: any x below a returns a, any x above b returns b.
     */
    private static float CLAMP(float a, float x, float b) {
        return Math.min(Math.max(a, x), b);
    }

    private static float REMAP(float x, float a, float b, float c, float d) {
        return LERP(c, d, UNLERP(x, a, b));
    }

    private static float STEP(float a, float x, float b) {
        return CLAMP01((x - a) / (b - a));
    }

    /**
     * Maps a raw score for display: scale so 0.9 becomes 1, square it, then lift to 0.1 + 0.9 p²,
     * capped at 1. Input 0 gives 0.1, 0.45 gives 0.325, and 0.9 or more gives 1.
     */
    protected float getGraphicalScore(float value) {
        float progress = value * 100 / 90f;
        float progressCurve = (progress * progress) * 0.9f + 0.1f;
        if (progressCurve > 1) progressCurve = 1;
        return progressCurve;
    }

    // Convert dp to pixels
    private float toPixels(float dp) {
        // Rounds to whole pixels: 20dp at density 2.75 becomes 55.
        return Math.round(dp * this.density);
    }

    private float colorIntensity(int color) {
        // Only the red, green and blue bytes count; the alpha byte is ignored, so white gives 1
        // and black 0.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // Luma weights (0.299, 0.587, 0.114) scaled to the 0..1 range
        return red * 0.001172549f + green * 0.0023019607f + blue * 0.00044705882f;
    }

    /**
     * t is not clamped here; drawAnimation clamps it before calling.
     */
    private static float LERP(float a, float b, float t) {
        return (1 - t) * a + t * b;
    }

    private static float UNLERP(float x, float a, float b) {
        return (x - a) / (b - a);
    }

    /**
     * Scales the colour's existing alpha by alpha/255 and keeps RGB. alpha + (alpha >> 7) maps 255
     * to 256, so 255 leaves the alpha unchanged; for an opaque colour and alpha 128, (129 * 255)
     * >> 8 = 128.
     */
    private static int setColorAlpha(int color, int alpha) {
        return (alpha + (alpha >> 7)) * (color >>> 24) >> 8 << 24 | (color & 0x00FFFFFF);
    }
}
