/*
 * A stand-in for the vBulletin forum server the app talks to, written for this project's tests and
 * start. It serves the pages, redirects, cookies and tokens that the tasks in
 * com.drarania.mobilarian.tasks send and read, computed from seed.txt beside it (read from the
 * classpath); every change is kept in memory. Listens on 127.0.0.1 only.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the forum's HTML pages over the JDK's HttpServer, using state built by load() from the
 * seed lines into users, forums, threads, posts and attachments. handle() reads the query
 * parameters and then the form body (a body value replaces a query value of the same name). It
 * finds the user from the session cookie, or from the bb_userid and bb_password cookies, and picks
 * a handler by script name. A handler either returns a page body, which page() wraps and sends
 * with 200, or sends its own redirect, XML or file and returns null. Security tokens are digests
 * tied to the user, their issue time and a secret drawn afresh each run. Each finished search is
 * stored, and its 1-based index is the searchid that the results page reads back.
 */
public class ForumServer {

    static final long MINUTE = 60000L, DAY = 1440 * MINUTE;
    static final int QUOTA = 5;

    static class User { int id; String name, md5, title; long lastVisit; boolean verify; Set<Integer> subs = new LinkedHashSet<>(); }
    static class Forum { int id, parent; boolean members; String title, desc; }
    static class Topic { int id, views; Forum forum; boolean sticky, closed; String title; List<Post> posts = new ArrayList<>(); }
    static class Post { int id; Topic topic; User user; long time; String text, deletedBy; List<User> thanks = new ArrayList<>(); List<Integer> attach = new ArrayList<>(); }

    /** One request: its parameters (query, then form body), the logged-in user or null. */
    static class Req {
        HttpExchange ex; Map<String, String> p = new HashMap<>(); User u; boolean post;
        String get(String k) { return p.getOrDefault(k, ""); }
        int num(String k) { return toInt(get(k).trim()); }
    }

    private final HttpServer http;
    private final long started = System.currentTimeMillis();
    private final String secret = Long.toHexString(new SecureRandom().nextLong());
    private String name, question, answer;
    private int perPage = 10;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Forum> forums = new LinkedHashMap<>();
    private final Map<Integer, Topic> topics = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new HashMap<>();
    private final Map<Integer, String[]> attachments = new HashMap<>();
    private final List<String[]> icons = new ArrayList<>();
    /**
     * Sessions stay valid for as long as the server runs. vBulletin, by contrast, ends a session
     * after a period without activity.
     */
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, List<Long>> strikes = new HashMap<>();
    private final Set<String> questionHashes = new HashSet<>();
    private final List<List<Topic>> searches = new ArrayList<>();

