/*
 * Fills caller buffers in place from a SHA1PRNG SecureRandom obtained once at construction; null
 * or empty buffers are left untouched.
 */
package com.solrator.identityGuard.softtoken.client.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public class RandomGeneratorRandomSource
    implements RandomGeneratorIntf
{
    public RandomGeneratorRandomSource()
    {
        try
        {
            m_random = SecureRandom.getInstance( "SHA1PRNG");
        }
        catch ( GeneralSecurityException e )
        {
            // A missing SHA1PRNG becomes an unchecked exception, so construction fails rather than
            // leaving the generator null.
            throw new RuntimeException( "No SHA1PRNG available",  e);
        }
    }
    /**
     * @see com.solrator.identityGuard.softtoken.client.crypto.RandomGeneratorIntf#nextBytes(byte[])
     */
    public void nextBytes(byte[] buffer)
    {
        if ( buffer != null && buffer.length != 0 )
        {
            m_random.nextBytes( buffer );
        }
    }

    private SecureRandom m_random;
}
