/*
 * Shows the second liveness tutorial screen over the video base. A non-clickable overlay paints a
 * fading circle-face drawing over the top 73% of the view, a translucent bottom panel with a title
 * and a message, and a blue badge marked "1". A single bottom button calls raiseOnNext. The
 * overlay invalidates itself on each draw, so every fade follows getCurrentVideoTime frame by
 * frame.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TUTLivenessStep2Fragment extends FPhiUCTutorialVideoBase implements View.OnClickListener{

    Button buttonNext;

    public TUTLivenessStep2Fragment(Context c, Uri videoUri) {
        super(c,videoUri);
        CustomLayer customLayer =  new CustomLayer(c);
        RelativeLayout.LayoutParams relativeLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addView(customLayer,relativeLayoutParams);

        buttonNext = new Button(c);
        buttonNext.setText(getResources().getString(getResources().getIdentifier("fphiuc_next", "string", getContext().getPackageName())));
        buttonNext.setBackgroundColor(BLUE_ZALDEDOR);
        buttonNext.setTextColor(Color.WHITE);

        // register listener
        buttonNext.setOnClickListener(this);

        int sizeButtonsLayoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        int sizeButtonsLayoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams relativeButtonNextLayout =
                new RelativeLayout.LayoutParams( sizeButtonsLayoutWidth, sizeButtonsLayoutHeight);

        // The 15dp bottom margin is measured against the ALIGN_PARENT_BOTTOM rule, which keeps the
        // 120x40dp button off the bottom edge.
        relativeButtonNextLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeButtonNextLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        int bMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        relativeButtonNextLayout.bottomMargin = bMargin;
        this.addView(buttonNext,relativeButtonNextLayout);



    }

    @Override
    public void onClick(android.view.View v) {
        // Only buttonNext registers this listener in this class, so the clicked view is not
        // checked.
        raiseOnNext();
    }

    private class CustomLayer extends View {

        Paint p;

        public CustomLayer(Context context) {
            super(context);
            setClickable(false);
            p = new Paint();
        }


        @Override
        protected void onDraw(Canvas canvas) {
            // p_ is the video value clamped to 1 and scaled into 0..0.7, and it sets the face
            // overlay's alpha. For example, a value of 0.5 gives 0.35, which is alpha 89.
            float p_ = getCurrentVideoTime();
            if (p_ > 1.0f) p_ = 1.0f;
            p_ *= 0.7f;

            // The circle-face area is everything above the panel line at 73% of the height.
            Rect r = new Rect(0, 0, canvas.getWidth(), (int) (canvas.getHeight() * 0.73f));

            drawCircleFaceMethod3(canvas, r, 1.0f, 0, Color.argb((int)(255*p_), 255,255,255), 0.0f, 0, "");

            p.setColor(0xB2FFFFFF);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(0,canvas.getHeight()*0.73f-2,canvas.getWidth(),canvas.getHeight(),p);

            TextPaint tp = new TextPaint();
            tp.setColor(0xFF000000);
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Title and message sizes are raw pixels. Here the bold title is the smaller of the
            // two, at 38 px against 50 px.
            tp.setTextSize(38.0f);

            String text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step1", "string", getContext().getPackageName()));

            StaticLayout sl = new StaticLayout(text, tp, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();

            canvas.translate(0, canvas.getHeight()*0.75f);
            sl.draw(canvas);

            canvas.restore();


            TextPaint tp2= new TextPaint();
            tp2.setColor(0xFF444444);
            tp2.setTextSize(50.0f);

            text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step1_message", "string", getContext().getPackageName()));

            StaticLayout sl2 = new StaticLayout(text, tp2, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();

            canvas.translate(0, canvas.getHeight()*0.80f);
            sl2.draw(canvas);

            canvas.restore();

            // Doubling makes the badge reach full opacity sooner. At a value of 0.5, p_ goes from
            // 0.35 to 0.7 (alpha 178), and from about 0.714 on it is clamped to 1.
            p_ *= 2;
            if (p_ > 1) p_ = 1.0f;
            Rect rv = getVideoRect();

            p.setColor(Color.argb((int)(255*p_),0x24, 0x90, 0xBE));
            p.setStyle(Paint.Style.FILL);
            int sizeCircle = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            // The 60dp badge spans rv.right-90dp to rv.right-30dp and starts 48dp above the panel
            // line, so its lower 12dp overlaps the panel.
            RectF circle1 = new RectF(rv.right-sizeCircle-sizeCircle/2,canvas.getHeight()*0.73f-sizeCircle*0.8f,
                    rv.right-sizeCircle/2,canvas.getHeight()*0.73f-sizeCircle*0.8f+sizeCircle);

            // A full 360-degree sweep with FILL style paints a solid disc.
            canvas.drawArc(circle1,0,360,false,p);

            TextPaint tp3 = new TextPaint();
            tp3.setColor(Color.argb((int)(255*p_),255,255,255));
            tp3.setTextSize(70.0f);

            StaticLayout sl3 = new StaticLayout("1", tp3, sizeCircle, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();

            // The digit's layout is sizeCircle wide and centre-aligned. Shifting it down by half
            // the badge height minus half the text height centres it vertically in the disc.
            canvas.translate(circle1.left, circle1.top+circle1.height()/2-sl3.getHeight()/2);
            sl3.draw(canvas);

            canvas.restore();

            // Requesting a draw from onDraw keeps the fades advancing on every frame.
            invalidate();

        }
    }
}
