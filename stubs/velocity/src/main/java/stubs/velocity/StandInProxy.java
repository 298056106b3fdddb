// Stand-in for the Velocity proxy (stubs/velocity): it loads the plugin jars in plugins/, then reads
// console commands and the player actions below from standard input, and prints every message that
// a player or the console receives, in & codes.
package stubs.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, CommandManager, EventManager, PluginManager {

    private static final String USAGE = "Stand-in lines: join <name> [server] [ip], switch <name> <server>, quit <name>,"
            + " perm <name> <permission>, as <name> /<command> | <chat>, tab <name|console> <command line>, end;"
            + " any other line is a console command.";

    private final Path folder;
    private final PrintStream out;
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Map.Entry<Object, Method>> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Object> plugins = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Server> servers = new ConcurrentHashMap<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }
    };

    public StandInProxy(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // With fewer than two pool threads, async tasks bypass the common pool, and settle() could
        // not wait for them.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        StandInProxy proxy = new StandInProxy(Path.of("").toAbsolutePath(), System.out);
        Path pluginFolder = Files.createDirectories(Path.of("plugins"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(pluginFolder, "*.jar")) {
            for (Path jar : jars) {
                proxy.load(new URLClassLoader(new URL[]{jar.toUri().toURL()}, StandInProxy.class.getClassLoader()));
            }
        }
        proxy.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("end")) {
            proxy.handle(line);
        }
        proxy.stop();
        System.exit(0);
    }

    /**
     * Reads velocity-plugin.json from the loader, creates the main class with Guice and registers it
     * for events, as the proxy does for each plugin.
     */
    public void load(ClassLoader loader) throws Exception {
        JsonObject description;
        try (Reader reader = new InputStreamReader(loader.getResource("velocity-plugin.json").openStream(), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Class<?> mainClass = Class.forName(description.get("main").getAsString(), true, loader);
        // Only the proxy, a logger and the data folder can be injected here. Velocity's plugin
        // injector also binds the plugin's container and description, among others.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(folder.resolve("plugins").resolve(id));
        }).getInstance(mainClass);
        plugins.put(id, plugin);
        register(plugin, plugin);
    }

    public void start() {
        fire(new ProxyInitializeEvent());
        settle();
    }

    public void stop() {
        fire(new ProxyShutdownEvent());
        settle();
    }

    /**
     * Runs one line of input, then waits for the replies still due from the common pool, such as a
     * whitelist lookup's.
     */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "lobby", words.length > 3 ? words[3] : "127.0.0.1");
                case "switch" -> connect(player(words[1]), words[2]);
                case "quit" -> disconnect(player(words[1]), Component.text("left the game"));
                case "perm" -> player(words[1]).permissions.add(words[2]);
                case "as" -> act(player(words[1]), line.trim().split(" ", 3)[2]);
                case "tab" -> tab(words[1].equals("console") ? console : player(words[1]), line.trim().split(" ", 3)[2]);
                case "" -> { }
                default -> runCommand(console, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("console", Component.text(USAGE));
        } catch (IllegalArgumentException e) {
            print("console", Component.text(e.getMessage()));
        }
        settle();
    }

    private void settle() {
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online.");
        }
        return player;
    }

    private void join(String name, String serverName, String ip) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(name + " is already online.");
        }
        StandInPlayer player = new StandInPlayer(name, new InetSocketAddress(ip, 50000 + players.size()));
        LoginEvent login = new LoginEvent(player);
        fire(login);
        if (!login.getResult().isAllowed()) {
            print(name + " disconnected", login.getResult().getReasonComponent().orElse(Component.empty()));
            return;
        }
        players.put(name.toLowerCase(Locale.ROOT), player);
        connect(player, serverName);
    }

    private void connect(StandInPlayer player, String serverName) {
        Server server = servers.computeIfAbsent(serverName, name -> new Server(new ServerInfo(name)));
        fire(new ServerConnectedEvent(player, server, player.server));
        player.server = server;
    }

    private void disconnect(StandInPlayer player, Component reason) {
        if (players.remove(player.getUsername().toLowerCase(Locale.ROOT), player)) {
            print(player.getUsername() + " disconnected", reason);
            fire(new DisconnectEvent(player));
        }
    }

    /**
     * A line starting with / is a command; any other line is chat, which goes to the players on the
     * sender's server as the listeners leave it.
     */
    private void act(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            runCommand(player, text.substring(1));
            return;
        }
        PlayerChatEvent chat = new PlayerChatEvent(player, text);
        fire(chat);
        if (chat.getResult().isAllowed()) {
            Component line = Component.text("<" + player.getUsername() + "> " + chat.getResult().getMessage().orElse(text));
            // The stub relays chat itself to players on the sender's server. Under Velocity, an
            // allowed line goes on to the backend server, which decides who sees it.
            players.values().stream().filter(other -> other.server == player.server).forEach(other -> other.sendMessage(line));
        }
    }

    private void runCommand(CommandSource source, String commandLine) {
        String[] parts = commandLine.split(" ", 2);
        Invocation invocation = new Invocation(source, parts.length > 1 ? parts[1] : "");
        // Unknown or forbidden aliases get an Unknown command. reply here, players included.
        // Velocity instead forwards a player's command it cannot run to the backend server.
        permitted(parts[0], invocation).ifPresentOrElse(command -> command.execute(invocation),
                () -> source.sendMessage(Component.text("Unknown command.")));
    }

    private void tab(CommandSource source, String commandLine) {
        String[] parts = commandLine.split(" ", 2);
        Invocation invocation = new Invocation(source, parts.length > 1 ? parts[1] : "");
        // Without a space after the alias nothing is suggested here, whereas Velocity offers
        // matching command aliases.
        List<String> suggestions = parts.length < 2 ? List.of()
                : permitted(parts[0], invocation).map(command -> command.suggestAsync(invocation).join()).orElse(List.of());
        source.sendMessage(Component.text("Suggestions: " + String.join(", ", suggestions)));
    }

    /**
     * The command registered under the alias, when the source may use it; running and suggesting
     * share this rule.
     */
    private Optional<SimpleCommand> permitted(String alias, Invocation invocation) {
        return commands.get(alias.toLowerCase(Locale.ROOT)) instanceof SimpleCommand command && command.hasPermission(invocation)
                ? Optional.of(command) : Optional.empty();
    }

    private void print(String who, Component message) {
        String text = LegacyComponentSerializer.legacyAmpersand().serialize(message);
        synchronized (out) {
            out.println("[" + who + "] " + text);
        }
    }

    private void fire(Object event) {
        for (Map.Entry<Object, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    LoggerFactory.getLogger(StandInProxy.class).error("Event handler failed", e);
                }
            }
        }
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new Meta(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id)).map(instance -> () -> Optional.of(instance));
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.uuid.equals(uuid)).map(Player.class::cast).findFirst();
    }

    private record Server(ServerInfo getServerInfo) implements RegisteredServer, ServerConnection {
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
        Invocation(CommandSource source, String arguments) {
            this(source, arguments.isEmpty() ? new String[0] : arguments.split(" ", -1));
        }
    }

    private static final class Meta implements CommandMeta, CommandMeta.Builder {
        private final List<String> aliases = new ArrayList<>();

        private Meta(String alias) {
            aliases.add(alias);
        }

        @Override
        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        @Override
        public Builder plugin(Object plugin) {
            // The plugin is ignored here, whereas Velocity keeps it with the command's meta.
            return this;
        }

        @Override
        public CommandMeta build() {
            return this;
        }

        @Override
        public Collection<String> getAliases() {
            return aliases;
        }
    }

    /**
     * A player with an offline-mode UUID, holding only the permissions granted with perm.
     */
    private final class StandInPlayer implements Player {
        private final String username;
        private final UUID uuid;
        private final InetSocketAddress address;
        private final Set<String> permissions = ConcurrentHashMap.newKeySet();
        private volatile Server server;

        private StandInPlayer(String username, InetSocketAddress address) {
            this.username = username;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
            this.address = address;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server);
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public void disconnect(Component reason) {
            StandInProxy.this.disconnect(this, reason);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            print(username, message);
        }
    }
}
