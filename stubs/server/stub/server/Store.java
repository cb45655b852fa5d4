/*
 * Part of the stand-in for the app's server (stub.server.ApiServer): its in-memory state (users,
 * tokens, tags, stress results; docs/backend.md §5). Every method is synchronized; what leaves it
 * is a fresh JSON tree with snake_case keys.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Keeps users under four keys (id, name, provider-plus-access-token, and each token issued), so
 * `register` and `social` create users, `login` and `social` mint a fresh 64-hex-digit token per
 * call, and `userOf` turns a token into the uid the other methods expect. Passwords are kept only
 * as salted PBKDF2 hashes, and social users get no hash, so `login` by their generated name
 * returns null. Tags and results sit in id-ordered maps with counters starting at 1001 and 1, and
 * rename, patch and delete give null or false for another user's record. Results keep only
 * `RESULT_FIELDS` after snake-casing the keys, and deleting a tag strips its id string from that
 * user's `tags` arrays.
 */
final class Store {

    /** The result fields a client may set (E11/E12); id, user, created and modified are the server's. */
    static final List<String> RESULT_FIELDS = Arrays.asList("app_version", "module_version", "stress_level",
            "average_heart_rate", "hr_array", "memo", "tags", "common_tags", "measure_info", "gps_latitude",
            "gps_longitude", "gps_altitude", "gps_horizontal_accuracy", "gps_vertical_accuracy", "survey_answers");

    private static final class User {
        int id;
        String username;
        byte[] salt;
        byte[] hash;
        String birthDate, gender, languageCode, firebaseInstanceId;
    }

    private static final class Tag {
        int id, user;
        String name;
        Date created, modified;
    }

    private static final class Result {
        int id, user;
        Date created, modified;
        final JsonObject fields = new JsonObject();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> byName = new HashMap<>();
    private final Map<String, User> bySocial = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<Integer, Tag> tags = new TreeMap<>();
    private final Map<Integer, Result> results = new TreeMap<>();
    private int nextUser = 1, nextTag = 1001, nextResult = 1;

    static String time(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(d);
    }

    // ---- users and tokens

    /** E1: the new user's {"id","username"}, or null when the name is taken. */
    synchronized JsonObject register(String username, String password) {
        if (byName.containsKey(username)) return null;
        User u = newUser(username);
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.hash = hash(password, u.salt);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        return o;
    }

    /** E2: a new token, or null when the user is unknown or the password wrong. */
    synchronized String login(String username, String password) {
        User u = byName.get(username);
        if (u == null || u.hash == null || !MessageDigest.isEqual(u.hash, hash(password, u.salt))) return null;
        return newToken(u);
    }

