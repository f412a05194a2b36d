/*
 * ShsServer: a stand-in for the game's episode server, for local runs and tests only. It is not EA's server
 * and rebuilds none of it: it answers the three requests the game makes (SHS09ServerURL + "action=..."):
 *   list         the packs in <packdir>                UTF "list", int n, {short packId; UTF name} x n, UTF "end"
 *   dl&pack=N    pack N                                short packId, UTF title, int len, payload (len bytes)
 *   gamepoll&C&  a story's poll vote, C its code       byte 2, byte n, short votes x n
 * each after the header the game reads first (Game.readMeta): int 0, short nHints, UTF hint x nHints.
 * A pack file <packdir>/<id>.pack is the record the game stores: short packId, UTF title, archive payload
 * (made by the data build, src/build/java/Pack.java). Hints come from <packdir>/hints.txt, one a line.
 * Polls come from <packdir>/polls.txt, one a line: the codes a story sends for its answers. A code counts one
 * vote for its answer; the reply is the votes of each answer of its line, in order (a code on no line is a poll
 * of one answer). Votes live in memory only.
 *
 * Run: java stubs/server/ShsServer.java <port> <packdir>      (port 0 takes a free one)
 * It listens on 127.0.0.1 only and prints its URL, e.g. http://127.0.0.1:8099/shs09?
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ShsServer {
    private static File packDir;
    private static final Map<String, Integer> votes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        packDir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ShsServer::answer);
        server.start();
        System.out.println("ShsServer: http://127.0.0.1:" + server.getAddress().getPort() + "/shs09?");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("ShsServer: " + query);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int code = 200;
        try {
            String action = query == null ? "" : query.replaceFirst("^action=", "");
            out.writeInt(0);
            List<String> hints = lines("hints.txt");
            out.writeShort(hints.size());
            for (String hint : hints) {
                out.writeUTF(hint);
            }
            if (action.startsWith("list&")) {
                Map<Integer, String> packs = packs();
                out.writeUTF("list");
                out.writeInt(packs.size());
                for (Map.Entry<Integer, String> pack : packs.entrySet()) {
                    out.writeShort(pack.getKey());
                    out.writeUTF(pack.getValue());
                }
                out.writeUTF("end");
            } else if (action.startsWith("dl&pack=")) {
                File file = new File(packDir, Integer.parseInt(action.split("[=&]")[2]) + ".pack");
                if (!file.isFile()) {
                    out.writeShort(-1);
                    out.writeUTF("");
                } else {
                    byte[] pack = Files.readAllBytes(file.toPath());
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack));
                    out.writeShort(in.readShort());
                    out.writeUTF(in.readUTF());
                    int length = in.available();
                    out.writeInt(length);
                    out.write(pack, pack.length - length, length);
                }
            } else if (action.startsWith("gamepoll&")) {
                String vote = action.substring(9, Math.max(9, action.indexOf("&ph=")));
                List<String> poll = List.of(vote);
                for (String line : lines("polls.txt")) {
                    if (List.of(line.trim().split("\\s+")).contains(vote)) {
                        poll = List.of(line.trim().split("\\s+"));
                    }
                }
                synchronized (votes) {
                    votes.merge(vote, 1, Integer::sum);
                    out.writeByte(2);
                    out.writeByte(poll.size());
                    for (String answer : poll) {
                        out.writeShort(votes.getOrDefault(answer, 0));
                    }
                }
            } else {
                code = 404;
            }
        } catch (RuntimeException e) {
            code = 400;
        }
        byte[] body = code == 200 ? bytes.toByteArray() : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream response = exchange.getResponseBody();
        response.write(body);
        response.close();
    }

    /** The lines of a text file in the pack folder that are neither blank nor a # comment. */
    private static List<String> lines(String name) throws IOException {
        File file = new File(packDir, name);
        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#")).toList() : List.of();
    }

    /** Pack id -> title of each <id>.pack in the pack folder. */
    private static Map<Integer, String> packs() throws IOException {
        Map<Integer, String> packs = new TreeMap<>();
        File[] files = packDir.listFiles((dir, name) -> name.endsWith(".pack"));
        for (File file : files == null ? new File[0] : files) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
            packs.put((int) in.readShort(), in.readUTF());
        }
        return packs;
    }
}
