package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the image server and the weather service that the app asks over HTTP, neither of
 * which can be had here. The app reaches it as its proxy (http.proxyHost=127.0.0.1 and
 * http.proxyPort), so the host in a request is ignored: a request's path is served from a folder,
 * 404 where there is no such file, and the weather service's path is answered from a data file
 * with a row per PIN code: pin, description, temp, pressure, humidity, temp_min, temp_max, wind
 * speed and cloudiness, separated by tabs.
 *
 * Start: java standin.StandInServer PORT FOLDER WEATHER_FILE
 */
public class StandInServer {

    public static HttpServer start(int port, final File folder, final File weather) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
            int status = 404;
            File file = new File(folder, uri.getPath());
            if (uri.getPath().equals("/data/2.5/weather")) {
                String zip = uri.getQuery().replaceAll(".*zip=([^,&]*).*", "$1");
                String answer = weather(zip, weather);
                if (answer != null) {
                    status = 200;
                    body = answer.getBytes(StandardCharsets.UTF_8);
                } else {
                    body = "{\"cod\":\"404\",\"message\":\"city not found\"}".getBytes(StandardCharsets.UTF_8);
                }
            } else if (file.isFile()) {
                status = 200;
                body = Files.readAllBytes(file.toPath());
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The service's one-line answer for a PIN code, or null when the data file has no row for it. */
    static String weather(String zip, File weather) throws IOException {
        for (String line : Files.readAllLines(weather.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals(zip)) {
                return "{\"coord\":{\"lon\":0,\"lat\":0},\"weather\":[{\"id\":800,\"main\":\"Weather\",\"description\":\""
                        + f[1] + "\",\"icon\":\"01d\"}],\"base\":\"stations\",\"main\":{\"temp\":" + f[2]
                        + ",\"pressure\":" + f[3] + ",\"humidity\":" + f[4] + ",\"temp_min\":" + f[5]
                        + ",\"temp_max\":" + f[6] + "},\"visibility\":6000,\"wind\":{\"speed\":" + f[7]
                        + ",\"deg\":200},\"clouds\":{\"all\":" + f[8] + "},\"dt\":1765900000,\"id\":0,\"name\":\""
                        + zip + "\",\"cod\":200}";
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    }
}
