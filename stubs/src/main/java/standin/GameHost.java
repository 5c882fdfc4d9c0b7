// Stand-in for the game and NeoForge's loader (neither can be had here): builds the mod as NeoForge
// would, starts the server, logs in the local operator Dev on a modded client, and runs typed lines,
// queued tasks and the open screen's tick on one game thread, 20 times a second.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.raldaro.discordrelay.DiscordRelay;
import com.raldaro.discordrelay.client.RelayClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class GameHost {
    private static final String LINES = "Lines: join NAME [LEVEL] | leave NAME | chat NAME TEXT | /COMMAND | mods | screen | click N | type N TEXT | stop";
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
        System.out.println("Game started; Dev (operator, modded client) is logged in. " + LINES);
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (Exception ignored) {}
            typed.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // At most one typed line a tick, as a person types them
        while (host.running) {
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
                case "leave" -> { ServerPlayer p = player(word[1]); server.getPlayerList().getPlayers().remove(p); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p)); }
                case "chat" -> chat(player(word[1]), word[2]);
                case "mods" -> client.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, client.screen));
                case "screen" -> { GuiGraphics g = new GuiGraphics(); screen().render(g, 0, 0, 0); System.out.print(g); }
                case "click" -> { if (widget(word[1]) instanceof Button button && button.active) button.onPress(); }
                case "type" -> ((EditBox) widget(word[1])).setValue(line.strip().split(" ", 3).length > 2 ? word[2] : "");
                case "stop" -> stop();
                default -> {
                    if (line.startsWith("/")) command(line.substring(1).strip());
                    else System.out.println(LINES);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Could not run '" + line + "': " + e.getMessage());
        }
    }

    /** Dev's command: a client command runs on the client, any other goes to the server. */
    private void command(String command) {
        try {
            if (clientCommands.getRoot().children.stream().anyMatch(c -> c.name.equals(command.split(" ")[0])))
                clientCommands.execute(command, new CommandSourceStack(client.player, dev.permissionLevel, "Dev", server));
            else server.execute(() -> server.getCommands().performPrefixedCommand(new CommandSourceStack(dev, dev.permissionLevel, "Dev", server), command));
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
        server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(Component.literal("<" + player.getName().getString() + "> " + text)));
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    private Screen screen() {
        if (client.screen == null) throw new IllegalStateException("no screen is open");
        return client.screen;
    }

    private AbstractWidget widget(String number) { return screen().children().get(Integer.parseInt(number)); }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        running = false;
    }
}
