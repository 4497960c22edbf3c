// Stand-in for the vendor's native file-transfer core (no registry serves it); see the class comment.
package stubs.fileshare;

import com.samsung.android.allshare.stack.fileshare.api.AllShareFrameworkCoreWrapper;
import com.samsung.android.allshare.stack.fileshare.api.FileShareDeviceWrapper;
import com.samsung.android.allshare.stack.fileshare.data.FTDSessionAcceptInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceSessionInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceTransportInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareHTTPPortInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's native file-transfer core, which no registry serves. The JNI library
 * stubs/native/asf_fileshareserver.c hands every native of AllShareFrameworkCoreNativeAPI to the
 * static method of the same name here; each answers 0 on success. The peer protocol is plain HTTP
 * on 127.0.0.1 (port from the environment variable FTD_PORT, else any free one), as the README
 * describes; the core's events reach FileShareDeviceWrapper and AllShareFrameworkCoreWrapper the
 * way the native library calls them, by name.
 */
public class FileShareCore {

    /** Error code passed with onTransferItemErrorReceived when an upload ends short. */
    static final int TRANSFER_ERROR = 5;
    private static final int CHUNK = 64 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 50;

    static class Transport {
        int id;
        String name;
        long length;
        long downloaded;
        String target = "";
        boolean done;
    }

    static class Session {
        String id;
        String sender;
        String ip;
        String status = "REQUESTED";
        final List<Transport> files = new ArrayList<Transport>();
        long totalSize;
        int successCount;
        boolean accepted;
        volatile boolean ended;
        Thread worker;
    }

    private static final Object lock = new Object();
    private static boolean coreStarted;
    private static File descriptionDir;
    private static File serviceDir;
    private static String udn;
    private static String friendlyName;
    private static String productCap = "";
    private static File downloadDir;
    private static HttpServer server;
    private static final Map<String, String> nics = new LinkedHashMap<String, String>();
    private static final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private static int nextSessionId = 1;

    public static int initializeAllShareFrameworkCore() {
        synchronized (lock) {
            coreStarted = true;
            return 0;
        }
    }

    public static int terminateAllShareFrameworkCore() {
        synchronized (lock) {
            if (server != null) {
                stopFTD();
            }
            udn = null;
            nics.clear();
            coreStarted = false;
            return 0;
        }
    }

    /** Reads the UDN and default friendly name from the deployed device description. */
    public static int initializeFTD(String descriptionPath, String servicePath) {
        synchronized (lock) {
            File description = new File(descriptionPath, "DeviceDescription.xml");
            if (!coreStarted || !description.isFile()
                    || !new File(servicePath, "FileTransport_1.xml").isFile()) {
                return 1;
            }
            try {
                String xml = new String(Files.readAllBytes(description.toPath()), StandardCharsets.UTF_8);
                udn = element(xml, "UDN");
                friendlyName = element(xml, "friendlyName");
            } catch (IOException e) {
                return 1;
            }
            descriptionDir = new File(descriptionPath);
            serviceDir = new File(servicePath);
            return (udn == null) ? 1 : 0;
        }
    }

    public static int terminateFTD() {
        synchronized (lock) {
            if (udn == null) {
                return 1;
            }
            if (server != null) {
                stopFTD();
            }
            udn = null;
            return 0;
        }
    }

