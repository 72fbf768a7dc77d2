package me.vallario.privatechest;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Recognises Bedrock players through the Floodgate bridge and adapts messages for them. Floodgate is
 * reached by reflection, so the plugin runs without it.
 */
public class BedrockUtils {

    private final Object floodgate;
    private final Method isFloodgatePlayer;

    public BedrockUtils() {
        Object api = null;
        Method check = null;
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            check = apiClass.getMethod("isFloodgatePlayer", UUID.class);
            // The instance is fetched last, so a non-null floodgate always comes with a found
            // isFloodgatePlayer method. isBedrockPlayer relies on that pairing.
            api = apiClass.getMethod("getInstance").invoke(null);
        } catch (Exception | LinkageError ignored) {
            // Floodgate is not installed.
        }
        this.floodgate = api;
        this.isFloodgatePlayer = check;
    }

    public boolean isBridgeAvailable() {
        return floodgate != null;
    }

    public boolean isBedrockPlayer(Player player) {
        if (floodgate == null || player == null) {
            return false;
        }
        try {
            // Any failure of the call counts as not Bedrock. This includes a null result, which
            // cannot be unboxed.
            return (Boolean) isFloodgatePlayer.invoke(floodgate, player.getUniqueId());
        } catch (Exception e) {
            return false;
        }
    }

    /** Drops the strikethrough and underline codes, which Bedrock's chat shows as colours. */
    public String adaptMessage(String message) {
        // Both cases of m and n are removed after the section sign, so "§mgone" becomes "gone".
        // Every other code stays.
        return message == null ? null : message.replaceAll("\u00a7[mnMN]", "");
    }
}
