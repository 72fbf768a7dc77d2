package me.vallario.privatechest.storage;

/**
 * The location of one protected block: world name and block coordinates. Immutable, used as a map key.
 */
public final class ProtectionKey
{
	private final String world;
	private final int x;
	private final int y;
	private final int z;
	private final int hash;

	/**
	 * The constructor is private, so every key goes through of() and its world check.
	 */
	private ProtectionKey(String world, int x, int y, int z)
	{
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		// Computed once: every store lookup hashes its key.
		int h = world.hashCode();
		h = 31 * h + x;
		h = 31 * h + y;
		h = 31 * h + z;
		this.hash = h;
	}

	/**
	 * @return the key for a block, or {@code null} when the world name is missing
	 */
	public static ProtectionKey of(String world, int x, int y, int z)
	{
		// Callers must handle null. A null world would otherwise fail in world.hashCode().
		if (world == null || world.isEmpty())
		{
			return null;
		}
		return new ProtectionKey(world, x, y, z);
	}

	public String getWorld()
	{
		return world;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getZ()
	{
		return z;
	}

	/**
	 * @return the location as one readable string, e.g. {@code "world:10,64,-3"}
	 */
	public String serialize()
	{
		return world + ':' + x + ',' + y + ',' + z;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof ProtectionKey))
		{
			return false;
		}
		ProtectionKey that = (ProtectionKey) other;
		// equals uses the same four fields as the hash, so equal keys always hash alike.
		return x == that.x && y == that.y && z == that.z && world.equals(that.world);
	}

	@Override
	public int hashCode()
	{
		return hash;
	}
}
