// Stand-in for the app's API server (https://api.example in ApiConnector), which can't be had here.
// For a code it answers the descriptor of the files under <folder>/<code>/, each key being the
// file's path relative to that folder and each uri this server's own address for the file, and it
// serves those files. A code with no folder gets a 404 with no body.
// Start: java stubs/ApiServer.java <port> <folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/descriptor/", exchange -> {
            String code = exchange.getRequestURI().getPath().substring("/descriptor/".length());
            Path folder = inside(root, code);
            if (folder == null || !Files.isDirectory(folder)) {
                send(exchange, 404, null);
                return;
            }
            String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + code + "/";
            try (Stream<Path> walk = Files.walk(folder)) {
                String entries = walk.filter(Files::isRegularFile)
                        .map(file -> folder.relativize(file).toString())
                        .map(key -> "{\"uri\":" + quote(files + key) + ",\"key\":" + quote(key) + "}")
                        .collect(Collectors.joining(","));
                send(exchange, 200, ("{\"files\":[" + entries + "]}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", exchange -> {
            Path file = inside(root, exchange.getRequestURI().getPath().substring("/files/".length()));
            if (file == null || !Files.isRegularFile(file)) send(exchange, 404, null);
            else send(exchange, 200, Files.readAllBytes(file));
        });
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + args[0] + " for the codes in " + root);
    }

    /** The path below root, or null when it would leave it. */
    private static Path inside(Path root, String relative) {
        Path path = root.resolve(relative).normalize();
        return path.startsWith(root) && !path.equals(root) ? path : null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
