// Part of the platform server stand-in (tests and the example only): the bank routes.
package com.ralnevan.stubs.server;

import com.ralnevan.stubs.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bank of the stand-in. It keeps each user's Mobacoin balance (0 until a test's own call to
 * {@link #setBalance} sets it or a Google Play receipt is credited), the app's items (seeded
 * below) and the debit transactions. Every route needs the bearer token of a signed-in user.
 * <ul>
 * <li>{@code GET /bank/inventory/@app/{id1},{id2},...?fields=a,b}: {"entry":[items, in the order
 * asked, with only the fields asked]}; 404 when an id is unknown.</li>
 * <li>{@code GET /bank/balance}: {"balance","currencyName","currencyImage"}.</li>
 * <li>{@code GET /bank/balance/details?price=N}: {"balance","currency","amount" (balance minus
 * price, as text),"price" (as text)}.</li>
 * <li>{@code POST /bank/transactions} (item_id, quantity, comment): a new open transaction
 * {"id","status":"open","comment","total","items":[{"item":{...},"quantity"}]}.</li>
 * <li>{@code GET /bank/transactions/{id}}: the user's transaction.</li>
 * <li>{@code POST /bank/transactions/{id}/authorize}: debits the total and answers the
 * transaction, status "authorized"; 402 when the balance is too low, 409 when it was cancelled.
 * An authorized transaction is answered as it is.</li>
 * <li>{@code POST /bank/transactions/{id}/cancel}: status "cancelled"; 409 unless it was open.</li>
 * <li>{@code POST /bank/credits} (receipt, signature): credits a Google Play receipt signed by
 * the store, once per order: {"orderId","credited" (Mobacoin added),"balance"}; 400 for a
 * receipt that is not signed by the store or not a paid Mobacoin pack.</li>
 * </ul>
 */
public final class BankRoutes {
    static final String CURRENCY = "Mobacoin";

    private final PlatformServer server;
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    /** Google Play product id of a Mobacoin pack -> Mobacoin it credits. */
    private final Map<String, Integer> packs = new HashMap<String, Integer>();
    private final Map<String, JSONObject> transactions = new HashMap<String, JSONObject>();
    private final Map<String, String> transactionOwners = new HashMap<String, String>();
    private final Set<String> creditedOrders = new HashSet<String>();

    public BankRoutes(PlatformServer server) {
        this.server = server;
        addItem("sword", "Sword", 50, "A sharp sword.", true);
        addItem("shield", "Shield", 120, "A sturdy shield.", true);
        addItem("potion", "Potion", 10, "Restores health.", false);
        packs.put("mobacoin_100", 100);
        packs.put("mobacoin_500", 500);

        server.route("GET", "/bank/inventory/@app/", this::inventory);
        server.route("GET", "/bank/balance", new Route() {
            @Override
            public Reply handle(Call call) throws Exception {
                String userId = call.userId();
                if (userId == null) {
                    return notSignedIn();
                }
                return Reply.ok(new JSONObject()
                        .put("balance", getBalance(userId))
                        .put("currencyName", CURRENCY)
                        .put("currencyImage", server.baseUrl() + "/bank/images/mobacoin.png"));
            }
        });
        server.route("GET", "/bank/balance/details", new Route() {
            @Override
            public Reply handle(Call call) throws Exception {
                String userId = call.userId();
                if (userId == null) {
                    return notSignedIn();
                }
                int price;
                try {
                    price = Integer.parseInt(call.query("price"));
                } catch (NumberFormatException e) {
                    return Reply.error(400, 400, "price must be a whole number");
                }
                int balance = getBalance(userId);
                return Reply.ok(new JSONObject()
                        .put("balance", balance)
                        .put("currency", CURRENCY)
                        .put("amount", String.valueOf(balance - price))
                        .put("price", String.valueOf(price)));
            }
        });
        server.route("POST", "/bank/transactions", this::create);
        server.route("GET", "/bank/transactions/", new Route() {
            @Override
            public Reply handle(Call call) throws Exception {
                String userId = call.userId();
                if (userId == null) {
                    return notSignedIn();
                }
                synchronized (BankRoutes.this) {
                    JSONObject transaction = find(userId, call.path().substring("/bank/transactions/".length()));
                    return transaction != null ? Reply.ok(transaction) : unknownTransaction();
                }
            }
        });
        server.route("POST", "/bank/transactions/", this::change);
        server.route("POST", "/bank/credits", this::credit);
    }

    /** A test's own call: sets the user's Mobacoin balance. */
    public synchronized void setBalance(String userId, int amount) {
        balances.put(userId, amount);
    }

    public synchronized int getBalance(String userId) {
        Integer balance = balances.get(userId);
        return balance != null ? balance : 0;
    }

