package me.vallario.privatechest.storage;

import java.util.Objects;

/**
 * A chunk of a world, used as a map key by {@link ProtectionStore}.
 */
public final class ChunkKey
{
	private final String world;
	private final int chunkX;
	private final int chunkZ;

	private ChunkKey(String world, int chunkX, int chunkZ)
	{
		this.world = world;
		this.chunkX = chunkX;
		this.chunkZ = chunkZ;
	}

	public static ChunkKey of(String world, int chunkX, int chunkZ)
	{
		return new ChunkKey(world, chunkX, chunkZ);
	}

	/**
	 * Shifting by 4 turns block coordinates into chunk coordinates, also for negatives.
	 */
	public static ChunkKey ofBlock(String world, int blockX, int blockZ)
	{
		return new ChunkKey(world, blockX >> 4, blockZ >> 4);
	}

	public static ChunkKey of(ProtectionKey key)
	{
		return ofBlock(key.getWorld(), key.getX(), key.getZ());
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
		return Objects.hash(world, chunkX, chunkZ);
	}
}
