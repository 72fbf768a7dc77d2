/*
 * Tests how ContainerRegistry classifies materials from configuration. It checks the defaults, the
 * excluded, disabled and additional lists, and discovery patterns. Each registry is built by
 * enabling and then disabling a TestServer, and the tests query it after disable.
 */
package me.vallario.privatechest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.vallario.privatechest.container.ContainerFamily;
import me.vallario.privatechest.container.ContainerRegistry;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainerRegistryTest {

    @TempDir
    File folder;

    /**
     * The registry is queried after disable, so its lookups keep working without a running plugin.
     */
    private ContainerRegistry registry(String... config) throws Exception {
        TestServer t = new TestServer(folder).config(config);
        ContainerRegistry registry = t.enable().getContainerRegistry();
        t.disable();
        return registry;
    }

    /**
     * Known and lockable are separate answers: ender chests are left unlocked by default. Name
     * lookup accepts lowercase names with or without the minecraft: prefix. Each copper chest
     * variant falls in one family, while chest and trapped chest fall in different ones.
     */
    @Test
    void defaultsProtectContainersInFamilies() throws Exception {
        ContainerRegistry registry = registry();
        assertTrue(registry.isLockable(Material.CHEST));
        assertTrue(registry.isKnownContainer(Material.CRAFTER));
        assertFalse(registry.isLockable(Material.ENDER_CHEST));
        assertFalse(registry.isKnownContainer(Material.STONE));
        assertEquals(ContainerFamily.COPPER_CHEST, registry.getFamily(Material.WAXED_OXIDIZED_COPPER_CHEST));
        assertEquals(ContainerFamily.SHULKER_BOX, registry.getFamilyFromName("minecraft:red_shulker_box"));
        assertEquals(ContainerFamily.CHEST, registry.getFamilyFromName("ender_chest"));
        assertNull(registry.getFamily(Material.STONE));
        assertTrue(registry.isSameFamily(Material.COPPER_CHEST, Material.EXPOSED_COPPER_CHEST));
        assertFalse(registry.isSameFamily(Material.CHEST, Material.TRAPPED_CHEST));
        assertFalse(registry.isSameFamily(Material.STONE, Material.AIR));
    }

    @Test
    void configuredLayersAddExcludeAndDisable() throws Exception {
        // The spaces and the minecraft: prefix around ' minecraft:chest ' are ignored. A disabled
        // chest stays known and keeps its family but cannot be locked. Stone is added under OTHER,
        // while DIAMOND and NO_SUCH_BLOCK do not become containers. BARREL appears in both the
        // additional and the excluded list and ends up unknown.
        ContainerRegistry registry = registry("containers:", "  excluded: [barrel]", "  disabled: [' minecraft:chest ']",
                "  additional: [minecraft:stone, DIAMOND, NO_SUCH_BLOCK, BARREL]");
        assertFalse(registry.isKnownContainer(Material.BARREL));
        // A configured exclusion list replaces the default, so ENDER_CHEST is discovered by *_CHEST.
        assertTrue(registry.isLockable(Material.ENDER_CHEST));
        assertFalse(registry.isLockable(Material.CHEST));
        assertTrue(registry.isKnownContainer(Material.CHEST));
        assertEquals(ContainerFamily.CHEST, registry.getFamily(Material.CHEST));
        assertEquals(ContainerFamily.OTHER, registry.getFamily(Material.STONE));
        assertFalse(registry.isKnownContainer(Material.DIAMOND));
    }

    @Test
    void discoveryPatternsMatchNamesOrAreOff() throws Exception {
        ContainerRegistry signs = registry("containers:", "  discovery-patterns: ['*_SIGN', 'OAK_HANGING*']");
        assertTrue(signs.isLockable(Material.OAK_WALL_SIGN));
        assertTrue(signs.isLockable(Material.OAK_HANGING_SIGN));
        assertFalse(signs.isLockable(Material.ENDER_CHEST));

        // With auto-discover off, even the pattern '*' adds nothing, and exactly 29 entries
        // remain.
        ContainerRegistry off = registry("containers:", "  auto-discover: false", "  discovery-patterns: ['*']");
        assertFalse(off.isKnownContainer(Material.STONE));
        assertEquals(29, off.size());
    }
}
