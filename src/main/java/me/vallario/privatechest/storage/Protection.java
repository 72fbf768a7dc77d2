package me.vallario.privatechest.storage;

import java.util.UUID;

/**
 * Stores the lock data for one protected container.
 * <p>
 * Holds the owner UUID, password hash, container material type, and optional custom name.
 * Instances are immutable — changing the password, type or name means creating a new object.
 * The container location is kept separately as a {@link ProtectionKey}.
 */
public final class Protection
{
	private final UUID owner;
	private final String passwordHash;
	private final String containerType;
	private final String customName;

	/**
	 * containerType and customName may be null; owner and passwordHash may not.
	 */
	public Protection(UUID owner, String passwordHash, String containerType, String customName)
	{
		if (owner == null)
		{
			throw new IllegalArgumentException("Protection owner cannot be null");
		}
		if (passwordHash == null)
		{
			throw new IllegalArgumentException("Protection password cannot be null");
		}
		this.owner = owner;
		this.passwordHash = passwordHash;
		this.containerType = containerType;
		this.customName = customName;
	}

	/** @return the UUID of the player who locked this container */
	public UUID getOwner()
	{
		return owner;
	}

	/** @return the stored password hash */
	public String getPasswordHash()
	{
		return passwordHash;
	}

	/** @return the block material type name, e.g. {@code "CHEST"} — may be {@code null} */
	public String getContainerType()
	{
		return containerType;
	}

	/** @return the custom name, or {@code null} if none is set */
	public String getCustomName()
	{
		return customName;
	}

	// Helpers

	/**
	 * @return {@code true} if {@code candidate} is the owner of this protection
	 */
	public boolean isOwnedBy(UUID candidate)
	{
		// A null candidate is never the owner.
		return candidate != null && owner.equals(candidate);
	}

	// Copy helpers

	/**
	 * Creates a copy of this protection with a new hashed password.
	 *
	 * @param newHash the new password hash
	 * @return an updated protection
	 */
	public Protection withPasswordHash(String newHash)
	{
		// Passing a null hash makes the constructor throw IllegalArgumentException.
		return new Protection(owner, newHash, containerType, customName);
	}

	/**
	 * Creates a copy with a different container material name.
	 *
	 * @param newType the block material name, e.g. {@code "CHEST"}
	 * @return an updated protection
	 */
	public Protection withContainerType(String newType)
	{
		return new Protection(owner, passwordHash, newType, customName);
	}

	/**
	 * Creates a copy with a new custom name (may be {@code null} to clear it).
	 *
	 * @param newName the custom name, or {@code null}
	 * @return an updated protection
	 */
	public Protection withCustomName(String newName)
	{
		return new Protection(owner, passwordHash, containerType, newName);
	}

	@Override
	public String toString()
	{
		// The hash and the custom name are left out of the string; only whether a name is set is
		// shown.
		return "Protection{" + "owner=" + owner + ", type=" + containerType + ", named=" + (customName != null) + '}';
	}
}
