/*
 * Shows one transaction, chosen by the "txnid" extra, and lets the user confirm it, cancel it or
 * raise a concern about it. Each action first checks the transaction mode. A null, empty, CLASSIC
 * or OFFLINE mode sends confirm and concern to a credential screen and handles cancel in a local
 * yes/no dialog. Any other mode builds a response code and sends it through an
 * OnlineTransactionResponse task, after asking first if the confirm-actions preference is set; the
 * task then calls completeTransaction, which opens TransactionDetails. Results from child screens
 * go back to the caller with the identity name under "id", and mDialog holds the one dialog on
 * screen.
 */
package com.solrator.identityGuard.mobile;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.TransactionDetail;
import com.solrator.identityGuard.mobile.sdk.TransactionMode;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.TransactionResponse;

public class TransactionProcess extends ActivityWithIdle
{
    /**
     * Tag passed to LogDelegate for every log line from this screen.
     */
    public static final String LOG_COMPONENT = TransactionProcess.class.getName();
    
    /**
     * Identity that owns the transaction. Its name fills the summary and the "id" result extra,
     * and its base identity is passed to TransactionProvider when a response code is built.
     */
    private TokenIdentity mId;
    /**
     * Only one dialog is kept. Each new dialog dismisses the previous one first, and the yes/no
     * listeners set this back to null once answered.
     */
    private Dialog mDialog;
    /**
     * Looked up in onCreate, which throws if it is missing. The send methods, the cancel dialog
     * and the failure path change its status and save it through TransactionManager.
     */
    private IGTransaction mTransaction;
    
    private static final int MENU_INFO = 1;
    
