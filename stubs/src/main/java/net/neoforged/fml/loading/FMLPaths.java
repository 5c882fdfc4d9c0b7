// NeoForge stand-in: the game folder is the system property game.dir (default "run"), so runs and
// tests keep their files apart.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() { return Path.of(System.getProperty("game.dir", "run"), "config"); }
}
