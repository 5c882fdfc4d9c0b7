// Minecraft stand-in: a name, an operator level, and the system messages it has been shown, which
// are printed.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;

public class Player implements CommandSource {
    private final String name;
    public int permissionLevel;
    public final List<Component> messages = new ArrayList<>();

    public Player(String name, int permissionLevel) { this.name = name; this.permissionLevel = permissionLevel; }
    public Component getName() { return Component.literal(name); }
    public Component getDisplayName() { return getName(); }
    /** An offline-mode id, made from the name. */
    public UUID getUUID() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public void sendSystemMessage(Component message) {
        messages.add(message);
        System.out.println("[" + name + " sees] " + message);
    }
}
