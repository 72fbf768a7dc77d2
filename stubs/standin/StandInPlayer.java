// Stand-in for a player on the Paper server: prints and keeps what it is sent.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Every message sent is kept in order in the live list that getReceived returns.
 */
public final class StandInPlayer implements Player {
    private final String name;
    private final UUID uniqueId;
    private final String locale;
    private final List<String> received = new ArrayList<>();

    public StandInPlayer(String name, UUID uniqueId, String locale) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.locale = locale;
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public List<String> getReceived() {
        return received;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }
}
