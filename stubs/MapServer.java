package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * A stand-in for the map server that part 002 talks to (its own server can't be had). It answers the three
 * requests of MapDownloader from the sample data: the startup reply (XML in windows-1251: app version, a uuid
 * for a client that has none, a news item), the city list list.dat (the jar's /1, plus the city this server
 * has beyond it) and <id>.pmm (int count, int lengths, then one gzip member per segment: city data, fitted tiles,
 * full-scale tiles). The maps it holds that the jar does not are under stubs/ (city 2: d2, s2, 2_0, 2_1; city 5,
 * the one its list adds: d5, s5, 5_0); the others come from data/. Version, news, the added city and a pause to
 * see the progress by are in stubs/server.properties.
 * Start it from the project root: java stubs/MapServer.java [port], then start part 002 with
 * JAVA_OPTS="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>" emulator/start.sh 002
 */
public class MapServer implements HttpHandler {
    public final Properties settings = new Properties();
    private final File data, store;
    private HttpServer http;

    /** root: the project's root directory (holding data/ and stubs/). */
    public MapServer(File root) throws IOException {
        data = new File(root, "data");
        store = new File(root, "stubs");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(store, "server.properties")), "UTF-8")) {
            settings.load(in);
        }
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        // through the proxy settings the request line holds the whole URL; only its path and query matter here
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        byte[] body = null;
        String type = "application/octet-stream";
        try {
            if (path.startsWith("/metro/startup")) {
                body = startup(query == null ? "" : query);
                type = "text/xml; charset=windows-1251";
            } else if (path.equals("/maps/list.dat")) {
                body = cityList();
            } else if (path.matches("/maps/\\d+\\.pmm")) {
                body = map(Integer.parseInt(path.substring(6, path.length() - 4)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(ex.getRequestURI() + " -> " + (body == null ? 404 : body.length + " bytes"));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body == null) {
            ex.close();
            return;
        }
        long delay = Long.parseLong(settings.getProperty("delay", "0"));
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += 256) {
                out.write(body, i, Math.min(256, body.length - i));
                out.flush();
                if (delay > 0) {
                    try { Thread.sleep(delay); } catch (InterruptedException e) { return; }
                }
            }
        }
    }

    /** The startup reply: the current version, the client's uuid (a new one if the query has none), the news. */
    protected byte[] startup(String query) throws IOException {
        String uuid = null;
        for (String p : query.split("&")) {
            if (p.startsWith("uuid=")) uuid = p.substring(5);
        }
        if (uuid == null || uuid.isEmpty()) uuid = UUID.randomUUID().toString().replace("-", "");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<startup>\n");
        x.append("<app cur_app_version=\"").append(esc(settings.getProperty("version", ""))).append("\"/>\n");
        x.append("<uuid>").append(esc(uuid)).append("</uuid>\n");
        String news = settings.getProperty("news.text", "");
        if (!news.isEmpty()) {
            x.append("<news id=\"").append(esc(settings.getProperty("news.id", "1"))).append("\" url=\"")
                    .append(esc(settings.getProperty("news.url", ""))).append("\">").append(esc(news)).append("</news>\n");
        }
        return x.append("</startup>\n").toString().getBytes("windows-1251");
    }

    /** list.dat: the jar's list (/1, where the city 2 that this server holds is flagged 8: downloadable), plus list.added. */
    protected byte[] cityList() throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(new File(data, "1")));
        int n = in.readByte(), tile = in.readShort();
        String[] added = settings.getProperty("list.added", "").trim().split(",");
        int all = added.length == 6 ? n + 1 : n;
        String[] names = new String[all];
        short[] sizes = new short[all * 4];
        for (int i = 0; i < n; i++) names[i] = in.readUTF();
        for (int i = 0; i < n * 4; i++) sizes[i] = in.readShort();
        byte[] flags = new byte[all];
        in.readFully(flags, 0, n);
        in.close();
        if (all > n) {
            names[n] = added[0];
            for (int k = 0; k < 4; k++) sizes[n * 4 + k] = Short.parseShort(added[k + 1].trim());
            flags[n] = Byte.parseByte(added[5].trim());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(all);
        out.writeShort(tile);
        for (int i = 0; i < all; i++) out.writeUTF(names[i]);
        for (int i = 0; i < all * 4; i++) out.writeShort(sizes[i]);
        out.write(flags);
        return b.toByteArray();
    }

    /** <id>.pmm: gzip(d<id>), gzip(s<id>), gzip(<id>_0), gzip(<id>_1)...; null if not held. */
    protected byte[] map(int id) throws IOException {
        File d = find("d" + id);
        if (d == null) return null;
        ByteArrayOutputStream segs = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        int count = 0;
        for (int s = 0; ; s++) {
            File f = s == 0 ? d : find(s == 1 ? "s" + id : id + "_" + (s - 2));
            if (f == null) break;
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(z)) {
                g.write(Files.readAllBytes(f.toPath()));
            }
            h.writeInt(z.size());
            z.writeTo(segs);
            count++;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(count);
        head.writeTo(b);
        segs.writeTo(b);
        return b.toByteArray();
    }

    private File find(String name) {
        File f = new File(store, name);
        if (f.exists()) return f;
        f = new File(data, name);
        return f.exists() ? f : null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        MapServer server = new MapServer(new File(args.length > 1 ? args[1] : "."));
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Map server stand-in on 127.0.0.1:" + port + "; start part 002 with JAVA_OPTS=\"-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + "\"");
    }
}