    public static int startFTD(String downloadPath) {
        synchronized (lock) {
            if (udn == null || server != null) {
                return 1;
            }
            String port = System.getenv("FTD_PORT");
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                        (port == null || port.isEmpty()) ? 0 : Integer.parseInt(port)), 16);
            } catch (IOException | NumberFormatException e) {
                System.err.println("file-transfer core: cannot listen: " + e);
                return 1;
            }
            downloadDir = new File(downloadPath);
            server.createContext("/", FileShareCore::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            return 0;
        }
    }

    /** Closes the server; sessions still running end, and their threads stop waiting. */
    public static int stopFTD() {
        HttpServer stopping;
        synchronized (lock) {
            if (server == null) {
                return 1;
            }
            stopping = server;
            server = null;
            for (Session session : sessions.values()) {
                if (!session.ended) {
                    session.status = "FAILED";
                    end(session);
                }
            }
        }
        stopping.stop(0);
        return 0;
    }

    public static int getFTDHTTPPort(FileShareHTTPPortInfo port) {
        synchronized (lock) {
            if (server == null) {
                return 1;
            }
            try {
                java.lang.reflect.Field field = FileShareHTTPPortInfo.class.getDeclaredField("httpPort");
                field.setAccessible(true);
                field.setInt(port, server.getAddress().getPort());
            } catch (ReflectiveOperationException e) {
                return 1;
            }
            return 0;
        }
    }

    public static int getFTDUDN(StringBuffer buffer) {
        synchronized (lock) {
            if (udn == null) {
                return 1;
            }
            buffer.append(udn);
            return 0;
        }
    }

    public static int getFTDFriendlyName(StringBuffer buffer) {
        synchronized (lock) {
            if (udn == null) {
                return 1;
            }
            buffer.append(friendlyName);
            return 0;
        }
    }

    public static int setFTDFreindlyName(String name) {
        synchronized (lock) {
            if (udn == null || name == null) {
                return 1;
            }
            friendlyName = name;
            return 0;
        }
    }

    public static int setFTDSecProductCap(String cap) {
        synchronized (lock) {
            if (!coreStarted || cap == null) {
                return 1;
            }
            productCap = cap;
            return 0;
        }
    }

    public static int notifyNICAdded(String nic, String ip, String netmask) {
        synchronized (lock) {
            if (!coreStarted || nic == null) {
                return 1;
            }
            nics.put(nic, ip + "/" + netmask);
            return 0;
        }
    }

    /** An interface that goes away while sessions run is a network exception for the core. */
    public static int notifyNICRemoved(String nic) {
        boolean sessionsRunning = false;
        synchronized (lock) {
            if (!coreStarted || nics.remove(nic) == null) {
                return 1;
            }
            for (Session session : sessions.values()) {
                sessionsRunning |= !session.ended;
            }
        }
        if (sessionsRunning) {
            call(AllShareFrameworkCoreWrapper.getInstance(), "onNetworkExceptionNotify",
                    "NIC_REMOVED", nic, "notifyNICRemoved");
        }
        return 0;
    }

    /** Stops the session: a pending request is refused and its upload stops at the next chunk. */
    public static int cancelFTDSession(String sessionId) {
        synchronized (lock) {
            Session session = sessions.get(sessionId);
            if (session == null || session.ended) {
                return 1;
            }
            session.status = "CANCELED";
            end(session);
            return 0;
        }
    }

    public static int getFTDSession(String sessionId, FileShareDeviceSessionInfo info,
            ArrayList<FileShareDeviceTransportInfo> transports) {
        synchronized (lock) {
            Session session = sessions.get(sessionId);
            if (session == null) {
                return 1;
            }
            fill(session, info);
            for (Transport transport : session.files) {
                transports.add(transportInfo(session, transport));
            }
            return 0;
        }
    }

    private static void end(Session session) {
        session.ended = true;
        if (session.worker != null) {
            session.worker.interrupt();
        }
    }

    private static void fill(Session session, FileShareDeviceSessionInfo info) {
        info.status = session.status;
        info.sessionId = session.id;
        info.friendlyName = session.sender;
        info.ipAddress = session.ip;
        info.description = session.sender;
        info.transportDescription = session.files.get(0).name;
        info.totalSize = session.totalSize;
        info.totalCount = session.files.size();
        info.successCount = session.successCount;
    }

    private static FileShareDeviceTransportInfo transportInfo(Session session, Transport transport) {
        FileShareDeviceTransportInfo info = new FileShareDeviceTransportInfo();
        info.sessionId = session.id;
        info.setId(transport.id);
        info.name = transport.name;
        info.type = "file";
        info.sourceURL = "http://" + session.ip + "/" + transport.name;
        info.targetURL = transport.target;
        info.length = transport.length;
        info.downloadLength = transport.downloaded;
        return info;
    }

    private static FileShareDeviceSessionInfo snapshot(Session session) {
        synchronized (lock) {
            FileShareDeviceSessionInfo info = new FileShareDeviceSessionInfo();
            fill(session, info);
            return info;
        }
    }

    private static ArrayList<FileShareDeviceTransportInfo> snapshot(Session session, Transport transport) {
        synchronized (lock) {
            ArrayList<FileShareDeviceTransportInfo> list = new ArrayList<FileShareDeviceTransportInfo>();
            list.add(transportInfo(session, transport));
            return list;
        }
    }

    /** Calls a core callback by name, as the native library does, whatever its access. */
    private static void call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e);
                }
                return;
            }
        }
    }

    private static void event(String name, Object... args) {
        call(FileShareDeviceWrapper.getInstance(), name, args);
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    // ---- peer protocol ------------------------------------------------------------------------

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/", 3);
            if (method.equals("GET")) {
                get(exchange, path[0]);
            } else if (method.equals("POST") && path[0].equals("sessions") && path.length == 1) {
                createSession(exchange);
            } else if (method.equals("PUT") && path[0].equals("sessions") && path.length == 3) {
                upload(exchange, path[1], URLDecoder.decode(path[2], "UTF-8"));
            } else if (method.equals("DELETE") && path[0].equals("sessions") && path.length == 2) {
                peerCancel(exchange, path[1]);
            } else {
                reply(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private static void get(HttpExchange exchange, String name) throws IOException {
        File file = null;
        String text;
        synchronized (lock) {
            if (name.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("friendlyName: ").append(friendlyName).append('\n');
                sb.append("UDN: ").append(udn).append('\n');
                sb.append("productCap: ").append(productCap).append('\n');
                for (Map.Entry<String, String> nic : nics.entrySet()) {
                    sb.append("interface: ").append(nic.getKey()).append(' ').append(nic.getValue()).append('\n');
                }
                text = sb.toString();
            } else {
                text = null;
                if (name.equals("DeviceDescription.xml")) {
                    file = new File(descriptionDir, name);
                } else if (name.equals("FileTransport_1.xml")) {
                    file = new File(serviceDir, name);
                }
            }
        }
        if (text != null) {
            reply(exchange, 200, text);
        } else if (file != null && file.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            reply(exchange, 404, "not found");
        }
    }

    /** Body: one line a file, "name TAB size". Answers the session id once the app accepts. */
    private static void createSession(HttpExchange exchange) throws IOException {
        Session session = new Session();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            for (String line : body.split("\r?\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] parts = line.split("\t");
                Transport transport = new Transport();
                transport.id = session.files.size() + 1;
                transport.name = new File(parts[0].trim()).getName();
                transport.length = Long.parseLong(parts[1].trim());
                if (transport.name.isEmpty() || transport.length < 0) {
                    throw new IllegalArgumentException(line);
                }
                session.files.add(transport);
                session.totalSize += transport.length;
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "each line: <name><TAB><size>");
            return;
        }
        if (session.files.isEmpty()) {
            reply(exchange, 400, "no files");
            return;
        }
        String sender = exchange.getRequestHeaders().getFirst("X-Sender-Name");
        session.sender = (sender == null) ? "Unknown" : sender;
        session.ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        session.worker = Thread.currentThread();
        synchronized (lock) {
            session.id = String.valueOf(nextSessionId++);
            sessions.put(session.id, session);
        }

        FTDSessionAcceptInfo acceptInfo = new FTDSessionAcceptInfo();
        event("onCreateSessionReceived", session.id, session.files.size(), session.totalSize, acceptInfo);

        synchronized (lock) {
            session.worker = null;
            Thread.interrupted();
            session.accepted = acceptInfo.isAccept && !session.ended;
            if (!session.accepted && !session.ended) {
                session.status = "REFUSED";
                session.ended = true;
            } else if (session.accepted) {
                session.status = "ACCEPTED";
            }
        }
        if (session.accepted) {
            reply(exchange, 200, session.id);
        } else {
            reply(exchange, 403, "refused");
        }
    }

    private static void upload(HttpExchange exchange, String sessionId, String name) throws IOException {
        Session session;
        Transport transport = null;
        synchronized (lock) {
            session = sessions.get(sessionId);
            if (session == null) {
                reply(exchange, 404, "no such session");
                return;
            }
            if (session.ended || !session.accepted || session.worker != null) {
                reply(exchange, 410, "session is not receiving");
                return;
            }
            for (Transport t : session.files) {
                if (t.name.equals(name) && !t.done) {
                    transport = t;
                    break;
                }
            }
            if (transport == null) {
                reply(exchange, 404, "no such file in the session");
                return;
            }
            File free = freeName(name);
            free.createNewFile();
            transport.target = free.getPath();
            transport.downloaded = 0;
            session.status = "TRANSPORTING";
            session.worker = Thread.currentThread();
        }

        event("onTransferItemRequestReceived", snapshot(session), snapshot(session, transport));
        File target = new File(transport.target);
        boolean complete = false;
        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[CHUNK];
            long lastProgress = 0;
            while (transport.downloaded < transport.length && !session.ended) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, transport.length - transport.downloaded));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                synchronized (lock) {
                    transport.downloaded += n;
                }
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS && !session.ended) {
                    lastProgress = now;
                    event("onTransferItemProgressReceived", snapshot(session), snapshot(session, transport));
                }
            }
            complete = transport.downloaded == transport.length;
        } catch (IOException e) {
            complete = false;
        }

        boolean closed = false;
        boolean failed = false;
        synchronized (lock) {
            session.worker = null;
            Thread.interrupted();
            if (complete && !session.ended) {
                transport.done = true;
                session.successCount++;
                closed = session.successCount == session.files.size();
                if (closed) {
                    session.status = "CLOSED";
                    session.ended = true;
                }
            } else if (!session.ended) {
                failed = true;
                session.status = "FAILED";
                session.ended = true;
            }
        }
        if (!transport.done) {
            target.delete();
        }
        if (transport.done) {
            event("onTransferItemProgressReceived", snapshot(session), snapshot(session, transport));
            event("onTransferItemFinishedReceived", snapshot(session), snapshot(session, transport));
            if (closed) {
                event("onCloseSessionReceived", snapshot(session));
            }
            reply(exchange, 200, transport.target);
        } else if (failed) {
            event("onTransferItemErrorReceived", snapshot(session), TRANSFER_ERROR, snapshot(session, transport));
            reply(exchange, 400, "upload ended at " + transport.downloaded + " of " + transport.length + " bytes");
        } else {
            reply(exchange, 410, "session cancelled");
        }
    }

    private static void peerCancel(HttpExchange exchange, String sessionId) throws IOException {
        Session session;
        synchronized (lock) {
            session = sessions.get(sessionId);
            if (session == null || session.ended) {
                reply(exchange, (session == null) ? 404 : 410, "session is not running");
                return;
            }
            session.status = "CANCELED";
            end(session);
        }
        event("onCancelSessionReceived", snapshot(session), true);
        reply(exchange, 200, "cancelled");
    }

    /** An existing file is kept: the new one is stored as "name (1).ext", "name (2).ext", ... */
    private static File freeName(String name) {
        File file = new File(downloadDir, name);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(downloadDir, base + " (" + i + ")" + extension);
        }
        return file;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
