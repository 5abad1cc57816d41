package com.solrator.identityGuard.softtoken.client;

/**
 * Represents a check code generated or decoded by a soft token.
 * 
 */
public class CheckCode
{
	/**
	 * Split into two groups of five with a dash when generated, and kept exactly as given when
	 * decoded.
	 */
	private String m_checkCode;
	/**
	 * Ranges from 0 to 8191 when generated. A decoded value may be larger, and such a code then
	 * fails validation.
	 */
	private int m_checkNumber;
	/**
	 * Set only by generateCheckCode and null after decoding.
	 */
	private byte[] m_key;
	/**
	 * Two bytes, which are the low 16 bits of the code value.
	 */
	private byte[] m_randomData;
	
	/**
	 * Returns a String representing the check code. If this CheckCode object was created by generateCheckCode() then the check
	 * code will be that generated, split into groups with dashes. If this CheckCode object was created by decodeCheckCode() then
	 * the check code will be that which was decoded.
	 * 
	 * @return The check code string 
	 */
	public String getCheckCode()
	{
		return m_checkCode;
	}
	
	public void setCheckCode(String checkCode) 
	{
		this.m_checkCode = checkCode;
	}
	
	/**
	 * Returns the random data from the check code.
	 * 
	 * @return The random data from the check code
	 */
	public byte[] getRandomData()
	{
		return m_randomData;
	}
	
	public void setRandomData(byte[] randomData) 
	{
		this.m_randomData = randomData;
	}

	/**
	 * Get the check number of the check code. 
	 * 
	 * @return The check number of the check code. 
	 */	
	public int getCheckNumber()
	{
		return m_checkNumber;
	}
	
	public void setCheckNumber(int checkNumber) 
	{
		this.m_checkNumber = checkNumber;
	}

	/**
	 * Get the key of the check code. This is set for CheckCode objects created by generateCheckCode(), and is
	 * <code>null</code> for CheckCode objects created by decodeCheckCode().
	 * 
	 * @return The key of the check code.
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
