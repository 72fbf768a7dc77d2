// The stand-in host's part: places the given blocks, loads the plug-in, enables it, runs ticks, disables it.
// Usage: <server folder> <ticks> [world,x,y,z,MATERIAL ...]
package standin;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

public final class Example {
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        for (int i = 2; i < args.length; i++) {
            String[] block = args[i].split(",");
            server.createWorld(block[0]).setType(Integer.parseInt(block[1]), Integer.parseInt(block[2]),
                    Integer.parseInt(block[3]), Material.matchMaterial(block[4]));
        }
        JavaPlugin plugin = server.loadPlugin(new File(args[0]));
        plugin.onEnable();
        server.tick(Integer.parseInt(args[1]));
        plugin.onDisable();
    }
}
