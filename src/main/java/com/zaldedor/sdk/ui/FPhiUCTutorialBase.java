/*
 * Base layout for tutorial steps. It holds one TutorialListener and forwards cancel and next
 * events with itself as the sender. It also supplies two helpers: an aspect-preserving fit
 * rectangle, and a drawing routine for a circular face guide. The guide combines a masked
 * surround, two coloured bands that close in as position grows, a caption, and a progress arc. The
 * drawing routine reconfigures the shared painterCircle for each shape it draws.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.RelativeLayout;

public class FPhiUCTutorialBase extends RelativeLayout {

	public interface TutorialListener {
		public abstract void onCancel(FPhiUCTutorialBase sender);

		public abstract void onNext(FPhiUCTutorialBase sender);
	}

	/**
	 * Shared by every draw call. Style, colour and stroke width are set again before each use, so
	 * earlier settings do not carry over.
	 */
	public Paint painterCircle = new Paint();

	public static final int BLUE_ZALDEDOR = Color.argb(255, 20, 163, 199);

	private TutorialListener m_listener = null;

	public FPhiUCTutorialBase(Context context) {
		super(context);
	}

	public void addTutorialListener(TutorialListener listener) {
		m_listener = listener;
	}

	/**
	 * Does nothing when no listener has been added.
	 */
	protected void raiseOnCancel() {
		if (m_listener != null)
			m_listener.onCancel(this);
	}

	protected void raiseOnNext() {
		if (m_listener != null)
			m_listener.onNext(this);
	}

	/**
	 * Fits the image's aspect ratio inside window, centred. Window 1000x800 with image 400x300
	 * gives ratio 0.75, so 1000x750 with a 25 px top offset: (0,25,1000,775).
	 */
	protected Rect getInnerRect(Rect window, Rect image) {
		float ratio = (float) (image.height()) / (float) (image.width());
		float resultWidth = (float) (window.width());
		float resultHeight = resultWidth * ratio;

		Rect result = new Rect(window.left, window.top
				+ (int) ((window.height() - resultHeight) / 2), window.left
				+ (int) (resultWidth), window.top
				+ (int) ((window.height() - resultHeight) / 2)
				+ (int) (resultHeight));

		// If the full-width fit is too tall, the routine fits by height instead. Image 300x400 in
		// 1000x800 gives 1333 > 800, so 600x800 with a 200 px left offset: (200,0,800,800).
		if (resultHeight > window.height()) {
			resultHeight = (float) (window.height());
			resultWidth = resultHeight * (1.0f / ratio);

			result = new Rect(window.left + (int) ((window.width() - resultWidth) / 2),
					window.top, window.left
							+ (int) ((window.width() - resultWidth) / 2)
							+ (int) (resultWidth), window.top
							+ (int) (resultHeight));
		}

		return result;
	}

	protected void drawCircleFaceMethod3(Canvas canvas, Rect visibleArea, float progress, int progressColor,
			int visibleAreaColor, float position, int lineColor, String text) {

		Path pathClip = new Path();
		Path pathClip2 = new Path();

		// Circle geometry follows canvas height. On a 1000 px tall canvas, radius is 268 and the
		// centre sits at y=427, horizontally centred.
		float radius = canvas.getHeight() * 0.536f / 2;
		float centerx = (canvas.getWidth()) / 2;
		float centery = (canvas.getHeight()) * 0.427f;

		pathClip.addCircle(centerx, centery, radius, Path.Direction.CW);
		pathClip2.addCircle(centerx, centery, radius, Path.Direction.CCW);

		final float alturaCirculo = 0.4f;

		// The top band can cover up to 40% of the diameter and the bottom band up to 60%, both
		// scaled by position.
		float altura = 2 * radius * alturaCirculo;
		float alturaBaja = 2 * radius * (1 - alturaCirculo);

		int color1, color2;

		int rojo1 = Color.red(lineColor);
		int verde = Color.green(lineColor);
		int azul = Color.blue(lineColor);
		int alfa = Color.alpha(lineColor);

		// Darker shades of lineColor for the outlines and the lower band. For example,
		// (200,100,50) becomes (160,80,40) at 80% and (140,70,35) at 70%. Alpha is kept.
		color1 = Color.argb(alfa, (int) (0.8f * rojo1), (int) (0.8f * verde),
				(int) (0.8f * azul));
		color2 = Color.argb(alfa, (int) (0.7f * rojo1), (int) (0.7f * verde),
				(int) (0.7f * azul));

		canvas.save();
		// Both bands are clipped to the circle, so their rectangles show only inside it.
		canvas.clipPath(pathClip, Region.Op.INTERSECT);

		
		painterCircle.setStyle(Paint.Style.FILL);
		painterCircle.setColor(lineColor);
		painterCircle.setStrokeWidth(3);
		// The top band grows downward from the circle's top to centery - r + 0.8r·position.
		canvas.drawRect(centerx - radius, centery - radius, centerx + radius,
				centery - radius + altura * position, painterCircle);
		painterCircle.setColor(color1);
		painterCircle.setStyle(Paint.Style.STROKE);
		canvas.drawRect(centerx - radius, centery - radius, centerx + radius,
				centery - radius + altura * position, painterCircle);

		painterCircle.setStyle(Paint.Style.FILL);
		painterCircle.setColor(color2);
		// The bottom band's top simplifies to centery + r - 1.2r·position. At position 0 it has no
		// height, and at 1 it covers the lower 60%.
		canvas.drawRect(centerx - radius, centery - radius + 2 * radius
				- alturaBaja + (1 - position) * alturaBaja, centerx + radius,
				centery + radius, painterCircle);
		painterCircle.setColor(color1);
		painterCircle.setStyle(Paint.Style.STROKE);
		canvas.drawRect(centerx - radius, centery - radius + 2 * radius
				- alturaBaja + (1 - position) * alturaBaja, centerx + radius,
				centery + radius, painterCircle);

		canvas.restore();

		// The caption starts 0.1·radius below the bottom band's top edge, so it moves with
		// position. It spans 2.5% to 97.5% of the canvas width.
		Rect p = new Rect((int) (canvas.getWidth() * 0.025f), (int) (centery
				- radius + 2 * radius - alturaBaja + (1 - position) * alturaBaja + 0.1f
				* radius), (int) (canvas.getWidth() * 0.975f), canvas.getHeight());

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(0.2f * radius);

		// Centred lines wrapped to p.width(), with spacing multiplier 1, 1 px extra spacing and no
		// font padding.
		StaticLayout myStaticLayout = new StaticLayout(text, textPaint,
				p.width(), Layout.Alignment.ALIGN_CENTER, 1, 1, false);

		canvas.save();
		canvas.translate(p.left, p.top);
		myStaticLayout.draw(canvas);
		canvas.restore();

		canvas.save();
		// DIFFERENCE excludes the circle, so filling visibleArea leaves a circular hole over the
		// video.
		canvas.clipPath(pathClip, Region.Op.DIFFERENCE);

		// Fondo intermedio
		painterCircle.setStyle(Paint.Style.FILL);
		painterCircle.setColor(visibleAreaColor);
		canvas.drawRect(visibleArea, painterCircle);
		canvas.restore();

		RectF oval = new RectF(centerx - radius, centery - radius, centerx
				+ radius, centery + radius);

		painterCircle.setColor(progressColor);
		painterCircle.setStrokeWidth(7.0f);
		painterCircle.setStyle(Paint.Style.STROKE);

		// The arc starts at 12 o'clock (−90°) and sweeps clockwise. A progress of 0.25 draws a
		// quarter circle and 1.0 a full ring.
		canvas.drawArc(oval, -90.0f, 360.0f * progress, false, painterCircle);
	}
}
