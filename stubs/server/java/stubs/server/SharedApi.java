/* Stand-in server paths (Shared) for the backend's shared programs and news; see StubServer.
 * PUT complexes/share shares a program the token's user has backed up (103 when the server has no such
 * program) and answers with its link; GET complexes/share lists the shared programs, newest first; the
 * trainings/exercises/approaches "share" paths show one program's workouts, exercises and sets; GET
 * .../download gives the whole program, built from the owner's synchronized tables (BackupApi), after
 * taking its cost from the buyer's balance (INSUFFICIENT_FUNDS "205" when short) and counting the download.
 * GET news/{maxId} gives the news of stubs-data.json "news" with a greater id. Muscle group and measure names,
 * which the synchronized tables lack, come from stubs-data.json "muscleGroups" and "measures". */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the shared-program paths from rows that BackupApi stores: sharing records a Share in
 * SHARES, and the listing, browsing and download paths rebuild each program on every request from
 * the owner's current backed-up tables. Browsing goes workouts → exercises → item and sets →
 * measure. Every table read goes through rows, which drops rows marked removed. SHARES has its own
 * lock, while balances and download counts change under StubServer.class.
 */
public final class SharedApi {

    /**
     * One shared program. It holds the owner's Account by reference, so a later name or avatar
     * change shows in listings. The link is owner id, a dash, then program id (owner 3, program 12
     * gives "3-12"). Cost starts at 0 and only setCost changes it.
     */
    private static class Share {
        StubServer.Account owner;
        long programId;
        String description, link;
        int cost, downloadCount;
    }

    /**
     * Index 0 is the newest share; guarded by synchronizing on the list itself.
     */
    private static final List<Share> SHARES = new ArrayList<Share>();

