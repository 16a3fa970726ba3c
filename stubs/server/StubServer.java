// Stand-in server for the services the app calls and that can't be had here: OpenWeatherMap
// ("weather" and "forecast" by lat/lon), the weather API-key file, the feedback form and the
// wallpaper list with its images. Every answer is computed from the files in the data folder.
// JDK only:  java stubs/server/StubServer.java <port> <data folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubServer {
    private final Path data;

    private StubServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        StubServer stub = new StubServer(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                stub.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("StubServer on http://localhost:" + port + "/ serving " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.equals("/data/2.5/weather") || path.equals("/data/2.5/forecast")) {
            if (!knownKeys().contains(query.get("APPID"))) {
                json(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
                return;
            }
            // Answers with the fixed readings of whichever cities.txt line lies nearest by a flat
            // lat/lon approximation, whereas OpenWeatherMap reports the conditions at the asked
            // place itself.
            String[] city = nearestCity(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            String units = query.getOrDefault("units", "");
            json(exchange, 200, path.endsWith("weather") ? current(city, units) : forecast(city, units));
        } else if (path.equals("/uc")) {
            Path keyFile = data.resolve("apikeys").resolve(query.getOrDefault("id", "") + ".txt");
            if (!Files.isRegularFile(keyFile) || !keyFile.getParent().equals(data.resolve("apikeys"))) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            List<String> lines = lines(keyFile);
            json(exchange, 200, "{\"keys\":" + strings(lines.subList(1, lines.size())) + ",\"timestamp\":" + lines.get(0) + "}");
        } else if (path.matches("/forms/d/[^/]+/formResponse") && exchange.getRequestMethod().equals("POST")
                && lines(data.resolve("forms.txt")).contains(path.split("/")[3])) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String entry = form.get("entry.1032188428") + " | " + form.get("entry.362780299") + " | "
                    + form.get("entry.1810005637") + System.lineSeparator();
            Files.writeString(data.resolve("feedback.txt"), entry, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(exchange, 200, "text/html", "<html><body>Your response has been recorded.</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/wallpapers/[a-z]+\\.json")) {
            wallpaperList(exchange, path.substring("/wallpapers/".length(), path.length() - ".json".length()));
        } else if (path.matches("/wallpapers/[a-z]+/(thumbs/)?[^/]+\\.(png|jpg)")) {
            Path image = data.resolve(path.substring(1));
            if (Files.isRegularFile(image)) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(image));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // Keys that the weather service accepts: those of every key file.
    private List<String> knownKeys() throws IOException {
        List<String> keys = new ArrayList<>();
        File[] files = data.resolve("apikeys").toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            List<String> lines = lines(file.toPath());
            keys.addAll(lines.subList(1, lines.size()));
        }
        return keys;
    }

    // cities.txt: id|name|country|lat|lon|tempK|tempMinK|tempMaxK|pressure|humidity|windSpeed|windDeg|clouds|weatherId|main|description|icon
    private String[] nearestCity(double lat, double lon) throws IOException {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String line : lines(data.resolve("cities.txt"))) {
            String[] city = line.split("\\|", -1);
            double dLat = Math.toRadians(Double.parseDouble(city[3]) - lat);
            double dLon = Math.toRadians(Double.parseDouble(city[4]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = city;
            }
        }
        return nearest;
    }

    // A Kelvin reading in the asked units: metric Celsius, imperial Fahrenheit, none Kelvin.
    private static String temperature(String kelvin, String units) {
        double k = Double.parseDouble(kelvin);
        double value = units.equals("metric") ? k - 273.15 : units.equals("imperial") ? k * 9 / 5 - 459.67 : k;
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String weather(String id, String main, String description, String icon) {
        return "[{\"id\":" + id + ",\"main\":\"" + main + "\",\"description\":\"" + description + "\",\"icon\":\"" + icon + "\"}]";
    }

    private String current(String[] c, String units) {
        long now = System.currentTimeMillis() / 1000;
        // Sunrise and sunset are always 06:00 and 18:00 UTC of the current day for every city: now
        // = 90000 gives 108000 and 151200. OpenWeatherMap gives each place its own times.
        return "{\"coord\":{\"lon\":" + c[4] + ",\"lat\":" + c[3] + "},\"weather\":" + weather(c[13], c[14], c[15], c[16])
                + ",\"base\":\"stations\",\"main\":{\"temp\":" + temperature(c[5], units) + ",\"pressure\":" + c[8]
                + ",\"humidity\":" + c[9] + ",\"temp_min\":" + temperature(c[6], units) + ",\"temp_max\":"
                + temperature(c[7], units) + "},\"wind\":{\"speed\":" + c[10] + ",\"deg\":" + c[11] + "},\"clouds\":{\"all\":"
                + c[12] + "},\"dt\":" + now + ",\"sys\":{\"type\":1,\"id\":1,\"country\":\"" + c[2] + "\",\"sunrise\":"
                + (now - now % 86400 + 6 * 3600) + ",\"sunset\":" + (now - now % 86400 + 18 * 3600) + "},\"id\":" + c[0]
                + ",\"name\":\"" + c[1] + "\",\"cod\":200}";
    }

    // forecast.txt: cityId|hoursAhead|tempK|humidity|weatherId|main|description|icon|rain3h|snow3h
    private String forecast(String[] city, String units) throws IOException {
        // Entries are only the forecast.txt lines for this city, dated from the current 3-hour
        // boundary (now = 25000 gives start 21600, so 3 hours ahead is 32400). Their temp_min and
        // temp_max equal temp and their pressure is the city's, whereas OpenWeatherMap sends its
        // full run of 3-hourly steps with their own values.
        long start = System.currentTimeMillis() / 1000 / 10800 * 10800;
        List<String> entries = new ArrayList<>();
        for (String line : lines(data.resolve("forecast.txt"))) {
            String[] f = line.split("\\|", -1);
            if (!f[0].equals(city[0])) continue;
            String t = temperature(f[2], units);
            entries.add("{\"dt\":" + (start + Long.parseLong(f[1]) * 3600) + ",\"main\":{\"temp\":" + t + ",\"temp_min\":" + t
                    + ",\"temp_max\":" + t + ",\"pressure\":" + city[8] + ",\"humidity\":" + f[3] + "},\"weather\":"
                    + weather(f[4], f[5], f[6], f[7]) + (f[8].isEmpty() ? "" : ",\"rain\":{\"3h\":" + f[8] + "}")
                    + (f[9].isEmpty() ? "" : ",\"snow\":{\"3h\":" + f[9] + "}") + "}");
        }
        return "{\"cod\":\"200\",\"message\":0,\"cnt\":" + entries.size() + ",\"list\":[" + String.join(",", entries)
                + "],\"city\":{\"id\":" + city[0] + ",\"name\":\"" + city[1] + "\",\"coord\":{\"lat\":" + city[3]
                + ",\"lon\":" + city[4] + "},\"country\":\"" + city[2] + "\"}}";
    }

    // The images in wallpapers/<type>/, with their thumbnails from thumbs/ where there is one.
    private void wallpaperList(HttpExchange exchange, String type) throws IOException {
        File[] images = data.resolve("wallpapers").resolve(type).toFile().listFiles(File::isFile);
        if (images == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Arrays.sort(images);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/wallpapers/" + type + "/";
        List<String> items = new ArrayList<>();
        for (File image : images) {
            String name = image.getName();
            String thumb = new File(image.getParentFile(), "thumbs/" + name).isFile() ? base + "thumbs/" + name : base + name;
            items.add("{\"name\":\"" + name + "\",\"url\":\"" + base + name + "\",\"burl\":\"" + base + name + "\",\"turl\":\"" + thumb + "\"}");
        }
        json(exchange, 200, "[" + String.join(",", items) + "]");
    }

    private static List<String> lines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) lines.add(line.trim());
        }
        return lines;
    }

    private static String strings(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String value : values) quoted.add("\"" + value + "\"");
        return "[" + String.join(",", quoted) + "]";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private void json(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }
}
