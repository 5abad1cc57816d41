/*
 * White-background RelativeLayout holding a centred, full-size VideoView that begins playback as
 * soon as it is constructed. Once the player is prepared, its looping is turned off so that
 * playback reaches completion. On completion the player is stopped and the single registered
 * listener is told to finish.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class FPhiUCCorpAnimationVideoBase extends RelativeLayout implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	public interface AnimListener {
		public abstract void onFinish();
	}

	/**
	 * Created in the constructor and used as the only video surface.
	 */
	private VideoView vv = null;

	private int videoWidth = 0;

	private int videoHeight = 0;

	/**
	 * Only one listener is held, and a later call to addAnimationListener replaces the earlier
	 * one.
	 */
	private FPhiUCCorpAnimation m_listener = null;

	public FPhiUCCorpAnimationVideoBase(Context context, Uri videoUri) {
		super(context);

		vv = new VideoView(context);

		LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parms.addRule(RelativeLayout.CENTER_IN_PARENT);
		vv.setLayoutParams(parms);

		setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

		addView(vv);
		vv.setVideoURI(videoUri);
		vv.setOnCompletionListener(this);
		vv.setOnPreparedListener(this);
		// start() can be called before preparation because VideoView holds the request until the
		// media is ready.
		vv.start();
	}

	public void addAnimationListener(FPhiUCCorpAnimation listener) {
		m_listener = listener;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.stop();
		// With no listener registered, playback simply stops and the view stays on screen.
		if (m_listener != null)
			m_listener.onFinish();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// The pixel size of the video is only known once the player is prepared.
		videoWidth = mediaplayer.getVideoWidth();
		videoHeight = mediaplayer.getVideoHeight();
		// Without looping, the end of the video triggers onCompletion rather than a restart.
		mediaplayer.setLooping(false);
	}
}
