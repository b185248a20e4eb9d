package gateway;

import com.cmcc.sso.util.CipherUtil;
import com.cmcc.sso.util.CryptoHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the operator's sign-in server, which the SDK reaches over HTTP(S): a plain HTTP/1.1
 * server on 127.0.0.1:8080 and, over TLS (stubs/gateway/server.p12, signed by the CA of ca.crt), on
 * 127.0.0.1:8443. It answers every request type the SDK sends from the apps, users, SMS codes, SIP
 * passwords and keys it keeps in memory, computing KS and mac from what each request carries.
 * Each Robolectric sandbox loads this class anew: the state (JDK types only) and the sockets are
 * made once per JVM and shared through the system properties.
 */
public final class SignInServer {
    private static final String SHARED = "gateway.SignInServer.state";
    private static final String[] TABLES = {"apps", "users", "codes", "sent", "certs", "sip", "keys", "counts"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SignInServer instance;
    private final Map<String, Object> state;

    public static synchronized SignInServer get() {
        if (instance == null) {
            instance = new SignInServer();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private SignInServer() {
        Properties props = System.getProperties();
        synchronized (props) {
            Map<String, Object> shared = (Map<String, Object>) props.get(SHARED);
            this.state = shared != null ? shared : new HashMap<>();
            if (shared == null) {
                for (String table : TABLES) {
                    this.state.put(table, new HashMap<>());
                }
                try {
                    InetAddress local = InetAddress.getByName("127.0.0.1");
                    serve(bind(8080, local, null));
                    serve(bind(8443, local, tlsContext()));
                } catch (Exception e) {
                    throw new IllegalStateException("sign-in stand-in could not start", e);
                }
                props.put(SHARED, this.state);
            }
        }
    }

    /** Binds the port, waiting while another process (another build) holds it. */
    private static ServerSocket bind(int port, InetAddress local, SSLContext tls) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return tls == null ? new ServerSocket(port, 50, local)
                        : tls.getServerSocketFactory().createServerSocket(port, 50, local);
            } catch (BindException e) {
                if (i >= 600) {
                    throw e;
                }
                if (i == 0) {
                    System.err.println("sign-in stand-in: port " + port + " is in use, waiting for it");
                }
                Thread.sleep(1000);
            }
        }
    }

