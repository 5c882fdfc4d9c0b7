/*
 * Bridges server chat with Discord channels. On server start it loads server.json through
 * ConfigStore and builds a Relay. The Relay checks the bot and its channels on a single daemon
 * thread of its own, then polls the chat and command channels with a fixed delay between polls.
 * Discord messages are parsed on that thread and handed to the server thread with server.execute,
 * where they are rendered and sent to players, or run as commands whose captured output is posted
 * back. Game chat and join/leave events are posted by queueing HTTP calls on the same relay
 * thread. The static relay and status fields are shared across these threads, and restart replaces
 * the whole Relay, so each run keeps one fixed set of values.
 */
package com.raldaro.discordrelay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server entry point. It loads server.json and runs the relay, which polls Discord's REST API on a
 * thread of its own; whatever touches the game goes back through the server's task queue.
 */
@Mod("discordrelay")
public final class DiscordRelay {
    public static final Logger LOG = LoggerFactory.getLogger("discordrelay");
    /** Cross-server chat as posted: ***prefix*** name: message, each part escaped, so the prefix holds no bare "*". */
    private static final Pattern CROSS_SERVER = Pattern.compile("\\*\\*\\*((?:\\\\.|[^\\\\*])+)\\*\\*\\* (.+?): (.*)", Pattern.DOTALL);
    /**
     * Set on server start and cleared on stop; restart does nothing but stop the old relay while
     * it is null.
     */
    private static ConfigStore store;
    private static MinecraftServer server;
    /**
     * Event handlers read it once into a local, so a concurrent restart that nulls it can't hit
     * them between the check and the call.
     */
    private static volatile Relay relay;
    /**
     * Written by restart and by the current Relay through its status method, and read from other
     * threads through status().
     */
    private static volatile String status = "";

