package com.solrator.identityGuard.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Locale;
import java.util.Timer;

/**
 *  While the OTP is displayed to the user, this class handles the details of the display.
 */
class OTPDisplay {
	/**
	 * Extra padding in pixels beside the middle digit, which splits the code into two groups.
	 */
	static final int DISPLAY_GAP = 10;
	
	private TableLayout mTableLayout;
	private int mLength; // The length of the OTP
	private int mDisplayUpdateId;
	private Timer mUpdateTimer;
	private TableRow mTop;
	private TableRow mBottom;
	private String mOTP;
	private int mSpot;
	private boolean mAtTop;
	private boolean mDoneDisplay = true;
	private int[] mTopImages = { R.drawable.top_0, R.drawable.top_1, R.drawable.top_2, R.drawable.top_3, R.drawable.top_4,
			R.drawable.top_5, R.drawable.top_6, R.drawable.top_7, R.drawable.top_8, R.drawable.top_9 };
	private int[] mBottomImages = { R.drawable.bottom_0, R.drawable.bottom_1, R.drawable.bottom_2, R.drawable.bottom_3, R.drawable.bottom_4,
			R.drawable.bottom_5, R.drawable.bottom_6, R.drawable.bottom_7, R.drawable.bottom_8, R.drawable.bottom_9 };

