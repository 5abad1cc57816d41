package com.solrator.identityGuard.softtoken.client.crypto;

import com.solrator.identityGuard.softtoken.client.ClientUtils;

import java.util.Random;
import java.util.TimeZone;

/**
 * A generator for generating seed material for specific number
 * generators ({@link RandomGenerator}) which
 * provides safe entropy of a high quality.
 * <p>
 * General usage: To generate a new seed, simply call {@link #generateSeed}.  
 */
final
class SeedGenerator
{
    /**
     * Only static members; not to be instantiated.
     */
    private SeedGenerator()
    {
    }

    /**
     * An optional param is used to mix in some additional data into the entropy seed.
     * @param externalSeed optional bytes to mix into the generated seed.
     * @return An entropy seed created from system idiosyncrasies and optionally the contents of externalSeed
     */
    static
    byte[]
    generateSeed(
        byte[] externalSeed )
    {
        // Ensure that a metaseed generator exists and is up to date.
        synchronized ( s_entropyDigest )
        {
            // The lock on s_entropyDigest covers both the lazy creation here and
            // createEntropySeed, which updates that shared static digest. Entropy seeding
            // therefore happens once.
            if ( s_metaSeedGenerator == null )
            {
                // The two-argument constructor is needed here; the no-argument one calls
                // generateSeed and would recurse.
                s_metaSeedGenerator = new RandomGenerator(createEntropySeed(),
                                                          true);
            }
        }

        // Generate a random seed
        MessageDigest digest = new Sha256();

        // Add short-term entropy
        gatherTimeAndMemoryEntropy( digest );

        // Add randomized entropy generated from the metaseed generator
        generateMetaSeed(digest);

        // Add more short-term entropy
        gatherTimeAndMemoryEntropy( digest );

        // Add any existing seed data.
        if ( externalSeed != null )
        {
            // The array is handed to ClientUtils.wipe after hashing, so callers must not count on
            // its contents afterwards.
            updateDigest( digest, externalSeed);
            gatherTimeAndMemoryEntropy( digest );
        }

        // Generate the complete seed
        return digestToLength( digest, SEED_LENGTH );
    }

    /**
     * Stretches the digest value to length bytes with PBKDF2 over HmacSha256. 64 bytes takes 2
     * blocks of 32, and Pbkdf2 refuses lengths above 100000.
     */
    static
    byte[]
    digestToLength( MessageDigest digest,
                    int length )
    {
        // Manipulate the digest value with a KDF
        Pbkdf2 kdf = new Pbkdf2();

        kdf.setPrf( new HmacSha256() );

        // digest() also returns the digest to its initial state. For s_entropyDigest this clears
        // the shared state after createEntropySeed.
        byte[] password = digest.digest();

        // Use PRF hash as password.
        // Use a fixed, constant salt.  This is adequate in a case where we want to manipulate the result of the hash.
        // (typically, more randomness is obtained by using the random bytes as the *salt*, not the *password* but
        // this is not the case here.)
        byte[] salt = new byte[ 16 ];
        // Fixed salt bytes 0, 1, ..., 15.
        for (int i = 0; i < salt.length; ++i)
        {
            salt[i] = (byte)i;
        }

        byte[] result = kdf.kdf( password,
                 salt,
                 2, // low number of iterations since we're not so worried about a brute force attack.  We have a nice prf (HmacSha256).
                 length );

        return result;
    }

    /**
     * Generate an auto seed.
     * @return an auto seed.
     */
    static
    byte[]
    generateSeed()
    {
        return generateSeed( null );
    }

    /**
     * Creates a seed suitable for creating the metaseed
     * random number generator.  Note: this method should only
     * be called once.
     */
    private
    static
    byte[]
    createEntropySeed()
    {
        // Must only run under the s_entropyDigest lock, as generateSeed does.
        gatherTimeAndMemoryEntropy( s_entropyDigest );

        gatherSystemEntropy();

        // Add more short-term entropy
        gatherTimeAndMemoryEntropy( s_entropyDigest );

        // Add some fixed data into the state.  This is nessesary since the CPU idle time calculation result can be very predictable, especially when there is
        // little to no CPU load on the device.
        s_entropyDigest.update( PSEUDORANDOM_CONSTANT );

        long startTime = 0;
        int numIncrements = 0;

        // Each round counts loop spins until the millisecond changes. The count depends on CPU
        // speed and scheduling, and 5 rounds add 5 samples.
        for (int i = 0; i < 5; i++)
        {
            // Note: garbage collection will influence the startTime.
            // We run the loop a number of times to increase randomness.
            numIncrements = 0;
            startTime = System.currentTimeMillis();

            do
            {
                numIncrements ++;
            } while (startTime == System.currentTimeMillis());

            // The goal here is to get more and more entropy into the s_entropyDigest object.  The processor's performance
            // while the VM is running this code is assumed to vary amongst devices.  The number of
            // iterations passed between two successive increments of the time
            // (extracted from the system clock, given in milliseconds) would give insight into the
            // overall dynamic performance of the device at a given period in time.
            updateDigest(s_entropyDigest, numIncrements);
            // The int count and the long time are each fed as 8 big-endian bytes.
            updateDigest(s_entropyDigest, startTime);
        }

        return digestToLength( s_entropyDigest, SEED_LENGTH);
    }

    private
    static
    void
    generateMetaSeed(MessageDigest digest)
    {
        final byte[] ba = new byte[ SEED_LENGTH ];
        // nextBytes is synchronized on the generator, so this call needs no outer lock.
        s_metaSeedGenerator.nextBytes(ba);

        updateDigest(digest, ba);
    }


