package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.ActivationInfo;
import com.solrator.identityGuard.mobile.client.ActivationUtils;
import com.solrator.identityGuard.mobile.client.EncodingUtils;
import com.solrator.identityGuard.mobile.client.RegistrationInfo;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenExchangeProvider;

/**
 * A helper class that systems and applications can use to generate an Identity Guard identity object.
 *
 */
public class IdentityProvider {

    /**
     * The property key used to access the PIN required requested in the token instructions <code>PIN_REQUIRED</code>.
     */
    public static final String IS_PIN_REQUIRED = "pin_required";

    /**
     * Format the supplied OTP value based on the parameters supplied.
     *
     * @param otp
     *        the OTP to be formatted.
     * @param length
     *        the expected length of the formatted value.
     * @param c
     *        the character to use to pad the value out to the correct length.
     *
     * @return
     *        the formatted code.
     */
    public static String formatCode(final String otp, int length, char c) {
        return ActivationUtils.formatCode(otp, length, c);
    }

    /**
     * Generate an Identity Guard identity using the provided secured tokens of a 3rd-party token manager. This does not need to
     * do an activation. The creation is done locally.
     *
     * @param tokenManager             The imported 3rd-party token manager that should be associated with the identity (not the other
     *                                 token managers, if there are any).
     * @param deviceId                 The identifier to use for the identity.
     * @param serialNumber             The serial number of the identity.
     * @param importedTotpInfo The metadata of the imported TOTP secured token.
     * @param importedOcraInfo The metadata of the imported OCRA secured token.
     * @param policy the security policy of this app
     *
     * @return The created (but not activated identity)
     *
     * @throws IdentityGuardMobileException the exception thrown if invalid parameters are given
     */

    public static Identity generate(ThirdPartyTokenManager tokenManager, String deviceId, String serialNumber,
        TokenExchangeProvider.SecuredTokenInfo importedTotpInfo,
        TokenExchangeProvider.SecuredTokenInfo importedOcraInfo,
        MobileSecurityPolicy policy)
    throws Exception {
        // Both token infos are checked before the serial number, and before any identity state is
        // created.
        if (importedTotpInfo == null) {
            throw new IdentityGuardMobileException("The secured TOTP token cannot be null");
        }
        if (importedOcraInfo == null) {
            throw new IdentityGuardMobileException("The secured OCRA token cannot be null");
        }

        // Check that the serial number is in the correct format.
        ActivationUtils.validateSerialNumber(serialNumber);

        Identity generatedIdentity = new Identity();
        // The identity id comes from 8 random bytes and has no link to the serial number or device
        // id.
        byte[] randomBytes = new byte[8];
        PlatformDelegate.getRandomGenerator().nextBytes(randomBytes);
        String identityId = EncodingUtils.encode(randomBytes, false, 75);

        generatedIdentity.setIdentityId(identityId);
        generatedIdentity.setDeviceId(deviceId);
        generatedIdentity.setSerialNumber(serialNumber);
        // Must be set before the getOtp call below, because the provider receives this identity
        // and can resolve its manager from this name.
        generatedIdentity.setTokenManagerClassName(tokenManager.getClass().getName());
        // The identity has no seed, so the offline transaction overload without a Context rejects
        // it.
        generatedIdentity.setSeed(null);
        generatedIdentity.setRegisteredForTransactions(false);
        generatedIdentity.setRegisteredForNotifications(false);

        // A null policy leaves allowUnsecuredDevice and allowFaceRecognition false.
        generatedIdentity.setMobilePolicy(policy);
        generatedIdentity.setTotpTokenId(importedTotpInfo.tokenId);
        generatedIdentity.setOcraTokenId(importedOcraInfo.tokenId);
        // if either token requires PIN, the identity does too
        generatedIdentity.setPINRequired(importedTotpInfo.instructions.optBoolean(IS_PIN_REQUIRED, false)
                                         || importedOcraInfo.instructions.optBoolean(IS_PIN_REQUIRED, false));
        generatedIdentity.setRegistrationCode(null);
        // OTP length is learned by generating one code through the provider. No seed exists here,
        // because the tokens stay with the token manager.
        generatedIdentity.setOTPLength(tokenManager.getOTPProvider().getOtp(generatedIdentity).length());

        return generatedIdentity;
    }

