package com.ralnevan.global.android;

import static org.junit.Assert.*;

import com.ralnevan.testing.SdkTestBase;

import org.junit.Test;

public class SmokeTest extends SdkTestBase {
    @Test
    public void startsAndSignsIn() throws Exception {
        initialize();
        assertTrue(Ralnevan.isInitialized());
        signIn("smoky", "secret1");
        assertTrue(Ralnevan.__private.isLoggedIn());
        assertEquals("smoky", Ralnevan.__private.getSession().getUser().getNickname());
    }
}
