/*
 * Checks and requests a fixed set of Android runtime permissions for an activity passed in as a
 * context, and shows a non-cancelable alert whose OK button can finish that activity. The denied
 * and never-ask-again flags are static, so every handler instance shares them; requestPermission
 * resets both to false before asking, and the public setters change them afterwards. The class
 * extends AppCompatActivity but is built with a plain constructor and makes its Android calls
 * through the stored context.
 */
package com.solrator.identityGuard.permissions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.R;

public class PermissionsHandler extends AppCompatActivity {


    protected static String TAG = "PermissionsHandler";
    private String[] requiredPermissions;
    private static boolean wasPermissionDenied = false;
    private static boolean wasPermissionNeverAskAgainChecked = false;
    private Context ctx;

    /**
     * ctx must be an Activity for requestPermission and ONCLICK_WITH_FINISH, which cast it.
     */
    public PermissionsHandler(Context ctx, String[] requiredPermissions){
        this.requiredPermissions = requiredPermissions;
        this.ctx = ctx;
    }

    public boolean hasPermission(){
        boolean hasPermissions = true;
        for(String p :requiredPermissions){
            // Below API 23 the check is skipped, so the result stays true; an empty array also
            // gives true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                hasPermissions = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
                if(!hasPermissions){
                    break;
                }
            }
        }
        return hasPermissions;
    }

    public void requestPermission(){
        LogDelegate.logInfo(TAG, "Request Permissions for activity:" + ((Activity) ctx).getLocalClassName());
        setWasPermissionNeverAskAgainChecked(false);
        setWasPermissionDenied(false);
        // Request code 1 is the value the activity's permission result callback receives.
        ActivityCompat.requestPermissions((Activity) ctx, requiredPermissions, 1);
    }


    public Dialog showErrorDialog(Activity ctx, String ex, DialogInterface.OnClickListener method) {
        AlertDialog alert = null;
        // Returns null and shows nothing when the activity is null or finishing.
        if ((ctx != null) && (!ctx.isFinishing())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
            dialog.setMessage(ex);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setPositiveButton(ctx.getString(R.string.ok), method);
            dialog.setCancelable(false);
            alert = dialog.show();
        }
        return alert;
    }
    /**
     * Finishes the stored ctx activity, not the activity passed to showErrorDialog.
     */
    public final DialogInterface.OnClickListener ONCLICK_WITH_FINISH = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            dialog.cancel();
            ((Activity) ctx).finish();
        }
    };

    public boolean wasPermissionDenied(){
        return wasPermissionDenied;
    };

    public boolean wasPermissionNeverAskAgainChecked(){
        return wasPermissionNeverAskAgainChecked;
    }

    public void setWasPermissionDenied(boolean isPermissionDenied){
        // Writes the static field through this, so the value is seen by all instances.
        this.wasPermissionDenied = isPermissionDenied;
    }

    public void setWasPermissionNeverAskAgainChecked(boolean isPermissionNeverAsk) {
        this.wasPermissionNeverAskAgainChecked = isPermissionNeverAsk;
    }
}
