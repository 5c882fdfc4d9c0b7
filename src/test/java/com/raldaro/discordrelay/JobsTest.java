/*
 * Runs the mod end to end through GameHost, which takes typed lines and clicks and advances game
 * ticks, with DiscordStandIn as the HTTP server the relay reaches through the discordrelay.api
 * property. Each test writes server.json under a temporary game directory, starts the host, waits
 * for DiscordRelay.status, then acts. It asserts on what lands in Discord channels, in players'
 * message lists, in saved files and on the rendered screen. The shared setup puts channels 100 and
 * 200 in one Discord server and 300 in another, and registers Alice (42) and Bob (43), of whom
 * only Alice holds role 7.
 */
package com.raldaro.discordrelay;

import static org.junit.jupiter.api.Assertions.*;

import com.raldaro.discordrelay.client.RelayClient;

import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.*;

/** Each job as a user meets it, through GameHost and Discord's stand-in. */
class JobsTest {
    /**
     * The game directory for one test, passed as the game.dir property so the config files are
     * created inside it (see file).
     */
    @TempDir Path dir;
    DiscordStandIn discord;
    GameHost host;

    @BeforeEach void discord() throws Exception {
        // The relay's token must match the one given here; a different token is answered with 401.
        discord = new DiscordStandIn(0, "standin-bot-token");
        List.of("channel 100 1", "channel 200 1", "channel 300 2", "member 1 42 Alice 7", "member 1 43 Bob 8").forEach(discord::line);
        System.setProperty("game.dir", dir.toString());
        // Must be set before start, because each Relay reads the property when it is built.
        System.setProperty("discordrelay.api", "http://127.0.0.1:" + discord.port() + "/api/v10");
    }

    /**
     * host is assigned in start, which every test calls first.
     */
    @AfterEach void stop() { host.stop(); }

    /** Starts the game with the relay on and these settings (null: no server.json); waits for the status. */
    void start(String settings, String status) throws Exception {
        Files.createDirectories(file(""));
        // The settings text is spliced into the object after chatChannelId, so it starts with a
        // comma; "" leaves only enabled, the token and chat channel 100. With null no file is
        // written and the defaults leave the relay disabled.
        if (settings != null) Files.writeString(file("server.json"), "{\"enabled\":\"true\",\"botToken\":\"standin-bot-token\",\"chatChannelId\":\"100\"" + settings + "}");
        host = new GameHost();
        until(() -> DiscordRelay.status().startsWith(status));
    }

    void until(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds, ticking the host so work queued with
        // server.execute runs; the closing assertion fails if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { host.tick(); Thread.sleep(25); }
        assertTrue(done.getAsBoolean());
    }

    /** Typed lines, 450 ms apart for the server's settings throttle. */
    void act(String... lines) throws InterruptedException {
        for (String line : lines) {
            host.line(line);
            // Nine ticks of 50 ms make the 450 ms gap after each line.
            for (int i = 0; i < 9; i++) { host.tick(); Thread.sleep(50); }
        }
    }

    Path file(String name) { return dir.resolve("config/ADCustom/ADCustom_DiscordRelay/" + name); }
    /**
     * The screen's text is read back from what it draws into GuiGraphics.
     */
    String screen() { GuiGraphics g = new GuiGraphics(); host.client.screen.render(g, 0, 0, 0); return g.toString(); }
    List<String> seen(Player player) { return player.messages.stream().map(Object::toString).toList(); }
    /**
     * A join also fires the join notice and gives the Discord chat a second player to reach.
     */
    Player steve() { host.line("join Steve"); return host.server.getPlayerList().getPlayerByName("Steve"); }

    List<String> posted(String channel) {
        // Only messages by the relay's bot account, relaybot, count; messages the test writes as
        // users or as other bots are left out.
        return discord.messages(channel).stream().filter(m -> m.getAsJsonObject("author").get("username").getAsString().equals("relaybot")).map(m -> m.get("content").getAsString()).toList();
    }

    @Test void clientScreenPagesAndSavesClientJson() throws Exception {
        start(null, "Relay is disabled");
        // Both saves go through the same open screen, which shows the first save also advanced the
        // revision the screen holds.
        act("/discordrelay", "click 2", "click 9", "type 2 <red>{message}", "click 5");
        String saved = Files.readString(file("client.json"));
        assertTrue(saved.contains("\"showDiscordChat\": \"false\"") && saved.contains("\"crossServerFormat\": \"<red>{message}\""));
        assertTrue(screen().contains("Client settings saved."));
        act("type 2 <blue>{message}", "click 5");
        assertTrue(Files.readString(file("client.json")).contains("<blue>{message}"));
    }

