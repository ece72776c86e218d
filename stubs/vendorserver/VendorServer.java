/*
 * Stand-in for the vendor's server (the app's R.string.url_* addresses): a plain HTTP server on
 * 127.0.0.1 that answers every call the app makes from its own state. Accounts live in memory
 * (register creates them, login checks them); the line list is read from lines.csv next to this
 * file, and every line there points at this machine, where a plain TCP socket answers on the line
 * port. Paid time is a purchase check: no account has any unless a test calls grantTime.
 *
 * Sessions ("connections full"): a session is one online VPN connection, opened or refreshed by
 * statuscheck (keyed by its uniqueid), closed by stopcheck or kick, and dropped after
 * 300 seconds without a statuscheck. An account may have sessionLimit sessions
 * (default 1): login answers exceedsim "1" when that many are online, and ipcheck answers "10"
 * when that many are online from other devices (other usermac).
 */
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VendorServer {
    public static final String DEFAULT_LINES = "stubs/vendorserver/lines.csv";
    /** The checkcode values the app posts to url_mainnet/url_baknet (UpdateCheckTask, RegisterActivity, ForgotActivity). */
    static final Set<String> CHECKCODES = Set.of("CHECKCODE_PLACEHOLDER", "YOUR_CHECK_CODE", "CHECK_CODE_PLACEHOLDER");
    static final int INTERVAL_TIME = 60;

    static class Account {
        String user, password, mobile, linePassword;
        long paidUntil;
        int sessionLimit = 1;
        boolean kicked;
        final List<String> purchases = new ArrayList<>();
    }

    static class Session {
        String user, mac, serverIp, onlineTime, xmit, recv;
        long lastSeen;
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final int requestedPort;
    private final int requestedLinePort;
    private final String linesPath;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<ServerSocket> lineSockets = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private List<String> lineFile = new ArrayList<>();
    private String lineUpdateTime;
    private String version = System.getProperty("vendorserver.version", "1.0");
    private static final long SESSION_TIMEOUT_MILLIS = 300_000;
    private HttpServer http;
    private ExecutorService pool;
    private int linePort;

    /** Port, line port and data file from the system properties vendorserver.port (8086), vendorserver.lineport (1194), vendorserver.lines; the version it announces from vendorserver.version (1.0). */
    public VendorServer() {
        this(Integer.getInteger("vendorserver.port", 8086), Integer.getInteger("vendorserver.lineport", 1194),
                System.getProperty("vendorserver.lines", DEFAULT_LINES));
    }

    public VendorServer(int port, int linePort, String linesPath) {
        this.requestedPort = port;
        this.requestedLinePort = linePort;
        this.linesPath = linesPath;
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(
                args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("vendorserver.port", 8086),
                args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("vendorserver.lineport", 1194),
                args.length > 2 ? args[2] : System.getProperty("vendorserver.lines", DEFAULT_LINES));
        server.start();
        System.out.println("vendorserver: http://127.0.0.1:" + server.getPort() + "/mainnet, lines "
                + server.lineIps() + " port " + server.getLinePort() + ", " + server.lineRows().size() + " lines from " + server.linesPath);
    }

    public synchronized void start() throws IOException {
        loadLines();
        try {
            linePort = requestedLinePort;
            for (String ip : lineIps()) {
                ServerSocket socket = new ServerSocket();
                socket.setReuseAddress(true);
                lineSockets.add(socket);
                socket.bind(new InetSocketAddress(InetAddress.getByName(ip), linePort));
                linePort = socket.getLocalPort();
                Thread accept = new Thread(() -> answerLine(socket), "vendorserver-line-" + ip);
                accept.setDaemon(true);
                accept.start();
            }
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
            pool = Executors.newCachedThreadPool();
            http.setExecutor(pool);
            http.createContext("/", this::handle);
            http.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
        for (ServerSocket socket : lineSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        lineSockets.clear();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getLinePort() {
        return linePort;
    }

    // ---- test API ----

    public synchronized void createAccount(String user, String password, String mobile) {
        if (accounts.containsKey(user)) throw new IllegalArgumentException("account exists: " + user);
        Account a = new Account();
        a.user = user;
        a.password = password;
        a.mobile = mobile == null ? "" : mobile;
        accounts.put(user, a);
    }

    /** Records a purchase of the given seconds of paid time (only tests call this). */
    public synchronized void grantTime(String user, long seconds) {
        Account a = account(user);
        long now = System.currentTimeMillis();
        a.paidUntil = Math.max(a.paidUntil, now) + seconds * 1000;
        a.purchases.add(date(now) + "|" + duration(seconds * 1000) + "|" + date(a.paidUntil));
    }

    /** The next statuscheck of this account answers "4" (kicked); its sessions end now. */
    public synchronized void kick(String user) {
        account(user).kicked = true;
        sessions.values().removeIf(s -> s.user.equals(user));
    }

    public synchronized void setVersion(String version) {
        this.version = version;
    }

    public synchronized void setSessionLimit(String user, int limit) {
        account(user).sessionLimit = limit;
    }

    /** The plain password that ipcheck hands out (encoded) for localremote=1 lines; null before the first ipcheck. */
    public synchronized String getLinePassword(String user) {
        return account(user).linePassword;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> p = params(ex);
            String client = ex.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), p, client);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, Map<String, String> p, String client) {
        switch (path) {
            case "/mainnet":
            case "/baknet": return config(p, client);
            case "/login": return login(p);
            case "/reg": return register(p);
            case "/forgot": return forgot(p);
            case "/mobile": return mobile(p);
            case "/pass": return pass(p);
            case "/statuscheck": return statusCheck(p);
            case "/stopcheck": return stopCheck(p);
            case "/ipcheck": return ipCheck(p);
            case "/ipquery": return ipQuery(p, client);
            case "/linelist.csv": return lineList(p);
            case "/maintop": return page("HuohuPubNet", "<p>当前版本 " + version + "，共 " + lineRows().size()
                    + " 条线路，" + online(null, null) + " 个连接在线。</p>");
            case "/about": return page("关于我们", "<p>HuohuPubNet " + version + "</p><p>服务器: 127.0.0.1:" + getPort() + "</p>");
            case "/agreement": return page("用户协议", "<p>注册即表示同意本协议。账号仅限本人使用，同时在线连接数以购买为准"
                    + "（默认 1 个）；剩余时间用完后需充值才能连接。</p>");
            case "/": return page("HuohuPubNet", "<p><a href=\"/about\">关于我们</a></p>");
            case "/buylog": return buylog(p);
            default:
                if (path.equals("/download/" + apkName())) return new Reply(200, "application/vnd.android.package-archive", apk());
                return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Reply config(Map<String, String> p, String client) {
        if (p.get("checkcode") == null || !CHECKCODES.contains(p.get("checkcode"))) return id("error");
        String host = "127.0.0.1:" + getPort();
        return json("id", "ok", "version", version, "forceupdate", "0", "intervaltime", INTERVAL_TIME,
                "sysdomainname", host, "sys2domainname", host, "sys3domainname", host, "webdomainname", host,
                "web2domainname", host, "wapdomainname", host, "urldownload", "http://" + host + "/download/" + apkName(),
                "localpublicip", client);
    }

    private Reply login(Map<String, String> p) {
        String user = p.get("UserID");
        if (empty(user) || empty(p.get("Upassword"))) return id("0");
        if (!secstr(user).equals(p.get("secstr"))) return id("4");
        Account a = accounts.get(user);
        if (a == null) return id("3");
        if (!a.password.equals(p.get("Upassword"))) return id("2");
        long left = a.paidUntil - System.currentTimeMillis();
        return json("id", "ok", "remainstr", left > 0 ? "剩余" + duration(left) : "无剩余时间",
                "secmobile", a.mobile.length() == 11 ? a.mobile.substring(0, 3) + "****" + a.mobile.substring(7) : a.mobile,
                "exceedsim", online(user, null) >= a.sessionLimit ? "1" : "0",
                "validityvalue", left > 0 ? "2" : "0", "lineupdatetime", lineUpdateTime);
    }

    private Reply register(Map<String, String> p) {
        String user = p.get("UserID"), pw = p.get("Upassword"), mobile = p.get("User_Mobile");
        if (empty(user) || empty(pw) || empty(mobile) || empty(p.get("usermac"))) return id("9");
        if (user.matches(".*[\\u4e00-\\u9fa5].*")) return id("10");
        if (!pw.equals(p.get("Upassword2"))) return id("9");
        if (!mobile.matches("1[356789]\\d{9}")) return id("8");
        if (accounts.containsKey(user)) return id("6");
        createAccount(user, pw, mobile);
        return id("ok");
    }

    private Reply forgot(Map<String, String> p) {
        String user = p.get("UserID"), sec = p.get("secstr");
        if (empty(user)) return id("0");
        if (empty(p.get("Upassword"))) return id("1");
        if (empty(p.get("User_Mobile"))) return id("2");
        if (empty(sec)) return id("3");
        if (!secstr(user).equals(sec)) return id("4");
        Account a = accounts.get(user);
        if (a == null) return id("6");
        if (!a.mobile.equals(p.get("User_Mobile"))) return id("5");
        a.password = p.get("Upassword");
        return id("ok");
    }

    private Reply mobile(Map<String, String> p) {
        String user = p.get("UserID"), mobile = p.get("newmobile"), sec = p.get("secstr");
        if (empty(user)) return id("0");
        if (empty(mobile)) return id("1");
        if (empty(sec)) return id("2");
        if (!secstr(user).equals(sec)) return id("3");
        Account a = accounts.get(user);
        if (a == null) return id("4");
        if (!mobile.matches("1[356789]\\d{9}")) return id("fail");
        a.mobile = mobile;
        return id("ok");
    }

    private Reply pass(Map<String, String> p) {
        Account a = empty(p.get("UserID")) ? null : accounts.get(p.get("UserID"));
        if (a == null) return id("0");
        if (empty(p.get("Upassword"))) return id("1");
        if (empty(p.get("Upassword1"))) return id("2");
        if (empty(p.get("Upassword2"))) return id("3");
        if (!p.get("Upassword1").equals(p.get("Upassword2"))) return id("4");
        if (!a.password.equals(p.get("Upassword"))) return id("5");
        a.password = p.get("Upassword1");
        return id("ok");
    }

    /** "4": kicked by kick(); "5": no paid time left; "ok": session opened/refreshed. */
    private Reply statusCheck(Map<String, String> p) {
        String user = p.get("username"), key = p.get("uniqueid");
        Account a = empty(user) ? null : accounts.get(user);
        if (a == null || !secstr(user).equals(p.get("secstr")) || empty(key)) return id("error");
        if (a.kicked) {
            a.kicked = false;
            sessions.remove(key);
            return id("4");
        }
        if (a.paidUntil <= System.currentTimeMillis()) {
            sessions.remove(key);
            return id("5");
        }
        Session s = sessions.computeIfAbsent(key, k -> new Session());
        s.user = user;
        s.mac = p.get("usermac");
        s.serverIp = p.get("serverip");
        s.onlineTime = p.get("onlinetime");
        s.xmit = p.get("xmitdata");
        s.recv = p.get("recvdata");
        s.lastSeen = System.currentTimeMillis();
        return id("ok");
    }

    private Reply stopCheck(Map<String, String> p) {
        String user = p.get("username");
        if (empty(user) || !secstr(user).equals(p.get("secstr"))) return id("error");
        Session s = sessions.get(p.get("uniqueid"));
        if (s != null && s.user.equals(user)) sessions.remove(p.get("uniqueid"));
        return id("ok");
    }

    private Reply ipCheck(Map<String, String> p) {
        String user = p.get("UserID"), pw = p.get("Upassword");
        if (empty(user) || empty(pw)) return id("0");
        if (!secstr(user).equals(p.get("secstr"))) return id("4");
        Account a = accounts.get(user);
        if (a == null) return id("3");
        if (!a.password.equals(pw)) return id("2");
        boolean authLine = false;
        for (String[] row : lineRows()) {
            authLine |= row[7].equals(p.get("serverip")) && row[13].equals("1");
        }
        if (!authLine) return id("5");
        if (a.paidUntil <= System.currentTimeMillis()) return id("11");
        if (online(user, p.get("usermac")) >= a.sessionLimit) return id("10");
        if (a.linePassword == null) a.linePassword = token();
        return json("id", "ok", "dusername", "vpn_" + user, "dpassword", encodeForApp(a.linePassword));
    }

    private Reply ipQuery(Map<String, String> p, String client) {
        String user = p.get("UserID");
        if (empty(user) || !secstr(user).equals(p.get("secstr"))) return id("4");
        return json("id", "ok", "publicip", client, "publicipalltxt", client + " 本机");
    }

    private Reply lineList(Map<String, String> p) {
        String user = p.get("UserID");
        if (empty(user) || !accounts.containsKey(user) || !secstr(user).equals(p.get("secstr"))) {
            return new Reply(403, "text/plain; charset=utf-8", "forbidden".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < lineFile.size(); i++) {
            String[] f = lineFile.get(i).split(",");
            if (i >= 2 && f.length == 15) f[8] = String.valueOf(linePort);
            csv.append(i >= 2 && f.length == 15 ? String.join(",", f) : lineFile.get(i)).append('\n');
        }
        return new Reply(200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply buylog(Map<String, String> p) {
        String user = p.get("UserName");
        Account a = empty(user) ? null : accounts.get(user);
        if (a == null || !secstr(user).equals(p.get("secstr"))) return page("充值记录", "<p>用户信息错误</p>");
        StringBuilder rows = new StringBuilder("<table><tr><th>时间</th><th>充值</th><th>到期</th></tr>");
        for (String purchase : a.purchases) {
            rows.append("<tr><td>").append(purchase.replace("|", "</td><td>")).append("</td></tr>");
        }
        rows.append("</table>");
        return page("充值记录", "<p>用户: " + html(user) + "</p>" + (a.purchases.isEmpty() ? "<p>暂无充值记录</p>" : rows));
    }

    // ---- helpers ----

    private void loadLines() throws IOException {
        File file = new File(linesPath);
        if (file.isFile()) {
            lineFile = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            lineUpdateTime = date(file.lastModified());
            return;
        }
        try (InputStream in = VendorServer.class.getResourceAsStream("lines.csv")) {
            if (in == null) throw new IOException("line list not found: " + file.getAbsolutePath());
            lineFile = new ArrayList<>(List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
            lineUpdateTime = date(System.currentTimeMillis());
        }
    }

    private List<String[]> lineRows() {
        List<String[]> rows = new ArrayList<>();
        for (int i = 2; i < lineFile.size(); i++) {
            String[] f = lineFile.get(i).split(",");
            if (f.length == 15 && !f[0].equals("startconfig")) rows.add(f);
        }
        return rows;
    }

    private Set<String> lineIps() {
        Set<String> ips = new LinkedHashSet<>();
        for (String[] row : lineRows()) ips.add(row[7]);
        return ips;
    }

    private void answerLine(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                socket.accept().close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Online sessions of user (all users if null), leaving out those from usermac exceptMac. */
    private int online(String user, String exceptMac) {
        long oldest = System.currentTimeMillis() - SESSION_TIMEOUT_MILLIS;
        sessions.values().removeIf(s -> s.lastSeen < oldest);
        int n = 0;
        for (Session s : sessions.values()) {
            if ((user == null || s.user.equals(user)) && (exceptMac == null || !exceptMac.equals(s.mac))) n++;
        }
        return n;
    }

    private Account account(String user) {
        Account a = accounts.get(user);
        if (a == null) throw new IllegalArgumentException("no such account: " + user);
        return a;
    }

    private String apkName() {
        return "huohupubnet-" + version + ".apk";
    }

    /** The update package: a small zip that names the version it stands for. */
    private byte[] apk() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("huohupubnet " + version + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The inverse of the app's NetworkUtils.decodeString (plain must be at least 4 bytes). */
    static String encodeForApp(String plain) {
        Base64.Encoder b64 = Base64.getEncoder();
        String s = b64.encodeToString(plain.getBytes(StandardCharsets.UTF_8));
        s = s.substring(4, 8) + s.substring(0, 4) + s.substring(8);
        s = b64.encodeToString(s.getBytes(StandardCharsets.UTF_8));
        s = s.substring(6, 12) + s.substring(0, 6) + s.substring(12);
        for (int i = 0; i < 4; i++) s = b64.encodeToString(s.getBytes(StandardCharsets.UTF_8));
        return s;
    }

    static String secstr(String user) {
        return md5(md5(user).substring(6, 12)).substring(8, 14);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 10; i++) t.append(chars.charAt(random.nextInt(chars.length())));
        return t.toString();
    }

    /** Form body, then query string, then headers (the app's request builders may use any of them). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) p.put(h.getKey(), h.getValue().get(0));
        }
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static Reply id(String id) {
        return json("id", id);
    }

    private static Reply json(Object... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) s.append(',');
            s.append('"').append(kv[i]).append("\":");
            if (kv[i + 1] instanceof Number) {
                s.append(kv[i + 1]);
            } else {
                s.append('"').append(String.valueOf(kv[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return new Reply(200, "application/json; charset=utf-8", s.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(String title, Object body) {
        String text = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String duration(long millis) {
        long minutes = millis / 60_000;
        return minutes / 1440 + "天" + minutes % 1440 / 60 + "小时" + minutes % 60 + "分钟";
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
