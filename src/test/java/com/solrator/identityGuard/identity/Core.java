/*
 * Brings up the app's stores inside a Robolectric test and computes reference values with
 * javax.crypto alone, to check the app's codes against. start initialises each store and then
 * reinitialises them in the same order; restart clears their singleton fields, so a following
 * start rebuilds them from the files left on disk. serve runs a loopback HTTP server that decodes
 * each form body and passes the path and parameters to a Reply; url builds addresses on its port.
 */
package com.solrator.identityGuard.identity;

import android.content.Context;

import com.solrator.identityGuard.mobile.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobile.crypto.android.PRNGFixes;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

/** Starts the stores as the app does and computes codes independently (javax.crypto). */
final class Core {

    static Context start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ThirdPartyTokenManagerFactory.setContext(ctx);
        // StorageManager.init without IGHelp (help tree), which is not part of the core.
        PRNGFixes.apply();
        PlatformDelegate.initialize(ctx);
        KeyManager.init(ctx);
        Identities.init(ctx);
        PINManager.init(ctx);
        TransactionManager.init(ctx);
        DeviceKeyManager.init(ctx);
        // Every store is initialised before any is reinitialised, and the reinit pass keeps the
        // same order.
        KeyManager.reinit();
        Identities.reinit();
        PINManager.reinit();
        TransactionManager.reinit();
        DeviceKeyManager.reinit();
        return ctx;
    }

    /** An app restart: the singletons go, the files stay. */
    static void restart() throws Exception {
        // The field names differ between classes (m_instance, instance); renaming one in a store
        // makes clear throw NoSuchFieldException.
        clear(KeyManager.class, "m_instance");
        clear(Identities.class, "m_instance");
        clear(PINManager.class, "m_instance");
        clear(TransactionManager.class, "instance");
        clear(DeviceKeyManager.class, "instance");
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    interface Reply {
        String to(String path, Map<String, String> params) throws Exception;
    }

    /** A local HTTP server (127.0.0.1) standing in for the identity server; null replies 404. */
    static HttpServer serve(Reply reply) throws Exception {
        // Port 0 lets the system pick a free port; url reads the real one back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = new HashMap<>();
            // Pairs without '=' are dropped, only values are URL-decoded and a repeated key keeps
            // its last value: "a=1&b=x%20y" gives a=1, b="x y".
            for (String kv : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                if (kv.contains("=")) {
                    params.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
                }
            }
            String body;
            try {
                body = reply.to(exchange.getRequestURI().getPath(), params);
            } catch (Exception e) {
                // A failing Reply is treated like a null reply and answered with 404.
                body = null;
            }
            // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so binary-like
            // replies pass through unchanged.
            byte[] bytes = body == null ? new byte[0] : body.getBytes("ISO-8859-1");
            // A length of -1 sends no body; a 200 carries the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Digits are taken from the right, doubling positions 0, 2, 4, because the check digit is
     * appended after them: 7992739871 with 10 digits sums to 67 and gives 3.
     */
    static int luhn(long num, int digits) {
        int sum = 0;
        for (int i = 0; i < digits; i++, num /= 10) {
            int d = (int) (num % 10);
            if (i % 2 == 0) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return (10 - sum % 10) % 10;
    }

    /** A number of the given length whose last digit is its Luhn check digit. */
    static String withCheckDigit(long num, int digits) {
        // num must fit in digits-1 places; withCheckDigit(7992739871L, 11) gives "79927398713".
        return String.format("%0" + digits + "d", num * 10 + luhn(num, digits - 1));
    }

    static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** PBKDF2-HMAC-SHA256, one block (RFC 8018). */
    static byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int length) throws Exception {
        // U1 = HMAC(password, salt || INT(1)); only block 1 is computed, so at most 32 bytes are
        // meaningful and copyOf pads any longer length with zeros.
        byte[] u = hmac(password, ByteBuffer.allocate(salt.length + 4).put(salt).putInt(1).array());
        byte[] t = u.clone();
        for (int i = 1; i < iterations; i++) {
            u = hmac(password, u);
            for (int j = 0; j < t.length; j++) t[j] ^= u[j];
        }
        return java.util.Arrays.copyOf(t, length);
    }

    /** HOTP truncation (RFC 4226) of an HMAC-SHA256 over the message. */
    static String truncate(byte[] key, byte[] message, int digits) throws Exception {
        byte[] h = hmac(key, message);
        // The offset is the low 4 bits of the last byte, 0 to 15, so h[o + 3] stays inside the
        // 32-byte digest.
        int o = h[h.length - 1] & 0xf;
        // Masking the top bit keeps bin non-negative before the modulo.
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // The pow is cast to int, so digits above 9 overflow the divisor.
        return String.format("%0" + digits + "d", bin % (int) Math.pow(10, digits));
    }

    /** OCRA (RFC 6287) of a suite with a 128-byte question and nothing else. */
    static String ocra(String suite, byte[] key, byte[] question, int digits) throws Exception {
        byte[] s = suite.getBytes("UTF-8");
        // Layout is suite bytes, one zero separator byte, then 128 question bytes; a longer
        // question is cut off and a shorter one stays zero-padded.
        byte[] msg = new byte[s.length + 1 + 128];
        System.arraycopy(s, 0, msg, 0, s.length);
        System.arraycopy(question, 0, msg, s.length + 1, Math.min(128, question.length));
        return truncate(key, msg, digits);
    }

    /** The RFC 6287 question of a numeric challenge: its hex value, left-aligned. */
    static byte[] numericQuestion(String challenge) {
        // 12345678 becomes "bc614e", stored as bytes bc 61 4e followed by zeros; an odd length
        // such as "fff" becomes ff f0.
        String hex = new BigInteger(challenge).toString(16);
        byte[] q = new byte[128];
        for (int i = 0; i < hex.length(); i++) {
            // Even positions fill the high nibble; a challenge whose hex needs more than 256
            // digits throws ArrayIndexOutOfBoundsException.
            q[i / 2] |= Character.digit(hex.charAt(i), 16) << (i % 2 == 0 ? 4 : 0);
        }
        return q;
    }

    /**
     * Only static helpers; no instances are made.
     */
    private Core() {
    }
}
