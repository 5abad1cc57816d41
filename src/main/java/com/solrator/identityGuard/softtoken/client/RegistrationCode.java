/*
 * Carries what generateRegistrationCode produces: the ten-digit code split into dash-separated
 * groups of five, its two random bytes, the 13-bit check number and the derived key, each stored
 * as passed through plain setters.
 */
package com.solrator.identityGuard.softtoken.client;

/**
 * Container class for properties of a registration code
 * 
 */
public class RegistrationCode
{
	private byte[] m_key;
	private byte[] m_randomData;
	private int m_checkNumber;
	private String m_registrationCode;

	public String getRegistrationCode()
	{
		return m_registrationCode;
	}
	
	public void setRegistrationCode(String registrationCode) 
	{
		this.m_registrationCode = registrationCode;
	}
	
	public byte[] getRandomData()
	{
		return m_randomData;
	}
	
	public void setRandomData(byte[] randomData) 
	{
		this.m_randomData = randomData;
	}
	
	public int getCheckNumber()
	{
		return m_checkNumber;
	}
	
	public void setCheckNumber(int checkNumber) 
	{
		this.m_checkNumber = checkNumber;
	}
	
	/**
	 * The key is derived from the serial number, the activation code's random data and this code's
	 * random bytes.
	 */
	public byte[] getKey()
	{
		return m_key;
	}
	
	public void setKey(byte[] key) 
	{
		this.m_key = key;
	}	
}
