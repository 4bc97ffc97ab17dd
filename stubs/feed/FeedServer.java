/*
 * Stand-in for VargPilot's local feed on 127.0.0.1:8080, which RideFeed reads. It speaks the same
 * newline-delimited JSON in UTF-8: a client sends {"subscribe":[paths]}, the server answers
 * {"subscribed":[paths]} and then sends, every 300 ms, the next line of its input file cut down to
 * the subscribed paths, starting the file again at its end until the client hangs up. Each input
 * line is one flat JSON object of "path":value members. Only the JDK is used, so it also runs as a
 * single-file program:
 *
 *   java -Dfeed.port=8080 stubs/feed/FeedServer.java stubs/feed/samples.jsonl
 *
 * feed.port defaults to 8080. Tests run it in-process with new FeedServer(socket, lines) on a thread
 * and stop it by closing their ServerSocket.
 */
package feed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedServer implements Runnable {
    /** A JSON string with its escapes, and a member whose value is a string or a bare literal. */
    private static final String STRING = "\"(?:[^\"\\\\]|\\\\.)*\"";
    private static final Pattern QUOTED = Pattern.compile(STRING),
        LIST = Pattern.compile("\"subscribe\"\\s*:\\s*\\[([^\\]]*)\\]"),
        MEMBER = Pattern.compile("(" + STRING + ")\\s*:\\s*(" + STRING + "|[^,}\\s]+)");
    private final ServerSocket server;
    private final List<String> lines;

    public FeedServer(ServerSocket server, List<String> lines) {
        this.server = server;
        this.lines = lines;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) { System.err.println("usage: java [-Dfeed.port=8080] FeedServer.java samples.jsonl"); System.exit(2); }
        int port = Integer.getInteger("feed.port", 8080);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Feed on 127.0.0.1:" + port + " serving " + args[0]);
        new FeedServer(server, Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)).run();
    }

    /**
     * Accepts clients until the server socket is closed. Each one gets its own daemon thread, so a
     * client left open never keeps the JVM alive once the accepting thread has ended.
     */
    @Override public void run() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "feed client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) { return; }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            // A first line without a subscribe list gets no answer: the connection is just closed.
            String request = in.readLine();
            Matcher list = LIST.matcher(request == null ? "" : request);
            if (!list.find()) return;
            List<String> paths = new ArrayList<>();
            for (Matcher quoted = QUOTED.matcher(list.group(1)); quoted.find(); ) paths.add(quoted.group());
            send(out, "{\"subscribed\":[" + String.join(",", paths) + "]}");
            // A write to a socket the client has closed fails, which ends this loop.
            while (true) {
                for (String line : lines) {
                    StringBuilder update = new StringBuilder();
                    for (Matcher member = MEMBER.matcher(line); member.find(); )
                        if (paths.contains(member.group(1)))
                            update.append(update.length() == 0 ? "{" : ",").append(member.group(1)).append(':').append(member.group(2));
                    // A line with none of the paths is a pause, which also keeps an empty file from spinning.
                    if (update.length() > 0) send(out, update.append('}').toString());
                    Thread.sleep(300);
                }
            }
        } catch (IOException | InterruptedException ended) {}
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
