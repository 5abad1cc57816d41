/*
 * Holds string identifiers for key provisioning: algorithm and namespace URIs for XML signature
 * and encryption, PKCS#5 password-based encryption and key derivation, the DSKPP and PSKC
 * provisioning protocols and HOTP, plus protocol version strings and the MIME type of a DSKPP
 * trigger message.
 */
package com.solrator.identityGuard.softtoken;

/**
 * Final and made only of static constants, so it is used without instances.
 */
public final class Constants {

	public static final String URN_DSIG_HMAC_SHA1 = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
	public static final String URN_XENC_AES128CBC = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
	public static final String URN_AES_KEYWRAP = "http://www.w3.org/2001/04/xmlenc#kw-aes128";
	public static final String URN_RSA_ENC = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
	public static final String URN_PBES2 = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbes2";
	public static final String URN_PBKDF2 = "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5v2-0#pbkdf2";
	public static final String URN_PRF_SHA256 = "http://www.ietf.org/keyprov/dskpp#dskpp-prf-sha256";
	public static final String URN_PRF_AES = "http://www.ietf.org/keyprov/dskpp#dskpp-prf-aes-128";
	public static final String URN_HOTP = "http://www.ietf.org/keyprov/pskc#hotp";
	public static final String XMLNS_DSKPP = "urn:ietf:params:xml:ns:keyprov:dskpp";
	public static final String XMLNS_PSKC = "urn:ietf:params:xml:ns:keyprov:pskc";
	public static final String XMLNS_DS = "http://www.w3.org/2000/09/xmldsig#";
	public static final String URN_PSKC_KEY_CONTAINER = "urn:ietf:params:xml:ns:keyprov:pskc#KeyContainer";
	public static final String XMLNS_XENC11 = "http://www.w3.org/2009/xmlenc11#";
	public static final String URN_PASSPHRASE_WRAP = "urn:ietf:params:xml:schema:keyprov:dskpp#passphrase-wrap";

    public static final String IG_PROTOTYPE = "urn:com:entrust:identityguard:softtoken:dskppprototype";
    /**
     * Version strings for the DSKPP and PSKC messages.
     */
    public static final String DSKPP_V_1_0 = "1.0";
    public static final String PSKC_V_1_0 = "1.0";
	
	public static final String KEY_PROV_TRIGGER_MIME_TYPE = "application/vnd.ietf.keyprov.dskpp+xml";
	

}
