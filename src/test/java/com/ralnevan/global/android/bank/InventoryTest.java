/*
 * Reads the item catalogue through `Inventory`'s single-item and multi-item lookups, and checks
 * request-order results, the error cases, and that every `Purchase.__private` entry point refuses
 * with not-supported. Each test waits on an `AtomicReference` filled by the callback.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.*;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class InventoryTest extends BankTestBase {

    @Test
    public void readsItemsByIdAsTheGameAsks() throws Exception {
        signedInWith(0);
        ItemData sword = item("sword");
        assertEquals("Sword", sword.getName());
        // Prices are whole Mobacoin amounts; the debit tests rely on sword 50, potion 10.
        assertEquals(50, sword.getPrice());

        AtomicReference<ItemData> one = new AtomicReference<ItemData>();
        Inventory.getItemForId("potion", (status, error, item) -> one.set(item));
        assertEquals(10, awaitSet(one).getPrice());

        Object[] several = items(Arrays.asList("shield", "potion", "sword"));
        assertEquals(SimpleAPIStatus.success, several[0]);
        List<String> ids = new ArrayList<String>();
        for (ItemData item : (List<ItemData>) several[2]) {
            ids.add(item.getId());
        }
        // Results follow the order of the requested ids, not any catalogue order.
        assertEquals(Arrays.asList("shield", "potion", "sword"), ids);
    }

    @Test
    public void emptyListAndUnknownIdAreErrors() throws Exception {
        signedInWith(0);
        Object[] empty = items(Collections.<String>emptyList());
        // An empty id list is rejected as an invalid argument, and the result list is empty rather
        // than null.
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, code(empty[1]));
        assertTrue(((List<?>) empty[2]).isEmpty());

        Object[] unknown = items(Arrays.asList("sword", "axe"));
        // One unknown id among known ones fails the whole request with 404 and returns no partial
        // results.
        assertEquals(404, code(unknown[1]));
        assertTrue(((List<?>) unknown[2]).isEmpty());

        AtomicReference<Object[]> one = new AtomicReference<Object[]>();
        Inventory.getItem("axe", (status, error, item) -> one.set(new Object[] {status, error, item}));
        // A single unknown id gives error status, code 404 and a null item.
        assertEquals(SimpleAPIStatus.error, awaitSet(one)[0]);
        assertEquals(404, code(one.get()[1]));
        assertNull(one.get()[2]);
    }

    @Test
    public void purchasePrivateCallsAreNotSupported() {
        List<Object> codes = new ArrayList<Object>();
        // No await follows these calls, so each callback has already run by the time the next line
        // executes.
        Purchase.__private.createTransaction(activity, new ItemData(), 1, "c", (s, e, t) -> note(codes, s, e, t));
        Purchase.__private.continueTransaction(activity, null, (s, e, t) -> note(codes, s, e, t));
        Purchase.__private.cancelTransaction(null, (s, e, t) -> note(codes, s, e, t));
        Purchase.__private.getTransaction("1", (s, e, t) -> note(codes, s, e, t));
        Purchase.__private.openTransaction(null, (s, e, t) -> note(codes, s, e, t));
        Purchase.__private.closeTransaction(null, "r", (s, e, t) -> note(codes, s, e, t));
        Purchase.__private.getUnfinishedItemTransactions((s, e, t) -> note(codes, s, e, t));
        // All seven calls must report error, not-supported, and a null result.
        assertEquals(Collections.nCopies(7, "error:" + ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED + ":null"), codes);
    }

    static void note(List<Object> codes, Object status, Object error, Object result) {
        // A null result prints as "null", which the expected strings rely on.
        codes.add(status + ":" + code(error) + ":" + result);
    }

    static Object[] items(List<String> ids) {
        AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        Inventory.getItemsForIds(ids, (status, error, items) -> result.set(new Object[] {status, error, items}));
        return awaitSet(result);
    }
}
