/*
 * Tutorial step that plays its video in a full-size, centred VideoView from construction and
 * restarts it on every completion, so it loops. Subclasses can read the duration and position in
 * seconds. Once onPrepared has recorded the video's pixel size, getVideoRect reports where the
 * scaled video sits inside this view.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class FPhiUCTutorialVideoBase extends FPhiUCTutorialBase implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	
	// Variables

	private VideoView vv = null;

	private int videoWidth = 0;

	private int videoHeight = 0;

	public FPhiUCTutorialVideoBase(Context context, Uri videoUri) {
		super(context);

		// Vídeo
		vv = new VideoView(context);
		LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parms.addRule(RelativeLayout.CENTER_IN_PARENT);
		vv.setLayoutParams(parms);

		addView(vv);
		vv.setVideoURI(videoUri);
		vv.setOnCompletionListener(this);
		vv.setOnPreparedListener(this);
		vv.start();
	}

	// Callbacks

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Starting again after completion replays the video from the beginning.
		mp.start();
	}

	protected float getTotalVideoTime() {
		// VideoView reports milliseconds, so the value is divided by 1000. Before preparation
		// getDuration returns -1, giving -0.001.
		return (float) vv.getDuration() / (float) 1000;

	}

	protected float getCurrentVideoTime() {
		return (float) vv.getCurrentPosition() / (float) 1000;
	}

	/**
	 * Returns an empty Rect until onPrepared has stored a non-zero width and height. Coordinates
	 * come from getLeft/getTop, so they are in the parent's system.
	 */
	protected Rect getVideoRect() {
		Rect videoRect = new Rect();

		if (videoWidth == 0) {
			videoRect = new Rect();
		} else {

			if (videoHeight == 0) {
				videoRect = new Rect();
			} else {
				float escala = (float) getWidth() / (float) videoWidth;

				float VisibleVideoWidth = videoWidth * escala;
				float VisibleVideoHeight = videoHeight * escala;

				// Scaling to the view's width first: in a 1080x1920 view, a 640x480 video scales
				// by 1.6875 to 810 px tall, which fits, so it is centred vertically from top+555
				// to top+1365.
				if (VisibleVideoHeight < getHeight()) {
					videoRect = new Rect(getLeft(),
							(int) (getTop() + getHeight() / 2 - VisibleVideoHeight / 2f),
							getRight(),
							(int) (getTop() + getHeight() / 2 + VisibleVideoHeight / 2f));

				} else {
					// The width fit was too tall, so the video is scaled to the view's height
					// instead. In a 1080x600 view, 480 scales by 1.25 to 600 and the width to 800,
					// so the left edge is at left+140.
					escala = (float) getHeight() / (float) videoHeight;
					VisibleVideoWidth = videoWidth * escala;
					VisibleVideoHeight = videoHeight * escala;

					videoRect = new Rect(
							(int) (getLeft() + getWidth() / 2 - VisibleVideoWidth / 2f),
							getTop(),
							(int) (getLeft() + getWidth() / 2 + VisibleVideoWidth / 2f),
							getBottom());
				}
			}
		}

		return videoRect;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The sizes stay 0 until the player is prepared, which keeps getVideoRect empty until
		// then.
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
	}
}