    private static SSLContext tlsContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gateway/server.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(ServerSocket server) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> answer(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "sign-in stand-in " + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One HTTP/1.1 GET on the connection; the reply's headers carry the answer. */
    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            if (in.readLine() == null) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            StringBuilder reply = new StringBuilder("HTTP/1.1 200 OK\r\n");
            for (Map.Entry<String, String> header : handle(headers).entrySet()) {
                if (header.getValue() != null && !header.getValue().isEmpty()) {
                    reply.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            reply.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Map<String, String> handle(Map<String, String> headers) {
        String auth = headers.containsKey("authorization") ? headers.get("authorization") : headers.get("usermanage");
        if (auth == null) {
            return result(103400);
        }
        String type = "NV";
        String body = auth;
        int space = auth.indexOf(' ');
        int eq = auth.indexOf('=');
        if (space > 0 && (eq < 0 || space < eq)) {
            type = auth.substring(0, space);
            body = auth.substring(space + 1);
        }
        Map<String, String> p = new HashMap<>();
        for (String part : body.split(",")) {
            int sep = part.indexOf("=\"");
            if (sep > 0) {
                p.put(part.substring(0, sep), part.substring(sep + 2).replace("\"", ""));
            }
        }
        synchronized (this.state) {
            table("counts").put(type, count(type) + 1);
            if (!crypto().sign(auth.getBytes(StandardCharsets.UTF_8)).equals(headers.get("signature"))) {
                return result(103401);
            }
            String[] app = (String[]) table("apps").get(p.get("appid"));
            if (app == null && !"NV".equals(type)) {
                return result(103119);
            }
            return handle(type, p, app);
        }
    }

    private Map<String, String> handle(String type, Map<String, String> p, String[] app) {
        String appId = p.get("appid");
        String msisdn = p.containsKey("msisdn") ? p.get("msisdn") : p.get("username");
        String[] user = (String[]) table("users").get(msisdn);
        Map<String, String> reply = result(103000);
        switch (type) {
            case "CK": {
                boolean shortId = appId.length() == 8;
                if (!app[1].equals(p.get("packagename")) || !shortId && !app[2].equals(p.get("signature"))) {
                    return result(103101);
                }
                String key = shortId ? app[0] : app[0].substring(0, 16);
                reply.put("sourceid", app[3]);
                reply.put("apptype", app[4]);
                reply.put("excode", CipherUtil.encrypt(key, app[1]));
                reply.put("sign", CipherUtil.encrypt(key, app[2]));
                return reply;
            }
            case "WP":
            case "HS":
            case "GBA": {
                String mobile = (String) this.state.get("mobile");
                if (mobile == null) {
                    return result(103126);
                }
                if ("GBA".equals(type) && crypto().decrypt(p.get("encKsnaf")) == null) {
                    return result(103124);
                }
                String secret = crypto().decrypt("HS".equals(type) ? p.get("encckek") : p.get("enccnonce"));
                if (table("users").get(mobile) == null) {
                    addUser(mobile, hex(8));
                }
                return issueKey(type, type, mobile, secret, p);
            }
            case "UP":
            case "DUP":
                if (user == null) {
                    return result(103103);
                }
                if ("UP".equals(type) ? !user[0].equals(crypto().decrypt(p.get("encpasswd")))
                        : !useCode(msisdn, p.get("validcode"), null)) {
                    return result("UP".equals(type) ? 103105 : 103108);
                }
                return issueKey(type, type, msisdn, crypto().decrypt(p.get("enccnonce")), p);
            case "UPD_KS": {
                String[] old = (String[]) table("keys").remove(p.get("btid"));
                if (old == null) {
                    return result(103122);
                }
                return issueKey(type, old[3], old[2], crypto().decrypt(p.get("enccnonce")), p);
            }
            case "QAP":
                if (user == null) {
                    return result(103303);
                }
                reply.put("spassword", crypto().encrypt(sipPassword(msisdn, appId)));
                return reply;
            case "SLT":
                for (Iterator<Object> it = table("keys").values().iterator(); it.hasNext(); ) {
                    if (((String[]) it.next())[1].equals(p.get("passid"))) {
                        it.remove();
                    }
                }
                table("keys").remove(p.get("btid"));
                return reply;
            case "NV":
                reply.put("version", "2.6.2.1");
                return reply;
            case "CP":
                if (user == null) {
                    return result(103103);
                }
                if (!user[0].equals(crypto().decrypt(p.get("encoldpasswd")))) {
                    return result(103105);
                }
                user[0] = crypto().decrypt(p.get("encpasswd"));
                return reply;
            case "CV": {
                if (!useCode(msisdn, p.get("validcode"), p.get("msgtype"))) {
                    return result(103108);
                }
                String cert = hex(8);
                table("certs").put(msisdn, cert);
                reply.put("cert", cert);
                return reply;
            }
            case "GC": {
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                codes(msisdn).add(new String[] {code, p.get("msgtype")});
                table("sent").put(msisdn, code);
                return reply;
            }
            case "RG":
            case "RP":
                if ("RG".equals(type) ? user != null : user == null) {
                    return result("RG".equals(type) ? 103265 : 103103);
                }
                if (p.containsKey("validcode") ? !useCode(msisdn, p.get("validcode"), null)
                        : p.get("randomcode") == null || !table("certs").remove(msisdn, p.get("randomcode"))) {
                    return result(103108);
                }
                String password = crypto().decrypt(p.get("encpasswd"));
                if (user == null) {
                    addUser(msisdn, password);
                } else {
                    user[0] = password;
                }
                return reply;
            default:
                return result(103402);
        }
    }

    /** A new key for msisdn: KS from the request's secret and a new Nonce, mac over the reply. */
    private Map<String, String> issueKey(String requestType, String keyType, String msisdn, String secret,
            Map<String, String> p) {
        if (secret == null) {
            return result(103112);
        }
        String passid = ((String[]) table("users").get(msisdn))[1];
        String btid = hex(16);
        String nonce = hex(16);
        String ks = hmac(secret, nonce);
        String shown = "WP".equals(requestType) ? crypto().encrypt(msisdn) : msisdn;
        StringBuilder auth = new StringBuilder(keyType).append(" BTID=\"").append(btid)
                .append("\",Nonce=\"").append(nonce).append("\",lifetime=\"86400\",sqn=\"1\",username=\"")
                .append(shown).append("\",passid=\"").append(passid).append("\",msisdn=\"").append(shown)
                .append("\",email=\"\"");
        if ("2".equals(p.get("isSipApp"))) {
            auth.append(",spassword=\"").append(crypto().encrypt(sipPassword(msisdn, p.get("appid")))).append('"');
        }
        table("keys").put(btid, new String[] {ks, passid, msisdn, keyType});
        Map<String, String> reply = result(103000);
        reply.put("WWW-Authenticate", auth.toString());
        reply.put("mac", hmac(ks, auth.toString()));
        return reply;
    }

    /** An unused SMS code sent to msisdn (of that busitype, if given) is used up. */
    private boolean useCode(String msisdn, String code, String busitype) {
        for (Iterator<String[]> it = codes(msisdn).iterator(); it.hasNext(); ) {
            String[] sent = it.next();
            if (sent[0].equals(code) && (busitype == null || busitype.equals(sent[1]))) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<String[]> codes(String msisdn) {
        return (List<String[]>) table("codes").computeIfAbsent(msisdn, k -> new ArrayList<String[]>());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> table(String name) {
        return (Map<String, Object>) this.state.get(name);
    }

    private static Map<String, String> result(int code) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("resultCode", String.valueOf(code));
        return reply;
    }

    private static CryptoHelper crypto() {
        return CryptoHelper.getInstance(null);
    }

    private static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    public void reset() {
        synchronized (this.state) {
            for (String table : TABLES) {
                table(table).clear();
            }
            this.state.remove("mobile");
        }
    }

    public void registerApp(String appId, String appKey, String packageName, String certDigest, String sourceId, String apptype) {
        synchronized (this.state) {
            table("apps").put(appId, new String[] {appKey, packageName, certDigest, sourceId, apptype});
        }
    }

    public void setMobileNumber(String msisdn) {
        synchronized (this.state) {
            this.state.put("mobile", msisdn);
        }
    }

    public void addUser(String msisdn, String password) {
        synchronized (this.state) {
            table("users").put(msisdn, new String[] {password, hex(8)});
        }
    }

    public String smsCode(String msisdn) {
        synchronized (this.state) {
            return (String) table("sent").get(msisdn);
        }
    }

    public String sipPassword(String msisdn, String appId) {
        synchronized (this.state) {
            return (String) table("sip").computeIfAbsent(msisdn + "/" + appId, k -> hex(4));
        }
    }

    public String password(String msisdn) {
        synchronized (this.state) {
            String[] user = (String[]) table("users").get(msisdn);
            return user == null ? null : user[0];
        }
    }

    public int count(String type) {
        synchronized (this.state) {
            Integer n = (Integer) table("counts").get(type);
            return n == null ? 0 : n;
        }
    }
}
