// Stand-in for the IM service's server side: in-memory accounts, signatures, friends, groups and messages.
package standin.im;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * All state is static and guarded by the class monitor (every public method is static synchronized).
 * Query methods hand out copies. Hooks and listeners are process wiring and survive reset().
 */
public final class ImServer {

    // Friend add results (the codes the app's FriendApiBridge reads).
    public static final int ADD_OK = 0, ADD_PENDING = 30539, ADD_ALREADY = 30015,
            ADD_I_BLOCKED = 30515, ADD_THEY_BLOCKED = 30525, ADD_INVALID = 30001;
    // joinGroup results.
    public static final int JOIN_OK = 0, JOIN_APPLIED = 1, JOIN_NO_GROUP = 2, JOIN_FORBIDDEN = 3;
    // Member roles.
    public static final int ROLE_MEMBER = 200, ROLE_ADMIN = 300, ROLE_OWNER = 400;

    /** Told about every change of a friend list: owner's list gained (added) or lost friend. */
    public interface FriendListListener {
        void onChanged(String owner, String friend, boolean added);
    }

    public static final class User {
        public String id, nickname, faceUrl;
    }

    public static final class Member {
        public String userId;
        public int role;
        public Map<String, byte[]> custom = new HashMap<>();
    }

    public static final class Group {
        public String id, type, name, owner, faceUrl;
        public int addOpt;
        public Map<String, byte[]> custom = new HashMap<>();
        public LinkedHashMap<String, Member> members = new LinkedHashMap<>();
    }

    public static final class Message {
        public String id, from, toUser, groupId, text;
        public long time;
    }

    /** One conversation as seen by one user. */
    public static final class Conversation {
        public String id, targetId;
        public boolean group;
        public Message last;
        public int unread;
        public long orderKey;
    }

    private static final class Account {
        final User user = new User();
        final LinkedHashMap<String, Map<String, byte[]>> friends = new LinkedHashMap<>();
        final LinkedHashSet<String> black = new LinkedHashSet<>();
        final Set<String> grantsTo = new HashSet<>();          // users this one may add at once
        final LinkedHashMap<String, String> applicationsFrom = new LinkedHashMap<>(); // from -> wording
        final Map<String, Conversation> convs = new HashMap<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The signing key is drawn at random once per process, so a signature from issueUserSig
     * verifies only until the process ends, while a hosted service signs with a key that stays the
     * same across restarts.
     */
    private static final byte[] SECRET = new byte[32];
    private static final List<BiConsumer<String, String>> FRIEND_HOOKS = new CopyOnWriteArrayList<>();
    private static final List<FriendListListener> FRIEND_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Accounts, groups and join applications live only in these in-memory maps, so reset() or the
     * end of the process drops them all, whereas a hosted service keeps accounts between sessions.
     */
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Group> groups = new LinkedHashMap<>();
    private static final Map<String, List<String>> joinApps = new HashMap<>();
    private static long tick;
    private static long epoch;

    static {
        RANDOM.nextBytes(SECRET);
    }

    private ImServer() {
    }

    public static synchronized void reset() {
        accounts.clear();
        groups.clear();
        joinApps.clear();
        epoch++;
    }

    /** Changes on each reset(), so a client can tell that its login belongs to dropped state. */
    public static synchronized long epoch() {
        return epoch;
    }

    // ---- accounts ----

