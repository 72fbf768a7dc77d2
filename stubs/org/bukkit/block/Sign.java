// Stand-in for the Paper server API (no registry here serves it): only the members PrivateChest calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign {
    String[] getLines();

    SignSide getSide(Side side);
}
