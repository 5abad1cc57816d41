package com.solrator.identityGuard.mobile.sdk;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * A transaction sent by the Identity Guard server (or scanned from an offline link) for the user
 * to confirm, concern or cancel.
 */
public class Transaction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transactionId;
    private String identityId;
    private Date date;
    private TransactionDetail[] details;
    private TransactionMode transactionMode;
    private String summary;
    private String appName;
    private String userId;
    private TransactionResponse transactionResponse;

    public Transaction() {
    }

    /**
     * The data that the OCRA confirmation code signs: SHA-256 over the UTF-8 transaction id and
     * each detail name and value, each followed by a zero byte. Summary, application name and user
     * id are not covered, so a transaction read back from storage signs the same way.
     *
     * @return the 32 bytes of the OCRA question
     */
    public byte[] getDataToSign() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        append(out, transactionId);
        if (details != null) {
            for (TransactionDetail detail : details) {
                append(out, detail.getDetail());
                append(out, detail.getValue());
            }
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(out.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static void append(ByteArrayOutputStream out, String value) {
        try {
            byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
            out.write(bytes, 0, bytes.length);
            out.write(0);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public TransactionDetail[] getDetails() {
        return details;
    }

    public void setDetails(TransactionDetail[] details) {
        this.details = details;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(TransactionMode transactionMode) {
        this.transactionMode = transactionMode;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public TransactionResponse getTransactionResponse() {
        return transactionResponse;
    }

    public void setTransactionResponse(TransactionResponse transactionResponse) {
        this.transactionResponse = transactionResponse;
    }
}
