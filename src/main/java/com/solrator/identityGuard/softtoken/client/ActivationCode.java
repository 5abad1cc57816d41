package com.solrator.identityGuard.softtoken.client;

/**
 * Represents an activation code. 
 * 
 */
public class ActivationCode
{	
	/**
	 * Kept exactly as passed to the decoder, dashes included.
	 */
	private String m_code;
	private boolean m_requirePin;
	/**
	 * The decoder sets this to 6 or 8. It stays 0 if it is never set.
	 */
	private int m_numOtpDigits;
	/**
	 * Holds the seven bytes from decodeActivationCode, whose last byte carries the policy bits.
	 * The array is stored and returned by reference, and computeKey uses all of it.
	 */
	private byte[] m_randomData;
	
	/**
	 * Get the number of OTP digits to use for this activation code.
	 * 
	 * @return Number of OTP digits
	 */
	public int getNumOtpDigits() {
		return m_numOtpDigits;
	}
	
	/**
	 * Set the number of OTP digits to use for this activation code.
	 * 
	 * @param numOtpDigits Number of OTP digits
	 */
	public void setNumOtpDigits(int numOtpDigits) {
		m_numOtpDigits = numOtpDigits;
	}
	
	/**
	 * Check if the soft token requires a PIN to generate One Time Passwords. 
	 * 
	 * @return True if the soft token requires a PIN to generate One Time Passwords, false otherwise.
	 */
	public boolean requirePin() {
		return m_requirePin;
	}
	
	/**
	 * Set whether the soft token requires a PIN to generate One Time Passwords.
	 * 
	 * @param requirePin True if the soft token requires a PIN to generate One Time Passwords, false otherwise.
	 */
	public void setRequirePin(boolean requirePin) {
		m_requirePin = requirePin;
	}

	/**
	 * Get the activation code as it was given.
	 * 
	 * @return the activation code.
	 */
	public String getCode() {
		return m_code;
	}	
	
	/**
	 * Set the activation code.
	 * 
	 * @param code the activation code to set.
	 */
	public void setCode(String code) {
		m_code = code;
	}

	/**
	 * Gets the random data from the activation code.
	 * 
	 * @return The random data from the activation code
	 */
	public byte[] getRandomData() {
		return m_randomData;
	}	
	
	/**
	 * Sets the random data from the activation code.
	 * 
	 * @param randomData
	 *            The random data to set
	 */
	public void setRandomData(byte[] randomData) {
		this.m_randomData = randomData;
	}
}
