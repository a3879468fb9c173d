// Stand-in for the RDF mapper server (not here): accepts the app's form POST (sendPostRequest:
// id, time, slat, slng, elat, elng, URL-encoded) at any path, answers 200, prints each field set
// and appends it to out-file when given, one line per POST, fields as name=value.
// Run: java stubs/servers/RdfMapperServer.java [port] [out-file]   (port 8082 by default)
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.StringJoiner;

public class RdfMapperServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        Path out = args.length > 1 ? Path.of(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                StringJoiner fields = new StringJoiner(" ");
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) continue;
                    String[] kv = pair.split("=", 2);
                    fields.add(URLDecoder.decode(kv[0], StandardCharsets.UTF_8) + "="
                            + (kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""));
                }
                System.out.println("POST " + ex.getRequestURI().getPath() + ": " + fields);
                if (out != null) {
                    Files.writeString(out, fields + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
            byte[] reply = (post ? "OK" : "POST only").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(post ? 200 : 405, reply.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(reply);
            }
        });
        server.start();
        System.out.println("RDF mapper stand-in on port " + port + (out != null ? ", appending to " + out : ""));
    }
}
