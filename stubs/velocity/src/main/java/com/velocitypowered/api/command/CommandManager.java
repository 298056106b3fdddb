// Stand-in for Velocity's API (stubs/velocity): registers the proxy's commands.
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
