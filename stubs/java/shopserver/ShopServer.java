/*
 * Stand-in for the shop's server, which can't be had here. A small HTTP server on localhost
 * that speaks the MIDlet's protocol from its own side, with the project's crypto classes:
 * GET /sms is the SMS gateway; POSTs carry activation (01 03), resynch (01 06) and encrypted
 * requests (01 01), answered in encrypted chunks. Its songs, program version and notices come
 * from a data file (ShopData). Billing answers unpaid unless test code sets paid; registration
 * codes, a sign-in service, are always refused. The sessions of the activated phones are kept
 * in a file, written whenever one changes and read at start, so that they outlive a restart.
 *
 * Start: java shopserver.ShopServer <port> <data file> <sessions file>
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.CtrCipher;
import unnamed.KeyedByteExpander;
import unnamed.MacKey;
import unnamed.MessageAuthenticator;
import unnamed.Sha1Digest;
import unnamed.UrlCodec;

public final class ShopServer {
    /** Bytes a second of the clips; the audio stand-in plays them at this rate. */
    public static final int CLIP_BYTE_RATE = javax.microedition.media.Manager.BYTES_PER_SECOND;
    private static final int CLIP_SECONDS = 30;
    private static final byte[] ERROR = {1, 2, 3};

    /** Billing: purchases fail unless test code sets this. */
    public volatile boolean paid;
    /** The commands of every request, in order, for tests to read. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private final Path dataFile;
    private final Path sessionsFile;
    private long dataStamp = -1;
    private ShopData data;
    private final Map<String, byte[]> smsSecrets = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, String> rights = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private static final class Session {
        final byte[] salt;
        byte[] macKey, encKey, resyncKey, resyncSalt;
        int counter;

        Session(byte[] salt, byte[] keys) {
            this.salt = salt;
            setKeys(keys);
        }

        void setKeys(byte[] keys) {
            macKey = Arrays.copyOfRange(keys, 0, 16);
            encKey = Arrays.copyOfRange(keys, 16, 32);
            resyncKey = Arrays.copyOfRange(keys, 32, 48);
            resyncSalt = Arrays.copyOfRange(keys, 48, 64);
            counter = 0;
        }
    }

    public ShopServer(int port, Path dataFile, Path sessionsFile) throws IOException {
        this.dataFile = dataFile;
        this.sessionsFile = sessionsFile;
        if (Files.exists(sessionsFile)) {
            for (String line : Files.readAllLines(sessionsFile, StandardCharsets.ISO_8859_1)) {
                String[] f = line.split(" ");
                Session s = new Session(unhex(f[0]), unhex(f[1]));
                s.counter = Integer.parseInt(f[2]);
                sessions.put(f[0], s);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = new ShopServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        server.start();
        System.out.println("Shop stand-in listening on port " + args[0]);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            synchronized (this) {
                reload();
                if (ex.getRequestURI().getPath().equals("/sms")) {
                    answer = sms(ex.getRequestURI().getRawQuery());
                } else {
                    answer = post(readAll(ex.getRequestBody()));
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            answer = ERROR;
        }
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private void reload() throws IOException {
        long stamp = Files.getLastModifiedTime(dataFile).toMillis() ^ Files.size(dataFile);
        if (stamp != dataStamp) {
            data = ShopData.read(dataFile);
            dataStamp = stamp;
        }
    }

    /** The SMS gateway keeps each activation message's secret under sha1(password). */
    private byte[] sms(String query) throws IOException {
        byte[] msg = UrlCodec.decode(query.substring(query.indexOf('=') + 1)).getBytes(StandardCharsets.ISO_8859_1);
        if (msg.length != 38 || msg[0] != 1 || msg[1] != 4) {
            return ERROR;
        }
        smsSecrets.put(hex(Arrays.copyOfRange(msg, 2, 22)), Arrays.copyOfRange(msg, 22, 38));
        return "OK".getBytes(StandardCharsets.ISO_8859_1);
    }

    private byte[] post(byte[] msg) throws IOException {
        if (msg.length < 2 || msg[0] != 1) {
            return ERROR;
        }
        switch (msg[1]) {
            case 3: return activate(msg);
            case 6: return resynch(msg);
            case 1: return request(msg);
            default: return ERROR;
        }
    }

    /** 01 03 sha1(secret) password: finds the SMS by sha1(password) and checks the secret in it. */
    private byte[] activate(byte[] msg) throws IOException {
        byte[] password = Arrays.copyOfRange(msg, 22, 38);
        byte[] secret = smsSecrets.remove(hex(sha1(password)));
        if (msg.length != 38 || secret == null) {
            return ERROR;
        }
        new CtrCipher(password, new byte[16]).process(secret, 0, 16);
        if (!Arrays.equals(sha1(secret), Arrays.copyOfRange(msg, 2, 22))) {
            return ERROR;
        }
        byte[] salt = randomBytes(8);
        byte[] seed = randomBytes(32);
        Session s = new Session(salt, derive("activation", secret, seed));
        sessions.put(hex(salt), s);
        saveSessions();
        byte[] mac = hmac(s.macKey, new byte[] {2, 0, 0, 0, 1, 5}, salt, seed);
        byte[] answer = concat(new byte[] {1, 5}, salt, seed, mac);
        byte[] oneBlock = new byte[16];
        oneBlock[11] = 1;
        new CtrCipher(password, oneBlock).process(answer, 10, 52);
        return answer;
    }

    /** 01 06 salt resyncSalt mac: new keys from a fresh seed, and the counter back to 0. */
    private byte[] resynch(byte[] msg) throws IOException {
        Session s = msg.length == 46 ? sessions.get(hex(Arrays.copyOfRange(msg, 2, 10))) : null;
        if (s == null || !Arrays.equals(hmac(s.resyncKey, new byte[] {1}, Arrays.copyOf(msg, 26)),
                Arrays.copyOfRange(msg, 26, 46))) {
            return ERROR;
        }
        byte[] head = concat(new byte[] {1, 7}, s.salt, randomBytes(32));
        byte[] answer = concat(head, hmac(s.resyncKey, new byte[] {2}, head));
        s.setKeys(derive("resynch", s.resyncKey, s.resyncSalt, Arrays.copyOfRange(head, 10, 42)));
        saveSessions();
        return answer;
    }

    /** 01 01 salt length 03 then the request and its MAC under the next counter of the salt. */
    private byte[] request(byte[] msg) throws IOException {
        Session s = msg.length >= 35 ? sessions.get(hex(Arrays.copyOfRange(msg, 2, 10))) : null;
        int length = msg.length - 35;
        if (s == null || msg[14] != 3) {
            return ERROR;
        }
        // A counter the client spent on a request that never arrived is passed over.
        for (int c = s.counter + 1; c <= s.counter + 8; c++) {
            byte[] plain = Arrays.copyOfRange(msg, 15, msg.length);
            new CtrCipher(s.encKey, iv(1, s.salt, c)).process(plain, 0, plain.length);
            byte[] text = Arrays.copyOf(plain, length);
            byte[] mac = hmac(s.macKey, new byte[] {1, (byte) (c >> 16), (byte) (c >> 8), (byte) c, 1, 1},
                    s.salt, new byte[] {0, 0, 0, 0, 3}, text);
            if (Arrays.equals(mac, Arrays.copyOfRange(plain, length, length + 20))) {
                s.counter = c;
                saveSessions();
                return chunks(s, answer(s, new String(text, StandardCharsets.ISO_8859_1)));
            }
        }
        return ERROR;
    }

    /** A line a session: its salt, its 64 key bytes in hex, its counter. */
    private void saveSessions() throws IOException {
        List<String> lines = new ArrayList<>();
        for (Session s : sessions.values()) {
            lines.add(hex(s.salt) + " " + hex(concat(s.macKey, s.encKey, s.resyncKey, s.resyncSalt)) + " " + s.counter);
        }
        Files.write(sessionsFile, lines, StandardCharsets.ISO_8859_1);
    }

    /** The answer in encrypted chunks, each with its MAC, the last one marked. */
    private static byte[] chunks(Session s, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = concat(new byte[] {1, 1}, s.salt);
        out.write(header, 0, header.length);
        CtrCipher cipher = new CtrCipher(s.encKey, iv(2, s.salt, s.counter));
        byte[] stream = {2, (byte) (s.counter >> 16), (byte) (s.counter >> 8), (byte) s.counter};
        int pos = 0;
        for (int chunk = 0; chunk == 0 || pos < body.length; chunk++) {
            int n = Math.min(2028, body.length - pos);
            byte mode = (byte) (pos + n == body.length ? 3 : 1);
            byte[] data = Arrays.copyOfRange(body, pos, pos + n);
            byte[] block = concat(data, hmac(s.macKey, stream, header, int4(chunk), new byte[] {mode}, data));
            cipher.process(block, 0, block.length);
            byte[] head = concat(int4(n), new byte[] {mode});
            out.write(head, 0, head.length);
            out.write(block, 0, block.length);
            pos += n;
        }
        return out.toByteArray();
    }

    /** A command line, then its key=value lines. */
    private static List<Map<String, String>> parse(String request) {
        List<Map<String, String>> commands = new ArrayList<>();
        for (String line : request.split("\r\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                Map<String, String> c = new HashMap<>();
                c.put("", line);
                commands.add(c);
            } else if (!commands.isEmpty()) {
                commands.get(commands.size() - 1).put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return commands;
    }

    private byte[] answer(Session session, String request) throws IOException {
        Answer a = new Answer();
        List<Map<String, String>> commands = parse(request);
        boolean updateCheck = request.contains("catinfo\r\n");
        for (Map<String, String> c : commands) {
            String name = c.get("");
            this.commands.add(name);
            switch (name) {
                case "midpinfo":
                    // The program check goes with the update check (catinfo); a catalog fetch only
                    // hears of a newer program.
                    if (newer(data.programVersion, c.get("version"))) {
                        a.line("newprogram").param("url", data.programUrl);
                    } else if (updateCheck) {
                        a.line("noprogram");
                    }
                    break;
                case "qcat":
                    if ("1".equals(c.get("catid"))) {
                        a.line("cat").param("catid", "1").body(CatalogBuilder.build(data.phoneSongs(), data.serial, true));
                    } else {
                        a.line("errcat").param("message", UrlCodec.encode("No catalog " + c.get("catid")));
                    }
                    break;
                case "catinfo":
                    a.line(String.valueOf(data.serial).equals(c.get("serialnumber")) ? "nocat" : "newcat");
                    break;
                case "qclip":
                    ShopData.Song song = data.song(Long.parseLong(c.get("songid")));
                    if (song == null) {
                        a.line("errclip").param("message", UrlCodec.encode("No song " + c.get("songid")));
                    } else {
                        a.line("clip").body(clip(song, Integer.parseInt(c.get("length"))));
                    }
                    break;
                case "qomabuy":
                case "qpcbuy":
                    buy(a, name.equals("qomabuy"), Long.parseLong(c.get("songid")));
                    break;
                case "qomarights":
                    a.line("omarights");
                    for (Map.Entry<Long, String> r : rights.entrySet()) {
                        a.param("right", r.getKey() + " " + r.getValue());
                    }
                    break;
                case "qregstr":
                    a.line("regstr").param("regstr", UrlCodec.encode("This phone's shop code: " + hex(session.salt)));
                    break;
                case "qact":
                    a.line("erract");
                    break;
                case "qsearch":
                    List<ShopData.Song> found = search(c.get("filter"));
                    if (found.isEmpty()) {
                        a.line("errsearch");
                    } else {
                        a.line("search").param("catid", "2").body(CatalogBuilder.build(found, data.serial, false));
                    }
                    break;
                default:
                    break;
            }
        }
        notices(a);
        return a.out.toByteArray();
    }

    private void buy(Answer a, boolean oma, long songId) {
        if (!paid || data.song(songId) == null) {
            a.line(oma ? "noomabuy" : "pcnobuy");
            return;
        }
        String url = oma ? "http://localhost:" + http.getAddress().getPort() + "/song/" + songId + ".3gp" : "pconly";
        rights.put(songId, url);
        if (oma) {
            a.line("omabuy").param("url", url);
        } else {
            a.line("pcbuy");
        }
    }

    /** The notices of the data file, each sent once. */
    private void notices(Answer a) throws IOException {
        if (data.notices.containsKey("usermessage") || data.notices.containsKey("disabled")) {
            a.line("messages");
            for (String key : new String[] {"usermessage", "disabled"}) {
                if (data.notices.containsKey(key)) {
                    a.param(key, UrlCodec.encode(data.notices.get(key)));
                }
            }
        }
        if (!data.properties.isEmpty()) {
            a.line("properties");
            for (Map.Entry<String, String> p : data.properties.entrySet()) {
                a.param(p.getKey(), UrlCodec.encode(p.getValue()));
            }
        }
        if ("true".equals(data.notices.get("reauthenticate"))) {
            a.line("doreauthenticate");
        }
        data.notices.clear();
        data.properties.clear();
    }

    /** Songs whose fields equal every text term of the filter: g genre, a artist, l album, t title. */
    private List<ShopData.Song> search(String filter) throws IOException {
        String[] tokens = filter == null ? new String[0] : filter.trim().split(" ");
        Map<String, String> terms = new HashMap<>();
        for (int i = 0; i + 1 < tokens.length; i++) {
            if (tokens[i].length() == 1 && "galt".contains(tokens[i])) {
                terms.put(tokens[i], UrlCodec.decode(tokens[++i]));
            }
        }
        List<ShopData.Song> found = new ArrayList<>();
        for (ShopData.Song s : terms.isEmpty() ? Collections.<ShopData.Song>emptyList() : data.songs) {
            if (matches(terms.get("g"), s.genre) && matches(terms.get("a"), s.artist)
                    && matches(terms.get("l"), s.album) && matches(terms.get("t"), s.title)) {
                found.add(s);
            }
        }
        return found;
    }

    private static boolean matches(String term, String field) {
        return term == null || term.equalsIgnoreCase(field);
    }

    /** A tone for the song, CLIP_SECONDS long, cut to the length asked for. */
    private static byte[] clip(ShopData.Song song, int maxLength) {
        byte[] clip = new byte[Math.min(CLIP_SECONDS * CLIP_BYTE_RATE, maxLength)];
        double step = 2 * Math.PI * (200 + song.id % 400) / CLIP_BYTE_RATE;
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (128 + 100 * Math.sin(step * i));
        }
        return clip;
    }

    private static boolean newer(String server, String client) {
        String[] a = server.split("\\.");
        String[] b = client == null ? new String[0] : client.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** Answer lines in ISO-8859-1; a body follows its size line at once. */
    private static final class Answer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Answer line(String text) {
            byte[] b = (text + "\n").getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
            return this;
        }

        Answer param(String key, String value) {
            return line(key + "=" + value);
        }

        Answer body(byte[] data) {
            param("size", String.valueOf(data.length));
            out.write(data, 0, data.length);
            return line("");
        }
    }

    private static byte[] derive(String label, byte[]... parts) {
        KeyedByteExpander expander = new KeyedByteExpander(label);
        for (byte[] p : parts) {
            expander.update(p);
        }
        return expander.generate(64);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        MessageAuthenticator mac = new MessageAuthenticator(new Sha1Digest());
        mac.init(new MacKey(key));
        for (byte[] p : parts) {
            mac.update(p, 0, p.length);
        }
        byte[] out = new byte[20];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] sha1(byte[] data) {
        Sha1Digest d = new Sha1Digest();
        d.writeBytes(data, 0, data.length);
        byte[] out = new byte[20];
        d.readBytes(out, 0);
        return out;
    }

    private static byte[] iv(int type, byte[] salt, int counter) {
        return concat(new byte[] {(byte) type}, salt,
                new byte[] {(byte) (counter >> 16), (byte) (counter >> 8), (byte) counter, 0, 0, 0, 0});
    }

    private static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
