package com.zaldedor.sdk.matcher;

import com.zaldedor.sdk.licensing.LicenseActivationException;

import java.util.Objects;

/**
 * This class implements the core capabilities of the ZaldeDor Liveness SDK, and allows the developer to create biometric templates, compare templates, etc.
 */
public class Matcher {

    /**
     * Stays zero until a constructor assigns the native handle, which every method then passes to
     * native code.
     */
    private long ptr = 0;

    static {
        System.loadLibrary("FPhi.Matcher");
    }

    /**
     * Creates a new instance of the class.
     */
    public Matcher() {
        super();
        ptr = nCreate();
    }

    /**
     * Creates a new instance of the Matcher class based on another instance.
     * @param copy Instance used as base for the constructor.
     */
    public Matcher(Matcher copy) {
        super();
        Objects.requireNonNull(copy);
        // Keeps the handle returned by nCreate2 rather than copy.ptr.
        ptr = nCreate2(copy.ptr);
    }

    public Matcher(MatcherConfigurationManager configuration) throws MatcherException, LicenseActivationException {
        super();
        Objects.requireNonNull(configuration);
        // Only the configuration's native handle is passed. This Matcher keeps no reference to the
        // configuration object.
        ptr = nCreateWithConfiguration(configuration.getPtr());
    }

    @Override
    protected void finalize() throws Throwable {
        // Object.finalize does nothing, so calling it before nDestroy does not change how the
        // native object is released.
        super.finalize();
        nDestroy(ptr);
    }

    /**
     * Gets the state of the identification process.
     * @return The state of the identification process.
     */
    public MatcherIdentificationState getMatcherIdentificationState()  {
        // The native state arrives as an int and MatcherIdentificationState.getEnum maps it to the
        // enum.
        return MatcherIdentificationState.getEnum(nGetMatcherIdentificationState(ptr));
    }

    /**
     * Returns the present result of the ongoing identification process. If the identification state is not either 'WaitingNextTemplate' or 'Finished' the API will throw an error.
     * @return The list of results (as ComparisonResult). Depending on the current state of the identification process, it may be partial or complete.
     */
    public ComparisonResult[] getIdentificationResult()  {
        return nGetIdentificationResult(ptr);
    }

    /**
     * Creates and returns the representation of the template received as a reference user for authentication and retrainers operations.
     * @param template The ISO19794_5 or InternalFormat representation of the face sample to be used.
     * @return An opaque byte array containing the representation of the reference user in the internal format of the SDK.
     * @throws MatcherException An Error occurred during the template generation. See error code for details.
     */
    public byte[] createUser(byte[] template) throws MatcherException {
        // Each method checks its arrays and strings in Java, so a null fails with
        // NullPointerException before the native call.
        Objects.requireNonNull(template);
        return nCreateUser(ptr, template);
    }

    /**
     * Creates a new retrained user from the passed reference user. This new object can be used in any of the available authentication or retrainers methods.
     * @param referenceUser An opaque byte array containing the representation of the reference user in the internal format of the SDK. This can be obtained with the CreateUser() call.
     * @param template The ISO19794_5 or InternalFormat representation of the face sample to be used that must corresponding to a positive match.
     * @return An opaque byte array containing the representation of the retrained user of the same size as the reference user, also in the internal format of the SDK.
     * @throws MatcherException An error occurred during the 'Retrain' process. See the error code for details.
     */
    public byte[] retrainUser(byte[] referenceUser, byte[] template) {
        Objects.requireNonNull(referenceUser);
        Objects.requireNonNull(template);
        return nRetrainUser(ptr, referenceUser, template);
    }

    /**
     * Creates a new retrained user from the passed reference user, and mark as valid the passed retrained user.
     * @param referenceUser An opaque byte array containing the representation of the reference user in the internal format of the SDK. This can be obtained with the CreateUser() call.
     * @param template The ISO19794_5 or InternalFormat representation of the face sample to be used that must corresponding to a positive match.
     * @return An opaque byte array containing the representation of the retrained user of the same size as the reference user, also in the internal format of the SDK.
     * @throws MatcherException An error occurred during the Retrain process. See the error code for details.
     */
    public byte[] retrainUserAuthenticated(byte[] referenceUser, byte[] template) {
        Objects.requireNonNull(referenceUser);
        Objects.requireNonNull(template);
        // Takes the same inputs as retrainUser but goes through nRetrainUserAuthenticated.
        return nRetrainUserAuthenticated(ptr, referenceUser, template);
    }

    /**
     * Performs an authentication step to validate the received template.
     * @param userData The user against which the compare operation will be performed. This elements contains the result of a generation process, in the representation required by the SDK.
     * @param templateData An opaque byte array containing the ISO19794/InternalFormat representation of the face image to be matched against the reference user.
     * @return An object containing the result of this match operation.
     * @throws MatcherException MatcherException if an error occurred during the match operation.
     */
    public AuthenticationResult authenticate(byte[] userData, byte[] templateData) {
        Objects.requireNonNull(userData);
        Objects.requireNonNull(templateData);
        // The native side builds the returned AuthenticationResult.
        return nAuthenticate(ptr, userData, templateData);
    }

