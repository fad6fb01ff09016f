// Stand-in for the shared platform server («Общая площадка»), which can't be had here. It listens on
// 127.0.0.1:8247, MainActivity's one plain-http address, and answers GET /api/config and
// GET /api/requests with config.json and requests.json of the folder given (default stubs/platform);
// anything else gets 404. Run with the JDK alone: java stubs/Platform.java [folder]
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class Platform {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/platform");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8247), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = !"GET".equals(exchange.getRequestMethod()) ? null
                    : path.equals("/api/config") ? "config.json" : path.equals("/api/requests") ? "requests.json" : null;
            byte[] body = name != null ? Files.readAllBytes(folder.resolve(name)) : "Not found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", name != null ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(name != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Platform stand-in on http://127.0.0.1:8247, data from " + folder);
    }
}