    private static final int TRANSACTION_CONFIRM = 1;
    private static final int TRANSACTION_CANCEL = 2;
    private static final int TRANSACTION_CONCERN = 3;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transprocess);

        Helpers.getDefaultActionBar(this, R.string.transaction, true);
        
        // Get the txn from tx manager
        final String txn = getIntent().getStringExtra("txnid");
        // A missing extra, or an id that TransactionManager does not hold, is fatal. Callers must
        // therefore pass the id of a stored transaction.
        if (txn == null)
            throw new IllegalArgumentException("Unknown transaction ID.");
        mTransaction = TransactionManager.getInstance().get(txn);
        if (mTransaction == null)
            throw new IllegalArgumentException("Unknown transaction.");
        mId = Identities.getInstance().getByIdOrDeletedId(mTransaction.getIdentityId());

        ViewGroup idlayout = (ViewGroup)findViewById(R.id.id);
        Util.setTransactionHeader(idlayout, mId, false, this);

        TextView summaryView = (TextView)findViewById(R.id.summary);
        if (summaryView == null)
        {
            throw new IllegalStateException("TextView 'summary' is null");
        }
        // A summary sent with the transaction is used as is. Only when it is null or empty is one
        // built from three presence flags, which pick one of eight string resources. Example:
        // details present, app name empty and user id set gives
        // txn_details_auth_summary_no_appname, filled with the user id and the identity name.
        boolean hasDetails, hasAppName, hasUserId;
        String summary = mTransaction.getSummary();
        if (summary == null || summary.isEmpty())
        {
            hasDetails = mTransaction.getDetails() == null ||
                		 mTransaction.getDetails().length == 0 ? false : true;
            hasAppName = mTransaction.getAppName() == null ||
                		 mTransaction.getAppName().isEmpty() ? false : true;
            hasUserId = mTransaction.getUserId() == null ||
                		mTransaction.getUserId().isEmpty() ? false : true;
            
            if (hasDetails && hasAppName && hasUserId)
                summary = getString(R.string.txn_details_auth_summary, mTransaction.getAppName(), mTransaction.getUserId(), mId.getName());
            else if (hasDetails && hasUserId)
            	summary = getString(R.string.txn_details_auth_summary_no_appname, mTransaction.getUserId(), mId.getName());
            else if (hasDetails && hasAppName)
                summary = getString(R.string.txn_details_auth_summary_no_userid, mTransaction.getAppName(), mId.getName());
            else if (hasDetails)
                summary = getString(R.string.txn_details_auth_summary_no_appname_no_userid, mId.getName());
            else if (hasAppName && hasUserId)
                summary = getString(R.string.txn_auth_summary, mTransaction.getAppName(), mTransaction.getUserId(), mId.getName());
            else if (hasAppName)
                summary = getString(R.string.txn_auth_summary_no_userid, mTransaction.getAppName(), mId.getName());
            else if (hasUserId)
                summary = getString(R.string.txn_auth_summary_no_appname, mTransaction.getUserId(), mId.getName());
            else
                summary = getString(R.string.txn_auth_summary_no_appname_no_userid, mId.getName()); 
        }
        summaryView.setTextColor(getResources().getColor(android.R.color.black));
        summaryView.setText(summary);
        
        TableLayout table = (TableLayout)findViewById(R.id.details);
        TransactionDetail[] details = mTransaction.getDetails();
        // Each detail adds a separator and then a name/value row, in array order, so the first row
        // also has a separator above it.
        if (details != null && details.length > 0)
        {
            for (int i = 0; i < details.length; i++)
            {
                addRow(table, details[i].getDetail(), details[i].getValue());
            }
        }
        else
        {
            // hide the Transaction Details table when the transaction has no details
            ((TextView) findViewById(R.id.txnDetails)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.detailsLayout)).setVisibility(View.GONE);
        }

        // Each of the three buttons routes to its action method, which decides the mode-specific
        // path.
        Button b = (Button)findViewById(R.id.ok);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirm();
            }
        });
        b = (Button)findViewById(R.id.cancel);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });
        
        b = (Button)findViewById(R.id.concern);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                concern();
            }
        });
        
        // Clears the notification posted with id 0, now that a transaction is on screen.
        final NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(0);
    }
    
    /**
     * Rows are inflated with the table as parent but not attached, so they get the table's layout
     * params, and are then added explicitly in call order.
     */
    private void addRow(TableLayout table, String name, String value)
    {
        LayoutInflater inflator = getLayoutInflater();
        
        View v = inflator.inflate(R.layout.separator, table, false);
        table.addView(v);
        
        TableRow row = (TableRow)inflator.inflate(R.layout.transdetailrow, table, false);
        TextView tv = (TextView)row.findViewById(R.id.detail);
        tv.setText(name);
        tv = (TextView)row.findViewById(R.id.value);
        tv.setText(value);
        table.addView(row);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // A notification tapped while this screen is on top brings its txnid here; show that one.
        super.onNewIntent(intent);
        setIntent(intent);
        // recreate() reruns onCreate, which reads the txnid from the intent just set, so every
        // view is rebuilt for the new transaction.
        recreate();
    }

    @Override
    public void onBackPressed()
    {
        // TransactionPending reads RESULT_FIRST_USER as a request to open the next pending
        // transaction when more than one was listed, rather than closing.
        setResult(RESULT_FIRST_USER, null);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
        case MENU_INFO:
            Util.help(this, "3", RequestCode.HELP);
            break;
        case android.R.id.home:
            Util.navigateUp(this);
            break;
        default:
            ret = false;
            break;
        }
        return ret;
    }

    private void confirm()
    {
        // Modes that are null, empty, CLASSIC or OFFLINE go to TransactionConfirm under request 14
        // for credentials. The null test comes first, so equals is never reached with a null mode.
        // Any other mode is answered online from this screen.
        final TransactionMode transMode = mTransaction.getTransactionMode();
        final boolean isMalformedMode = (transMode == null || transMode.toString().isEmpty()) ? true : false;
        if (isMalformedMode                                          || 
            transMode.equals(TransactionMode.CLASSIC)                ||
            transMode.equals(TransactionMode.OFFLINE))
        {
            // Go to dialog to get credentials
            Intent intent = new Intent();
            intent.putExtra("txnid", mTransaction.getTransactionId());
            intent.setClass(this, TransactionConfirm.class);
            startActivityForResult(intent, 14);
        }
        else
        {
            final PreferencesManager pm = PreferencesManager.getInstance(getApplicationContext());
            // With the confirm-actions preference on, a yes/no dialog must be accepted first; any
            // other button only closes it.
            final boolean isConfirmActions = pm.getConfirmActionsPreference();
            if (isConfirmActions)
            {
                if (mDialog != null)
                    mDialog.dismiss();
               
                mDialog = DialogUtils.yesno(this, getString(R.string.online_confirm_confirm_msg) ,
                        getString(R.string.transaction_confirm_dialog_title),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The field is cleared before the send runs, so an error in the
                                // send can put its own error dialog there.
                                mDialog.dismiss();
                                mDialog.cancel();
                                mDialog = null;
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    sendConfirm();
                                    break;
                                default:
                                    break;
                                }   
                            }
                        });     
            }
            else
            {
                sendConfirm();
            }
        }
    }
    
    private void sendConfirm()
    {
        try
        {
            LogDelegate.logDebug(LOG_COMPONENT, "Confirming transaction...");
            // Status and response are set on the shared transaction before the response code is
            // built from the identity and the transaction.
            mTransaction.setStatus(IGTransaction.STATUS_CONFIRM);
            mTransaction.setTransactionResponse(TransactionResponse.CONFIRM);
            OnlineTransactionResponse otr = new OnlineTransactionResponse(
                    TransactionProvider.getConfirmationCode(mId.getBaseIdentity(), mTransaction));
            // Starts the task that sends the code; its outcome reaches completeTransaction through
            // completeOnlineTransaction.
            otr.execute(new Void[0]);
            
            // Update list before setting up next transaction
            TransactionManager.getInstance().save();
        }
        catch (Exception e)
        {
            // Any exception in the block ends here and shows the same code-generation error,
            // whether it came from building the code, starting the task or saving.
            LogDelegate.logError(LOG_COMPONENT, "An error occurred while sending a transaction response", e);
            if (mDialog != null)
                mDialog.dismiss();
            
            mDialog = DialogUtils.error(this, getString(R.string.error_generating_confirmation_code),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the error leaves the user on this screen to pick an action
                            // again.
                            mDialog.dismiss();
                            mDialog.cancel();
                        }
                    });
        }
    }
    
    private void concern()
    {
        // Same routing as confirm, with TransactionConcern as the credential screen and
        // sendConcern for online modes.
        final TransactionMode transMode = mTransaction.getTransactionMode();
        final boolean isMalformedMode = (transMode == null || transMode.toString().isEmpty()) ? true : false;
        if (isMalformedMode                                          || 
            transMode.equals(TransactionMode.CLASSIC)                ||
            transMode.equals(TransactionMode.OFFLINE))
        {
            // Go to dialog to get credentials
            Intent intent = new Intent();
            intent.putExtra("txnid", mTransaction.getTransactionId());
            intent.setClass(this, TransactionConcern.class);
            startActivityForResult(intent, 14);
        }
        else
        {
            final PreferencesManager pm = PreferencesManager.getInstance(getApplicationContext());
            final boolean isConfirmActions = pm.getConfirmActionsPreference();
            if (isConfirmActions)
            {
                if (mDialog != null)
                    mDialog.dismiss();
               
                mDialog = DialogUtils.yesno(this, getString(R.string.online_confirm_concern_msg),
                        getString(R.string.transaction_confirm_dialog_title),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mDialog.dismiss();
                                mDialog.cancel();
                                mDialog = null;
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    sendConcern();
                                    break;
                                default:
                                    break;
                                }   
                            }
                        });     
            }
            else
            {
                sendConcern();
            }
        }
    }
    
    private void sendConcern()
    {
        try
        {
            LogDelegate.logDebug(LOG_COMPONENT, "Concerning transaction...");
            // Same sequence as sendConfirm, with the concern status and response.
            mTransaction.setStatus(IGTransaction.STATUS_CONCERN);
            mTransaction.setTransactionResponse(TransactionResponse.CONCERN);
            OnlineTransactionResponse otr = new OnlineTransactionResponse(
                    TransactionProvider.getConfirmationCode(mId.getBaseIdentity(), mTransaction));
            otr.execute(new Void[0]);
            
            // Update list before setting up next transaction
            TransactionManager.getInstance().save();
        }
        catch (Exception e)
        {
            LogDelegate.logError(LOG_COMPONENT, "An error occurred while sending a transaction response", e);
            if (mDialog != null)
                mDialog.dismiss();
            
            mDialog = DialogUtils.error(this, getString(R.string.error_generating_confirmation_code),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mDialog.dismiss();
                            mDialog.cancel();
                        }
                    });
        }
    }
    
    private void cancel()
    {
        // Unlike confirm and concern, a cancel in these modes never goes to a credential screen.
        // It asks yes/no here, with no title, and handles the answer locally.
        final TransactionMode transMode = mTransaction.getTransactionMode();
        final boolean isMalformedMode = (transMode == null || transMode.toString().isEmpty()) ? true : false;
        if (isMalformedMode                                          || 
            transMode.equals(TransactionMode.CLASSIC)                ||
            transMode.equals(TransactionMode.OFFLINE))
        {
            if (mDialog != null)
                mDialog.dismiss();
            
            mDialog = DialogUtils.yesno(this, getString(R.string.online_confirm_cancel_msg),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // On yes, the cancel is recorded and saved on the device only,
                                // with no response sent. The notification is then cleared and
                                // TransactionDetails is opened under request 13, whose result
                                // closes this screen. If the save fails, the error is only logged
                                // and the details screen is not opened.
                                try
                                {
                                    // User clicked Cancel button. Set transaction
                                    // status to cancelled and refresh transactions
                                    // list.
                                    mTransaction.setStatus(IGTransaction.STATUS_CANCELED);
                                    mTransaction.setTransactionResponse(TransactionResponse.CANCEL);
                                    TransactionManager.getInstance().save();
                                    final NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                                    mgr.cancel(0);
                                    Intent intent = new Intent();
                                    // show details of the transaction that was just canceled
                                    intent.putExtra("txnid", mTransaction.getTransactionId());
                                    intent.setClass(TransactionProcess.this, TransactionDetails.class);
                                    startActivityForResult(intent, 13);
                                }
                                catch (Exception e)
                                {
                                    LogDelegate.logError(LOG_COMPONENT, "Error saving transaction.", e);
                                }
                            // The positive case falls through to here after its try block. Every
                            // answer ends by clearing mDialog.
                            default:
                                break;
                            }
                            mDialog = null;
                        }
                    });     
        }
        else
        {
            // Online modes work as in confirm: an optional yes/no step depending on the
            // preference, then sendCancel.
            final PreferencesManager pm = PreferencesManager.getInstance(getApplicationContext());
            final boolean isConfirmActions = pm.getConfirmActionsPreference();
            if (isConfirmActions)
            {
                if (mDialog != null)
                    mDialog.dismiss();
                   
                mDialog = DialogUtils.yesno(this, getString(R.string.online_confirm_cancel_msg),
                        getString(R.string.transaction_confirm_dialog_title), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mDialog.dismiss();
                                mDialog.cancel();
                                mDialog = null;
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    sendCancel();
                                    break;
                                default:
                                    break;
                                }
                            }
                        });        
            }
            else
            {
                sendCancel();
            }
        }    
    }
    
    private void sendCancel()
    {
        try
        {
            LogDelegate.logDebug(LOG_COMPONENT, "Canceling transaction...");
            // Same sequence as sendConfirm, with the canceled status and cancel response.
            mTransaction.setStatus(IGTransaction.STATUS_CANCELED);
            mTransaction.setTransactionResponse(TransactionResponse.CANCEL);
            OnlineTransactionResponse otr = new OnlineTransactionResponse(
                    TransactionProvider.getConfirmationCode(mId.getBaseIdentity(), mTransaction));
            otr.execute(new Void[0]);
            
            // Update list before setting up next transaction
            TransactionManager.getInstance().save();
        }
        catch (Exception e)
        {
            LogDelegate.logError(LOG_COMPONENT, "An error occurred while sending a transaction response", e);
            if (mDialog != null)
                mDialog.dismiss();
            
            mDialog = DialogUtils.error(this, getString(R.string.error_generating_confirmation_code),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mDialog.dismiss();
                            mDialog.cancel();
                        }
                    });
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Some events return to IG without interacting with the required
        // transaction, so report the identity to display back to IG.
        Intent res = new Intent();
        // The identity name is added before the switch, so every result sent to the caller carries
        // it; TransactionPending passes it on to the main screen.
        res.putExtra("id", mId.getName());
        
        switch (requestCode)
        {
        // The details screen is done; its result is passed on and this screen closes.
        case 13:
            setResult(resultCode, res);
            finish();
            break;
        // A Help result other than RESULT_CANCELED closes this screen, reporting RESULT_CANCELED.
        // A canceled Help leaves it open.
        case RequestCode.HELP:
            // Unless Help was canceled, return reporting RESULT_CANCELED
            if (resultCode != RESULT_CANCELED)
            {
                setResult(RESULT_CANCELED, res);
                finish();
            }
            break;
        // Results from the credential screens; request 15 is not started in this class.
        // RESULT_FIRST_USER keeps this screen open for another choice, and any other result is
        // passed up with the identity name.
        case 14:
        case 15:
            if (resultCode != RESULT_FIRST_USER)
            {
                setResult(resultCode, res);
                finish();
            }
            break;
        }
    }
    
    /**
     * Binds the shared online-response task to this activity, identity and transaction, and routes
     * its outcome back here.
     */
    private class OnlineTransactionResponse extends Util.OnlineTransactionResponse
    {
        public OnlineTransactionResponse(String response)
        {
            super(TransactionProcess.this, TransactionProcess.this.mId, TransactionProcess.this.mTransaction, response);
        }

        @Override
        protected void completeOnlineTransaction(Boolean result)
        {
            // A null outcome counts as a failure.
            TransactionProcess.this.completeTransaction(result == null ? false : result);
        }
    }
    
    /**
     * On success, TransactionDetails opens and this screen finishes at once, so Back from details
     * does not return here. On failure, an error dialog appears. Dismissing it marks the
     * transaction STATUS_ERROR and saves it, with a save failure only logged, then opens details
     * and finishes the same way.
     */
    private void completeTransaction(boolean success)
    {
        if (success)
        {
            // On transaction successful, go display result of transaction
            Intent intent = new Intent();
            intent.putExtra("txnid", mTransaction.getTransactionId());
            intent.setClass(this, TransactionDetails.class);
            startActivityForResult(intent, 13);
            finish();
        }
        else
        {
            mDialog = DialogUtils.error(this, getString(R.string.online_transaction_failed),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mDialog.dismiss();
                            mDialog.cancel();
                            mTransaction.setStatus(IGTransaction.STATUS_ERROR);
                            try
                            {
                                TransactionManager.getInstance().save();
                            }
                            catch (Exception e)
                            {
                                // This exception is non-critical, so just log it.
                                LogDelegate.logWarning(LOG_COMPONENT, "The following exception is benign: ", e);
                            }
                            Intent intent = new Intent();
                            intent.putExtra("txnid", mTransaction.getTransactionId());
                            intent.setClass(getApplicationContext(), TransactionDetails.class);
                            startActivityForResult(intent, 13);
                            finish();
                        }
                    });
        }
    }
}
