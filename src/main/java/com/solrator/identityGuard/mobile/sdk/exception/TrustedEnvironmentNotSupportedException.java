/*
 * Each static factory pairs one reason code with a fixed message, and that message serves as both
 * the exception message and getReason. Because the constructor is private, these factories are the
 * only way to create the exception. Callers tell the reasons apart with getReasonCode, comparing
 * it against the public int constants.
 */
package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the trusted execution environment (TEE) that a policy asks for cannot be used. The
 * reason code tells why.
 */
public class TrustedEnvironmentNotSupportedException extends IdentityGuardMobileException {

	public static final int REASON_NO_HARDWARE = 1;
	public static final int REASON_NO_LICENSE = 2;
	public static final int REASON_NO_STORAGE = 3;
	public static final int REASON_NO_ACCEPT = 4;
	public static final int REASON_NO_SERVER_LICENSE = 6;
	/**
	 * Used by unknown() for failures that fit none of the more specific reasons.
	 */
	public static final int REASON_UNKNOWN = 0;

	private final int reasonCode;
	/**
	 * Holds the same text that is passed to super, so getReason returns the same string as
	 * getMessage.
	 */
	private final String reason;

	private TrustedEnvironmentNotSupportedException(int reasonCode, String reason) {
		super(reason);
		this.reasonCode = reasonCode;
		this.reason = reason;
	}

	/**
	 * Each factory returns a new instance, so its stack trace points at the place where the
	 * factory was called.
	 */
	public static TrustedEnvironmentNotSupportedException noHardware() {
		return new TrustedEnvironmentNotSupportedException(REASON_NO_HARDWARE, "No trusted execution environment on this device.");
	}

	public static TrustedEnvironmentNotSupportedException noLicense() {
		return new TrustedEnvironmentNotSupportedException(REASON_NO_LICENSE, "The trusted execution environment is not licensed.");
	}

	public static TrustedEnvironmentNotSupportedException noStorage() {
		return new TrustedEnvironmentNotSupportedException(REASON_NO_STORAGE, "No storage left in the trusted execution environment.");
	}

	public static TrustedEnvironmentNotSupportedException noAccept() {
		return new TrustedEnvironmentNotSupportedException(REASON_NO_ACCEPT, "The user did not accept the trusted execution environment.");
	}

	public static TrustedEnvironmentNotSupportedException noServerLicense() {
		return new TrustedEnvironmentNotSupportedException(REASON_NO_SERVER_LICENSE, "The server has no license for the trusted execution environment.");
	}

	public static TrustedEnvironmentNotSupportedException unknown() {
		return new TrustedEnvironmentNotSupportedException(REASON_UNKNOWN, "The trusted execution environment cannot be used.");
	}

	public String getReason() {
		return reason;
	}

	public int getReasonCode() {
		return reasonCode;
	}

}
