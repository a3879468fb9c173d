// Stand-in for the direction-finding receiver's web server (the device is not here): serves the
// records file as GET /DOA_value.html on the DOA port (8081), re-read at each request, and a plain
// page on the web port (8080) for the app's web view.
// Run: java stubs/servers/ReceiverServer.java <records-file> [doa-port] [web-port]
// Records, one a line, fields joined by ", " (see Config's _n indices and DOARepository):
// 0 time (ms), 1 peak angle (counter-clockwise), 2 confidence, 3 power, 4 frequency (Hz),
// 5 antenna, 6 latency (ms), 7 station id, 8 latitude, 9 longitude, 10 GPS heading,
// 11 compass heading, 12 heading source, 13-16 reserved, 17-376 the 360 DOA values
// (index = counter-clockwise angle, so the app's bearing is 360 - index of the peak).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ReceiverServer {
    public static void main(String[] args) throws IOException {
        Path records = Path.of(args[0]);
        int doaPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        int webPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        HttpServer doa = HttpServer.create(new InetSocketAddress(doaPort), 0);
        doa.createContext("/DOA_value.html", ex -> {
            try {
                send(ex, 200, Files.readString(records));
            } catch (IOException e) {
                send(ex, 500, "cannot read " + records + ": " + e);
            }
        });
        HttpServer web = HttpServer.create(new InetSocketAddress(webPort), 0);
        web.createContext("/", ex -> {
            long count = Files.isReadable(records)
                    ? Files.readAllLines(records).stream().filter(l -> !l.isBlank()).count() : 0;
            send(ex, 200, "<html><head><title>Receiver stand-in</title></head><body><h1>Receiver stand-in</h1>"
                    + "<p>" + count + " records in " + records.getFileName() + "</p></body></html>");
        });
        doa.start();
        web.start();
        System.out.println("DOA records from " + records + " on port " + doaPort + ", page on port " + webPort);
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
