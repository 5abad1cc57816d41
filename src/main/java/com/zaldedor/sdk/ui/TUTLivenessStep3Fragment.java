/*
 * Shows the third liveness tutorial screen over the video base, with the same layout as the second
 * step but a badge marked "2". The circle-face drawing gets a delayed progress value,
 * BLUE_ZALDEDOR and a translucent white. A non-clickable overlay repaints every frame from
 * getCurrentVideoTime, and a single bottom button calls raiseOnNext.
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

public class TUTLivenessStep3Fragment extends FPhiUCTutorialVideoBase implements View.OnClickListener{

    Button buttonNext;

    public TUTLivenessStep3Fragment(Context c, Uri videoUri) {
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
        // Only buttonNext registers this listener, so every click here moves to the next step.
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
            float videoTime = getCurrentVideoTime();
            // p_ is the value clamped to 1 and halved, giving 0..0.5. The badge uses p_*2, so its
            // alpha runs from 0 to 255 over the first unit. For example, a value of 0.25 gives p_
            // 0.125 and alpha 63.
            float p_ = videoTime;
            if (p_ > 1.0f) p_ = 1.0f;
            p_ *= 0.5f;

            // p2_ stays 0 until the value passes 1.2, then rises linearly and reaches 1 at 2.2.
            // For example, 1.7 gives 0.5.
            float p2_ = videoTime - 1.2f;
            if (p2_ < 0.0f) p2_ = 0.0f;
            if (p2_ > 1.0f) p2_ = 1.0f;

            Rect r = new Rect(0, 0, canvas.getWidth(), (int) (canvas.getHeight() * 0.73f));

            // p2_ goes in as the third argument, where the second step passes a fixed 1.0. So this
            // drawing starts only once the value passes 1.2.
            drawCircleFaceMethod3(canvas, r, p2_, FPhiUCTutorialBase.BLUE_ZALDEDOR, 0xB2FFFFFF, 0.0f, 0,"");

            // Alpha 0xB2 (178 of 255) gives a see-through white panel from 2 px above 73% of the
            // height to the bottom. The title at 75% and the message at 80% sit on it.
            p.setColor(0xB2FFFFFF);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(0,canvas.getHeight()*0.73f-2,canvas.getWidth(),canvas.getHeight(),p);

            TextPaint tp = new TextPaint();
            tp.setColor(0xFF000000);
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            tp.setTextSize(38.0f);

            String text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step2", "string", getContext().getPackageName()));

            StaticLayout sl = new StaticLayout(text, tp, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();

            canvas.translate(0, canvas.getHeight()*0.75f);
            sl.draw(canvas);

            canvas.restore();


            TextPaint tp2= new TextPaint();
            tp2.setColor(0xFF444444);
            tp2.setTextSize(50.0f);

            text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step2_message", "string", getContext().getPackageName()));

            StaticLayout sl2 = new StaticLayout(text, tp2, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();

            canvas.translate(0, canvas.getHeight()*0.80f);
            sl2.draw(canvas);

            canvas.restore();

            Rect rv = getVideoRect();

            // Multiplying by 2 undoes the halving above, so the badge reaches full opacity when
            // the value reaches 1.
            p.setColor(Color.argb((int)(255*p_*2),0x24, 0x90, 0xBE));
            p.setStyle(Paint.Style.FILL);
            int sizeCircle = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            // The 60dp badge spans rv.right-90dp to rv.right-30dp and starts 48dp above the panel
            // line, so its lower 12dp overlaps the panel.
            RectF circle1 = new RectF(rv.right-sizeCircle-sizeCircle/2,canvas.getHeight()*0.73f-sizeCircle*0.8f,
                    rv.right-sizeCircle/2,canvas.getHeight()*0.73f-sizeCircle*0.8f+sizeCircle);

            canvas.drawArc(circle1,0,360,false,p);

            TextPaint tp3 = new TextPaint();
            tp3.setColor(Color.argb((int)(255*p_*2),255,255,255));
            tp3.setTextSize(70.0f);

            StaticLayout sl3 = new StaticLayout("2", tp3, sizeCircle, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();

            // The digit's layout is sizeCircle wide and centre-aligned. Moving it down by half the
            // badge height minus half the text height centres it vertically.
            canvas.translate(circle1.left, circle1.top+circle1.height()/2-sl3.getHeight()/2);
            sl3.draw(canvas);

            canvas.restore();
            // Requesting a draw from onDraw keeps both fades advancing without any outside
            // trigger.
            invalidate();

        }
    }
}
