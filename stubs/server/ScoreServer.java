import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's online score server. It speaks the protocol of MainCanvas.register,
 * submit and fetchTable on POST /glbs/asn1 over HTTPS and keeps the registered names, passwords
 * and best scores in memory. Its key is the JVM's default (javax.net.ssl.keyStore; the build makes
 * target/score-server.p12). Start: java stubs/server/ScoreServer.java [port] (8765 unless given).
 */
public class ScoreServer
{
    static final int NAME_TAKEN = 5;
    static final int WRONG_PASSWORD = 7;
    static final int UNKNOWN_NAME = 14;

    final Map<String, String> passwords = new LinkedHashMap<>();
    final Map<String, Integer> best = new LinkedHashMap<>();
    HttpsServer http;

    public static void main(String[] args) throws Exception
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static ScoreServer start(int port) throws Exception
    {
        ScoreServer server = new ScoreServer();
        server.http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.http.createContext("/glbs/asn1", exchange -> {
            byte[] reply = server.answer(new DataInputStream(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        server.http.start();
        return server;
    }

    public void stop()
    {
        http.stop(0);
    }

    static String text(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Reads one request (byte 2, a command, its fields) and writes the reply (byte 2, a status). */
    synchronized byte[] answer(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        in.readByte();
        int command = in.readByte();
        String name = text(in);
        if (command == 0)
        {
            String password = text(in);
            if (passwords.containsKey(name))
                return error(out, bytes, NAME_TAKEN);
            passwords.put(name, password);
            out.writeByte(1);
        }
        else if (command == 35)
        {
            String password = text(in);
            in.readFully(new byte[12]);
            int score = in.readInt();
            if (!passwords.containsKey(name))
                return error(out, bytes, UNKNOWN_NAME);
            if (!passwords.get(name).equals(password))
                return error(out, bytes, WRONG_PASSWORD);
            best.put(name, Math.max(score, best.getOrDefault(name, 0)));
            out.writeByte(36);
        }
        else
        {
            in.readFully(new byte[12]);
            text(in);
            in.readByte();
            in.readByte();
            int offset = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            List<Map.Entry<String, Integer>> table = new ArrayList<>(best.entrySet());
            table.sort((a, b) -> b.getValue() - a.getValue());
            table = table.subList(Math.min(offset, table.size()), Math.min(offset + count, table.size()));
            out.writeByte(40);
            out.writeByte(table.size());
            // each entry: name, rank, score, no second name and no extra data
            for (int i = 0; i < table.size(); i++)
            {
                byte[] entryName = table.get(i).getKey().getBytes(StandardCharsets.UTF_8);
                out.writeByte(entryName.length);
                out.write(entryName);
                out.writeInt(offset + i + 1);
                out.writeInt(table.get(i).getValue());
                out.writeByte(0);
                out.writeByte(0);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] error(DataOutputStream out, ByteArrayOutputStream bytes, int code) throws IOException
    {
        out.writeByte(-128);
        out.writeByte(code);
        return bytes.toByteArray();
    }
}
