/*
 * Base activity that reports its lifecycle and user input to the shared IdleManager: resume(this)
 * on resume, stop() on pause and activity() on each interaction, all skipped while idle tracking
 * is disabled for the instance. A child started with request code 0 to 2 that returns code 0
 * counts as activity. Any other code is handed up unchanged and this activity finishes, so a
 * non-zero code unwinds a whole chain of such screens.
 */
package com.solrator.identityGuard.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.solrator.identityGuard.identity.IdleManager;

public class ActivityWithIdle extends AppCompatActivity
{
    /**
     * Per-instance switch; while true this screen never resumes, stops or resets the idle timer.
     */
    private boolean mDisableIdle = false;

    @Override
    public void onResume()
    {
        super.onResume();
        if (!mDisableIdle)
            IdleManager.getInstance(getApplicationContext()).resume(this);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (!mDisableIdle)
            IdleManager.getInstance(getApplicationContext()).stop();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        if (!mDisableIdle)
            IdleManager.getInstance(getApplicationContext()).activity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 0:
            case 1:
            case 2:
                // Code 0 means success in this code, the same value finishWithOk sets.
                if (resultCode == 0)
                {
                    if (!mDisableIdle)
                        IdleManager.getInstance(getApplicationContext()).activity();
                }
                else
                {
                    setResult(resultCode, null);
                    finish();
                }
                break;
        }
    }

    void setDisableIdle(boolean value)
    {
        mDisableIdle = value;
    }

    boolean getDisableIdle()
    {
        return mDisableIdle;
    }

    void dismiss(Dialog dialog)
    {
        if (dialog != null)
            dialog.dismiss();
    }

    void finishWithOk(Intent data)
    {
        setResult(0, data);
        finish();
    }

    boolean finishIfNotOk(int responseCode)
    {
        boolean finished = false;
        // Only a non-zero code ends the activity; the return value tells the caller whether it
        // must stop its own work.
        if (responseCode != 0)
        {
            setResult(responseCode, null);
            finish();
            finished = true;
        }

        return finished;
    }

    void finishWithOk()
    {
        finishWithOk(null);
    }

    void finishWithActivity(Intent newActivity)
    {
        // finish() only marks this activity to end, so the new one still starts and this one
        // leaves the back stack.
        finish();
        startActivity(newActivity);
    }
}
