/*
 * STAND-IN: a small local replacement for the management server that the wrapper's CCAPI talks
 * to. It is not the real server. It keeps users (name, password), the devices that sensed in and
 * who signed in on them, and per user the commands an administrator queued (wipe, lock/unlock,
 * send logs), and answers CCAPI's form POSTs under {prefix} = http://localhost:<port>/ccapi with
 * the JSON that CCAPI, Auth and Policy read. Its app policy is the "policy" object of the app's
 * baked-in policy.json. A signed "PKCS#7" policy here is the Base64 text of {"policy": ...}, as the
 * native stand-in (stubs/native) reads it; command messages are signed for real (SHA256withRSA)
 * with the key whose certificate is metadata.server_cert in policy.json.
 *
 * Start: java -cp <test classes>:<android-all jar> mgmtserver.MgmtServer [port] [users file]
 *   port defaults to 8091 (the port in policy.json's urls.prefix); the users file has one
 *   "name:password" a line (default: user alice, password secret).
 * Admin (plain HTTP form POSTs, for a person or a test):
 *   POST /admin/user      name=..&password=..       add or change a user
 *   POST /admin/command   user=..&command=wipe|lock|unlock|sendlogs
 *   POST /admin/sso       type=saml|sm (empty: off)  offer the identity provider below at device sense
 *   POST /admin/challenge target=<package> (empty: off)  issue an inter-app SSO challenge naming that app
 *   POST /admin/policy    name=..&value=..          set one app policy value (JSON: true, 60, "x")
 *   GET  /admin/logs                                logs the app sent
 * Identity provider (not a real one): /idp/login is a plain sign-in page of the users above; its
 * success sets the session cookie IDPSESSION and lands on /idp/done. The sign-in URL carries the
 * device hash, so the sign-in also signs that device in.
 */
package mgmtserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MgmtServer {

    /** Private key of the certificate baked into policy.json (a stand-in key, for this server only). */
    private static final String SIGNING_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC9lBRKF+UTUGG4xgZ+d9mnq6c+V/11aCRL0S3+NkmpJDFAvegaEreWEhRxP4aDC/BUNGKZF7GMg9jc/zDdu4vYYCdSoQwAPgLuI3S8sYoDaWEhPQ4UuBGN/hPVOcY5RMA51OgSKyA9PVCB/SXs0s62jFznlh4mwpmA6I0hdwB4CoI0LEQ61X05VeFih54HUFMhTS1A7eCtO0/earHmHOEchela+j4t4c5B+PQp7kVbiOUkTo3Fphyru2ekTSjFDM+HrKeZAjO45h3uevdpRKal5KtJTD4U5qVG69zE+Hu+7vXxB+bUODUqoXtRcfo4CYwAbjd1gZvU3bXMsh8PqPytAgMBAAECggEAXED3Lqc6Ho/7PgN/nYONM37gwAHpoXywTQTaMN8SMXEfVrYTgLyjAjCCKioTtynUJeXoJT/Wct6mZcT5bq2ZfA4ulJMyV9vVaTVv1XNACjD5x0cC1ypLwKFn3VdkEvJV6M6msFC0O5je2KLsFbbwSP09KKVwvsPsF0MTirlyTPdZtiWFmg4OM2rnnjm+ZZYm7fy8gCzTW+DW+bhtixKGqwkfsY4YThu9aALxBGAo/gsMzN1w5L299KBcgH4wEW33ZVOL9AG5LWuyL1oDgr3KBQ8hEmIeAhU64TrlVMXLcO3dMCI8rTzd2kwe1Gx6KqWVBFk+y4xPBhG1Ak/sQL9JsQKBgQDXZFVuqr+HDDZO4tgCOe+7eoC8Jt5KBHTowanBAZHfViUZWZ3S5B8L29v74+9h76TaSVy2M/o6C4wEn7AYRYAeYu/fFIZwzn8escMZfeiEm15NIjmIw+CcultUcM/yplh210lA6mURGNw6jzri9nWrf0j+u95LmQw6P7zxPoitawKBgQDhUeJc95sc61MMuetr5uYot04TTlKaN7hIyA59FPY8IqjHDsSYhvV+loegJDVNEohqFt9+e5+6BZCR23YMW/1B3JD6KR8mv1aHUfC1My0GHbdpifkt0U13fu+2mXzBCgANQqfHyrtCc102eseW/YKKiO34TzS2KJyTT4bl8/esRwKBgQCkuDdZfb0hAybZJ0O4WCRNBL9EpJjklAnwIoK2doPe/1s5yr4WlJxljkrqlILyK7mvseDz+kYHc+Mteg3KUgRLuK/msySpSlIO4DTq3s4d80+nv1+uhtXUJfRIXEm7MJmAsN11houqCpAJPJX1EjQk5h+lp3i16aJfPXU6LO+LZwKBgB651N2KomtiJ9Qfclwng5Ff1dTKJHeFS6sZJOinuCBhNZTXjbWjCc02Z85Nwbr94P5emiGcaB6s7ZcGT2XGEZYuptKGUwoso3cWlHWRQf2Ihd9tgj5eQWsfMz86VQnZ/EHSqiCTo8+e/cIVIiyT635Kx/DJlE2W4isweBvZlhe3AoGATtScrKMd2puW4AYCjPrjmGP7do6eiKWKhNM95q5MMheeh+g6rD8L0CXJ73hSVHeobW64UF39PRKeekNDD4pdNb61c1kXA3bFFUOap4JAHoRnYBlkn6mCiPvrZ3U5KOO6L7RQHij5dq661TKYs3qYvl67oMtHlWcIzyrS0Xqw5Pg=";

    static class User {
        String password;
        boolean locked;
        boolean wipe;
        boolean sendLogs;
        /** Per user keys, the same at every sign-in so the data key stays readable. */
        final byte[] kekOnline = random(32);
        final byte[] ekBundle = random(32);
        final String salt = Base64.getEncoder().encodeToString(random(12));
        final byte[] ekGroup = random(32);
    }

    static class Device {
        String user;
        JSONObject info = new JSONObject();
        /** Who last signed in with this app on this device, kept across senses. */
        String lastUser;
        /** The inter-app challenge issued at the last sense: nonce, target app, its user, cred key. */
        String nonce, target, peerUser;
        byte[] credEk;
    }

    private static final String IDP_COOKIE = "IDPSESSION";

    private final HttpServer http;
    private final PrivateKey signingKey;
    private final JSONObject appPolicy;
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, String> logTokens = new HashMap<String, String>();
    private final List<String> logs = new ArrayList<String>();
    private final Map<String, String> idpSessions = new HashMap<String, String>();
    private String ssoType = "";
    private String challengeTarget = "";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        MgmtServer server = start(port);
        if (args.length > 1) {
            for (String line : Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    server.addUser(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } else {
            server.addUser("alice", "secret");
        }
        System.out.println("management server: http://localhost:" + port + "/ccapi");
    }

    /** Starts on localhost:port with the policy of src/main/assets/policy.json (or -Dmgmtserver.policy). */
    public static MgmtServer start(int port) throws Exception {
        return new MgmtServer(port, new File(System.getProperty("mgmtserver.policy", "src/main/assets/policy.json")));
    }

    MgmtServer(int port, File policyFile) throws Exception {
        byte[] der = Base64.getDecoder().decode(SIGNING_KEY);
        signingKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        appPolicy = new JSONObject(new String(Files.readAllBytes(policyFile.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("policy");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/ccapi/", this::handleCcapi);
        http.createContext("/admin/", this::handleAdmin);
        http.createContext("/idp/", this::handleIdp);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void addUser(String name, String password) {
        User u = users.get(name);
        if (u == null) {
            u = new User();
            users.put(name, u);
        }
        u.password = password;
    }

    /** command: wipe, lock, unlock or sendlogs. */
    public synchronized void queueCommand(String user, String command) {
        User u = users.get(user);
        if (u == null) {
            throw new IllegalArgumentException("no such user: " + user);
        }
        switch (command) {
            case "wipe": u.wipe = true; break;
            case "lock": u.locked = true; break;
            case "unlock": u.locked = false; break;
            case "sendlogs": u.sendLogs = true; break;
            default: throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    public synchronized List<String> receivedLogs() {
        return new ArrayList<String>(logs);
    }

    // ---------------------------------------------------------------- CCAPI

    private void handleCcapi(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "{}");
                return;
            }
            Map<String, String> form = readForm(ex);
            // /ccapi/<call>[/<device hash>[/<package>]]
            String[] parts = ex.getRequestURI().getPath().substring("/ccapi/".length()).split("/");
            String call = parts[0];
            String hash = parts.length > 1 ? parts[1] : null;
            String pkg = parts.length > 2 ? parts[2] : null;
            JSONObject reply;
            synchronized (this) {
                switch (call) {
                    case "device_sense": reply = deviceSense(form); break;
                    case "login": reply = login(hash, pkg, form); break;
                    case "register_device": reply = registerDevice(hash, form); break;
                    case "checkin": reply = checkin(hash, pkg, true); break;
                    case "checkin_unauthenticated": reply = checkin(hash, pkg, false); break;
                    case "challenge_response": reply = challengeResponse(hash, form); break;
                    case "logs": reply = receiveLogs(hash, form); break;
                    default: reply = null;
                }
            }
            if (reply == null) {
                send(ex, 404, "{}");
            } else {
                send(ex, 200, reply.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{}");
        }
    }

    private JSONObject deviceSense(Map<String, String> form) throws Exception {
        JSONObject info = new JSONObject(form.getOrDefault("device", "{}"));
        String id = info.optString("phone_id", info.optString("mac_address", ""));
        // A device without an id gets a fresh hash at every sense.
        String hash = hex(MessageDigest.getInstance("SHA-1").digest(
                (id.isEmpty() ? Base64.getEncoder().encodeToString(random(16)) : id + form.get("packbund"))
                        .getBytes(StandardCharsets.UTF_8)));
        Device d = devices.get(hash);
        if (d == null) {
            d = new Device();
            devices.put(hash, d);
        }
        JSONObject reply = new JSONObject().put("status", "okay").put("device_hash", hash)
                .put("is_idp_enabled", !ssoType.isEmpty());
        if (!ssoType.isEmpty()) {
            reply.put("sso", ssoSettings(hash));
        }
        if (d.user != null) {
            d.lastUser = d.user;
        }
        // A challenge only when someone signed in with the target app on this device: that user's key
        // encrypts it, and the target app answers it if it is still signed in.
        Device peer = id.isEmpty() || challengeTarget.isEmpty() ? null : devices.get(hex(MessageDigest
                .getInstance("SHA-1").digest((id + challengeTarget).getBytes(StandardCharsets.UTF_8))));
        String peerUser = peer == null ? null : peer.user != null ? peer.user : peer.lastUser;
        if (peerUser != null) {
            reply.put("sso_challenges", new JSONArray().put(challenge(d, form.get("packbund"), peerUser)));
        }
        // A device sense starts a new session: the device is signed out until a login.
        d.user = null;
        d.info = info;
        return reply;
    }

    /** The "sso" settings the web sign-in providers read; sm loads "login" as it is, saml against the prefix. */
    private JSONObject ssoSettings(String hash) throws Exception {
        String login = "/idp/login?device=" + hash;
        return new JSONObject().put("type", ssoType)
                .put("login", ssoType.equals("sm") ? "http://localhost:" + http.getAddress().getPort() + login : login)
                .put("done", "/idp/done").put("cookieName", IDP_COOKIE).put("cookieDomain", "localhost");
    }

    /** A challenge to the target app, as the native stand-in's "PKCS#7" (Base64 of the content). */
    private String challenge(Device d, String requestor, String peerUser) throws Exception {
        d.nonce = hex(random(16));
        d.target = challengeTarget;
        d.peerUser = peerUser;
        d.credEk = random(32);
        byte[] iv = random(16);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(users.get(peerUser).kekOnline, "AES"), new IvParameterSpec(iv));
        JSONObject c = new JSONObject().put("target_packbund", challengeTarget).put("requestor_packbund", requestor)
                .put("nonce", d.nonce).put("encr_ekcred", Base64.getEncoder().encodeToString(aes.doFinal(d.credEk)))
                .put("iv", Base64.getEncoder().encodeToString(iv));
        return Base64.getEncoder().encodeToString(c.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The target app's answer to the challenge, passed on by the requesting app: signed with the
     * target user's online key over its own nonce and time and the challenge's nonce. A right
     * answer signs the requesting device in as that user and hands it the cred and group keys.
     */
    private JSONObject challengeResponse(String hash, Map<String, String> form) throws Exception {
        Device d = devices.get(hash);
        if (d == null || d.nonce == null) {
            return error("ONLINE_SSO_FAILED");
        }
        String nonce = d.nonce;
        d.nonce = null;
        JSONObject r = new JSONObject(new String(Base64.getMimeDecoder().decode(form.getOrDefault("response-token", "")),
                StandardCharsets.UTF_8));
        User u = users.get(d.peerUser);
        String kek = Base64.getEncoder().encodeToString(u.kekOnline);
        String sig = hex(MessageDigest.getInstance("SHA-256").digest(
                (r.optString("nonce") + r.optString("time") + nonce + kek).getBytes(StandardCharsets.UTF_8)));
        if (!d.target.equals(r.optString("packbund")) || !sig.equals(r.optString("sig"))) {
            return error("ONLINE_SSO_FAILED");
        }
        d.user = d.peerUser;
        return new JSONObject().put("status", "okay").put("ekcred", Base64.getEncoder().encodeToString(d.credEk))
                .put("ek-group", Base64.getEncoder().encodeToString(u.ekGroup));
    }

    private JSONObject login(String hash, String pkg, Map<String, String> form) throws Exception {
        Device d = devices.get(hash);
        User u = users.get(form.get("username"));
        if (d == null) {
            return error("UNKNOWN_DEVICE");
        }
        if (u == null || !u.password.equals(form.get("password"))) {
            return error("INVALID_CREDENTIALS");
        }
        d.user = form.get("username");
        // The pending commands, as at check-in; send-logs waits for the check-in.
        return okay(pkg, u);
    }

    private JSONObject registerDevice(String hash, Map<String, String> form) throws Exception {
        Device d = devices.get(hash);
        if (d == null) {
            d = new Device();
            devices.put(hash, d);
        }
        d.info = new JSONObject(form.getOrDefault("device", "{}"));
        return new JSONObject().put("status", "okay");
    }

    /** The signed-in user's pending commands and the policy; without a sign-in, commands only. */
    private JSONObject checkin(String hash, String pkg, boolean authenticated) throws Exception {
        Device d = devices.get(hash);
        if (d == null) {
            // An error status, not 404: CCAPI takes 403/404 in a background check-in as a reason to exit.
            return error("UNKNOWN_DEVICE");
        }
        User u = d.user == null ? null : users.get(d.user);
        if (!authenticated) {
            // Without a sign-in there is no user to command, and no policy.
            return new JSONObject().put("status", "okay");
        }
        if (u == null) {
            return error("NOT_SIGNED_IN");
        }
        if (u.sendLogs) {
            // A send-logs answer carries no other command; those follow at the next check-in.
            u.sendLogs = false;
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random(12));
            logTokens.put(token, d.user);
            String url = "http://localhost:" + http.getAddress().getPort() + "/ccapi/logs/" + token;
            return new JSONObject().put("status", "okay").put("SENDLOGS-COMMAND", url)
                    .put("signature", sign(url)).put("summary", d.user).put("description", "requested by the administrator");
        }
        return okay(pkg, u);
    }

    private JSONObject receiveLogs(String token, Map<String, String> form) throws Exception {
        String user = logTokens.remove(token);
        if (user == null) {
            return null;
        }
        logs.add(user + ": " + form.getOrDefault("description", "") + "\n" + form.getOrDefault("log", ""));
        return new JSONObject().put("status", "okay");
    }

    private JSONObject commands(User u) throws Exception {
        JSONObject c = new JSONObject();
        if (u.wipe) {
            c.put("WIPE-COMMAND", new JSONObject());
        } else if (u.locked) {
            c.put("LOCK-COMMAND", new JSONObject());
        } else {
            c.put("NO-COMMAND", new JSONObject());
        }
        return c;
    }

    /** An okay answer with the policy and keys, and the user's pending commands, signed (a wipe is delivered once). */
    private JSONObject okay(String pkg, User u) throws Exception {
        String messages = commands(u).toString();
        u.wipe = false;
        JSONObject reply = new JSONObject().put("status", "okay")
                .put("messages", new JSONObject().put(pkg, messages))
                .put("signatures", new JSONObject().put("messages", new JSONObject().put(pkg, sign(messages))));
        String envelope = Base64.getEncoder().encodeToString(
                new JSONObject().put("policy", appPolicy).toString().getBytes(StandardCharsets.UTF_8));
        JSONObject keys = new JSONObject()
                .put("kek-online", Base64.getEncoder().encodeToString(u.kekOnline))
                .put("kek-offline", Base64.getEncoder().encodeToString(offlineKek(u)))
                .put("ek-bundle", Base64.getEncoder().encodeToString(u.ekBundle));
        JSONObject updateInfo = new JSONObject()
                .put("app-policy-p7", envelope)
                .put("lockout-policy", new JSONObject().put("lockout_error_tolerance", 5)
                        .put("lockout_error_time", 10).put("lockout_time", 30))
                .put("keys", keys)
                .put("pkcs5", new JSONObject().put("salt", u.salt).put("iterations", PKCS5_ITERATIONS))
                .put("gateways", new JSONArray());
        reply.put("update-info", updateInfo.toString());
        return reply;
    }

    private static final int PKCS5_ITERATIONS = 1000;

    /** The key an offline PIN (the password) derives, as the native stand-in derives it. */
    private static byte[] offlineKek(User u) {
        byte[] salt = u.salt.getBytes(StandardCharsets.UTF_8);
        byte[] pw = u.password.getBytes(StandardCharsets.UTF_8);
        long h = 0xcbf29ce484222325L;
        for (int r = 0; r < PKCS5_ITERATIONS; r++) {
            for (byte b : salt) { h ^= (b & 0xff); h *= 0x100000001b3L; }
            for (byte b : pw) { h ^= (b & 0xff); h *= 0x100000001b3L; }
        }
        byte[] out = new byte[32];
        for (int i = 0; i < 32; i++) {
            h ^= i;
            h *= 0x100000001b3L;
            out[i] = (byte) (h >>> 24);
        }
        return out;
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("status", "error").put("code", code);
    }

    private String sign(String text) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(signingKey);
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    // ---------------------------------------------------------------- admin

    private void handleAdmin(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/admin/logs")) {
                send(ex, 200, new JSONArray(receivedLogs()).toString());
                return;
            }
            Map<String, String> form = readForm(ex);
            if (path.equals("/admin/user")) {
                addUser(form.get("name"), form.get("password"));
            } else if (path.equals("/admin/command")) {
                queueCommand(form.get("user"), form.get("command"));
            } else if (path.equals("/admin/policy")) {
                synchronized (this) {
                    appPolicy.put(form.get("name"), new JSONTokener(form.get("value")).nextValue());
                }
            } else if (path.equals("/admin/sso")) {
                setSso(form.getOrDefault("type", ""));
            } else if (path.equals("/admin/challenge")) {
                synchronized (this) {
                    challengeTarget = form.getOrDefault("target", "");
                }
            } else {
                send(ex, 404, "{}");
                return;
            }
            send(ex, 200, "{\"status\":\"okay\"}");
        } catch (IllegalArgumentException | JSONException e) {
            send(ex, 400, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    /** type: saml, sm, or empty for the plain sign-in. */
    private synchronized void setSso(String type) {
        if (!type.isEmpty() && !type.equals("saml") && !type.equals("sm")) {
            throw new IllegalArgumentException("unknown sso type: " + type);
        }
        ssoType = type;
    }

    // ---------------------------------------------------------------- identity provider

    /**
     * GET /idp/login?device=..: the sign-in form, or straight to /idp/done for a browser that holds
     * a session cookie. POST /idp/login: right password sets the cookie and lands on /idp/done; a
     * wrong one shows the form again. Landing on done, either way, signs in the form's device.
     */
    private void handleIdp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/idp/done")) {
                send(ex, 200, "text/html", "<html><body><p>Signed in.</p></body></html>");
                return;
            }
            if (!path.equals("/idp/login")) {
                send(ex, 404, "{}");
                return;
            }
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> form = readForm(ex);
            synchronized (this) {
                String user = idpSessions.get(cookie(ex, IDP_COOKIE));
                User u = users.get(form.get("username"));
                if (user == null && post && u != null && u.password.equals(form.get("password"))) {
                    user = form.get("username");
                    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random(16));
                    idpSessions.put(token, user);
                    ex.getResponseHeaders().add("Set-Cookie", IDP_COOKIE + "=" + token + "; Path=/");
                }
                if (user != null) {
                    Device d = devices.get(form.get("device"));
                    if (d != null) {
                        d.user = user;
                    }
                    ex.getResponseHeaders().set("Location", "/idp/done");
                    send(ex, 302, "text/html", "");
                    return;
                }
            }
            String device = form.getOrDefault("device", "").replaceAll("[^0-9a-f]", "");
            send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"/idp/login\">"
                    + (post ? "<p>Wrong user name or password.</p>" : "")
                    + "<input type=\"hidden\" name=\"device\" value=\"" + device + "\">"
                    + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{}");
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String body = buf.toString("UTF-8");
        if (ex.getRequestURI().getRawQuery() != null) {
            body = ex.getRequestURI().getRawQuery() + (body.isEmpty() ? "" : "&" + body);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