	/**
	 * Constructor that creates the view necessary to display the OTP.
	 * 
	 * @param tableLayout Contains the three table rows to display the OTP.
	 * @param otpLength The length of the OTP to display.
	 * @param displayUpdateId An id to pass to the Handler to schedule a OTP update.
	 */
	@SuppressLint("NewApi") 
	OTPDisplay(TableLayout tableLayout, int otpLength, int displayUpdateId) {
		mTableLayout = tableLayout;
		mLength = otpLength;
		mDisplayUpdateId = displayUpdateId;
		
		// The layout must already hold three TableRows at children 0, 1 and 2. Each row gets
		// mLength images.
		mTop = (TableRow) mTableLayout.getChildAt(0);
		for (int i = 0; i < mLength; i++) {
			ImageView im = new ImageView(mTableLayout.getContext());
			// The gap goes on the digit at mLength / 2. Length 6 puts it at index 3, giving 3+3.
			// Length 7 also puts it at index 3, giving 3+4. In RTL layouts on API 17 and later, it
			// goes on the right side so it still falls between the groups.
			if (i == mLength / 2) {
				if ((isRTL() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
					im.setPadding(im.getPaddingLeft(), im.getPaddingTop(), im.getPaddingRight() + DISPLAY_GAP, im.getPaddingBottom());
				} else {
					im.setPadding(im.getPaddingLeft() + DISPLAY_GAP, im.getPaddingTop(), im.getPaddingRight(), im.getPaddingBottom());
				}
			}
			mTop.addView(im);
		}
		mBottom = (TableRow) mTableLayout.getChildAt(1);
		for (int i = 0; i < mLength; i++) {
			ImageView im = new ImageView(mTableLayout.getContext());
			if (i == mLength / 2) {
				if ((isRTL() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
					im.setPadding(im.getPaddingLeft(), im.getPaddingTop(), im.getPaddingRight() + DISPLAY_GAP, im.getPaddingBottom());
				} else {
					im.setPadding(im.getPaddingLeft() + DISPLAY_GAP, im.getPaddingTop(), im.getPaddingRight(), im.getPaddingBottom());
				}
			}
			mBottom.addView(im);
		}

		// Add the third row below the two digit image rows

		TableRow digitbottom = (TableRow) mTableLayout.getChildAt(2);
		for (int i = 0; i < mLength; i++) {
			ImageView im = new ImageView(mTableLayout.getContext());
			im.setImageResource(R.drawable.digitbottom);
			if (i == mLength / 2){
				if ((isRTL() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
					im.setPadding(im.getPaddingLeft(), im.getPaddingTop(), im.getPaddingRight() + DISPLAY_GAP, im.getPaddingBottom());
				} else {
					im.setPadding(im.getPaddingLeft() + DISPLAY_GAP, im.getPaddingTop(), im.getPaddingRight(), im.getPaddingBottom());
				}
			}
			digitbottom.addView(im);
		}
	}
	/**
	 * A new OTP must be set for display.
	 * 
	 * @param handler Handler to handle the updating of the view.
	 * @param otp The OTP to be displayed.
	 */
	synchronized void setOTP(Handler handler, String otp) {
		// Restarts from the first digit with its bottom half drawn first, then resumes the timer.
		mOTP = otp;
		mSpot = 0;
		mAtTop = false;
		mDoneDisplay = false;
		mTableLayout.setContentDescription(otp);
		
		resume(handler);
	}

	
	/**
	 * Returns the OTP that is being displayed.
	 * 
	 * @return The OTP.
	 */
	synchronized String getOTP(){
		return mOTP;
	}

	/**
	 * OTP timer driven method to update the image of the OTP display.
	 */

	synchronized void updateDisplay() {
		// Each tick draws one half-image: bottom, then top, then moves to the next digit. A
		// 6-digit OTP takes 12 ticks, which is 600 ms at 50 ms per tick. Characters other than '0'
		// to '9' give an index outside the image arrays.
		if (mOTP != null && mSpot < mOTP.length()) {
			char c = mOTP.charAt(mSpot);
			int index = c - '0';
			if (mAtTop) {
				
				ImageView t;
				// Mirror the digit position for RTL locales on API level 17 and later
				if ((isRTL() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
					// In RTL layouts, child 0 sits on the right, so mirroring the index keeps the
					// first digit on the left.
					t = (ImageView) mTop.getChildAt(mOTP.length() - 1 - mSpot);
				} else {
					t = (ImageView) mTop.getChildAt(mSpot);
				}
				t.setImageResource(mTopImages[index]);
				mAtTop = false;
				mSpot++;
				// Completion is measured against mLength, the width built in the constructor.
				if (mSpot == mLength) {
					doneDisplay();
				}
			} else {
				ImageView b;
				// Mirror the digit position for RTL locales on API level 17 and later
				if ((isRTL() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
					b = (ImageView) mBottom.getChildAt(mOTP.length() - 1 - mSpot);
				} else {
					b = (ImageView) mBottom.getChildAt(mSpot);
				}
				b.setImageResource(mBottomImages[index]);
				mAtTop = true;
			}
		}
	}
	
	/**
	 * Resumes the updating of the display.
	 * 
	 * @param handler Handler to use to trigger an OTP update event.
	 */
	synchronized void resume(Handler handler) {
		// Does nothing once the display has finished. A cancelled Timer cannot be rescheduled, so
		// a new one replaces any running timer. The first tick fires immediately, then every 50
		// ms.
		if (!mDoneDisplay) {
			if (mUpdateTimer != null) {
				mUpdateTimer.cancel();
			}
			mUpdateTimer = new Timer();
			mUpdateTimer.scheduleAtFixedRate(new OTPTimer(handler, mDisplayUpdateId), 0, 50);
		}
	}

	/**
	 * The OTP is fully displayed. Stop the timer driven updates.
	 */
	synchronized void doneDisplay() {
		mDoneDisplay = true;
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
		}
	}
	
	/**
	 * Stops the OTP updates due to a user event.
	 */
	synchronized void stop() {
		// mDoneDisplay stays false here, so a later resume continues from the current digit.
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
    }

	
	// helper method to detect whether a language is RTL
	private boolean isRTL(){
		Locale defaultLocale = Locale.getDefault();
		// Judges direction from the first character of the default locale's display name.
		int charDirection = Character.getDirectionality(defaultLocale.getDisplayName().charAt(0));
		
		return (charDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT
				|| charDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
	}

}
