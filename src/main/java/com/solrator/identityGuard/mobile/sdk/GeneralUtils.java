package com.solrator.identityGuard.mobile.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Static byte-array helpers for comparing, hex conversion, big-endian int packing, splitting and
 * zeroing. Unless a method says otherwise, the caller must ensure indexes fit, or an
 * ArrayIndexOutOfBoundsException results.
 */
public final class GeneralUtils {
    public static boolean bytesEqual(byte[] b, byte wantedValue) {
        // A null array gives false. An empty array gives true, because no element differs.
        boolean isEqual = false;

        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                if (b[i] != wantedValue) {
                    return isEqual;
                }
            }
            isEqual = true;
        }

        return isEqual;
    }

    public static boolean bytesEqual(byte[] b1, byte[] b2) {
        // Two nulls are equal. One null, or differing lengths, is unequal. The loop returns at the
        // first differing byte.
        boolean isEqual = false;

        if (b1 == null && b2 == null) {
            isEqual = true;
        } else if (b1 != null && b2 != null && b1.length == b2.length) {
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    return isEqual;
                }
            }
            isEqual = true;
        }

        return isEqual;
    }

    /**
     * Treat four contiguous bytes in the byte array as being the big-endian
     * representation of an integer.
     *
     * @param array the byte array
     * @param startIndex the offset within the byte array from which four bytes
     *     are to be read.
     *
     * @return the int representation of the four bytes
     */
    public static int compressBytesToInt(byte[] array, int startIndex) {
        int result;

        // The top byte is not masked because the shift by 24 discards any sign-extended bits. The
        // lower three are masked so a negative byte cannot fill the upper bits. For example, bytes
        // FF 00 00 01 give 0xFF000001, which is -16777215.
        result = (array[startIndex] << 24)
        | ((array[startIndex +1] & 0xff)<<16)
        | ((array[startIndex + 2] & 0xff)<<8)
        | (array[startIndex + 3] & 0xff);

        return result;
    }

    /**
     * Treat every four contiguous bytes in the input byte array as being the
     * big-endian representation of an integer element of the output integer array.
     *
     * @param input the byte array
     * @param inOffset the offset within the input byte array from which packing
     *     should start.
     * @param output the int array
     * @param outOffset the offset within the output int array at which to store
     *     the first result.
     * @param length the number of four-byte sequences in the input to process,
     *     i.e. the number of int results required.
     */
    public static void compressBytesToInts(byte[] input, int inOffset, int[] output, int outOffset, int length) {
        int i = inOffset;
        int j = outOffset;
        // The index one past the last byte read is inOffset + 4 * length. For example, inOffset 2
        // and length 3 read bytes 2 to 13. The input must hold upper bytes and the output
        // outOffset + length ints.
        int upper = inOffset + (length << 2);

        while(i < upper) {
            output[j] =
                ((input[i]     ) << 24) |
                ((input[i + 1] & 0xff) << 16) |
                ((input[i + 2] & 0xff) << 8) |
                ((input[i + 3] & 0xff));
            j++;
            i += 4;
        }
    }

    private static final String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    public static byte[] convertHexStringToByteArray(String hexEncoding) {
        int length = hexEncoding.length();

        if ((length % 2) != 0) {
            throw new IllegalArgumentException("Hex string must contain an even number of characters");
        }

        byte[] rawData = new byte[length / 2];
        // Upper-casing makes lower-case digits a to f decode too. For example, "0aFF" gives {0x0A,
        // 0xFF}, which is {10, -1} as bytes.
        String hex = hexEncoding.toUpperCase(Locale.getDefault());

        for (int i = 0; i < rawData.length; i++) {
            int val1 = hex.charAt(i * 2);
            int val2 = hex.charAt((i * 2) + 1);

            if (val1 >= '0' && val1 <= '9') {
                val1 -= '0';
            } else if (val1 >= 'A' && val1 <= 'F') {
                val1 -= 'A';
                val1 += 10;
            }

            if (val2 >= '0' && val2 <= '9') {
                val2 -= '0';
            } else if (val2 >= 'A' && val2 <= 'F') {
                val2 -= 'A';
                val2 += 10;
            }

            rawData[i] = (byte) ((val1 << 4) + val2);
        }

        return rawData;
    }

    public static String getHexString(byte b) {
        // Masking after the shift keeps negative bytes within the table's 0 to 15 range. For
        // example, -1 gives "FF" and 10 gives "0A". Output is always upper case.
        return new StringBuffer(2).append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[(b >> 0) & 0xF]).toString();
    }

    public static String getHexString(byte[] b) {
        String result = null;

        // A null array gives null and an empty array gives "".
        if (b != null) {
            StringBuffer staging = new StringBuffer(b.length * 2);

            for (int i = 0; i < b.length; i++) {
                staging.append(getHexString(b[i]));
            }

            result = staging.toString();
        }

        return result;
    }

    public static byte[] getUtf8Bytes(String input) {
        byte[] result;

        try {
            result = input.getBytes("UTF-8");
        }

        catch (UnsupportedEncodingException uee) {

            // This will never happen
            throw new RuntimeException("UTF-8 encoding not supported");
        }

        return result;
    }

    /**
     * Splits an array of bytes into two sub-arrays
     * @param data an array to split
     * @param offset the offset at which to split the array (&gt;=0 and &lt;=length of input array)
     * @param subArrays an empty array of the size 2, upon success the reference at slot 0 contains bytes[0, offset)
     * and the reference at slot 1 contains bytes[offset, end of the array]
     * @throws IllegalArgumentException if data is null or offset is not in the array's bounds or if subArrays is null or not of
     * the size 2
     */
    public static void split(byte[] data, int offset, byte[][] subArrays) {
        if(data == null || offset < 0 || offset > data.length || subArrays == null || subArrays.length != 2) {
            throw new IllegalArgumentException();
        }

        // For example, a 5-byte array split at offset 2 gives {0, 1} and {2, 3, 4}. Offset 0 or
        // data.length leaves one part empty. Both parts are new arrays.
        byte[] part1 = new byte[offset];
        byte[] part2 = new byte[data.length - offset];

        System.arraycopy(data, 0, part1, 0, offset);
        System.arraycopy(data, offset, part2, 0, data.length - offset);

        subArrays[0] = part1;
        subArrays[1] = part2;
    }

    public static void spreadIntToBytes(int value, byte[] output, int offset) {
        // This is the big-endian inverse of compressBytesToInt. For example, 0x01020304 is stored
        // as 01 02 03 04. It needs offset + 4 <= output.length.
        output[offset] = (byte)(value>>>24);
        output[offset + 1] = (byte)(value>>>16);
        output[offset + 2] = (byte)(value>>>8);
        output[offset + 3] = (byte)(value);
    }

    /**
     * Convert an array of integers to a corresponding byte array, storing
     * each big-endian value in four contiguous bytes of the output.
     *
     * @param input the array of integers
     * @param output the byte array of size at least 4 * the input array size
     * @param outOffset the offset within the output array at which to start
     *     storing values
     */
    public static void spreadIntsToBytes(int[] input, byte[] output, int outOffset) {
        // Writes exactly 4 * input.length bytes starting at outOffset.
        for (int i = 0, j = outOffset; i < input.length; i++, j += 4) {
            output[j]       = (byte) (input[i] >>> 24);
            output[j + 1]   = (byte) (input[i] >>> 16);
            output[j + 2]   = (byte) (input[i] >>> 8);
            output[j + 3]   = (byte) (input[i]);
        }
    }

    public static void wipe(byte[] array) {
        // A null array is ignored.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0;
            }
        }
    }

    public static void zeroFill(byte[] b, int offset, int length) {
        // A negative length means clear to the end of the array. For example, offset 3 with length
        // -1 on 10 bytes clears 7.
        if (length < 0) {
            length = b.length - offset;
        }

        for (int i = 0; i < length; i++) {
            b[offset + i] = 0;
        }
    }

    public static void zeroFill(int[] i, int offset, int length) {
        // A negative length means clear to the end of the array, as in the byte overload.
        if (length < 0) {
            length = i.length - offset;
        }

        for (int j = 0; j < length; j++) {
            i[offset + j] = 0;
        }
    }
}
