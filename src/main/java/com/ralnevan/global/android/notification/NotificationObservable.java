package com.ralnevan.global.android.notification;

import java.util.Observable;

/**
 * The observable behind one notification name.
 */
class NotificationObservable extends Observable {

    private final Object dispatchLock = new Object();

    /**
     * Passes the notification to every observer. Posts of one name are delivered one at a time,
     * so that two posts at once cannot clear each other's changed flag.
     */
    void dispatch(Notification notification) {
        synchronized (dispatchLock) {
            setChanged();
            notifyObservers(notification);
        }
    }
}
