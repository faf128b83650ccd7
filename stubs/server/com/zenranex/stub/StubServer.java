/*
 * A stand-in, not the real services: one small program that plays the SDK server
 * (sdk.gamesdk.example, sdktest.gamesdk.example: /api/v1/*.ashx), the connector entrance
 * (connector.gamesdk.example, testconnector.gamesdk.example: /client/entrance), HelpBot's token
 * service (token-service.example) and HelpBot's helpdesk (helpdesk.example), on 127.0.0.1:80 and :443
 * (another loopback address with -Dstub.address, which the hosts file then names).
 * Accounts, tokens and orders are kept in memory; apps, products and settings come from stubs/data.json
 * (or -Dstub.data=<file>).
 * It credits NO payment: Pay and MockPay answer unpaid. Coins change only where Buy deducts a price and
 * where test code calls setCoins.
 * No SMS is sent: each code is printed to stdout as "SMS to <mobile>: <code>" and lastSms(mobile) returns it.
 * Run alone: java -cp <classes>:<gson.jar> -Dstub.keystore=<jks, password changeit> com.zenranex.stub.StubServer
 */
package com.zenranex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request runs under one class-wide lock. handle picks a branch by the Host header (port
 * dropped, lower-cased) and the path. For SDK and connector calls it looks up a handler by the
 * .ashx name or by the method parameter. It then checks the MD5 sign, made from the sorted query
 * pairs plus the app's key from the data file, and turns a thrown Fail into a {code, message}
 * answer with status 200. Login handlers mint a random token mapped to the account, and later
 * calls find the account through that token. Connector method 201 trades that token for a session,
 * which 202 then requires.
 */
public final class StubServer {
    private interface Handler {
        JsonObject handle(Map<String, String> p, HttpExchange ex);
    }

    /** A failed request: answered as {"code": code, "message": message}. */
    private static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Account {
        String id, name, password = "", mobile = "", email = "", deviceId = "", nickname, usertype = "0";
        String idName = "", idNum = "";
        boolean changeVerified;
        int coins;
        final Map<String, String> third = new HashMap<>(); // type ("1" Weibo, "7" WeChat, "8" QQ) -> nickname
        final List<JsonObject> payLog = new ArrayList<>(), buyLog = new ArrayList<>();
        final List<String> orders = new ArrayList<>();
    }

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern ASHX = Pattern.compile("^/api/v1/(\\w+)\\.ashx$");
    private static final Map<String, Handler> SDK = new HashMap<>(), CONNECTOR = new HashMap<>();
    private static final Map<String, Account> accounts = new LinkedHashMap<>(), tokens = new HashMap<>(),
            thirdIds = new HashMap<>(), sessions = new HashMap<>();
    private static final Map<String, String> sms = new HashMap<>(), lastSms = new HashMap<>(),
            remain = new HashMap<>(), helpTokens = new HashMap<>();
    private static JsonObject data;
    private static int nextId;
    private static HttpServer http;

    private StubServer() {
    }

    // ---------------------------------------------------------------- public API

