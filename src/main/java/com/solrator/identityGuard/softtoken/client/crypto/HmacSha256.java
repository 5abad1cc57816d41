package com.solrator.identityGuard.softtoken.client.crypto;

/**
 * HMAC-SHA-256 algorithm (employing the SHA-256 hash algorithm.)
 * @see Hmac
 */
public final
class HmacSha256 extends Hmac
{
    /**
     * Constructor that initializes the underlying hash algorithm for this
     * HMAC.
     */
    public
    HmacSha256()
    {
        // SHA-256 also uses a 64-byte block, so the pads have the same width as in HmacSha1.
        super( new Sha256(), 64 );
    }
}
