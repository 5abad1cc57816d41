package com.solrator.identityGuard.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.PINUtils;

/**
 * Base of the PIN screens (PINVerify, PINChange, PINConfirm): the screen's info text, one PIN
 * field and an OK button. OK, or the keyboard's done key, hands a full-length entry to
 * validatePIN(). Back goes through close(), so that it never returns the default result 0, which
 * the callers read as a verified PIN.
 *
 * It is no ActivityWithIdle: the idle manager must not start a PIN screen from a PIN screen.
 */
public abstract class PINEntry extends AppCompatActivity
{
    private EditText mPIN;
    private Button mOk;

    /**
     * Checks the value in getPINValue() and sets the result of the screen.
     */
    public abstract void validatePIN();

    /**
     * @return the text shown above the PIN field.
     */
    public abstract String getInfoText();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pinentry);

        ((TextView) findViewById(R.id.pininfo)).setText(getInfoText());

        mOk = (Button) findViewById(R.id.pinok);
        mOk.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                validatePIN();
            }
        });

        mPIN = (EditText) findViewById(R.id.pinvalue);
        mPIN.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PINUtils.REQUIRED_PIN_LENGTH) });
        mPIN.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                // OK is enabled only for a full-length PIN.
                mOk.setEnabled(s.length() == PINUtils.REQUIRED_PIN_LENGTH);
            }
        });
        mPIN.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE && mOk.isEnabled())
                    validatePIN();
                return actionId == EditorInfo.IME_ACTION_DONE;
            }
        });
    }

    /**
     * @return the PIN as entered.
     */
    String getPINValue()
    {
        return mPIN.getText().toString();
    }

    /**
     * Clears the entry, so the user starts again.
     */
    void reset()
    {
        mPIN.setText("");
    }

    /**
     * @return true if leaving this screen without a PIN closes the application.
     */
    public boolean getForceExit()
    {
        return false;
    }

    /**
     * Leaves the screen without a PIN; each screen sets its own result.
     */
    public abstract void close();

    @Override
    public void onBackPressed()
    {
        // As in AppLocked and Unlock: a forced exit is flagged before the screen closes.
        if (getForceExit())
            IdleManager.getInstance(getApplicationContext()).setForceExit(true);
        close();
    }
}