    /** Starts HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (keystore -Dstub.keystore); once per JVM. */
    public static synchronized void start() {
        if (http != null) return;
        if (data == null) reset();
        HttpServer plain = null;
        try {
            plain = HttpServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 80), 0);
            serve(plain);
            String keystore = System.getProperty("stub.keystore");
            if (keystore == null) {
                System.err.println("stub.keystore not set: the stand-in serves HTTP only, no HTTPS on 443");
            } else {
                char[] pass = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(keystore)) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer secure = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
                serve(secure);
            }
            http = plain;
        } catch (Exception e) {
            if (plain != null) plain.stop(0);
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    /** Forgets all accounts, tokens, codes, orders and sessions and reloads the data file. */
    public static synchronized void reset() {
        try {
            data = JsonParser.parseString(Files.readString(Paths.get(System.getProperty("stub.data", "stubs/data.json"))))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data file not readable", e);
        }
        for (Map<?, ?> m : List.of(accounts, tokens, thirdIds, sessions, sms, lastSms, remain, helpTokens)) m.clear();
        nextId = 100000;
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = newAccount(o.get("name").getAsString(), "");
            a.email = o.get("email").getAsString();
            a.password = o.get("password").getAsString();
        }
    }

    /** Test hook: sets the coin balance of the account with that name (or mobile or e-mail). */
    public static synchronized void setCoins(String accountName, int coins) {
        Account a = find(accountName);
        if (a == null) throw new IllegalArgumentException("no account " + accountName);
        a.coins = coins;
    }

    /** Test hook: the remaining play minutes that method 204 answers for that user id. */
    public static synchronized void setRemain(String userId, String minutes) {
        remain.put(userId, minutes);
    }

    /** Test hook: the data file's contents as the stand-in now answers from them, for a test to change a setting. */
    public static synchronized JsonObject data() {
        return data;
    }

    /** The last SMS code "sent" to that mobile, or null. */
    public static synchronized String lastSms(String mobile) {
        return lastSms.get(mobile);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in servers on 127.0.0.1:80 and :443 (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- SDK server: /api/v1/<name>.ashx

    static {
        SDK.put("Initialize", (p, ex) -> copy(ok("初始化成功"), data.getAsJsonObject("init")));
        SDK.put("SendRegisterSMS", (p, ex) -> {
            if (find(g(p, "bind")) != null) throw fail("该手机号已注册");
            return sendSms("register", g(p, "bind"));
        });
        SDK.put("Register", (p, ex) -> {
            String mobile = g(p, "accountname");
            if (find(mobile) != null) throw fail("该手机号已注册");
            if (g(p, "password").isEmpty()) throw fail("密码不能为空");
            checkSms("register", mobile, g(p, "randomnum"));
            Account a = newAccount(mobile, mobile);
            a.password = g(p, "password");
            return login(a, "注册成功");
        });
        SDK.put("Login", (p, ex) -> {
            Account a = find(g(p, "accountname"));
            if (a == null || a.password.isEmpty() || !a.password.equalsIgnoreCase(g(p, "password"))) {
                throw fail("账号或密码错误");
            }
            return login(a, "登录成功");
        });
        SDK.put("SendMobileLoginSMS", (p, ex) -> sendSms("login", g(p, "mobile")));
        SDK.put("MobileLogin", (p, ex) -> {
            String mobile = g(p, "mobile");
            checkSms("login", mobile, g(p, "randomnum"));
            Account a = byMobile(mobile);
            return login(a != null ? a : newAccount(mobile, mobile), "登录成功");
        });
        SDK.put("QuickLogin", (p, ex) -> {
            String device = g(p, "deviceid").isEmpty() ? g(p, "newdeviceid") : g(p, "deviceid");
            if (device.isEmpty()) throw fail("设备号为空");
            Account a = accounts.values().stream().filter(x -> device.equals(x.deviceId)).findFirst().orElse(null);
            if (a == null) {
                a = newAccount("guest" + (nextId + 1), "");
                a.deviceId = device;
                a.usertype = "1";
                a.nickname = "游客" + a.id;
            }
            return login(a, "登录成功");
        });
        SDK.put("VerifyToken", (p, ex) -> user(byToken(p), g(p, "token"), "登录成功"));
        SDK.put("ThirdLogin", (p, ex) -> {
            if (!"1".equals(g(p, "type"))) throw fail("不支持的登录方式");
            String base = (ex instanceof HttpsExchange ? "https://" : "http://") + host(ex);
            return ok("", "desc", b64(base + "/weibo/authorize"));
        });
        SDK.put("ThirdVerify", (p, ex) -> {
            String type = g(p, "type");
            String label = Map.of("1", "微博", "7", "微信", "8", "QQ").get(type);
            if (label == null) throw fail("不支持的登录方式");
            // Weibo and WeChat send their code in "code"; QQ sends its access token in "other".
            String credential = g(p, "code").isEmpty() ? g(p, "other") : g(p, "code");
            if (credential.isEmpty()) throw fail("授权失败");
            String key = type + ":" + credential;
            Account owner = thirdIds.get(key);
            if ("1".equals(g(p, "action"))) {
                if (owner == null) {
                    owner = newAccount(Map.of("1", "wb_", "7", "wx_", "8", "qq_").get(type) + (nextId + 1), "");
                    owner.nickname = label + "用户" + owner.id;
                    owner.third.put(type, owner.nickname);
                    thirdIds.put(key, owner);
                }
                return login(owner, "登录成功");
            }
            Account a = accounts.get(g(p, "platformid"));
            if (a == null) throw fail("账号不存在");
            if (owner != null && owner != a) throw fail("该" + label + "账号已绑定其他账号");
            if (owner == null && a.third.containsKey(type)) throw fail("已绑定" + label);
            a.third.put(type, label + "用户" + a.id);
            thirdIds.put(key, a);
            return user(a, "", "绑定成功");
        });
        SDK.put("SendBindSMS", (p, ex) -> {
            byToken(p);
            if (byMobile(g(p, "bind")) != null) throw fail("该手机号已被绑定");
            return sendSms("bind", g(p, "bind"));
        });
        SDK.put("BindMobile", (p, ex) -> {
            Account a = byToken(p);
            String mobile = g(p, "bind");
            if (byMobile(mobile) != null) throw fail("该手机号已被绑定");
            checkSms("bind", mobile, g(p, "randomnum"));
            a.mobile = mobile;
            a.usertype = "0";
            if ("true".equals(g(p, "resetpassword")) && !g(p, "password").isEmpty()) a.password = g(p, "password");
            return ok("绑定成功");
        });
        SDK.put("ChangeMobileStep1", (p, ex) -> sendSms("change-old", boundMobile(p)));
        SDK.put("ChangeMobileStep2", (p, ex) -> {
            String mobile = boundMobile(p);
            checkSms("change-old", mobile, g(p, "randomnum"));
            byToken(p).changeVerified = true;
            return ok("验证成功");
        });
        SDK.put("ChangeMobileStep3", (p, ex) -> sendSms("change-new", newMobile(p)));
        SDK.put("ChangeMobileStep4", (p, ex) -> {
            String mobile = newMobile(p);
            checkSms("change-new", mobile, g(p, "randomnum"));
            Account a = byToken(p);
            a.mobile = mobile;
            a.changeVerified = false;
            return ok("绑定成功");
        });
        SDK.put("IsBindMobile", (p, ex) -> {
            Account a = find(g(p, "accountname"));
            if (a == null) throw fail("账号不存在");
            return ok("", "isbind", a.mobile.isEmpty() ? 0 : 1, "mobile", a.mobile);
        });
        SDK.put("SendResetPwdSMS", (p, ex) -> sendSms("reset", resetAccount(p).mobile));
        SDK.put("ResetPassword", (p, ex) -> {
            Account a = resetAccount(p);
            if (g(p, "password").isEmpty()) throw fail("密码不能为空");
            checkSms("reset", a.mobile, g(p, "randomnum"));
            a.password = g(p, "password");
            return ok("密码重置成功");
        });
        SDK.put("ModifyPassword", (p, ex) -> {
            Account a = byToken(p);
            if (a.password.isEmpty() || !a.password.equalsIgnoreCase(g(p, "password"))) throw fail("原密码错误");
            if (g(p, "newpassword").isEmpty()) throw fail("新密码不能为空");
            a.password = g(p, "newpassword");
            return ok("密码修改成功");
        });
        SDK.put("GetBindingStatus", (p, ex) -> {
            Account a = byToken(p);
            return ok("", "mobile", a.mobile, "qq", a.third.getOrDefault("8", ""),
                    "weixin", a.third.getOrDefault("7", ""), "weibo", a.third.getOrDefault("1", ""), "email", a.email);
        });
        SDK.put("BindIdentity", (p, ex) -> {
            Account a = byToken(p);
            String num = g(p, "idcardnum").toUpperCase();
            if (g(p, "idcardname").trim().isEmpty()) throw fail("请输入真实姓名");
            if (birth(num) == null) throw fail("身份证号码不正确");
            a.idName = g(p, "idcardname").trim();
            a.idNum = num;
            return ok("实名认证成功", "loginResult", identity(a));
        });
        SDK.put("GetProduct", (p, ex) -> {
            byToken(p);
            JsonObject pr = product(g(p, "productid"));
            return ok("", "productid", pr.get("id").getAsString(), "productname", b64(pr.get("name").getAsString()),
                    "productprice", pr.get("price").getAsString(), "productdesc", b64(pr.get("desc").getAsString()));
        });
        SDK.put("GetUserCoins", (p, ex) -> ok("", "coin", byToken(p).coins, "rate", 100));
        SDK.put("Buy", (p, ex) -> {
            Account a = byToken(p);
            JsonObject pr = product(g(p, "productid"));
            int price = pr.get("price").getAsInt();
            if (a.coins < price) throw fail("卓越币余额不足");
            a.coins -= price;
            a.buyLog.add(0, ok(null, "pname", pr.get("name").getAsString(), "pnum", "1", "coin", String.valueOf(price),
                    "date", now(), "orderid", g(p, "order")));
            return ok("购买成功", "productid", pr.get("id").getAsString(), "order", g(p, "order"));
        });
        SDK.put("CreateOrder", (p, ex) -> {
            String order = newOrder();
            byToken(p).orders.add(order);
            return ok("", "order", order);
        });
        SDK.put("Pay", (p, ex) -> {
            Account a = byToken(p);
            String order = g(p, "order"), channel = g(p, "chargechannel");
            if (!a.orders.remove(order)) throw fail("订单不存在");
            int coins = positive(g(p, "charge"));
            String payName = Map.of("11", "zhifubao", "41", "weixin").get(channel);
            if (payName == null) throw fail("不支持的支付方式");
            for (JsonElement d : data.getAsJsonObject("init").getAsJsonObject("settings").getAsJsonArray("disablePay")) {
                if (payName.equals(d.getAsString())) throw fail("该支付方式已关闭");
            }
            a.payLog.add(0, ok(null, "money", String.valueOf(coins), "paytype", "11".equals(channel) ? "1" : "13",
                    "coin", String.valueOf(coins), "date", now(), "orderid", order));
            JsonObject wx = ok(null, "appid", "", "partnerid", "", "prepayid", "", "noncestr", "", "timestamp", "",
                    "package", "", "sign", "");
            String desc = "";
            if ("41".equals(channel)) {
                JsonObject req = JsonParser.parseString(g(p, "weixinpay").isEmpty() ? "{}" : g(p, "weixinpay")).getAsJsonObject();
                // The prepayid here is made up locally from random bytes, whereas a real WeChat
                // Pay prepay id is issued by WeChat Pay's own server.
                TreeMap<String, String> w = new TreeMap<>(Map.of("appid", str(req, "weixinappid"),
                        "partnerid", str(req, "mchid"), "prepayid", "wx" + randomHex(14), "noncestr", randomHex(16),
                        "timestamp", now(), "package", "Sign=WXPay"));
                w.put("sign", md5(join(w) + "&key=" + appKey(p)).toUpperCase());
                w.forEach(wx::addProperty);
            } else {
                JsonObject biz = ok(null, "out_trade_no", order, "total_amount",
                        String.format("%d.%02d", coins / 100, coins % 100), "subject", coins + "卓越币",
                        "product_code", "QUICK_MSECURITY_PAY");
                String unsigned = "app_id=" + data.get("alipayAppId").getAsString() + "&biz_content=" + enc(biz.toString())
                        + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                        + enc(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))) + "&version=1.0";
                desc = b64(unsigned + "&sign=" + enc(b64(md5(unsigned + appKey(p))))); // not a real RSA signature
            }
            return ok("", "charge", String.valueOf(coins), "order", order, "chargechannel", channel, "desc", desc,
                    "weixinparam", wx, "shengparam", "");
        });
        SDK.put("MockPay", (p, ex) -> {
            byToken(p);
            JsonObject o = ok("未到账：替身服务器不入账", "charge", g(p, "charge"));
            o.addProperty("code", "0");
            return o;
        });
        SDK.put("GetPayLog", (p, ex) -> page(byToken(p).payLog, p));
        SDK.put("GetBuyLog", (p, ex) -> page(byToken(p).buyLog, p));

        // ------------------------------------------------------------ connector entrance: method param
        CONNECTOR.put("200", (p, ex) -> copy(ok(""), data.getAsJsonObject("antiAddiction")));
        CONNECTOR.put("201", (p, ex) -> {
            Account a = tokens.get(g(p, "token"));
            if (a == null || !a.id.equals(g(p, "uid"))) throw new Fail("5", "登录校验失败");
            String session = randomHex(16);
            sessions.put(session, a);
            return ok("登录成功", "userid", a.id, "sessionid", session, "identity", identity(a), "idnum", a.idNum);
        });
        CONNECTOR.put("202", (p, ex) -> {
            Account a = sessions.get(g(p, "sessionid"));
            if (a == null || !a.id.equals(g(p, "userid"))) throw new Fail("5", "会话已失效");
            product(g(p, "productid"));
            return ok("", "order", newOrder());
        });
        CONNECTOR.put("203", (p, ex) -> {
            user(g(p, "uid"));
            return ok("上报成功");
        });
        CONNECTOR.put("204", (p, ex) -> ok("", "remain",
                remain.getOrDefault(user(g(p, "uid")).id, data.get("remain").getAsString())));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static void serve(HttpServer server) throws InterruptedException {
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread, so the server's own dispatcher thread is a daemon too and never
        // keeps a test or example JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = host(ex), path = ex.getRequestURI().getPath();
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            synchronized (StubServer.class) {
                if (host.startsWith("token-service") && path.equals("/mt2/generate_token")) {
                    tokenService(ex);
                } else if (host.startsWith("helpdesk")) {
                    helpdesk(ex, path, p);
                } else if (host.startsWith("sdk") && path.equals("/weibo/authorize")) {
                    send(ex, 200, "text/html", "<html><body><h3>微博授权（替身）</h3><input id='u' value='weibo_user'>"
                            + "<button onclick=\"location.href='http://sdk.studio.example/pages/ThirdParty/weibo.html?code='"
                            + "+encodeURIComponent(document.getElementById('u').value)\">授权</button></body></html>");
                } else {
                    Handler h = null;
                    Matcher m = ASHX.matcher(path);
                    if (host.startsWith("sdk") && m.matches()) {
                        h = SDK.get(m.group(1));
                    } else if (host.contains("connector") && path.equals("/client/entrance")) {
                        h = CONNECTOR.get(g(p, "method"));
                    }
                    if (h == null) {
                        send(ex, 404, "application/json", ok("not found", "code", "0").toString());
                        return;
                    }
                    JsonObject out;
                    try {
                        if (!signed(p)) throw fail("sign error");
                        out = h.handle(p, ex);
                    } catch (Fail f) {
                        out = ok(f.getMessage(), "code", f.code);
                    }
                    send(ex, 200, "application/json", out.toString());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", ok("server error", "code", "0").toString());
        } finally {
            ex.close();
        }
    }

    private static void tokenService(HttpExchange ex) throws IOException {
        String uid = "";
        try {
            for (JsonElement e : JsonParser.parseString(body(ex)).getAsJsonObject().getAsJsonArray("identities")) {
                if ("uid".equals(str(e.getAsJsonObject(), "identifier"))) uid = str(e.getAsJsonObject(), "value");
            }
        } catch (RuntimeException ignored) {
            // answered below as a bad request
        }
        if (uid.isEmpty()) {
            send(ex, 400, "application/json", "{\"message\":\"uid required\"}");
            return;
        }
        String token = randomHex(24);
        helpTokens.put(token, uid);
        send(ex, 200, "application/json", ok(null, "token", token).toString());
    }

    private static void helpdesk(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (path.equals("/api/v1/login") && "POST".equals(ex.getRequestMethod())) {
            String uid = null;
            try {
                uid = helpTokens.get(str(JsonParser.parseString(body(ex)).getAsJsonObject(), "token"));
            } catch (RuntimeException ignored) {
                // an unreadable body is an invalid token
            }
            if (uid == null) send(ex, 401, "application/json", "{\"code\":401,\"message\":\"invalid token\"}");
            else send(ex, 200, "application/json", ok(null, "code", 0, "user_id", uid).toString());
        } else if (path.equals("/conversation")) {
            String uid = helpTokens.get(g(p, "token"));
            if (uid == null) {
                send(ex, 401, "text/html", "<html><body><h3>invalid token</h3></body></html>");
                return;
            }
            String meta = g(p, "meta");
            try {
                meta = PRETTY.toJson(JsonParser.parseString(meta));
            } catch (RuntimeException ignored) {
                // shown as sent
            }
            send(ex, 200, "text/html", "<html><head><meta charset='utf-8'><title>客服会话</title></head><body>"
                    + "<h3>客服会话（替身）</h3><p>用户：" + html(uid) + "</p><p>渠道：" + html(g(p, "channel_id"))
                    + "</p><p>暂无消息，请描述您的问题。</p><h4>meta</h4><pre>" + html(meta) + "</pre></body></html>");
        } else {
            send(ex, 404, "application/json", "{\"code\":404,\"message\":\"not found\"}");
        }
    }

    private static boolean signed(Map<String, String> p) {
        String key = appKey(p);
        if (key == null) return false;
        TreeMap<String, String> sorted = new TreeMap<>(p);
        sorted.remove("sign");
        return md5(join(sorted) + key).equals(g(p, "sign"));
    }

    private static String appKey(Map<String, String> p) {
        JsonElement key = data.getAsJsonObject("apps").get(g(p, "appid"));
        return key == null ? null : key.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            p.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
        }
        return p;
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- accounts, codes, records

    private static Account newAccount(String name, String mobile) {
        Account a = new Account();
        a.id = String.valueOf(++nextId);
        a.name = name;
        a.nickname = name;
        a.mobile = mobile;
        accounts.put(a.id, a);
        return a;
    }

    /** The account whose name, bound mobile or e-mail is that text. */
    private static Account find(String text) {
        if (text == null || text.isEmpty()) return null;
        return accounts.values().stream()
                .filter(a -> text.equals(a.name) || text.equals(a.mobile) || text.equalsIgnoreCase(a.email))
                .findFirst().orElse(null);
    }

    private static Account byMobile(String mobile) {
        return accounts.values().stream().filter(a -> !mobile.isEmpty() && mobile.equals(a.mobile)).findFirst().orElse(null);
    }

    private static Account byToken(Map<String, String> p) {
        Account a = tokens.get(g(p, "token"));
        if (a == null) throw new Fail("5", "登录已失效，请重新登录");
        return a;
    }

    private static Account user(String uid) {
        Account a = accounts.get(uid);
        if (a == null) throw fail("用户不存在");
        return a;
    }

    private static String boundMobile(Map<String, String> p) {
        Account a = byToken(p);
        if (a.mobile.isEmpty() || !a.mobile.equals(g(p, "mobile"))) throw fail("手机号与绑定手机不一致");
        return a.mobile;
    }

    private static String newMobile(Map<String, String> p) {
        if (!byToken(p).changeVerified) throw fail("请先验证原手机号");
        if (byMobile(g(p, "mobile")) != null) throw fail("该手机号已被绑定");
        return g(p, "mobile");
    }

    private static Account resetAccount(Map<String, String> p) {
        Account a = find(g(p, "accountname"));
        if (a == null || a.mobile.isEmpty() || !a.mobile.equals(g(p, "bind"))) throw fail("账号未绑定该手机号");
        return a;
    }

    private static JsonObject login(Account a, String message) {
        String token = randomHex(16);
        tokens.put(token, a);
        return user(a, token, message);
    }

    private static JsonObject user(Account a, String token, String message) {
        return ok(message, "accountid", a.id, "realaccountname", a.name, "isbind", a.mobile.isEmpty() ? "0" : "1",
                "usertype", a.usertype, "token", token, "nickname", a.nickname, "mobile", a.mobile,
                "isbindemail", a.email.isEmpty() ? "0" : "1", "email", a.email, "isidverify", identity(a),
                "thirdnickname", b64(a.nickname), "password", "", "loginType", "");
    }

    /** "0" not verified, "1" verified minor, "2" verified adult (by the ID's birth date and today). */
    private static String identity(Account a) {
        LocalDate born = birth(a.idNum);
        if (born == null) return "0";
        return Period.between(born, LocalDate.now()).getYears() < 18 ? "1" : "2";
    }

    /** The birth date of an 18-character ID number, or null when it is not one. */
    private static LocalDate birth(String id) {
        if (id == null || !id.matches("\\d{17}[\\dX]")) return null;
        try {
            LocalDate d = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return d.getYear() < 1900 || d.isAfter(LocalDate.now()) ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject sendSms(String purpose, String mobile) {
        if (!MOBILE.matcher(mobile).matches()) throw fail("手机号格式不正确");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        sms.put(purpose + ":" + mobile, code);
        lastSms.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return ok("发送成功");
    }

    private static void checkSms(String purpose, String mobile, String code) {
        if (code.isEmpty() || !code.equals(sms.get(purpose + ":" + mobile))) throw fail("验证码错误");
        sms.remove(purpose + ":" + mobile);
    }

    private static JsonObject product(String id) {
        for (JsonElement e : data.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw fail("商品不存在");
    }

    /** One page (pageindex from 0) of the newest-first records, and the total count. */
    private static JsonObject page(List<JsonObject> records, Map<String, String> p) {
        int size = positive(g(p, "pagesize")), from;
        try {
            from = Math.max(0, Integer.parseInt(g(p, "pageindex"))) * size;
        } catch (NumberFormatException e) {
            throw fail("页码错误");
        }
        JsonArray info = new JsonArray();
        records.subList(Math.min(from, records.size()), Math.min(from + size, records.size())).forEach(info::add);
        return ok("", "recordcount", records.size(), "info", info);
    }

    // ---------------------------------------------------------------- small helpers

    /** A success answer (code "1", message unless null) with the given key/value pairs. */
    private static JsonObject ok(String message, Object... kv) {
        JsonObject o = new JsonObject();
        if (message != null) {
            o.addProperty("code", "1");
            o.addProperty("message", message);
        }
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    private static JsonObject copy(JsonObject to, JsonObject from) {
        from.entrySet().forEach(e -> to.add(e.getKey(), e.getValue().deepCopy()));
        return to;
    }

    private static Fail fail(String message) {
        return new Fail("0", message);
    }

    private static String g(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int positive(String s) {
        try {
            int n = Integer.parseInt(s);
            if (n > 0) return n;
        } catch (NumberFormatException ignored) {
            // failed below
        }
        throw fail("数值不正确: " + s);
    }

    private static String join(Map<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        sorted.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v));
        return sb.toString();
    }

    private static String newOrder() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