    public static synchronized void createAccount(String userId, String nickname) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("empty userId");
        }
        if (accounts.containsKey(userId)) {
            return;
        }
        Account a = new Account();
        a.user.id = userId;
        a.user.nickname = nickname;
        accounts.put(userId, a);
    }

    public static synchronized boolean hasAccount(String userId) {
        return userId != null && accounts.containsKey(userId);
    }

    public static synchronized void deleteAccount(String userId) {
        Account gone = accounts.remove(userId);
        if (gone == null) {
            return;
        }
        for (Account a : accounts.values()) {
            a.black.remove(userId);
            a.grantsTo.remove(userId);
            a.applicationsFrom.remove(userId);
            a.convs.remove("c2c_" + userId);
            if (a.friends.remove(userId) != null) {
                fireFriendList(a.user.id, userId, false);
            }
        }
        for (Group g : groups.values()) {
            g.members.remove(userId);
        }
        for (List<String> apps : joinApps.values()) {
            apps.remove(userId);
        }
    }

    /** Signature "expiry.hmac" where hmac = HMAC-SHA256(secret, userId + ":" + expiry), expiry in epoch seconds. */
    public static synchronized String issueUserSig(String userId, long expireSeconds) {
        long expiry = System.currentTimeMillis() / 1000L + expireSeconds;
        return expiry + "." + hmac(userId + ":" + expiry);
    }

    public static synchronized boolean verifyUserSig(String userId, String sig) {
        if (!hasAccount(userId) || sig == null) {
            return false;
        }
        int dot = sig.indexOf('.');
        if (dot <= 0) {
            return false;
        }
        long expiry;
        try {
            expiry = Long.parseLong(sig.substring(0, dot));
        } catch (NumberFormatException e) {
            return false;
        }
        if (expiry <= System.currentTimeMillis() / 1000L) {
            return false;
        }
        byte[] expected = hmac(userId + ":" + expiry).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, sig.substring(dot + 1).getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized User user(String userId) {
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null) {
            return null;
        }
        User u = new User();
        u.id = a.user.id;
        u.nickname = a.user.nickname;
        u.faceUrl = a.user.faceUrl;
        return u;
    }

    // ---- friends ----

    public static void addFriendAddedHook(BiConsumer<String, String> hook) {
        FRIEND_HOOKS.add(hook);
    }

    public static void addFriendListListener(FriendListListener listener) {
        FRIEND_LISTENERS.add(listener);
    }

    /** Makes a and b friends both ways, runs the friend-added hooks, then tells the listeners. */
    public static synchronized void makeFriends(String a, String b) {
        Account x = need(a), y = need(b);
        if (a.equals(b)) {
            throw new IllegalArgumentException("cannot befriend oneself");
        }
        boolean newX = !x.friends.containsKey(b), newY = !y.friends.containsKey(a);
        x.friends.putIfAbsent(b, new HashMap<>());
        y.friends.putIfAbsent(a, new HashMap<>());
        x.grantsTo.remove(b);
        y.grantsTo.remove(a);
        x.applicationsFrom.remove(b);
        y.applicationsFrom.remove(a);
        if (!newX && !newY) {
            return;
        }
        for (BiConsumer<String, String> hook : FRIEND_HOOKS) {
            hook.accept(a, b);
        }
        if (newX) {
            fireFriendList(a, b, true);
        }
        if (newY) {
            fireFriendList(b, a, true);
        }
    }

    public static synchronized void grantFriendAdd(String from, String to) {
        need(to);
        need(from).grantsTo.add(to);
    }

    /** Drops a grant from -> to and any pending application from -> to (a refused request). */
    public static synchronized boolean revokeFriendAdd(String from, String to) {
        Account f = accounts.get(from), t = accounts.get(to);
        boolean changed = f != null && f.grantsTo.remove(to);
        return (t != null && t.applicationsFrom.remove(from) != null) || changed;
    }

    /** Users with a pending friend application to {@code to}, oldest first. */
    public static synchronized List<String> friendApplications(String to) {
        return new ArrayList<>(need(to).applicationsFrom.keySet());
    }

    /**
     * from asks to add to. A grant or a pending application the other way makes them friends at
     * once (ADD_OK); otherwise a pending application is recorded (ADD_PENDING).
     */
    public static synchronized int addFriend(String from, String to, String wording) {
        Account f = accounts.get(from), t = accounts.get(to);
        if (f == null || t == null || from.equals(to)) {
            return ADD_INVALID;
        }
        if (f.friends.containsKey(to)) {
            return ADD_ALREADY;
        }
        if (f.black.contains(to)) {
            return ADD_I_BLOCKED;
        }
        if (t.black.contains(from)) {
            return ADD_THEY_BLOCKED;
        }
        if (f.grantsTo.contains(to) || f.applicationsFrom.containsKey(to) || t.friends.containsKey(from)) {
            makeFriends(from, to);
            return ADD_OK;
        }
        t.applicationsFrom.put(from, wording == null ? "" : wording);
        return ADD_PENDING;
    }

    /** 0 = none, 1 = b is only in a's list, 2 = a is only in b's list, 3 = both ways. */
    public static synchronized int checkFriend(String a, String b) {
        Account x = accounts.get(a), y = accounts.get(b);
        int r = 0;
        if (x != null && x.friends.containsKey(b)) {
            r |= 1;
        }
        if (y != null && y.friends.containsKey(a)) {
            r |= 2;
        }
        return r;
    }

    /** The owner's friends with a copy of each friend's custom fields, in the order they were added. */
    public static synchronized LinkedHashMap<String, Map<String, byte[]>> friends(String owner) {
        LinkedHashMap<String, Map<String, byte[]>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, byte[]>> e : need(owner).friends.entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    public static synchronized void setFriendCustomInfo(String owner, String friend, String key, byte[] value) {
        Map<String, byte[]> custom = need(owner).friends.get(friend);
        if (custom == null) {
            throw new IllegalArgumentException(friend + " is not a friend of " + owner);
        }
        custom.put(key, value == null ? new byte[0] : value.clone());
    }

    public static synchronized void addToBlackList(String owner, String user) {
        need(user);
        need(owner).black.add(user);
    }

    public static synchronized boolean removeFromBlackList(String owner, String user) {
        return need(owner).black.remove(user);
    }

    public static synchronized List<String> blackList(String owner) {
        return new ArrayList<>(need(owner).black);
    }

    // ---- groups ----

    /** Creates a group; an unknown member id is skipped. Add option by type: Work 0, Public 1, others 2. */
    public static synchronized String createGroup(String groupIdOrNull, String type, String name,
                                                  String ownerId, List<String> memberIds) {
        need(ownerId);
        String id = groupIdOrNull;
        if (id == null || id.isEmpty()) {
            do {
                id = "g" + (10000000 + RANDOM.nextInt(90000000));
            } while (groups.containsKey(id));
        } else if (groups.containsKey(id)) {
            throw new IllegalArgumentException("group exists: " + id);
        }
        Group g = new Group();
        g.id = id;
        g.type = type;
        g.name = name;
        g.owner = ownerId;
        g.addOpt = "Work".equals(type) ? 0 : "Public".equals(type) ? 1 : 2;
        groups.put(id, g);
        addGroupMember(id, ownerId, ROLE_OWNER);
        if (memberIds != null) {
            for (String m : memberIds) {
                if (accounts.containsKey(m) && !g.members.containsKey(m)) {
                    addGroupMember(id, m, ROLE_MEMBER);
                }
            }
        }
        return id;
    }

    public static synchronized boolean groupExists(String id) {
        return id != null && groups.containsKey(id);
    }

    public static synchronized void setGroupFaceUrl(String id, String faceUrl) {
        needGroup(id).faceUrl = faceUrl;
    }

    public static synchronized void setGroupCustomInfo(String id, String key, byte[] value) {
        needGroup(id).custom.put(key, value == null ? new byte[0] : value.clone());
    }

    /** Adds (or re-roles) a member; the member gets the group conversation. */
    public static synchronized void addGroupMember(String groupId, String userId, int role) {
        Group g = needGroup(groupId);
        Account a = need(userId);
        Member m = g.members.get(userId);
        if (m == null) {
            m = new Member();
            m.userId = userId;
            g.members.put(userId, m);
        }
        m.role = role;
        if (role == ROLE_OWNER) {
            g.owner = userId;
        }
        List<String> apps = joinApps.get(groupId);
        if (apps != null) {
            apps.remove(userId);
        }
        conv(a, "group_" + groupId, groupId, true);
    }

    public static synchronized List<String> joinApplications(String groupId) {
        List<String> apps = joinApps.get(groupId);
        return apps == null ? new ArrayList<>() : new ArrayList<>(apps);
    }

    /** The member's role, or 0 when the user is not in the group. */
    public static synchronized int memberRole(String groupId, String userId) {
        Group g = groups.get(groupId);
        Member m = g == null ? null : g.members.get(userId);
        return m == null ? 0 : m.role;
    }

    /** A user asks to join: added at once (ANY), an application recorded (AUTH), or refused. */
    public static synchronized int joinGroup(String groupId, String userId) {
        Group g = groups.get(groupId);
        if (g == null) {
            return JOIN_NO_GROUP;
        }
        need(userId);
        if (g.members.containsKey(userId) || g.addOpt == 2) {
            if (!g.members.containsKey(userId)) {
                addGroupMember(groupId, userId, ROLE_MEMBER);
            }
            return JOIN_OK;
        }
        if (g.addOpt == 1) {
            List<String> apps = joinApps.computeIfAbsent(groupId, k -> new ArrayList<>());
            if (!apps.contains(userId)) {
                apps.add(userId);
            }
            return JOIN_APPLIED;
        }
        return JOIN_FORBIDDEN;
    }

    public static synchronized Group group(String id) {
        Group g = id == null ? null : groups.get(id);
        return g == null ? null : copy(g);
    }

    /** The groups the user is a member of, in creation order. */
    public static synchronized List<Group> joinedGroups(String userId) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(userId)) {
                out.add(copy(g));
            }
        }
        return out;
    }

    // ---- messages and conversations ----

    /** A text from {@code from} to a user or a group; every party's conversation moves to the top. */
    public static synchronized Message sendText(String from, String toUserIdOrNull, String groupIdOrNull, String text) {
        Account sender = need(from);
        Message m = new Message();
        m.id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + "-" + (++tick);
        m.from = from;
        m.text = text;
        m.time = System.currentTimeMillis() / 1000L;
        if (groupIdOrNull != null) {
            Group g = needGroup(groupIdOrNull);
            if (!g.members.containsKey(from)) {
                throw new IllegalArgumentException(from + " is not in " + groupIdOrNull);
            }
            m.groupId = groupIdOrNull;
            for (String uid : g.members.keySet()) {
                deliver(accounts.get(uid), "group_" + g.id, g.id, true, m, !uid.equals(from));
            }
        } else {
            Account to = need(toUserIdOrNull);
            m.toUser = toUserIdOrNull;
            deliver(sender, "c2c_" + toUserIdOrNull, toUserIdOrNull, false, m, false);
            if (to != sender) {
                deliver(to, "c2c_" + from, from, false, m, true);
            }
        }
        return m;
    }

    /** The user's conversations, newest activity first. */
    public static synchronized List<Conversation> conversations(String userId) {
        List<Conversation> out = new ArrayList<>();
        for (Conversation c : need(userId).convs.values()) {
            out.add(copy(c));
        }
        Collections.sort(out, (x, y) -> Long.compare(y.orderKey, x.orderKey));
        return out;
    }

    public static synchronized Conversation conversation(String userId, String conversationId) {
        Conversation c = need(userId).convs.get(conversationId);
        return c == null ? null : copy(c);
    }

    // ---- internals ----

    private static void deliver(Account a, String convId, String target, boolean group, Message m, boolean unread) {
        Conversation c = conv(a, convId, target, group);
        c.last = m;
        c.orderKey = ++tick;
        if (unread) {
            c.unread++;
        }
    }

    private static Conversation conv(Account a, String convId, String target, boolean group) {
        Conversation c = a.convs.get(convId);
        if (c == null) {
            c = new Conversation();
            c.id = convId;
            c.targetId = target;
            c.group = group;
            c.orderKey = ++tick;
            a.convs.put(convId, c);
        }
        return c;
    }

    private static void fireFriendList(String owner, String friend, boolean added) {
        for (FriendListListener l : FRIEND_LISTENERS) {
            l.onChanged(owner, friend, added);
        }
    }

    private static Account need(String userId) {
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null) {
            throw new IllegalArgumentException("no such account: " + userId);
        }
        return a;
    }

    private static Group needGroup(String id) {
        Group g = id == null ? null : groups.get(id);
        if (g == null) {
            throw new IllegalArgumentException("no such group: " + id);
        }
        return g;
    }

    private static Map<String, byte[]> copy(Map<String, byte[]> m) {
        Map<String, byte[]> out = new HashMap<>();
        for (Map.Entry<String, byte[]> e : m.entrySet()) {
            out.put(e.getKey(), e.getValue().clone());
        }
        return out;
    }

    private static Group copy(Group g) {
        Group c = new Group();
        c.id = g.id;
        c.type = g.type;
        c.name = g.name;
        c.owner = g.owner;
        c.faceUrl = g.faceUrl;
        c.addOpt = g.addOpt;
        c.custom = copy(g.custom);
        for (Member m : g.members.values()) {
            Member mc = new Member();
            mc.userId = m.userId;
            mc.role = m.role;
            mc.custom = copy(m.custom);
            c.members.put(mc.userId, mc);
        }
        return c;
    }

    private static Conversation copy(Conversation c) {
        Conversation o = new Conversation();
        o.id = c.id;
        o.targetId = c.targetId;
        o.group = c.group;
        o.last = c.last;
        o.unread = c.unread;
        o.orderKey = c.orderKey;
        return o;
    }

    private static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
