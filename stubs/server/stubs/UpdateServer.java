// Stand-in for the game's update server (127.0.0.1, port 0): header list, version compare for a package and
// version, download list and web notice switch, in the answer formats GTNetManager reads.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {
    /** The package it knows and that package's latest version. */
    public String pkg = "gts.lib", latest = "1.0";
    /** "0" opens the game's log switch. */
    public String logSwitch = "0";
    /** "$"-separated hosts of the url headers; null: this server three times. */
    public String headers;
    public String downloadList = "$hd/res1.zip$hd/res2.zip";
    /** Page the web notice shows; null: the notice is off. */
    public String noticeUrl;
    /** Paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public UpdateServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }

    /** "127.0.0.1:PORT", the value of the setting "gt.update.host". */
    public String host() { return "127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        requests.add(path);
        String body;
        if (path.equals("/gtanalysis/pirate_host.php")) {
            body = headers != null ? headers : host() + "$" + host() + "$" + host();
        } else if (path.equals("/gtanalysis/qirate_upgrade.php")) {
            if (!pkg.equals(q.get("pkg")) || q.get("ver") == null) body = "-1";
            else if (compare(q.get("ver"), latest) >= 0) body = "none$" + logSwitch;
            else body = latest + "$" + logSwitch;
        } else if (path.equals("/gtanalysis/download_list.php")) {
            body = downloadList;
        } else if (path.equals("/gtanalysis/webview_switch.php")) {
            body = noticeUrl != null ? "$ok$" + noticeUrl : "-1";
        } else if (path.equals("/notice.html")) {
            body = "<html><body>Notice</body></html>";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Compares dotted versions part by part as numbers. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
