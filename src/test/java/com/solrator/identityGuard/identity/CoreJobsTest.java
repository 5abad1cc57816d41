/*
 * Exercises the identity core end to end under Robolectric. It covers activation from a serial
 * number and an activation code, the time-based and OCRA codes derived from the resulting seed,
 * and encrypted stores that must survive a simulated restart. It also covers PIN rules and
 * lock-out, and round trips to a local HTTP server started by Core.serve. Each test drives the
 * singletons Identities, PINManager and TransactionManager directly. Persistence is checked by
 * calling save(), then Core.restart(), then reading through getInstance() again. Helpers build a
 * saved identity with fixed codes, a one-detail transaction and a MACed offline launch link.
 */
package com.solrator.identityGuard.identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;
import com.solrator.identityGuard.mobile.sdk.OfflineTransactionUrlParams;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionDetail;
import com.solrator.identityGuard.mobile.sdk.TransactionMode;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * Serial used by every identity in these tests. Its tenth character serves as the check digit,
     * which the refusal test at the end shifts by one to make the serial invalid.
     */
    private static final String SERIAL = Core.withCheckDigit(123456789L, 10);
    // 15 digits = 7 random bytes; the low bits 10 ask for 8-digit codes and no PIN.
    private static final long AC_VALUE = 123456789012346L;
    /**
     * Activation code of 16 characters with the check digit last; the refusal test alters that
     * digit, drops the first character or puts a non-digit in.
     */
    private static final String ACTIVATION = Core.withCheckDigit(AC_VALUE, 16);

    /**
     * Context returned by Core.start(); used to find the store files under getFilesDir() and
     * passed to network and config calls.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // A fresh core per test is the starting point that later checks rely on, such as no PIN
        // being set and zero identities after failed creations.
        ctx = Core.start();
    }

    /**
     * Creates the identity with no server config (the sixth argument), adds it and saves it, so
     * that a Core.restart() can reload it by serial or by name.
     */
    private TokenIdentity activate(String name) throws Exception {
        TokenIdentity ti = TokenIdentity.create(name, "dev", SERIAL, ACTIVATION, null, null, new MobileSecurityPolicy());
        Identities.getInstance().add(ti);
        Identities.getInstance().save();
        return ti;
    }

    /**
     * Builds a CLASSIC transaction dated now, with a single "Amount" detail; tests vary the value
     * to tell stored records apart or to change the data that gets signed.
     */
    private static Transaction transaction(String id, String identityId, String value) {
        Transaction t = new Transaction();
        t.setTransactionId(id);
        t.setIdentityId(identityId);
        t.setDate(new Date());
        t.setTransactionMode(TransactionMode.CLASSIC);
        TransactionDetail d = new TransactionDetail();
        d.setDetail("Amount");
        d.setValue(value);
        t.setDetails(new TransactionDetail[] { d });
        return t;
    }

    @Test
    public void activationGivesRegistrationCodeAndTimeBasedOtp() throws Exception {
        TokenIdentity ti = activate("Bank");
        String reg = ti.getBaseIdentity().getRegistrationCode();
        // The registration code is two groups of five digits; the first nine digits form a number
        // l whose Luhn digit must be the tenth.
        assertTrue(reg, reg.matches("\\d{5}-\\d{5}"));
        String digits = reg.replace("-", "");
        long l = Long.parseLong(digits.substring(0, 9));
        assertEquals(Core.luhn(l, 9), digits.charAt(9) - '0');

        // The server's side: the seed from serial, activation code and registration code.
        byte[] password = ByteBuffer.allocate(9).put(ByteBuffer.allocate(8).putLong(AC_VALUE).array(), 1, 7)
                .putShort((short) l).array();
        // The 9-byte password is the low 7 bytes of AC_VALUE (put at offset 1 skips the long's top
        // byte) followed by the low 16 bits of l; PBKDF2 with the serial as salt, 8 rounds and a
        // 16-byte output gives the seed.
        byte[] seed = Core.pbkdf2(password, SERIAL.getBytes("UTF-8"), 8, 16);
        byte[] check = Core.hmac(seed, SERIAL.getBytes("UTF-8"));
        // The bits of l above the low 16 must equal the last 13 bits of HMAC(seed, serial), so the
        // registration code carries a check on the derived seed besides its random part; this also
        // keeps l below 2^29.
        assertEquals(l >> 16, ((check[30] & 0x1f) << 8) | (check[31] & 0xff));

        long now = 1700000000000L;
        // The counter is the 30-second step: 1700000000000 / 30000 = 56666666, and that step runs
        // until 1699999980000 + 29999 = 1700000009999, so both calls below must return the same
        // 8-digit code.
        String otp = Core.truncate(seed, ByteBuffer.allocate(8).putLong(now / 30000).array(), 8);
        assertEquals(otp, ti.getBaseIdentity().getOTP(now));
        assertEquals(otp, ti.getBaseIdentity().getOTP(now / 30000 * 30000 + 29999));
        assertFalse(ti.getBaseIdentity().isPINRequired());
    }

    @Test
    public void unlockCodeChecksOut() throws Exception {
        TokenIdentity ti = activate("Bank");
        String challenge = TokenIdentity.getUnlockChallenge();
        assertTrue(challenge.matches("\\d{9}"));
        // Dividing by 10 drops the last digit, leaving the eight-digit body whose Luhn digit is
        // the ninth character.
        assertEquals(Core.luhn(Long.parseLong(challenge) / 10, 8), challenge.charAt(8) - '0');

        // The expected unlock code is OCRA QN08 over the identity's seed with the challenge as a
        // numeric question, truncated to 8 digits.
        String code = Core.ocra("OCRA-1:HOTP-SHA256-8:QN08", ti.getBaseIdentity().getSeed(),
                Core.numericQuestion(challenge), 8);
        assertTrue(PINUtils.checkUnlockCode(challenge, code));
        // A wrong code is picked so that it always differs from the right one, even if the right
        // one happens to be 00000000.
        assertFalse(PINUtils.checkUnlockCode(challenge, code.equals("00000000") ? "00000001" : "00000000"));
    }

    @Test
    public void confirmationCodeIsOcraOfTheTransactionAndSurvivesARestart() throws Exception {
        TokenIdentity ti = activate("Bank");
        String instance = ti.getBaseIdentity().getIdentityId();
        Transaction t = transaction("txn-0001", instance, "100 EUR");
        String code = ti.getConfirmCode(t);
        // The confirmation code is OCRA QA08 over t.getDataToSign(); changing only the amount
        // below must change the code, so the details are part of the signed data.
        assertEquals(Core.ocra("OCRA-1:HOTP-SHA256-8:QA08", ti.getBaseIdentity().getSeed(), t.getDataToSign(), 8), code);
        assertNotEquals(code, ti.getConfirmCode(transaction("txn-0001", instance, "900 EUR")));

        t.setAppName("Shop");
        TransactionManager.getInstance().addTransaction(new IGTransaction(t));
        TransactionManager.getInstance().save();
        // After the restart the identity and transaction come from disk, so the equal code shows
        // that the seed and the signed fields, as well as the app name, were stored and read back.
        Core.restart();
        TokenIdentity reloaded = Identities.getInstance().getBySerialNumber(SERIAL);
        assertEquals(code, reloaded.getConfirmCode(TransactionManager.getInstance().get("txn-0001")));
        assertEquals("Shop", TransactionManager.getInstance().get("txn-0001").getAppName());
    }

    @Test
    public void storesAreEncryptedAndReadBack() throws Exception {
        // The device id must come back unchanged after a restart and is 12 characters long.
        String deviceId = TransactionManager.getInstance().getFakeDeviceId();
        Core.restart();
        assertEquals(deviceId, TransactionManager.getInstance().getFakeDeviceId());
        TokenIdentity ti = activate("Bank");
        PINManager.getInstance().set("1357");
        PINManager.getInstance().save();
        TransactionManager.getInstance().addTransaction(new IGTransaction(transaction("txn-0002", ti.getBaseIdentity().getIdentityId(), "5")));
        TransactionManager.getInstance().save();
        assertEquals(12, TransactionManager.getInstance().getFakeDeviceId().length());

        for (String file : new String[] { "identities", "pinstorage", "transactionstorage" }) {
            // ISO-8859-1 maps each byte to one char, so any file content decodes; each store must
            // not parse as JSON and must not show the serial or any "txn-" id in the clear.
            String content = new String(Files.readAllBytes(new File(ctx.getFilesDir(), file).toPath()), "ISO-8859-1");
            assertFalse(file, isPlainJson(content) || content.contains(SERIAL) || content.contains("txn-"));
        }
        Core.restart();
        // Looked up as "bank" although it was created as "Bank", so lookup by name is expected to
        // ignore case.
        TokenIdentity back = Identities.getInstance().getByName("bank");
        // Equal OTPs at time 0 show that the reloaded identity has the same seed.
        assertEquals(ti.getBaseIdentity().getOTP(0L), back.getBaseIdentity().getOTP(0L));
        assertEquals(SERIAL, back.getBaseIdentity().getSerialNumber());
        assertTrue(PINManager.getInstance().validate("1357"));
        assertEquals("5", TransactionManager.getInstance().get("txn-0002").getDetails()[0].getValue());
    }

    @Test
    public void pinRulesSetValidateAndLockOutAfterFiveFailures() throws Exception {
        // Accepted PINs are four digits, possibly with surrounding spaces, and one repeated pair
        // is allowed; the rejected ones are straight runs up or down, three equal digits, wrong
        // lengths, a letter, empty and null.
        for (String ok : new String[] { "1357", "1124", "1223", " 9085 " }) {
            assertTrue(ok, PINUtils.isValidPin(ok));
        }
        for (String bad : new String[] { "1234", "4321", "1114", "123", "12345", "12a4", "", null }) {
            assertFalse(String.valueOf(bad), PINUtils.isValidPin(bad));
        }
        PINManager pin = PINManager.getInstance();
        assertFalse(pin.hasPIN());
        pin.set("1357");
        assertTrue(pin.validate("1357"));
        assertFalse(pin.validate("7531"));
        // updateLockout returns false for the first MAX_LOCK - 1 failures and true on the
        // MAX_LOCK-th; the lock must survive save() and a restart until resetLockout clears it.
        for (int i = 1; i < PINManager.MAX_LOCK; i++) {
            assertFalse(pin.updateLockout());
        }
        assertTrue(pin.updateLockout());
        pin.save();
        Core.restart();
        assertTrue(PINManager.getInstance().isLocked());
        assertTrue(PINManager.getInstance().resetLockout());
        assertFalse(PINManager.getInstance().isLocked());
    }

    @Test
    public void missingOrUnreadablePinFileWithIdentitiesKeepsTheAppLocked() throws Exception {
        activate("Bank");
        // With an identity present but no PIN saved, a reloaded PINManager still reports a PIN,
        // and no PIN validates, so the app stays locked.
        PINManager.reinit();
        assertTrue(PINManager.getInstance().hasPIN());
        assertFalse(PINManager.getInstance().validate("1357"));

        // A three-byte file cannot be read as a PIN store; with identities present this must also
        // leave hasPIN true.
        Files.write(new File(ctx.getFilesDir(), "pinstorage").toPath(), new byte[] { 1, 2, 3 });
        Core.restart();
        assertTrue(PINManager.getInstance().hasPIN());
    }

    @Test
    public void fetchedPendingTransactionExpiresOlderPendingOfTheSameIdentity() throws Exception {
        // A one-element array lets the handler lambda see a seed that is only set after activation
        // and later swapped out.
        final byte[][] seed = new byte[1][];
        // The handler answers OK only to cmd=fetch whose authtoken is Base64 of HMAC(seed, txnid);
        // every other request gets UNAUTHORIZED.
        HttpServer server = Core.serve((path, p) -> {
            String auth = java.util.Base64.getEncoder().encodeToString(Core.hmac(seed[0], p.get("txnid").getBytes("UTF-8")));
            return !"fetch".equals(p.get("cmd")) || !auth.equals(p.get("authtoken")) ? "{\"status\":\"UNAUTHORIZED\"}"
                    : "{\"status\":\"OK\",\"txnid\":\"" + p.get("txnid")
                    + "\",\"transactioninfo\":[{\"detail\":\"Payee\",\"value\":\"Shop\"}],\"transactionmode\":\"ONLINE\"}";
        });
        try {
            TokenIdentity ti = activate("Bank");
            ti.setTransactionURL(Core.url(server, "/igst"));
            ti.getBaseIdentity().setRegisteredForTransactions(true);
            seed[0] = ti.getBaseIdentity().getSeed();
            String instance = ti.getBaseIdentity().getIdentityId();
            TransactionManager tm = TransactionManager.getInstance();
            assertTrue(tm.fetchTransaction(ctx, instance, "txn-A001"));
            assertTrue(tm.fetchTransaction(ctx, instance, "txn-B002"));
            // Fetching a second pending transaction for the same identity marks the earlier one
            // EXPIRED, while the new one stays PENDING with the mode and details from the reply.
            assertEquals(IGTransaction.STATUS_EXPIRED, tm.get("txn-A001").getStatus());
            assertEquals(IGTransaction.STATUS_PENDING, tm.get("txn-B002").getStatus());
            assertEquals(TransactionMode.ONLINE, tm.get("txn-B002").getTransactionMode());
            assertEquals("Shop", tm.get("txn-B002").getDetails()[0].getValue());
            assertFalse(tm.fetchTransaction(ctx, "unknown-instance", "txn-C003"));
            // Once the server uses a different seed, the token no longer matches; the fetch must
            // return false and store nothing.
            seed[0] = new byte[16];
            assertFalse(tm.fetchTransaction(ctx, instance, "txn-D004"));
            assertNull(tm.get("txn-D004"));
        } finally {
            // Stopped in finally so that the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void serverConfigBrandsTheNewIdentity() throws Exception {
        final String[] base = new String[1];
        // base[0] is filled after the server starts, because the URLs in the served config include
        // its port; any other path gets null from the handler.
        HttpServer server = Core.serve((path, p) -> path.equals("/cfg/config.json")
                ? "{\"transactionurl\":\"" + base[0] + "/igst\",\"color\":\"336699\",\"label\":{\"default\":\"My Bank\"},"
                  + "\"logo\":{\"default\":{\"small\":\"" + base[0] + "/s.png\",\"medium\":\"" + base[0] + "/m.png\"}}}"
                : path.equals("/s.png") ? "\u0089PNGs" : path.equals("/m.png") ? "\u0089PNGm" : null);
        base[0] = Core.url(server, "");
        try {
            // The config is loaded from base + "/cfg", from which the handler's "/cfg/config.json"
            // is served. The default label becomes the name, "336699" becomes "#336699", and the
            // medium logo is fetched into the config.
            IGConfig config = IGConfig.load(ctx, new java.net.URL(base[0] + "/cfg"));
            TokenIdentity ti = TokenIdentity.create(config.getName(), "dev", SERIAL, ACTIVATION, null, config, new MobileSecurityPolicy());
            assertEquals("My Bank", ti.getName());
            assertEquals(base[0] + "/igst", ti.getTransactionURL());
            assertEquals("#336699", ti.getColor());
            assertEquals("\u0089PNGm", new String(config.getMediumGraphic(), "ISO-8859-1"));
            try {
                // A path the handler does not serve must end in IGConfigException instead of a
                // config.
                IGConfig.load(ctx, new java.net.URL(base[0] + "/none"));
                fail();
            } catch (IGConfig.IGConfigException expected) {
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshWithoutPushRegistrationTurnsServerNotificationsOff() throws Exception {
        final java.util.List<String> sent = new java.util.ArrayList<>();
        HttpServer server = Core.serve((path, p) -> {
            // Records each request as cmd:notifyenabled, so an absent parameter shows as "null".
            sent.add(p.get("cmd") + ":" + p.get("notifyenabled"));
            return "{\"status\":\"OK\",\"txnid\":\"cn-0001\"}";
        });
        try {
            TokenIdentity ti = activate("Bank");
            ti.setTransactionURL(Core.url(server, "/igst"));
            ti.getBaseIdentity().setRegisteredForTransactions(true);
            ti.getBaseIdentity().setRegisteredForNotifications(true);
            Identities.refreshAll(ctx); // GCMRegistrar gives "": not registered for push
            // Without a push registration, refresh sends changenotifybegin without notifyenabled,
            // then changenotifyend with 0, and clears the identity's notification flag.
            assertEquals(java.util.Arrays.asList("changenotifybegin:null", "changenotifyend:0"), sent);
            assertFalse(ti.getBaseIdentity().isRegisteredForNotifications());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void transactionStoreKeepsTheFirstOfAnIdAndDropsTheOldest() throws Exception {
        TransactionManager tm = TransactionManager.getInstance();
        tm.addTransaction(new IGTransaction(transaction("txn-0000", "id", "first")));
        tm.addTransaction(new IGTransaction(transaction("txn-0000", "id", "second")));
        // A second add with the same id is ignored, so the first detail value is kept.
        assertEquals("first", tm.get("txn-0000").getDetails()[0].getValue());
        for (int i = 1; i <= 60; i++) {
            tm.addTransaction(new IGTransaction(transaction(String.format("txn-%04d", i), "id", "v")));
        }
        assertNull(tm.get("txn-0000"));
        // After 61 distinct ids at most 51 are kept, the oldest (txn-0000) is dropped first and
        // the newest sits last.
        assertTrue(tm.getTransactions().size() <= 51);
        assertEquals("txn-0060", tm.getTransactions().get(tm.getTransactions().size() - 1).getTransactionId());
    }

    /** True for a JSON object or array in plain text (a random IV may well begin with '{' or '['). */
    private static boolean isPlainJson(String content) {
        try {
            // nextValue parses only one leading value, so ciphertext that merely begins with a
            // brace fails to parse and yields false.
            Object value = new JSONTokener(content).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String offlineLink(byte[] seed, String message, boolean tamper) throws Exception {
        // The salt comes from a Random seeded with 7, so it is the same on every run; the IV is
        // left as allocated and sent with the salt.
        byte[] salt = new byte[16], iv = new byte[16];
        new java.util.Random(7).nextBytes(salt);
        // A 32-byte PBKDF2 output with 1000 rounds: the first 16 bytes are the AES key and the
        // last 16 are the HMAC key.
        byte[] key = Core.pbkdf2(seed, salt, 1000, 32);
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, 0, 16, "AES"),
                new javax.crypto.spec.IvParameterSpec(iv));
        byte[] ct = aes.doFinal(message.getBytes("UTF-8"));
        String enc = java.util.Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(32 + ct.length).put(salt).put(iv).put(ct).array());
        // The MAC covers "1&" + serial + "&" + Base64(salt, IV, ciphertext), the same version, sn
        // and enc values that the link carries.
        byte[] mac = Core.hmac(java.util.Arrays.copyOfRange(key, 16, 32), ("1&" + SERIAL + "&" + enc).getBytes("UTF-8"));
        // Flipping the lowest bit of the first MAC byte is enough for the link to be refused.
        mac[0] ^= tamper ? 1 : 0;
        return "igmobileotp://x?action=trans&v=1&sn=" + SERIAL + "&enc=" + java.net.URLEncoder.encode(enc, "UTF-8")
                + "&mac=" + java.net.URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(mac), "UTF-8");
    }

    @Test
    public void offlineTransactionLinkIsCheckedAndDecrypted() throws Exception {
        TokenIdentity ti = activate("Bank");
        String msg = "{\"s\":\"Pay\",\"t\":\"txn-off1\",\"d\":[{\"detail\":\"Amount\",\"value\":\"7 EUR\"}]}";
        // The untampered link must decrypt to txn-off1 in OFFLINE mode with its amount. The
        // tampered one must throw MacMismatchException, and assertFalse(tamper) fails the test if
        // a tampered link decrypts.
        for (boolean tamper : new boolean[] { false, true }) {
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(offlineLink(ti.getBaseIdentity().getSeed(), msg, tamper)));
            OfflineTransactionUrlParams p = (OfflineTransactionUrlParams) PlatformDelegate.parseLaunchUrl(intent);
            TokenIdentity id = Identities.getInstance().getBySerialNumber(p.getSerialNumber());
            try {
                Transaction t = id.getBaseIdentity().getOfflineTransactionFromUrlParams(ctx, p);
                assertFalse(tamper);
                assertEquals("txn-off1", t.getTransactionId());
                assertEquals(TransactionMode.OFFLINE, t.getTransactionMode());
                assertEquals("7 EUR", t.getDetails()[0].getValue());
            } catch (MacMismatchException e) {
                assertTrue(tamper);
            }
        }
    }

    @Test
    public void invalidSerialNumberOrActivationCodeIsRefused() throws Exception {
        // The four bad cases are: the serial check digit shifted by one mod 10, the activation
        // check digit shifted, the activation code missing its first character, and an activation
        // code that has 'x' in place of each '1'.
        String[][] bad = {
            { SERIAL.substring(0, 9) + (char) ('0' + (SERIAL.charAt(9) - '0' + 1) % 10), ACTIVATION },
            { SERIAL, ACTIVATION.substring(0, 15) + (char) ('0' + (ACTIVATION.charAt(15) - '0' + 1) % 10) },
            { SERIAL, ACTIVATION.substring(1) },
            { SERIAL, Core.withCheckDigit(AC_VALUE | 3, 16).replace('1', 'x') },
        };
        for (String[] b : bad) {
            try {
                TokenIdentity.create("X", "dev", b[0], b[1], null, null, new MobileSecurityPolicy());
                fail(b[0] + " / " + b[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // No refused creation may leave an identity behind.
        assertEquals(0, Identities.getInstance().size());
    }
}
