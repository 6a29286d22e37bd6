package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * What a login gives besides the credentials: the user and the server's system messages.
 */
@PublicAPI
public class SessionData {

    public User user;

    /** never null; may be empty */
    public List<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
}
