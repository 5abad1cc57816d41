package com.solrator.identityGuard.softtoken.client.crypto;

/**
 * SHA-256 (FIPS 180) through the platform's java.security implementation.
 */
public final
class Sha256 extends PlatformDigest
{
    public
    Sha256()
    {
        super( "SHA-256" );
    }
}
