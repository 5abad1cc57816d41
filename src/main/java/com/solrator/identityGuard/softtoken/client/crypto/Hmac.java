package com.solrator.identityGuard.softtoken.client.crypto;

/** 
 * PKCS 5 v2.0 HMAC
 * a keyed Message Authentication Code
 * @see Pbkdf2
 */
public abstract
class Hmac implements com.solrator.identityGuard.mobile.client.crypto.Prf
{
    /**
     * Constructor
     * @param digest The underlying hash algorithm to use
     * @param messageDigestBlockSize The block size of the underlying hash algorithm
     */
    Hmac(
        MessageDigest digest,
        int messageDigestBlockSize)
    {
        // Block size of the underlying hash in bytes; it fixes the width of both pads and the
        // point above which a key is hashed first.
        m_blockSize = messageDigestBlockSize;
        // Both pads in one array: inner pad in [0, blockSize), outer pad in [blockSize,
        // 2*blockSize). A 64-byte block gives 128 bytes.
        m_innerOuterPads = new byte[ m_blockSize << 1 ];
        m_digest = digest;
    }

    /**
     * Prepares this HMAC for the computation of a MAC value
     * @param key the secret key 
     */
    public
    final void
    init(
        byte[] key )
    {
        // A null key throws IllegalArgumentException. init must run before update or doFinal,
        // since it is what feeds the inner pad.
        if ( key != null )
        {
            byte[] rawKey = key;
            int keySize = rawKey.length;
            // A key longer than the block is replaced by its hash, so a 100-byte key becomes a key
            // of the digest length.
            if ( keySize > m_blockSize )
            {
                // Reduce raw key to M bytes
                m_digest.reset();
                m_digest.update( rawKey, 0, rawKey.length );
                rawKey = m_digest.digest();
                keySize = rawKey.length;
            }

            int i = 0;
            // Compute m_innerOuterPads
            for ( ;
                i < keySize;
                ++i )
            {
                m_innerOuterPads[ i ] = (byte)( rawKey[ i ] ^ 0x36 );
                m_innerOuterPads[ m_blockSize + i ] = (byte)( rawKey[ i ] ^ 0x5C );
            }
            // The key is zero-padded, so the rest holds only the pad values
            for ( ;
                i < m_blockSize;
                ++i )
            {
                m_innerOuterPads[ i ] = 0x36;
                m_innerOuterPads[ m_blockSize + i ] = 0x5C;
            }

            // Reset first so that nothing left in the digest from earlier use ends up inside the
            // MAC.
            m_digest.reset();
            // Perform first step of HMAC
            m_digest.update( m_innerOuterPads, 0, m_blockSize );
        }
        else
        {
            throw new IllegalArgumentException( "The key cannot be null" );
        }
    }

    /**
     * Complete the computation of the MAC value.
     * @return the computed MAC value
     */
    public
    final byte[]
    doFinal()
    {
        // Compute inner Hash
        byte[] temp = m_digest.digest();

        // digest() above returns the digest to its initial state, so the outer hash starts fresh
        // with the outer pad.
        m_digest.update( m_innerOuterPads, m_blockSize, m_blockSize );

        // Compute outer Hash
        m_digest.update( temp, 0, temp.length );

        byte[] ret = m_digest.digest();

        // Primes the inner pad again, so the next message can be fed under the same key without
        // calling init.
        reset();

        return ret;
    }

    /**
     * Hash the next message block
     * @param input new part of the message
     * @param offset the index within <code>input</code> of the new message part
     * @param len the number of bytes to use
     */
    public
    final void
    update(
        byte[] input,
        int offset,
        int len )
    {
        m_digest.update( input, offset, len );
    }

    /**
     * Feed one byte into the HMAC
     * @param input the new message part
     */
    public
    final void
    update(
        byte input )
    {
        // The one-byte buffer is allocated once and reused for every single-byte update.
        if ( m_oneByte == null )
        {
            m_oneByte = new byte[ 1 ];
        }

        m_oneByte[ 0 ] = input;

        m_digest.update(m_oneByte, 0, 1);
    }

    /**
     * Reset this HMAC so it can be reused
     */
    public
    final void
    reset()
    {
        m_digest.reset();

        // Redo first digest block
        m_digest.update( m_innerOuterPads, 0, m_blockSize );
    }

    /**
     * @return length of the HMAC value
     */
    public
    final int
    getMacLength()
    {
        return m_digest.getDigestLength();
    }

    private MessageDigest m_digest;
    private byte[] m_oneByte;

    private int m_blockSize;

    private byte[] m_innerOuterPads;
}
