/*
 * STAND-IN: a small local replacement for the document service that the app's
 * core.valtaren.com.network.ValtarenNetworkManager talks to. It is not the real service. It keeps
 * users, sessions (JSESSIONID cookie), the provider catalogue, the accounts the users add, their
 * folders and files (for real, under <data>/files), favourites and shares in <data>/state.json,
 * and writes e-mails as text files into <data>/mail instead of sending them. The "provider"
 * accounts are folders on this server; its OAuth sign-in page is its own.
 *
 * Start: java -cp <test classes>:<android-all jar> docserver.DocServer [port] [data dir]
 * The app's server URL is then http://localhost:<port>/service; with -Ddocserver.https=true it
 * speaks HTTPS instead (https://localhost:<port>/service), with a self-signed certificate that
 * the JDK's keytool makes at each start.
 */
package docserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocServer {

    public static final String CONTEXT = "/service";
    /**
     * Unique provider id of the favourites account. A favourite's path is its file's path plus
     * FAVORITE_SUFFIX: the app cuts three characters off it before copying the file.
     */
    static final int FAVORITES = 166;
    static final String FAVORITE_SUFFIX = "/fv";
    static final int AUTH_LOCAL = 1, AUTH_OAUTH = 2;

    private final HttpServer server;
    private final File dataDir, filesDir, mailDir, stateFile;
    private final JSONObject state;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Integer> oauthStates = new HashMap<>();
    private final Map<String, Integer> oauthCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "docserver-data");
        DocServer server = start(port, data, Boolean.getBoolean("docserver.https"));
        System.out.println("Document service stand-in at " + server.getUrl() + " (data in " + data.getAbsolutePath() + ")");
    }

    /** Starts on localhost; port 0 takes a free port. */
    public static DocServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, false);
    }

    /** As start(port, dataDir), speaking HTTPS with a self-signed certificate when https is set. */
    public static DocServer start(int port, File dataDir, boolean https) throws IOException {
        DocServer docServer = new DocServer(port, dataDir, https);
        docServer.server.start();
        return docServer;
    }

    private DocServer(int port, File dataDir, boolean https) throws IOException {
        this.dataDir = dataDir;
        filesDir = new File(dataDir, "files");
        mailDir = new File(dataDir, "mail");
        stateFile = new File(dataDir, "state.json");
        filesDir.mkdirs();
        mailDir.mkdirs();
        try {
            state = stateFile.exists() ? new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)) : newState();
            save();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext(CONTEXT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                DocServer.this.handle(exchange);
            }
        });
    }

    /** A TLS context with a new key and self-signed certificate for localhost, made by keytool. */
    private static SSLContext selfSigned() throws IOException {
        char[] password = "docserver".toCharArray();
        File keys = File.createTempFile("docserver", ".p12");
        try {
            keys.delete();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "docserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", new String(password)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys.toPath())) {
                store.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            keys.delete();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to type into the app. */
    public String getUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + getPort() + CONTEXT;
    }

    public File getMailDir() {
        return mailDir;
    }

    public void stop() {
        server.stop(0);
    }

    /** A fresh store with the catalogue of the kinds of account users can add. */
    private static JSONObject newState() throws JSONException {
        JSONArray catalogue = new JSONArray();
        Object[][] kinds = {
                {149, "WebDAV", AUTH_LOCAL}, {146, "FTP", AUTH_LOCAL}, {140, "IDrive", AUTH_LOCAL},
                {142, "ShareFile", AUTH_LOCAL}, {150, "SharePoint", AUTH_LOCAL},
                {143, "OneDrive", AUTH_OAUTH}, {168, "Office 365", AUTH_OAUTH}};
        for (Object[] kind : kinds) {
            catalogue.put(new JSONObject().put("id", kind[0]).put("uniqueProviderId", kind[0]).put("name", kind[1])
                    .put("displayName", kind[1]).put("text", kind[1]).put("authType", kind[2]).put("serviceURL", ""));
        }
        return new JSONObject().put("nextId", 1).put("users", new JSONArray()).put("accounts", new JSONArray())
                .put("providers", catalogue).put("favorites", new JSONArray()).put("shares", new JSONArray());
    }

    //<editor-fold desc="Dispatch">
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String action = ex.getRequestURI().getPath().substring(CONTEXT.length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            JSONObject json = body.length > 0 && !action.equals("/upload.action") && !action.startsWith("/oauthLogin.action")
                    ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            switch (action) {
                case "/register.action":
                    register(ex, json);
                    return;
                case "/login.action":
                    login(ex);
                    return;
                case "/recover.action":
                    recover(ex, json);
                    return;
                default:
                    break;
            }
            if (action.startsWith("/oauthLogin.action/")) {
                oauthLoginPage(ex, action.substring("/oauthLogin.action/".length()), new String(body, StandardCharsets.UTF_8));
                return;
            }
            JSONObject user = sessionUser(ex);
            if (user == null) {
                reply(ex, 401, error("Not signed in"));
                return;
            }
            switch (action) {
                case "/user.action":
                    if ("POST".equals(ex.getRequestMethod())) {
                        updateUser(ex, user, json);
                    } else {
                        ok(ex, userJson(user));
                    }
                    return;
                case "/providers.action":
                    ok(ex, new JSONObject().put("providers", state.getJSONArray("providers")));
                    return;
                case "/accounts.action":
                    ok(ex, new JSONObject().put("accounts", accountsJson(user)));
                    return;
                case "/addAccount.action":
                    addAccount(ex, user, json);
                    return;
                case "/deleteAccount.action":
                    deleteAccount(ex, user, json.getInt("id"));
                    return;
                case "/oauthStart.action":
                    oauthStart(ex, user, Integer.parseInt(query.get("account")));
                    return;
                case "/oauth.action":
                    oauthCallback(ex, user, query);
                    return;
                case "/documents.action":
                    documents(ex, user, query.get("path"));
                    return;
                case "/recent.action":
                case "/search.action":
                    search(ex, user, query);
                    return;
                case "/createFolder.action":
                    createFolder(ex, user, json);
                    return;
                case "/delete.action":
                    delete(ex, user, json.getJSONArray("paths"));
                    return;
                case "/copy.action":
                    copy(ex, user, json);
                    return;
                case "/favorites.action":
                    favorites(ex, user, json);
                    return;
                case "/download.action":
                    download(ex, user, query.get("path"));
                    return;
                case "/upload.action":
                    upload(ex, user, body);
                    return;
                case "/share.action":
                    share(ex, user, json);
                    return;
                case "/shareMail.action":
                    shareMail(ex, user, json);
                    return;
                default:
                    reply(ex, 404, error("No such action: " + action));
            }
        } catch (Failure f) {
            reply(ex, 200, f.json);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    /** A refusal the client shows: {"success":false,"error":...} with 200. */
    private static class Failure extends Exception {
        final JSONObject json;

        Failure(String message) {
            this(error(message));
        }

        Failure(JSONObject json) {
            this.json = json;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Users and sessions">
    private void register(HttpExchange ex, JSONObject json) throws Exception {
        String email = json.optString("email").trim();
        if (email.isEmpty() || json.optString("password").isEmpty()) {
            throw new Failure("E-mail and password are required");
        }
        if (userByEmail(email) != null) {
            throw new Failure("An account with this e-mail already exists");
        }
        JSONObject user = new JSONObject().put("id", nextId()).put("email", email);
        setPassword(user, json.getString("password"));
        for (String key : new String[]{"firstName", "lastName", "primaryHintQuestion", "primaryHintQuestionAnswer"}) {
            user.put(key, json.optString(key));
        }
        state.getJSONArray("users").put(user);
        save();
        ok(ex, new JSONObject().put("id", user.getInt("id")));
    }

    /** Signs in with the primadeskuser / primadeskpassword2 (Base64) headers and sets the session cookie. */
    private void login(HttpExchange ex) throws Exception {
        String email = ex.getRequestHeaders().getFirst("primadeskuser");
        String encoded = ex.getRequestHeaders().getFirst("primadeskpassword2");
        JSONObject user = email == null ? null : userByEmail(email);
        String password = encoded == null ? "" : new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
        if (user == null || !checkPassword(user, password)) {
            throw new Failure("Wrong e-mail or password");
        }
        String token = token();
        sessions.put(token, user.getInt("id"));
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=" + CONTEXT + "; HttpOnly");
        ok(ex, userJson(user));
    }

    /** Gives the user a new password and mails it. */
    private void recover(HttpExchange ex, JSONObject json) throws Exception {
        JSONObject user = userByEmail(json.optString("email"));
        if (user == null) {
            throw new Failure("No account with this e-mail");
        }
        String password = token().substring(0, 10);
        setPassword(user, password);
        save();
        mail(user.getString("email"), "noreply@localhost", "Your new password",
                "Hello " + (user.optString("firstName").isEmpty() ? user.getString("email") : user.getString("firstName"))
                        + ",\n\nyour new password is: " + password + "\n");
        ok(ex, new JSONObject());
    }

    private void updateUser(HttpExchange ex, JSONObject user, JSONObject json) throws Exception {
        if (!checkPassword(user, json.optString("currentPassword"))) {
            throw new Failure("Wrong password");
        }
        String email = json.optString("email").trim();
        JSONObject other = userByEmail(email);
        if (email.isEmpty() || (other != null && other != user)) {
            throw new Failure("This e-mail can't be used");
        }
        user.put("email", email);
        for (String key : new String[]{"firstName", "lastName", "primaryHintQuestion", "primaryHintQuestionAnswer"}) {
            user.put(key, json.optString(key));
        }
        if (!json.optString("newPassword").isEmpty()) {
            setPassword(user, json.getString("newPassword"));
        }
        save();
        ok(ex, userJson(user));
    }

    private JSONObject sessionUser(HttpExchange ex) throws JSONException {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.containsKey(pair[1].replace("\"", ""))) {
                        return userById(sessions.get(pair[1].replace("\"", "")));
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "email", "firstName", "lastName", "primaryHintQuestion", "primaryHintQuestionAnswer"}) {
            json.put(key, user.get(key));
        }
        return json;
    }

    private JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject user : list("users")) {
            if (user.getString("email").equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userById(int id) throws JSONException {
        for (JSONObject user : list("users")) {
            if (user.getInt("id") == id) {
                return user;
            }
        }
        return null;
    }

    private void setPassword(JSONObject user, String password) throws Exception {
        String salt = token();
        user.put("salt", salt).put("passwordHash", hash(salt + password));
    }

    private static boolean checkPassword(JSONObject user, String password) throws Exception {
        return hash(user.getString("salt") + password).equals(user.getString("passwordHash"));
    }
    //</editor-fold>

    //<editor-fold desc="Accounts and OAuth">
    private void addAccount(HttpExchange ex, JSONObject user, JSONObject json) throws Exception {
        JSONObject kind = null;
        for (JSONObject provider : list("providers")) {
            if (String.valueOf(provider.getInt("id")).equals(json.optString("providerId"))) {
                kind = provider;
            }
        }
        if (kind == null) {
            throw new Failure("Unknown provider");
        }
        boolean oauth = kind.getInt("authType") == AUTH_OAUTH;
        String name = json.optString("displayName").trim();
        if (name.isEmpty()) {
            throw new Failure("A name is required");
        }
        if (!oauth && (json.optString("userName").isEmpty() || json.optString("password").isEmpty())) {
            throw new Failure("User name and password are required");
        }
        for (JSONObject account : accounts(user)) {
            if (account.getString("name").equalsIgnoreCase(name)) {
                throw new Failure("You already have an account named " + name);
            }
        }
        int id = nextId();
        JSONObject account = new JSONObject().put("id", id).put("userId", user.getInt("id")).put("kind", kind.getInt("id"))
                .put("provider", kind.getString("name")).put("name", name).put("username", json.optString("userName"))
                .put("serviceURL", firstNonEmpty(json, "webdavUrl", "ftpUrl", "sharepointUrl", "popImapUrl", "domain"))
                .put("authType", kind.getInt("authType")).put("active", !oauth);
        state.getJSONArray("accounts").put(account);
        new File(filesDir, user.getInt("id") + "/" + id).mkdirs();
        save();
        JSONObject reply = new JSONObject().put("providerId", id);
        if (oauth) {
            reply.put("url", CONTEXT + "/oauthStart.action?account=" + id);
        }
        ok(ex, reply);
    }

    private void deleteAccount(HttpExchange ex, JSONObject user, int id) throws Exception {
        JSONObject account = account(user, id);
        if (account == null) {
            throw new Failure("No such account");
        }
        remove("accounts", account);
        String prefix = accountPath(user, id);
        for (JSONObject favorite : list("favorites")) {
            if (favorite.getString("path").startsWith(prefix + "/")) {
                remove("favorites", favorite);
            }
        }
        deleteTree(new File(filesDir, user.getInt("id") + "/" + id));
        save();
        ok(ex, new JSONObject());
    }

    /** The full address of the provider sign-in page for an account. */
    private void oauthStart(HttpExchange ex, JSONObject user, int accountId) throws Exception {
        JSONObject account = account(user, accountId);
        if (account == null) {
            throw new Failure("No such account");
        }
        ok(ex, new JSONObject().put("url", signInUrl(ex, account)));
    }

    private String signInUrl(HttpExchange ex, JSONObject account) throws JSONException {
        String key = token();
        oauthStates.put(key, account.getInt("id"));
        return "http://" + ex.getRequestHeaders().getFirst("Host") + CONTEXT + "/oauthLogin.action/" + key;
    }

    /**
     * The provider's own sign-in page: GET shows the form, POST checks it and redirects to
     * oauth.action with a one-time code, which the app hands back to finish the account.
     */
    private void oauthLoginPage(HttpExchange ex, String key, String form) throws Exception {
        Integer accountId = oauthStates.get(key);
        JSONObject account = accountId == null ? null : accountById(accountId);
        if (account == null) {
            replyHtml(ex, 404, "<p>This sign-in link is no longer valid.</p>");
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> fields = query(form);
            if (!fields.getOrDefault("username", "").isEmpty() && !fields.getOrDefault("password", "").isEmpty()) {
                oauthStates.remove(key);
                String code = token();
                oauthCodes.put(code, accountId);
                account.put("username", fields.get("username"));
                save();
                ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + CONTEXT
                        + "/oauth.action?account=" + accountId + "&code=" + code);
                ex.sendResponseHeaders(302, -1);
                return;
            }
        }
        replyHtml(ex, 200, "<h3>Sign in to " + html(account.getString("provider")) + "</h3>"
                + "<p>The document service asks to use your account &quot;" + html(account.getString("name")) + "&quot;.</p>"
                + "<form method=\"post\"><p><input name=\"username\" placeholder=\"User name\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><input type=\"submit\" value=\"Allow\"></p></form>");
    }

    private void oauthCallback(HttpExchange ex, JSONObject user, Map<String, String> query) throws Exception {
        Integer accountId = oauthCodes.remove(query.getOrDefault("code", ""));
        JSONObject account = accountId == null ? null : account(user, accountId);
        if (account == null || !String.valueOf(accountId).equals(query.get("account"))) {
            reply(ex, 400, error("The sign-in code is not valid"));
            return;
        }
        account.put("active", true);
        save();
        ok(ex, new JSONObject());
    }

    private JSONArray accountsJson(JSONObject user) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject account : accounts(user)) {
            File dir = new File(filesDir, user.getInt("id") + "/" + account.getInt("id"));
            array.put(new JSONObject().put("id", account.getInt("id")).put("providerId", account.getInt("id"))
                    .put("uniqueProviderId", account.getInt("kind")).put("name", account.getString("name"))
                    .put("displayName", account.getString("name")).put("text", account.getString("name"))
                    .put("cssProviderName", account.getString("provider")).put("username", account.getString("username"))
                    .put("serviceURL", account.getString("serviceURL")).put("authType", account.getInt("authType"))
                    .put("path", accountPath(user, account.getInt("id"))).put("active", account.getBoolean("active"))
                    .put("enableSearch", true).put("spaceUsed", size(dir)));
        }
        array.put(new JSONObject().put("id", 0).put("providerId", -1).put("uniqueProviderId", FAVORITES)
                .put("name", "Favorites").put("displayName", "Favorites").put("text", "Favorites")
                .put("path", "pd/" + user.getInt("id") + "/favorites").put("active", true));
        return array;
    }

    private List<JSONObject> accounts(JSONObject user) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject account : list("accounts")) {
            if (account.getInt("userId") == user.getInt("id")) {
                result.add(account);
            }
        }
        return result;
    }

    private JSONObject account(JSONObject user, int id) throws JSONException {
        JSONObject account = accountById(id);
        return account != null && account.getInt("userId") == user.getInt("id") ? account : null;
    }

    private JSONObject accountById(int id) throws JSONException {
        for (JSONObject account : list("accounts")) {
            if (account.getInt("id") == id) {
                return account;
            }
        }
        return null;
    }

    private static String accountPath(JSONObject user, int accountId) throws JSONException {
        return "pd/" + user.getInt("id") + "/docs/" + accountId;
    }
    //</editor-fold>

    //<editor-fold desc="Documents">
    /**
     * A document path "pd/<user>/docs/<account>/<folders...>/<name>" is a file under
     * files/<user>/<account>; an account whose provider sign-in is missing refuses with its
     * renewalUrl.
     */
    private class Item {
        final JSONObject account;
        final File file;
        final String path;

        Item(HttpExchange ex, JSONObject user, String path) throws Exception {
            String[] parts = path == null ? new String[0] : path.split("/");
            if (parts.length < 4 || !parts[0].equals("pd") || !parts[1].equals(String.valueOf(user.getInt("id"))) || !parts[2].equals("docs")) {
                throw new Failure("No such document: " + path);
            }
            account = account(user, parseInt(parts[3]));
            if (account == null) {
                throw new Failure("No such account");
            }
            if (!account.getBoolean("active")) {
                throw new Failure(error("Sign in to " + account.getString("provider") + " again to use " + account.getString("name"))
                        .put("renewalUrl", signInUrl(ex, account)));
            }
            File f = new File(filesDir, user.getInt("id") + "/" + account.getInt("id"));
            StringBuilder clean = new StringBuilder(accountPath(user, account.getInt("id")));
            for (int i = 4; i < parts.length; i++) {
                if (parts[i].isEmpty() || parts[i].equals(".") || parts[i].equals("..")) {
                    throw new Failure("No such document: " + path);
                }
                f = new File(f, parts[i]);
                clean.append('/').append(parts[i]);
            }
            file = f;
            this.path = clean.toString();
        }
    }

    private void documents(HttpExchange ex, JSONObject user, String path) throws Exception {
        JSONArray documents = new JSONArray();
        if (("pd/" + user.getInt("id") + "/favorites").equals(path)) {
            for (JSONObject favorite : list("favorites")) {
                if (favorite.getInt("userId") == user.getInt("id")) {
                    try {
                        Item item = new Item(ex, user, favorite.getString("path"));
                        if (item.file.isFile()) {
                            documents.put(documentJson(item, item.file, item.path).put("path", item.path + FAVORITE_SUFFIX)
                                    .put("uniqueProviderId", FAVORITES).put("parentId", item.account.getInt("kind")));
                        }
                    } catch (Failure gone) {
                        // the account of this favourite is signed out; it is left out of the list
                    }
                }
            }
        } else {
            Item folder = new Item(ex, user, path);
            File[] files = folder.file.listFiles();
            if (files == null) {
                throw new Failure("No such folder: " + path);
            }
            for (File file : files) {
                documents.put(documentJson(folder, file, folder.path + "/" + file.getName()));
            }
        }
        ok(ex, new JSONObject().put("documents", documents));
    }

    private JSONObject documentJson(Item item, File file, String path) throws JSONException {
        return new JSONObject().put("id", path).put("name", file.getName()).put("text", file.getName()).put("path", path)
                .put("isFolder", file.isDirectory()).put("leaf", file.isFile()).put("size", file.length())
                .put("update", date(file)).put("uniqueProviderId", item.account.getInt("kind"))
                .put("account", item.account.getString("name")).put("provider", item.account.getString("provider"));
    }

    /** recent.action: the newest files; search.action: files whose name holds the query. Documents only (type 4 or 7). */
    private void search(HttpExchange ex, JSONObject user, Map<String, String> query) throws Exception {
        int type = parseInt(query.getOrDefault("type", "4"));
        String text = query.get("query");
        List<Object[]> found = new ArrayList<>();
        if ((type & 4) != 0) {
            for (JSONObject account : accounts(user)) {
                if (account.getBoolean("active")) {
                    collect(new Item(ex, user, accountPath(user, account.getInt("id"))), text == null ? null : text.toLowerCase(Locale.ROOT), found);
                }
            }
        }
        found.sort((a, b) -> Long.compare(((File) b[1]).lastModified(), ((File) a[1]).lastModified()));
        int rows = text == null ? parseInt(query.getOrDefault("rows", "10")) : Integer.MAX_VALUE;
        JSONArray documents = new JSONArray();
        for (int i = 0; i < found.size() && i < rows; i++) {
            Item item = (Item) found.get(i)[0];
            File file = (File) found.get(i)[1];
            String path = (String) found.get(i)[2];
            // a found document's date in the short form that the app reads for it (a folder's "update" keeps the full one)
            documents.put(documentJson(item, file, path).put("header", file.getName())
                    .put("date", new SimpleDateFormat("MM/dd/yy hh:mm aa", Locale.US).format(new Date(file.lastModified())))
                    .put("providerId", item.account.getInt("kind")).put("accountName", item.account.getString("name"))
                    .put("folder", path.substring(0, path.lastIndexOf('/'))));
        }
        ok(ex, new JSONObject().put("documents", documents));
    }

    private void collect(Item root, String text, List<Object[]> found) {
        List<Object[]> todo = new ArrayList<>();
        todo.add(new Object[]{root.file, root.path});
        while (!todo.isEmpty()) {
            Object[] next = todo.remove(todo.size() - 1);
            File[] files = ((File) next[0]).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String path = next[1] + "/" + file.getName();
                if (file.isDirectory()) {
                    todo.add(new Object[]{file, path});
                } else if (text == null || file.getName().toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(new Object[]{root, file, path});
                }
            }
        }
    }

    private void createFolder(HttpExchange ex, JSONObject user, JSONObject json) throws Exception {
        Item parent = new Item(ex, user, json.getString("path"));
        String name = json.optString("name").trim();
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new Failure("This folder name can't be used");
        }
        if (!parent.file.isDirectory()) {
            throw new Failure("No such folder");
        }
        File folder = new File(parent.file, name);
        if (folder.exists()) {
            throw new Failure(name + " already exists");
        }
        if (!folder.mkdir()) {
            throw new Failure("The folder could not be created");
        }
        ok(ex, new JSONObject());
    }

    /** Deletes files and folders; a favourite's path (ending in /fv) removes only the favourite. */
    private void delete(HttpExchange ex, JSONObject user, JSONArray paths) throws Exception {
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.getString(i);
            if (!original(user, path).equals(path)) {
                remove("favorites", favorite(user, original(user, path)));
                continue;
            }
            Item item = new Item(ex, user, path);
            if (item.path.equals(accountPath(user, item.account.getInt("id"))) || !item.file.exists()) {
                throw new Failure("No such document: " + path);
            }
            deleteTree(item.file);
            for (JSONObject favorite : list("favorites")) {
                String fav = favorite.getString("path");
                if (fav.equals(item.path) || fav.startsWith(item.path + "/")) {
                    remove("favorites", favorite);
                }
            }
        }
        save();
        ok(ex, new JSONObject());
    }

    private void copy(HttpExchange ex, JSONObject user, JSONObject json) throws Exception {
        Item target = new Item(ex, user, json.getString("target"));
        if (!target.file.isDirectory()) {
            throw new Failure("No such folder");
        }
        JSONArray paths = json.getJSONArray("paths");
        for (int i = 0; i < paths.length(); i++) {
            Item source = new Item(ex, user, paths.getString(i));
            if (!source.file.exists() || source.path.equals(accountPath(user, source.account.getInt("id")))) {
                throw new Failure("No such document: " + paths.getString(i));
            }
            if ((target.file.getCanonicalPath() + "/").startsWith(source.file.getCanonicalPath() + "/")) {
                throw new Failure("A folder can't be copied into itself");
            }
            copyTree(source.file, freeName(target.file, source.file.getName()));
        }
        ok(ex, new JSONObject());
    }

    private void favorites(HttpExchange ex, JSONObject user, JSONObject json) throws Exception {
        JSONArray paths = json.getJSONArray("paths");
        for (int i = 0; i < paths.length(); i++) {
            Item item = new Item(ex, user, paths.getString(i));
            if (!item.file.isFile()) {
                throw new Failure("Only files can be favourites");
            }
            if (favorite(user, item.path) == null) {
                state.getJSONArray("favorites").put(new JSONObject().put("userId", user.getInt("id")).put("path", item.path)
                        .put("folder", json.optString("folder")));
            }
        }
        save();
        ok(ex, new JSONObject());
    }

    /** The path of the file itself, for the path of one of the user's favourites. */
    private String original(JSONObject user, String path) throws JSONException {
        if (path != null && path.endsWith(FAVORITE_SUFFIX)) {
            String file = path.substring(0, path.length() - FAVORITE_SUFFIX.length());
            if (favorite(user, file) != null) {
                return file;
            }
        }
        return path;
    }

    private JSONObject favorite(JSONObject user, String path) throws JSONException {
        for (JSONObject favorite : list("favorites")) {
            if (favorite.getInt("userId") == user.getInt("id") && favorite.getString("path").equals(path)) {
                return favorite;
            }
        }
        return null;
    }

    private void download(HttpExchange ex, JSONObject user, String path) throws Exception {
        Item item = new Item(ex, user, original(user, path));
        if (!item.file.isFile()) {
            reply(ex, 404, error("No such file: " + path));
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, item.file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(item.file.toPath(), out);
        }
    }

    /**
     * multipart/form-data with "path" (a folder path ending in "/", or a file to replace) and the
     * file part ("UploadedFile" or "file").
     */
    private void upload(HttpExchange ex, JSONObject user, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new Failure("Not a multipart upload");
        }
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.UTF_8);
        String destPath = null, fileName = null;
        byte[] content = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, partStart);
            if (end < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, end - 2);
            if (headers.contains("filename=\"")) {
                int f = headers.indexOf("filename=\"") + 10;
                fileName = headers.substring(f, headers.indexOf('"', f));
                content = value;
            } else if (headers.contains("name=\"path\"")) {
                destPath = new String(value, StandardCharsets.UTF_8);
            }
            start = end;
        }
        if (destPath == null || content == null || fileName == null || fileName.isEmpty() || fileName.contains("/")) {
            throw new Failure("The upload has no path or file");
        }
        while (destPath.endsWith("/")) {
            destPath = destPath.substring(0, destPath.length() - 1);
        }
        Item dest = new Item(ex, user, original(user, destPath));
        File file = dest.file.isDirectory() ? new File(dest.file, fileName) : dest.file;
        if (!file.getParentFile().isDirectory()) {
            throw new Failure("No such folder: " + destPath);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ok(ex, new JSONObject());
    }
    //</editor-fold>

    //<editor-fold desc="Shares and mail">
    private void share(HttpExchange ex, JSONObject user, JSONObject json) throws Exception {
        JSONArray paths = json.getJSONArray("paths");
        if (paths.length() == 0) {
            throw new Failure("Nothing to share");
        }
        if (json.optString("recipient").trim().isEmpty()) {
            throw new Failure("A recipient is required");
        }
        JSONArray files = new JSONArray();
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.getString(i);
            Item item = new Item(ex, user, original(user, path));
            if (!item.file.exists()) {
                throw new Failure("No such document: " + path);
            }
            files.put(item.path);
        }
        String expiry = json.optString("expiry", "forever");
        String shareId = token().substring(0, 12);
        state.getJSONArray("shares").put(new JSONObject().put("id", shareId).put("userId", user.getInt("id")).put("paths", files)
                .put("recipient", json.getString("recipient").trim()).put("created", System.currentTimeMillis())
                .put("expires", expiry.equals("forever") ? -1 : System.currentTimeMillis() + parseInt(expiry) * 86400000L)
                .put("password", json.optString("password")).put("notify", json.optBoolean("notify"))
                .put("comments", json.optString("comments")));
        save();
        ok(ex, new JSONObject().put("shareId", shareId));
    }

    /** kind "recipient": the share's recipient gets the notice; kind "sender": the user gets a copy. */
    private void shareMail(HttpExchange ex, JSONObject user, JSONObject json) throws Exception {
        JSONObject share = null;
        for (JSONObject s : list("shares")) {
            if (s.getString("id").equals(json.optString("shareId")) && s.getInt("userId") == user.getInt("id")) {
                share = s;
            }
        }
        if (share == null) {
            throw new Failure("No such share");
        }
        StringBuilder names = new StringBuilder();
        JSONArray paths = share.getJSONArray("paths");
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.getString(i);
            names.append(i > 0 ? ", " : "").append(path.substring(path.lastIndexOf('/') + 1));
        }
        String expiry = share.getLong("expires") < 0 ? "does not expire"
                : "expires on " + new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(share.getLong("expires")));
        String details = "Share " + share.getString("id") + " (" + expiry + ")"
                + (share.getString("password").isEmpty() ? "" : "\nPassword: " + share.getString("password"))
                + (share.getString("comments").isEmpty() ? "" : "\n\n" + share.getString("comments")) + "\n";
        String name = user.optString("firstName").isEmpty() ? user.getString("email") : user.getString("firstName");
        if ("sender".equals(json.optString("kind"))) {
            mail(user.getString("email"), "noreply@localhost", "You shared " + names,
                    "You shared " + names + " with " + share.getString("recipient") + ".\n"
                            + (share.getBoolean("notify") ? "You will be told when it is opened.\n" : "") + details);
        } else {
            mail(share.getString("recipient"), user.getString("email"), name + " shared " + names + " with you",
                    name + " shared " + names + " with you.\n" + details);
        }
        ok(ex, new JSONObject());
    }

    private void mail(String to, String from, String subject, String body) throws IOException {
        File file = new File(mailDir, System.currentTimeMillis() + "-" + token().substring(0, 6) + ".txt");
        Files.write(file.toPath(), ("To: " + to + "\nFrom: " + from + "\nSubject: " + subject + "\n\n" + body).getBytes(StandardCharsets.UTF_8));
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = state.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    private void remove(String key, JSONObject item) throws JSONException {
        JSONArray array = state.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i) == item) {
                array.remove(i);
                return;
            }
        }
    }

    private int nextId() throws JSONException {
        int id = state.getInt("nextId");
        state.put("nextId", id + 1);
        return id;
    }

    private void save() throws IOException {
        File tmp = new File(dataDir, "state.json.tmp");
        Files.write(tmp.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String hash(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void ok(HttpExchange ex, JSONObject json) throws IOException, JSONException {
        reply(ex, 200, json.put("success", true));
    }

    private static void reply(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void replyHtml(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static String firstNonEmpty(JSONObject json, String... keys) {
        for (String key : keys) {
            if (!json.optString(key).isEmpty()) {
                return json.optString(key);
            }
        }
        return "";
    }

    private static int parseInt(String text) throws Failure {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Failure("Not a number: " + text);
        }
    }

    private static String date(File file) {
        return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).format(new Date(file.lastModified()));
    }

    private static long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        for (File child : files == null ? new File[0] : files) {
            size += size(child);
        }
        return size;
    }

    private static File freeName(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        return file;
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] files = from.listFiles();
            for (File child : files == null ? new File[0] : files) {
                copyTree(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(File file) {
        File[] files = file.listFiles();
        for (File child : files == null ? new File[0] : files) {
            deleteTree(child);
        }
        file.delete();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
    //</editor-fold>
}
