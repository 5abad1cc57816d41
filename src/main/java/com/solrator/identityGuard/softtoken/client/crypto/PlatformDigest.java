package com.solrator.identityGuard.softtoken.client.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * A message digest computed by the platform's java.security implementation of the named algorithm.
 */
abstract
class PlatformDigest extends MessageDigest
{
    private final java.security.MessageDigest m_digest;

    PlatformDigest( String algorithm )
    {
        try
        {
            m_digest = java.security.MessageDigest.getInstance( algorithm );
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
        return m_digest.getDigestLength();
    }

    void updateInternal( byte[] input, int offset, int len )
    {
        m_digest.update( input, offset, len );
    }
}
