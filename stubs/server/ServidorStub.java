/*
 * ServidorStub: a stand-in for the app's own server (network.NetworkManager talks to it), for local
 * runs and tests. Single-file Java 17 program, JDK only:
 *     java stubs/server/ServidorStub.java [port=8390] [dataDir=stubs/server/data]
 * Listens on 127.0.0.1. Replies are plain text codes ("#200" done, "#201"/"#401"/"#404"/"#501"
 * refused) or data; everything it answers comes from dataDir:
 *   POST /cupon           cupon, token                    always "#401" (coupons are refused)
 *   POST /compra          order_id, purchase_token, token, estado  appended to compras.tsv, "#200"
 *   POST /verificar       order_id, purchase_token        always "#401" (purchase checks are refused)
 *   GET  /formas_pago     formas_pago.json (JSON array of names, e.g. ["paypal"])
 *   POST /sitio/check     folder                          its domain if registered, else "#200"; blank "#501"
 *   POST /sitio/registro  folder, nombre                  registers in sitios.tsv and returns the domain
 *                                                         (a slug of nombre); "#201" if blank or taken
 *   POST /sitio/upload    folder_id, dominio              "#200" and appended to subidas.tsv when dominio
 *                                                         is registered with that folder, else "#404"
 *   GET  /anuncios        ads.json (JSON array of house ads)
 *   GET  /ads/<file>      image dataDir/ads/<file>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServidorStub {

    interface Ruta { Object responder(Map<String, String> p) throws IOException; }

    static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8390;
        data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        Files.createDirectories(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ruta(server, "POST", "/cupon", p -> "#401");
        ruta(server, "POST", "/verificar", p -> "#401");
        ruta(server, "POST", "/compra", p -> {
            anotar("compras.tsv", p.get("order_id"), p.get("purchase_token"), p.get("token"), p.get("estado"));
            return "#200";
        });
        ruta(server, "GET", "/formas_pago", p -> leer("formas_pago.json"));
        ruta(server, "GET", "/anuncios", p -> leer("ads.json"));
        ruta(server, "POST", "/sitio/check", p -> {
            String folder = p.getOrDefault("folder", "").trim();
            if (folder.isEmpty()) return "#501";
            for (String[] s : sitios()) if (s[1].equals(folder)) return s[0];
            return "#200";
        });
        ruta(server, "POST", "/sitio/registro", p -> {
            String folder = p.getOrDefault("folder", "").trim(), dominio = slug(p.getOrDefault("nombre", ""));
            if (folder.isEmpty() || dominio.isEmpty()) return "#201";
            for (String[] s : sitios()) {
                if (s[1].equals(folder)) return s[0];
                if (s[0].equals(dominio)) return "#201";
            }
            anotar("sitios.tsv", dominio, folder, p.get("nombre"));
            return dominio;
        });
        ruta(server, "POST", "/sitio/upload", p -> {
            String folderId = p.getOrDefault("folder_id", ""), dominio = p.getOrDefault("dominio", "");
            for (String[] s : sitios()) {
                if (s[0].equals(dominio) && !folderId.isEmpty() && folderId.equals(folderId(s[1]))) {
                    anotar("subidas.tsv", dominio, folderId);
                    return "#200";
                }
            }
            return "#404";
        });
        ruta(server, "GET", "/ads/", p -> {
            String nombre = p.get("_ruta").substring("/ads/".length());
            Path f = data.resolve("ads").resolve(nombre);
            return nombre.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        });
        server.start();
        System.out.println("ServidorStub on http://127.0.0.1:" + port + "/ data " + data.toAbsolutePath());
    }

    static void ruta(HttpServer server, String metodo, String path, Ruta ruta) {
        server.createContext(path, ex -> {
            String uri = ex.getRequestURI().getPath();
            int status = 200;
            Object res;
            try {
                Map<String, String> p = new HashMap<>();
                for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int i = par.indexOf('=');
                    if (i > 0) p.put(decode(par.substring(0, i)), decode(par.substring(i + 1)));
                }
                p.put("_ruta", uri);
                if (!path.endsWith("/") && !uri.equals(path)) res = null;
                else if (!metodo.equals(ex.getRequestMethod())) { status = 405; res = "#405"; }
                else res = ruta.responder(p);
                if (res == null) { status = 404; res = "#404"; }
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                res = "#500";
            }
            byte[] body = res instanceof byte[] b ? b : res.toString().getBytes(StandardCharsets.UTF_8);
            String tipo = res instanceof byte[] ? URLConnection.guessContentTypeFromName(uri)
                    : res.toString().startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
            ex.getResponseHeaders().set("Content-Type", tipo == null ? "application/octet-stream" : tipo);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            System.out.println(ex.getRequestMethod() + " " + uri + " -> " + status);
        });
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String leer(String archivo) throws IOException {
        Path f = data.resolve(archivo);
        return Files.exists(f) ? Files.readString(f) : "[]";
    }

    // One line per record, tab-separated, time first; tabs and line breaks in values become spaces.
    static void anotar(String archivo, String... valores) throws IOException {
        StringBuilder linea = new StringBuilder(LocalDateTime.now().toString());
        for (String v : valores) linea.append('\t').append(v == null ? "" : v.replaceAll("[\\t\\r\\n]", " "));
        Files.writeString(data.resolve(archivo), linea.append('\n'), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // Registered sites as {dominio, folder url}.
    static List<String[]> sitios() throws IOException {
        List<String[]> lista = new ArrayList<>();
        Path f = data.resolve("sitios.tsv");
        if (Files.exists(f)) {
            for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String[] c = l.split("\t", -1);
                if (c.length >= 3) lista.add(new String[]{c[1], c[2]});
            }
        }
        return lista;
    }

    // Same rule the app uses to get the folder id: the last path segment, without its query.
    static String folderId(String folderUrl) {
        String[] partes = folderUrl.split("/");
        return partes.length == 0 ? "" : partes[partes.length - 1].split("\\?")[0];
    }

    static String slug(String nombre) {
        return Normalizer.normalize(nombre.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
