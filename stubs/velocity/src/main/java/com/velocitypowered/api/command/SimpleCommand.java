// Stand-in for Velocity's API (stubs/velocity): a command that gets its arguments split on spaces.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        return CompletableFuture.completedFuture(List.of());
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
