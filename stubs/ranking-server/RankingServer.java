// Stand-in for the online ranking server, a game's server that is not rebuilt. It speaks the protocol that
// GameScreen.prepareUpload, run and onUploadResponse write and read, keeps in memory the scores that it is
// sent, and answers with the best ten of the group asked for. Start: java stubs/ranking-server/RankingServer.java [port]
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class RankingServer
{
    // the key that GameScreen.run scrambles the request with
    private static final byte[] KEY = "KEY_PLACEHOLDER".getBytes();

    // group -> entries {name, score}, best first
    private final Map<String, List<String[]>> groups = new HashMap<>();

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ranking server on http://localhost:" + server.getAddress().getPort() + "/connectx/in");
    }

    public static HttpServer start(int port) throws IOException
    {
        RankingServer ranking = new RankingServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] response = ranking.answer(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
        return server;
    }

    // request: int type (1 sends a score, 2 asks for the table), UTF portal, UTF game, then UTF name and value
    // pairs, every byte of them XORed with the key's byte at its index; response: long, int status (1: a table
    // follows), int, UTF, int count, count x (UTF name, UTF score)
    synchronized byte[] answer(byte[] request) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
            int type = in.readInt();
            in.readUTF();
            in.readUTF();
            for (int i = request.length - in.available(); i < request.length; i++) {
                request[i] ^= KEY[i % KEY.length];
            }
            Map<String, String> fields = new HashMap<>();
            while (in.available() > 0) {
                fields.put(in.readUTF(), in.readUTF());
            }
            if (type == 1) {
                List<String[]> group = groups.computeIfAbsent(fields.get("scoreGroup"), name -> new ArrayList<>());
                group.add(new String[] {fields.get("playerName"), String.valueOf(Integer.parseInt(fields.get("score")))});
                group.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
            } else if (type != 2) {
                throw new IOException("unknown request type " + type);
            }
            String returnGroup = fields.get("ap-returnScoreGroup");
            List<String[]> table = groups.getOrDefault(returnGroup, new ArrayList<>());
            table = table.subList(0, Math.min(10, table.size()));
            out.writeInt(1);
            out.writeInt(0);
            out.writeUTF(returnGroup);
            out.writeInt(table.size());
            for (String[] entry : table) {
                out.writeUTF(entry[0]);
                out.writeUTF(entry[1]);
            }
        } catch (Exception e) {
            bytes.reset();
            out.writeLong(System.currentTimeMillis());
            out.writeInt(2);
            out.writeInt(0);
            out.writeUTF(String.valueOf(e));
        }
        return bytes.toByteArray();
    }
}
