/*
 * Stores, reads and deletes per-user key/value app data through `Appdata` and its list-based
 * `__private` forms. The tests check that callbacks report only the keys actually affected, and
 * that a missing session or empty arguments are refused with the matching error codes.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.*;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.testing.SdkTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class AppdataTest extends SdkTestBase {

    @Test
    public void storesReadsAndDeletesEntries() throws Exception {
        initialize();
        signIn("dee", "secret1");
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("level", "3");
        // A key with a space and "!" is rejected, so the callback lists only "level" as updated.
        values.put("bad key!", "x");
        // Lambdas write into array slots, because locals they capture must be effectively final.
        Object[] r = new Object[4];
        Appdata.updateEntries(values, (s, e, updated) -> r[0] = updated);
        await(() -> r[0] != null);
        assertEquals(Arrays.asList("level"), r[0]);
        Appdata.__private.updateEntriesAsLists(Arrays.asList("coins", "hat"), Arrays.asList("40", "red"),
                (s, e, updated) -> r[1] = updated);
        await(() -> r[1] != null);
        assertEquals(2, ((java.util.List<?>) r[1]).size());

        Appdata.getEntries(Arrays.asList("level", "coins", "none"), (s, e, got) -> r[2] = got);
        await(() -> r[2] != null);
        // Keys with no stored value are left out of the map rather than mapped to null.
        assertEquals(Map.of("level", "3", "coins", "40"), r[2]);

        r[0] = null;
        Appdata.deleteEntries(Arrays.asList("level", "none"), (s, e, deleted) -> r[0] = deleted);
        await(() -> r[0] != null);
        // Delete reports only the keys that existed; "none" is dropped.
        assertEquals(Arrays.asList("level"), r[0]);
        Appdata.__private.getEntriesAsLists(Arrays.asList("level", "hat"), (s, e, keys, vals) -> {
            r[3] = Arrays.asList(keys, vals);
        });
        await(() -> r[3] != null);
        // The list form returns parallel key and value lists; the deleted "level" is absent.
        assertEquals(Arrays.asList(Arrays.asList("hat"), Arrays.asList("red")), r[3]);
    }

    @Test
    public void refusesWithoutSessionOrKeys() throws Exception {
        Object[] r = new Object[4];
        Appdata.getEntries(Arrays.asList("a"), (s, e, v) -> r[0] = e);
        Appdata.updateEntries(Collections.singletonMap("a", "1"), (s, e, v) -> r[1] = e);
        Appdata.deleteEntries(Arrays.asList("a"), (s, e, v) -> r[2] = e);
        Appdata.__private.getEntriesAsLists(Arrays.asList("a"), (s, e, k, v) -> r[3] = e);
        // No await precedes these checks, so each session error arrives before its call returns.
        for (Object e : r) {
            assertEquals(ErrorMap.COMMON_APIINVALID_SESSION, code(e));
        }
        initialize();
        signIn("eli", "secret1");
        Arrays.fill(r, null);
        Appdata.getEntries(Collections.<String>emptyList(), (s, e, v) -> r[0] = e);
        Appdata.updateEntries(Collections.<String, String>emptyMap(), (s, e, v) -> r[1] = e);
        Appdata.deleteEntries(null, (s, e, v) -> r[2] = e);
        // An empty key list paired with one value counts as an invalid argument, as do the empty
        // map, empty list and null.
        Appdata.__private.updateEntriesAsLists(Collections.<String>emptyList(), Arrays.asList("1"), (s, e, v) -> r[3] = e);
        await(() -> r[0] != null && r[1] != null && r[2] != null && r[3] != null);
        for (Object e : r) {
            assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, code(e));
        }
    }
}
