// Stand-in for the app's upload server, which can't be had here; not part of the app.
// Run: java stubs/UploadServer.java PORT DIR. Stores the "file" part of each multipart POST as
// DIR/<id>.jpg, with ids counting from 1, and answers the id; 400 without a file part.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {
    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Path.of(args[1]));
        AtomicInteger ids = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] file = filePart(body, type.substring(type.indexOf("boundary=") + 9));
            String answer = "No file part";
            int status = 400;
            if (file != null) {
                answer = String.valueOf(ids.incrementAndGet());
                status = 200;
                Files.write(dir.resolve(answer + ".jpg"), file);
            }
            System.out.println(exchange.getRequestURI().getPath() + " ?" + exchange.getRequestURI().getQuery() + " " + body.length + " bytes -> " + status + " " + answer);
            exchange.sendResponseHeaders(status, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
    }

    /** The content of the part named "file": from after its headers to the next boundary. */
    static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1); // a char a byte
        int name = text.indexOf("name=\"file\"");
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return name < 0 || start < 4 || end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }
}
