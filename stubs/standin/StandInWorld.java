// Stand-in for a world of the Paper server: blocks that were placed, AIR elsewhere; a chunk is loaded
// once a block was placed in it.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class StandInWorld implements World {
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Set<List<Integer>> loadedChunks = new HashSet<>();

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
        loadedChunks.add(List.of(x >> 4, z >> 4));
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.contains(List.of(chunkX, chunkZ));
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        Material type = blocks.getOrDefault(List.of(x, y, z), Material.AIR);
        // Type is fixed at lookup, unlike a Paper block, which reads the world live.
        return () -> type;
    }
}