    private ForumServer(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port, 0 for a free one. */
    public static ForumServer start(int port) throws IOException {
        return new ForumServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Forum server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8180).baseUrl());
    }

    private void load() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(ForumServer.class.getResourceAsStream("/forumserver/seed.txt"), UTF_8));
        Topic topic = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int bar = line.indexOf(" | ");
            String[] w = (bar < 0 ? line : line.substring(0, bar)).trim().split(" +");
            String[] text = bar < 0 ? null : line.substring(bar + 3).replace("\\n", "\n").split(" \\| ");
            int id = w.length > 1 ? toInt(w[1]) : 0;
            switch (w[0]) {
                case "name": name = text[0]; break;
                case "perpage": perPage = id; break;
                case "verify": question = text[0]; answer = text[1]; break;
                case "icon": icons.add(new String[]{w[1], text[0], text[1]}); break;
                case "user": {
                    User u = new User();
                    // The stored hash is the plain MD5 of the seed password, with no per-user
                    // salt. vBulletin instead stores an MD5 built from the password's MD5 and a
                    // salt, so the bb_password cookie derived from this hash differs from a real
                    // forum's.
                    u.id = id; u.name = w[2]; u.md5 = hash("MD5", w[3]); u.lastVisit = ago(w[4]); u.verify = w[5].contains("verify"); u.title = text[0];
                    users.put(id, u);
                    break;
                }
                case "forum": {
                    Forum f = new Forum();
                    f.id = id; f.parent = toInt(w[2]); f.members = w[3].contains("members"); f.title = text[0]; f.desc = text[1];
                    forums.put(id, f);
                    break;
                }
                case "thread":
                    topic = new Topic();
                    topic.id = id; topic.forum = forums.get(toInt(w[2])); topic.views = toInt(w[3]);
                    topic.sticky = w[4].contains("sticky"); topic.closed = w[4].contains("closed"); topic.title = text[0];
                    topics.put(id, topic);
                    break;
                case "post": case "deleted": {
                    Post p = new Post();
                    p.id = id; p.topic = topic; p.user = byName(w[2]); p.time = ago(w[3]); p.text = text[0];
                    if (w.length > 4) p.deletedBy = w[4];
                    topic.posts.add(p);
                    posts.put(id, p);
                    break;
                }
                case "thanks":
                    for (int i = 2; i < w.length; i++) posts.get(id).thanks.add(byName(w[i]));
                    break;
                case "attach":
                    attachments.put(attachments.size() + 1, new String[]{w[2], text[0]});
                    posts.get(id).attach.add(attachments.size());
                    break;
                case "sub":
                    for (int i = 2; i < w.length; i++) byName(w[1]).subs.add(toInt(w[i]));
                    break;
            }
        }
    }

    private long ago(String age) {
        long t = started;
        Matcher m = Pattern.compile("(\\d+)([dhm])").matcher(age);
        while (m.find()) t -= Long.parseLong(m.group(1)) * ("d".equals(m.group(2)) ? DAY : "h".equals(m.group(2)) ? 60 * MINUTE : MINUTE);
        return t;
    }

    private User byName(String n) {
        return users.values().stream().filter(u -> u.name.equalsIgnoreCase(n)).findFirst().orElse(null);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            r.post = "POST".equals(ex.getRequestMethod());
            params(ex.getRequestURI().getRawQuery(), r.p);
            if (r.post) params(new String(ex.getRequestBody().readAllBytes(), UTF_8), r.p);
            r.u = user(ex);
            String path = ex.getRequestURI().getPath().substring(1), out;
            switch (path) {
                case "": case "index.php": out = index(); break;
                case "forumdisplay.php": out = forumPage(r); break;
                case "showthread.php": out = threadPage(r); break;
                case "login.php": out = login(r); break;
                case "ajax.php": out = ajax(r); break;
                case "search.php": out = search(r); break;
                case "newreply.php": out = reply(r); break;
                case "newthread.php": out = newThread(r); break;
                case "subscription.php": out = subscription(r); break;
                case "attachment.php": out = attachment(r); break;
                // Other scripts that these pages link to, such as member.php, image.php and
                // inlinemod.php, get a 404 here, whereas a vBulletin forum serves them.
                default: send(ex, 404, "text/plain", "Not found".getBytes(UTF_8)); return;
            }
            if (out != null) send(ex, 200, "text/html; charset=UTF-8", page(out).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void params(String raw, Map<String, String> into) {
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** The user of the session cookie, or of the remembered user id and password cookies. */
    private User user(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String kv : h.split(";"))
                if (kv.indexOf('=') > 0) c.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
        User u = sessions.get(c.getOrDefault("bb_sessionhash", c.get("xf_session"))), v = users.get(toInt(c.get("bb_userid")));
        return u != null ? u : v != null && passwordCookie(v).equals(c.get("bb_password")) ? v : null;
    }

    private static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    private static String passwordCookie(User u) {
        return hash("MD5", u.md5 + u.name);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private String redirect(Req r, String path) throws IOException {
        String host = r.ex.getRequestHeaders().getFirst("Host");
        r.ex.getResponseHeaders().set("Location", (host != null ? "http://" + host + "/" : baseUrl()) + path);
        send(r.ex, 302, "text/html", new byte[0]);
        return null;
    }

    /** A user's token: its issue time and a digest of that time, the user and this run's secret. */
    private String token(User u) {
        long t = System.currentTimeMillis() / 1000;
        return u == null ? "guest" : t + "-" + hash("SHA-1", t + "/" + u.id + secret);
    }

    /** Checks the posted token; one older than three hours passes only for a refresh. */
    private boolean tokenOk(Req r, boolean anyAge) {
        String tok = r.get("securitytoken");
        if (r.u == null) return tok.equals("guest");
        if (!tok.matches("\\d{1,12}-[0-9a-f]+")) return false;
        long t = Long.parseLong(tok.substring(0, tok.indexOf('-')));
        return tok.equals(t + "-" + hash("SHA-1", t + "/" + r.u.id + secret)) && (anyAge || System.currentTimeMillis() / 1000 - t < 3 * 3600);
    }

    private String ajax(Req r) throws IOException {
        String xml = "securitytoken".equals(r.get("do")) && tokenOk(r, true) ? "<securitytoken>" + token(r.u) + "</securitytoken>" : "<error>Invalid security token.</error>";
        send(r.ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(UTF_8));
        return null;
    }

    private String login(Req r) {
        if (!r.post || !"login".equals(r.get("do"))) return loginForm();
        if (!tokenOk(r, false)) return tokenError();
        List<Long> failed = strikes.computeIfAbsent(r.get("vb_login_username").toLowerCase(), k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        failed.removeIf(t -> t < now - 15 * MINUTE);
        String lost = " Don't forget that the password is case sensitive. Forgotten your password? <a href='login.php?do=lostpw'>Click here!</a>";
        if (failed.size() >= QUOTA) return error("You have used up your failed login quota! Please wait 15 minutes before trying again." + lost);
        String md5 = r.p.containsKey("vb_login_md5password") ? r.get("vb_login_md5password") : hash("MD5", r.get("vb_login_password"));
        User u = byName(r.get("vb_login_username"));
        if (u == null || !u.md5.equalsIgnoreCase(md5)) {
            failed.add(now);
            return error("You have entered an invalid username or password." + lost + "<br/>\n<br/>You have used " + failed.size() + " out of " + QUOTA
                    + " login attempts. After all " + QUOTA + " have been used, you will be unable to login for 15 minutes.");
        }
        failed.clear();
        String session = hash("MD5", secret + now + u.id + sessions.size());
        sessions.put(session, u);
        for (String c : new String[]{"lastvisit=" + u.lastVisit / 1000, "lastactivity=" + now / 1000, "sessionhash=" + session, "userid=" + u.id, "password=" + passwordCookie(u)})
            r.ex.getResponseHeaders().add("Set-Cookie", "bb_" + c + "; path=/; HttpOnly");
        return redirectPage("Thank you for logging in, " + esc(u.name) + ".", "index.php");
    }

    private String loginForm() {
        return "<div class='standard_error'><h2>You are not logged in or you do not have permission to access this page.</h2><form class='vbform block' action='login.php?do=login' method='post'>"
                + "User Name: <input type='text' name='vb_login_username'/> Password: <input type='password' name='vb_login_password'/>" + hidden("do", "login")
                + hidden("securitytoken", "guest") + "<input type='submit' value='Log in'/></form></div>";
    }

    private String index() {
        StringBuilder b = new StringBuilder("<ol id='forums'>");
        for (Forum c : children(0)) {
            b.append("<li id='cat").append(c.id).append("'><div class='forumhead'><h2><span class='forumtitle'>").append(link("forumdisplay.php?f=" + c.id, c.title))
                    .append("</span></h2></div><ol class='childforum'>");
            children(c.id).forEach(f -> b.append(forumBit(f)));
            b.append("</ol></li>");
        }
        return b.append("</ol>").toString();
    }

    private List<Forum> children(int parent) {
        return forums.values().stream().filter(f -> f.parent == parent).collect(Collectors.toList());
    }

    private static String forumBit(Forum f) {
        return "<li id='forum" + f.id + "' class='forumbit_post'><div class='foruminfo'><div class='titleline'><h2 class='forumtitle'>" + link("forumdisplay.php?f=" + f.id, f.title)
                + "</h2></div><p class='forumdescription'>" + esc(f.desc) + "</p></div></li>";
    }

    private String forumPage(Req r) {
        Forum f = forums.get(r.num("f"));
        if (f == null) return error("Invalid Forum specified.");
        if (f.members && r.u == null) return loginForm();
        int page = Math.max(1, r.num("page"));
        StringBuilder b = new StringBuilder("<div id='pagetitle'><h1>" + esc(f.title) + "</h1><p class='description'>" + esc(f.desc) + "</p></div>");
        List<Forum> subs = children(f.id);
        if (!subs.isEmpty()) {
            b.append("<div id='forumbits'><h2>Sub-Forums</h2><ol>");
            subs.forEach(s -> b.append(forumBit(s)));
            b.append("</ol></div>");
        }
        b.append("<div id='threadlist'><form action='inlinemod.php?forumid=").append(f.id).append("' method='post'>").append(hidden("securitytoken", token(r.u))).append("<ol id='stickies'>");
        if (page == 1) topics(t -> t.forum == f && t.sticky).forEach(t -> b.append(threadBit(t, 0)));
        b.append("</ol><ol id='threads'>");
        List<Topic> normal = topics(t -> t.forum == f && !t.sticky);
        pageOf(normal, page).forEach(t -> b.append(threadBit(t, 0)));
        return b.append("</ol></form>").append(pagination("forumdisplay.php?f=" + f.id, page, pages(normal.size()), r.u)).append("</div>").toString();
    }

    /** The threads that pass the test, latest last post first. */
    private List<Topic> topics(Predicate<Topic> test) {
        return topics.values().stream().filter(test).sorted(Comparator.comparingLong((Topic t) -> -last(t).time)).collect(Collectors.toList());
    }

    private static Post last(Topic t) {
        for (int i = t.posts.size() - 1; i > 0; i--) if (t.posts.get(i).deletedBy == null) return t.posts.get(i);
        return t.posts.get(0);
    }

    private static int replies(Topic t) {
        return (int) t.posts.stream().filter(p -> p.deletedBy == null).count() - 1;
    }

    private int pages(int count) {
        return Math.max(1, (count + perPage - 1) / perPage);
    }

    private <T> List<T> pageOf(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * perPage);
        return all.subList(from, Math.min(all.size(), from + perPage));
    }

    /** A thread row; mode 0 lists a forum, 1 search results, 2 subscriptions. */
    private String threadBit(Topic t, int mode) {
        Post first = t.posts.get(0), last = last(t);
        StringBuilder b = new StringBuilder("<li class='threadbit' id='thread_" + t.id + "'><div class='threadinfo'><h3 class='" + (mode == 1 ? "search" : "thread") + "title'>"
                + (t.sticky ? "Sticky: " : "") + "<a class='title' href='showthread.php?t=" + t.id + "'>" + esc(t.title) + "</a></h3><div class='threadmeta'><div>Started by "
                + userLink(first.user) + ", " + day(first.time) + " " + time(first.time) + "</div>");
        int n = pages(t.posts.size());
        if (n > 1) {
            b.append("<dl class='pagination'><dt>").append(n).append(" Pages</dt><dd>");
            for (int k = 1; k <= n; k++) b.append(link("showthread.php?t=" + t.id + (k > 1 ? "&page=" + k : ""), "" + k)).append(' ');
            b.append("</dd></dl>");
        }
        b.append("</div></div><ul class='threadstats'><li>Replies: ").append(String.format(Locale.US, "%,d", replies(t))).append("</li><li>Views: ")
                .append(String.format(Locale.US, "%,d", t.views)).append("</li></ul><dl class='threadlastpost'><dd>").append(userLink(last.user)).append("</dd><dd>")
                .append(day(last.time)).append(", ").append(time(last.time)).append(" <a class='lastpostdate' href='showthread.php?t=").append(t.id).append("&amp;p=").append(last.id)
                .append("#post").append(last.id).append("'><img src='images/lastpost.png' alt=''/></a></dd></dl>");
        if (mode == 1) b.append("<div class='threadpostedin'>Forum: ").append(link("forumdisplay.php?f=" + t.forum.id, t.forum.title)).append("</div>");
        if (mode == 2) b.append("<input type='checkbox' name='deletebox[").append(t.id).append("]' value='yes'/>");
        return b.append("</li>").toString();
    }

    private static String link(String href, String text) {
        return "<a href='" + esc(href) + "'>" + esc(text) + "</a>";
    }

    private static String userLink(User u) {
        return "<a class='username' href='member.php?u=" + u.id + "'>" + esc(u.name) + "</a>";
    }

    /** Links to the pages near this one, this one selected, and a last-page link unless this is it. */
    private String pagination(String base, int page, int n, User u) {
        StringBuilder b = new StringBuilder("<form action='" + base + "' method='get' class='pagination'>" + hidden("securitytoken", token(u)));
        for (int k = Math.max(1, page - 3); k <= Math.min(n, page + 3); k++)
            b.append(k == page ? "<span class='selected'><a href='javascript://'>" + k + "</a></span>" : "<span>" + link(base + "&page=" + k, "" + k) + "</span>");
        if (page < n) b.append("<span class='first_last'>").append(link(base + "&page=" + n, "Last")).append("</span>");
        return b.append("</form>").toString();
    }

    private String threadPage(Req r) throws IOException {
        Post byPost = posts.get(r.num("p"));
        Topic t = topicOf(r);
        if (t == null) return error("Invalid Thread specified.");
        if (t.forum.members && r.u == null) return loginForm();
        if (byPost != null && byPost.topic == t && !r.p.containsKey("page"))
            return redirect(r, "showthread.php?t=" + t.id + "&page=" + (t.posts.indexOf(byPost) / perPage + 1) + "&p=" + byPost.id + "#post" + byPost.id);
        int n = pages(t.posts.size()), page = Math.min(n, Math.max(1, r.num("page")));
        t.views++;
        StringBuilder b = new StringBuilder("<div id='pagetitle'><h1>" + esc(t.title) + "</h1></div><div id='above_postlist'><a id='newreplylink_top' href='newreply.php?do=newreply&amp;noquote=1&amp;p="
                + last(t).id + "'>" + (t.closed ? "Closed Thread" : "Reply to Thread") + "</a>" + pagination("showthread.php?t=" + t.id, page, n, r.u) + "<div id='thread_controls'>");
        if (r.u != null) b.append(r.u.subs.contains(t.id) ? link("subscription.php?do=removesubscription&t=" + t.id, "Unsubscribe from this Thread")
                : link("subscription.php?do=addsubscription&t=" + t.id, "Subscribe to this Thread"));
        b.append(hidden("securitytoken", token(r.u))).append("</div></div><ol id='posts'>");
        for (int i = (page - 1) * perPage; i < Math.min(t.posts.size(), page * perPage); i++) b.append(postBit(t.posts.get(i), i + 1));
        return b.append("</ol>").toString();
    }

    /** The thread of the t parameter, else of the post of the p parameter. */
    private Topic topicOf(Req r) {
        Post p = posts.get(r.num("p"));
        return topics.containsKey(r.num("t")) ? topics.get(r.num("t")) : p != null ? p.topic : null;
    }

    private String postBit(Post p, int no) {
        User u = p.user;
        String head = "<div class='posthead'><span class='date'>" + day(p.time) + ", <span class='time'>" + time(p.time) + "</span></span><div class='nodecontrols'><a name='post" + p.id
                + "' href='showthread.php?t=" + p.topic.id + "&amp;p=" + p.id + "#post" + p.id + "'>#" + no + "</a></div></div>";
        if (p.deletedBy != null)
            return "<li class='postbitdeleted' id='post_" + p.id + "'>" + head + "<div class='userinfo'>" + userLink(u)
                    + "</div><div class='postrow'><h2 class='title'>This message has been deleted by " + esc(p.deletedBy) + ".</h2>Reason: " + esc(p.text) + "</div></li>";
        StringBuilder images = new StringBuilder(), files = new StringBuilder();
        for (int id : p.attach) {
            String[] a = attachments.get(id);
            if (a[0].endsWith(".png")) images.append("<li><a href='attachment.php?attachmentid=").append(id).append("'><img class='thumbnail' src='attachment.php?attachmentid=")
                    .append(id).append("&amp;thumb=1' alt='").append(esc(a[0])).append("'/></a></li>");
            else files.append("<li>").append(link("attachment.php?attachmentid=" + id, a[0])).append(" (").append(a[1].length()).append(" bytes)</li>");
        }
        String s = "<li class='postbitlegacy postcontainer' id='post_" + p.id + "'>" + head + "<div class='postdetails'><div class='userinfo'>" + userLink(u) + "<span class='rank'>" + esc(u.title)
                + "</span><a class='postuseravatar' href='member.php?u=" + u.id + "'><img src='image.php?u=" + u.id + "' alt=''/></a></div><div class='postbody'>"
                + "<blockquote class='postcontent restore'>" + bbcode(p.text) + "</blockquote>"
                + (p.attach.isEmpty() ? "" : "<div class='attachments'>" + fieldset("Attached Thumbnails", images) + fieldset("Attached Files", files) + "</div>") + "</div></div></li>";
        if (p.thanks.isEmpty()) return s;
        int n = p.thanks.size();
        return s + "<li id='post_thanks_box_" + p.id + "'><h2 class='title'>The Following " + (n == 1 ? "User Says" : n + " Users Say") + " Thank You to " + esc(u.name)
                + " For This Useful Post:</h2><blockquote class='postcontent'>" + p.thanks.stream().map(v -> link("member.php?u=" + v.id, v.name)).collect(Collectors.joining(", "))
                + "</blockquote></li>";
    }

    private static String fieldset(String legend, CharSequence items) {
        return items.length() == 0 ? "" : "<fieldset><legend><img src='images/paperclip.png' alt='" + legend + "'/> " + legend + "</legend><ul>" + items + "</ul></fieldset>";
    }

    private String attachment(Req r) throws IOException {
        String[] a = attachments.get(r.num("attachmentid"));
        if (a == null) return error("Invalid Attachment specified.");
        boolean png = a[0].endsWith(".png");
        send(r.ex, 200, png ? "image/png" : "text/plain; charset=UTF-8", png ? Base64.getDecoder().decode(a[1]) : a[1].getBytes(UTF_8));
        return null;
    }

    /** The reply form of a thread (GET), or a posted reply (POST): redirect to it, or the form with errors. */
    private String reply(Req r) throws IOException {
        if (r.u == null) return loginForm();
        Topic t = topicOf(r);
        if (t == null) return error("Invalid Thread specified.");
        if (t.closed) return error("This thread is closed.");
        if (!r.post) return replyForm(r.u, t, null, "", "Re: " + t.title);
        if (!tokenOk(r, false)) return tokenError();
        List<String> errors = new ArrayList<>();
        String message = r.get("message");
        if (message.isBlank()) errors.add("The message you have entered is too short.");
        if (r.u.verify && !(questionHashes.remove(r.get("humanverify[hash]")) && answer.equalsIgnoreCase(r.get("humanverify[input]").trim())))
            errors.add("The Pinoy Verification Question was incorrect. Please try again.");
        if (!errors.isEmpty()) return replyForm(r.u, t, errors, message, r.get("title"));
        Post p = new Post();
        p.id = Collections.max(posts.keySet()) + 1;
        p.topic = t; p.user = r.u; p.time = System.currentTimeMillis(); p.text = message;
        t.posts.add(p);
        posts.put(p.id, p);
        if ("1".equals(r.get("subscribe"))) r.u.subs.add(t.id);
        return redirect(r, "showthread.php?p=" + p.id + "#post" + p.id);
    }

    private String replyForm(User u, Topic t, List<String> errors, String message, String title) {
        String verify = "";
        if (u.verify) {
            String h = hash("MD5", secret + System.nanoTime());
            questionHashes.add(h);
            verify = "<div>Pinoy Verification Question: <input type='text' name='humanverify[input]'/>" + hidden("humanverify[hash]", h) + "<p class='description'>" + esc(question) + "</p></div>";
        }
        return "<div id='pagetitle'><h1>Reply to Thread</h1><p class='description'>" + esc(t.title) + "</p></div>"
                + (errors == null ? "" : "<div>The following errors occurred with your submission<ul class='blockrow'><li>" + String.join("</li><li>", errors) + "</li></ul></div>")
                + "<form action='newreply.php?do=postreply&amp;t=" + t.id + "' method='post'><input type='text' name='title' id='title' value='" + esc(title) + "'/><textarea name='message'>"
                + esc(message) + "</textarea>" + verify + "<div class='actionbuttons'>" + hidden("securitytoken", token(u)) + hidden("do", "postreply") + hidden("t", "" + t.id)
                + hidden("p", "" + last(t).id) + hidden("loggedinuser", "" + u.id) + "<input type='submit' name='sbutton' value='Submit Reply'/></div></form>";
    }

    /**
     * Only the form is served. Posting it (do=postthread) returns the same form again and creates
     * no thread, unlike vBulletin, which saves the new thread and redirects to it.
     */
    private String newThread(Req r) {
        if (r.u == null) return loginForm();
        Forum f = forums.get(r.num("f"));
        if (f == null || f.parent == 0) return error("Invalid Forum specified.");
        StringBuilder b = new StringBuilder("<div id='pagetitle'><h1>Post New Thread</h1><p class='description'>" + esc(f.title) + "</p></div><form action='newthread.php?do=postthread&amp;f="
                + f.id + "' method='post'><input type='text' name='subject' id='subject'/><textarea name='message'></textarea><div class='posticons'>");
        for (String[] i : icons)
            b.append("<label for='rb_iconid_").append(i[0]).append("'><input type='radio' name='iconid' value='").append(i[0]).append("' id='rb_iconid_").append(i[0])
                    .append("'/><img src='images/icons/").append(i[2]).append("' alt='").append(esc(i[1])).append("' id='icon_").append(i[0]).append("'/></label>");
        return b.append("</div><div class='actionbuttons'>").append(hidden("securitytoken", token(r.u))).append(hidden("do", "postthread")).append(hidden("f", "" + f.id))
                .append(hidden("loggedinuser", "" + r.u.id)).append("<input type='submit' value='Submit New Thread'/></div></form>").toString();
    }

    private String subscription(Req r) throws IOException {
        if (r.u == null) return loginForm();
        String d = r.get("do");
        if (d.equals("doaddsubscription")) {
            if (!r.post || !tokenOk(r, false)) return tokenError();
            Topic t = topics.get(r.num("threadid"));
            if (t == null) return error("Invalid Thread specified.");
            r.u.subs.add(t.id);
            return redirectPage("Subscription added successfully.", "showthread.php?t=" + t.id);
        }
        if (d.equals("removesubscription")) {
            Topic t = topics.get(r.num("t"));
            if (t == null || !r.u.subs.contains(t.id)) return error("You are not subscribed to this thread.");
            return "<div class='standard_error'><form name='postvarform' action='subscription.php?do=dostuff&amp;folderid=0' method='post'>Remove your subscription to " + esc(t.title)
                    + "?" + hidden("securitytoken", token(r.u)) + hidden("what", "delete") + hidden("deletebox[" + t.id + "]", "yes") + "<input type='submit' value='Yes'/></form></div>";
        }
        if (d.equals("dostuff") && r.post && r.get("what").equals("delete")) {
            if (!tokenOk(r, false)) return tokenError();
            List<Integer> chosen = new ArrayList<>();
            r.p.forEach((k, v) -> {
                if (v.equals("yes") && k.matches("(deletebox\\[|thread_)?\\d+]?")) chosen.add(toInt(k.replaceAll("\\D", "")));
            });
            if (chosen.isEmpty()) return error("You did not select any threads.");
            r.u.subs.removeAll(chosen);
            return redirect(r, "subscription.php?folderid=0");
        }
        int page = Math.max(1, r.num("page"));
        List<Topic> list = topics(t -> r.u.subs.contains(t.id));
        StringBuilder b = new StringBuilder("<div id='threadlist'><form action='subscription.php?do=dostuff&amp;folderid=all' method='post'>" + hidden("securitytoken", token(r.u))
                + hidden("what", "delete") + "<ol id='threads'>");
        pageOf(list, page).forEach(t -> b.append(threadBit(t, 2)));
        return b.append("</ol></form>").append(pagination("subscription.php?folderid=all", page, pages(list.size()), r.u)).append("</div>").toString();
    }

    /** The form, a search (query, new posts, today's posts, reply count) redirecting to its results, or the results. */
    private String search(Req r) throws IOException {
        String d = r.get("do");
        long now = System.currentTimeMillis();
        List<Topic> found = new ArrayList<>();
        if (d.equals("getnew")) found.addAll(topics(t -> last(t).time > (r.u == null ? started - DAY : r.u.lastVisit)));
        else if (d.equals("getdaily")) found.addAll(topics(t -> last(t).time > now - DAY));
        else if (d.equals("process")) {
            if (r.post && !tokenOk(r, false)) return tokenError();
            String[] words = r.get("query").toLowerCase().trim().split("\\s+");
            boolean byWords = !words[0].isEmpty(), byReplies = r.p.containsKey("replylimit"), fewer = r.get("replyless").equals("1");
            if (!byWords && !byReplies) return error("Please enter one or more search terms.");
            List<String> exclude = Arrays.asList(r.get("exclude").split(","));
            found.addAll(topics(t -> !exclude.contains("" + t.forum.id)
                    && (!byWords || Arrays.stream(words).allMatch((t.title + " " + t.posts.stream().filter(p -> p.deletedBy == null).map(p -> p.text)
                    .collect(Collectors.joining(" "))).toLowerCase()::contains))
                    && (!byReplies || (fewer ? replies(t) <= r.num("replylimit") : replies(t) >= r.num("replylimit")))));
        } else if (r.p.containsKey("searchid")) {
            int id = r.num("searchid"), page = Math.max(1, r.num("page"));
            if (id < 1 || id > searches.size()) return error("Invalid search specified.");
            StringBuilder b = new StringBuilder("<div id='pagetitle'><h1>Search Results</h1></div><ol id='searchbits'>");
            pageOf(searches.get(id - 1), page).forEach(t -> b.append(threadBit(t, 1)));
            return b.append("</ol>").append(pagination("search.php?searchid=" + id, page, pages(searches.get(id - 1).size()), r.u)).toString();
        } else {
            return "<form id='searchform' action='search.php?do=process' method='post'><input type='text' name='query'/>" + hidden("do", "process")
                    + hidden("securitytoken", token(r.u)) + "<input type='submit' value='Search Now'/></form>";
        }
        found.removeIf(t -> t.forum.members && r.u == null);
        if (found.isEmpty()) return error("Sorry - no matches. Please try some different terms.");
        searches.add(found);
        return redirect(r, "search.php?searchid=" + searches.size());
    }

    private String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset='UTF-8'/><title>" + esc(name) + "</title></head><body><div class='body_wrapper'>" + body + "</div></body></html>";
    }

    private String error(String message) {
        return "<div class='standard_error'><form class='block vbform' action='index.php'><h2>" + esc(name) + " Message</h2><div class='blockrow restore'>" + message + "</div></form></div>";
    }

    private String tokenError() {
        return error("Your submission could not be processed because a security token was missing or has expired.");
    }

    private static String redirectPage(String message, String url) {
        return "<div class='standard_error'><form class='block vbform' name='postvarform' action='" + url + "' method='post'><h2>Redirecting...</h2><p class='blockrow restore'>" + message
                + "</p><div id='redirect_button'>" + link(url, "Click here if your browser does not automatically redirect you.") + "</div></form></div>";
    }

    private static String hidden(String name, String value) {
        return "<input type='hidden' name='" + esc(name) + "' value='" + esc(value) + "'/>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Posts are kept as bbcode: b, i, u, url=, img and (nested) quote become HTML. */
    private static String bbcode(String text) {
        String s = esc(text).replace("\n", "<br/>\n").replaceAll("(?is)\\[(b|i|u)](.*?)\\[/\\1]", "<$1>$2</$1>")
                .replaceAll("(?is)\\[url=(.+?)](.*?)\\[/url]", "<a href='$1'>$2</a>").replaceAll("(?is)\\[img](.+?)\\[/img]", "<img src='$1' alt=''/>");
        Pattern quote = Pattern.compile("(?is)\\[quote(?:=([^\\]]*))?]((?:(?!\\[quote).)*?)\\[/quote]");
        for (Matcher m; (m = quote.matcher(s)).find(); )
            s = s.substring(0, m.start()) + "<div class='bbcode_quote'>" + (m.group(1) != null ? "<div>Originally Posted by <strong>" + m.group(1) + "</strong></div>" : "")
                    + "<div class='message'>" + m.group(2) + "</div></div>" + s.substring(m.end());
        return s;
    }

    private static String day(long t) {
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return t >= today ? "Today" : t >= today - DAY ? "Yesterday" : new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date(t));
    }

    private static String time(long t) {
        return new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(t));
    }

    private static String hash(String algorithm, String s) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(UTF_8));
            return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
