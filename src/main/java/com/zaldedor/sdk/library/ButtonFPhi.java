/*
 * Paints a button background by filling the whole canvas and drawing one thin 1dp line, in the
 * decorator colour, just below the top edge.
 */
package com.zaldedor.sdk.library;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class ButtonFPhi extends Drawable {

	private Paint p = new Paint();
	private int backgroundColor;
	private int decoratorColor;
	private Resources res;

	public ButtonFPhi (int backgroundColor, int decoratorColor, Resources res) {
		this.backgroundColor = backgroundColor;
		this.decoratorColor = decoratorColor;
		this.res = res;
	}

	@Override
	public void draw(Canvas canvas) {
		p.setColor(backgroundColor);
		p.setStyle(Style.FILL);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
		
		p.setColor(decoratorColor);
		p.setStyle(Style.STROKE);
		p.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()));

		// The line spans the middle 80% of the width and sits at y=1, so for a 200 px wide canvas
		// it runs from x=20 to x=180.
		canvas.drawLine(canvas.getWidth() * 0.10f, 1, canvas.getWidth() * 0.90f, 1, p);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter cf) { }

}
