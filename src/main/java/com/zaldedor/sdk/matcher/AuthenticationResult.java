package com.zaldedor.sdk.matcher;

import java.util.Objects;

/**
 * This calls contains the information about the result of a match operation. It is composed of the following properties :<br>
 * - <b>IsPositiveMath</b>, which represents the result of the match itself, or in other words, whether the similarity score is above the matching threshold.<br>
 * - <b>Similarity</b>, which contains the similarity score found during the matching process.
 */
public class AuthenticationResult {

    static {
        // Every class in this package loads the same library in its static initializer, so
        // whichever is used first loads it. Loading a library name that is already loaded is
        // ignored.
        System.loadLibrary("FPhi.Matcher");
    }

    /**
     * This is the handle to the native object. This instance owns it and releases it in finalize,
     * so the native memory is freed only when the object is garbage collected.
     */
    private long ptr;

    /**
     * Creates a new instance of the AuthenticationResult class.
     */
    public AuthenticationResult() {
        ptr = nCreate();
    }

    /**
     * Adopts an existing handle as it is. Because finalize destroys it, no other owner may destroy
     * the same handle.
     */
    public AuthenticationResult(long ptr) {
        this.ptr = ptr;
    }

    /**
     * Creates a new instance of the class, based on another instance of the same type.
     * @param copy The AuthenticationResult object to be copied.
     */
    public AuthenticationResult(AuthenticationResult copy) {
        Objects.requireNonNull(copy);
        // Stores the handle that nCreate2 returns, not copy.ptr, so each instance's finalize
        // destroys the value held in its own field.
        ptr = nCreate2(copy.ptr);
    }

    /**
     * Creates a new instance of the class.
     * @param isPositiveMatch Indicates if the result is positive match.
     * @param similarity Indicates the similarity.
     */
    public AuthenticationResult(boolean isPositiveMatch, double similarity) {
        ptr = nCreate3(isPositiveMatch, similarity);
    }

    @Override
    protected void finalize() throws Throwable {
        nDestroy(ptr);
        super.finalize();
    }

    /**
     * Gets the result of the Match operation.
     * @return True if the similarity resulted in a positive match (that is, above the matching threshold), False if not.
     */
    public boolean getIsPositiveMatch() {
        // Every getter reads from the native object on each call; no value is cached on the Java
        // side.
        return nGetIsPositiveMatch(ptr);
    }

    /**
     * Gets the similarity between the two faces.
     * @return The similarity between the two faces as imaged by the two samples compared in the matching process.
     */
    public double getSimilarity() {
        return nGetSimilarity(ptr);
    }

    /**
     * Gets whether the timestamp is valid.
     * @return True if the timestamp is valid, False if not.
     */
    public boolean getValidTimeStamp() {
        return nGetValidTimeStamp(ptr);
    }

    /**
     * Gets the retrained user (in case of using retrain methods), or null (if non retrain methods are used).
     * @return byte[] representing the retrained user (in case of using retrain methods), or null (if non retrain methods are used).
     */
    public byte[] getRetrainedUser() {
        return nGetRetrainedUser(ptr);
    }

    /*
     * Native java methods
     * */

    public native long nCreate();

    public native long nCreate2(long ptr);

    public native long nCreate3(boolean isPositiveMatch, double similarity);

    public native void nDestroy(long ptr);

    public native boolean nGetIsPositiveMatch(long ptr);

    public native double nGetSimilarity(long ptr);

    public native boolean nGetValidTimeStamp(long ptr);

    public native byte[] nGetRetrainedUser(long ptr);
}
