// Stand-in for Velocity's API (stubs/velocity): a chat line a player sends to the server.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.Optional;

public final class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {

    private final Player player;
    private final String message;
    private ChatResult result = ChatResult.allowed();

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public ChatResult getResult() {
        return result;
    }

    @Override
    public void setResult(ChatResult result) {
        this.result = result;
    }

    /**
     * Lets the line through as sent, lets another text through in its place, or stops it.
     */
    public static final class ChatResult implements ResultedEvent.Result {

        private final boolean allowed;
        private final String message;

        private ChatResult(boolean allowed, String message) {
            this.allowed = allowed;
            this.message = message;
        }

        public static ChatResult allowed() {
            return new ChatResult(true, null);
        }

        public static ChatResult denied() {
            return new ChatResult(false, null);
        }

        /**
         * A null text is accepted in this stub and reads as no replacement, whereas Velocity's
         * message rejects null.
         */
        public static ChatResult message(String message) {
            return new ChatResult(true, message);
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public Optional<String> getMessage() {
            return Optional.ofNullable(message);
        }
    }
}
