/*
 * Stand-in for the hemophilia community's sign-up server, which the Resources tab's "Join
 * Hemophilia Village" screen posts to (string resources token_api and register_api). The real
 * server cannot be reached here, so this small local HTTP server does its job on this machine: it
 * issues access tokens for the app's API credentials and records the sign-ups it receives.
 *
 *   POST /token     {"username":..,"password":..}  -> 200 {"access_token":..} | 401
 *   POST /register  Authorization: Bearer <token>, the sign-up form as JSON
 *                   -> 201 (new member, recorded) | 302 (email already signed up) | 400 | 401
 */
package communityserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves HTTP/1.1 on the loopback address. start reloads stored sign-ups, binds the socket and
 * gives it to a daemon thread whose serve loop handles one connection at a time. handle reads the
 * request line, headers and a Content-Length body, then dispatches on the path's ending to
 * issueToken or register. Tokens are random UUIDs kept only in memory, so a new server object
 * accepts none issued earlier. With a store file, each new sign-up is appended as a JSON line and
 * read back on the next start. This object's lock guards the token set and sign-up list.
 */
public class CommunitySignUpServer {

    private final int requestedPort;
    private final String username;
    private final String password;
    private final File store;
    private final Set<String> tokens = new HashSet<>();
    private final List<JSONObject> signUps = new ArrayList<>();
    private ServerSocket serverSocket;
    private Thread worker;

    /**
     * @param port     the port to listen on (127.0.0.1); 0 picks a free one, see {@link #getPort()}
     * @param username the API user name the app sends for a token (string resource "username")
     * @param password the API password the app sends for a token (string resource "password")
     * @param store    file that keeps the sign-ups, one JSON object a line, or null to keep them in
     *                 memory only
     */
    public CommunitySignUpServer(int port, String username, String password, File store) {
        this.requestedPort = port;
        this.username = username;
        this.password = password;
        this.store = store;
    }

    /** Starts the server on this machine and keeps it running: args port, username, password (README). */
    public static void main(String[] args) throws Exception {
        new CommunitySignUpServer(Integer.parseInt(args[0]), args[1], args[2], null).start();
        Thread.currentThread().join();
    }

    /** Loads the sign-ups already kept in the store and starts listening. */
    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        loadStore();
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket socket = serverSocket;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(socket);
            }
        }, "community-signup-server");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        try {
            worker.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized int getPort() {
        return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
    }

    /** Copies of the sign-ups recorded so far, oldest first. */
    public synchronized List<JSONObject> getSignUps() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject signUp : signUps) {
            try {
                copy.add(new JSONObject(signUp.toString()));
            } catch (JSONException ignored) {
            }
        }
        return copy;
    }

    private void serve(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(10000);
                handle(client);
            } catch (SocketException closed) {
                // stop() closed the socket
            } catch (IOException e) {
                // a broken request; go on with the next one
            }
        }
    }

    private void handle(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return;
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "/";
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        int length = 0;
        try {
            length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        } catch (NumberFormatException ignored) {
        }
        byte[] body = new byte[Math.max(0, length)];
        int read = 0;
        while (read < body.length) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        String text = new String(body, 0, read, StandardCharsets.UTF_8);

        Reply reply;
        if (!"POST".equals(method)) {
            reply = new Reply(405, "Method Not Allowed", "{\"error\":\"POST only\"}");
        } else if (path.endsWith("/token")) {
            reply = issueToken(text);
        } else if (path.endsWith("/register")) {
            reply = register(headers.get("authorization"), text);
        } else {
            reply = new Reply(404, "Not Found", "{\"error\":\"no such endpoint\"}");
        }
        send(client.getOutputStream(), reply);
    }

    private Reply issueToken(String body) {
        try {
            JSONObject credentials = new JSONObject(body);
            if (username != null && username.equals(credentials.optString("username"))
                    && password != null && password.equals(credentials.optString("password"))) {
                String token = UUID.randomUUID().toString();
                synchronized (this) {
                    tokens.add(token);
                }
                JSONObject reply = new JSONObject();
                reply.put("access_token", token);
                reply.put("token_type", "Bearer");
                return new Reply(200, "OK", reply.toString());
            }
        } catch (JSONException ignored) {
        }
        return new Reply(401, "Unauthorized", "{\"error\":\"bad credentials\"}");
    }

    private Reply register(String authorization, String body) {
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : null;
        synchronized (this) {
            if (token == null || !tokens.contains(token)) {
                return new Reply(401, "Unauthorized", "{\"error\":\"no valid token\"}");
            }
        }
        JSONObject form;
        try {
            form = new JSONObject(body);
        } catch (JSONException e) {
            return new Reply(400, "Bad Request", "{\"error\":\"body is not JSON\"}");
        }
        String email = form.optString("email", "").trim();
        if (email.isEmpty() || form.isNull("email")) {
            return new Reply(400, "Bad Request", "{\"error\":\"email is required\"}");
        }
        synchronized (this) {
            for (JSONObject signUp : signUps) {
                if (email.equalsIgnoreCase(signUp.optString("email"))) {
                    return new Reply(302, "Found", "{\"status\":\"FOUND\"}");
                }
            }
            signUps.add(form);
            appendToStore(form);
        }
        return new Reply(201, "Created", "{\"status\":\"CREATED\"}");
    }

    private void loadStore() throws IOException {
        if (store == null || !store.exists()) {
            return;
        }
        synchronized (this) {
            signUps.clear();
            for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    signUps.add(new JSONObject(line));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private void appendToStore(JSONObject form) {
        if (store == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(store, true)) {
            out.write((form.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the sign-up stays recorded in memory
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(OutputStream out, Reply reply) throws IOException {
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + reply.status + " " + reply.reason + "\r\n"
                + "Content-Type: application/json; charset=UTF-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static final class Reply {
        final int status;
        final String reason;
        final String body;

        Reply(int status, String reason, String body) {
            this.status = status;
            this.reason = reason;
            this.body = body;
        }
    }
}
