package com.solrator.identityGuard.softtoken.client.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 (FIPS 180) through the platform's java.security implementation.
 */
public final
class Sha256 extends MessageDigest
{
    private final java.security.MessageDigest m_digest;

    public
    Sha256()
    {
        try
        {
            m_digest = java.security.MessageDigest.getInstance( "SHA-256" );
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new RuntimeException( e );
        }
    }

    public byte[] digest()
    {
        return m_digest.digest();
    }

    public int digest( byte[] digest, int offset )
    {
        byte[] result = m_digest.digest();
        if ( offset < 0 || offset + result.length > digest.length )
        {
            throw new IllegalArgumentException( "The output buffer is too small" );
        }
        System.arraycopy( result, 0, digest, offset, result.length );
        return result.length;
    }

    public void reset()
    {
        m_digest.reset();
    }

    public int getDigestLength()
    {
        return 32;
    }

    void updateInternal( byte[] input, int offset, int len )
    {
        m_digest.update( input, offset, len );
    }
}
