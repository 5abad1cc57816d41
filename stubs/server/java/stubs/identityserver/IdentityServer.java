/*
 * Stand-in for the identity server that the app talks to: the customer's configuration web
 * server (config.json and logos) and the server's transaction component (commands POSTed to
 * <transactionurl>/txnpoll), which can't be had here. It also plays the helpdesk (unlock codes)
 * and the face-licence server, which always refuses.
 *
 * It listens on 127.0.0.1 over HTTPS (the app accepts only https addresses) with a self-signed
 * certificate made at start; start() makes this JVM's HTTPS clients trust it. Derivations use the
 * project's own algorithm classes (activation-code and check-code decoding, PBKDF2 key, TOTP, OCRA,
 * auth token, transaction data to sign, offline transaction crypto).
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=stubs.identityserver.IdentityServer -Dexec.args="8443 2"
 */
package stubs.identityserver;

import com.solrator.identityGuard.mobile.client.EncodingUtils;
import com.solrator.identityGuard.mobile.crypto.android.TransactionCrypto;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionDetail;
import com.solrator.identityGuard.mobile.sdk.TransactionMode;
import com.solrator.identityGuard.mobile.sdk.TransactionResponse;
import com.solrator.identityGuard.softtoken.client.ActivationCode;
import com.solrator.identityGuard.softtoken.client.ActivationCodeDecoder;
import com.solrator.identityGuard.softtoken.client.ServerCommunicationUtils;
import com.solrator.identityGuard.softtoken.client.otp.OcraSuite;
import com.solrator.identityGuard.softtoken.client.otp.OneTimePasswordAlgorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class IdentityServer {

    /** What the server hands out for one identity: to type in, or to put in an activation link. */
    public static class IssuedIdentity {
        public final String serialNumber;
        public final String activationCode;
        public final String registrationPassword;
        final int otpLength;
        /** Set by a successful enroll. */
        byte[] seed;
        /** As the app last registered them (enroll, changenotifyend). */
        public volatile String instanceId;
        public volatile String deviceId;
        public volatile boolean registeredForTransactions;
        public volatile boolean notifyEnabled;
        String notifyChallenge;

        IssuedIdentity(String serialNumber, String activationCode, String registrationPassword, int otpLength) {
            this.serialNumber = serialNumber;
            this.activationCode = activationCode;
            this.registrationPassword = registrationPassword;
            this.otpLength = otpLength;
        }

        public String toString() {
            return "serial " + serialNumber + ", activation code " + activationCode
                    + ", registration password " + registrationPassword;
        }
    }

    /** A transaction queued for an identity; appName and userId may be set before it is fetched. */
    public static class QueuedTransaction {
        public final String txnId;
        public final String serialNumber;
        public final boolean online;
        public final String summary;
        public final String[] detailValuePairs;
        public String appName;
        public String userId;
        boolean fetched;
        /** CONFIRM, CONCERN or CANCEL once the server has checked the answer. */
        volatile String response;

        QueuedTransaction(String txnId, String serialNumber, boolean online, String summary, String[] detailValuePairs) {
            this.txnId = txnId;
            this.serialNumber = serialNumber;
            this.online = online;
            this.summary = summary;
            this.detailValuePairs = detailValuePairs;
        }
    }

    private static final String API_VERSIONS = "1,2,3,4,5";
    private static final String APP_SCHEME = "igmobileotp";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    /**
     * Shared by every server in the JVM: keyStore makes the certificate once, so all instances and
     * the trust store use the same key.
     */
    private static KeyStore keyStore;
    private static File trustFile;

    private final SecureRandom random = new SecureRandom();
    /**
     * Public methods that read or change these maps are synchronized, as is command, because
     * handle runs on the executor's threads.
     */
    private final Map<String, IssuedIdentity> identities = new LinkedHashMap<>();
    private final Map<String, QueuedTransaction> transactions = new LinkedHashMap<>();
    private HttpsServer server;
    private ExecutorService executor;
    /**
     * A fixed policy, handed out by enrollbegin and put into secure activation links alike.
     */
    private final String policy = "{\"allowUnsecured\":false,\"allowFaceRecognition\":true,\"trustedExecution\":\"NOT_ALLOWED\"}";
    private volatile long clockOffsetMillis;
    private static final String LABEL = "Stand-in Server";
    private static final String COLOR = "1E5AA8";

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public static IdentityServer start(int port) throws Exception {
        IdentityServer s = new IdentityServer();
        trustInThisJvm();
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), STORE_PASSWORD);
        ssl.init(kmf.getKeyManagers(), trustManagers(), null);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to type into the app (config.json is under it), also the transaction URL. */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + getPort();
    }

    /** Sets this server's clock ahead (or behind) of the device's by the given time, for gettime. */
    public void setClockOffset(long millis) {
        clockOffsetMillis = millis;
    }

    public synchronized IssuedIdentity issueIdentity() {
        return issueIdentity(8, false);
    }

    /** A new identity: serial number, activation code (policy bits: OTP length, PIN) and registration password. */
    public synchronized IssuedIdentity issueIdentity(int otpLength, boolean pinRequired) {
        String serial;
        do {
            // Serials are 9 random digits from 100000000 to 999999999 followed by their checksum,
            // redrawn on a clash.
            long n = 100000000L + (long) random.nextInt(900000000);
            serial = "" + n + ActivationCodeDecoder.calcChecksum(n, 9);
        } while (identities.containsKey(serial));
        long code;
        do {
            // The shift keeps the value non-negative; the two low bits are then overwritten with
            // the policy (8 digits and a PIN set both), and values under 10^14 are redrawn, so the
            // code always has 15 digits before its checksum.
            code = (random.nextLong() >>> 1) % 1000000000000000L;
            code = (code & ~3L) | (otpLength == 8 ? 2 : 0) | (pinRequired ? 1 : 0);
        } while (code < 100000000000000L);
        String activationCode = "" + code + ActivationCodeDecoder.calcChecksum(code, 15);
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            pw.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        IssuedIdentity id = new IssuedIdentity(serial, activationCode, pw.toString(), otpLength);
        identities.put(serial, id);
        return id;
    }

    /** The link of an activation e-mail: action=activate with the registration password. */
    public String activationLink(IssuedIdentity id) {
        return APP_SCHEME + "://activate?action=activate&regpwd=" + id.registrationPassword
                + "&regurl=" + enc(getBaseUrl()) + "&serialnum=" + id.serialNumber;
    }

    /** The instance id the app registered for this serial (the push message carries it), or null. */
    public synchronized String instanceIdOf(String serialNumber) {
        IssuedIdentity id = identities.get(strip(serialNumber));
        return id == null ? null : id.instanceId;
    }

    /** Queues a transaction for a registered identity; detailValuePairs: detail, value, detail, value ... */
    public synchronized QueuedTransaction queueTransaction(String serialNumber, boolean online, String summary,
            String... detailValuePairs) {
        String txnId;
        do {
            txnId = "TX" + Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
        } while (transactions.containsKey(txnId));
        QueuedTransaction t = new QueuedTransaction(txnId, strip(serialNumber), online, summary, detailValuePairs);
        transactions.put(txnId, t);
        return t;
    }

    /** CONFIRM, CONCERN or CANCEL as checked and recorded by the server, or null. */
    public synchronized String responseOf(String txnId) {
        QueuedTransaction t = transactions.get(txnId);
        return t == null ? null : t.response;
    }

    /**
     * The web site's check of a confirmation code typed in for a classic or offline transaction
     * (TransactionConfirm shows it); records CONFIRM when it matches.
     */
    public synchronized boolean checkConfirmationCode(String txnId, String code) throws Exception {
        QueuedTransaction t = transactions.get(txnId);
        IssuedIdentity id = t == null ? null : identities.get(t.serialNumber);
        // An unknown transaction, an identity not yet enrolled or a wrong code all give false
        // without recording anything.
        if (id == null || id.seed == null || !ocra(id, toTransaction(t, id, TransactionResponse.CONFIRM)).equals(code)) {
            return false;
        }
        t.response = TransactionResponse.CONFIRM.toString();
        return true;
    }

    /** The OTP of a registered (enrolled) identity at the given time, as the server computes it. */
    public synchronized String otp(String serialNumber, long millis) {
        IssuedIdentity id = identities.get(strip(serialNumber));
        // An unknown serial fails with a NullPointerException; the time step is 30 s, so 30000 ms
        // and 59999 ms give the same OTP.
        return OneTimePasswordAlgorithm.generateTOTP("HmacSHA256", id.seed, millis / 30000, id.otpLength);
    }

    /** The helpdesk's unlock code for a challenge shown by the Unlock screen (a registered identity). */
    public synchronized String unlockCode(String serialNumber, String challenge) {
        IssuedIdentity id = identities.get(strip(serialNumber));
        return OneTimePasswordAlgorithm.generateOCRA("OCRA-1:HOTP-SHA256-8:QN08", id.seed,
                EncodingUtils.toChallengeBytes(challenge), null);
    }

    /**
     * An offline transaction link (action=trans) for a registered identity, encrypted and MACed
     * with the keys derived from its seed, as the app checks it.
     */
    public synchronized String offlineTransactionLink(QueuedTransaction t) throws Exception {
        IssuedIdentity id = identities.get(t.serialNumber);
        JSONObject msg = new JSONObject();
        if (t.summary != null) {
            msg.put("s", t.summary);
        }
        msg.put("t", t.txnId);
        msg.put("d", detailsArray(t));
        // Marks the transaction fetched, so poll no longer offers it to the app.
        t.fetched = true;
        return APP_SCHEME + "://trans?action=trans&" + seal(id.seed, t.serialNumber, msg) + "&sn=" + t.serialNumber + "&v=1";
    }

    /**
     * A secure offline activation link (action=secactivate): serial number, activation code,
     * registration URL and policy, encrypted and MACed with keys derived from the password.
     */
    public String secureActivationLink(IssuedIdentity id, String password) throws Exception {
        JSONObject msg = new JSONObject().put("sn", id.serialNumber).put("ac", id.activationCode)
                .put("regurl", getBaseUrl()).put("policy", policy);
        return APP_SCHEME + "://secactivate?action=secactivate&" + seal(password.getBytes(StandardCharsets.UTF_8), null, msg) + "&v=1";
    }

    /**
     * "enc=...&mac=..." for version 1: Base64(salt, IV, AES/CBC ciphertext) under the key that the
     * app's TransactionCrypto derives from the secret, and the HMAC-SHA256 over its MAC input.
     */
    private String seal(byte[] secret, String serial, JSONObject msg) throws Exception {
        byte[] saltIv = new byte[32];
        random.nextBytes(saltIv);
        byte[] key = TransactionCrypto.deriveKeys(secret, Base64.getEncoder().encodeToString(saltIv));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(saltIv, 16, 16));
        byte[] ct = c.doFinal(msg.toString().getBytes(StandardCharsets.UTF_8));
        // The 32 random bytes serve whole, in Base64, as the salt and their last 16 as the IV;
        // they precede the ciphertext in enc.
        byte[] all = Arrays.copyOf(saltIv, 32 + ct.length);
        System.arraycopy(ct, 0, all, 32, ct.length);
        String encMsg = Base64.getEncoder().encodeToString(all);
        Mac mac = Mac.getInstance("HmacSHA256");
        // Bytes 0 to 15 of the derived key encrypt and bytes 16 to 31 authenticate.
        mac.init(new SecretKeySpec(key, 16, 16, "HmacSHA256"));
        byte[] m = mac.doFinal(TransactionCrypto.getMacInput("1", serial, encMsg));
        return "enc=" + enc(encMsg) + "&mac=" + enc(Base64.getEncoder().encodeToString(m));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        int code = 200;
        try {
            if (path.endsWith("/config.json")) {
                body = configJson().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/logo/small.png") || path.endsWith("/logo/medium.png")) {
                body = solidPng(path.endsWith("small.png") ? 32 : 64, Integer.parseInt(COLOR, 16));
                type = "image/png";
            } else if (path.endsWith("/txnpoll") && "POST".equals(ex.getRequestMethod())) {
                // Refusals from command still go out as 200 with a status field; only an exception
                // becomes a 500 carrying its text.
                body = command(parseForm(readAll(ex.getRequestBody()))).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private String configJson() throws Exception {
        String base = getBaseUrl();
        JSONObject logos = new JSONObject().put("small", base + "/logo/small.png").put("medium", base + "/logo/medium.png");
        return new JSONObject()
                .put("transactionurl", base)
                .put("color", COLOR)
                .put("label", new JSONObject().put("default", LABEL))
                .put("logo", new JSONObject().put("default", logos))
                .toString();
    }

    synchronized JSONObject command(Map<String, String> p) throws Exception {
        String cmd = String.valueOf(p.get("cmd"));
        switch (cmd) {
            case "gettime":
                // Ignores every other field; the reported time is in seconds and includes the
                // offset set by setClockOffset.
                return ok().put("time", (System.currentTimeMillis() + clockOffsetMillis) / 1000);
            case "enrollbegin":
                return enrollBegin(p);
            case "enroll":
                return enroll(p);
            case "changenotifybegin":
                return changeNotifyBegin(p);
            case "changenotifyend":
                return changeNotifyEnd(p);
            case "poll":
                return poll(p);
            case "fetch":
                return fetch(p);
            case "authenticate":
                return authenticate(p);
            case "getlicensekeys":
                return licenseKeys(p);
            default:
                return status("INVALID_COMMAND");
        }
    }

    private JSONObject enrollBegin(Map<String, String> p) throws Exception {
        IssuedIdentity id = identities.get(strip(p.get("serialnumber")));
        if (id == null || !id.registrationPassword.equals(p.get("regpw"))) {
            return status("UNAUTHORIZED");
        }
        // Answers only with the fixed policy and teelicensed 0.
        return ok().put("activationcode", id.activationCode).put("policy", policy).put("teelicensed", "0");
    }

    /** Derives the seed from activation code + registration code, as the app's activation does, and checks the OTP. */
    private JSONObject enroll(Map<String, String> p) throws Exception {
        IssuedIdentity id = identities.get(strip(p.get("serialnumber")));
        if (id == null || p.get("instanceid") == null) {
            return status("UNAUTHORIZED");
        }
        String regCode = p.get("regcode");
        byte[] seed;
        // A 10-character registration code (dashes removed) means a first enrollment and derives a
        // new seed; otherwise re-enrolling needs the stored seed and the same instance id.
        if (regCode != null && strip(regCode).length() == 10) {
            try {
                ActivationCode ac = ActivationCodeDecoder.decodeActivationCode(id.activationCode);
                seed = ActivationCodeDecoder.validateCheckCode(id.serialNumber, ac, ActivationCodeDecoder.decodeCheckCode(regCode));
            } catch (IllegalArgumentException e) {
                return status("UNAUTHORIZED");
            }
        } else if (id.seed != null && p.get("instanceid").equals(id.instanceId)) {
            seed = id.seed;
        } else {
            return status("UNAUTHORIZED");
        }
        if (!otpMatches(seed, id.otpLength, p.get("otp"))) {
            return status("UNAUTHORIZED");
        }
        id.seed = seed;
        id.instanceId = p.get("instanceid");
        id.deviceId = p.get("deviceid");
        id.registeredForTransactions = "1".equals(p.get("supportstransactions"));
        id.notifyEnabled = "1".equals(p.get("notifyenabled"));
        return ok();
    }

    private boolean otpMatches(byte[] seed, int otpLength, String otp) {
        long step = System.currentTimeMillis() / 30000;
        // Accepts the steps from 60 s behind to 30 s ahead of this server's clock;
        // clockOffsetMillis is not applied here.
        for (long s = step - 2; s <= step + 1; s++) {
            if (OneTimePasswordAlgorithm.generateTOTP("HmacSHA256", seed, s, otpLength).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    private IssuedIdentity byInstance(Map<String, String> p) {
        for (IssuedIdentity id : identities.values()) {
            if (id.instanceId != null && id.instanceId.equals(p.get("instanceid"))) {
                return id;
            }
        }
        return null;
    }

    private JSONObject changeNotifyBegin(Map<String, String> p) throws Exception {
        IssuedIdentity id = byInstance(p);
        if (id == null || !id.serialNumber.equals(strip(p.get("serialnumber")))) {
            return status("UNAUTHORIZED");
        }
        id.notifyChallenge = "CN" + Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
        return ok().put("txnid", id.notifyChallenge);
    }

    /** Checks the OCRA over the confirmation transaction (the challenge id, detail serialnumber). */
    private JSONObject changeNotifyEnd(Map<String, String> p) throws Exception {
        IssuedIdentity id = byInstance(p);
        if (id == null || id.notifyChallenge == null) {
            return status("UNAUTHORIZED");
        }
        String sn = p.get("serialnumber");
        Transaction t = new Transaction();
        t.setTransactionId(id.notifyChallenge);
        t.setIdentityId(id.instanceId);
        t.setTransactionMode(TransactionMode.CLASSIC);
        t.setDetails(new TransactionDetail[] { detail("serialnumber", sn.substring(0, 5) + "-" + sn.substring(5)) });
        // The challenge is cleared before the check, so each one allows a single attempt; a failed
        // one needs a new changenotifybegin.
        id.notifyChallenge = null;
        if (!ocra(id, t).equals(p.get("ocra"))) {
            return status("UNAUTHORIZED");
        }
        id.notifyEnabled = "1".equals(p.get("notifyenabled"));
        id.registeredForTransactions = "1".equals(p.get("supportstransactions"));
        id.deviceId = p.get("deviceid");
        return ok();
    }

    private JSONObject poll(Map<String, String> p) throws Exception {
        IssuedIdentity id = byInstance(p);
        if (id == null || !id.registeredForTransactions) {
            return status("UNAUTHORIZED");
        }
        for (QueuedTransaction t : transactions.values()) {
            // Offers only the earliest queued transaction that is neither fetched nor answered;
            // later ones wait for the next poll.
            if (t.serialNumber.equals(id.serialNumber) && !t.fetched && t.response == null) {
                return ok().put("txnid", t.txnId);
            }
        }
        return ok();
    }

    /** Returns the transaction once the auth token (HMAC of the txn id under the seed) checks out. */
    private JSONObject fetch(Map<String, String> p) throws Exception {
        // Unlike poll, fetch does not require registeredForTransactions; the auth token alone
        // admits the caller.
        IssuedIdentity id = byInstance(p);
        QueuedTransaction t = transactions.get(p.get("txnid"));
        if (id == null || t == null || !t.serialNumber.equals(id.serialNumber)) {
            return status("INVALID_TRANSACTION");
        }
        if (!ServerCommunicationUtils.computeClientAuthToken(t.txnId, id.seed).equals(p.get("authtoken"))) {
            return status("UNAUTHORIZED");
        }
        t.fetched = true;
        JSONObject r = ok().put("txnid", t.txnId).put("transactioninfo", detailsArray(t))
                .put("transactionmode", t.online ? "ONLINE" : "CLASSIC");
        if (t.summary != null) {
            r.put("summary", t.summary);
        }
        if (t.appName != null) {
            r.put("appname", t.appName);
        }
        if (t.userId != null) {
            r.put("userid", t.userId);
        }
        return r;
    }

    /** Checks the OCRA response for the answer given and records it. */
    private JSONObject authenticate(Map<String, String> p) throws Exception {
        IssuedIdentity id = byInstance(p);
        QueuedTransaction t = transactions.get(p.get("txnid"));
        // Only online transactions can be answered here, and each only once.
        if (id == null || t == null || !t.online || !t.serialNumber.equals(id.serialNumber) || t.response != null) {
            return status("INVALID_TRANSACTION");
        }
        TransactionResponse answer;
        try {
            answer = TransactionResponse.valueOf(String.valueOf(p.get("status")).toUpperCase());
        } catch (IllegalArgumentException e) {
            return status("INVALID_TRANSACTION");
        }
        if (!ocra(id, toTransaction(t, id, answer)).equals(p.get("response"))) {
            return status("UNAUTHORIZED");
        }
        t.response = answer.toString();
        return ok();
    }

    /** The face-licence query: this server holds no face licence, so every serial is refused. */
    private JSONObject licenseKeys(Map<String, String> p) throws Exception {
        JSONArray result = new JSONArray();
        for (String sn : String.valueOf(p.get("id")).split(",")) {
            result.put(new JSONObject().put("serialNumber", sn).put("success", false).put("error", "NO_LICENSE"));
        }
        return ok().put("result", result);
    }

    // ---- crypto helpers (the project's classes) ----

    private static String ocra(IssuedIdentity id, Transaction t) {
        OcraSuite suite = OcraSuite.ocraSuiteFromSpec(OcraSuite.ocraQASuiteForLength(id.otpLength));
        return OneTimePasswordAlgorithm.generateOCRA(suite, id.seed, t.getDataToSign(), null);
    }

    private static Transaction toTransaction(QueuedTransaction q, IssuedIdentity id, TransactionResponse answer) {
        Transaction t = new Transaction();
        t.setTransactionId(q.txnId);
        t.setIdentityId(id.instanceId);
        t.setTransactionMode(q.online ? TransactionMode.ONLINE : TransactionMode.CLASSIC);
        t.setSummary(q.summary);
        t.setAppName(q.appName);
        t.setUserId(q.userId);
        t.setTransactionResponse(answer);
        // An odd trailing entry in detailValuePairs is dropped, as detailsArray also does.
        TransactionDetail[] d = new TransactionDetail[q.detailValuePairs.length / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = detail(q.detailValuePairs[2 * i], q.detailValuePairs[2 * i + 1]);
        }
        t.setDetails(d);
        return t;
    }

    private static TransactionDetail detail(String name, String value) {
        TransactionDetail d = new TransactionDetail();
        d.setDetail(name);
        d.setValue(value);
        return d;
    }

    private static JSONArray detailsArray(QueuedTransaction t) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i + 1 < t.detailValuePairs.length; i += 2) {
            a.put(new JSONObject().put("detail", t.detailValuePairs[i]).put("value", t.detailValuePairs[i + 1]));
        }
        return a;
    }

    // ---- plumbing ----

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "OK");
    }

    /** A refusal; it lists the API versions so the client's fallback keeps the highest. */
    private static JSONObject status(String s) throws Exception {
        return new JSONObject().put("status", s).put("apiversions", API_VERSIONS);
    }

    private static String strip(String s) {
        return s == null ? "" : s.replace("-", "").trim();
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static Map<String, String> parseForm(byte[] body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, a repeated name keeps its last
            // value, and only values are URL-decoded.
            if (i > 0) {
                m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** A size x size PNG of one colour (the logos). */
    static byte[] solidPng(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        // Width and height fit in one byte each here, so size must stay under 256; pixels are
        // 8-bit RGB, each row led by filter byte 0.
        byte[] ihdr = { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 };
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int32(data.length));
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    /** A self-signed key for 127.0.0.1, made once per JVM with the JDK's keytool. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File f = File.createTempFile("identity-server", ".p12");
            // keytool is given a path with no file, since an existing empty file would not load as
            // a keystore.
            f.delete();
            f.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process pr = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", new String(STORE_PASSWORD),
                    "-keypass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
            String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (pr.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(f)) {
                ks.load(in, STORE_PASSWORD);
            }
            keyStore = ks;
        }
        return keyStore;
    }

    private static KeyStore trustStore() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("identity-server", keyStore().getCertificate("server"));
        return trust;
    }

    private static javax.net.ssl.TrustManager[] trustManagers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore());
        return tmf.getTrustManagers();
    }

    /**
     * Makes HTTPS clients in this JVM (the app under test) trust the server's certificate: the
     * default SSL context and socket factory, and the default trust store that a context
     * initialised without trust managers reads (Robolectric's Conscrypt keeps the one it read
     * first, so that one is dropped).
     */
    public static synchronized void trustInThisJvm() throws Exception {
        if (trustFile == null) {
            File f = File.createTempFile("identity-server-trust", ".p12");
            f.deleteOnExit();
            try (OutputStream out = new java.io.FileOutputStream(f)) {
                trustStore().store(out, STORE_PASSWORD);
            }
            trustFile = f;
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext ctx = SSLContext.getInstance("TLS");
        try {
            java.lang.reflect.Field f = Class.forName("org.conscrypt.SSLParametersImpl", true,
                    ctx.getProvider().getClass().getClassLoader()).getDeclaredField("defaultX509TrustManager");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            // not Conscrypt: the JDK reads the trust store properties afresh
        }
        ctx.init(null, trustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** Args: port (default 8443), number of identities to issue (default 1). */
    public static void main(String[] args) throws Exception {
        IdentityServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        int n = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        System.out.println("Identity server stand-in at " + s.getBaseUrl() + " (type it as the address)");
        List<IssuedIdentity> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ids.add(s.issueIdentity());
        }
        for (IssuedIdentity id : ids) {
            System.out.println(id + "\n  activation link: " + s.activationLink(id));
        }
        Thread.currentThread().join();
    }
}
