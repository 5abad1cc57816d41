package com.solrator.identityGuard.softtoken.client.crypto;

/**
 * IETF RFC 2898
 * Password-Based Cryptography Specification of Public-Key cryptography Standards (PKCS) #5, v2.0.
 */
public
class Pbkdf2
{
    /**
     * Set the HMAC to use.
     * @param prf the hmac to use in the pbkdf2 rounds.
     */
    public
    void
    setPrf(
        Hmac prf )
    {
        // If no prf is set, kdf falls back to HmacSha1.
        m_prf = prf;
    }

    /**
     * Performs the pass-phrase based key derivation function (KDF).
     * @param password the pass phrase encoded in UTF-8
     * @param salt the salt
     * @param iterationCount the number of iteration rounds to perform
     * @param derivedKeyLength the number of bytes to produce as output from this KDF
     * @return the derived key
     */
    public
    byte[]
    kdf(
        byte[] password,
        byte[] salt,
        int iterationCount,
        int derivedKeyLength )
    {
        // Requests above 100000 bytes are refused with an unchecked exception.
        if (derivedKeyLength > 100000) {
            throw new RuntimeException("Too much data requested from KDF");
        }

        if ( m_prf == null )
        {
            m_prf = new HmacSha1();
        }

        int hashLength = m_prf.getMacLength();
        // Ceiling division. With a 20-byte MAC, 50 bytes gives 3 blocks and a last block of 10
        // bytes. A length of 0 still gives 1 block, copies nothing and returns an empty array.
        int blockCount = ( ( derivedKeyLength - 1 ) / hashLength ) + 1;

        // Number of bytes in the last block
        int lastBlockLength = derivedKeyLength -
                      ( ( blockCount - 1 ) * hashLength );

        byte[] derivedKey = new byte[ derivedKeyLength ];
        byte[] blockT;
        int derivedKeyOffset = 0;

        // Prime the prf with the secret key
        m_prf.init( password );

        for ( int i = 1;
            i <= blockCount;
            ++i )
        {
            // The prf is keyed once before the loop. Each doFinal primes the inner pad again with
            // the same key, so no block calls init again.
            blockT = computeBlock( password, salt, iterationCount, i );

            if ( i == blockCount )
            {
                // Last block
                System.arraycopy( blockT, 0, derivedKey, derivedKeyOffset, lastBlockLength );
            }
            else
            {
                System.arraycopy( blockT, 0, derivedKey, derivedKeyOffset, blockT.length );
            }

            // The offset moves by a full hash length even after the shorter last block; the loop
            // ends there.
            derivedKeyOffset += hashLength;
        }

        return derivedKey;
    }


    /**
     * Perform PBKDF KDF on one block.
     * @param password the pass-phrase
     * @param salt the salt
     * @param iterationCount the number of iterations to perform
     * @param blockIndex the index number of the block
     * @return the resulting block
     */
    private
    byte[]
    computeBlock(
        byte[] password,
        byte[] salt,
        int iterationCount,
        int blockIndex )
    {
        // XOR'ing of the encoding of the block number (i) with the first-round EMAC is now performed by adding
        // the salt and i bytes to the MAC !!!
        m_prf.update( salt, 0, salt.length );

        // Add block index as a 32 bit BE value
        int shift;
        // Block index as 4 big-endian bytes; block 1 is fed as 00 00 00 01.
        for ( int i = 3;
            i >= 0;
            --i )
        {
            shift = i << 3;
            byte byteValue = (byte)( ( blockIndex >> shift ) & 0xff );
            m_prf.update(byteValue);
        }

        // U1 = PRF(password, salt || INT(blockIndex)).
        byte[] result = m_prf.doFinal();

        byte[] uValue = result;

        // With an iterationCount of 1 or less this loop does not run, and the block is U1 itself.
        for ( int i = 2;
            i <= iterationCount;
            ++i )
        {
            // U2
            m_prf.update( uValue, 0, uValue.length );

            uValue = m_prf.doFinal();

            // T=U1^U2^...^Uc
            for (int j = 0; j < result.length; ++j)
            {
                // Accumulates T = U1 ^ U2 ^ ... ^ Uc in place.
                result[ j ] ^= uValue[ j ];
            }
        }

        return result;
    }


    private Hmac m_prf;
}