    private void addItem(String id, String name, int value, String description, boolean iapEnabled) {
        try {
            items.put(id, new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("value", value)
                    .put("description", description)
                    .put("iapEnabled", iapEnabled));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item as answered: with its image URL on this server. */
    private JSONObject item(String id) throws JSONException {
        JSONObject item = new JSONObject(items.get(id).toString());
        item.put("imageUrl", server.baseUrl() + "/bank/images/" + id + ".png");
        return item;
    }

    private Reply inventory(Call call) throws JSONException {
        if (call.userId() == null) {
            return notSignedIn();
        }
        String fields = call.query("fields");
        JSONArray entry = new JSONArray();
        for (String id : call.path().substring("/bank/inventory/@app/".length()).split(",")) {
            if (!items.containsKey(id)) {
                return Reply.error(404, 404, "Unknown item: " + id);
            }
            JSONObject item = item(id);
            if (fields != null && fields.length() > 0) {
                JSONObject picked = new JSONObject();
                for (String field : fields.split(",")) {
                    if (item.has(field)) {
                        picked.put(field, item.get(field));
                    }
                }
                item = picked;
            }
            entry.put(item);
        }
        return Reply.ok(new JSONObject().put("entry", entry));
    }

    private synchronized Reply create(Call call) throws JSONException {
        String userId = call.userId();
        if (userId == null) {
            return notSignedIn();
        }
        String itemId = call.param("item_id");
        if (itemId == null || !items.containsKey(itemId)) {
            return Reply.error(404, 404, "Unknown item: " + itemId);
        }
        int quantity;
        try {
            quantity = Integer.parseInt(call.param("quantity"));
        } catch (NumberFormatException e) {
            quantity = 0;
        }
        if (quantity < 1) {
            return Reply.error(400, 400, "quantity must be 1 or more");
        }
        JSONObject item = item(itemId);
        JSONObject transaction = new JSONObject()
                .put("id", server.newId())
                .put("status", "open")
                .put("comment", call.param("comment") != null ? call.param("comment") : "")
                .put("currency", CURRENCY)
                .put("total", item.getInt("value") * quantity)
                .put("items", new JSONArray().put(new JSONObject().put("item", item).put("quantity", quantity)));
        transactions.put(transaction.getString("id"), transaction);
        transactionOwners.put(transaction.getString("id"), userId);
        return Reply.ok(transaction);
    }

    private synchronized Reply change(Call call) throws JSONException {
        String userId = call.userId();
        if (userId == null) {
            return notSignedIn();
        }
        String[] parts = call.path().substring("/bank/transactions/".length()).split("/");
        JSONObject transaction = parts.length == 2 ? find(userId, parts[0]) : null;
        if (transaction == null) {
            return unknownTransaction();
        }
        String status = transaction.getString("status");
        if ("authorize".equals(parts[1])) {
            if ("authorized".equals(status)) {
                return Reply.ok(transaction);
            }
            if (!"open".equals(status)) {
                return Reply.error(409, 409, "The transaction is " + status);
            }
            int balance = getBalance(userId);
            int total = transaction.getInt("total");
            if (balance < total) {
                return Reply.error(402, 402, "Not enough " + CURRENCY + ": the balance is " + balance + ", the total " + total);
            }
            balances.put(userId, balance - total);
            transaction.put("status", "authorized");
            return Reply.ok(transaction);
        }
        if ("cancel".equals(parts[1])) {
            if (!"open".equals(status)) {
                return Reply.error(409, 409, "The transaction is " + status);
            }
            transaction.put("status", "cancelled");
            return Reply.ok(transaction);
        }
        return unknownTransaction();
    }

    private synchronized Reply credit(Call call) throws JSONException {
        String userId = call.userId();
        if (userId == null) {
            return notSignedIn();
        }
        String receipt = call.param("receipt");
        String signature = call.param("signature");
        if (receipt == null || signature == null || !InAppBillingService.verify(receipt, signature)) {
            return Reply.error(400, 400, "The receipt is not signed by the store");
        }
        JSONObject purchase = new JSONObject(receipt);
        Integer amount = packs.get(purchase.optString("productId"));
        if (amount == null || purchase.optInt("purchaseState", -1) != 0) {
            return Reply.error(400, 400, "The receipt is not a paid " + CURRENCY + " pack");
        }
        String orderId = purchase.getString("orderId");
        int credited = 0;
        if (creditedOrders.add(orderId)) {
            credited = amount;
            balances.put(userId, getBalance(userId) + credited);
        }
        return Reply.ok(new JSONObject()
                .put("orderId", orderId)
                .put("credited", credited)
                .put("balance", getBalance(userId)));
    }

    private JSONObject find(String userId, String transactionId) {
        return userId.equals(transactionOwners.get(transactionId)) ? transactions.get(transactionId) : null;
    }

    private static Reply notSignedIn() {
        return Reply.error(401, 401, "Not signed in");
    }

    private static Reply unknownTransaction() {
        return Reply.error(404, 404, "Unknown transaction");
    }
}
