// Stand-in for the CHP data server and the CHP callback server, which no machine here has: a
// small HTTP server on this machine's loopback address that serves files of a data folder.
//   GET /content?id=X&streamId=S          -> streams/S
//   GET /CMIS/atom/OpenTextCHP/query?q=.. -> notices/ID.xml, ID the query's ot__ASSET_ID
//   GET /any/path                         -> the file any/path (entries/ID, binaries/ID, ...)
//   POST (a callback)                     -> recorded as callbacks/N.xml, answered 200
// What it doesn't hold is 404. A request without Basic credentials gets a 401 challenge; each
// login it then gets is appended to logins.log. Run: java stubs/chpserver/ChpServer.java PORT DATA
package chpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChpServer
{
    private static final Pattern ASSET_ID = Pattern.compile("ot__ASSET_ID\\s*=\\s*'((?:[^']|'')*)'");

    private final Path       data;
    private final HttpServer server;

    public ChpServer(int port, Path data) throws IOException
    {
        this.data = data.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        new ChpServer(Integer.parseInt(args[0]), Paths.get(args[1])).start();
        System.out.println("CHP stand-in serving " + args[1] + " on port " + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if(auth == null || !auth.startsWith("Basic "))
            {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"CHP\"");
                send(exchange, 401, new byte[0]);
                return;
            }
            String login = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            String user = login.substring(0, login.indexOf(':'));
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            append(data.resolve("logins.log"), user + " " + request + "\n");
            System.out.println("CHP stand-in: " + request + " as " + user);

            if("POST".equals(exchange.getRequestMethod()))
            {
                Path dir = Files.createDirectories(data.resolve("callbacks"));
                Path file = dir.resolve(String.format("%d.xml", dir.toFile().list().length + 1));
                Files.write(file, exchange.getRequestBody().readAllBytes());
                send(exchange, 200, new byte[0]);
                return;
            }

            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            Path file;
            if(path.equals("/content") && query.containsKey("streamId"))
                file = data.resolve("streams").resolve(query.get("streamId"));
            else if(path.endsWith("/query") && query.containsKey("q"))
            {
                Matcher m = ASSET_ID.matcher(query.get("q"));
                file = m.find() ? data.resolve("notices").resolve(m.group(1).replace("''", "'") + ".xml") : null;
            } else
                file = data.resolve(path.substring(1));
            if(file == null || !file.normalize().startsWith(data) || !Files.isRegularFile(file))
                send(exchange, 404, new byte[0]);
            else
                send(exchange, 200, Files.readAllBytes(file));
        } finally
        {
            exchange.close();
        }
    }

    private static Map<String, String> query(String rawQuery)
    {
        Map<String, String> query = new HashMap<String, String>();
        if(rawQuery != null)
        {
            for(String pair : rawQuery.split("&"))
            {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void append(Path file, String line) throws IOException
    {
        Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
