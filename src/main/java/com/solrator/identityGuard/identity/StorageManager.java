/*
 * Hands the context to each storage singleton at startup. reinit() deletes the key and PIN files
 * and drops the cached instances so they are rebuilt on next use.
 */
package com.solrator.identityGuard.identity;

import android.content.Context;

import com.solrator.identityGuard.mobile.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobile.crypto.android.PRNGFixes;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;

public class StorageManager {
	
	/**
	 * This must run before any getInstance, because the KeyManager and PINManager constructors
	 * read their stored context.
	 */
	public static void init(Context context) {
		PRNGFixes.apply();
		PlatformDelegate.initialize(context);
		PlatformDelegate.setApplicationId(APPLICATION_ID);
		IGHelp.init(context);
		KeyManager.init(context);
		Identities.init(context);
		PINManager.init(context);
		TransactionManager.init(context);
		DeviceKeyManager.init(context);
	}
	
	public static void reinit() {
		PRNGFixes.apply();
		KeyManager.reinit();
		Identities.reinit();
		PINManager.reinit();
		TransactionManager.reinit();
		IdleManager.init();
		DeviceKeyManager.reinit();
	}
	
	private static final String APPLICATION_ID="entrust.mobileotp"; //$NON-NLS-1$
	
}