    static void register() {
        // Sharing the same program again keeps its Share (link, cost, download count) and replaces
        // only the description.
        StubServer.route("PUT", "/complexes/share", r -> {
            StubServer.Account a = r.account();
            JSONObject body = r.json();
            // The program must be among the owner's backed-up complexes that are not marked
            // removed; otherwise the reply is 404 "103".
            JSONObject program = find(a, "complexes", "id", body.getLong("id"));
            if (program == null) throw new StubServer.Fail(404, "103");
            Share s = share(a.login, body.getLong("id"));
            synchronized (SHARES) {
                if (s == null) {
                    s = new Share();
                    s.owner = a;
                    s.programId = body.getLong("id");
                    s.link = a.id + "-" + s.programId;
                    SHARES.add(0, s);
                }
                s.description = body.optString("description");
            }
            // Replies with a copy of the stored row, so adding shareLink leaves the stored record
            // unchanged.
            return StubServer.Reply.json(new JSONObject(program.toString()).put("shareLink", s.link).put("removed", program.optBoolean("removed")));
        });
        // program(s) gives null when the owner's complex row is gone or marked removed, so such a
        // share drops out of the list without being deleted.
        StubServer.route("GET", "/complexes/share", r -> {
            JSONArray result = new JSONArray();
            for (Share s : shares()) {
                JSONObject p = program(s);
                if (p != null) result.put(p);
            }
            return StubServer.Reply.json(result);
        });
        // group(1) is the owner's login and group(2) the program id; shared() answers 404 "103"
        // when no share matches.
        StubServer.route("GET", "/user/([^/]+)/complexes/(\\d+)/trainings/share", r -> {
            JSONArray result = new JSONArray();
            for (JSONObject w : workouts(shared(r).owner, Long.parseLong(r.group(2)))) result.put(w);
            return StubServer.Reply.json(result);
        });
        // Passes withSets false, so the exercises carry neither values nor approaches.
        StubServer.route("GET", "/user/([^/]+)/complexes/(\\d+)/trainings/(\\d+)/exercises/share", r ->
                StubServer.Reply.json(exercises(shared(r).owner, Long.parseLong(r.group(3)), false)));
        // group(4) holds comma-separated trainings-gymnastics row ids, such as "5,6" for a
        // superset. An id with no live row adds null, which sets() skips.
        StubServer.route("GET", "/user/([^/]+)/complexes/(\\d+)/trainings/(\\d+)/exercises/([\\d,]+)/approaches/share", r -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (String id : r.group(4).split(",")) rows.add(find(shared(r).owner, "trainings-gymnastics", "id", Long.parseLong(id)));
            return StubServer.Reply.json(sets(shared(r).owner, rows));
        });
        // The check and the charge share one StubServer.class block, so two downloads cannot both
        // pass the check against the same balance. With cost 10, a balance of 15 becomes 5. A
        // balance of 5 gets "205" and nothing changes.
        StubServer.route("GET", "/user/([^/]+)/complexes/(\\d+)/download", r -> {
            StubServer.Account buyer = r.account();
            Share s = shared(r);
            synchronized (StubServer.class) {
                if (s.cost > buyer.balance) throw new StubServer.Fail(400, "205");
                buyer.balance -= s.cost;
                s.downloadCount++;
            }
            JSONObject result = program(s);
            JSONArray workouts = new JSONArray();
            for (JSONObject w : workouts(s.owner, s.programId)) workouts.put(w.put("gymnastics", exercises(s.owner, w.getLong("id"), true)));
            return StubServer.Reply.json(result.put("trainings", workouts));
        });
        // The pattern accepts a negative id, so -1 returns every item with a non-negative id;
        // maxId 3 returns ids 4 and up.
        StubServer.route("GET", "/news/(-?\\d+)", r -> {
            JSONArray news = StubServer.data().getJSONArray("news");
            JSONArray result = new JSONArray();
            for (int i = 0; i < news.length(); i++) {
                if (news.getJSONObject(i).getLong("id") > Long.parseLong(r.group(1))) result.put(news.getJSONObject(i));
            }
            return StubServer.Reply.json(result);
        });
    }

    /** Adds a news item newer than all others (the data file's news are fixed); returns its id. */
    public static long addNews(String title, String text) throws Exception {
        // Takes the last item's id plus one, relying on the array ending with the largest id. The
        // new item is appended last, so the next call continues from it. An empty news array makes
        // getJSONObject(-1) throw.
        JSONArray news = StubServer.data().getJSONArray("news");
        long id = news.getJSONObject(news.length() - 1).getLong("id") + 1;
        news.put(new JSONObject().put("id", id).put("title", title).put("text", text).put("date", System.currentTimeMillis()));
        return id;
    }

    /** Sets the cost of a shared program (the share path always shares for free). */
    public static void setCost(String ownerLogin, long programId, int cost) {
        // Throws NullPointerException when no share matches the login and program id.
        share(ownerLogin, programId).cost = cost;
    }

    /**
     * Copies the list under its lock so that callers can iterate without holding the lock. The
     * Share objects themselves are not copied.
     */
    private static List<Share> shares() {
        synchronized (SHARES) {
            return new ArrayList<Share>(SHARES);
        }
    }

    /**
     * Matches on the owner's current login, so a share follows a login changed through PUT
     * /userData.
     */
    private static Share share(String login, long programId) {
        for (Share s : shares()) if (s.owner.login.equals(login) && s.programId == programId) return s;
        return null;
    }

    private static Share shared(StubServer.Request r) {
        Share s = share(r.group(1), Long.parseLong(r.group(2)));
        if (s == null) throw new StubServer.Fail(404, "103");
        return s;
    }

    /**
     * Drops rows whose removed flag is true. A null key keeps every row. row.getLong throws when a
     * row lacks the key.
     */
    private static List<JSONObject> rows(StubServer.Account a, String table, String key, long value) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject row : BackupApi.rows(a, table)) {
            if (!row.optBoolean("removed") && (key == null || row.getLong(key) == value)) result.add(row);
        }
        return result;
    }

    /**
     * Returns the first match in BackupApi order, which puts the built-in catalogue before
     * uploaded rows.
     */
    private static JSONObject find(StubServer.Account a, String table, String key, long value) throws Exception {
        List<JSONObject> found = rows(a, table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * An unknown id still gets a displayable entry; id 7 gives
     * {"id":7,"name":"#7","shortName":""}.
     */
    private static JSONObject dictionary(String name, long id) throws Exception {
        JSONArray list = StubServer.data().getJSONArray(name);
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getLong("id") == id) return list.getJSONObject(i);
        return new JSONObject().put("id", id).put("name", "#" + id).put("shortName", "");
    }

    /**
     * Builds a copy of the stored complex plus the share's fields. rate is always null and
     * rateCount always 0. The owner's login goes out as email.
     */
    private static JSONObject program(Share s) throws Exception {
        JSONObject p = find(s.owner, "complexes", "id", s.programId);
        if (p == null) return null;
        JSONObject user = new JSONObject().put("id", s.owner.id).put("email", s.owner.login)
                .put("nickName", s.owner.name == null ? "" : s.owner.name).put("avatar", s.owner.avatar == null ? "" : s.owner.avatar);
        return new JSONObject(p.toString()).put("description", s.description).put("shareLink", s.link).put("rate", JSONObject.NULL)
                .put("rateCount", 0).put("downloadCount", s.downloadCount).put("cost", s.cost).put("user", user);
    }

    /**
     * Workouts come in the order of their link rows, where a missing order counts as 0. A link
     * whose workout is missing or removed is skipped. Each result is a copy carrying the link's
     * order.
     */
    private static List<JSONObject> workouts(StubServer.Account owner, long programId) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        List<JSONObject> links = rows(owner, "complexes-trainings", "complexId", programId);
        links.sort((x, y) -> Integer.compare(x.optInt("order"), y.optInt("order")));
        for (JSONObject link : links) {
            JSONObject w = find(owner, "trainings", "id", link.getLong("trainingId"));
            if (w != null) result.add(new JSONObject(w.toString()).put("order", link.optInt("order")));
        }
        return result;
    }

    /** A workout's exercises: one entry per order, a superset's items in their supersetOrder. */
    private static JSONArray exercises(StubServer.Account owner, long workoutId, boolean withSets) throws Exception {
        // Sorting by order and then supersetOrder puts a superset's rows next to each other, which
        // the grouping loop below needs.
        List<JSONObject> rows = rows(owner, "trainings-gymnastics", "trainingId", workoutId);
        rows.sort((x, y) -> x.optInt("order") != y.optInt("order") ? Integer.compare(x.optInt("order"), y.optInt("order"))
                : Integer.compare(x.optInt("supersetOrder"), y.optInt("supersetOrder")));
        JSONArray result = new JSONArray();
        // Only the inner loop advances i, and each pass takes every row with the same order.
        // Orders 1, 1, 2 give two exercises, the first holding two items.
        for (int i = 0; i < rows.size(); ) {
            int order = rows.get(i).optInt("order");
            List<JSONObject> group = new ArrayList<JSONObject>();
            JSONArray items = new JSONArray();
            for (; i < rows.size() && rows.get(i).optInt("order") == order; i++) {
                group.add(rows.get(i));
                JSONObject item = item(owner, rows.get(i));
                if (withSets) {
                    JSONArray values = new JSONArray();
                    // A template value list with one entry per measure of the exercise, each with
                    // value 0.
                    for (JSONObject m : rows(owner, "gymnastics-measures", "gymnasticId", rows.get(i).getLong("gymnasticId"))) {
                        values.put(measure(m.getLong("measureId"), 0));
                    }
                    item.put("values", values);
                }
                items.put(item);
            }
            // group is never empty, because the inner loop always takes row i. An exercise counts
            // as a superset when it has several rows or when its one row is flagged.
            JSONObject exercise = new JSONObject().put("order", order).put("superset", group.size() > 1 || group.get(0).optBoolean("superset")).put("gymnastics", items);
            if (withSets) exercise.put("approaches", sets(owner, group));
            result.put(exercise);
        }
        return result;
    }

    /** The sets of one exercise (a superset's items together), one entry per approach number. */
    private static JSONArray sets(StubServer.Account owner, List<JSONObject> exerciseRows) throws Exception {
        // Gathers the approach rows of all the exercise's rows, skipping null rows.
        List<JSONObject> approaches = new ArrayList<JSONObject>();
        for (JSONObject row : exerciseRows) {
            if (row != null) approaches.addAll(rows(owner, "training-gymnastics-approach", "trainingGymnasticId", row.getLong("id")));
        }
        // List.sort is stable, so approaches with the same number keep their row order. The loop
        // then groups consecutive equal numbers, and each set takes stretch from its first
        // approach.
        approaches.sort((x, y) -> Integer.compare(x.optInt("approach"), y.optInt("approach")));
        JSONArray result = new JSONArray();
        JSONObject set = null;
        for (JSONObject a : approaches) {
            if (set == null || set.getInt("approach") != a.getInt("approach")) {
                set = new JSONObject().put("approach", a.getInt("approach")).put("stretch", a.optBoolean("stretch")).put("gymnastics", new JSONArray());
                result.put(set);
            }
            JSONArray items = set.getJSONArray("gymnastics");
            JSONObject item = null;
            // Each measure of one exercise row is appended to the same item. Approach 1 of row 5
            // with weight 50 and reps 10 yields one item whose values are weight 50, then reps 10.
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getLong("trainingGymnasticId") == a.getLong("trainingGymnasticId")) item = items.getJSONObject(i);
            }
            if (item == null) {
                item = item(owner, find(owner, "trainings-gymnastics", "id", a.getLong("trainingGymnasticId"))).put("values", new JSONArray());
                items.put(item);
            }
            item.getJSONArray("values").put(measure(a.getLong("measureId"), a.getDouble("value")));
        }
        return result;
    }

    /**
     * An exercise found in neither the catalogue nor the backup is named "#" plus its id. A
     * missing group gives id 0, which goes through dictionary like any other id.
     */
    private static JSONObject item(StubServer.Account owner, JSONObject exerciseRow) throws Exception {
        JSONObject g = find(owner, "gymnastics", "id", exerciseRow.getLong("gymnasticId"));
        if (g == null) g = new JSONObject().put("name", "#" + exerciseRow.getLong("gymnasticId"));
        JSONObject group = dictionary("muscleGroups", g.optLong("group"));
        return new JSONObject().put("id", exerciseRow.getLong("gymnasticId")).put("trainingGymnasticId", exerciseRow.getLong("id"))
                .put("name", g.getString("name")).put("name_ENGLISH", g.opt("name_ENGLISH")).put("name_RUSSIAN", g.opt("name_RUSSIAN")).put("group", group);
    }

    /**
     * shortName falls back to an empty string when the entry lacks one.
     */
    private static JSONObject measure(long id, double value) throws Exception {
        JSONObject m = dictionary("measures", id);
        return new JSONObject().put("id", id).put("name", m.getString("name")).put("shortName", m.optString("shortName")).put("value", value);
    }
}
