// Stands in for the app's backend: the API behind Network/Service.kt, which can't be had here.
// A small working server on this machine (JDK HttpServer + Gson, loopback only). Its state is seeded
// from /apistub/data.json on the class path, a fresh copy per start, and every reply is computed
// from that state and the request. Replies have the shape the app's models read: value ("1" on
// success), msg, data.
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiServer {

    // ---- state, as read from data.json ----
    static class User {
        int id; String user_type, name, phone, password, email, address, lat, lng, avatar, token, code;
        String commercial, another_number, device_id, device_type; boolean active;
        int notification = 1, show_phone = 1, online;
        List<Integer> categories = new ArrayList<>(), sub_categories = new ArrayList<>(), products = new ArrayList<>();
    }
    static class Category { int id, category_id, sub_category_id; String name, image, price; }
    static class Item { int product_id, qty; String width, height; }
    static class Order {
        int id, provider_id, user_id; String status, track, address, lat, lng, delivery_price;
        boolean cancel_request; List<Item> items = new ArrayList<>();
    }
    static class Conversation { int id, user_id, provider_id; }
    static class Message { int id, conversation_id, user_id, receiver_id, seen; String message, created; }
    static class Notification { int id, user_id, order_id; String content, created; }
    static class Link { String name, link; }
    static class ContactMessage { String name, email, message, created; }
    static class State {
        double vat_percent; int per_page = 10;
        List<User> users; List<Category> categories, sub_categories, products; List<Order> orders;
        List<Conversation> conversations; List<Message> messages; List<Notification> notifications;
        List<Link> social; List<ContactMessage> contact_messages = new ArrayList<>(); String about, terms;
    }

    /** A request as the app sends it: query, form and multipart fields in one map (passwords from the body alone), files apart. */
    static class Req {
        String path, host, auth;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        boolean has(String k) { return p.get(k) != null; }
        String s(String k) { return p.get(k); }
        int i(String k) {
            try { return Integer.parseInt(p.get(k).trim()); }
            catch (RuntimeException e) { throw new Fail("0", "قيمة غير صحيحة: " + k); }
        }
    }

    /** Ends a request early with a value other than "1" and its msg. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String value;
        Fail(String value, String msg) { super(msg, null, false, false); this.value = value; }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> GET_PATHS = new HashSet<>(Arrays.asList("/products", "/categories", "/sub-categories", "/provider-categories"));
    private static final String PLACEHOLDER_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final HttpServer server;
    private final ExecutorService executor;
    private final State st;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Random random = new Random();

    private ApiServer(int port) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/apistub/data.json");
        if (in == null) throw new IOException("/apistub/data.json is not on the class path");
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            st = GSON.fromJson(r, State.class);
        }
        // The seed's pictures (uploads/...) are served as a placeholder image.
        byte[] png = Base64.getDecoder().decode(PLACEHOLDER_PNG);
        for (User u : st.users) seedFile(u.avatar, png);
        for (List<Category> l : Arrays.asList(st.categories, st.sub_categories, st.products))
            for (Category c : l) seedFile(c.image, png);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apistub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    private void seedFile(String path, byte[] png) {
        if (path != null && path.startsWith("uploads/")) uploads.put(path.substring(8), png);
    }

    /** Starts a server with fresh state on port (0 = a free port). */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://localhost:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        String p = System.getProperty("api.port");
        if (p == null || p.trim().isEmpty()) p = System.getenv("API_PORT");
        int port = p == null || p.trim().isEmpty() ? 8765 : Integer.parseInt(p.trim());
        ApiServer s = start(port);
        System.out.println("API stand-in listening at " + s.url());
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/") && "GET".equals(ex.getRequestMethod())) {
                byte[] file;
                synchronized (this) { file = uploads.get(path.substring(9)); }
                if (file == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(path), file);
                return;
            }
            Req r = read(ex);
            Object reply;
            int code = 200;
            String want = GET_PATHS.contains(path) ? "GET" : "POST";
            if (!want.equals(ex.getRequestMethod())) {
                code = 405;
                reply = reply("0", "method not allowed", null);
            } else {
                try {
                    synchronized (this) { reply = route(r); }
                    if (reply == null) {
                        code = 404;
                        reply = reply("0", "not found: " + path, null);
                    }
                } catch (Fail f) {
                    reply = reply(f.value, f.getMessage(), null);
                }
            }
            send(ex, code, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    GSON.toJson(reply("0", String.valueOf(e), null)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        decodeForm(ex.getRequestURI().getRawQuery(), r.p);
        r.p.keySet().removeIf(k -> k.contains("password"));   // passwords are read from the body only
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
            body = all.toByteArray();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return r;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), r.p);
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) multipart(body, m.group(1), r);
        }
        return r;
    }

    private static void decodeForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, gap, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + gap.length);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + gap.length, Math.max(headEnd + gap.length, next - 2));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (name != null) {
                if (file != null) { r.files.put(name, content); r.fileNames.put(name, file); }
                else r.p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- replies ----
    private static Map<String, Object> reply(String value, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("value", value);
        m.put("msg", msg);
        if (data != null) m.put("data", data);
        return m;
    }

    private static Map<String, Object> ok(String msg, Object data) { return reply("1", msg, data); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A stored picture path ("uploads/x.png") as a URL on this server, as the client reached it. */
    private String link(Req r, String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) return path;
        return (r.host != null ? "http://" + r.host + "/" : url()) + path;
    }

    private static String now() { return LocalDateTime.now().format(TIME); }

    private static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    private static double num(String s) {
        try { return s == null ? 0 : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static <T> int nextId(List<T> list, java.util.function.ToIntFunction<T> id) {
        return list.stream().mapToInt(id).max().orElse(0) + 1;
    }

    private String newCode() { return String.valueOf(1000 + random.nextInt(9000)); }

    private String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    private static void sms(User u, String why) {
        System.out.println("[SMS to " + u.phone + "] " + why + ": " + u.code);
        System.out.flush();
    }

    // ---- look-ups ----
    private User user(int id) {
        return st.users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    private User byPhone(String phone) {
        return phone == null ? null : st.users.stream().filter(u -> phone.trim().equals(u.phone)).findFirst().orElse(null);
    }

    /** The user named by idKey, when the authorization header ("Bearer " + token) carries their token. */
    private User auth(Req r, String idKey) {
        User u = user(r.i(idKey));
        String token = r.auth != null && r.auth.startsWith("Bearer ") ? r.auth.substring(7) : "";
        if (u == null || u.token == null || !u.token.equals(token)) throw new Fail("0", "غير مصرح، سجل الدخول من جديد");
        return u;
    }

    private Order order(User provider, int id) {
        return st.orders.stream().filter(o -> o.id == id && o.provider_id == provider.id).findFirst()
                .orElseThrow(() -> new Fail("0", "الطلب غير موجود"));
    }

    private Category find(List<Category> list, int id) {
        return list.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private Conversation conversation(User me, int id) {
        return st.conversations.stream().filter(c -> c.id == id && (c.user_id == me.id || c.provider_id == me.id))
                .findFirst().orElseThrow(() -> new Fail("0", "المحادثة غير موجودة"));
    }

    private List<Message> messages(Conversation c) {
        return st.messages.stream().filter(m -> m.conversation_id == c.id)
                .sorted(Comparator.comparingInt(m -> m.id)).collect(Collectors.toList());
    }

    private int lastPage(Conversation c) {
        return Math.max(1, (messages(c).size() + st.per_page - 1) / st.per_page);
    }

    // ---- models as the app reads them ----
    private Map<String, Object> userModel(Req r, User u) {
        return obj("id", u.id, "token", u.token, "name", u.name, "email", u.email, "phone", u.phone,
                "avatar", link(r, u.avatar), "address", u.address, "lat", u.lat, "lng", u.lng, "user_type", u.user_type);
    }

    private Map<String, Object> categoryModel(Req r, Category c) {
        return obj("id", c.id, "name", c.name, "image", link(r, c.image), "price", c.price, "selected", false);
    }

    private List<Map<String, Object>> categoryList(Req r, List<Category> list) {
        return list.stream().map(c -> categoryModel(r, c)).collect(Collectors.toList());
    }

    private Map<String, Object> orderDetails(Order o) {
        User customer = user(o.user_id);
        List<Map<String, Object>> lines = new ArrayList<>();
        double sum = 0;
        int qty = 0;
        for (Item it : o.items) {
            Category p = find(st.products, it.product_id);
            double line = (p == null ? 0 : num(p.price)) * it.qty;
            sum += line;
            qty += it.qty;
            lines.add(obj("product_id", it.product_id, "qty", it.qty, "total_price", money(line),
                    "width", it.width, "height", it.height, "name", p == null ? "" : p.name));
        }
        double vat = sum * st.vat_percent / 100, delivery = num(o.delivery_price);
        return obj("id", o.id, "user_id", o.user_id, "username", customer.name, "phone", customer.phone,
                "show_phone", customer.show_phone, "address", o.address, "lat", o.lat, "lng", o.lng, "qty", qty,
                "products_price", money(sum), "vat", money(vat), "delivery_price", money(delivery),
                "total_price", money(sum + vat + delivery), "status", o.status, "products", lines);
    }

    private Map<String, Object> chatModel(Req r, Message m) {
        User from = user(m.user_id);
        return obj("id", m.id, "user_id", m.user_id, "receiver_id", m.receiver_id, "conversation_id", m.conversation_id,
                "message", m.message, "created", m.created, "avatar", from == null ? null : link(r, from.avatar));
    }

    private List<Map<String, Object>> links() {
        return st.social.stream().map(l -> obj("name", l.name, "link", l.link)).collect(Collectors.toList());
    }

    // ---- endpoints ----
    private Object route(Req r) {
        switch (r.path) {
            case "/sign-in": return signIn(r);
            case "/sign-up-provider": return signUp(r);
            case "/check-code": return checkCode(r);
            case "/resend-code": return resendCode(r);
            case "/forget-password": return forgetPassword(r);
            case "/update-password": return updatePassword(r);
            case "/reset-password": return resetPassword(r);
            case "/edit-profile": return editProfile(r);
            case "/log-out": return logOut(r);
            case "/count-orders": return countOrders(r);
            case "/provider-orders": return providerOrders(r);
            case "/details-order": return detailsOrder(r);
            case "/trsck-order-provider": return track(r);
            case "/provider-delete-order": return deleteOrder(r);
            case "/provider-active": return active(r);
            case "/provider-notifications": return notifications(r);
            case "/delete-notification": return deleteNotification(r);
            case "/my-conversations": return myConversations(r);
            case "/conversation": return conversationPage(r);
            case "/send-message": return sendMessage(r);
            case "/conversation-id": return conversationId(r);
            case "/switch-notification": return switchSetting(r, false);
            case "/show-phone": return switchSetting(r, true);
            case "/contact-us": return contactUs(r);
            case "/categories": return ok("", categoryList(r, st.categories));
            case "/sub-categories": {
                int cat = r.i("category_id");
                return ok("", categoryList(r, st.sub_categories.stream().filter(c -> c.category_id == cat).collect(Collectors.toList())));
            }
            case "/products": {
                int sub = r.i("sub_category_id");
                return ok("", categoryList(r, st.products.stream().filter(c -> c.sub_category_id == sub).collect(Collectors.toList())));
            }
            case "/provider-categories": {
                User u = auth(r, "user_id");
                return ok("", categoryList(r, st.categories.stream().filter(c -> u.categories.contains(c.id)).collect(Collectors.toList())));
            }
            case "/provider-add-categories": return providerAdd(r, "categories", "deleted_categories");
            case "/provider-add-sub-categories": return providerAdd(r, "sub_categories", "deleted_sub_categories");
            case "/provider-add-products": return providerAdd(r, "products", "deleted_products");
            case "/terms": return ok("", st.terms);
            case "/about": return ok("", st.about);
            default: return null;
        }
    }

    private Object signIn(Req r) {
        User u = byPhone(r.s("phone"));
        if (u == null || !Objects.equals(u.password, r.s("password")))
            throw new Fail("0", "رقم الجوال أو كلمة المرور غير صحيحة");
        if (!u.active) {
            if (u.code == null) u.code = newCode();
            sms(u, "activation code");
            return reply("3", "الحساب غير مفعل، أدخل كود التفعيل المرسل إلى جوالك", userModel(r, u));
        }
        if (u.token == null) u.token = newToken();
        u.device_id = r.s("device_id");
        u.device_type = r.s("device_type");
        return ok("تم تسجيل الدخول بنجاح", userModel(r, u));
    }

    private Object signUp(Req r) {
        for (String k : Arrays.asList("phone", "name", "password"))
            if (r.s(k) == null || r.s(k).trim().isEmpty()) throw new Fail("0", "أكمل البيانات: " + k);
        if (byPhone(r.s("phone")) != null) throw new Fail("0", "رقم الجوال مسجل من قبل");
        User u = new User();
        u.id = nextId(st.users, o -> o.id);
        u.user_type = "provider";
        u.phone = r.s("phone").trim();
        u.name = r.s("name");
        u.email = r.s("email");
        u.address = r.s("address");
        u.lat = r.s("lat");
        u.lng = r.s("lng");
        u.another_number = r.s("another_number");
        u.commercial = r.s("commercial");
        u.password = r.s("password");
        u.device_id = r.s("device_id");
        u.device_type = r.s("device_type");
        if (r.files.containsKey("avatar")) u.avatar = store(u, r);
        u.code = newCode();
        st.users.add(u);
        sms(u, "activation code");
        return ok("تم التسجيل، أدخل كود التفعيل المرسل إلى جوالك", userModel(r, u));
    }

    private String store(User u, Req r) {
        String original = r.fileNames.getOrDefault("avatar", "");
        int dot = original.lastIndexOf('.');
        String ext = dot < 0 ? "" : original.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
        String name = "avatar-" + u.id + "-" + System.nanoTime() + ext;
        uploads.put(name, r.files.get("avatar"));
        return "uploads/" + name;
    }

    /** The user named by user_id whose phone is the phone sent. */
    private User byIdAndPhone(Req r) {
        User u = user(r.i("user_id"));
        if (u == null || !u.phone.equals(String.valueOf(r.s("phone")).trim())) throw new Fail("0", "المستخدم غير موجود");
        return u;
    }

    private Object checkCode(Req r) {
        User u = byIdAndPhone(r);
        if (u.code == null || !u.code.equals(String.valueOf(r.s("code")).trim())) throw new Fail("0", "كود التفعيل غير صحيح");
        u.active = true;
        u.code = null;
        return ok("تم تفعيل الحساب، سجل الدخول", userModel(r, u));
    }

    private Object resendCode(Req r) {
        User u = byIdAndPhone(r);
        u.code = newCode();
        sms(u, "activation code");
        return ok("", "تم إرسال الكود إلى جوالك");
    }

    private Object forgetPassword(Req r) {
        User u = byPhone(r.s("phone"));
        if (u == null) throw new Fail("0", "رقم الجوال غير مسجل");
        u.code = newCode();
        sms(u, "password reset code");
        return ok("تم إرسال كود التحقق إلى جوالك", userModel(r, u));
    }

    private Object updatePassword(Req r) {
        User u = byIdAndPhone(r);
        if (u.code == null || !u.code.equals(String.valueOf(r.s("code")).trim())) throw new Fail("0", "كود التحقق غير صحيح");
        if (r.s("password") == null || r.s("password").isEmpty()) throw new Fail("0", "أدخل كلمة المرور");
        u.password = r.s("password");
        u.code = null;
        return ok("تم تغيير كلمة المرور، سجل الدخول", userModel(r, u));
    }

    private Object resetPassword(Req r) {
        User u = auth(r, "user_id");
        if (!Objects.equals(u.password, r.s("current_password"))) throw new Fail("0", "كلمة المرور الحالية غير صحيحة");
        if (r.s("password") == null || r.s("password").isEmpty()) throw new Fail("0", "أدخل كلمة المرور الجديدة");
        u.password = r.s("password");
        return ok("تم تغيير كلمة المرور", null);
    }

    /** Returns the profile; with fields (name, phone, address, lat, lng) or an avatar, updates them first. */
    private Object editProfile(Req r) {
        User u = auth(r, "user_id");
        boolean changed = false;
        if (r.has("phone") && !r.s("phone").trim().equals(u.phone)) {
            User other = byPhone(r.s("phone"));
            if (other != null) throw new Fail("0", "رقم الجوال مستخدم من قبل");
            u.phone = r.s("phone").trim();
            changed = true;
        }
        if (r.has("name")) { u.name = r.s("name"); changed = true; }
        if (r.has("address")) { u.address = r.s("address"); changed = true; }
        if (r.has("lat")) { u.lat = r.s("lat"); changed = true; }
        if (r.has("lng")) { u.lng = r.s("lng"); changed = true; }
        if (r.files.containsKey("avatar")) { u.avatar = store(u, r); changed = true; }
        return ok(changed ? "تم تعديل البيانات" : "", userModel(r, u));
    }

    private Object logOut(Req r) {
        User u = auth(r, "user_id");
        u.token = null;
        u.device_id = null;
        u.device_type = null;
        return ok("", "تم تسجيل الخروج");
    }

    private Object countOrders(Req r) {
        User u = auth(r, "provider_id");
        Map<String, Long> n = st.orders.stream().filter(o -> o.provider_id == u.id)
                .collect(Collectors.groupingBy(o -> o.status, Collectors.counting()));
        return ok("", obj("accepted", n.getOrDefault("accepted", 0L), "current", n.getOrDefault("current", 0L),
                "deleted", n.getOrDefault("deleted_provider", 0L), "pending", n.getOrDefault("pending", 0L),
                "refuse", n.getOrDefault("refuse", 0L)));
    }

    private Object providerOrders(Req r) {
        User u = auth(r, "provider_id");
        String status = r.s("status");
        List<Map<String, Object>> list = st.orders.stream()
                .filter(o -> o.provider_id == u.id && (status == null || status.equals(o.status)))
                .sorted(Comparator.comparingInt((Order o) -> o.id).reversed())
                .map(o -> {
                    User c = user(o.user_id);
                    return obj("id", o.id, "name", c.name, "address", o.address, "avatar", link(r, c.avatar));
                })
                .collect(Collectors.toList());
        return ok("", list);
    }

    /** The order; with action accepted / refuse a current order moves to pending / refuse, else "2". */
    private Object detailsOrder(Req r) {
        User u = auth(r, "provider_id");
        Order o = order(u, r.i("order_id"));
        String action = r.s("action");
        if (action == null || action.isEmpty()) return ok("", orderDetails(o));
        if (!action.equals("accepted") && !action.equals("refuse")) throw new Fail("0", "إجراء غير معروف");
        if (!"current".equals(o.status))
            throw new Fail("2", "لا يمكن " + (action.equals("accepted") ? "قبول" : "رفض")
                    + " الطلب الآن، يمكنك إرسال طلب إلغاء");
        if (action.equals("accepted")) {
            o.status = "pending";
            o.track = "pending";
        } else {
            o.status = "refuse";
        }
        return ok(action.equals("accepted") ? "تم قبول الطلب" : "تم رفض الطلب", orderDetails(o));
    }

    private static final List<String> TRACK = Arrays.asList("pending", "work_underway", "completed");

    /** The order's track state; with confirm 1, moves an order under way to the given state. */
    private Object track(Req r) {
        User u = auth(r, "provider_id");
        Order o = order(u, r.i("order_id"));
        if (r.has("confirm") && r.i("confirm") == 1) {
            String to = r.s("status");
            if (!TRACK.contains(to)) throw new Fail("0", "حالة غير معروفة");
            if (!"pending".equals(o.status)) throw new Fail("0", "لا يمكن تحديث حالة هذا الطلب");
            o.track = to;
            if (to.equals("completed")) o.status = "accepted";
            return ok("تم تحديث حالة الطلب", o.track);
        }
        return ok("", o.track != null ? o.track : o.status);
    }

    private Object deleteOrder(Req r) {
        User u = auth(r, "provider_id");
        Order o = order(u, r.i("order_id"));
        String what = String.valueOf(r.s("deleted"));
        if (what.equals("order")) {
            if ("deleted_provider".equals(o.status)) throw new Fail("0", "الطلب محذوف من قبل");
            o.status = "deleted_provider";
            return ok("تم حذف الطلب", "تم حذف الطلب");
        }
        if (what.equals("request")) {
            o.cancel_request = true;
            return ok("تم إرسال طلب الإلغاء", "تم إرسال طلب الإلغاء");
        }
        throw new Fail("0", "قيمة deleted غير معروفة");
    }

    private Object active(Req r) {
        User u = auth(r, "provider_id");
        u.online = r.i("active") == 1 ? 1 : 0;
        return ok(u.online == 1 ? "أنت متاح الآن" : "أنت غير متاح الآن", null);
    }

    private Object notifications(Req r) {
        User u = auth(r, "provider_id");
        return ok("", st.notifications.stream().filter(n -> n.user_id == u.id)
                .sorted(Comparator.comparingInt((Notification n) -> n.id).reversed())
                .map(n -> obj("id", n.id, "content", n.content, "created", n.created, "order_id", n.order_id))
                .collect(Collectors.toList()));
    }

    private Object deleteNotification(Req r) {
        User u = auth(r, "user_id");
        int id = r.i("notification_id");
        if (!st.notifications.removeIf(n -> n.id == id && n.user_id == u.id)) throw new Fail("0", "الإشعار غير موجود");
        return ok("تم حذف الإشعار", "تم حذف الإشعار");
    }

    private Object myConversations(Req r) {
        User me = auth(r, "user_id");
        List<Object[]> rows = new ArrayList<>();
        for (Conversation c : st.conversations) {
            if (c.user_id != me.id && c.provider_id != me.id) continue;
            User other = user(c.user_id == me.id ? c.provider_id : c.user_id);
            List<Message> ms = messages(c);
            Message last = ms.isEmpty() ? null : ms.get(ms.size() - 1);
            int seen = last == null || last.user_id == me.id || last.seen == 1 ? 1 : 0;
            rows.add(new Object[]{last == null ? 0 : last.id, obj("conversation_id", c.id, "user_id", other.id,
                    "username", other.name, "avatar", link(r, other.avatar), "message", last == null ? "" : last.message,
                    "seen", seen, "lastPage", lastPage(c))});
        }
        rows.sort((a, b) -> Integer.compare((int) b[0], (int) a[0]));
        return ok("", rows.stream().map(a -> a[1]).collect(Collectors.toList()));
    }

    /** One page of a conversation: page 1 holds the oldest messages, lastPage the newest. */
    private Object conversationPage(Req r) {
        User me = auth(r, "user_id");
        Conversation c = conversation(me, r.i("conversation_id"));
        List<Message> ms = messages(c);
        int page = r.has("page") ? r.i("page") : lastPage(c), last = lastPage(c);
        int from = Math.min(ms.size(), Math.max(0, (page - 1) * st.per_page));
        int to = page < 1 ? from : Math.min(ms.size(), page * st.per_page);
        List<Map<String, Object>> data = ms.subList(from, to).stream().map(m -> chatModel(r, m)).collect(Collectors.toList());
        for (Message m : ms) if (m.receiver_id == me.id) m.seen = 1;
        User other = user(c.user_id == me.id ? c.provider_id : c.user_id);
        Map<String, Object> m = ok("", data);
        m.put("paginate", obj("currentPage", page, "lastPage", last, "perPage", st.per_page, "total", ms.size()));
        m.put("user_data", obj("avatar", link(r, other.avatar), "username", other.name));
        return m;
    }

    private Object sendMessage(Req r) {
        User me = auth(r, "user_id");
        Conversation c = conversation(me, r.i("conversation_id"));
        int other = c.user_id == me.id ? c.provider_id : c.user_id;
        if (r.i("receiver_id") != other) throw new Fail("0", "المستلم غير صحيح");
        String text = r.s("message");
        if (text == null || text.trim().isEmpty()) throw new Fail("0", "اكتب رسالة");
        Message m = new Message();
        m.id = nextId(st.messages, o -> o.id);
        m.conversation_id = c.id;
        m.user_id = me.id;
        m.receiver_id = other;
        m.message = text;
        m.created = now();
        st.messages.add(m);
        return ok("تم الإرسال", chatModel(r, m));
    }

    /** The conversation between user_id (the caller) and provider_id (the other party), created when missing. */
    private Object conversationId(Req r) {
        User me = auth(r, "user_id");
        User other = user(r.i("provider_id"));
        if (other == null || other.id == me.id) throw new Fail("0", "المستخدم غير موجود");
        Conversation c = st.conversations.stream()
                .filter(x -> (x.user_id == me.id && x.provider_id == other.id) || (x.user_id == other.id && x.provider_id == me.id))
                .findFirst().orElse(null);
        if (c == null) {
            c = new Conversation();
            c.id = nextId(st.conversations, o -> o.id);
            boolean meProvider = "provider".equals(me.user_type);
            c.provider_id = meProvider ? me.id : other.id;
            c.user_id = meProvider ? other.id : me.id;
            st.conversations.add(c);
        }
        return ok("", obj("conversation_id", c.id, "user_id", me.id, "receiver_id", other.id, "lastPage", lastPage(c)));
    }

    /** No switch: reads the setting; 0 or 1: sets it. */
    private Object switchSetting(Req r, boolean phone) {
        User u = auth(r, "user_id");
        if (!r.has("switch")) return ok("", phone ? u.show_phone : u.notification);
        int v = r.i("switch");
        if (v != 0 && v != 1) throw new Fail("0", "قيمة غير صحيحة");
        if (phone) u.show_phone = v; else u.notification = v;
        return ok("تم حفظ الإعدادات", v);
    }

    /** No fields: the social links (instagram, twitter, facebook); with fields: the message is kept. */
    private Object contactUs(Req r) {
        if (!r.has("name") && !r.has("email") && !r.has("message")) return ok("", links());
        for (String k : Arrays.asList("name", "email", "message"))
            if (r.s(k) == null || r.s(k).trim().isEmpty()) throw new Fail("0", "أكمل البيانات: " + k);
        ContactMessage m = new ContactMessage();
        m.name = r.s("name");
        m.email = r.s("email");
        m.message = r.s("message");
        m.created = now();
        st.contact_messages.add(m);
        return ok("تم إرسال رسالتك، شكرا لتواصلك معنا", links());
    }

    /** Adds the ids in addKey and removes those in delKey, lists as "[1,2]" or a bare "1". */
    private Object providerAdd(Req r, String addKey, String delKey) {
        User u = auth(r, "user_id");
        List<Integer> add = ids(r.s(addKey)), del = ids(r.s(delKey));
        List<Category> catalog = addKey.equals("categories") ? st.categories
                : addKey.equals("sub_categories") ? st.sub_categories : st.products;
        for (int id : add) if (find(catalog, id) == null) throw new Fail("0", "العنصر " + id + " غير موجود");
        List<Integer> owned = addKey.equals("categories") ? u.categories
                : addKey.equals("sub_categories") ? u.sub_categories : u.products;
        for (Integer id : add) if (!owned.contains(id)) owned.add(id);
        if (owned.removeAll(del)) { // what hangs under a removed category or sub-category goes with it
            u.sub_categories.removeIf(s -> !u.categories.contains(find(st.sub_categories, s).category_id));
            u.products.removeIf(p -> !u.sub_categories.contains(find(st.products, p).sub_category_id));
        }
        return ok("تم الحفظ", addKey.equals("products") ? "تم حفظ المنتجات" : null);
    }

    private static List<Integer> ids(String s) {
        List<Integer> out = new ArrayList<>();
        if (s == null) return out;
        for (String part : s.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (part.isEmpty()) continue;
            try { out.add(Integer.parseInt(part)); } catch (NumberFormatException e) { throw new Fail("0", "قائمة غير صحيحة"); }
        }
        return out;
    }
}
