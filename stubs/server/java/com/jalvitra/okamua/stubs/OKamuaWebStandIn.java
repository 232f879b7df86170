// Stand-in for the OKamuaWeb server, which cannot be had here: a small in-memory HTTPS server that answers
// the app's Volley calls under /OKamuaWeb/ (users, tokens, accounts, balances, fees, coins, notes, QR codes),
// with a self-signed certificate for the app's server names and a CONNECT proxy in front of it.
package com.jalvitra.okamua.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvitra.okamua.common.core.Transaction;
import com.jalvitra.okamua.common.core.TransactionType;
import com.jalvitra.okamua.common.util.ACKeyUtil;
import com.jalvitra.okamua.common.util.CalFeeUtil;
import com.jalvitra.okamua.common.wallet.Account;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.ReturnUserAccountListData;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.ReturnUserAccountListData.SubUserAccount;
import com.jalvitra.okamua.okamuaandroidapp.ui.details.ReturnTransactionListData;
import com.jalvitra.okamua.okamuaandroidapp.ui.details.ReturnTransactionListData.SubTransaction;
import com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.QRCodeType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public final class OKamuaWebStandIn {
    private static final Logger logger = Logger.getLogger(OKamuaWebStandIn.class);
    private static final String MAIN_COIN = "OKAMUA";
    private static final String DONE = "DONE";
    private static final String WAITING = "WAITING";

    // The server names in the app's request URLs, which the certificate must carry.
    private static final String HOSTS = "server.example,api.example,wallet-server.example,www.server.example,"
            + "app-server.example,www.coinserver.example";

    private final Gson gson = new Gson();
    private final HttpsServer server;
    private final SSLContext sslContext;
    private final ServerSocket proxy;
    private final String startBalance = System.getProperty("okamua.standin.startBalance", "1000");
    // The account that takes every fee; it holds a balance in each coin it was paid in.
    private final String attestor = new Account(true).getAddress();

    private final Map<String, String> users = new HashMap<>();          // email -> password
    private final Map<String, String> tokens = new HashMap<>();         // token -> email
    private final Map<String, String[]> coins = new LinkedHashMap<>();  // coin -> {owner email, total}
    private final Map<String, Acc> accounts = new LinkedHashMap<>();    // address -> account
    private final Map<String, BigDecimal> balances = new HashMap<>();   // coin + ":" + address -> balance
    private final Map<String, Qr> qrs = new HashMap<>();                // QR text -> what it stands for
    private final List<SubTransaction> transactions = new ArrayList<>();

    private static final class Acc {
        String email, coin, address, hash, publicKey, publicKeyForDecryption, qr;

        String full() {
            return address + "__" + hash;
        }

        String wrapped() {
            return "{" + coin + "}:" + address;
        }
    }

    private static final class Qr {
        String type, text, amount = "", tax = "", memo = "", receiver = "", expiry = "";
        Acc acc;
        SubTransaction record;
        boolean used;
    }

    private OKamuaWebStandIn(int port) throws Exception {
        coins.put(MAIN_COIN, new String[]{"", ""});
        sslContext = selfSignedContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public static OKamuaWebStandIn start(int port) throws Exception {
        OKamuaWebStandIn standIn = new OKamuaWebStandIn(port);
        standIn.server.start();
        daemon(standIn::acceptTunnels).start();
        logger.info("OKamuaWebStandIn, started on port " + standIn.port() + ", proxy port " + standIn.proxyPort()
                + ", attestor=" + standIn.attestor);
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The port of the CONNECT proxy that tunnels every host's HTTPS traffic to this server. */
    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** Trusts this server's certificate (and holds its key). */
    public SSLContext sslContext() {
        return sslContext;
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
    }

    /** A key pair and self-signed certificate for HOSTS, made by the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        char[] password = "standin".toCharArray();
        File file = File.createTempFile("okamua-standin", ".p12");
        file.delete();
        List<String> command = List.of(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=OKamuaWeb stand-in", "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        file.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    // Proxy: answers a CONNECT and pipes the tunnel to the HTTPS server, whatever host was asked for.
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client)).start();
            } catch (IOException e) {
                logger.info("OKamuaWebStandIn, proxy closed: " + e.getMessage());
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port())) {
            InputStream in = c.getInputStream();
            for (int state = 0; state < 4; ) {  // skip the request head, up to its blank line
                int b = in.read();
                if (b < 0) return;
                state = (b == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> pipe(upstream, c));
            back.start();
            pipe(c, upstream);
            back.join();
        } catch (Exception e) {
            logger.info("OKamuaWebStandIn, tunnel: " + e.getMessage());
        }
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, "stand-in proxy");
        thread.setDaemon(true);
        return thread;
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 5520);
    }

    // HTTP ===============================================================================================

    private void handle(HttpExchange exchange) throws IOException {
        // Only the path of the request URI is used.
        String path = exchange.getRequestURI().getPath();
        String route = path.startsWith("/OKamuaWeb/") ? path.substring("/OKamuaWeb/".length()) : path;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> reply;
        try {
            JsonObject params = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            reply = route(route, params, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            logger.error("OKamuaWebStandIn, route=" + route + ", e=" + e);
            reply = fail("", "", "");
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        logger.info("OKamuaWebStandIn, route=" + route + ", css=" + reply.get("css"));
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> route(String route, JsonObject p, String authorization) {
        switch (route) {
            case "user/register":
                return register(p, authorization);
            case "user/login":
                return login(p, authorization);
            case "user/requestpasswordreset":
                return users.containsKey(s(p, "email")) ? ok(s(p, "email"), "", "") : fail("", "", "");
        }
        if (!route.startsWith("android/coin/")) return null;
        String email = tokens.get(s(p, "token"));
        if (email == null) return fail("", "", "");
        switch (route.substring("android/coin/".length())) {
            case "allcoinnamelist":
                return ok("", gson.toJson(new ArrayList<>(coins.keySet())), "");
            case "createnewaccount":
                return createAccount(p, email);
            case "sendcoins":
                return send(p, email, TransactionType.SEND_COIN, null);
            case "sendcheck":
                return send(p, email, TransactionType.SEND_CHECK, QRCodeType.QR_CHECK);
            case "senddonation":
                return send(p, email, TransactionType.SEND_DONATION, QRCodeType.QR_DONATION);
            case "sendprepaid":
                return send(p, email, TransactionType.SEND_PREPAID, QRCodeType.QR_PREPAID);
            case "createnewcoingenesis":
                return createCoin(p, email);
            case "generateqrcode":
                return generateQRCode(p, email);
            case "allreceiveraccount":
                return receiverAccounts(p);
            case "alltransactionlist":
                return transactionList(p, email);
            case "readqrcode":
                return readQRCode(p, email);
            default:
                return null;
        }
    }

    // Users ==============================================================================================

    private Map<String, String> register(JsonObject p, String publicKey) {
        String email = ACKeyUtil.decryptWithPublicKeyData(publicKey, s(p, "email"));
        String password = ACKeyUtil.decryptWithPublicKeyData(publicKey, s(p, "password"));
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) return fail("", "", "");
        if (users.containsKey(email)) return fail(email, "100001", "");
        users.put(email, password);
        return ok(email, "", "");
    }

    private Map<String, String> login(JsonObject p, String publicKey) {
        String email = ACKeyUtil.decryptWithPublicKeyData(publicKey, s(p, "email"));
        String password = ACKeyUtil.decryptWithPublicKeyData(publicKey, s(p, "pw"));
        if (email == null || password == null || !password.equals(users.get(email))) return fail("", "", "");
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return ok(token, email, gson.toJson(accountList(email, null, null)));
    }

    // Signed calls =======================================================================================

    private Map<String, String> createAccount(JsonObject p, String email) {
        String publicKeyForDecryption = s(p, "publicKeyForDecryption");
        Transaction t = open(p, publicKeyForDecryption, null);
        if (t == null || t.getType() != TransactionType.CREATE_ACCOUNT) return fail("", "", "");
        String coin = t.getCoinName().isEmpty() ? MAIN_COIN : t.getCoinName();
        // On failure the app deletes the row named in redirect: the one it has just made for this request.
        String full = t.getSenderAccount() + "__" + t.getCoinNameEmailHash();
        if (!coins.containsKey(coin) || t.getSenderAccount().isEmpty() || accounts.containsKey(t.getSenderAccount())) {
            return fail("", full, "");
        }
        if (accountOf(email, coin) != null) return fail("", full, "700001");
        Acc a = new Acc();
        a.email = email;
        a.coin = coin;
        a.address = t.getSenderAccount();
        a.hash = t.getCoinNameEmailHash();
        a.publicKey = t.getPublicKey();
        a.publicKeyForDecryption = publicKeyForDecryption;
        a.qr = newQr(QRCodeType.QR_ACCOUNT, a).text;
        accounts.put(a.address, a);
        String[] owner = coins.get(coin);
        if (coin.equals(MAIN_COIN)) {
            add(coin, a.address, new BigDecimal(startBalance));
            record(TransactionType.RECEIVE_COIN, attestor, a.address, coin, startBalance, "", "", "", DONE);
        } else if (owner[0].equals(email)) {
            add(coin, a.address, new BigDecimal(owner[1]));
            record(TransactionType.GENERATE_NEW_COIN, "", a.address, coin, owner[1], "", owner[1], "", DONE);
        }
        return ok(a.full(), a.qr, "");
    }

    /**
     * SEND_COIN moves the amount at once; the notes (noteType set) hold it until their QR code is read.
     * The amount comes from the sender account, the fee from the same user's OKAMUA account.
     */
    private Map<String, String> send(JsonObject p, String email, TransactionType type, String noteType) {
        Transaction t = openFromAccount(p, email);
        if (t == null) return fail("", "", "");
        Acc a = accounts.get(t.getSenderAccount());
        Acc main = a.coin.equals(MAIN_COIN) ? a : accountOf(email, MAIN_COIN);
        BigDecimal amount = num(t.getAmountToSend());
        BigDecimal fee = num(t.getFeeCoin());
        if (t.getType() != type || amount == null || amount.signum() <= 0 || fee == null || fee.signum() < 0
                || main == null || balance(a.coin, a.address).compareTo(a == main ? amount.add(fee) : amount) < 0
                || balance(MAIN_COIN, main.address).compareTo(fee) < 0) {
            return fail("", a.full(), "");
        }
        Acc to = accounts.get(pure(t.getReceiverAccount()));
        if (noteType == null && (to == null || !to.coin.equals(a.coin))) return fail("", a.full(), "");
        add(a.coin, a.address, amount.negate());
        add(MAIN_COIN, main.address, fee.negate());
        add(MAIN_COIN, attestor, fee);
        SubTransaction rec = record(type, a.address, pure(t.getReceiverAccount()), a.coin, amount.toPlainString(),
                fee.toPlainString(), "", t.getMessage(), noteType == null ? DONE : WAITING);
        rec.setExpiryDateTime(t.getExpiryDate());
        String qrText = "";
        if (noteType == null) {
            add(to.coin, to.address, amount);
            rec.setEndDateTime(now());
        } else {
            Qr q = newQr(noteType, a);
            q.amount = amount.toPlainString();
            q.memo = t.getMessage();
            q.receiver = pure(t.getReceiverAccount());
            q.expiry = t.getExpiryDate();
            q.record = rec;
            qrText = q.text;
        }
        return ok("", a.full(), gson.toJson(accountList(email, a.coin, qrText)));
    }

    private Map<String, String> createCoin(JsonObject p, String email) {
        Transaction t = openFromAccount(p, email);
        if (t == null) return fail("", "", "");
        Acc a = accounts.get(t.getSenderAccount());
        String name = t.getNewCoinName();
        BigDecimal total = num(t.getGeneratedMaxCoinCount());
        if (t.getType() != TransactionType.GENERATE_NEW_COIN || !a.coin.equals(MAIN_COIN) || name.isEmpty()
                || coins.containsKey(name) || total == null || total.signum() <= 0) {
            return fail("", a.full(), "");
        }
        BigDecimal fee = num(CalFeeUtil.calFeeForNewCoin(total.toPlainString()));
        if (fee == null || balance(MAIN_COIN, a.address).compareTo(fee) < 0) return fail("", a.full(), "");
        add(MAIN_COIN, a.address, fee.negate());
        add(MAIN_COIN, attestor, fee);
        coins.put(name, new String[]{email, total.toPlainString()});
        record(TransactionType.GENERATE_NEW_COIN, a.address, attestor, MAIN_COIN, "", fee.toPlainString(),
                total.toPlainString(), name, DONE);
        return ok("", a.full(), gson.toJson(accountList(email, MAIN_COIN, "")));
    }

    private Map<String, String> generateQRCode(JsonObject p, String email) {
        Transaction t = openFromAccount(p, email);
        if (t == null || t.getType() != TransactionType.GENERATE_QR_CODE) return fail("", "", "");
        Acc a = accounts.get(t.getSenderAccount());
        Qr q = newQr(QRCodeType.QR_SELL, a);
        q.amount = t.getAmountToSend();
        q.tax = t.getFeeCoin();
        q.memo = t.getMessage();
        return ok(a.full(), q.text, "");
    }

    // Look-ups ===========================================================================================

    private Map<String, String> receiverAccounts(JsonObject p) {
        List<String> list = new ArrayList<>();
        for (Acc a : accounts.values()) {
            if (a.coin.equals(s(p, "coinName")) && a.address.contains(s(p, "searchAccount"))) list.add(a.wrapped());
        }
        return ok("", gson.toJson(list), "");
    }

    private Map<String, String> transactionList(JsonObject p, String email) {
        Acc a = accounts.get(s(p, "account"));
        if (a == null || !a.email.equals(email)) return fail("", "", "");
        List<SubTransaction> list = new ArrayList<>();
        for (SubTransaction st : transactions) {
            if (st.getCoinName().equals(a.coin)
                    && (st.getSenderAddress().equals(a.address) || st.getReceiverAddress().equals(a.address))) {
                list.add(st);
            }
        }
        String hash = s(p, "coinNameEmailHash").isEmpty() ? a.hash : s(p, "coinNameEmailHash");
        String json = gson.toJson(new ReturnTransactionListData(list, balance(a.coin, a.address).toPlainString()));
        return ok("", json, a.address + "__" + hash);
    }

    private Map<String, String> readQRCode(JsonObject p, String email) {
        Acc a = accounts.get(pure(s(p, "selectedAccount")));
        if (a == null || !a.email.equals(email)) return fail("", "", "");
        String text = ACKeyUtil.decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKeyData(
                a.publicKeyForDecryption, s(p, "scannedQRCode"));
        Qr q = qrs.get(text);
        if (q == null) return fail("", "", "");
        if (q.type.equals(QRCodeType.QR_CHECK) || q.type.equals(QRCodeType.QR_DONATION)) {
            if (q.used) return fail("alreadyused", "", "");
            boolean expired = !q.expiry.isEmpty() && Long.parseLong(q.expiry) < System.currentTimeMillis();
            if (expired || !q.acc.coin.equals(a.coin) || (!q.receiver.isEmpty() && !q.receiver.equals(a.address))) {
                return fail("", "", "");
            }
            q.used = true;
            add(a.coin, a.address, new BigDecimal(q.amount));
            q.record.setReceiverAddress(a.address);
            q.record.setEndDateTime(now());
            q.record.setState(DONE);
        } else if (!q.type.equals(QRCodeType.QR_ACCOUNT) && !q.type.equals(QRCodeType.QR_SELL)) {
            return fail("", "", "");
        }
        Map<String, String> r = new LinkedHashMap<>();
        r.put("type", q.type);
        r.put("senderAccount", q.acc.wrapped());
        r.put("price", q.amount);
        r.put("tax", q.tax);
        r.put("productName", q.memo);
        return ok("", gson.toJson(r), "");
    }

    // Helpers ============================================================================================

    /** Decrypts the three signed fields with the RSA key, checks the size and the EC signature. */
    private Transaction open(JsonObject p, String publicKeyForDecryption, String signKey) {
        String size = ACKeyUtil.decryptWithPublicKeyData(publicKeyForDecryption, s(p, "jsonTransactionSize"));
        String signature = ACKeyUtil.decryptWithPublicKeyData(publicKeyForDecryption, s(p, "jsonTransactionSignature"));
        if (size == null || signature == null) return null;
        String json = ACKeyUtil.decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKeyData(
                publicKeyForDecryption, s(p, "jsonTransaction"));
        if (!size.equals(String.valueOf(json.length()))) return null;
        Transaction t = gson.fromJson(json, Transaction.class);
        String key = signKey != null ? signKey : t.getPublicKey();
        return new Account().verifyWithPublicKey(key, json, signature) ? t : null;
    }

    /** Finds which of the user's accounts sent the call (the one named by coinNameEmailHash is tried first). */
    private Transaction openFromAccount(JsonObject p, String email) {
        List<Acc> mine = new ArrayList<>();
        for (Acc a : accounts.values()) {
            if (a.email.equals(email)) mine.add(a);
        }
        mine.sort(Comparator.comparing((Acc a) -> !a.hash.equals(s(p, "coinNameEmailHash"))));
        for (Acc a : mine) {
            Transaction t = open(p, a.publicKeyForDecryption, a.publicKey);
            if (t != null && a.address.equals(t.getSenderAccount())) return t;
        }
        return null;
    }

    /** The user's account in the coin (a user has at most one per coin), or null. */
    private Acc accountOf(String email, String coin) {
        for (Acc a : accounts.values()) {
            if (a.email.equals(email) && a.coin.equals(coin)) return a;
        }
        return null;
    }

    /** A QR text is its type code, ":" and a random UUID; the server looks it up when it is scanned. */
    private Qr newQr(String type, Acc a) {
        Qr q = new Qr();
        q.type = type;
        q.acc = a;
        q.text = type + ":" + UUID.randomUUID();
        qrs.put(q.text, q);
        return q;
    }

    private ReturnUserAccountListData accountList(String email, String coinName, String finalQrCode) {
        List<SubUserAccount> list = new ArrayList<>();
        for (Acc a : accounts.values()) {
            if (a.email.equals(email)) {
                list.add(new SubUserAccount(a.address, balance(a.coin, a.address).toPlainString(), a.qr, a.coin));
            }
        }
        return new ReturnUserAccountListData(attestor, list, coinName, finalQrCode);
    }

    private SubTransaction record(TransactionType type, String sender, String receiver, String coin, String coins,
                                  String fee, String generatedMaxCoins, String message, String state) {
        SubTransaction st = new SubTransaction(type, sender, receiver, coin, coins, fee, generatedMaxCoins, message,
                now(), DONE.equals(state) ? now() : "", "", state);
        transactions.add(st);
        return st;
    }

    private BigDecimal balance(String coin, String address) {
        return balances.getOrDefault(coin + ":" + address, BigDecimal.ZERO);
    }

    private void add(String coin, String address, BigDecimal delta) {
        balances.put(coin + ":" + address, balance(coin, address).add(delta));
    }

    /** A receiver may come as "{COIN}:address" (search dialog, scanned QR) or as the bare address. */
    private static String pure(String account) {
        return account == null ? "" : account.substring(account.indexOf(':') + 1).trim();
    }

    private static BigDecimal num(String text) {
        try {
            return new BigDecimal(text.replace(",", "").trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static String s(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, String> ok(String msg, String redirect, String extra) {
        return reply("success", msg, redirect, extra);
    }

    private static Map<String, String> fail(String msg, String redirect, String extra) {
        return reply("fail", msg, redirect, extra);
    }

    private static Map<String, String> reply(String css, String msg, String redirect, String extra) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("css", css);
        r.put("msg", msg);
        r.put("redirect", redirect);
        r.put("extra", extra);
        return r;
    }
}
