/*
 * Draws one tutorial step over a playing video, an overlay animated by the current video time plus
 * a finish button. On every frame the overlay reads the video time and turns it into an opacity
 * for the face-circle veil, an optional blink prompt, the fade-in of a tick image and the fade-in
 * of a progress badge labelled "3". Below the face area it paints a translucent panel with two
 * text lines. The button and the overlay share the same parent layout, and a tap on the button
 * calls raiseOnNext.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TUTLivenessStep4Fragment extends FPhiUCTutorialVideoBase implements View.OnClickListener {
    Button buttonNext;

    public TUTLivenessStep4Fragment(Context context, Uri uri) {
        super(context, uri);

        // The overlay is added before the button, so the button sits above it in drawing order and
        // gets the touches.
        CustomLayer customLayer = new CustomLayer(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addView(customLayer,lp);

        buttonNext = new Button(context);
        // The text is looked up by resource name in the host app's package at runtime, so a string
        // named fphiuc_finish must exist there.
        buttonNext.setText(getResources().getString(getResources().getIdentifier("fphiuc_finish", "string", getContext().getPackageName())));
        buttonNext.setBackgroundColor(BLUE_ZALDEDOR);
        buttonNext.setTextColor(Color.WHITE);
        buttonNext.setOnClickListener(this);

        // The button is 120 by 40 dp, and its margin keeps it 15 dp above the bottom edge.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
                getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(width,height);
        lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lparam.addRule(RelativeLayout.CENTER_IN_PARENT);
        int margenBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        lparam.bottomMargin = margenBottom;
        this.addView(buttonNext,lparam);
    }

    @Override
    public void onClick(View v) {
        this.raiseOnNext();
    }

    /**
     * The layer is an inner class so that onDraw can read the outer view's video time, video rect
     * and drawing helpers.
     */
    private class CustomLayer extends View {
        Paint p;
        Drawable imageTick;
        public CustomLayer(Context context) {
            super(context);
            // The layer is made non-clickable so it does not take the touches meant for the views
            // under it.
            this.setClickable(false);

            p = new Paint();
            // The tick image is loaded once here and reused on every frame.
            imageTick = ResourcesCompat.getDrawable(context.getResources(),context.getResources().getIdentifier("fphiuc_tickbutton", "drawable", context.getPackageName()),null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float opaque = 0.75f;
            float percentBlind = 0;
            float opaque2 = 0f;
            String text = "";

            float val2 = 0.45f;
            float val3 = 0.95f;
            float val4 = 1.0f;
            float val5 = 2.5f;
            float val6 = 2.75f;
            float val7 = 2.95f;

            float videoTime = (float)getCurrentVideoTime();
            float percent = videoTime;
            // The time is capped at 1 and then halved, so percent runs from 0 to 0.5. Later it is
            // doubled into an alpha, for example a time of 0.4 gives 255 * 0.2 * 2 = 102.
            if (percent > 1f) {
                percent = 1f;
            }
            percent *= 0.5;

            // The time is split into phases: before 0.45 there is no veil; up to 0.95 it ramps to
            // 0.75 (a time of 0.7 gives 0.75 * 0.25 / 0.5 = 0.375); until 2.5 it holds; until 2.75
            // it ramps to 1; after that the tick fades in.
            if (videoTime < val2) {
                percentBlind = 0;
            }
            else {
                if ( (videoTime - val2) < (val3 - val2) ) {
                    percentBlind = opaque * (videoTime - val2) / (val3 - val2);
                }
                else {
                    // The blink prompt is set only while the veil holds at 0.75. In every other
                    // phase the text stays empty.
                    if ( (videoTime - val3) < (val5 - val3) ) {
                        percentBlind = opaque;
                        text = getResources().getString(getResources().getIdentifier("fphiuc_blink", "string", getContext().getPackageName()));
                    }
                    else {
                        if ( (videoTime - val5) < (val6 - val5) ) {
                            percentBlind = opaque + (1-opaque) * (videoTime - val5) / (val6 - val5);
                        }
                        else {
                            // Between 2.75 and 2.95 the tick opacity rises linearly, for example a
                            // time of 2.85 gives 0.1 / 0.2 = 0.5, which is alpha 127.
                            if ( (videoTime - val6) < (val7 - val6) ) {
                                percentBlind = val4;
                                opaque2 = (videoTime - val6) / (val7 - val6);
                            }
                            else {
                                percentBlind = val4;
                                opaque2 = 1.0f;
                            }
                        }
                    }
                }
            }
            // Area 1: Face circle
            Rect r = new Rect(0,0,canvas.getWidth(),(int)(canvas.getHeight() * 0.73f));
            // The face area covers the top 73% of the canvas, the same line where the text panel
            // below begins.
            drawCircleFaceMethod3(canvas,r, 0.0f,BLUE_ZALDEDOR, 0xB2FFFFFF, percentBlind, 0x8014A3C7, text);
            // Area 1.2: Check Area
            int heightFaceArea = canvas.getHeight();
            // The radius comes from the full canvas height and is capped so the diameter stays
            // within 90% of the width.
            float radius = (float)(heightFaceArea * 0.495f) / 2;
            PointF center = new PointF((float)canvas.getWidth()/2,(float)(canvas.getHeight()*0.427f));
            if ((2*radius) > (canvas.getWidth()*0.9f)) {
                radius = canvas.getWidth() * 0.45f;
            }

            int widthCheck = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                    getResources().getDisplayMetrics());
            // An 80 dp square is centred at 42.7% of the canvas height to hold the tick.
            Rect rectCheckMark = new Rect((int)(center.x - widthCheck/2), (int)(center.y - widthCheck/2.0f), (int)(center.x - widthCheck/2 + widthCheck),
                    (int)(center.y - widthCheck/2 + widthCheck));

            canvas.save();
            Rect inRect = new Rect(0,0,imageTick.getIntrinsicWidth(),imageTick.getIntrinsicHeight());
            Rect destRect = getInnerRect(rectCheckMark,inRect);
            // The cast requires the tick drawable to be a BitmapDrawable, or it throws
            // ClassCastException.
            Bitmap bitmap = ((BitmapDrawable)imageTick).getBitmap();
            // The alpha set here applies only to the tick, because the setColor call below
            // replaces it with the panel colour's own alpha.
            p.setAlpha((int)(255 *opaque2));
            canvas.drawBitmap(bitmap,inRect,destRect,p);
            canvas.restore();

            // Area 2: Text Area
            p.setColor(0xB2FFFFFF);
            p.setStyle(Paint.Style.FILL);
            // The panel starts 2 px above the 73% line so that no gap is left under the face area.
            canvas.drawRect(0,(canvas.getHeight()*0.73f) - 2,canvas.getWidth(),canvas.getHeight(),p);

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(0xFF000000);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Text sizes here and below are raw pixels, not dp, so they look different on
            // different screen densities.
            textPaint.setTextSize(38);
            text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step3", "string", getContext().getPackageName()));
            StaticLayout sl = new StaticLayout(text,textPaint,canvas.getWidth(),Layout.Alignment.ALIGN_CENTER,1,1,false);
            canvas.save();
            canvas.translate(0,canvas.getHeight()*0.75f);
            sl.draw(canvas);
            canvas.restore();

            TextPaint textPaint2 = new TextPaint();
            textPaint2.setColor(Color.DKGRAY);
            textPaint2.setTextSize(50);
            text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step3_message", "string", getContext().getPackageName()));
            StaticLayout sl2 = new StaticLayout(text,textPaint2,canvas.getWidth(),Layout.Alignment.ALIGN_CENTER,1,1,false);
            canvas.save();
            canvas.translate(0,canvas.getHeight()*0.8f);
            sl2.draw(canvas);
            canvas.restore();

            // Area 3: Progress
            Rect videoRect = getVideoRect();

            // The badge and its digit reach full opacity once the video time reaches 1.
            p.setColor(Color.argb((int)(255 * percent * 2) ,36,144,190));
            p.setStyle(Paint.Style.FILL);

            int sizeProgress = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                    getResources().getDisplayMetrics());
            RectF oval = new RectF();
            // The badge is one sizeProgress square, ending half a size left of the video's right
            // edge, with 80% of its height above the 73% line.
            oval.left = videoRect.right - sizeProgress - sizeProgress/2;
            oval.top = (canvas.getHeight() * 0.73f) - (sizeProgress * 0.8f);
            oval.right = videoRect.right - sizeProgress/2;
            oval.bottom = (canvas.getHeight() * 0.73f) - (sizeProgress * 0.8f) + sizeProgress;
            // A full 360-degree arc drawn with FILL style paints a solid disc.
            canvas.drawArc(oval,0,360,false,p);

            TextPaint textPaintProgress = new TextPaint();
            textPaintProgress.setColor(Color.argb((int)(255 * percent * 2) ,255,255,255));
            textPaintProgress.setTextSize(70);
            StaticLayout sl3 = new StaticLayout("3",textPaintProgress,sizeProgress, Layout.Alignment.ALIGN_CENTER,1,1,false);
            canvas.save();
            // The digit's layout is as wide as the badge, so centred alignment places it
            // horizontally; the translate centres it vertically.
            canvas.translate(oval.left,(oval.top +(oval.height()/2) - (sl3.getHeight()/2) ));
            sl3.draw(canvas);
            canvas.restore();

            // Invalidating from inside onDraw asks for another frame each time, which keeps the
            // animation following the video.
            invalidate();
        }
    }
}
