package me.vallario.privatechest.container;

/**
 * A group of related container variants. Two containers are considered compatible only if they belong to the same
 * family.
 * <p>
 * {@link #TRAPPED_CHEST} and {@link #COPPER_CHEST} are families of their own and are not grouped with {@link #CHEST}.
 */
public enum ContainerFamily
{
	CHEST("chest"),
	TRAPPED_CHEST("trapped_chest"),
	COPPER_CHEST("copper_chest"),
	BARREL("barrel"),
	SHULKER_BOX("shulker_box"),
	CRAFTER("crafter"),
	OTHER("other");

	private final String configName;

	ContainerFamily(String configName)
	{
		this.configName = configName;
	}

	/**
	 * @return the identifier used for this family in configuration, e.g. {@code "copper_chest"}
	 */
	public String getConfigName()
	{
		return configName;
	}

	/**
	 * Determines the container family from a material name. The more specific names are checked first, so
	 * {@code COPPER_CHEST} and {@code TRAPPED_CHEST} are not treated as a plain {@code CHEST}.
	 *
	 * @return the matching family, or {@link #OTHER} if none matches or the name is {@code null}
	 */
	public static ContainerFamily fromMaterialName(String materialName)
	{
		if (materialName == null)
		{
			return OTHER;
		}

		// Upper-casing lets lower-case config or stored names match, e.g. "waxed_copper_chest" is
		// checked as "WAXED_COPPER_CHEST".
		String name = materialName.toUpperCase();

		if (name.contains("SHULKER_BOX"))
		{
			return SHULKER_BOX;
		}
		// The order matters: COPPER_CHEST and TRAPPED_CHEST also contain "CHEST", so they must be
		// tested before the plain CHEST check.
		if (name.contains("COPPER_CHEST"))
		{
			return COPPER_CHEST;
		}
		if (name.contains("TRAPPED_CHEST"))
		{
			return TRAPPED_CHEST;
		}
		// Any other name containing "CHEST" lands here, so "ENDER_CHEST" also maps to CHEST.
		if (name.contains("CHEST"))
		{
			return CHEST;
		}
		if (name.contains("BARREL"))
		{
			return BARREL;
		}
		if (name.contains("CRAFTER"))
		{
			return CRAFTER;
		}
		return OTHER;
	}

	/**
	 * @return the family matching a configuration identifier (case-insensitive) or {@code null} if unknown
	 */
	public static ContainerFamily fromConfigName(String configName)
	{
		if (configName == null)
		{
			return null;
		}
		// A linear scan is enough for seven constants. An empty or unmatched name gives null, not
		// OTHER.
		for (ContainerFamily family : values())
		{
			if (family.configName.equalsIgnoreCase(configName))
			{
				return family;
			}
		}
		return null;
	}
}
