package me.vallario.privatechest.storage;

/**
 * A chunk of a world, used as a map key by {@link ProtectionStore} and by the cleanup's grouping.
 */
public final class ChunkKey
{
	private final String world;
	private final int chunkX;
	private final int chunkZ;
	private final int hash;

	private ChunkKey(String world, int chunkX, int chunkZ)
	{
		// world must not be null: the hash below calls world.hashCode().
		this.world = world;
		this.chunkX = chunkX;
		this.chunkZ = chunkZ;
		// The hash is computed once because every store key looks up its ChunkKey in the
		// grouping map.
		int h = world.hashCode();
		// This hash mixes the same fields that equals compares, in a fixed order.
		h = 31 * h + chunkX;
		h = 31 * h + chunkZ;
		this.hash = h;
	}

	public static ChunkKey of(String world, int chunkX, int chunkZ)
	{
		return new ChunkKey(world, chunkX, chunkZ);
	}

	/**
	 * Shifting by 4 turns block coordinates into chunk coordinates, also for negatives: x = -1 gives
	 * chunk -1 and x = 17 gives chunk 1.
	 */
	public static ChunkKey ofBlock(String world, int blockX, int blockZ)
	{
		return new ChunkKey(world, blockX >> 4, blockZ >> 4);
	}

	public static ChunkKey of(ProtectionKey key)
	{
		// The y coordinate is ignored, so a whole column shares one chunk. Block (17, 64, -1)
		// gives chunk (1, -1).
		return ofBlock(key.getWorld(), key.getX(), key.getZ());
	}

	public String getWorld()
	{
		return world;
	}

	public int getChunkX()
	{
		return chunkX;
	}

	public int getChunkZ()
	{
		return chunkZ;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof ChunkKey))
		{
			return false;
		}
		ChunkKey that = (ChunkKey) other;
		return chunkX == that.chunkX && chunkZ == that.chunkZ && world.equals(that.world);
	}

	@Override
	public int hashCode()
	{
		return hash;
	}
}
