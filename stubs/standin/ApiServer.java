// Stand-in for the VipWink API server (api.service.example and the picture upload at
// services.app.example) and for the two Twitter API calls sign-in makes, which cannot be reached
// here: a small working replacement on the JDK's HTTP server, in memory, seeded from seed.json.
// It computes every answer from what it stores. Callers are known by the basic authorization the
// app sends (Twitter id : Twitter token).
package standin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer implements HttpHandler {

    static final int PAGE_SIZE = 5;
    static final long STREAM_TABLE = 1L;
    static final long REPLY_TABLE = 2L;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TwitterUser {
        public String id_str, screen_name, name, description, profile_image_url, token, secret;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Account {
        public Long resourceId;
        public String name, username, displayScreenName, emailAddress, role, profileDescription, profilePicture;
        public List<String> categories = new ArrayList<String>();
        public List<String> inAppProductIds = new ArrayList<String>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wink {
        public String uid, replyTo, text, picture1uid, picture1bitly;
        public Long posterId, postedAt, messageTagId;
        public Long postedMinutesAgo;
        public boolean reported;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Follow {
        public Long subscriberId, celebrityId, followedAt;
        public boolean muted;
        public Map<String, Object> purchase;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Tag {
        public Long resourceId, accountId;
        public String type, value, friendlyName, iconUrl, celebrityName;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Seed {
        public List<TwitterUser> twitterUsers = new ArrayList<TwitterUser>();
        public List<Account> accounts = new ArrayList<Account>();
        public List<Follow> follows = new ArrayList<Follow>();
        public List<Wink> winks = new ArrayList<Wink>();
        public List<Tag> tags = new ArrayList<Tag>();
    }

    /** An answer with a status other than 200. */
    static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Seed data;
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    private final List<Map<String, Object>> deviceTokens = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> authorizationCodes = new ArrayList<Map<String, Object>>();
    private HttpServer server;
    private long nextId = 1000;

    public ApiServer(File seed) throws IOException {
        data = mapper.readValue(seed, Seed.class);
        long now = System.currentTimeMillis();
        for (Wink wink : data.winks) {
            if (wink.postedAt == null) {
                wink.postedAt = now - (wink.postedMinutesAgo == null ? 0 : wink.postedMinutesAgo) * 60000L;
            }
        }
    }

    /** Listens on a free port of this machine and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String contentType = "application/json";
        try {
            Object answer;
            synchronized (this) {
                answer = route(exchange);
            }
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                contentType = "image/jpeg";
            } else if (answer instanceof String) {
                body = ((String) answer).getBytes(UTF8);
                contentType = "text/plain";
            } else {
                body = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
            }
        } catch (Status s) {
            code = s.code;
            body = mapper.writeValueAsBytes(Collections.singletonMap("message", s.getMessage()));
        } catch (Exception e) {
            code = 400;
            body = mapper.writeValueAsBytes(Collections.singletonMap("message", String.valueOf(e.getMessage())));
        }
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private Object route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Matcher m;
        if (path.startsWith("/twitter/")) {
            return twitter(ex, path.substring("/twitter".length()), q);
        }
        if ((m = match("/p/([^/]+)", path)) != null) {
            byte[] picture = pictures.get(m.group(1));
            if (picture == null) {
                throw new Status(404, "no picture " + m.group(1));
            }
            return picture;
        }
        if (!path.startsWith("/api/v1/")) {
            throw new Status(404, path);
        }
        path = path.substring("/api/v1".length());
        if (path.equals("/accounts/login")) {
            return login(q.get("twitterOauthToken"), q.get("twitterSecretToken"));
        }
        if (path.equals("/accounts") && method.equals("POST")) {
            return signUp(read(ex, Map.class));
        }
        if (path.equals("/tags")) {
            // public: the menu lists the categories before anybody is known
            List<Tag> tags = new ArrayList<Tag>();
            for (Tag tag : data.tags) {
                if (tag.type.equals(q.get("type"))) {
                    tags.add(tag);
                }
            }
            return page(tags, null);
        }
        Account caller = caller(ex);
        if (path.equals("/accounts")) {
            return page(celebrities(q.get("filter"), caller), null);
        }
        if (path.equals("/accounts/trends")) {
            List<Map<String, Object>> trends = celebrities("all", caller);
            Collections.sort(trends, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return ((Long) b.get("followerCount")).compareTo((Long) a.get("followerCount"));
                }
            });
            return page(trends.subList(0, Math.min(5, trends.size())), null);
        }
        if (path.equals("/devicetokens")) {
            return deviceTokens(ex, method, caller);
        }
        if (path.equals("/winks/wink-pics") && method.equals("POST")) {
            return upload(ex, caller);
        }
        if (path.equals("/winks/search/")) {
            return search(q.get("searchTerm"), caller);
        }
        if ((m = match("/accounts/(\\d+)", path)) != null) {
            Account account = account(Long.valueOf(m.group(1)));
            if (method.equals("PUT")) {
                own(caller, account);
                Map<?, ?> update = read(ex, Map.class);
                if (update.get("emailAddress") != null) {
                    account.emailAddress = (String) update.get("emailAddress");
                }
                return null;
            }
            return account(account, caller);
        }
        if ((m = match("/accounts/(\\d+)/follows", path)) != null) {
            Account account = account(Long.valueOf(m.group(1)));
            if (method.equals("POST")) {
                own(caller, account);
                return follow(account, read(ex, Map.class));
            }
            List<Map<String, Object>> follows = new ArrayList<Map<String, Object>>();
            for (Follow follow : data.follows) {
                if (follow.subscriberId.equals(account.resourceId)) {
                    follows.add(follow(follow));
                }
            }
            return page(follows, null);
        }
        if ((m = match("/accounts/(\\d+)/follows/(\\d+)/mute", path)) != null) {
            own(caller, account(Long.valueOf(m.group(1))));
            Follow follow = findFollow(caller.resourceId, Long.valueOf(m.group(2)));
            if (follow == null) {
                throw new Status(404, "not following " + m.group(2));
            }
            follow.muted = method.equals("POST");
            return follow(follow);
        }
        if ((m = match("/accounts/(\\d+)/teasers", path)) != null) {
            Account account = account(Long.valueOf(m.group(1)));
            if (method.equals("POST")) {
                own(caller, account);
                Tag tag = mapper.readValue(body(ex), Tag.class);
                tag.resourceId = nextId++;
                tag.accountId = account.resourceId;
                tag.celebrityName = account.name;
                data.tags.add(tag);
                return tag;
            }
            List<Tag> teasers = new ArrayList<Tag>();
            for (Tag tag : data.tags) {
                if (tag.type.equals("TEASER") || (tag.type.equals("POSTER_MESSAGE") && account.resourceId.equals(tag.accountId))) {
                    teasers.add(tag);
                }
            }
            return page(teasers, null);
        }
        if ((m = match("/accounts/(\\d+)/authorizationcode", path)) != null) {
            own(caller, account(Long.valueOf(m.group(1))));
            Map<?, ?> grant = read(ex, Map.class);
            if (grant.get("authorizationCode") == null) {
                throw new Status(400, "no authorization code");
            }
            Map<String, Object> token = new LinkedHashMap<String, Object>();
            token.put("apiType", grant.get("apiType"));
            token.put("status", "GRANTED");
            token.put("accessToken", "access-" + UUID.randomUUID());
            token.put("refreshToken", "refresh-" + UUID.randomUUID());
            authorizationCodes.add(token);
            return token;
        }
        if ((m = match("/accounts/(\\d+)/winks", path)) != null) {
            Account account = account(Long.valueOf(m.group(1)));
            if (method.equals("POST")) {
                own(caller, account);
                return post(ex, account);
            }
            return stream(account, q);
        }
        if ((m = match("/accounts/(\\d+)/winks/([^/]+)", path)) != null) {
            return wink(findWink(m.group(2)));
        }
        if ((m = match("/accounts/(\\d+)/winks/([^/]+)/replies", path)) != null) {
            Wink parent = findWink(m.group(2));
            if (method.equals("POST")) {
                Map<?, ?> reply = read(ex, Map.class);
                Wink wink = new Wink();
                wink.uid = "r" + (nextId++);
                wink.replyTo = parent.uid;
                wink.posterId = caller.resourceId;
                wink.postedAt = System.currentTimeMillis();
                wink.text = (String) reply.get("message");
                data.winks.add(wink);
                return winkResource(wink);
            }
            List<Wink> replies = new ArrayList<Wink>();
            for (Wink wink : data.winks) {
                if (parent.uid.equals(wink.replyTo)) {
                    replies.add(wink);
                }
            }
            Collections.reverse(sortNewestFirst(replies));
            return pageOfWinks(replies, q, REPLY_TABLE);
        }
        if ((m = match("/accounts/(\\d+)/winks/([^/]+)/spam", path)) != null && method.equals("DELETE")) {
            Wink wink = findWink(m.group(2));
            wink.reported = true;
            return winkResource(wink);
        }
        throw new Status(404, method + " " + path);
    }

    // ---- accounts

    private Map<String, Object> login(String token, String secret) {
        TwitterUser user = twitterUserByToken(token);
        if (user == null || !user.secret.equals(secret) || accountByUsername(user.id_str) == null) {
            throw new Status(511, "no account for this Twitter token");
        }
        return account(accountByUsername(user.id_str), null);
    }

    private Map<String, Object> signUp(Map<?, ?> request) {
        TwitterUser user = twitterUserByToken((String) request.get("twitterOauthToken"));
        if (user == null || !user.secret.equals(request.get("twitterSecretToken")) || !user.id_str.equals(request.get("username"))) {
            throw new Status(401, "Twitter credentials do not match");
        }
        if (accountByUsername(user.id_str) != null) {
            throw new Status(409, "account exists");
        }
        Account account = new Account();
        account.resourceId = nextId++;
        account.username = user.id_str;
        account.name = (String) request.get("name");
        account.displayScreenName = (String) request.get("displayScreenName");
        account.profileDescription = (String) request.get("profileDescription");
        account.profilePicture = (String) request.get("profilePicture");
        account.role = "VIP";
        data.accounts.add(account);
        return account(account, null);
    }

    private Account caller(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            throw new Status(401, "no authorization");
        }
        String[] credentials = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), UTF8).split(":", 2);
        TwitterUser user = twitterUserByToken(credentials.length > 1 ? credentials[1] : null);
        Account account = accountByUsername(credentials[0]);
        if (user == null || account == null || !user.id_str.equals(credentials[0])) {
            throw new Status(401, "unknown user");
        }
        return account;
    }

    private void own(Account caller, Account account) {
        if (!caller.resourceId.equals(account.resourceId)) {
            throw new Status(403, "not your account");
        }
    }

    private Account account(Long id) {
        for (Account account : data.accounts) {
            if (account.resourceId.equals(id)) {
                return account;
            }
        }
        throw new Status(404, "no account " + id);
    }

    private Account accountByUsername(String username) {
        for (Account account : data.accounts) {
            if (account.username.equals(username)) {
                return account;
            }
        }
        return null;
    }

    private Map<String, Object> account(Account account, Account caller) {
        Map<String, Object> json = mapper.convertValue(account, Map.class);
        json.remove("categories");
        long followers = 0;
        long following = 0;
        for (Follow follow : data.follows) {
            followers += follow.celebrityId.equals(account.resourceId) ? 1 : 0;
            following += follow.subscriberId.equals(account.resourceId) ? 1 : 0;
        }
        json.put("followerCount", followers);
        json.put("followingCount", following);
        json.put("following", caller != null && findFollow(caller.resourceId, account.resourceId) != null);
        return json;
    }

    private List<Map<String, Object>> celebrities(String filter, Account caller) {
        List<Map<String, Object>> celebrities = new ArrayList<Map<String, Object>>();
        for (Account account : data.accounts) {
            if ("CELEB".equals(account.role) && ("all".equals(filter) || account.categories.contains(filter))) {
                celebrities.add(account(account, caller));
            }
        }
        return celebrities;
    }

    // ---- follows

    private Follow findFollow(Long subscriberId, Long celebrityId) {
        for (Follow follow : data.follows) {
            if (follow.subscriberId.equals(subscriberId) && follow.celebrityId.equals(celebrityId)) {
                return follow;
            }
        }
        return null;
    }

    private Map<String, Object> follow(Account subscriber, Map<String, Object> purchase) {
        Account celebrity = account(((Number) purchase.get("celebrityId")).longValue());
        if (!celebrity.inAppProductIds.contains(purchase.get("androidProductId"))
                || purchase.get("transactionId") == null || purchase.get("idToken") == null) {
            throw new Status(402, "no valid purchase for " + celebrity.name);
        }
        Follow follow = findFollow(subscriber.resourceId, celebrity.resourceId);
        if (follow == null) {
            follow = new Follow();
            follow.subscriberId = subscriber.resourceId;
            follow.celebrityId = celebrity.resourceId;
            follow.followedAt = System.currentTimeMillis();
            data.follows.add(follow);
        }
        follow.purchase = purchase;
        return follow(follow);
    }

    private Map<String, Object> follow(Follow follow) {
        Account celebrity = account(follow.celebrityId);
        Account subscriber = account(follow.subscriberId);
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("celebrityId", celebrity.resourceId);
        json.put("celebrityUsername", celebrity.username);
        json.put("celebrityScreenName", celebrity.displayScreenName);
        json.put("celebrityName", celebrity.name);
        json.put("celebrityDescription", celebrity.profileDescription);
        json.put("celebrityImageUrl", celebrity.profilePicture);
        json.put("followedAt", follow.followedAt);
        json.put("subscriberId", subscriber.resourceId);
        json.put("subscriberUsername", subscriber.username);
        json.put("subscriberScreenName", subscriber.displayScreenName);
        json.put("subscriberName", subscriber.name);
        json.put("subscriberDescription", subscriber.profileDescription);
        json.put("subscriberImageUrl", subscriber.profilePicture);
        json.put("isMuted", follow.muted ? 1 : 0);
        return json;
    }

    // ---- winks

    private Wink findWink(String uid) {
        for (Wink wink : data.winks) {
            if (wink.uid.equals(uid)) {
                return wink;
            }
        }
        throw new Status(404, "no wink " + uid);
    }

    private Map<String, Object> post(HttpExchange ex, Account celebrity) throws IOException {
        if (!"CELEB".equals(celebrity.role)) {
            throw new Status(403, "only celebrities wink");
        }
        Map<?, ?> request = read(ex, Map.class);
        Wink wink = new Wink();
        wink.uid = "w" + (nextId++);
        wink.posterId = celebrity.resourceId;
        wink.text = (String) request.get("message");
        Number delay = (Number) request.get("delayInSeconds");
        wink.postedAt = System.currentTimeMillis() + (delay == null ? 0 : delay.longValue() * 1000L);
        wink.messageTagId = request.get("messageTagId") == null ? null : ((Number) request.get("messageTagId")).longValue();
        wink.picture1uid = (String) request.get("picture1uid");
        if (wink.picture1uid != null) {
            if (!pictures.containsKey(wink.picture1uid)) {
                throw new Status(400, "no picture " + wink.picture1uid);
            }
            wink.picture1bitly = "http://" + ex.getRequestHeaders().getFirst("Host") + "/p/" + wink.picture1uid;
        }
        data.winks.add(wink);
        return winkResource(wink);
    }

    private Map<String, Object> stream(Account account, Map<String, String> q) {
        List<Long> posters = new ArrayList<Long>();
        if ("CELEB".equals(account.role)) {
            posters.add(account.resourceId);
        } else {
            for (Follow follow : data.follows) {
                if (follow.subscriberId.equals(account.resourceId) && !follow.muted) {
                    posters.add(follow.celebrityId);
                }
            }
        }
        long now = System.currentTimeMillis();
        List<Wink> winks = new ArrayList<Wink>();
        for (Wink wink : data.winks) {
            if (wink.replyTo == null && posters.contains(wink.posterId) && wink.postedAt <= now) {
                winks.add(wink);
            }
        }
        return pageOfWinks(sortNewestFirst(winks), q, STREAM_TABLE);
    }

    private static List<Wink> sortNewestFirst(List<Wink> winks) {
        Collections.sort(winks, new Comparator<Wink>() {
            public int compare(Wink a, Wink b) {
                int byTime = b.postedAt.compareTo(a.postedAt);
                return byTime != 0 ? byTime : b.uid.compareTo(a.uid);
            }
        });
        return winks;
    }

    /**
     * One page of the ordered winks, after the one the last-key parameters name; the page's key
     * fields name its last wink, and queryParamUrl is null on the last page.
     */
    private Map<String, Object> pageOfWinks(List<Wink> ordered, Map<String, String> q, long table) {
        int from = 0;
        String lastUid = q.get("lastRangeKeyValue");
        if (lastUid != null && !lastUid.isEmpty()) {
            for (int i = 0; i < ordered.size(); i++) {
                if (ordered.get(i).uid.equals(lastUid)) {
                    from = i + 1;
                }
            }
        }
        int to = Math.min(ordered.size(), from + PAGE_SIZE);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (Wink wink : ordered.subList(from, to)) {
            items.add(wink(wink));
        }
        Map<String, Object> page = page(items, table);
        if (to < ordered.size()) {
            Wink last = ordered.get(to - 1);
            page.put("hashKeyName", "posterId");
            page.put("hashKeyValue", String.valueOf(last.posterId));
            page.put("rangeKeyName", "uid");
            page.put("rangeKeyValue", last.uid);
            page.put("queryParamUrl", "lastHashKey=posterId&lastHashKeyValue=" + last.posterId
                    + "&lastRangeKey=uid&lastRangeKeyValue=" + last.uid + "&tableIndex=" + table);
        }
        return page;
    }

    private Map<String, Object> wink(Wink wink) {
        Account poster = account(wink.posterId);
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("posterId", poster.resourceId);
        json.put("uid", wink.replyTo != null ? wink.replyTo : wink.uid);
        if (wink.replyTo != null) {
            json.put("replyUid", wink.uid);
        }
        json.put("tableIndex", wink.replyTo != null ? REPLY_TABLE : STREAM_TABLE);
        json.put("postedAt", wink.postedAt);
        json.put("picture1uid", wink.picture1uid);
        json.put("picture1bitly", wink.picture1bitly);
        json.put("text", wink.text);
        json.put("posterUsername", poster.username);
        json.put("posterScreenName", poster.displayScreenName);
        json.put("posterName", poster.name);
        json.put("posterDescription", poster.profileDescription);
        json.put("posterImageUrl", poster.profilePicture);
        if ("CELEB".equals(poster.role)) {
            json.put("celebrityUsername", poster.username);
            json.put("celebrityScreenName", poster.displayScreenName);
        } else {
            json.put("subscriberUsername", poster.username);
            json.put("subscriberScreenName", poster.displayScreenName);
        }
        return json;
    }

    private Map<String, Object> winkResource(Wink wink) {
        Account poster = account(wink.posterId);
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("resourceId", poster.resourceId);
        json.put("uid", wink.replyTo != null ? wink.replyTo : wink.uid);
        json.put("replyUid", wink.replyTo != null ? wink.uid : null);
        json.put("name", poster.name);
        json.put("username", poster.username);
        json.put("message", wink.text);
        json.put("picture1uid", wink.picture1uid);
        json.put("picture1bitly", wink.picture1bitly);
        json.put("messageTagId", wink.messageTagId);
        return json;
    }

    private Map<String, Object> search(String term, Account caller) {
        String needle = term == null ? "" : term.toLowerCase();
        long now = System.currentTimeMillis();
        List<Wink> found = new ArrayList<Wink>();
        for (Wink wink : data.winks) {
            if (wink.replyTo == null && wink.postedAt <= now && wink.text != null && wink.text.toLowerCase().contains(needle)) {
                found.add(wink);
            }
        }
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (Wink wink : sortNewestFirst(found)) {
            items.add(wink(wink));
        }
        Map<String, Object> winkPage = new LinkedHashMap<String, Object>();
        winkPage.put("content", items);
        winkPage.put("lastEvaluatedKey", null);
        winkPage.put("tableIndex", STREAM_TABLE);
        winkPage.put("queryParamUrl", null);
        List<Map<String, Object>> accounts = new ArrayList<Map<String, Object>>();
        for (Account account : data.accounts) {
            if (String.valueOf(account.name).toLowerCase().contains(needle)
                    || String.valueOf(account.displayScreenName).toLowerCase().contains(needle)) {
                accounts.add(account(account, caller));
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("topicDynamoPage", winkPage);
        result.put("accountResources", page(accounts, null));
        return result;
    }

    // ---- device tokens and pictures

    private Object deviceTokens(HttpExchange ex, String method, Account caller) throws IOException {
        if (method.equals("POST")) {
            Map<String, Object> token = read(ex, Map.class);
            if (token.get("registrationId") == null) {
                throw new Status(400, "no registration id");
            }
            token.put("resourceId", nextId++);
            Map<String, Object> stored = new LinkedHashMap<String, Object>(token);
            stored.put("accountId", caller.resourceId);
            deviceTokens.add(stored);
            return token;
        }
        List<Map<String, Object>> own = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> token : deviceTokens) {
            if (caller.resourceId.equals(token.get("accountId"))) {
                own.add(token);
            }
        }
        return page(own, null);
    }

    /** The teaser tag a wink was posted with, for the run's checks. */
    public synchronized Long messageTagOf(String uid) {
        return findWink(uid).messageTagId;
    }

    /** Every device token stored, for the run's checks. */
    public synchronized List<Map<String, Object>> deviceTokens() {
        return new ArrayList<Map<String, Object>>(deviceTokens);
    }

    private Map<String, Object> upload(HttpExchange ex, Account caller) throws IOException {
        if (!"CELEB".equals(caller.role)) {
            throw new Status(403, "only celebrities post pictures");
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            throw new Status(400, "not multipart");
        }
        byte[] image = multipartPart(body(ex), boundary.group(1), "image");
        if (image == null || image.length == 0) {
            throw new Status(400, "no image part");
        }
        String uid = "pic" + (nextId++);
        pictures.put(uid, image);
        return Collections.singletonMap("pictureUid", uid);
    }

    /** The content of the multipart part with this name. */
    static byte[] multipartPart(byte[] body, String boundary, String name) {
        String text = new String(body, Charset.forName("ISO-8859-1"));
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(Charset.forName("ISO-8859-1"));
            }
        }
        return null;
    }

    // ---- Twitter

    private Object twitter(HttpExchange ex, String path, Map<String, String> q) {
        // Twitter's oauth/authorize is a page where the user signs in to approve a request token,
        // and the access token and secret come later from oauth/access_token; here a screen_name
        // alone is answered at once with that user's seeded token and secret as form-encoded text.
        if (path.equals("/oauth/authorize")) {
            for (TwitterUser user : data.twitterUsers) {
                if (user.screen_name.equals(q.get("screen_name"))) {
                    return "oauth_token=" + user.token + "&oauth_token_secret=" + user.secret;
                }
            }
            throw new Status(404, "no Twitter user " + q.get("screen_name"));
        }
        // Twitter checks a full OAuth 1.0a signature over the consumer key, nonce, timestamp and
        // request; here only the oauth_token value in the Authorization header is looked up, and
        // any token of a seeded user is accepted.
        String authorization = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Matcher token = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(authorization);
        TwitterUser user = token.find() ? twitterUserByToken(token.group(1)) : null;
        if (user == null) {
            // Twitter reports errors as an errors array of code and message objects, while handle
            // writes a single message field.
            throw new Status(401, "Invalid or expired token");
        }
        if (path.equals("/1.1/account/settings.json")) {
            // Twitter's account/settings.json returns many settings fields; here only screen_name
            // comes back.
            return Collections.singletonMap("screen_name", user.screen_name);
        }
        if (path.equals("/1.1/users/lookup.json")) {
            // Twitter's users/lookup takes a comma-separated list of up to 100 screen names and
            // matches them without regard to case; here screen_name must equal one seeded name
            // exactly, so a list or a different case finds nothing and gets the 404.
            List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
            for (TwitterUser candidate : data.twitterUsers) {
                if (candidate.screen_name.equals(q.get("screen_name"))) {
                    // Each user carries only these six fields, far fewer than Twitter's user
                    // objects.
                    Map<String, Object> json = new LinkedHashMap<String, Object>();
                    json.put("id_str", candidate.id_str);
                    json.put("id", Long.valueOf(candidate.id_str));
                    json.put("name", candidate.name);
                    json.put("screen_name", candidate.screen_name);
                    json.put("description", candidate.description);
                    json.put("profile_image_url", candidate.profile_image_url);
                    users.add(json);
                }
            }
            if (users.isEmpty()) {
                throw new Status(404, "No user matches for specified terms.");
            }
            return users;
        }
        throw new Status(404, path);
    }

    private TwitterUser twitterUserByToken(String token) {
        for (TwitterUser user : data.twitterUsers) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    // ---- plumbing

    private static Map<String, Object> page(List<?> items, Long table) {
        Map<String, Object> page = new LinkedHashMap<String, Object>();
        page.put("content", items);
        page.put("tableIdx", table);
        page.put("queryParamUrl", null);
        return page;
    }

    private static Matcher match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private <T> T read(HttpExchange ex, Class<T> type) throws IOException {
        return mapper.readValue(body(ex), type);
    }
}
