package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.DialogInterface;

import com.solrator.identityGuard.mobile.sdk.TeePolicy;

/**
 * Shows the user the message that comes before a third-party token manager is licensed.
 */
public interface ThirdPartyTokenPreLicensingListener {

    void showPreLicensingMessage(TeePolicy teePolicy, DialogInterface.OnClickListener onClickListener);
}
