/*
 * Builds an animation screen by stacking two extra views over the video view that the base class
 * has already added. The first is a full-size transparent layer that draws nothing. The second is
 * a white block of fixed height pinned to the bottom edge. Later children of a RelativeLayout are
 * drawn above earlier ones, so the white block hides the lower part of the video.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

public class CorpAnimFragment extends FPhiUCCorpAnimationVideoBase implements View.OnClickListener {

	/**
	 * Full-size overlay whose empty onDraw leaves it transparent.
	 */
	private class CustomLayer extends View {

		Paint paint;

		public CustomLayer(Context context) {
			super(context);
			// A view that is not clickable does not consume touches, so taps fall through to the
			// views beneath it.
			setClickable(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
		}
	}

	private class CustomRelativeLayout extends RelativeLayout {

		public CustomRelativeLayout(Context context) {
			super(context);
		}

		/**
		 * Children of this layout are given no positions, so only its own white background shows.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}
	}

	public CorpAnimFragment(Context context, Uri videoUri) {
		super(context, videoUri);

		/* Xapa transparente*/
		CustomLayer l = new CustomLayer(context);
		LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(l, parms);

		/* Rectangulo blanco*/
		CustomRelativeLayout r = new CustomRelativeLayout(context);
		r.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
		// Converts 270 dp to pixels for the current density, for example 540 px at density 2.0.
		// The value is used as the block's height.
		int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				270.0f, getResources().getDisplayMetrics());
		LayoutParams parmsR = new LayoutParams(LayoutParams.MATCH_PARENT, topMargin);
		// Pins the block to the parent's bottom edge, so its top sits 270 dp above the bottom.
		parmsR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(r, parmsR);
	}

	@Override
	public void onClick(View view) {
	}
}
