// Stand-in for the municipal portal's server and its office directory, which can't be had here.
// Start it with `java stubs/portal/PortalServer.java PORT` from the project's root; tests start it
// in-process with start(0). It serves, from portal.txt beside it, on http://localhost:PORT:
// - POST (body: a base64 JSON request with a "method"), answered as <ICI_WebService_IciRest><info>
//   <response>...</response><status>success|error</status></info></ICI_WebService_IciRest>:
//   "offices" at any path gives the directory as a JSON array of {id, caption, url};
//   at a portal's path, "info" gives {"zglos": flag}, "validate" checks "code" (with "check"
//   "false" it only confirms the office), "setoffice" and "deselectoffice" register and remove
//   "uuid"; a path with no portal answers 404.
// - GET /<portal path>/<page>/...: a plain page.
// Each call it handles is logged on standard output.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {

    private final Map<String, String[]> offices = new LinkedHashMap<>();
    private final Map<String, String[]> portals = new HashMap<>();
    /** The devices registered with each portal, by its path. */
    public final Map<String, Set<String>> devices = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static PortalServer start(int port) throws IOException {
        PortalServer portal = new PortalServer();
        for (String line : Files.readAllLines(Paths.get("stubs/portal/portal.txt"))) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("office")) {
                portal.offices.put(f[3], f);
            } else if (f[0].equals("portal")) {
                portal.portals.put(f[1], f);
            }
        }
        portal.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        portal.server.createContext("/", portal::handle);
        portal.server.start();
        System.out.println("Portal stand-in on http://localhost:" + portal.port());
        return portal;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String[] portal = path.length > 1 ? portals.get(path[1]) : null;
        String[] office = path.length > 1 ? offices.get(path[1]) : null;
        if (exchange.getRequestMethod().equals("GET")) {
            System.out.println("GET " + exchange.getRequestURI());
            if (portal == null || path.length < 3) {
                send(exchange, 404, "text/plain", "Nie ma tu portalu");
            } else {
                send(exchange, 200, "text/html", "<h1>" + office[2] + "</h1><p>" + path[2] + "</p>");
            }
            return;
        }
        String json = new String(Base64.getMimeDecoder().decode(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
        Map<String, String> request = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        while (m.find()) {
            request.put(m.group(1), m.group(2));
        }
        String method = request.get("method");
        System.out.println("POST " + exchange.getRequestURI() + " " + request);
        if ("offices".equals(method)) {
            StringBuilder list = new StringBuilder();
            for (String[] o : offices.values()) {
                list.append(list.length() == 0 ? "[" : ",").append("{\"id\":").append(o[1]).append(",\"caption\":\"")
                        .append(o[2]).append("\",\"url\":\"http://localhost:").append(port()).append("/").append(o[3]).append("\"}");
            }
            answer(exchange, "success", list.append("]").toString());
        } else if (portal == null) {
            send(exchange, 404, "text/plain", "Nie ma tu portalu");
        } else if ("info".equals(method)) {
            answer(exchange, "success", portal[2].isEmpty() ? "{}" : "{\"zglos\":\"" + portal[2] + "\"}");
        } else if ("validate".equals(method) && "false".equals(request.get("check"))) {
            answer(exchange, "success", "Wybrano urząd: " + office[2]);
        } else if ("validate".equals(method)) {
            boolean valid = Set.of(portal[3].split(",")).contains(request.get("code"));
            answer(exchange, valid ? "success" : "error", valid ? "Kod dostępu jest poprawny" : "Nieprawidłowy kod dostępu");
        } else if ("setoffice".equals(method)) {
            devices.computeIfAbsent(path[1], k -> new HashSet<>()).add(request.get("uuid"));
            answer(exchange, "success", "Urządzenie zarejestrowane");
        } else if ("deselectoffice".equals(method)) {
            devices.computeIfAbsent(path[1], k -> new HashSet<>()).remove(request.get("uuid"));
            answer(exchange, "success", "Urządzenie usunięte");
        } else {
            answer(exchange, "error", "Nieznana metoda");
        }
    }

    private static void answer(HttpExchange exchange, String status, String response) throws IOException {
        send(exchange, 200, "text/xml", "<ICI_WebService_IciRest><info><response>"
                + response.replace("&", "&amp;").replace("<", "&lt;")
                + "</response><status>" + status + "</status></info></ICI_WebService_IciRest>");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