    /** E3: find or create the user of (provider, access token); {"id","token"}. */
    synchronized JsonObject social(String provider, String accessToken) {
        String key = provider + "\n" + accessToken;
        User u = bySocial.get(key);
        if (u == null) {
            u = newUser(provider + "-" + nextUser + "@social.invalid");
            bySocial.put(key, u);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("token", newToken(u));
        return o;
    }

    /** The user id of a token, or null. */
    synchronized Integer userOf(String token) {
        User u = byToken.get(token);
        return u == null ? null : u.id;
    }

    synchronized String birthDate(int uid) {
        return users.get(uid).birthDate;
    }

    /** E4. */
    synchronized JsonObject me(int uid) {
        User u = users.get(uid);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("user", u.id);
        o.addProperty("username", u.username);
        o.addProperty("birth_date", u.birthDate);
        o.addProperty("gender", u.gender);
        o.addProperty("language_code", u.languageCode);
        o.addProperty("firebase_instance_id", u.firebaseInstanceId);
        return o;
    }

    /** E5: stores the profile fields that were sent. */
    synchronized JsonObject patchMe(int uid, Map<String, String> form) {
        User u = users.get(uid);
        if (form.containsKey("birth_date")) u.birthDate = form.get("birth_date");
        if (form.containsKey("gender")) u.gender = form.get("gender");
        if (form.containsKey("language_code")) u.languageCode = form.get("language_code");
        if (form.containsKey("firebase_instance_id")) u.firebaseInstanceId = form.get("firebase_instance_id");
        return me(uid);
    }

    private User newUser(String username) {
        User u = new User();
        u.id = nextUser++;
        u.username = username;
        users.put(u.id, u);
        byName.put(username, u);
        return u;
    }

    private String newToken(User u) {
        byte[] b = new byte[32];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        byToken.put(sb.toString(), u);
        return sb.toString();
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tags

    synchronized JsonArray tags(int uid) {
        JsonArray a = new JsonArray();
        for (Tag t : tags.values()) if (t.user == uid) a.add(json(t));
        return a;
    }

    synchronized JsonObject addTag(int uid, String name) {
        Tag t = new Tag();
        t.id = nextTag++;
        t.user = uid;
        t.name = name;
        t.created = t.modified = new Date();
        tags.put(t.id, t);
        return json(t);
    }

    /** E8: null when the tag is not the user's. */
    synchronized JsonObject renameTag(int uid, int id, String name) {
        Tag t = tags.get(id);
        if (t == null || t.user != uid) return null;
        t.name = name;
        t.modified = new Date();
        return json(t);
    }

    /** E9: also drops the id from the user's results; false when the tag is not the user's. */
    synchronized boolean deleteTag(int uid, int id) {
        Tag t = tags.get(id);
        if (t == null || t.user != uid) return false;
        tags.remove(id);
        for (Result r : results.values()) {
            if (r.user == uid && r.fields.get("tags") instanceof JsonArray) r.fields.get("tags").getAsJsonArray().remove(new JsonPrimitive(String.valueOf(id)));
        }
        return true;
    }

    private static JsonObject json(Tag t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("tag_name", t.name);
        o.addProperty("user", String.valueOf(t.user));
        o.addProperty("created", time(t.created));
        o.addProperty("modified", time(t.modified));
        return o;
    }

    // ---- stress results

    /** E10: all of the user's results. */
    synchronized JsonArray results(int uid) {
        JsonArray a = new JsonArray();
        for (Result r : results.values()) if (r.user == uid) a.add(json(r));
        return a;
    }

    synchronized JsonObject addResult(int uid, JsonObject body) {
        Result r = new Result();
        r.id = nextResult++;
        r.user = uid;
        r.created = r.modified = new Date();
        apply(r, body);
        results.put(r.id, r);
        return json(r);
    }

    /** E12: overwrites the sent fields (JSON null clears); null when the result is not the user's. */
    synchronized JsonObject patchResult(int uid, int id, JsonObject body) {
        Result r = results.get(id);
        if (r == null || r.user != uid) return null;
        apply(r, body);
        r.modified = new Date();
        return json(r);
    }

    synchronized boolean deleteResult(int uid, int id) {
        Result r = results.get(id);
        if (r == null || r.user != uid) return false;
        results.remove(id);
        return true;
    }

    private static JsonObject json(Result r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("user", r.user);
        o.addProperty("created", time(r.created));
        o.addProperty("modified", time(r.modified));
        for (String k : RESULT_FIELDS) if (r.fields.has(k)) o.add(k, r.fields.get(k).deepCopy());
        return o;
    }

    /** Copies the known fields as they were sent (keys made snake_case at every depth). */
    private static void apply(Result r, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : snakeKeys(body).getAsJsonObject().entrySet()) {
            if (RESULT_FIELDS.contains(e.getKey())) r.fields.add(e.getKey(), e.getValue());
        }
    }

    /** Age in years from "yyyy-M-d", or null. */
    static Integer age(String birthDate) {
        if (birthDate == null) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d", Locale.US);
            f.setLenient(false);
            long ms = new Date().getTime() - f.parse(birthDate).getTime();
            return (int) (ms / (365.2425 * 24 * 3600 * 1000));
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** A copy with every object key in snake_case (sleepMinutes → sleep_minutes). */
    static JsonElement snakeKeys(JsonElement e) {
        if (e instanceof JsonArray) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(snakeKeys(x));
            return a;
        }
        if (!(e instanceof JsonObject)) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            o.add(x.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT), snakeKeys(x.getValue()));
        }
        return o;
    }
}
