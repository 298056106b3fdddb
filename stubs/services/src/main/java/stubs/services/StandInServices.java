// Stand-in for Discord's servers and the Mojang profile lookup (stubs/services). Over HTTPS on port
// 443 it answers, as discord.com, the REST calls the plugin's bot makes to log in and post, runs, as
// gateway.discord.gg, the gateway the bot reads messages from (zlib-stream), and answers, as
// api.mojang.com, the profile lookup of WhitelistManager. stubs/hosts points those names here.
package stubs.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class StandInServices {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long DISCORD_EPOCH = 1420070400000L;
    private static final Pattern POST_MESSAGE = Pattern.compile("/api/v\\d+/channels/(\\d+)/messages");

    private final String token;
    private final List<String> channels;
    private final PrintStream out;
    /**
     * Ids start at the current time shifted into a snowflake's timestamp bits and then simply
     * count up. So, unlike Discord's, their low 22 bits hold a running count, not worker, process
     * and increment fields.
     */
    private final AtomicLong snowflakes = new AtomicLong((System.currentTimeMillis() - DISCORD_EPOCH) << 22);
    private final String guildId = nextId();
    private final JsonObject bot = user("StandInBot", true);
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private final HttpsServer rest;
    private final Gateway gateway;

    public StandInServices(Path keystore, String token, List<String> channels, List<String> accountNames, PrintStream out) throws Exception {
        this.token = token;
        this.channels = channels;
        this.out = out;
        for (String name : accountNames) {
            JsonObject account = new JsonObject();
            account.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            account.addProperty("name", name);
            accounts.put(name.toLowerCase(), account);
            out.println("account " + name + " " + account.get("id").getAsString());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        rest = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/api/", this::discordRest);
        rest.createContext("/users/profiles/minecraft/", this::profile);
        gateway = new Gateway();
        gateway.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        gateway.setReuseAddr(true);
    }

    /**
     * Usage: services.jar &lt;token&gt; &lt;channel-id,...&gt; [account-name,...]. A typed line
     * "&lt;channel-id&gt; &lt;user&gt; &lt;text&gt;" posts a message from that Discord user.
     */
    public static void main(String[] args) throws Exception {
        Path keystore = Path.of(StandInServices.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("standin.p12");
        StandInServices services = new StandInServices(keystore, args[0], Arrays.asList(args[1].split(",")),
                args.length > 2 ? Arrays.asList(args[2].split(",")) : List.of(), System.out);
        services.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length == 3) {
                services.post(parts[0], parts[1], parts[2]);
            }
        }
        Thread.currentThread().join();
    }

    public void start() {
        rest.start();
        gateway.start();
        out.println("Stand-in services ready: discord.com, gateway.discord.gg and api.mojang.com on port 443");
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        gateway.stop();
    }

    /**
     * Posts a message from the named Discord user, who is made up on first use.
     */
    public void post(String channelId, String userName, String text) {
        post(channelId, users.computeIfAbsent(userName, name -> user(name, false)), text);
    }

    private JsonObject post(String channelId, JsonObject author, String text) {
        JsonObject member = new JsonObject();
        member.add("roles", new JsonArray());
        JsonObject message = new JsonObject();
        message.addProperty("id", nextId());
        message.addProperty("type", 0);
        message.addProperty("channel_id", channelId);
        message.addProperty("guild_id", guildId);
        message.add("author", author);
        message.add("member", member);
        message.addProperty("content", text);
        message.addProperty("timestamp", OffsetDateTime.now().toString());
        message.add("mentions", new JsonArray());
        message.add("mention_roles", new JsonArray());
        out.println("#" + channelId + " " + author.get("username").getAsString() + ": " + text);
        // Every ready connection gets the message with its content, whatever intents it identified
        // with. Discord filters gateway events by intents and can leave message content empty for
        // bots without the message content intent.
        gateway.getConnections().forEach(connection -> {
            Session session = connection.getAttachment();
            if (session != null && session.ready) {
                session.dispatch(connection, "MESSAGE_CREATE", message);
            }
        });
        return message;
    }

    private void discordRest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher postMessage = POST_MESSAGE.matcher(path);
        if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            out.println("refused a request with a wrong token: " + path);
            reply(exchange, 401, error("401: Unauthorized", 0));
        } else if (exchange.getRequestMethod().equals("GET") && path.matches("/api/v\\d+/users/@me")) {
            reply(exchange, 200, bot);
        } else if (exchange.getRequestMethod().equals("POST") && postMessage.matches() && channels.contains(postMessage.group(1))) {
            // Only content is read from the body, so other fields Discord accepts, such as embeds,
            // are ignored. The reply also carries none of the rate-limit headers Discord sends.
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            reply(exchange, 200, post(postMessage.group(1), bot, body.get("content").getAsString()));
        } else {
            reply(exchange, 404, error("404: Not Found", 0));
        }
    }

    private void profile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
        JsonObject account = accounts.get(name.toLowerCase());
        if (account == null) {
            reply(exchange, 404, error("Couldn't find any profile with name " + name, 0));
        } else {
            reply(exchange, 200, account);
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        return error;
    }

    private String nextId() {
        return Long.toString(snowflakes.incrementAndGet());
    }

    private JsonObject user(String name, boolean isBot) {
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId());
        user.addProperty("username", name);
        user.addProperty("discriminator", "0");
        user.addProperty("bot", isBot);
        return user;
    }

    /**
     * The guild the bot sees: it owns it, and it holds the channels the stand-in was started with.
     */
    private JsonObject guild() {
        JsonObject everyone = new JsonObject();
        everyone.addProperty("id", guildId);
        everyone.addProperty("name", "@everyone");
        everyone.addProperty("position", 0);
        everyone.addProperty("permissions", "0");
        everyone.addProperty("color", 0);
        JsonArray roles = new JsonArray();
        roles.add(everyone);
        JsonArray channelArray = new JsonArray();
        for (String id : channels) {
            JsonObject channel = new JsonObject();
            channel.addProperty("id", id);
            channel.addProperty("type", 0);
            channel.addProperty("name", "channel-" + channelArray.size());
            channel.addProperty("position", channelArray.size());
            channel.add("permission_overwrites", new JsonArray());
            channelArray.add(channel);
        }
        JsonObject self = new JsonObject();
        self.add("user", bot);
        self.add("roles", new JsonArray());
        JsonArray members = new JsonArray();
        members.add(self);
        JsonObject guild = new JsonObject();
        guild.addProperty("id", guildId);
        guild.addProperty("name", "Stand-in Guild");
        guild.add("owner_id", bot.get("id"));
        guild.addProperty("afk_timeout", 300);
        guild.addProperty("member_count", 1);
        guild.add("members", members);
        guild.add("roles", roles);
        guild.add("channels", channelArray);
        for (String empty : new String[]{"threads", "guild_scheduled_events", "emojis", "voice_states"}) {
            guild.add(empty, new JsonArray());
        }
        return guild;
    }

    private final class Gateway extends WebSocketServer {

        private Gateway() {
            super(new InetSocketAddress("127.0.0.3", 443));
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            Session session = new Session();
            connection.setAttachment(session);
            JsonObject hello = new JsonObject();
            hello.addProperty("heartbeat_interval", 41250);
            session.send(connection, 10, null, hello);
        }

        /**
         * IDENTIFY with the right token is answered by READY and the guild; heartbeats by their ACK.
         */
        @Override
        public void onMessage(WebSocket connection, String text) {
            Session session = connection.getAttachment();
            JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
            int op = payload.get("op").getAsInt();
            // Only heartbeat and identify are handled. A resume (op 6) gets no answer, and READY
            // lacks the resume_gateway_url that Discord sends so a dropped session can resume.
            if (op == 1) {
                session.send(connection, 11, null, null);
            } else if (op == 2 && !token.equals(payload.getAsJsonObject("d").get("token").getAsString())) {
                out.println("refused a gateway login with a wrong token");
                connection.close(4004, "Authentication failed.");
            } else if (op == 2) {
                JsonArray guilds = new JsonArray();
                JsonObject unavailable = new JsonObject();
                unavailable.addProperty("id", guildId);
                unavailable.addProperty("unavailable", true);
                guilds.add(unavailable);
                JsonObject application = new JsonObject();
                application.add("id", bot.get("id"));
                JsonObject ready = new JsonObject();
                ready.addProperty("v", 10);
                ready.add("user", bot);
                ready.add("guilds", guilds);
                ready.addProperty("session_id", UUID.randomUUID().toString());
                ready.add("private_channels", new JsonArray());
                ready.add("application", application);
                session.dispatch(connection, "READY", ready);
                session.dispatch(connection, "GUILD_CREATE", guild());
                session.ready = true;
                out.println(bot.get("username").getAsString() + " logged in to the gateway");
            }
        }

        @Override
        public void onMessage(WebSocket connection, java.nio.ByteBuffer message) {
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket connection, Exception e) {
            out.println("gateway error: " + e);
        }

        @Override
        public void onStart() {
        }
    }

    /**
     * One gateway connection: its sequence numbers and its zlib stream, which every payload
     * continues and ends with a sync flush.
     */
    private static final class Session {
        private final Deflater deflater = new Deflater();
        private int sequence;
        private volatile boolean ready;

        private synchronized void dispatch(WebSocket connection, String type, JsonObject data) {
            send(connection, 0, type, data);
        }

        private synchronized void send(WebSocket connection, int op, String type, JsonObject data) {
            JsonObject payload = new JsonObject();
            payload.addProperty("op", op);
            payload.add("d", data);
            if (type != null) {
                payload.addProperty("t", type);
                payload.addProperty("s", ++sequence);
            }
            deflater.setInput(payload.toString().getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            do {
                length = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                compressed.write(buffer, 0, length);
            } while (length == buffer.length);
            connection.send(compressed.toByteArray());
        }
    }
}
