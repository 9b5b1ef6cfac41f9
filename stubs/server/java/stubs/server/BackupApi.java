/* Stand-in server paths (Backup) for the backend's backup and restore; see StubServer.
 * POST synchronize/<table> stores each uploaded record per user, keyed as the table's key fields say
 * (the newer modificationDate is kept) and answers [] (no record rejected); body-statistic arrives
 * nested by date and is kept flat, one row per date and measure. The restore GETs give a user's rows
 * back, page by page (/{count}/{offset}) where the app asks so, in the names the restore code reads
 * (set statistics: date -> trainingDate); the exercises also give the built-in catalogue every user has. */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BackupApi {

    /** Upload name of each table, then its key fields. */
    private static final String[][] TABLES = {
        {"gymnastics", "id"}, {"trainings", "id"}, {"complexes", "id"}, {"trainings-gymnastics", "id"},
        {"complexes-trainings", "complexId", "trainingId"}, {"gymnastics-measures", "gymnasticId", "measureId"},
        {"training-gymnastics-approach", "trainingGymnasticId", "approach", "measureId"},
        {"trainingStatistic", "id"},
        {"training-gymnastics-approach-statistic", "trainingStatisticId", "trainingGymnasticId", "approach", "measureId"},
        {"training-gymnastic-info", "trainingStatisticId", "trainingGymnasticId"},
        {"body-statistic", "date", "measureId"}};

    /** userId + " " + table -> key -> record */
    private static final Map<String, Map<String, JSONObject>> STORE = new HashMap<String, Map<String, JSONObject>>();

    static void register() {
        for (final String[] table : TABLES) {
            StubServer.route("POST", "/synchronize/" + table[0], r -> {
                StubServer.Account a = r.account();
                JSONArray records = r.jsonArray();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    JSONArray measures = record.optJSONArray("measures");
                    if (measures == null) {
                        put(a, table, record);
                    } else {
                        for (int j = 0; j < measures.length(); j++) put(a, table, measures.getJSONObject(j).put("date", record.get("date")));
                    }
                }
                return StubServer.Reply.json(new JSONArray());
            });
        }
        restore("/complexes", "complexes");
        restore("/trainings", "trainings");
        restore("/complexTrainings", "complexes-trainings");
        restore("/gymnastics/(\\d+)/(\\d+)", "gymnastics");
        restore("/gymnasticMeasures/(\\d+)/(\\d+)", "gymnastics-measures");
        restore("/trainingGymnastics/(\\d+)/(\\d+)", "trainings-gymnastics");
        restore("/trainingGymnasticApproaches/(\\d+)/(\\d+)", "training-gymnastics-approach");
        restore("/trainingStatistics/(\\d+)/(\\d+)", "trainingStatistic");
        restore("/trainingGymnasticApproachStatistics/(\\d+)/(\\d+)", "training-gymnastics-approach-statistic");
        restore("/trainingGymnasticInfo/(\\d+)/(\\d+)", "training-gymnastic-info");
        restore("/body-statistics/(\\d+)/(\\d+)", "body-statistic");
    }

    /**
     * The stored rows of one user's table, by its upload name ("complexes", "trainings",
     * "complexes-trainings", "trainings-gymnastics", "gymnastics", "training-gymnastics-approach", ...),
     * as uploaded (body-statistic flat), in upload order; empty when the user has none. "gymnastics" and
     * "gymnastics-measures" begin with the exercises every user has (the app's built-in catalogue, which
     * the app never uploads; stubs-data.json "gymnastics"). For SharedApi, which builds shared programs
     * and downloads from them: read them, don't change them.
     */
    public static synchronized List<JSONObject> rows(StubServer.Account a, String table) throws Exception {
        Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
        JSONArray catalogue = table.startsWith("gymnastics") ? StubServer.data().getJSONArray("gymnastics") : new JSONArray();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject e = catalogue.getJSONObject(i);
            JSONArray measures = e.getJSONArray("measures");
            if (table.equals("gymnastics")) rows.put(e.get("id") + " ", e);
            else for (int j = 0; j < measures.length(); j++) rows.put(e.get("id") + " " + measures.get(j) + " ", new JSONObject().put("gymnasticId", e.get("id")).put("measureId", measures.get(j)));
        }
        if (STORE.containsKey(a.id + " " + table)) rows.putAll(STORE.get(a.id + " " + table));
        return new ArrayList<JSONObject>(rows.values());
    }

    private static synchronized void put(StubServer.Account a, String[] table, JSONObject record) {
        Map<String, JSONObject> rows = STORE.get(a.id + " " + table[0]);
        if (rows == null) {
            rows = new LinkedHashMap<String, JSONObject>();
            STORE.put(a.id + " " + table[0], rows);
        }
        StringBuilder key = new StringBuilder();
        for (int i = 1; i < table.length; i++) key.append(record.opt(table[i])).append(' ');
        JSONObject old = rows.get(key.toString());
        if (old == null || old.optLong("modificationDate") <= record.optLong("modificationDate")) rows.put(key.toString(), record);
    }

    private static void restore(final String path, final String table) {
        StubServer.route("GET", path, r -> {
            List<JSONObject> rows = rows(r.account(), table);
            int from = path.endsWith(")") ? Math.min(rows.size(), Integer.parseInt(r.group(2))) : 0;
            int to = path.endsWith(")") ? Math.min(rows.size(), from + Integer.parseInt(r.group(1))) : rows.size();
            JSONArray page = new JSONArray();
            for (JSONObject row : rows.subList(from, to)) {
                if (table.equals("training-gymnastics-approach-statistic")) {
                    row = new JSONObject(row.toString());
                    row.put("trainingDate", row.remove("date"));
                }
                page.put(row);
            }
            return StubServer.Reply.json(page);
        });
    }
}
