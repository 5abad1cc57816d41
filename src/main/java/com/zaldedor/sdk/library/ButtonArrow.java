/*
 * Paints a button background: the whole canvas is filled, then a 1dp decorator-coloured line with
 * a centred upward notch is drawn near the top, and another is drawn along the bottom edge. Every
 * size comes from the canvas width and height, not from the drawable's bounds.
 */
package com.zaldedor.sdk.library;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class ButtonArrow extends Drawable {

	private Paint p = new Paint();
	private int backgroundColor;
	private int decoratorColor;
	private Resources res;
	/**
	 * The notch's height and half-width are in raw pixels, not dp, so the notch keeps one pixel
	 * size on every screen density.
	 */
	private final int arrowLength = 10;
	
	public ButtonArrow (int backgroundColor, int decoratorColor, Resources res) {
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
		// One dp is converted to pixels and cut to an int; below density 1 this gives 0, which
		// Paint draws as a hairline.
		p.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()));

		Path arrowPath = new Path();
		// On a 200 px wide canvas the path goes (0,10), (90,10), (100,0), (110,10), (200,10).
		arrowPath.moveTo(0, arrowLength); 
		arrowPath.lineTo(canvas.getWidth()/2-arrowLength, arrowLength);
		arrowPath.lineTo(canvas.getWidth()/2, 0);
		arrowPath.lineTo(canvas.getWidth()/2+arrowLength, arrowLength);
		arrowPath.lineTo(canvas.getWidth(), arrowLength);
		canvas.drawPath(arrowPath, p);
		
		p.setColor(decoratorColor);
		p.setStyle(Style.STROKE);
		p.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()));
		canvas.drawLine(0, canvas.getHeight()-1, canvas.getWidth(), canvas.getHeight()-1, p);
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
