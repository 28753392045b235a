package fi.dormeza.vowifi.application.engine.pns.farend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push notification backend that PnsNeusoft (engine/pns) talks to over HTTP, which
 * cannot be had. It is a small HTTP server on this machine (loopback only) that answers the app's
 * requests and keeps what they said in memory:
 * - PUT /api/user/{backendId}/{msisdn}/{username}/{password}/ registers the user (the same backend
 *   id and number give the same user again) and answers {"userId": ...};
 * - PUT /api/device/{userId}/{platform}/{token}/{x}/{mode} registers the device of that user (the
 *   same token gives the same device again) and answers {"deviceId": ...};
 * - GET /api/call/started|ended|forward|reset/{userId}/{deviceId}[/{callId}[/{contact}]] is
 *   recorded against that user and device ("started callId", "forward callId contact", "reset").
 * Unknown users, devices and paths get 404. Path segments are percent-decoded. No push is sent
 * from here: a push reaches the app through PnsService (see FirebaseMessagingService).
 * Start it with {@code java -cp target/classes
 * fi.dormeza.vowifi.application.engine.pns.farend.PnsBackend PORT} (each request is printed), or
 * in-process with start(0) on a free port; uri() is the value for the profile key
 * push_notification_backend_uri.
 */
public final class PnsBackend {

    /** A registered user and its devices. */
    public static final class User {
        public final String id;
        public final String backendId;
        public final String msisdn;
        public final String username;
        public final String password;
        public final List<Device> devices = new CopyOnWriteArrayList<>();

        User(String id, String backendId, String msisdn, String username, String password) {
            this.id = id;
            this.backendId = backendId;
            this.msisdn = msisdn;
            this.username = username;
            this.password = password;
        }
    }

    /** A registered device and the call requests made for it, oldest first. */
    public static final class Device {
        public final String id;
        public final String token;
        public final List<String> calls = new CopyOnWriteArrayList<>();

        Device(String id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    private final ServerSocket server;
    private final List<User> users = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private PnsBackend(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "PnsBackend");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the backend on the port of localhost (0: a free one). */
    public static PnsBackend start(int port) throws IOException {
        return new PnsBackend(port);
    }

    /** Runs the backend on the port given as the argument until the process is stopped. */
    public static void main(String[] args) throws IOException, InterruptedException {
        PnsBackend backend = start(Integer.parseInt(args[0]));
        System.out.println("Push backend at " + backend.uri());
        Thread.currentThread().join();
    }

    /** The base address, for the profile key push_notification_backend_uri. */
    public String uri() {
        return "http://localhost:" + server.getLocalPort();
    }

    public List<User> users() {
        return users;
    }

    /** Each request received, as "METHOD decoded-path", oldest first. */
    public List<String> requests() {
        return requests;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8));
                String[] line = String.valueOf(in.readLine()).split(" ");
                String header;
                while ((header = in.readLine()) != null && !header.isEmpty()) {
                    // headers and the (empty) body are not used
                }
                int status = 404;
                String body = "{}";
                if (line.length == 3) {
                    String[] path = line[1].split("\\?")[0].split("/", -1);
                    for (int i = 0; i < path.length; i++) {
                        path[i] = decode(path[i]);
                    }
                    String answer = answer(line[0], path);
                    if (answer != null) {
                        status = 200;
                        body = answer;
                    }
                    requests.add(line[0] + " " + String.join("/", path));
                }
                System.out.println(String.join(" ", line) + " -> " + status + " " + body);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
                        + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("PnsBackend: " + e);
                }
            }
        }
    }

    // path[0] is empty (the path starts with '/'); returns the JSON answer, or null for 404
    private synchronized String answer(String method, String[] path) {
        if (path.length < 4 || !path[1].equals("api")) {
            return null;
        }
        if (method.equals("PUT") && path[2].equals("user") && path.length >= 7) {
            for (User user : users) {
                if (user.backendId.equals(path[3]) && user.msisdn.equals(path[4])) {
                    return "{\"userId\": \"" + user.id + "\"}";
                }
            }
            User user = new User("user" + (users.size() + 1), path[3], path[4], path[5], path[6]);
            users.add(user);
            return "{\"userId\": \"" + user.id + "\"}";
        }
        User user = null;
        for (User u : users) {
            if (u.id.equals(path[path[2].equals("device") ? 3 : 4])) {
                user = u;
            }
        }
        if (user == null) {
            return null;
        }
        if (method.equals("PUT") && path[2].equals("device") && path.length >= 6) {
            for (Device device : user.devices) {
                if (device.token.equals(path[5])) {
                    return "{\"deviceId\": \"" + device.id + "\"}";
                }
            }
            Device device = new Device(user.id + "-device" + (user.devices.size() + 1), path[5]);
            user.devices.add(device);
            return "{\"deviceId\": \"" + device.id + "\"}";
        }
        if (method.equals("GET") && path[2].equals("call") && path.length >= 6) {
            for (Device device : user.devices) {
                if (device.id.equals(path[5])) {
                    StringBuilder call = new StringBuilder(path[3]);
                    for (int i = 6; i < path.length; i++) {
                        call.append(' ').append(path[i]);
                    }
                    device.calls.add(call.toString().trim());
                    return "{}";
                }
            }
        }
        return null;
    }

    // Percent-decoding of a path segment ('+' stays '+')
    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return segment;
        }
    }
}
