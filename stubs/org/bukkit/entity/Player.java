// Stand-in for the Paper server API (no registry here serves it): only the members PrivateChest calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getLocale();

    UUID getUniqueId();
}
