/*
 * Stores and loads app-private files through Context, either as plain bytes or encrypted with
 * AES/CBC/PKCS5Padding, and reports whether any network is connected. Text goes through
 * writeStringToFile and readStringFromFile, and the JSON and Base64 byte-array helpers wrap them;
 * an encrypted text file is a 16-byte IV in the clear followed by the cipher stream.
 * Java-serialized objects use a different layout: an ObjectOutputStream holding the IV array and
 * then the encrypted serialized bytes as a second array. A file must be read by the counterpart of
 * the method that wrote it, with the same key, because the two encrypted layouts cannot be read in
 * place of each other.
 */
package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.solrator.identityGuard.mobile.client.crypto.Base64Codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtils {

    /**
     * Removes a file from the app's private storage; the result is false when nothing was deleted,
     * for example when the name does not exist.
     */
    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    /**
     * Returns true if any network that ConnectivityManager lists is both available and connected,
     * stopping at the first match; if none are listed or none are connected, it returns false.
     */
    public static boolean hasNetworkAccess(Context context) {
        if ("sdk".equals(Build.PRODUCT)) {
            // We are running inside of an emulator, assume network access
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        for (int i = 0; i < networkInfo.length; i++) {
            if (networkInfo[i].isAvailable() && networkInfo[i].isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads an unencrypted JSON array of Base64 strings, as writeDataToFile stores it, and decodes
     * each string back to bytes. The count must equal size exactly: a file with 3 entries read
     * with size 2 throws, and the message names 3.
     */
    public static byte[][] readDataFromFile(Context context, String file, int size)
            throws Exception {
        byte[][] result = null;
        // A null key, matching writeDataToFile, which also writes this data unencrypted.
        JSONArray in = readJSONArrayFromFile(context, file, null);
        if (in.length() != size) {
            throw new Exception("Invalid number of data items in file " + in.length());
        }
        result = new byte[size][];
        for (int i = 0; i < size; i++) {
            result[i] = Base64Codec.decode(in.getString(i));
        }
        return result;
    }

    /**
     * Decrypts the file when key is non-null, then parses the whole text as one JSON array; the
     * JSONArray constructor throws if the text is not an array.
     */
    public static JSONArray readJSONArrayFromFile(Context context, String file, SecretKey key)
            throws Exception {
        return new JSONArray(readStringFromFile(context, file, key));
    }

    /**
     * Same as the array variant, but the whole text must be a single JSON object.
     */
    public static JSONObject readJSONObjectFromFile(Context context, String file, SecretKey key)
            throws Exception {
        return new JSONObject(readStringFromFile(context, file, key));
    }

    /**
     * Reads one Java-serialized object written by the unkeyed writeObjectToFile; the caller must
     * cast the result.
     */
    public static Object readObjectFromFile(Context context, String file)
            throws FileNotFoundException, StreamCorruptedException, IOException,
            ClassNotFoundException {
        ObjectInputStream fin = null;
        FileInputStream finOpen = null;
        try {
            finOpen = context.openFileInput(file);
            fin = new ObjectInputStream(finOpen);
            return fin.readObject();
        } finally {
            // Closing the ObjectInputStream also closes the file stream it wraps; the file stream
            // is closed directly only when the ObjectInputStream constructor failed, for example
            // on a bad stream header.
            if (fin != null) {
                fin.close();
            } else if (finOpen != null) {
                finOpen.close();
            }
        }
    }

    /**
     * Counterpart of the keyed writeObjectToFile: reads the IV array, then the encrypted array,
     * decrypts it with key and deserializes the plaintext. Checked crypto exceptions are rethrown
     * as RuntimeException, so a wrong key or an altered file shows up as an unchecked exception,
     * not as IOException.
     */
    public static Object readObjectFromFile(Context context, String file, SecretKey key)
            throws FileNotFoundException, StreamCorruptedException, IOException,
            ClassNotFoundException {
        ObjectInputStream fin = null;
        FileInputStream finOpen = null;
        try {
            finOpen = context.openFileInput(file);
            fin = new ObjectInputStream(finOpen);
            // The IV is the first serialized object in the file, stored in the clear, and it must
            // come before the ciphertext object.
            byte[] iv = (byte[]) fin.readObject();
            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
            } catch (NoSuchPaddingException e) {
                throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Cipher key not supported: " + e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException("IV parameter for cipher not supported: " + e.toString());
            }
            byte[] encoded = (byte[]) fin.readObject();
            byte[] decoded = null;
            try {
                // doFinal removes the PKCS5 padding; with a key other than the one used to write
                // the file, this typically fails with BadPaddingException.
                decoded = cipher.doFinal(encoded);
            } catch (BadPaddingException e) {
                throw new RuntimeException("Cipher padding not supported: " + e.toString());
            } catch (IllegalBlockSizeException e) {
                throw new RuntimeException("Cipher block size not supported: " + e.toString());
            }
            ByteArrayInputStream inBytes = new ByteArrayInputStream(decoded);
            // The decrypted bytes are a complete serialization stream of their own, with its own
            // header, as writeObjectToFile built it in memory.
            ObjectInputStream fin2 = new ObjectInputStream(inBytes);
            return fin2.readObject();
        } finally {
            if (fin != null) {
                fin.close();
            } else if (finOpen != null) {
                finOpen.close();
            }
        }
    }

    /**
     * Same steps and result as readJSONArrayFromFile.
     */
    public static JSONArray readOrgJSONArrayFromFile(Context context, String file, SecretKey key)
            throws Exception {
        return new JSONArray(readStringFromFile(context, file, key));
    }

    /**
     * Same steps and result as readJSONObjectFromFile.
     */
    public static JSONObject readOrgJSONObjectFromFile(Context context, String file,
            SecretKey key) throws Exception {
        return new JSONObject(readStringFromFile(context, file, key));
    }

    /**
     * Reads the whole file as UTF-8 text. With a key, the first 16 bytes are taken as the IV and
     * the rest is decrypted through a CipherInputStream; with a null key, the bytes are read as
     * they are.
     */
    public static String readStringFromFile(Context context, String file, SecretKey key)
            throws Exception {
        InputStream fin = null;
        try {
            fin = context.openFileInput(file);
            if (key != null) {
                byte[] iv = new byte[16];
                int offset = 0;
                // read may return fewer bytes than requested, so the loop repeats until all 16
                // bytes are in or the stream ends; a file shorter than 16 bytes leaves offset
                // below 16 and leads to the IOException below.
                while (offset < iv.length) {
                    int n = fin.read(iv, offset, iv.length - offset);
                    if (n < 0) {
                        break;
                    } else {
                        offset += n;
                    }
                }
                if (offset < iv.length) {
                    throw new IOException("Could not completely read IV from file " + file);
                }
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                // Reassigning fin makes the finally block close the cipher stream, which also
                // closes the file stream beneath it.
                fin = new CipherInputStream(fin, cipher);
            }
            ByteArrayOutputStream out2 = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int n;
            // Copies in 1 KB chunks until end of stream; an empty unencrypted file yields an empty
            // string.
            while ((n = fin.read(buffer)) != -1) {
                out2.write(buffer, 0, n);
            }
            return new String(out2.toByteArray(), "UTF-8");
        } finally {
            if (fin != null) {
                // Close failures are swallowed so they cannot replace an exception already thrown
                // from the try body.
                try {
                    fin.close();
                } catch (Exception ignore) {
                    // Ignore exceptions thrown while closing the streams
                }
            }
        }
    }

    /**
     * Stores each byte array as a Base64 string in an unencrypted JSON array, in index order, so
     * readDataFromFile with size equal to data.length returns them in the same order.
     */
    public static void writeDataToFile(Context context, String file, byte[][] data)
            throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < data.length; i++) {
            out.put(Base64Codec.encode(data[i], false, 75));
        }
        writeJSONArrayToFile(context, file, null, out);
    }

    /**
     * Serializes the array with toString and stores it through writeStringToFile, encrypted only
     * when key is non-null.
     */
    public static void writeJSONArrayToFile(Context context, String file, SecretKey key,
            JSONArray data) throws Exception {
        writeStringToFile(context, file, key, data.toString());
    }

    public static void writeJSONObjectToFile(Context context, String file, SecretKey key,
            JSONObject data) throws Exception {
        writeStringToFile(context, file, key, data.toString());
    }

    /**
     * Writes one Java-serialized object in the clear, replacing any existing file, since
     * MODE_PRIVATE truncates rather than appends; data must be Serializable or writeObject throws.
     */
    public static void writeObjectToFile(Context context, String file, Object data)
            throws FileNotFoundException, IOException {
        ObjectOutputStream oos = null;
        try {
            FileOutputStream fosOpen = context.openFileOutput(file, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fosOpen);
            oos.writeObject(data);
        } finally {
            // Closing oos flushes its buffer and closes the file stream beneath it.
            if (oos != null) {
                oos.close();
            }
        }
    }

    /**
     * Encrypts a Java-serialized object under key with a fresh random 16-byte IV, which is written
     * first as its own serialized object so the keyed readObjectFromFile can recover it.
     */
    public static void writeObjectToFile(Context context, String file, Object data, SecretKey key)
            throws FileNotFoundException, IOException {
        ObjectOutputStream oos = null;
        try {
            byte[] iv = new byte[16];
            try {
                // A new IV for each write means the same object saved twice produces different
                // ciphertext.
                SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("SHA1PRNG secure random algorithm not supported");
            }
            FileOutputStream fosOpen = context.openFileOutput(file, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fosOpen);
            oos.writeObject(iv);
            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
            } catch (NoSuchPaddingException e) {
                throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
            }
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Cipher key not supported: " + e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException("IV parameter for cipher not supported: " + e.toString());
            }
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            // data is serialized into memory first, so the whole plaintext is encrypted in a
            // single doFinal call.
            new ObjectOutputStream(outBytes).writeObject(data);
            byte[] decoded = outBytes.toByteArray();
            try {
                // The ciphertext is the plaintext length rounded up to the next 16-byte block,
                // adding a full block when the length is already aligned: 20 bytes become 32, and
                // 32 become 48.
                oos.writeObject(cipher.doFinal(decoded));
            } catch (BadPaddingException e) {
                throw new RuntimeException("Cipher padding not supported: " + e.toString());
            } catch (IllegalBlockSizeException e) {
                throw new RuntimeException("Cipher block size not supported: " + e.toString());
            }
        } finally {
            if (oos != null) {
                oos.close();
            }
        }
    }

    /**
     * Writes UTF-8 text to a private file, replacing its contents. With a key, a random 16-byte IV
     * is written first in the clear, then the text through a CipherOutputStream; this is the
     * layout readStringFromFile expects.
     */
    public static void writeStringToFile(Context context, String file, SecretKey key,
            String data) throws Exception {
        OutputStream fos = null;
        try {
            fos = context.openFileOutput(file, Context.MODE_PRIVATE);
            if (key != null) {
                byte[] iv = new byte[16];
                SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
                fos.write(iv);
                fos.flush();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                // From here on, writes pass through the cipher; the IV was written before this
                // wrapping, so it stays unencrypted.
                fos = new CipherOutputStream(fos, cipher);
            }
            fos.write(data.getBytes("UTF-8"));
            fos.flush();
            // Closing the cipher stream writes the final padded block; fos is then set to null so
            // the finally block does not close it a second time, and a failure here propagates
            // instead of being ignored.
            fos.close();
            fos = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                    // Ignore exceptions thrown while closing the streams
                }
            }
        }
    }
}
