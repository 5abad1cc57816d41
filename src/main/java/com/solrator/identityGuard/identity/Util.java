/*
 * Small static helpers for the UI: a network check, a lazily cached application version name, and
 * a toast kept visible for a chosen number of milliseconds by showing it again on a timer.
 */
package com.solrator.identityGuard.identity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.solrator.identityGuard.mobile.R;

public class Util
{

   /**
    * Filled on the first getApplicationVersion call and reused for the life of the process.
    */
   static String mApplicationVersion = null;
   
	public static boolean hasNetworkAccess(Context ctx)
	{
		boolean result = true;
        // The emulator is always treated as having network access
        if (!"sdk".equals( Build.PRODUCT)) {
            ConnectivityManager cmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] nis = cmgr.getAllNetworkInfo();
            // Any one network that is both available and connected is enough; an empty array
            // leaves the result false.
            result = false;
            for (int i = 0; i < nis.length; i++) {
                if (nis[i].isAvailable() && nis[i].isConnected()) {
                    result = true;
                    break;
                }
            }
        }

		return result;
	}

   public static String getApplicationVersion(Context ctx)
   {
      if(mApplicationVersion==null)
      {
         try
         {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            mApplicationVersion = pInfo.versionName;
         }
         catch (Exception exp)
         {
            //ignored on purpose
         }
         
         // A lookup failure falls back to the localized unknown string, which is cached too, so
         // later calls do not retry the lookup.
         if(mApplicationVersion==null) mApplicationVersion = ctx.getString(R.string.unknown);
      }
      
      return mApplicationVersion;
   }
   
   public static void showCustomDurationToast(Context ctx, String toastMessage, int toastLength, int toastDurationInMilliSeconds) {
	    final Toast mToastToShow = Toast.makeText(ctx, toastMessage, toastLength);
	    // Set the countdown to display the toast
	    CountDownTimer toastCountDown;
	    // Showing the same Toast again on each one-second tick keeps it on screen beyond its
	    // built-in length. onFinish cancels it once toastDurationInMilliSeconds has passed, so
	    // 5000 keeps it up for about five seconds.
	    toastCountDown = new CountDownTimer(toastDurationInMilliSeconds, 1000 /*Tick duration - the toast is shown again on every tick*/) {
	        public void onTick(long millisUntilFinished) {mToastToShow.show();}
	        public void onFinish() {mToastToShow.cancel();}
	    };
	    // Show the toast and starts the countdown
	    mToastToShow.show();
	    toastCountDown.start();
	}
   
   
}