    @Test void operatorEditsServerSettingsAndTheTokenStaysOnTheServer() throws Exception {
        start(null, "Relay is disabled");
        List<String> sent = new ArrayList<>();
        var receiver = RelayNetwork.stateReceiver;
        RelayNetwork.stateReceiver = state -> { sent.add(state.json()); receiver.accept(state); };
        // "abc" is not a valid channel id, so validation rejects the save and the reason is shown.
        act("/discordrelay server", "type 4 abc", "click 10");
        assertTrue(screen().contains("Chat channel ID: invalid value."));
        act("click 2", "type 3 standin-bot-token", "type 4 100", "click 10");
        assertTrue(screen().contains("Saved. Changes apply immediately."));
        act("click 10");
        until(() -> DiscordRelay.status().equals("Connected as relaybot."));
        act("click 11");
        assertTrue(screen().contains("Connected as relaybot.") && screen().contains("Token saved. Blank keeps it."));
        assertTrue(Files.readString(file("server.json")).contains("\"botToken\": \"standin-bot-token\""));
        // Every state payload sent to the client is recorded; none may hold the token, though it
        // is saved in server.json.
        assertTrue(sent.size() > 3 && sent.stream().noneMatch(json -> json.contains("standin-bot-token")));
        // Another operator saved meanwhile: this screen's revision is stale
        DiscordRelay.store().save(Map.of("pollSeconds", "3"), DiscordRelay.store().revision(), true);
        // The screen still holds the revision from before the direct save, so ConfigStore.save
        // refuses it.
        act("click 10");
        assertTrue(screen().contains("Refresh and try again."));
    }

    @Test void nonOperatorsGetNoServerSettings() throws Exception {
        start(null, "Relay is disabled");
        host.dev.permissionLevel = 0;
        act("/discordrelay server");
        // At level 0 the server subcommand is refused by the command parser.
        assertEquals("Incorrect argument for command", seen(host.dev).getLast());
        // A request sent anyway, as by a modified client
        List<RelayNetwork.State> got = new ArrayList<>();
        RelayNetwork.stateReceiver = got::add;
        PacketDistributor.sendToServer(new RelayNetwork.Action(7, "read", 0, ""));
        // The reply keeps the request's id 7, carries no values and gives the refusal text.
        until(() -> got.equals(List.of(new RelayNetwork.State(7, false, false, 0, "{}", "Only operators may access server settings."))));
    }

    @Test void clientCommandsAndModsListOpenTheScreens() throws Exception {
        start(null, "Relay is disabled");
        for (String line : List.of("/discordrelay", "/discordrelay config", "/discordrelay config client", "mods")) {
            // Clearing the screen first makes each line open it again on its own.
            host.client.setScreen(null);
            act(line);
            assertTrue(screen().contains("Personal chat settings."), line);
        }
        act("/discordrelay server");
        assertTrue(screen().contains("Relay is disabled."));
    }

    @Test void minecraftChatReachesDiscordEscapedWithoutMentions() throws Exception {
        // crossServerChat is off, so minecraftFormat is used, and {account_name} is filled before
        // the other placeholders.
        start(",\"crossServerChat\":\"false\",\"minecraftFormat\":\"{name} ({account_name}): {message}\"", "Connected");
        steve();
        host.line("chat Steve hi *there* @everyone {name}");
        // Markdown is escaped, @everyone stays as text with no mentions parsed, and the typed
        // "{name}" is not expanded.
        until(() -> posted("100").contains("Steve (Steve): hi \\*there\\* @everyone {name}"));
        assertEquals("{\"parse\":[]}", discord.messages("100").getLast().get("allowed_mentions").toString());
    }

    @Test void discordChatReachesModdedAndPlainPlayersButNotOldMessages() throws Exception {
        // Said before the relay starts, so connect records it as the starting point and it is
        // never relayed.
        discord.line("say 100 42 sent while the relay was down");
        start("", "Connected");
        Player steve = steve();
        discord.line("say 100 42 hi <bold>{name}");
        // Tags and placeholders typed on Discord reach players literally.
        String shown = "{dark_aqua}[Discord] {yellow}Alice: {white}hi <bold>{name}";
        until(() -> seen(steve).contains(shown) && seen(host.dev).contains(shown));
        assertFalse(seen(host.dev).toString().contains("down"));
    }

