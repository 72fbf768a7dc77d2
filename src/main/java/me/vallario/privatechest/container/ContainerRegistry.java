package me.vallario.privatechest.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.vallario.privatechest.PrivateChest;

import org.bukkit.Material;

/**
 * Decides which block types can be protected and how they are grouped.
 * <p>
 * The set of protectable types is built in layers:
 * <ol>
 *   <li><b>Built-in list</b> — well-known container types.</li>
 *   <li><b>Additional</b> — explicit list from config.</li>
 *   <li><b>Auto-discovery</b> — any block material matching configured patterns ({@code *_CHEST},
 *       {@code *_SHULKER_BOX} by default) is included automatically.</li>
 *   <li><b>Disabled</b> — removes types (even if discovered) for new locks.</li>
 * </ol>
 * Names listed as excluded are skipped by the built-in, additional and discovery layers.
 * <p>
 * Every type resolved before the disabled filter is still reported by {@link #isKnownContainer(Material)}, so
 * existing locks on a disabled type keep being recognised.
 */
public final class ContainerRegistry
{
	/** Base list of well-known container material names. */
	private static final List<String> BUILT_IN = Collections.unmodifiableList(Arrays.asList(
		"CHEST", "TRAPPED_CHEST", "BARREL",
		"SHULKER_BOX", "WHITE_SHULKER_BOX", "ORANGE_SHULKER_BOX", "MAGENTA_SHULKER_BOX",
		"LIGHT_BLUE_SHULKER_BOX", "YELLOW_SHULKER_BOX", "LIME_SHULKER_BOX", "PINK_SHULKER_BOX",
		"GRAY_SHULKER_BOX", "LIGHT_GRAY_SHULKER_BOX", "CYAN_SHULKER_BOX", "PURPLE_SHULKER_BOX",
		"BLUE_SHULKER_BOX", "BROWN_SHULKER_BOX", "GREEN_SHULKER_BOX", "RED_SHULKER_BOX",
		"BLACK_SHULKER_BOX", "CRAFTER",
		"COPPER_CHEST", "EXPOSED_COPPER_CHEST", "WEATHERED_COPPER_CHEST", "OXIDIZED_COPPER_CHEST",
		"WAXED_COPPER_CHEST", "WAXED_EXPOSED_COPPER_CHEST", "WAXED_WEATHERED_COPPER_CHEST",
		"WAXED_OXIDIZED_COPPER_CHEST"));

	/**
	 * Default auto-discovery patterns, used when {@code containers.discovery-patterns} is empty.
	 * <ul>
	 *   <li>{@code *_CHEST} — chests whose name ends in {@code _CHEST}</li>
	 *   <li>{@code *_SHULKER_BOX} — all shulker colors</li>
	 * </ul>
	 */
	private static final List<String> DEFAULT_DISCOVERY_PATTERNS = Collections.unmodifiableList(Arrays.asList(
		"*_CHEST",
		"*_SHULKER_BOX"));

	/** Types excluded by default when {@code containers.excluded} is empty. */
	private static final List<String> DEFAULT_EXCLUDED = Collections.unmodifiableList(Collections.singletonList("ENDER_CHEST"));

	private final PrivateChest plugin;
	/**
	 * These three fields are only ever replaced as a whole by load(), never changed in place.
	 */
	private Set<Material> lockable = EnumSet.noneOf(Material.class);
	private Set<Material> known = EnumSet.noneOf(Material.class);
	private Map<Material, ContainerFamily> families = new EnumMap<>(Material.class);

	public ContainerRegistry(PrivateChest plugin)
	{
		this.plugin = plugin;
	}

	/**
	 * (Re)reads the configuration and rebuilds the lists of protectable containers.
	 */
	public void load()
	{
		// Everything is built into fresh collections and assigned at the end, so until then the
		// lookups keep using the previous load.
		Set<Material> resolved = EnumSet.noneOf(Material.class);
		Map<Material, ContainerFamily> resolvedFamilies = new EnumMap<>(Material.class);
		// The defaults apply only when the configured list is empty. Setting any exclusion
		// replaces them, so ENDER_CHEST is then no longer excluded.
		Set<String> excluded = upperCaseSet(plugin.getConfig().getStringList("containers.excluded"), DEFAULT_EXCLUDED);
		// Built-in names come first and additional names second. Duplicates collapse because the
		// results are sets.
		List<String> configured = new ArrayList<>(BUILT_IN);
		configured.addAll(plugin.getConfig().getStringList("containers.additional"));
		List<String> unknownNames = new ArrayList<>();

		for (String name : configured)
		{
			String normalized = normalize(name);
			// A null or blank entry normalizes to "" and is skipped.
			if (normalized.isEmpty() || excluded.contains(normalized))
			{
				continue;
			}
			Material material = Material.matchMaterial(normalized);
			// Non-block materials are rejected just like names this server does not know. Both go
			// into the optional "unavailable" log.
			if (material != null && material.isBlock())
			{
				add(resolved, resolvedFamilies, material);
			}
			else
			{
				unknownNames.add(normalized);
			}
		}

		// Auto-discovery: picks up block materials matching the patterns that are not listed explicitly.
		int discovered = 0;
		if (plugin.getConfig().getBoolean("containers.auto-discover", true))
		{
			List<String> patterns = plugin.getConfig().getStringList("containers.discovery-patterns");
			if (patterns.isEmpty())
			{
				patterns = DEFAULT_DISCOVERY_PATTERNS;
			}
			for (Material material : Material.values())
			{
				// Already resolved types are skipped, so "discovered" counts only types that no
				// list named.
				if (!material.isBlock() || resolved.contains(material))
				{
					continue;
				}
				String name = material.name();
				// Material.name() is already upper-case, so it is compared with the normalized
				// exclusions directly.
				if (excluded.contains(name))
				{
					continue;
				}
				if (matchesAny(name, patterns))
				{
					add(resolved, resolvedFamilies, material);
					discovered++;
				}
			}
		}

		// Recognised = everything resolved before the disabled filter, so existing locks on disabled types stay known.
		Set<Material> recognised = EnumSet.copyOf(resolved.isEmpty() ? EnumSet.noneOf(Material.class) : resolved);

		int disabled = 0;
		// Disabled names ignore the excluded list. A type counts only if it was actually resolved,
		// so misspelled or unknown names are silently ignored.
		for (String name : plugin.getConfig().getStringList("containers.disabled"))
		{
			Material material = Material.matchMaterial(normalize(name));
			if (material != null && resolved.remove(material))
			{
				disabled++;
			}
		}

		// The families map still holds disabled types, so getFamily() and isSameFamily() keep
		// working for existing locks on them.
		lockable = resolved;
		known = recognised;
		families = resolvedFamilies;

		if (disabled > 0)
		{
			plugin.getLogger().info("[Containers] " + disabled + " container type(s) disabled for new locks. Existing protections on them are kept.");
		}
		// This size is taken after the disabled types were removed.
		plugin.getLogger().info("[Containers] " + resolved.size() + " container type(s) can be protected" + (discovered > 0 ? " (" + discovered + " found automatically on this server version)" : "") + '.');
		if (!unknownNames.isEmpty() && plugin.getConfig().getBoolean("containers.log-unavailable", false))
		{
			plugin.getLogger().info("[Containers] Not available on this server version: " + String.join(", ", unknownNames));
		}
	}

