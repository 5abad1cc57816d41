/*
 * Full-screen activity that plays the animation video bundled as a raw resource and closes itself
 * when playback ends. The animation view calls back into onFinish through the listener registered
 * in onCreate.
 */
package com.zaldedor.sdk.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class FPhiUCCorpAnimation extends Activity implements FPhiUCCorpAnimationVideoBase.AnimListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// An android.resource URI, built from the package name and the raw resource id, lets
		// VideoView play the bundled file.
		Uri video = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.corp_animation);
		CorpAnimFragment anim = new CorpAnimFragment(this, video);
		anim.addAnimationListener(this);

		setContentView(anim);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The orientation is reapplied on every resume, not only at creation.
		setRequestedOrientation(FPhiUserControlAndroid.getScreenOrientation(this));
	}

	@Override
	public void onFinish() {
		// Called by the animation view once the video completes.
		finish();
	}
}
