// Stand-in for Velocity's API (stubs/velocity): the marker type of every command.
package com.velocitypowered.api.command;

public interface Command {
}
