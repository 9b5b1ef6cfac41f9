/* Stand-in server paths (Money) for the backend's money packs; see StubServer.
 * GET /money lists the packs of stubs-data.json "money"; POST /money credits a posted order's pack to the
 * token's user once per order (a repeated order changes nothing) and answers with the user JSON. */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

final class MoneyApi {

    private static final Set<String> CREDITED_ORDERS = new HashSet<String>();

    static void register() {
        StubServer.route("GET", "/money", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                AuthApi.account(r);
                return StubServer.Reply.json(StubServer.data().getJSONArray("money"));
            }
        });
        StubServer.route("POST", "/money", new StubServer.Handler() {
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                StubServer.Account a = AuthApi.account(r);
                JSONObject order = r.json();
                JSONObject pack = pack(order.getString("moneyId"));
                synchronized (StubServer.class) {
                    if (CREDITED_ORDERS.add(order.getString("order"))) {
                        a.balance += pack.getInt("cost");
                    }
                }
                return StubServer.Reply.json(AuthApi.userJson(a));
            }
        });
    }

    private static JSONObject pack(String sku) throws Exception {
        JSONArray packs = StubServer.data().getJSONArray("money");
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getString("name").equals(sku)) return packs.getJSONObject(i);
        }
        throw new StubServer.Fail(400, "200");
    }
}
