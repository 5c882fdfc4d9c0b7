// Stand-in for the game and NeoForge's loader: builds the mod as NeoForge would, starts the server,
// logs in the operator Dev on a modded client, and runs typed lines, tasks and screen ticks, 20 a second.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.raldaro.discordrelay.DiscordRelay;
import com.raldaro.discordrelay.client.RelayClient;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.*;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.*;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.*;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class GameHost {
    public final MinecraftServer server = new MinecraftServer();
    public final ServerPlayer dev;
    public final Minecraft client;
    private final ModContainer container = new ModContainer();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    public volatile boolean running = true;

    public GameHost() {
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        IEventBus modBus = BusBuilder.builder().build();
        new DiscordRelay(modBus);
        new RelayClient(modBus, container);
        modBus.post(new RegisterPayloadHandlersEvent());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // A modded client has every channel the mod registered
        Set<ResourceLocation> channels = new HashSet<>(PayloadRegistrar.TO_SERVER.keySet());
        channels.addAll(PayloadRegistrar.TO_CLIENT.keySet());
        dev = login("Dev", 4, channels);
        client = new Minecraft(dev);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    public static void main(String[] args) throws InterruptedException {
        GameHost host = new GameHost();
        System.out.println("Game started; Dev is logged in. The README lists the lines this takes.");
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread.ofPlatform().daemon().start(() -> { new BufferedReader(new InputStreamReader(System.in)).lines().forEach(typed::add); typed.add("stop"); });
        // At most one typed line a tick, as a person types them
        while (host.running) {
            // A typed line ends the wait early, so ticks then come sooner than the game's fixed 50
            // milliseconds apart.
            String line = typed.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) host.line(line);
            host.tick();
        }
    }

    /** One game tick: the server's and the client's queued tasks, then the open screen's tick. */
    public void tick() {
        server.runAllTasks();
        client.runAllTasks();
        if (client.screen != null) client.screen.tick();
    }

    public void line(String line) {
        String[] word = line.strip().split(" ", 3);
        try {
            switch (word[0]) {
                case "join" -> login(word[1], word.length > 2 ? Integer.parseInt(word[2]) : 0, Set.of());
                // The game fires the logout event before taking the player out of the list, so a
                // listener there still finds them. Here the player is already gone when the event
                // arrives.
                case "leave" -> { ServerPlayer p = player(word[1]); server.getPlayerList().getPlayers().remove(p); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p)); }
                case "chat" -> chat(player(word[1]), word[2]);
                case "mods" -> client.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, client.screen));
                case "screen" -> { GuiGraphics g = new GuiGraphics(); Objects.requireNonNull(client.screen, "no screen is open").render(g, 0, 0, 0); System.out.print(g); }
                case "click" -> { if (widget(word[1]) instanceof Button button && button.active) button.onPress(); }
                case "type" -> ((EditBox) widget(word[1])).setValue(word.length > 2 ? word[2] : "");
                case "stop" -> stop();
                default -> command(line.substring(line.startsWith("/") ? 1 : 0).strip());
            }
        } catch (RuntimeException e) {
            System.out.println("Could not run '" + line + "': " + e.getMessage());
        }
    }

    /** Dev's command: a client command runs on the client, any other goes to the server. */
    private void command(String command) {
        try {
            if (clientCommands.getRoot().children.stream().anyMatch(c -> c.name.equals(command.split(" ")[0])))
                clientCommands.execute(command, new CommandSourceStack(client.player, dev.permissionLevel, server));
            else server.execute(() -> server.getCommands().performPrefixedCommand(new CommandSourceStack(dev, dev.permissionLevel, server), command));
        } catch (IllegalArgumentException e) {
            dev.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    private ServerPlayer login(String name, int level, Set<ResourceLocation> channels) {
        ServerPlayer player = new ServerPlayer(server, name, level, new ServerGamePacketListenerImpl(channels));
        server.getPlayerList().getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Chat as the server handles it: the event first, then the message to every player. */
    private void chat(ServerPlayer player, String text) {
        NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text));
        // The game skips this broadcast when a listener cancels the chat event. Here the broadcast
        // always happens.
        server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(Component.literal("<" + player.getName().getString() + "> " + text)));
    }

    private ServerPlayer player(String name) { return Objects.requireNonNull(server.getPlayerList().getPlayerByName(name), "no player " + name); }

    private AbstractWidget widget(String number) { return Objects.requireNonNull(client.screen, "no screen is open").children().get(Integer.parseInt(number)); }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        running = false;
    }
}
