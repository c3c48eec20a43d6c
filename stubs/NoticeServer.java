// Stand-in for the web app's server: GET /api/app/notices[?after=N], the one call the app makes, served
// from a file of one JSON notice a line. Run: java stubs/NoticeServer.java <port> <notices file> <session cookie>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class NoticeServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/app/notices", x -> {
            String cookie = x.getRequestHeaders().getFirst("Cookie");
            List<String> lines = Files.readAllLines(Path.of(args[1]));
            String q = x.getRequestURI().getQuery();
            int after = q == null ? 0 : Math.min(Integer.parseInt(q.substring(6)), lines.size());
            byte[] out = ("{\"items\":[" + String.join(",", lines.subList(after, lines.size()))
                    + "],\"cursor\":" + lines.size() + "}").getBytes("UTF-8");
            boolean in = cookie != null && ("; " + cookie + ";").contains("; " + args[2] + ";");
            x.sendResponseHeaders(in ? 200 : 401, in ? out.length : -1);
            if (in) x.getResponseBody().write(out);
            x.close();
        });
        server.start();
    }
}
