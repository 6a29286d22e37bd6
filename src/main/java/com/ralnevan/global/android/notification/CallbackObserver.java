package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Holder;

import java.util.Observable;
import java.util.Observer;

/**
 * Internal class used to bridge and create a real Java observer that can accept
 * callbacks
 * 
 */
final class CallbackObserver implements Observer
{
	/**
	 * The callback to be executed upon notification
	 */
	private NotificationCenter.INotificationCenterCallback callback = null;

	/**
	 * Bind a Java callback function to a Java observer. This allows us to
	 * return to the higher level library an Java observer object which can be
	 * caused to fire a callback function.
	 * 
	 * @param aCallback
	 */
	public CallbackObserver(final NotificationCenter.INotificationCenterCallback aCallback)
	{
		this.callback = aCallback;
	}

	/**
	 * observer callback method which passes the notification on to the callback
	 * 
	 * @param observable
	 *            the observable which notified this observer
	 * @param arg
	 *            the notification that was posted
	 */
	@Override
	public final void update(final Observable observable, final Object arg)
	{
	    // While the Ralnevan UI is visible, delivery is deferred until it is hidden
	    if (Ralnevan.__private.uiVisible.getValue() && 
	        !(arg instanceof RalnevanNotifications.RalnevanUIVisible))
	    {
	        // The holder lets the callback below reach its own observer, which only exists once
	        // addObserver has returned.
	        final Holder<CallbackObserver> holder = new Holder<CallbackObserver>(null);
	        
	        // A RalnevanUIVisible notification is never deferred, so this waiting observer always
	        // receives it. Each deferred notification gets its own observer.
	        holder.value = (CallbackObserver)NotificationCenter.__private.getSharedInstance().addObserver(
	            "RalnevanUIVisible",
	            new NotificationCenter.INotificationCenterCallback() {

                    @Override
                    public void onNotificationReceived(Notification aNotification)
                    {
                        if (!((RalnevanNotifications.RalnevanUIVisible)aNotification).getVisible())
                        {
                            // The notification is delivered once the UI reports not visible. The
                            // observer then unregisters itself, so it fires only once.
                            callback.onNotificationReceived((Notification)arg);
                            NotificationCenter.__private.getSharedInstance().removeObserver(holder.value);
                        }
                    }
	            
	            }
	        );
	    }
	    else {
	        callback.onNotificationReceived((Notification)arg);
	    }	    
	}
}
