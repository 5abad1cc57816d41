/*
 * Extends the SDK Transaction with an integer status and converts it to and from org.json objects.
 * encode writes the identity id, transaction id, date, status and a details array, and adds mode,
 * summary, appname and userid only when they are non-null. The JSONObject constructor reads the
 * same keys back: the first five must be present, and the last four are read only when present.
 * The static encode and decode apply this to whole lists, and getStatusString turns a status code
 * into a label.
 */
package com.solrator.identityGuard.identity;

import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionDetail;
import com.solrator.identityGuard.mobile.sdk.TransactionMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IGTransaction extends Transaction {

    /**
     * Each status value is also the index of its label in STATUS_AS_STRING, so a new status must
     * be added at the same position in both places.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_CONFIRM = 1;
    public static final int STATUS_CANCELED = 2;
    public static final int STATUS_CONCERN = 3;
    public static final int STATUS_EXPIRED = 4;
    public static final int STATUS_ERROR = 5;

    private static final String TXN_ID = "id";
    private static final String TXN_TXNID = "txnid";
    private static final String TXN_DATE = "date";
    private static final String TXN_STATUS = "status";
    private static final String TXN_DETAILS = "details";
    private static final String TXN_DETAIL = "detail";
    private static final String TXN_VALUE = "value";
    private static final String TXN_MODE = "mode";
    private static final String TXN_SUMMARY = "summary";
    private static final String TXN_APPNAME = "appname";
    private static final String TXN_USERID = "userid";

    public static final String STATUS_STRING_UNKNOWN = "Unknown";

    /**
     * Labels in status order: for example, STATUS_CONCERN (3) maps to "Concern".
     */
    public static final String[] STATUS_AS_STRING = { "Pending", "Confirm", "Canceled", "Concern", "Expired", "Error" };

    private static final long serialVersionUID = -561674149206479850L;
    /**
     * Written under the "status" key by encode and restored by the JSONObject constructor; no
     * range check is made on it.
     */
    private int status;

    /**
     * Constructor creating a pending transaction.
     *
     * @param trans
     *            Transaction object.
     */
    public IGTransaction(Transaction trans) {
        // Every transaction built from a plain SDK Transaction starts as STATUS_PENDING (0).
        this(trans, STATUS_PENDING);
    }

    /**
     * Constructor with a specific status.
     *
     * @param trans
     *            L{Transaction} object.
     * @param status
     *            Sets the status.
     */
    protected IGTransaction(Transaction trans, int status) {
        // appName and userId are copied here, and encode writes them so they survive a JSON
        // round trip.
        this.setIdentityId(trans.getIdentityId());
        this.setTransactionId(trans.getTransactionId());
        this.setDate(trans.getDate());
        this.setDetails(trans.getDetails());
        this.setTransactionMode(trans.getTransactionMode());
        this.setSummary(trans.getSummary());
        this.setAppName(trans.getAppName());
        this.setUserId(trans.getUserId());
        this.setStatus(status);
    }

    /**
     * Constructor.
     *
     * @param obj
     *            JSONObject to read.
     * @throws Exception
     */
    public IGTransaction(JSONObject obj) throws Exception {
        // getString, getLong, getInt and getJSONArray throw JSONException when a key is missing,
        // so these five keys are mandatory in stored data.
        this.setIdentityId(obj.getString(TXN_ID));
        this.setTransactionId(obj.getString(TXN_TXNID));
        // The date is stored as epoch milliseconds, which matches the getTime value that encode
        // writes.
        this.setDate(new Date(obj.getLong(TXN_DATE)));
        this.setStatus(obj.getInt(TXN_STATUS));
        // The details key must hold an array; an empty array yields a zero-length detail array,
        // not null.
        this.setDetails(this.decodeDetailsArray(obj.getJSONArray(TXN_DETAILS)));
        // Mode is read back with valueOf on the string that encode wrote with toString, so the two
        // must stay matched.
        if (obj.has(TXN_MODE)) {
            this.setTransactionMode(TransactionMode.valueOf(obj.getString(TXN_MODE)));
        }
        if (obj.has(TXN_SUMMARY)) {
            this.setSummary(obj.getString(TXN_SUMMARY));
        }
        if (obj.has(TXN_APPNAME)) {
            this.setAppName(obj.getString(TXN_APPNAME));
        }
        if (obj.has(TXN_USERID)) {
            this.setUserId(obj.getString(TXN_USERID));
        }
    }

    /**
     * Encodes JSONObject.
     *
     * @return JSONObject.
     * @throws Exception
     */
    public JSONObject encode() throws Exception {
        JSONObject obj = new JSONObject();
        obj.put(TXN_ID, this.getIdentityId());
        obj.put(TXN_TXNID, this.getTransactionId());
        // getDate must be non-null here, or encode fails before anything is returned.
        obj.put(TXN_DATE, this.getDate().getTime());
        obj.put(TXN_STATUS, this.status);
        // A null or empty detail array is written as an empty JSON array, so the key is always
        // present for the decoder.
        obj.put(TXN_DETAILS, this.getDetailsArray(this.getDetails()));
        if (this.getTransactionMode() != null) {
            obj.put(TXN_MODE, this.getTransactionMode().toString());
        }
        if (this.getSummary() != null) {
            obj.put(TXN_SUMMARY, this.getSummary());
        }
        if (this.getAppName() != null) {
            obj.put(TXN_APPNAME, this.getAppName());
        }
        if (this.getUserId() != null) {
            obj.put(TXN_USERID, this.getUserId());
        }
        return obj;
    }

    /**
     * Encodes JSONAray.
     *
     * @param list
     *            List<IGTransaction>.
     * @return JSONArray.
     * @throws Exception
     */
    public static JSONArray encode(List<IGTransaction> list) throws Exception {
        JSONArray arr = new JSONArray();
        // A null list gives an empty array rather than an error.
        if (list != null) {
            for (IGTransaction trans : list) {
                arr.put(trans.encode());
            }
        }

        return arr;
    }

    private JSONArray getDetailsArray(TransactionDetail[] details) throws JSONException {
        JSONArray arr = new JSONArray();
        if (details != null && details.length > 0) {
            for (int i = 0; i < details.length; ++i) {
                arr.put(this.getJsonDetail(details[i]));
            }
        }
        return arr;
    }

    private JSONObject getJsonDetail(TransactionDetail detail) throws JSONException {
        JSONObject obj = new JSONObject();
        // Each detail becomes an object with the keys "detail" and "value"; decodeDetailsArray
        // reads both with getString, so both must be present.
        obj.put(TXN_DETAIL, detail.getDetail());
        obj.put(TXN_VALUE, detail.getValue());
        return obj;
    }

    /**
     * Decodes JSONArray.
     *
     * @param arr
     *            JSONArray to decode.
     * @return List<IGTransaction>.
     * @throws Exception
     */
    public static List<IGTransaction> decode(JSONArray arr) throws Exception {
        List<IGTransaction> list;
        // A null array gives an empty list, which mirrors how the static encode handles a null
        // list.
        if (arr == null) {
            list = new ArrayList<IGTransaction>();
        }
        else {
            list = new ArrayList<IGTransaction>(arr.length());
            for (int i = 0; i < arr.length(); ++i) {
                list.add(new IGTransaction(arr.getJSONObject(i)));
            }
        }
        return list;
    }

    private TransactionDetail[] decodeDetailsArray(JSONArray array) throws JSONException {
        // The result has exactly one TransactionDetail per array entry, in the same order.
        TransactionDetail[] details = new TransactionDetail[array.length()];
        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.getJSONObject(i);
            details[i] = new TransactionDetail();
            details[i].setDetail(obj.getString(TXN_DETAIL));
            details[i].setValue(obj.getString(TXN_VALUE));
        }
        return details;
    }

    /**
     * Sets the status.
     *
     * @param status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the status.
     *
     * @return Status.
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Returns the status as a string.
     *
     * @param status
     *            int
     * @return String.
     */
    public static String getStatusString(int status) {
        // Codes outside 0..5 fall through to "Unknown"; for example, -1 and 6 both return
        // STATUS_STRING_UNKNOWN.
        if (status >= 0 && status < STATUS_AS_STRING.length) {
            return STATUS_AS_STRING[status];
        }
        return STATUS_STRING_UNKNOWN;
    }
}
