// Stand-in for Velocity's API (stubs/velocity): who runs a command, the console or a player.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
