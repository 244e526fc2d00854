/*
 * Stand-in for the game's servers, which cannot be had: the game-file server (base_url), the
 * social server (social_server), the purchase-verification server (iab_server) and the POTP
 * socket server (potp_port). It listens on 127.0.0.1 at the addresses in the app's own
 * game.config, answers from what it is sent, and prints one line per request starting "server: ".
 */
package standin;

import com.evtatra.slots.BuildConfig;
import com.jalvedex.potp.util;
import com.jalvedex.utils.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    private static final String CONFIG_FILE = "src/main/assets/game.config";

    private final File script;
    private final File filesDir;
    private final Map<String, String> config = new HashMap<String, String>();
    private final Map<Integer, HttpServer> httpServers = new HashMap<Integer, HttpServer>();
    private final List<Socket> clients = new ArrayList<Socket>();
    private ServerSocket potpSocket;
    private final SecureRandom random = new SecureRandom();

    // Players: uid by decrypted device, uid by credential, credential by uid, uid by session key.
    private final Map<String, Integer> deviceUids = new HashMap<String, Integer>();
    private final Map<String, Integer> credentialUids = new HashMap<String, Integer>();
    private final Map<Integer, String> uidCredentials = new HashMap<Integer, String>();
    private final Map<String, Integer> sessionUids = new HashMap<String, Integer>();

    // Achievements: aid -> {title, desc, secret}; the unlocked aids per uid.
    private final Map<Integer, Object[]> achievements = new LinkedHashMap<Integer, Object[]>();
    private final Map<Integer, Set<Integer>> unlocked = new HashMap<Integer, Set<Integer>>();

    public GameServer(File script, File filesDir) {
        this.script = script;
        this.filesDir = filesDir;
        achievements.put(1, new Object[]{"First Spin", "Spin the reels once", 0});
        achievements.put(2, new Object[]{"Big Win", "Win 100 times your bet", 0});
        achievements.put(3, new Object[]{"Jackpot", "Hit the jackpot", 1});
        achievements.put(4, new Object[]{"High Roller", "Play at the highest bet", 0});
    }

    public void start() {
        try {
            for (String line : Files.readAllLines(new File(CONFIG_FILE).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0)
                    continue;
                config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            listen(new URL(config.get("base_url")), this::gameFiles);
            listen(new URL(config.get("social_server")), this::social);
            listen(new URL(config.get("iab_server")), this::purchases);
            for (HttpServer server : httpServers.values())
                server.start();
            potpSocket = new ServerSocket();
            potpSocket.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(config.get("potp_port"))));
            Thread accept = new Thread(this::acceptPotp, "server-potp");
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        for (HttpServer server : httpServers.values())
            server.stop(0);
        httpServers.clear();
        try {
            if (potpSocket != null)
                potpSocket.close();
        } catch (IOException e) {
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            clients.clear();
        }
    }

    private interface Route {
        void answer(HttpExchange ex, String name, Map<String, String> query) throws Exception;
    }

    /** One HttpServer per port; each server URL becomes a context at its path. */
    private void listen(URL url, Route route) throws IOException {
        HttpServer server = httpServers.get(url.getPort());
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
            httpServers.put(url.getPort(), server);
        }
        final String base = url.getPath();
        server.createContext(base, ex -> {
            try {
                route.answer(ex, ex.getRequestURI().getPath().substring(base.length()),
                        parseQuery(ex.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                reply(ex, 500, null, e.toString());
            } finally {
                ex.close();
            }
        });
    }

    // ---- game files (base_url)

    private void gameFiles(HttpExchange ex, String name, Map<String, String> query) throws Exception {
        String scriptName = config.get("script_name");
        if (name.equals(scriptName + ".md5")) {
            String md5 = md5(Files.readAllBytes(script.toPath()));
            reply(ex, 200, md5.getBytes(StandardCharsets.UTF_8), "md5 " + md5);
        } else if (name.equals(scriptName)) {
            byte[] data = Files.readAllBytes(script.toPath());
            reply(ex, 200, data, "script " + data.length + " bytes");
        } else {
            File file = new File(filesDir, name);
            if (file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                reply(ex, 200, data, "file " + data.length + " bytes");
            } else if (ex.getRequestMethod().equals("POST")) {
                String echo = new JSONObject(postFields(ex)).toString();
                reply(ex, 200, echo.getBytes(StandardCharsets.UTF_8), echo);
            } else {
                reply(ex, 404, null, "no such file");
            }
        }
    }

    // ---- social (social_server)

    private void social(HttpExchange ex, String name, Map<String, String> query) throws Exception {
        switch (name) {
            case "json_login":
                login(ex);
                return;
            case "query":
                socialQuery(ex, query.get("payload"));
                return;
            case "achievementicon":
                if (achievements.containsKey(intOf(query.get("id"))))
                    reply(ex, 200, png(16, 0x2a, 0x9d, 0x4b), "icon " + query.get("id"));
                else
                    reply(ex, 404, null, "no achievement " + query.get("id"));
                return;
        }
        Integer uid;
        synchronized (this) {
            uid = sessionUids.get(ex.getRequestHeaders().getFirst("social-sid"));
        }
        if (uid == null) {
            reply(ex, 403, null, "no session");
            return;
        }
        switch (name) {
            case "json_game_achievementlist":
            case "json_achievementlist": {
                String ids = query.get("unlock");
                if (ids != null) {
                    for (String id : ids.split(",")) {
                        if (!id.isEmpty())
                            unlock(uid, intOf(id));
                    }
                }
                JSONArray items = new JSONArray();
                for (int aid : achievements.keySet())
                    items.put(achievement(uid, aid));
                replyJson(ex, new JSONObject().put("items", items));
                break;
            }
            case "json_game_unlock":
            case "json_unlock":
                replyJson(ex, new JSONObject().put("ret", unlock(uid, intOf(query.get("aid"))) ? 1 : 0));
                break;
            case "json_loadachievement": {
                int aid = intOf(query.get("aid"));
                if (achievements.containsKey(aid))
                    replyJson(ex, achievement(uid, aid));
                else
                    reply(ex, 404, null, "no achievement " + aid);
                break;
            }
            default:
                reply(ex, 404, null, "unknown");
        }
    }

    private void login(HttpExchange ex) throws Exception {
        Map<String, Object> fields = postFields(ex);
        String socialKey = config.get("social_key");
        if (!socialKey.equals(fields.get("api_key"))) {
            reply(ex, 403, null, "wrong api_key");
            return;
        }
        String device = IOUtils.decrypt((String) fields.get("device"), config.get("encrypt_key"));
        String credential = (String) fields.get("__credential");
        int uid;
        String session = token();
        String from;
        synchronized (this) {
            Integer known = null;
            if (credential != null && md5((credential + socialKey).getBytes(StandardCharsets.UTF_8)).equals(fields.get("__sig")))
                known = credentialUids.get(credential);
            from = known != null ? "credential" : "device";
            if (known == null)
                known = deviceUids.get(device);
            if (known == null) {
                known = deviceUids.size() + 1;
                deviceUids.put(device, known);
            }
            uid = known;
            credential = uidCredentials.get(uid);
            if (credential == null) {
                credential = token();
                uidCredentials.put(uid, credential);
                credentialUids.put(credential, uid);
            }
            sessionUids.put(session, uid);
        }
        JSONObject reply = new JSONObject()
                .put("__COMPOSITE__", 2)
                .put("__PAYLOAD__", new JSONArray()
                        .put(new JSONArray().put(0).put(uid).put(session).put("player" + uid))
                        .put(new JSONArray().put(-3).put(credential)))
                .put("__ORIGINAL__", new JSONObject().put("status", 1).put("uid", uid));
        reply(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "login uid " + uid + " by " + from);
    }

    private void socialQuery(HttpExchange ex, String payload) throws Exception {
        JSONObject json = null;
        try {
            json = new JSONObject(payload);
        } catch (Exception e) {
        }
        if (json != null && json.has("api"))
            replyJson(ex, new JSONObject().put("status", 1).put("api", json.get("api")).put("echo", json));
        else
            replyJson(ex, new JSONObject().put("status", 0).put("error", "no api"));
    }

    private synchronized boolean unlock(int uid, int aid) {
        if (!achievements.containsKey(aid))
            return false;
        unlocked.computeIfAbsent(uid, k -> new HashSet<Integer>()).add(aid);
        return true;
    }

    private synchronized JSONObject achievement(int uid, int aid) throws Exception {
        Object[] a = achievements.get(aid);
        Set<Integer> done = unlocked.get(uid);
        return new JSONObject().put("aid", aid).put("title", a[0]).put("desc", a[1]).put("secret", a[2])
                .put("unlock", done != null && done.contains(aid) ? 1 : 0);
    }

    // ---- purchases (iab_server)

    private void purchases(HttpExchange ex, String name, Map<String, String> query) throws Exception {
        if (!name.equals("google_iab_verify")) {
            reply(ex, 404, null, "unknown");
            return;
        }
        JSONObject result = new JSONObject();
        try {
            JSONObject purchase = new JSONObject(IOUtils.decrypt(query.get("x"), config.get("encrypt_key")));
            // the reply names the order, refused or not: the app finds its purchase by it
            JSONObject data = new JSONObject(purchase.getString("data"));
            result.put("orderId", data.optString("orderId"));
            if (!BuildConfig.APPLICATION_ID.equals(purchase.optString("packagename")))
                result.put("status", -1).put("error", "wrong package " + purchase.optString("packagename"));
            else if (!BuildConfig.APPLICATION_ID.equals(data.optString("packageName")))
                result.put("status", -1).put("error", "purchase of package " + data.optString("packageName"));
            else
                result.put("status", 0);
        } catch (Exception e) {
            result = new JSONObject().put("status", -1).put("error", "bad purchase: " + e.getMessage());
        }
        reply(ex, 200, IOUtils.encrypt(result.toString(), config.get("encrypt_key")).getBytes(StandardCharsets.UTF_8),
                result.toString());
    }

    // ---- POTP (potp_port)

    private void acceptPotp() {
        while (true) {
            final Socket s;
            try {
                s = potpSocket.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (clients) {
                clients.add(s);
            }
            System.out.println("server: potp client connected " + s.getRemoteSocketAddress());
            Thread t = new Thread(() -> potpClient(s), "server-potp-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void potpClient(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                Object o = util.loads(frame);
                if (!(o instanceof Vector) || ((Vector<?>) o).isEmpty()) {
                    System.out.println("server: potp " + show(o) + " ignored");
                    continue;
                }
                Vector<?> v = (Vector<?>) o;
                Object cmd = v.get(0);
                Vector<Object> answer = null;
                if (Integer.valueOf(600).equals(cmd)) {
                    answer = new Vector<Object>();
                    answer.add(600);
                    answer.add(1);
                } else if (Integer.valueOf(173).equals(cmd)) {
                    answer = new Vector<Object>(v);
                    answer.set(0, 22);
                }
                System.out.println("server: potp " + show(v) + " -> " + (answer == null ? "nothing" : show(answer)));
                if (answer != null) {
                    byte[] data = util.dumps(answer);
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("server: potp client gone " + s.getRemoteSocketAddress());
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
            synchronized (clients) {
                clients.remove(s);
            }
        }
    }

    // ---- helpers

    private void replyJson(HttpExchange ex, JSONObject json) throws IOException {
        String text = json.toString();
        reply(ex, 200, text.getBytes(StandardCharsets.UTF_8), text);
    }

    private void reply(HttpExchange ex, int code, byte[] body, String note) throws IOException {
        System.out.println("server: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code + " " + note);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null)
            ex.getResponseBody().write(body);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                query.put(URLDecoder.decode(pair, "UTF-8"), "");
            else
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /**
     * The fields of a multipart/form-data body: name -> text, or for a part with a file name its
     * byte count.
     */
    private static Map<String, Object> postFields(HttpExchange ex) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary="))
            return fields;
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int from = headersEnd + 4, to = next - 2; // the part ends with CRLF before the delimiter
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null)
                fields.put(name, to - from);
            else
                fields.put(name, new String(body, from, to - from, StandardCharsets.UTF_8));
            at = next;
        }
        return fields;
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0)
            return null;
        i += key.length() + 4;
        return headers.substring(i, headers.indexOf('"', i));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A size x size PNG of one solid RGB colour. */
    private static byte[] png(int size, int r, int g, int b) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    z.write(r);
                    z.write(g);
                    z.write(b);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        png.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        png.write(t);
        png.write(data);
        long c = crc.getValue();
        png.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** A POTP value for the log: vectors element by element, byte[] as its UTF-8 text. */
    private static String show(Object o) {
        if (o instanceof byte[])
            return "\"" + new String((byte[]) o, StandardCharsets.UTF_8) + "\"";
        if (o instanceof Vector) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (Vector<?>) o)
                sb.append(sb.length() > 1 ? ", " : "").append(show(e));
            return sb.append("]").toString();
        }
        return String.valueOf(o);
    }
}
