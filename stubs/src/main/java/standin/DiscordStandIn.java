// Stand-in for Discord's REST API, which can't be reached here: a server on 127.0.0.1 with Discord's
// JSON shapes for the relay's calls. Typed lines make channels, members and messages; bot posts print.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class DiscordStandIn {
    private final String token;
    private final HttpServer http;
    private long lastId = 1000;
    private final JsonObject bot = user("RelayBot", true);
    private final Map<String, String> guilds = new HashMap<>();
    private final Map<String, JsonObject> members = new HashMap<>(), users = new HashMap<>();
    /** Each channel's messages, oldest first. */
    private final Map<String, List<JsonObject>> messages = new HashMap<>();

    public DiscordStandIn(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v10/", this::serve);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        DiscordStandIn discord = new DiscordStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : "standin-bot-token");
        System.out.println("Discord stand-in at http://127.0.0.1:" + discord.port() + "/api/v10, bot token " + discord.token + ". The README lists the lines this takes.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) discord.line(line);
        discord.http.stop(0);
    }

    public int port() { return http.getAddress().getPort(); }

    public synchronized List<JsonObject> messages(String channel) { return List.copyOf(messages.get(channel)); }

    public synchronized void line(String line) {
        String[] word = line.strip().split(" ", 4);
        try {
            switch (word[0]) {
                case "channel" -> { guilds.put(word[1], word[2]); messages.putIfAbsent(word[1], new ArrayList<>()); }
                case "member" -> {
                    String[] rest = word[3].split(" ", 2);
                    JsonObject member = new JsonObject(), person = users.computeIfAbsent(word[2], id -> user(rest[0], false));
                    person.addProperty("id", word[2]);
                    member.add("user", person);
                    member.add("roles", new JsonArray());
                    if (rest.length > 1) for (String role : rest[1].split(",")) member.getAsJsonArray("roles").add(role.strip());
                    members.put(word[1] + "/" + word[2], member);
                }
                case "say" -> add(word[1], users.get(word[2]).deepCopy(), word[3]);
                case "bot" -> add(word[1], user(word[2], true), word[3]);
                default -> throw new IllegalArgumentException("unknown line");
            }
        } catch (RuntimeException e) {
            System.out.println("Could not run '" + line + "': " + e);
        }
    }

    private JsonObject user(String name, boolean isBot) {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(++lastId));
        user.addProperty("username", name.toLowerCase());
        user.addProperty("global_name", isBot ? null : name);
        user.addProperty("bot", isBot);
        return user;
    }

    private JsonObject add(String channel, JsonObject author, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("id", String.valueOf(++lastId));
        message.add("author", author);
        message.addProperty("content", content);
        messages.get(channel).add(message);
        return message;
    }

    /** Paths under /api/v10: users/@me, channels/ID, channels/ID/messages (GET, POST), guilds/ID/members/USER. */
    private synchronized void serve(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = "&" + exchange.getRequestURI().getQuery(), id = path.length > 4 ? path[4] : "";
        boolean allowed = ("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")), channel = path[3].equals("channels") && guilds.containsKey(id);
        // Objects carry only a few fields: a channel here has just id and guild_id, and a message
        // has id, author, content and, once posted, allowed_mentions, where Discord's objects
        // carry many more.
        JsonElement answer = !allowed ? null : path[3].equals("users") ? bot : path[3].equals("guilds") ? members.get(id + "/" + path[path.length - 1])
                : !channel ? null : path.length == 5 ? JsonParser.parseString("{\"id\":\"" + id + "\",\"guild_id\":\"" + guilds.get(id) + "\"}")
                : exchange.getRequestMethod().equals("POST") ? post(id, JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject())
                : new JsonArray();
        if (answer instanceof JsonArray page) {
            // Newest first; with after, the oldest ones past it, as Discord pages forward
            List<JsonObject> all = messages.get(id);
            // Discord takes limit as optional, defaulting to 50 and capping it at 100. Here a
            // messages GET without limit fails to parse, and a larger limit is used as given.
            int limit = Integer.parseInt(query.replaceAll(".*&limit=(\\d+).*", "$1"));
            List<JsonObject> picked = query.contains("&after=") ? all.stream().filter(m -> Long.parseLong(m.get("id").getAsString()) > Long.parseLong(query.replaceAll(".*&after=(\\d+).*", "$1"))).limit(limit).toList()
                    : all.subList(Math.max(0, all.size() - limit), all.size());
            picked.reversed().forEach(page::add);
        }
        String error = !allowed ? "{\"message\":\"401: Unauthorized\",\"code\":0}" : path[3].equals("guilds") ? "{\"message\":\"Unknown Member\",\"code\":10007}" : "{\"message\":\"Unknown Channel\",\"code\":10003}";
        byte[] body = (answer == null ? error : answer.toString()).getBytes(StandardCharsets.UTF_8);
        // Discord also sends rate-limit headers such as X-RateLimit-Remaining. None are set here.
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer != null ? 200 : allowed ? 404 : 401, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject post(String channel, JsonObject body) {
        JsonObject message = add(channel, bot, body.get("content").getAsString());
        message.add("allowed_mentions", body.get("allowed_mentions"));
        System.out.println("[#" + channel + "] RelayBot: " + body.get("content").getAsString() + "   (allowed_mentions " + body.get("allowed_mentions") + ")");
        return message;
    }
}
