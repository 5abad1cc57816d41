/*
 * Shows the first liveness tutorial screen over the video base: a full-size overlay paints a
 * translucent bottom panel, a title, a message and a status icon, and a 270dp strip holds two
 * buttons. The constructor adds the overlay first and the strip second, so RelativeLayout draws
 * the buttons on top of the painting. The overlay calls invalidate from each draw, so it repaints
 * every frame and follows getCurrentVideoTime. Button clicks come back through onClick, which
 * calls raiseOnNext or raiseOnCancel.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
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

public class TUTLivenessStep1Fragment extends FPhiUCTutorialVideoBase implements View.OnClickListener {
    /**
     * Both buttons are fields because onClick matches the clicked view against them by reference,
     * and the strip's onLayout positions them directly.
     */
    Button buttonNoThanks;
    Button buttonNext;

    public TUTLivenessStep1Fragment(Context context, Uri videoUri) {
        super(context, videoUri);
        CustomLayer customLayer =  new CustomLayer(context);
        RelativeLayout.LayoutParams relativeLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addView(customLayer,relativeLayoutParams);

        CustomRelativeLayout buttonsLayout =  new CustomRelativeLayout(context);
        // The strip is 270dp tall and pinned to the bottom by ALIGN_PARENT_BOTTOM. Its onLayout
        // places the buttons 210dp below its own top.
        int sizeButtonsLayout = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams relativeButtonsLayout =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sizeButtonsLayout);
        relativeButtonsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        this.addView(buttonsLayout,relativeButtonsLayout);

        int pos_buttons = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());

        buttonNoThanks = new Button(context);
        // Strings are looked up by name at run time. If the name is not in the app package,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        buttonNoThanks.setText(getResources().getString(getResources().getIdentifier("fphiuc_tutorial_no_thanks", "string", getContext().getPackageName())));
        buttonNoThanks.setBackgroundColor(BLUE_ZALDEDOR);
        buttonNoThanks.setTextColor(Color.WHITE);

        // register listener
        buttonNoThanks.setOnClickListener(this);

        int sizeButtonsLayoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        int sizeButtonsLayoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

        // These 120x40dp params set the buttons' measured size. Their final position comes from
        // CustomRelativeLayout.onLayout and not from any rule here.
        RelativeLayout.LayoutParams relativeButtonNoThanksLayout =
                new RelativeLayout.LayoutParams( sizeButtonsLayoutWidth, sizeButtonsLayoutHeight);

        buttonsLayout.addView(buttonNoThanks,relativeButtonNoThanksLayout);

        buttonNext = new Button(context);
        buttonNext.setText(getResources().getString(getResources().getIdentifier("fphiuc_tutorial_know_more", "string", getContext().getPackageName())));
        buttonNext.setBackgroundColor(BLUE_ZALDEDOR);
        buttonNext.setTextColor(Color.WHITE);

        // register listener
        buttonNext.setOnClickListener(this);

        sizeButtonsLayoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        sizeButtonsLayoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams relativeButtonNextLayout =
                new RelativeLayout.LayoutParams( sizeButtonsLayoutWidth, sizeButtonsLayoutHeight);

        buttonsLayout.addView(buttonNext,relativeButtonNextLayout);


    }



    /**
     * Places the two buttons side by side around the horizontal centre in its own onLayout instead
     * of using RelativeLayout rules.
     */
    private class CustomRelativeLayout extends RelativeLayout{
        public CustomRelativeLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The centre is the midpoint of the l and r bounds passed in. Each button is then
            // offset from it by a quarter of its width.
            int center = (l + r) / 2;
            int pos_buttons = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());

            int sizeButtonsLayoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
            int sizeButtonsLayoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

            // Each button is 120dp wide and sits a quarter width (30dp) from the centre, which
            // leaves a 60dp gap. Next spans centre+30dp to centre+150dp, and No thanks spans
            // centre-150dp to centre-30dp. Both run from 210dp to 250dp, which is 20dp above the
            // bottom of the 270dp strip.
            buttonNext.layout(center + sizeButtonsLayoutWidth/4,pos_buttons,center+ sizeButtonsLayoutWidth/4 + sizeButtonsLayoutWidth,pos_buttons + sizeButtonsLayoutHeight);
            buttonNoThanks.layout(center - sizeButtonsLayoutWidth/4 - sizeButtonsLayoutWidth, pos_buttons, center - sizeButtonsLayoutWidth/4, pos_buttons + sizeButtonsLayoutHeight);

        }
    }

    @Override
    public void onClick(android.view.View v) {
        // Views are matched by reference, and a click from any other view does nothing.
        if (v == buttonNext) {
            raiseOnNext();
        } else if (v == buttonNoThanks){
            raiseOnCancel();
        }
    }

    /**
     * The overlay is non-clickable, so it does not consume taps. It resolves both icon drawables
     * once in its constructor and reuses them on every frame.
     */
    private class CustomLayer extends View{

        Paint p;
        Drawable imageOk;
        Drawable imageCancel;

        public CustomLayer(Context context) {
            super(context);
            setClickable(false);
            p = new Paint();


            imageOk = ResourcesCompat.getDrawable(context.getResources(),context.getResources().getIdentifier("fphiuc_checkbutton","drawable", context.getPackageName()), null );
            imageCancel = ResourcesCompat.getDrawable(context.getResources(),context.getResources().getIdentifier("fphiuc_crossbutton","drawable", context.getPackageName()), null );

        }

        @Override
        protected void onDraw(Canvas canvas) {
            float p_ = getCurrentVideoTime();
            if (p_ > 1.0f) p_ = 1.0f;
            p_ *= 0.7f;

            // Alpha 0xB2 is 178 of 255, so the white panel is partly see-through. The panel runs
            // from 2 px above 73% of the height down to the bottom, and the texts at 75% and 80%
            // are drawn over it.
            p.setColor(0xB2FFFFFF);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(0,canvas.getHeight()*0.73f-2,canvas.getWidth(),canvas.getHeight(),p);

            TextPaint tp = new TextPaint();
            tp.setColor(0xFF000000);
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Paint text sizes are raw pixels, not dp, so the text does not scale with density the
            // way the buttons and icon do.
            tp.setTextSize(50.0f);

            String text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_photo_detector", "string", getContext().getPackageName()));

            StaticLayout sl = new StaticLayout(text, tp, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            // save and restore limit the translate to this one layout, so later drawing uses the
            // untranslated canvas.
            canvas.save();

            canvas.translate(0, canvas.getHeight()*0.75f);
            sl.draw(canvas);

            canvas.restore();

            TextPaint tp2= new TextPaint();
            tp2.setColor(0xFF444444);
            tp2.setTextSize(38.0f);

            text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_photo_detector_message", "string", getContext().getPackageName()));

            StaticLayout sl2 = new StaticLayout(text, tp2, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();

            canvas.translate(0, canvas.getHeight()*0.80f);
            sl2.draw(canvas);

            canvas.restore();


            Rect rv = getVideoRect();

            int iW = canvas.getWidth();
            int iH = canvas.getHeight();

            int iWP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            int iHP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            // The 80dp icon box starts 84dp left of the video rect's right edge and so ends 4dp
            // inside it.
            int posX = rv.right-(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, getResources().getDisplayMetrics());
            // 80% of the box sits above the panel line. For example, at 1000 px tall and density
            // 2, iHP is 160 and posY is 730-128 = 602, so the box reaches 762, which is 32 px into
            // the panel.
            int posY = (int) (iH*0.73f-iHP*0.8f);

            Rect window = new Rect(posX, posY,posX+iWP,posY+iHP);
            // Both icons are drawn into rectFinal. getInnerRect computes it from the box and the
            // check drawable's intrinsic size.
            Rect rectImage = new Rect(0,0,imageOk.getIntrinsicWidth(), imageOk.getIntrinsicHeight());

            Rect rectFinal = getInnerRect(window, rectImage);

            // The check icon shows while getCurrentVideoTime is below 2.2, and the cross replaces
            // it from 2.2 on.
            if (getCurrentVideoTime()<2.2) {

                imageOk.setBounds(rectFinal);
                imageOk.draw(canvas);
            } else{

                imageCancel.setBounds(rectFinal);
                imageCancel.draw(canvas);
            }
            // Requesting a draw from inside onDraw keeps the overlay repainting, so the icon
            // switch follows the video value without any other trigger.
            invalidate();



        }
    }
}
