package com.solrator.identityGuard.softtoken.client.crypto;

/**
 * HMAC-SHA-1 algorithm.
 * This class extends {@link Hmac} and implements HmacSHA1
 * and uses SHA1 as the hash algorithm.
 * 
 * @see Hmac
 * @see Sha1
 */
public final
class HmacSha1 extends Hmac
{
    /**
     * The constructor initializes a new Sha1 hash algorithm.
     */
    public
    HmacSha1()
    {
        // 64 is the SHA-1 block size in bytes; both pads are built to this width.
        super( new Sha1(), 64 );
    }
}
