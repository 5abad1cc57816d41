/*
 * Asks for the PIN a second time and hands the entry back to the screen that started it, such as
 * PINChange. A submitted entry returns result 0 with the value under PIN_VALUE; closing returns
 * result 1 with no data.
 */
package com.solrator.identityGuard.mobile;

import android.content.Intent;
import android.os.Bundle;

/**
 * PIN confirmation screen
 *
 */
public class PINConfirm extends PINEntry {

    /**
     * Extra key under which the confirmed PIN is returned.
     */
    public final static String PIN_VALUE = "value";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.pinconfirm);
    }
        
    @Override
    public void validatePIN() {
        Intent data = new Intent();
        data.putExtra(PIN_VALUE, getPINValue());
        setResult(0, data);
        finish();
    }

    @Override
    public String getInfoText() {
        return getString(R.string.pinenterconfirm);
    }

    @Override
    public void close() {
        setResult(1, null);
        finish();
    }
}
