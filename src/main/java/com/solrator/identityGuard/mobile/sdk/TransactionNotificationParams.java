package com.solrator.identityGuard.mobile.sdk;

/**
 * The content of a transaction push notification: the transaction id and the instance id, which
 * is the id of the identity (Identity.getIdentityId) that the transaction is for.
 */
public class TransactionNotificationParams {

    private String transactionId;
    private String identityId;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setInstanceId(String instanceId) {
        this.identityId = instanceId;
    }
}