    /**
     * Performs an authentication step to validate the received template.
     * @param userData The user against which the compare operation will be performed. This elements contains the result of a generation process, in the representation required by the SDK.
     * @param templateData An opaque byte array containing the ISO19794/InternalFormat representation of the face image to be matched against the reference user.
     * @return An object containing the result of this match operation.
     * @throws MatcherException MatcherException if an error occurred during the match operation.
     */
    public AuthenticationResult authenticateRetrain(byte[] userData, byte[] templateData) throws MatcherException {
        Objects.requireNonNull(userData);
        Objects.requireNonNull(templateData);
        // Goes through nAuthenticateRetrain. AuthenticationResult.getRetrainedUser documents a
        // retrained user only for retrain methods.
        return nAuthenticateRetrain(ptr, userData, templateData);
    }

    /**
     * Initializes an identification operation.
     * @param waitingTime Allowed waiting time (in seconds) to complete the identification process.
     * @param firstTemplate The first template that will be compared.
     * @throws MatcherException if an error occurred during the identification process initialization. See the exception details for further information.
     */
    public void initIdentification(int waitingTime, byte[] firstTemplate) {
        Objects.requireNonNull(firstTemplate);
        // waitingTime is not checked here, so zero or negative values reach the native code
        // unchanged.
        nInitIdentification(ptr, waitingTime, firstTemplate);
    }

    /**
     * Initializes an Identification operation.
     * @param waitingTime Allowed waiting time (in seconds) to complete the identification process.
     * @param firstTemplate The first template that will be compared.
     * @param type Indicates the template packet type.

     * @throws MatcherException if an error occurred during the identification process initialization. See the exception details for further information.
     */
    public void initIdentification(int waitingTime, byte[] firstTemplate, int type) {
        Objects.requireNonNull(firstTemplate);
        // Works like the two-argument form but also forwards the packet type as a raw int, without
        // validation.
        nInitIdentification2(ptr, waitingTime, firstTemplate, type);
    }

    /**
     * Stops an ongoing identification process (initiated by a 'InitIdentification' call).
     */
    public void stopIdentification() {
        // The documented order is initIdentification, then nextVerification for each template,
        // then getIdentificationResult. This call ends an ongoing identification.
        nStopIdentification(ptr);
    }

    /**
     * Adds the next template to verify to an ongoing identification process.
     * @param id Identifier of the template.
     * @param template The next template to verify.
     */
    public void nextVerification(String id, byte[] template) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(template);
        // The id is what ComparisonResult.getId reports for the template that matched.
        nNextVerification(ptr, id, template);
    }

    /**
     * Gets the version of the API.
     * @return The string containing the version of the API.
     */
    public static String getVersion() {
        // Because this method is static, calling it initializes the class and loads the library
        // first. It needs no Matcher instance or handle.
        return nGetVersion();
    }

    /**
     * Gets the information about the specified user represented by a byte array.
     * @param userData The byte array with the user representation.
     * @return The information about the specified user (see UserInfo).
     * @throws MatcherException if an error occurred during the operation. See the exception details for further information.
     */
    public UserInfo evaluateUser(byte[] userData) {
        Objects.requireNonNull(userData);
        // The native side builds the returned UserInfo.
        return nEvaluateUser(ptr, userData);
    }

    /**
     * Gets the information about the specified template represented by a byte array.
     * @param templateData The byte array with the template representation.
     * @return The information about the specified template (see MatcherTemplateInfo).
     * @throws MatcherException if an error occurred during the operation. See the exception details for further information.
     */
    public MatcherTemplateInfo evaluateTemplate(byte[] templateData) {
        Objects.requireNonNull(templateData);
        return nEvaluateTemplate(ptr, templateData);
    }

    /*
     * Native java methods
     * */

    public native long nCreate();

    public native long nCreate2(long ptr);

    public native long nCreateWithConfiguration(long configuration);

    public native void nDestroy(long ptr);

    public native int nGetMatcherIdentificationState(long ptr);

    public native ComparisonResult[] nGetIdentificationResult(long ptr);

    public native byte[] nCreateUser(long ptr, byte[] template);

    public native byte[] nRetrainUser(long ptr, byte[] referenceUser, byte[] template);

    public native byte[] nRetrainUserAuthenticated(long ptr, byte[] referenceUser, byte[] template);

    public native AuthenticationResult nAuthenticate(long ptr, byte[] userData, byte[] templateData);

    public native AuthenticationResult nAuthenticateRetrain(long ptr, byte[] userData, byte[] templateData);

    public native void nInitIdentification(long ptr, int waitingTime, byte[] template);

    public native void nInitIdentification2(long ptr, int waitingTime, byte[] template, int type);

    public native void nStopIdentification(long ptr);

    public native void nNextVerification(long ptr, String id, byte[] template);

    public static native String nGetVersion();

    public native UserInfo nEvaluateUser(long ptr, byte[] userData);

    public native MatcherTemplateInfo nEvaluateTemplate(long ptr, byte[] templateData);

}
