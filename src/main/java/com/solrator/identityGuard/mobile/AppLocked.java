/*
 * Locked screen that offers unlock when Identities holds at least one entry and otherwise offers
 * reinitialisation, switching its text and menu on that count. Unlock starts another activity with
 * request code 2 and returns that activity's result code unchanged. Back sets the IdleManager
 * force-exit flag and returns 1, and a resume that finds the flag set returns 2. The reinit dialog
 * is kept in mDialog so it can be replaced or closed on destroy.
 */
package com.solrator.identityGuard.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;

public class AppLocked extends AppCompatActivity
{
    boolean mUnlock = true;
    private Dialog mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applocked);

        getSupportActionBar().setTitle(R.string.applocked);

        // Read only at creation; onCreateOptionsMenu uses the same flag, so with zero identities
        // only the reinit item is visible.
        mUnlock = Identities.getInstance().size() > 0;
        ((TextView) findViewById(R.id.applockedtext)).setText(getString(mUnlock ? R.string.applockedtext : R.string.reinittext));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (null != mDialog)
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (IdleManager.getInstance(getApplicationContext()).getForceExit())
        {
            setResult(2);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The flag is kept in the shared IdleManager instance, so it outlives this activity and is
        // what onResume checks.
        IdleManager.getInstance(getApplicationContext()).setForceExit(true);
        setResult(1, null);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.applocked, menu);

        MenuItem unlock = menu.findItem(R.id.menu_unlock);
        MenuItem reinit = menu.findItem(R.id.menu_reinit);

        if (mUnlock)
        {
            unlock.setEnabled(true);
            unlock.setVisible(true);
            reinit.setEnabled(false);
            reinit.setVisible(false);
        }
        else
        {
            unlock.setEnabled(false);
            unlock.setVisible(false);
            reinit.setEnabled(true);
            reinit.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rv = true;

        switch (item.getItemId())
        {
            case R.id.menu_unlock:
                startActivityForResult(new Intent(Unlock.class.getName()), 2);
                break;

            case R.id.menu_reinit:
                // Close any earlier dialog before replacing the reference, so only one reinit
                // dialog is tracked and onDestroy can close it.
                if (mDialog != null)
                    mDialog.dismiss();
                mDialog = Util.reinit(this, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clear the reference once the dialog is answered, so onDestroy does not
                        // dismiss it again.
                        mDialog = null;
                    }
                });
                break;

            case R.id.menu_info:
                Util.help(this, "2", RequestCode.HELP, true, true);
                break;

            default:
                rv = false;
                break;
        }

        return rv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 2:
                // The unlock result is passed straight through, whatever its code, and the lock
                // screen closes.
                setResult(resultCode, null);
                finish();
                break;
        }
    }
}
