package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * A message from the server that waits in the message queue until it is shown to the user.
 */
@PublicAPI
public interface QueueableMessage {

    /** @return the text shown to the user */
    String getMessage();
}
