import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the catalogue server of the more-games screen (desktop Java, not part of the
 * game). It serves the files of a folder, stubs/catalogue by default, under
 * http://localhost:PORT/moregames/ (port 8642 by default, the screen's setting 28): catalogue.txt
 * (the catalogue, in the form of gs_moregames.bin, a section per language), LANG/ID.txt (a
 * description) and ID.png (an item image). Each request is printed.
 *
 * Run from the project's folder: java stubs/CatalogueServer.java [folder] [port]
 */
public final class CatalogueServer {

    public static void main(String[] args) throws IOException {
        final File folder = new File(args.length > 0 ? args[0] : "stubs/catalogue");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/moregames/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/moregames/".length());
                File file = new File(folder, name);
                System.out.println(exchange.getRequestURI());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                }
                exchange.close();
            }
        });
        server.start();
        System.out.println("Catalogue server on http://localhost:" + port + "/moregames/");
    }
}
