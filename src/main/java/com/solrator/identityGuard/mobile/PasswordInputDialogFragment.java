package com.solrator.identityGuard.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for a password in a dialog. The arguments are "title" (a string resource id) and "message"
 * (text). The hosting activity implements {@link InputDialogListener} and gets the password, or
 * null when the user cancels.
 */
public class PasswordInputDialogFragment extends DialogFragment
{
    /**
     * Receives the result of the dialog.
     */
    public interface InputDialogListener
    {
        /**
         * @param content the text entered, or null if the dialog was cancelled.
         */
        void onFinishedDialog(String content);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getString("message"))
                .setView(password)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finished(password.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finished(null);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Back or a touch outside the dialog.
        super.onCancel(dialog);
        finished(null);
    }

    private void finished(String content)
    {
        ((InputDialogListener) getActivity()).onFinishedDialog(content);
    }
}
