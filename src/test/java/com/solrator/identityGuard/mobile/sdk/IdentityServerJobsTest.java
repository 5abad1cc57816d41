package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrator.identityGuard.identity.IGConfig;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;

import java.net.URL;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.identityserver.IdentityServer;

/** Activation, registration and transactions through the SDK classes, against the identity-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdentityServerJobsTest {
    private Context ctx;
    private IdentityServer server;
    private CommCallback cb;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // as ApplicationController and StorageManager.init start the SDK
        PlatformDelegate.setApplicationScheme("igmobileotp");
        ThirdPartyTokenManagerFactory.setContext(ctx);
        PlatformDelegate.initialize(ctx);
        cb = PlatformDelegate.getCommCallback();
        server = IdentityServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void onlineActivationThenOnlineTransactionConfirmedAtServer() throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        IGConfig config = IGConfig.load(ctx, new URL(server.getBaseUrl()));
        assertEquals(server.getBaseUrl(), config.getTransactionURL());
        assertTrue(config.getSmallGraphic().length > 0);
        TransactionProvider tp = new TransactionProvider(ctx, config.getTransactionURL());

        IdentityGuardMobileException refused = assertThrows(IdentityGuardMobileException.class, () ->
                tp.createIdentityUsingRegPassword(cb, "WRONGPASSWD", issued.serialNumber, "dev", false, true, true, true));
        assertEquals("UNAUTHORIZED", refused.getMessage());
        Identity id = tp.createIdentityUsingRegPassword(cb, issued.registrationPassword, issued.serialNumber, "dev",
                false, true, true, true);
        assertTrue(id.isRegisteredForOnlineTransactions());
        assertNull(id.getRegistrationCode());

        IdentityServer.QueuedTransaction queued = server.queueTransaction(issued.serialNumber, true, "Pay", "Amount", "10.00");
        Transaction txn = tp.poll(cb, id);
        assertEquals(queued.txnId, txn.getTransactionId());
        assertEquals(TransactionMode.ONLINE, txn.getTransactionMode());
        assertEquals("10.00", txn.getDetails()[0].getValue());
        assertNull(tp.poll(cb, id));

        txn.setTransactionResponse(TransactionResponse.CONCERN);
        assertFalse(tp.authenticateTransaction(cb, id, txn, "00000000"));
        assertTrue(tp.authenticateTransaction(cb, id, txn, TransactionProvider.getConfirmationCode(id, txn)));
        assertEquals("CONCERN", server.responseOf(queued.txnId));
    }

    @Test
    public void typedActivationRegistersAndUsesTheSeed() throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity(6, false);
        IdentityServer.IssuedIdentity other = server.issueIdentity(6, false);
        TransactionProvider tp = new TransactionProvider(ctx, server.getBaseUrl());
        Identity wrong = IdentityProvider.generate("dev", issued.serialNumber, other.activationCode, new MobileSecurityPolicy());
        assertThrows(IdentityGuardMobileException.class, () -> tp.register(cb, "dev", false, true, true, true, wrong));

        Identity id = IdentityProvider.generate("dev", issued.serialNumber, issued.activationCode, new MobileSecurityPolicy());
        assertTrue(tp.register(cb, "dev", false, true, true, true, id));
        assertNull(id.getRegistrationCode());
        long now = System.currentTimeMillis();
        assertEquals(server.otp(issued.serialNumber, now), id.getOTP(now));
        assertTrue(tp.changeNotifyStatus(cb, id, true, true, "reg"));
        assertTrue(id.isRegisteredForNotifications());
        assertTrue(tp.validateDeviceTimeAgainstServerWithWindow(cb, 30));
        assertEquals(Collections.singletonMap(issued.serialNumber, false),
                tp.pollIdentitiesForZaldedorLicense(cb, issued.serialNumber));

        String challenge = Identity.getUnlockChallenge();
        assertTrue(id.confirmUnlockCode(challenge, server.unlockCode(issued.serialNumber, challenge)));

        IdentityServer.QueuedTransaction queued = server.queueTransaction(issued.serialNumber, false, "Sign", "To", "Bob");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.offlineTransactionLink(queued)));
        Transaction txn = id.getOfflineTransactionFromUrlParams(ctx, (OfflineTransactionUrlParams) PlatformDelegate.parseLaunchUrl(link));
        assertEquals("Bob", txn.getDetails()[0].getValue());
        assertTrue(server.checkConfirmationCode(queued.txnId, TransactionProvider.getConfirmationCode(id, txn)));
    }
}
