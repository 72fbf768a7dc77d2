// Stand-in for the Paper server API (no registry here serves it): only the members PrivateChest calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