    @Test void clientDisplayOptions() throws Exception {
        start("", "Connected");
        Player steve = steve();
        // Only the host's client hides Discord chat; Steve still gets the message, which is how
        // the test knows it arrived.
        RelayClient.settings.save(Map.of("showDiscordChat", "false"), 0, false);
        discord.line("say 100 42 hidden");
        until(() -> seen(steve).toString().contains("hidden"));
        assertFalse(seen(host.dev).toString().contains("hidden"));
        // The revision is 1 because the save above advanced it from 0.
        RelayClient.settings.save(Map.of("useServerStyle", "false", "discordFormat", "{name}> <red>{message}", "messageColour", "gold", "playSound", "true"), 1, false);
        discord.line("say 100 42 mine");
        until(() -> seen(host.dev).contains("{gold}Alice> {red}mine"));
        assertEquals(1, host.client.getSoundManager().played.size());
    }

    @Test void joinAndLeaveNotices() throws Exception {
        start(",\"joinLeaveMessages\":\"true\"", "Connected");
        steve();
        host.line("leave Steve");
        // Dev's notice comes first, then Steve's join and leave, in that order.
        until(() -> posted("100").equals(List.of("***[Connected]** Dev*", "***[Connected]** Steve*", "***[Disconnected]** Steve*")));
    }

    @Test void statusTellsWhatWentWrong() throws Exception {
        // Channel 300 sits in another Discord server, so connect fails on the guild check.
        start(",\"commandChannelId\":\"300\"", "Not connected: the command channel must be in the same Discord server");
        // Revision 0 still matches, since the startup load does not advance it; the wrong token
        // then draws a 401.
        DiscordRelay.store().save(Map.of("enabled", "true", "botToken", "wrong-token-1", "chatChannelId", "100"), 0, true);
        DiscordRelay.restart();
        until(() -> DiscordRelay.status().equals("Not connected: Discord rejected the bot token."));
    }

    @Test void discordCommandsNeedRoleRootLevelAndCooldown() throws Exception {
        start(",\"commandsEnabled\":\"true\",\"commandChannelId\":\"200\",\"commandRoleIds\":\"7\",\"allowedCommands\":\"list,say\",\"commandPermissionLevel\":\"1\",\"commandCooldownSeconds\":\"1\"", "Connected");
        // Alice has role 7 and Bob not; Alice's second request is inside her cooldown; the chat channel runs nothing
        List.of("say 100 42 !mc list", "say 200 42 !mc list", "say 200 43 !mc list", "say 200 42 !mc list").forEach(discord::line);
        // Two replies are expected: Alice's first list output and Bob's refusal. Alice's second
        // request falls inside the cooldown, and the chat-channel line runs nothing.
        until(() -> posted("200").size() == 2);
        assertEquals(Set.of("There are 1 of a max of 20 players online: Dev", "You need an allowed role to run commands."), Set.copyOf(posted("200")));
        assertTrue(seen(host.dev).contains("{dark_aqua}[Discord] {yellow}Alice: {white}!mc list"));
        for (String[] command : new String[][] {{"op Dev", "That command is not allowed from Discord."}, {"say hi", "Unknown or incomplete command"}}) {
            // Waits out the 1-second cooldown, so each following request is counted.
            Thread.sleep(1000);
            discord.line("say 200 42 !mc " + command[0]);
            // "say" passes the root check, but the game itself refuses it at permission level 1.
            until(() -> posted("200").getLast().equals(command[1]));
        }
    }

    @Test void crossServerChatBothWays() throws Exception {
        start(",\"serverPrefix\":\"[Survival]\"", "Connected");
        Player steve = steve();
        host.line("chat Steve hi_there");
        // Twin posts with this server's own prefix, so its message is the echo that must not reach
        // players.
        discord.line("bot 100 Twin ***[Survival]*** Ghost: echo");
        discord.line("bot 100 Other ***\\_Creative\\_*** Alex: hello");
        String shown = "{dark_aqua}_Creative_ {yellow}Alex: {white}hello";
        // Steve's "hi_there" leaves escaped, and the escaped prefix "\_Creative\_" arrives
        // unescaped.
        until(() -> posted("100").contains("***[Survival]*** Steve: hi\\_there") && seen(steve).contains(shown) && seen(host.dev).contains(shown));
        assertFalse(seen(steve).toString().contains("echo"));
        RelayClient.settings.save(Map.of("useServerStyle", "false", "crossServerFormat", "{server}|{name}|{message}"), 0, false);
        discord.line("bot 100 Other ***C*** Alex: again");
        until(() -> seen(host.dev).contains("{white}C|Alex|again"));
        RelayClient.settings.save(Map.of("showCrossServerChat", "false"), 1, false);
        discord.line("bot 100 Other ***C*** Alex: hidden");
        // The client hides cross-server chat only for the host's player; Steve's copy shows the
        // message arrived.
        until(() -> seen(steve).toString().contains("hidden"));
        assertFalse(seen(host.dev).toString().contains("hidden"));
    }
}