    /**
     * Generate an Identity Guard identity based on a provided device id, serial number and activation code. This does not go through
     * the full activation process.
     *
     * @param deviceId
     *        The device identifier to use for the identity.
     * @param serialNumber
     *        The serial number of the identity.
     * @param activationCode
     *        The activation code associated with the serial number.
     * @param policy
     *        the security policy of this app with which the activation should start
     *
     * @return
     *        An Identity Guard identity object.
     *
     * @throws Exception
     *         Thrown to indicate that the identity could not be generated.
     */
    public static Identity generate(final String deviceId, final String serialNumber, final String activationCode, MobileSecurityPolicy policy)
    throws Exception {
        // Check that the serial number is in the correct format.
        ActivationUtils.validateSerialNumber(serialNumber);

        ActivationInfo activationInfo = ActivationUtils.parseActivationCode(activationCode);
        // Unlike the token-manager overload, policy must be non-null here. It is attached before
        // createRegistration so the registration sees it.
        activationInfo.setSecurityPolicy(policy.getSecurityPolicy());

        RegistrationInfo registrationInfo = ActivationUtils.createRegistration(serialNumber, activationInfo, PlatformDelegate.getRandomGenerator());

        Identity generatedIdentity = new Identity();
        byte[] randomBytes = new byte[8];
        PlatformDelegate.getRandomGenerator().nextBytes(randomBytes);
        String identityId = EncodingUtils.encode(randomBytes, false, 75);

        generatedIdentity.setIdentityId(identityId);
        generatedIdentity.setDeviceId(deviceId);
        generatedIdentity.setSerialNumber(serialNumber);
        // The seed comes from the registration, so later OTPs are computed locally from it rather
        // than through a token manager.
        generatedIdentity.setSeed(registrationInfo.getSeed());
        generatedIdentity.setPINRequired(activationInfo.isPinRequired());
        generatedIdentity.setOTPLength(activationInfo.getOtpLength());
        generatedIdentity.setRegisteredForTransactions(false);
        generatedIdentity.setRegisteredForNotifications(false);
        // A non-null registration code marks the identity as not yet registered with the server.
        // clearRegistrationCode removes it after enrolment.
        generatedIdentity.setRegistrationCode(registrationInfo.getRegistrationCode());
        generatedIdentity.setMobilePolicy(policy);

        return generatedIdentity;
    }

    /**
     * Using the defaults, generate an Identity Guard identity based on a provided device id, serial number and activation code. This
     * does not go through the full activation process.
     *
     * @param deviceId
     *        The device identifier to use for the identity.
     * @param serialNumber
     *        The serial number of the identity.
     * @param activationCode
     *        The activation code associated with the serial number.
     *
     * @return
     *        An Identity Guard identity object.
     *
     * @throws Exception
     *         Thrown to indicate that the identity could not be generated.
     */
    public Identity generate(final String deviceId, final String serialNumber, final String activationCode) throws Exception {
        // Uses a default-constructed MobileSecurityPolicy, which satisfies the non-null policy
        // requirement of the static overload.
        return generate(deviceId, serialNumber, activationCode, new MobileSecurityPolicy());
    }

    /**
     * Checks that the activation code is in the correct format.
     *
     * @param activationCode
     *        The activation code to validate.
     *
     * @throws IdentityGuardMobileException
     *         Thrown to indicate that the activation code is invalid.
     */
    public static void validateActivationCode(final String activationCode) throws Exception {
        // The parsed result is discarded. Only the exception thrown for a malformed code matters.
        ActivationUtils.parseActivationCode(activationCode);
    }

    /**
     * Validates that the supplied serial number is in a valid format.
     *
     * @param serialNumber
     *        The serial number to test against.
     *
     * @throws IdentityGuardMobileException
     *         Thrown in the serial number is invalid.
     */
    public static void validateSerialNumber(final String serialNumber) throws Exception {
        ActivationUtils.validateSerialNumber(serialNumber);
    }

}
