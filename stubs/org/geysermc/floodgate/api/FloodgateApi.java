// Stand-in for the Floodgate API (no registry here serves it): only the member PrivateChest calls.
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {
    static FloodgateApi getInstance() {
        // Floodgate gives its Bedrock players UUIDs whose most significant bits are zero.
        return uuid -> uuid != null && uuid.getMostSignificantBits() == 0L;
    }

    boolean isFloodgatePlayer(UUID uuid);
}
