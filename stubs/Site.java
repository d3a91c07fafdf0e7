// Stand-in for the shop site that the app talks to (it replaces the real WordPress/WooCommerce site
// with its wooapp REST routes, which can't be had here). Run it with `java stubs/Site.java` from
// the project's root; it listens at the address that website_url (src/main/res/values/strings.xml)
// names:
//   GET  /wp-json/wooapp/v1/user_app_config   -> stubs/config.json (application/json), edit it freely
//   POST /wp-json/wooapp/v1/update_fcm_token/ -> the form fields, one line a post, appended to stubs/tokens.log
//   any other GET                             -> the file under stubs/site/ (index.html for a folder)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Site {
    static final Path STUBS = Path.of("stubs");
    static final String ROUTES = "/wp-json/wooapp/v1/";

    public static void main(String[] args) throws IOException {
        String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
        Matcher m = Pattern.compile("name=\"website_url\">([^<]+)<").matcher(strings);
        if (!m.find()) throw new IllegalStateException("website_url not found in strings.xml");
        URI site = URI.create(m.group(1).trim());
        HttpServer server = HttpServer.create(new InetSocketAddress(site.getHost(), site.getPort()), 0);
        server.createContext("/", Site::handle);
        server.start();
        System.out.println("stand-in site at " + site + " (config: stubs/config.json, token posts: stubs/tokens.log)");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("GET") && path.equals(ROUTES + "user_app_config")) {
            send(ex, 200, "application/json", Files.readAllBytes(STUBS.resolve("config.json")));
        } else if (method.equals("POST") && path.equals(ROUTES + "update_fcm_token/")) {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = Instant.now() + " " + URLDecoder.decode(form.replace("&", " "), StandardCharsets.UTF_8) + "\n";
            Files.writeString(STUBS.resolve("tokens.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.print("token post: " + line);
            send(ex, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
        } else {
            Path root = STUBS.resolve("site").toAbsolutePath().normalize();
            Path file = root.resolve(path.substring(1)).normalize();
            if (Files.isDirectory(file)) file = file.resolve("index.html");
            if (method.equals("GET") && file.startsWith(root) && Files.isRegularFile(file)) {
                send(ex, 200, Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                send(ex, 404, "application/json",
                        "{\"code\":\"rest_no_route\",\"message\":\"No route was found\"}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