	private void add(Set<Material> target, Map<Material, ContainerFamily> familyMap, Material material)
	{
		target.add(material);
		// The family comes from the name, e.g. WAXED_OXIDIZED_COPPER_CHEST becomes COPPER_CHEST.
		familyMap.put(material, ContainerFamily.fromMaterialName(material.name()));
	}

	/**
	 * @return {@code true} if {@code material} can currently be locked as a new protection
	 */
	public boolean isLockable(Material material)
	{
		return material != null && lockable.contains(material);
	}

	/**
	 * @return {@code true} if {@code material} is a recognised container type, even when it is currently disabled
	 *         for new locks
	 */
	public boolean isKnownContainer(Material material)
	{
		return material != null && known.contains(material);
	}

	/**
	 * @return the {@link ContainerFamily} of {@code material}, or {@code null} if it is not a recognised container
	 */
	public ContainerFamily getFamily(Material material)
	{
		return material == null ? null : families.get(material);
	}

	/**
	 * @return the family for a stored material name; falls back to {@link ContainerFamily#fromMaterialName(String)}
	 *         for unrecognised names, or {@code null} if the name is {@code null}
	 */
	public ContainerFamily getFamilyFromName(String materialName)
	{
		if (materialName == null)
		{
			return null;
		}
		// The cached family is preferred. The raw name is only parsed when the material is unknown
		// or not registered.
		Material material = Material.matchMaterial(normalize(materialName));
		if (material != null)
		{
			ContainerFamily known = families.get(material);
			if (known != null)
			{
				return known;
			}
		}
		return ContainerFamily.fromMaterialName(materialName);
	}

	/**
	 * Checks whether two materials are recognised containers of the same {@link ContainerFamily}.
	 */
	public boolean isSameFamily(Material first, Material second)
	{
		ContainerFamily a = getFamily(first);
		ContainerFamily b = getFamily(second);
		// Without the null check, two unrecognised materials (both null) would count as the same
		// family.
		return a != null && a == b;
	}

	/** @return an unmodifiable view of the currently lockable materials */
	public Set<Material> getLockableMaterials()
	{
		return Collections.unmodifiableSet(lockable);
	}

	public int size()
	{
		return lockable.size();
	}

	private static String normalize(String name)
	{
		if (name == null)
		{
			return "";
		}
		String trimmed = name.trim().toUpperCase(Locale.ROOT);
		// Accept both "CHEST" and "minecraft:chest".
		int colon = trimmed.indexOf(':');
		// Everything after the first colon is kept, e.g. " minecraft:chest " becomes "CHEST".
		return colon >= 0 ? trimmed.substring(colon + 1) : trimmed;
	}

	private static Set<String> upperCaseSet(List<String> configured, List<String> defaults)
	{
		Set<String> result = new HashSet<>();
		// A null or empty configured list means the defaults are used.
		List<String> source = configured == null || configured.isEmpty() ? defaults : configured;
		for (String value : source)
		{
			result.add(normalize(value));
		}
		return result;
	}

	private static boolean matchesAny(String name, List<String> patterns)
	{
		for (String rawPattern : patterns)
		{
			String pattern = normalize(rawPattern);
			if (pattern.isEmpty())
			{
				continue;
			}
			// "*X*" is a contains-match. The length guard sends "*" and "**" to the suffix branch,
			// where a lone "*" matches every name.
			if (pattern.startsWith("*") && pattern.endsWith("*") && pattern.length() > 2)
			{
				if (name.contains(pattern.substring(1, pattern.length() - 1)))
				{
					return true;
				}
			}
			else if (pattern.startsWith("*"))
			{
				// "*_CHEST" also matches ENDER_CHEST, which is why it is in the default
				// exclusions.
				if (name.endsWith(pattern.substring(1)))
				{
					return true;
				}
			}
			else if (pattern.endsWith("*"))
			{
				if (name.startsWith(pattern.substring(0, pattern.length() - 1)))
				{
					return true;
				}
			}
			else if (name.equals(pattern))
			{
				return true;
			}
		}
		return false;
	}
}
