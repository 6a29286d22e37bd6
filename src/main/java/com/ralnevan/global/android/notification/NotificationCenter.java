package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * This singleton class is an implementation of the common observer pattern. 
 * It allows ordinary Java classes to respond to a selection of preset global notifications.
 *
 */
@PublicAPI
public class NotificationCenter
{
    public static final String TAG = "NotificationCenter";
	/**
	 * The NotificationCenter singleton
	 */
	private static NotificationCenter sharedInstance = null;

	/**
	 * The container for notification observables. Observables are associated with
	 * their respective notification names as strings.
	 */
	private Map<String, NotificationObservable> observables = null;

	/**
	 * Default constructor
	 */
	private NotificationCenter()
	{
		// Each notification name maps to one observable. It is created on the first addObserver
		// for that name and kept afterwards, even when it has no observers left.
		this.observables = new HashMap<String, NotificationObservable>();
	}

	/**
	 * Add an observer for a specific kind of notification.
	 * 
	 * @param aNotificationName
	 *            the name of the notification
	 * @param aCallback
	 *            a callback function which will receive the notification
	 * @return an Observer object so that it can be removed using
	 *         removeObserver
	 */
	public synchronized Observer addObserver(final String aNotificationName,
			final INotificationCenterCallback aCallback)
	{
	    Logger.debug(TAG, "addObserver: " +  aNotificationName);
		// A name is only known here after someone subscribes to it. Posting a name nobody has ever
		// subscribed to finds no observable and reaches no one.
		if (!observables.containsKey(aNotificationName))
		{
			NotificationObservable observable = new NotificationObservable();
			observables.put(aNotificationName, observable);
		}

		// Every call makes a new wrapper. Adding the same callback twice registers two observers,
		// so it is called twice per notification, and each returned Observer must be removed
		// separately.
		CallbackObserver observer = new CallbackObserver(aCallback);
		observables.get(aNotificationName).addObserver(observer);
		return observer;
	}

	/**
	 * Remove an existing observer
	 * 
	 * @param anObserver
	 *            this value should be the Observer returned by addObserver
	 */
	public synchronized void removeObserver(final Observer anObserver)
	{
	    Logger.debug(TAG, "removeObserver: " +  ((anObserver != null)? anObserver.toString() : "null"));
		// Only the Observer is given, not its name, so every observable is searched. Removing an
		// observer that is registered nowhere changes nothing.
		for (NotificationObservable observable : observables.values())
		{
			observable.deleteObserver(anObserver);
		}
	}

	/**
	 * Post a notification to the observers registered for its name
	 * 
	 * @param aNotification
	 */
	public void postNotification(final Notification aNotification)
	{
	    if (aNotification == null) {
	        Logger.warn(TAG, "postNotification: Null notification posted - ignoring.");
            return;
	    }

	    String name = aNotification.name();
	    NotificationObservable observable = null;
	    
	    // Only the lookup holds the lock. Dispatch runs outside it, so slow callbacks do not block
	    // other threads from adding, removing or posting.
	    synchronized(this){
	        if (observables.containsKey(name))
	        {
	            observable = observables.get(name);
	        }
	    }

        if (observable != null) {
            observable.dispatch(aNotification);
            // This is logged after dispatch, so it appears after any output the callbacks produce.
            Logger.debug(TAG, "postNotification: Observable found, posting: " + aNotification.toJson().toString());
        } else {
            Logger.debug(TAG, "postNotification: No observable found.");
        }
	}

	/**
	 * The public interface for a notification callback
	 */
	@PublicAPI
	public interface INotificationCenterCallback 
	{
		public void onNotificationReceived(final Notification aNotification);
	}
	
	/**
     * (use for private use only)
     */
	@PrivateAPI
    public static class __private extends CommonAPIBase.__private
    {
        /**
         * (use for private use only)
         * 
         * @return The Notification Center singleton
         */
        public static synchronized NotificationCenter getSharedInstance()
        {
            // The instance is created on the first request and then reused. Every helper below
            // goes through this instance.
            if (sharedInstance == null)
            {
                sharedInstance = new NotificationCenter();
            }

            return sharedInstance;
        }
        
        /**
         * (use for private use only)
         * 
         * @param aId
         * @param aNotificationName    name of a RalnevanNotification
         * @param aCallback
         */
        public static synchronized void addRalnevanNotificationObserver(final long aId, final String aNotificationName, final IRalnevanNotificationObserverCallback aCallback)
        {
            Logger.debug(TAG, "addRalnevanNotificationObserver");
            if (ralnevanObservers == null) {
                ralnevanObservers = new HashMap<String, Observer>();
            }
            
            // The wrapper carries the caller's id, so each delivery is tagged with the id it was
            // registered under.
            Observer observer = __private.getSharedInstance().addObserver(aNotificationName, new INotificationCenterCallback() {

                @Override
                public void onNotificationReceived(final Notification aNotification)
                {
                    aCallback.onRalnevanNotification(aId, aNotification);
                }
                
            });
            
            if (observer != null){
                //preserve a copy of this event to be removed later
                Observer previous = null;
                synchronized (ralnevanObservers) {
                    // Observers are keyed by the id as a decimal string, so 42 is stored as "42".
                    // Registering the same id again replaces the entry and removes the older
                    // observer, so removeRalnevanNotificationObserver removes the newest one.
                    previous = ralnevanObservers.put(Long.toString(aId), observer);
                }
                if (previous != null) {
                    __private.getSharedInstance().removeObserver(previous);
                }
            }
            Logger.debug(TAG, "addRalnevanNotificationObserver exit");
        }
        
        /**
         * (use for private use only)
         * 
         * @param aId
         */
        public static void removeRalnevanNotificationObserver(final long aId)
        {
            Logger.debug(TAG, "addRalnevanNotificationObserver");
            if (ralnevanObservers != null) {
                Logger.debug(TAG, "addRalnevanNotificationObserver have observers");
                Observer observer = null;
                synchronized (ralnevanObservers) {
                    // The entry is taken out of the map first, so a second removal with the same
                    // id finds nothing and does nothing.
                    observer = ralnevanObservers.remove(Long.toString(aId));
                }
                if (observer != null){
                    Logger.debug(TAG, "addRalnevanNotificationObserver found observer");
                    __private.getSharedInstance().removeObserver(observer);
                }
            }

            Logger.debug(TAG, "addRalnevanNotificationObserver exit");
        }
        
        /**
         * (use for private use only)
         * Observer notification callback
         *
         */
        @PrivateAPI
        public interface IRalnevanNotificationObserverCallback
        {
            public void onRalnevanNotification(final long aId, final Object aNotification);
        }
        
        private static Map<String,Observer> ralnevanObservers = null;
    }
}
