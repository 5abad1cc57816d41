/*
 * One name/value pair of a Transaction. Transaction.getDataToSign hashes detail and then value,
 * each as UTF-8 followed by a zero byte, with null counted as empty.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;

/**
 * One name/value line of a transaction.
 */
public class TransactionDetail implements Serializable {

    /**
     * Fixed, so serialized details can still be read back as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String detail;
    private String value;

    public TransactionDetail() {
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
