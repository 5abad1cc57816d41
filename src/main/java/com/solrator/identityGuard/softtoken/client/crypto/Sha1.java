package com.solrator.identityGuard.softtoken.client.crypto;

/**
 * SHA-1 (FIPS 180) through the platform's java.security implementation, plus the raw compression
 * function that the X9.17 RandomGenerator runs on its own state.
 */
public final
class Sha1 extends PlatformDigest
{
    public
    Sha1()
    {
        super( "SHA-1" );
    }

    /**
     * Compresses one 16-word block into the 5-word state (FIPS 180-4, 6.1.2 step 2-4).
     *
     * @param state the intermediate hash value, updated in place
     * @param block the 16 words of the message block
     * @param out if not null, receives a copy of the new state
     * @param opcode 0 for plain SHA-1 compression
     */
    static void processBlock( int[] state, int[] block, int[] out, int opcode )
    {
        int[] w = new int[ 80 ];
        System.arraycopy( block, 0, w, 0, 16 );
        for ( int t = 16; t < 80; t++ )
        {
            w[ t ] = Integer.rotateLeft( w[ t - 3 ] ^ w[ t - 8 ] ^ w[ t - 14 ] ^ w[ t - 16 ], 1 );
        }
        int a = state[ 0 ], b = state[ 1 ], c = state[ 2 ], d = state[ 3 ], e = state[ 4 ];
        for ( int t = 0; t < 80; t++ )
        {
            int f, k;
            if ( t < 20 )
            {
                f = ( b & c ) | ( ~b & d );
                k = 0x5a827999;
            }
            else if ( t < 40 )
            {
                f = b ^ c ^ d;
                k = 0x6ed9eba1;
            }
            else if ( t < 60 )
            {
                f = ( b & c ) | ( b & d ) | ( c & d );
                k = 0x8f1bbcdc;
            }
            else
            {
                f = b ^ c ^ d;
                k = 0xca62c1d6;
            }
            int temp = Integer.rotateLeft( a, 5 ) + f + e + k + w[ t ];
            e = d;
            d = c;
            c = Integer.rotateLeft( b, 30 );
            b = a;
            a = temp;
        }
        state[ 0 ] += a;
        state[ 1 ] += b;
        state[ 2 ] += c;
        state[ 3 ] += d;
        state[ 4 ] += e;
        if ( out != null )
        {
            System.arraycopy( state, 0, out, 0, 5 );
        }
    }
}