    /**
     * Get time and free memory information
     * @param digest the message digest to add entropy to.
     */
    private static void gatherTimeAndMemoryEntropy(MessageDigest digest)
    {
    //    The JVM accuracy for time is not sufficiently high enough to determine a good entropy. So we need to issue a yield to the VM and then capture the
    // system's time in milliseconds since January 1, 1970.
        Thread.yield();

        updateDigest(digest, System.currentTimeMillis());

        // gather memory entropy
        updateDigest(digest, Runtime.getRuntime().freeMemory());
    }


    private
    static
    void
    gatherSystemEntropy()
    {
        // The first Throwable ends the remaining property reads, and the throwable itself is
        // hashed instead. A null property is hashed as one zero byte.
        try
        {
            updateDigest( s_entropyDigest, System.getProperty( "microedition.encoding" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.configuration" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.profiles" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.platform" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.locale" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.jtwi.version" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.media.version" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.pim.version" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.smartcardslots" ) );
            updateDigest( s_entropyDigest, System.getProperty( "microedition.global.version" ) );
            updateDigest( s_entropyDigest, System.getProperty( "browser.useragent" ) );
        }
        catch (Throwable t)
        {
            // Let this catch all exceptions since the System.getProperty call will throws exceptions on certain phones which must be caught.
            updateDigest( s_entropyDigest, t );
        }

        final Runtime runtime = Runtime.getRuntime();
        updateDigest( s_entropyDigest, runtime.totalMemory() );

        final Random javaRandom = new Random();
        // int arguments here and below widen to the long overload and are fed as 8 bytes each.
        updateDigest( s_entropyDigest, javaRandom.nextInt() );
        // Hashed through the Object overload: its toString text plus its identity hash.
        updateDigest( s_entropyDigest, javaRandom );

        final TimeZone tz = TimeZone.getDefault();
        updateDigest(s_entropyDigest, tz);

        // access the Thread class to get the name and priority
        final Thread currentThread = Thread.currentThread();
        updateDigest( s_entropyDigest, currentThread.getName() );
        updateDigest( s_entropyDigest, currentThread.getPriority() );
    }

    /*
     * This methods calls the digest update method to update the defined message digest with seed and then zeroes the seed.
     * @param digest Message digest
     * @param seed Message to digest
     */
    private
    static
    void
    updateDigest( final MessageDigest digest,
                  final byte[] seed )
    {
        // MessageDigest.update ignores a null or empty array, but wipe is still called on it.
        digest.update(seed);
        ClientUtils.wipe( seed );
    }

    /**
     * Updates a digest with the supplied long
     * <em>in big-endian order</em>.
     * 
     * @param digest The digest to update
     * @param val The value to use for updating
     */
    private
    static
    void
    updateDigest( final MessageDigest digest,
                  final long val )
    {
        // Big-endian: 0x0102030405060708 is fed as 01 02 03 04 05 06 07 08.
        digest.update( (byte)( val >>> 56 ) );
        digest.update( (byte)( val >>> 48 ) );
        digest.update( (byte)( val >>> 40 ) );
        digest.update( (byte)( val >>> 32 ) );
        digest.update( (byte)( val >>> 24 ) );
        digest.update( (byte)( val >>> 16 ) );
        digest.update( (byte)( val >>>  8 ) );
        digest.update( (byte)( val ) );
    }

    /**
     * Updates a digest with the supplied string
     * @param digest the message digest to update
     * @param input the data to update the message digest with
     */
    private
    static
    void
    updateDigest( MessageDigest digest,
                  String input )
    {
        // A null string is hashed as a single zero byte.
        if ( input == null )
        {
            digest.update( (byte) 0 );
        }
        else
        {
            final int size = input.length();
            for ( int i = 0;
                  i < size;
                  i++ )
            {
                final char c = input.charAt( i );
                // Each char is fed as two bytes, high byte first.
                digest.update( (byte) ( c >>> 8 ) );
                digest.update( (byte) c );
            }

            // The identity hash of the string is added as 8 more bytes.
            updateDigest( digest, System.identityHashCode( input ) );
        }

    }

    /**
     * Updates a digest with the supplied Object
     * @param digest the digest to update
     * @param input The input object to update the digest with
     */
    private
    static
    void
    updateDigest( MessageDigest digest,
                  Object input )
    {
        if ( input == null )
        {
            // A null object is hashed as the string "null" together with that string's identity
            // hash.
            updateDigest( digest, "null" );
        }
        else
        {
            updateDigest( digest, input.toString() );
            updateDigest( digest, System.identityHashCode( input ) );
        }
    }

    /**
     * Created lazily inside generateSeed while holding the s_entropyDigest lock.
     */
    private static RandomGenerator s_metaSeedGenerator;

    // Seed length for pseudorandom number generator in bytes
    private final static int SEED_LENGTH = 64;

    /**
     * Fixed bytes mixed into the entropy digest after the system values.
     */
    private static final byte[] PSEUDORANDOM_CONSTANT =
    {
         -24,  4,  31, 111,  56, 116, -120, 108,
         111, 83,  25,  74, -78,  60, -125, -89,
         -110, 66, 51, -52
    };

    /**
     * Shared entropy state, also used as the lock for creating the meta seed generator. It is only
     * touched while that lock is held.
     */
    private static final MessageDigest s_entropyDigest = new Sha256();
}
