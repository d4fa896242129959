// Stand-in for the weather server: answers GET /weather?location=&request=&provider= on 127.0.0.1
// with the file <location>_<request>_<provider>.json of its folder, else <location>_<request>.json,
// else 404.
package yo.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class WeatherServer {
    private final HttpServer myServer;

    /** Starts on a free port of 127.0.0.1. */
    public WeatherServer(final File folder) throws IOException {
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        myServer.createContext("/weather", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<String, String>();
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
                }
                String name = query.get("location") + "_" + query.get("request");
                File file = new File(folder, name + "_" + query.get("provider") + ".json");
                if (!file.isFile()) file = new File(folder, name + ".json");
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : ("no weather for " + name).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        myServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + myServer.getAddress().getPort();
    }

    public void stop() {
        myServer.stop(0);
    }
}