    /**
     * Network registration goes on the mod bus; the game events go on the NeoForge bus.
     */
    public DiscordRelay(IEventBus modBus) {
        modBus.addListener(RelayNetwork::register);
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> {
            server = event.getServer();
            // Missing or broken files are handled inside ConfigStore, which falls back to defaults
            // instead of throwing.
            store = new ConfigStore(FMLPaths.CONFIGDIR.get().resolve("ADCustom/ADCustom_DiscordRelay").resolve("server.json"), Settings.SERVER);
            // As on the client, a load problem is logged and shown in the screen, and startup goes on
            if (!store.problem().isEmpty()) LOG.error("ADCustom Discord Relay: {}", store.problem());
            restart();
        });
        // The relay is shut down before the store is dropped, so it can't outlive the server that
        // owns it.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> { stop(); RelayNetwork.clear(); store = null; });
        // Runs for every chat line; with no running relay the line simply isn't relayed.
        NeoForge.EVENT_BUS.addListener((ServerChatEvent event) -> { Relay r = relay; if (r != null) r.chat(event.getPlayer(), event.getRawText()); });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> notice("joinFormat", event.getEntity()));
        // The leave notice is posted before the player's network state is forgotten.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> { notice("leaveFormat", event.getEntity()); RelayNetwork.forget(event.getEntity().getUUID()); });
    }

    public static ConfigStore store() { return store; }

    public static String status() { return status; }

    /** Stops the running relay and starts one with the saved values, so a save applies at once. */
    public static synchronized void restart() {
        // restart and stop share the class lock, so two restarts racing can't leave two relays
        // running.
        stop();
        if (store == null) return;
        Map<String, String> values = store.values();
        // A disabled relay stays null, so chat, notices and polling all do nothing until a save
        // enables it.
        if (!Settings.flag(values, "enabled")) { status = "Relay is disabled."; return; }
        status = "Connecting to Discord…";
        relay = new Relay(values);
        // connect runs on the relay's own thread, so restart returns at once and the slow HTTP
        // checks never block the server thread.
        relay.io.execute(relay::connect);
    }

    private static synchronized void stop() {
        // shutdownNow interrupts a running poll and cancels in-flight HTTP requests; any status
        // the old relay reports afterwards is dropped by Relay.status.
        if (relay != null) { relay.io.shutdownNow(); relay.http.shutdownNow(); }
        relay = null;
    }

    /**
     * The format gets the player name and an empty message. post drops the notice while the relay
     * has not finished connecting.
     */
    private static void notice(String format, Player player) {
        Relay r = relay;
        if (r != null && Settings.flag(r.values, "joinLeaveMessages"))
            r.post(r.chat, Settings.format(r.values.get(format), discordText(player.getDisplayName().getString(), 80), ""));
    }

    /** One run of the relay with fixed settings; a save replaces it with a new one. */
    private static final class Relay {
        final Map<String, String> values;
        /**
         * The API base can be replaced with the discordrelay.api system property, read when each
         * Relay is built; the tests point it at a local server.
         */
        final String chat, commands, api = System.getProperty("discordrelay.api", "https://discord.com/api/v10");
        /**
         * Every Discord call, and every use of last, lastCommand and guild, happens on this one
         * thread, so those plain maps and fields need no locking.
         */
        final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().name("Discord relay").daemon().factory());
        final HttpClient http = HttpClient.newHttpClient();
        /** The newest message id handled in each polled channel. */
        final Map<String, String> last = new LinkedHashMap<>();
        /**
         * Discord user id to the time in milliseconds of that user's last counted command request.
         */
        final Map<String, Long> lastCommand = new HashMap<>();
        /**
         * guild stays null until connect succeeds; post checks it, so nothing is sent before the
         * bot and channels are verified.
         */
        String guild, connected;

        Relay(Map<String, String> values) { this.values = values; chat = values.get("chatChannelId"); commands = Settings.commandChannel(values); }

        /** A relay that has been replaced may still be finishing a request; its news is dropped. */
        void status(String text) { if (relay == this) status = text; }

        void connect() {
            try {
                String bot = call("GET", "/users/@me", null).getAsJsonObject().get("username").getAsString();
                String chatGuild = call("GET", "/channels/" + chat, null).getAsJsonObject().get("guild_id").getAsString();
                // When both settings name the same channel, the second lookup is skipped.
                if (!commands.equals(chat) && !chatGuild.equals(call("GET", "/channels/" + commands, null).getAsJsonObject().get("guild_id").getAsString()))
                    throw new IOException("the command channel must be in the same Discord server as the chat channel.");
                // Polling starts after the newest message, so messages sent while the relay was down are not replayed
                for (String channel : new LinkedHashSet<>(List.of(chat, commands))) {
                    JsonArray newest = call("GET", "/channels/" + channel + "/messages?limit=1", null).getAsJsonArray();
                    // An empty channel starts at id "0", so any message that arrives later counts
                    // as newer.
                    last.put(channel, newest.isEmpty() ? "0" : newest.get(0).getAsJsonObject().get("id").getAsString());
                }
                // guild and connected are set before polling is scheduled, because poll and post
                // both rely on them.
                guild = chatGuild;
                connected = "Connected as " + bot + ".";
                status(connected);
                int seconds = Settings.number(values, "pollSeconds");
                // The first poll comes one full delay after connecting, and each later one starts
                // that long after the previous one ends.
                io.scheduleWithFixedDelay(this::poll, seconds, seconds, TimeUnit.SECONDS);
            } catch (Exception error) {
                // After a failed connect nothing is scheduled; the relay idles until the next
                // restart.
                status("Not connected: " + why(error));
            }
        }

        /**
         * The newest id is stored before the batch is handled, so a message that fails is logged
         * once and never retried. A failed request ends this round, and the channels after it wait
         * for the next poll.
         */
        void poll() {
            try {
                for (Map.Entry<String, String> channel : last.entrySet()) {
                    JsonArray messages = call("GET", "/channels/" + channel.getKey() + "/messages?after=" + channel.getValue() + "&limit=100", null).getAsJsonArray();
                    if (messages.isEmpty()) continue;
                    channel.setValue(messages.get(0).getAsJsonObject().get("id").getAsString());
                    // Discord lists the newest first; they are handled oldest first
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        try { handle(channel.getKey(), messages.get(i).getAsJsonObject()); }
                        catch (IOException | RuntimeException error) { LOG.warn("Could not handle a Discord message: {}", why(error)); }
                    }
                }
                // Brings the status back to the connected text after an earlier poll failed.
                status(connected);
            } catch (Exception error) {
                // The next poll tries again
                status("Discord could not be polled: " + why(error));
            }
        }

        /**
         * Routing: a person's prefixed message in the command channel is a command. Anything else
         * outside the chat channel is ignored. In the chat channel, people's messages become
         * Discord chat and bot messages become cross-server chat. A message with webhook_id never
         * counts as a person.
         */
        void handle(String channel, JsonObject message) throws IOException, InterruptedException {
            JsonObject author = message.getAsJsonObject("author");
            boolean bot = author.has("bot") && author.get("bot").getAsBoolean(), person = !bot && !message.has("webhook_id");
            // The prefix needs a following space: with prefix "!mc", "!mc list" runs "list" while
            // "!mclist" does not match.
            String content = message.get("content").getAsString(), prefix = values.get("commandPrefix") + " ";
            if (person && channel.equals(commands) && Settings.flag(values, "commandsEnabled") && content.startsWith(prefix))
                command(author.get("id").getAsString(), content.substring(prefix.length()).strip());
            else if (!channel.equals(chat)) return;
            else if (person && Settings.flag(values, "discordToMinecraft")) fromDiscord(author, content);
            else if (bot && Settings.flag(values, "crossServerChat")) fromServer(content);
        }

        void fromDiscord(JsonObject author, String content) {
            JsonElement globalName = author.get("global_name");
            // global_name is used when present and not JSON null; otherwise the username. Either
            // one is cut to 80.
            String name = Settings.clean(globalName == null || globalName.isJsonNull() ? author.get("username").getAsString() : globalName.getAsString(), 80);
            String text = Settings.clean(content, Settings.number(values, "maximumMessageLength"));
            // Content that is empty after cleaning is not relayed.
            if (text.isEmpty()) return;
            // Rendering and the player list are touched only on the server thread.
            server.execute(() -> {
                MutableComponent rendered = MinecraftChatStyle.render(values.get("discordFormat"), name, text, values.get("messageColour"));
                // Payloads are tried in order: StyledChat first, then Chat, which carries the
                // rendered string and its colour value.
                toPlayers(rendered, new RelayNetwork.StyledChat(name, text, rendered), new RelayNetwork.Chat(name, text, rendered.getString(), ChatFormatting.getByName(values.get("messageColour")).getColor()));
            });
        }

        /** Chat another server posted; this server's own posts carry its own prefix and are skipped. */
        void fromServer(String content) {
            // Example: "***\_Creative\_*** Alex: hello" gives prefix "_Creative_", name "Alex" and
            // text "hello". The lazy name group splits at the first ": ".
            Matcher shape = CROSS_SERVER.matcher(content);
            if (!shape.matches()) return;
            String prefix = Settings.clean(unescape(shape.group(1)), 40);
            // With serverPrefix "[Survival]", a post starting "***[Survival]***" is this server's
            // own echo and is dropped.
            if (prefix.equals(values.get("serverPrefix"))) return;
            String name = Settings.clean(unescape(shape.group(2)), 80), text = Settings.clean(unescape(shape.group(3)), Settings.number(values, "maximumMessageLength"));
            server.execute(() -> {
                MutableComponent rendered = MinecraftChatStyle.renderServer(values.get("crossServerFormat"), prefix, name, text, values.get("messageColour"));
                toPlayers(rendered, new RelayNetwork.ServerChat(prefix, name, text, rendered));
            });
        }

        /** Each player gets the first payload its client has a channel for, else the text as a system message. */
        void toPlayers(MutableComponent rendered, CustomPacketPayload... payloads) {
            // hasChannel is checked per player, so modded and plain clients can be mixed in one
            // broadcast.
            for (ServerPlayer player : server.getPlayerList().getPlayers())
                Arrays.stream(payloads).filter(payload -> player.connection.hasChannel(payload.type())).findFirst()
                        .ifPresentOrElse(payload -> PacketDistributor.sendToPlayer(player, payload), () -> player.sendSystemMessage(rendered));
        }

        /**
         * Runs on the relay thread. A failure in the member lookup propagates to poll's
         * per-message catch, so it is logged and the user gets no reply.
         */
        void command(String user, String line) throws IOException, InterruptedException {
            long now = System.currentTimeMillis();
            // A request inside the cooldown is dropped unanswered; any other starts it again, denied ones too
            if (now - lastCommand.getOrDefault(user, 0L) < Settings.number(values, "commandCooldownSeconds") * 1000L) return;
            lastCommand.put(user, now);
            Set<String> roles = Settings.csv(values.get("commandRoleIds")), roots = Settings.csv(values.get("allowedCommands"));
            // An empty role list denies everyone. Otherwise the member's roles are fetched from
            // the guild on each request, and one match is enough.
            if (roles.isEmpty() || call("GET", "/guilds/" + guild + "/members/" + user, null).getAsJsonObject().getAsJsonArray("roles").asList().stream().noneMatch(role -> roles.contains(role.getAsString()))) {
                post(commands, "You need an allowed role to run commands.");
            } else if (!roots.contains("*") && !roots.contains(line.split(" ")[0])) {
                post(commands, "That command is not allowed from Discord.");
            } else server.execute(() -> {
                List<String> output = new ArrayList<>();
                CommandSource capture = new CommandSource() {
                    @Override public void sendSystemMessage(Component message) { output.add(message.getString()); }
                    @Override public boolean acceptsSuccess() { return true; }
                    @Override public boolean acceptsFailure() { return true; }
                    @Override public boolean shouldInformAdmins() { return false; }
                };
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSource(capture).withPermission(Settings.number(values, "commandPermissionLevel")), line);
                String reply = Settings.escapeDiscord(String.join("\n", output));
                // Discord takes at most 2000 characters
                post(commands, output.isEmpty() ? "The command ran with no output." : reply.length() > 2000 ? reply.substring(0, 1999) + "…" : reply);
            });
        }

        /**
         * Called on the server thread. The cross-server form must match CROSS_SERVER on the other
         * servers: prefix "[Survival]", player Steve and "hi_there" post as "***[Survival]***
         * Steve: hi\_there".
         */
        void chat(ServerPlayer player, String raw) {
            if (!Settings.flag(values, "minecraftToDiscord")) return;
            String name = discordText(player.getDisplayName().getString(), 80), message = discordText(raw, Settings.number(values, "maximumMessageLength"));
            // The account name goes in first: it can't hold braces, while the message may
            post(chat, Settings.flag(values, "crossServerChat") ? "***" + Settings.escapeDiscord(values.get("serverPrefix")) + "*** " + name + ": " + message
                    : Settings.format(values.get("minecraftFormat").replace("{account_name}", discordText(player.getName().getString(), 80)), name, message));
        }

        /** Mentions are never parsed, so relayed text can't ping anyone. */
        void post(String channel, String content) {
            JsonObject body = new JsonObject(), mentions = new JsonObject();
            body.addProperty("content", content);
            mentions.add("parse", new JsonArray());
            body.add("allowed_mentions", mentions);
            // A relay whose thread is already shut down skips posting instead of submitting to a
            // stopped executor.
            if (!io.isShutdown()) io.execute(() -> {
                try { if (guild != null) call("POST", "/channels/" + channel + "/messages", body); }
                catch (Exception error) { LOG.warn("Could not post to Discord: {}", why(error)); }
            });
        }

        JsonElement call(String method, String path, JsonObject body) throws IOException, InterruptedException {
            // Each call waits at most 15 seconds and authenticates with the saved token as "Bot
            // <token>".
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(api + path)).timeout(Duration.ofSeconds(15))
                    .header("Authorization", "Bot " + values.get("botToken")).header("User-Agent", "DiscordBot (discordrelay, 1.0)").header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 401) throw new IOException("Discord rejected the bot token.");
            // Any non-2xx answer fails. The error body's "message" field is used when the body is
            // JSON, otherwise the raw body.
            if (response.statusCode() / 100 != 2) {
                String message = response.body();
                try { message = JsonParser.parseString(message).getAsJsonObject().get("message").getAsString(); } catch (RuntimeException notJson) {}
                // The query is cut from the reported path:
                // "/channels/100/messages?after=5&limit=100" is reported as
                // "/channels/100/messages".
                throw new IOException("Discord answered " + response.statusCode() + " (" + message + ") for " + path.split("\\?")[0] + ".");
            }
            return JsonParser.parseString(response.body());
        }
    }

    /** Game text as Discord shows it: cleaned, cut to max and with its markdown escaped. */
    private static String discordText(String text, int max) { return Settings.escapeDiscord(Settings.clean(text, max)); }

    /**
     * Removes one backslash before \ ` * _ ~ | or >, so "\_Creative\_" becomes "_Creative_".
     */
    private static String unescape(String text) { return text.replaceAll("\\\\([\\\\`*_~|>])", "$1"); }

    /**
     * An exception without a message, as a bare timeout or interrupt may be, is reported by its
     * class name.
     */
    private static String why(Exception error) { return error.getMessage() == null ? "no answer from Discord (" + error.getClass().getSimpleName() + ")" : error.getMessage(); }
}
