/*
 * Activity that runs the liveness tutorial as a chain of step views, each showing its own
 * raw-resource video. The "TutorialId" extra carries an ordinal of FPhiUCTutorialEnum and selects
 * the entry step. Optional mode starts at step 1, and mandatory mode starts at step 2. Each step
 * reports onNext, and the activity swaps in the following step: 1 to 2, 2 to 3, 3 to 4. Next from
 * step 4, or from any other sender, finishes the activity, as does onCancel from any step.
 */
package com.zaldedor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class FPhiUCTutorial extends Activity implements FPhiUCTutorialBase.TutorialListener {

	FPhiUCTutorialEnum tutorialMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// If the extra is missing, the mandatory-mode ordinal is used. An ordinal outside the
		// enum's range makes values()[...] throw ArrayIndexOutOfBoundsException.
		tutorialMode = FPhiUCTutorialEnum.values()[getIntent().getIntExtra(
				"TutorialId", FPhiUCTutorialEnum.FPhiUCTutorialLivenessMandatoryMode.ordinal())];

		switch (tutorialMode) {
		case FPhiUCTutorialLivenessOptionalMode: {
			Uri video = Uri.parse("android.resource://" + this.getPackageName()
					+ "/" + R.raw.wellcome);

			TUTLivenessStep1Fragment tut = new TUTLivenessStep1Fragment(this,
					video);
			tut.addTutorialListener(this);
			setContentView(tut);
			break;
		}

		case FPhiUCTutorialLivenessMandatoryMode: {
			Uri video = Uri.parse("android.resource://" + this.getPackageName()
					+ "/" + R.raw.tutorial1);

			TUTLivenessStep2Fragment tut = new TUTLivenessStep2Fragment(this,
					video);
			tut.addTutorialListener(this);
			setContentView(tut);
			break;
		}

		// Any other mode sets no content view, so the window stays empty.
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(FPhiUserControlAndroid.getScreenOrientation(this));
	}

	/**
	 * NEW_TASK lets a non-Activity context start the activity. Combined with MULTIPLE_TASK, each
	 * call opens a separate task.
	 */
	public static void ShowTutorial(Context parent, FPhiUCTutorialEnum tutorialId) {
		Intent intent = new Intent(parent, FPhiUCTutorial.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// Stores the ordinal that onCreate decodes with values()[...].
		intent.putExtra("TutorialId", tutorialId.ordinal());
		parent.startActivity(intent);
	}

	@Override
	public void onCancel(FPhiUCTutorialBase sender) {
		finish();
	}

	@Override
	public void onNext(FPhiUCTutorialBase sender) {

		// A null sender is ignored and the activity stays on its current step.
		if (sender == null)
			return;

		// getClass() is compared exactly, so a subclass of a step view does not match here and
		// ends in finish().
		if (sender.getClass() == TUTLivenessStep1Fragment.class) {
			Uri video = Uri.parse("android.resource://" + this.getPackageName()
					+ "/" + R.raw.tutorial1);
			TUTLivenessStep2Fragment tut = new TUTLivenessStep2Fragment(this,
					video);
			tut.addTutorialListener(this);
			setContentView(tut);
		} else if (sender.getClass() == TUTLivenessStep2Fragment.class) {
			Uri video = Uri.parse("android.resource://" + this.getPackageName()
					+ "/" + R.raw.tutorial2);
			TUTLivenessStep3Fragment tut = new TUTLivenessStep3Fragment(this,
					video);
			tut.addTutorialListener(this);
			setContentView(tut);
		} else if (sender.getClass() == TUTLivenessStep3Fragment.class) {
			Uri video = Uri.parse("android.resource://" + this.getPackageName()
					+ "/" + R.raw.tutorial3);
			TUTLivenessStep4Fragment tut = new TUTLivenessStep4Fragment(this,
					video);
			tut.addTutorialListener(this);
			setContentView(tut);
		} else
			finish();
	}

}
