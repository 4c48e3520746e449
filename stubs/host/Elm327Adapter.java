/*
 * Stand-in for the OBD adapter, a device that can't be had here: a small ELM327 that answers each
 * command ending in a carriage return with its echo, the reply and "\r\r>". ATZ and ATI give its
 * declared id, ATIGN "ON", ATPPS a short programmable parameter table, the commands it is told
 * to reject "?", the commands it is told to ignore nothing at all, and every other command "OK".
 * It serves TCP on a port (main, for "WIFI (custom)" pointed at 127.0.0.1) or a stream pair
 * (a Bluetooth socket's streams).
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class Elm327Adapter {
    public final String id;
    public final Set<String> rejected = new HashSet<>();
    public final Set<String> ignored = new HashSet<>();
    /** The TCP connection being served, if any. */
    public volatile Socket connection;

    /**
     * @param id       the declared id, such as "ELM327 v1.5"
     * @param rejected commands answered "?"
     * @param ignored  commands never answered
     */
    public Elm327Adapter(final String id, final Collection<String> rejected, final Collection<String> ignored) {
        this.id = id;
        for (final String command : rejected) {
            this.rejected.add(normalize(command));
        }
        for (final String command : ignored) {
            this.ignored.add(normalize(command));
        }
    }

    private static String normalize(final String command) {
        return command.replace(" ", "").toUpperCase();
    }

    /** The reply to one command, without echo and prompt, or null when it gets none. */
    public String reply(final String command) {
        final String normalized = normalize(command);
        if (ignored.contains(normalized)) {
            return null;
        }
        if (rejected.contains(normalized)) {
            return "?";
        }
        switch (normalized) {
            case "ATZ":
                return "\r" + id;
            case "ATI":
                return id;
            case "ATIGN":
                return "ON";
            case "ATPPS":
                return "00:FF F  01:FF F  02:FF F  03:32 F\r04:01 F  05:FF F  06:F1 F  07:09 F";
            default:
                return "OK";
        }
    }

    /** Answers the commands read from in on out until in ends. */
    public void serve(final InputStream in, final OutputStream out) throws IOException {
        final StringBuilder command = new StringBuilder();
        int read;
        while ((read = in.read()) != -1) {
            if (read == '\r') {
                final String reply = reply(command.toString());
                if (reply != null) {
                    out.write((command + "\r" + reply + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                command.setLength(0);
            } else if (read != '\n') {
                command.append((char) read);
            }
        }
    }

    /** Serves the connections to server one at a time until it is closed. */
    public void serve(final ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                connection = socket;
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (final IOException e) {
                // The connection or the server was closed
            } finally {
                connection = null;
            }
        }
    }

    /** Closes the connection being served, as an adapter that is switched off. */
    public void hangUp() throws IOException {
        final Socket socket = connection;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Serves TCP on 127.0.0.1. Arguments: port, declared id, then optionally the commands to
     * reject and the commands to ignore, each a comma-separated list.
     */
    public static void main(final String[] args) throws IOException {
        final Elm327Adapter adapter = new Elm327Adapter(args[1],
                args.length > 2 ? Arrays.asList(args[2].split(",")) : Arrays.asList(),
                args.length > 3 ? Arrays.asList(args[3].split(",")) : Arrays.asList());
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("ELM327 stand-in \"" + adapter.id + "\" on 127.0.0.1:" + server.getLocalPort());
            adapter.serve(server);
        }
    }
}
