package com.solrator.identityGuard.softtoken.client.crypto;

/**
 * The abstract superclass for message digests (hash algorithms.)
 * <em>Important note: </em>It is the responsibility of the client code to
 * wipe sensitive data from message digests
 * and from <EM>any</EM> input or output buffers passed to or from,
 * respectively, this class, its subclasses, or its clients.
 */
public abstract
class MessageDigest
{
    /**
     * Constructor
     */
    MessageDigest()
    {
    }

    /**
     * Hashes the contents of the byte array.
     * @param input The block to input to the digest.
     * @see MessageDigest#update(byte[],int,int)
     */
    public
    final void
    update(
        byte[] input )
    {
        // A null or empty array is ignored and never reaches updateInternal.
        if ( input != null && input.length != 0 )
        {
            updateInternal(input, 0, input.length);
        }
    }

    /**
     * Hashes the contents of the byte array.
     * @param input      The input buffer to digest
     * @param offset     The offset into the input buffer to begin at
     * @param len        The number of bytes to use
     * @throws IndexOutOfBoundsException If the <EM>len</EM> bytes starting at <EM>offset</EM> in <EM>input</EM> are not all within the valid range of byte indices for <EM>input</EM>
     */
    public
    final void
    update(
        byte[] input,
        int offset,
        int len)
    {
        // A null array is ignored whatever the offset and length, and a zero length is ignored
        // even when the offset is out of range.
        if ( input != null && len != 0 )
        {
            // The offset + len < 0 test catches int overflow. For example, offset 10 with len
            // Integer.MAX_VALUE wraps to a negative sum and would otherwise pass the last test.
            if ( offset < 0 ||
                 offset > input.length ||
                 len < 0 ||
                 offset + len < 0 ||
                 offset + len > input.length )
            {
                throw new IndexOutOfBoundsException();
            }

            // updateInternal only ever receives a range that lies inside the array.
            updateInternal( input, offset, len);
        }
    }
    
    /**
     * Updates the hash with the given input byte.
     * @param input The input byte to digest
     */
    public
    final void
    update(
        byte input )
    {
        // Scratch buffer for single-byte updates, allocated on first use and kept per instance.
        if ( m_oneByte == null )
        {
            m_oneByte = new byte[ 1 ];
        }

        m_oneByte[ 0 ] = input;
        updateInternal( m_oneByte, 0, 1);
    }

    /**
     * Performs the final computation of the message digest value.
     * The result of the computation is stored in a new internal buffer.
     * The object is then returned to its initial state so it may be reused.
     * @return A byte array with the computed hash value
     */
    public abstract byte[] digest();

    /**
     * Performs the final computation of the message digest value.
     * The result of the computation is stored in the supplied buffer.
     * The object is then returned to its initial state, discarding any
     * partial message digest stored within it so it may be reused.
     * @param digest The byte buffer to hold the hash value
     * @param offset The offset to begin writing at
     * @return The total number of bytes stored in the supplied byte array
     * @throws IllegalArgumentException if the length of the input buffer (in bytes) is less than the length (in bytes) of the hash value to be returned
     */
     public abstract
     int
     digest( byte[] digest, int offset )
         throws IllegalArgumentException;

    /**
     * Returns this MesageDigest to it's initial state, as if newly instantiated.
     */
    public abstract void reset();

    /**
     * Returns the number of bytes the message digest produces.
     * @return The byte length (standard octet) of the hash value.
     */
    public abstract int getDigestLength();

    private byte[] m_oneByte;

    /**
     * The method that does the actual hashing.
     * @param input The array of bytes to digest
     * @param offset The offset within <em>input</em> to begin at
     * @param len The number of bytes to use
     */
    abstract void updateInternal(byte[] input, int offset, int len);

}
