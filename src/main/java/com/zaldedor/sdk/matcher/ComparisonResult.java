package com.zaldedor.sdk.matcher;

import java.util.Objects;

/**
 * This calls contains the information about the result of a match operation. It is composed of the following properties :<br>
 * - <b>Id</b>, which contains the identifier of the template that was matched using the identification process, or -1 if this result was created using a verification match operation.<br>
 * - <b>IsPositiveMath</b>, which represents the result of the match itself, or in other words, whether the similarity score is above the matching threshold.<br>
 * - <b>Similarity</b>, which contains the similarity score found during the matching process.
 */
public class ComparisonResult {

    static {
        // This is the same library the other classes load; if it is already loaded, this call is
        // ignored.
        System.loadLibrary("FPhi.Matcher");
    }

    /**
     * This instance owns the native handle and releases it only in finalize.
     */
    private long ptr;

    /**
     * Creates a new instance of the ComparisonResult class.
     */
    public ComparisonResult() {
        ptr = nCreate();
    }

    /**
     * Takes ownership of an existing handle without wrapping it further. finalize destroys it, so
     * no other owner may destroy it too.
     */
    public ComparisonResult(long ptr) {
        this.ptr = ptr;
    }

    /**
     * Creates a new instance of the class, based on another instance of the same type.
     * @param copy The ComparisonResult object to be copied.
     */
    public ComparisonResult(ComparisonResult copy) {
        Objects.requireNonNull(copy);
        ptr = nCreate2(copy.ptr);
    }

    /**
     * Creates a new instance of the class.
     * @param id the identifier for this match result.
     * @param value the result of this match operation.
     * @param similarity the similarity found between the two compared samples.
     */
    public ComparisonResult(String id, boolean value, double similarity) {
        // Fails with NullPointerException before nCreate3, so a missing id cannot be passed on as
        // null.
        Objects.requireNonNull(id);
        ptr = nCreate3(id, value, similarity);
    }

    @Override
    protected void finalize() throws Throwable {
        // Destroys the native object before Object.finalize runs, so ptr must not be used after
        // this point.
        nDestroy(ptr);
        super.finalize();
    }

    /**
     * Gets the identifier of the template that was matched using the identification process, or -1 if this result was created using a verification match operation.
     * @return the identifier of the template that was matched using the identification process, or -1 if this result was created using a verification match operation.
     */
    public String getId() {
        return nGetId(ptr);
    }

    /**
     * Gets the result of the Match operation.
     * @return True if the similarity resulted in a positive match (that is, above the matching threshold), False if not.
     */
    public boolean getIsPositiveMatch() {
        return nGetIsPositiveMatch(ptr);
    }

    /**
     * Gets the similarity between the two faces.
     * @return The similarity between the two faces as imaged by the two samples compared in the matching process.
     */
    public double getSimilarity() {
        return nGetSimilarity(ptr);
    }

    /*
     * Native java methods
     * */

    public native long nCreate();

    public native long nCreate2(long ptr);

    public native long nCreate3(String id, boolean value, double similarity);

    public native void nDestroy(long ptr);

    public native String nGetId(long ptr);

    public native boolean nGetIsPositiveMatch(long ptr);

    public native double nGetSimilarity(long ptr);

}
