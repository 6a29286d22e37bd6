/*
 * Wraps the SDK's social features (login, logout, friend picker, bank, user profile, community UI,
 * balance button and viral sharing) behind static methods that report through callback interfaces,
 * turning the internal response handlers into a status enum plus an Error. Each screen opener
 * checks initialization or session, then network, and only then claims the shared uiActivityLock.
 * The lock is released in that screen's dismiss or error path, so a second screen requested while
 * one is open gets UI_ACTIVITY_ALREADY_SHOWING. The nested __private class holds helpers that the
 * public methods also call, and a static balance-button container that showBalanceButton and
 * removeBalanceButton both change on the UI thread. Viral sharing chains an active-campaign fetch
 * and a current-game fetch before it builds a share intent.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.ShareEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.Holder;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.bank.ui.BalanceButtonView;
import com.ralnevan.ww.android.bank.ui.USBankActivity;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.Reward;
import com.ralnevan.ww.android.social.UserRequests;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.social.ui.UserProfileUI;
import com.ralnevan.ww.android.util.CollectionUtil;
import com.ralnevan.ww.android.util.RalnevanToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

@PublicAPI
public final class Service extends CommonAPIBase {

	public static final int RESULT_CODE_SHOW_BANK_UI = 11000;

    /**
     * Refers to the same flag object as Ralnevan.__private.uiVisible, so anything that sets that
     * flag also blocks the screens opened here. A screen claims it with compareAndSetValue(false,
     * true) and must set it back to false on every dismiss or error path, or every later screen is
     * refused.
     */
    static final Ralnevan.__private.RalnevanUIBoolean uiActivityLock = Ralnevan.__private.uiVisible;

    @PublicAPI
    public static interface IOpenLoginDialogCallback {
        public void onComplete(CancelableAPIStatus status,
        		Error error,
        		User user);
    };
    /**
     * Opens the login dialog. The callback onComplete will be called with
     * CancelableAPIStatus.success and the logged in user, or with
     * CancelableAPIStatus.cancel or CancelableAPIStatus.error.
     *
     * @param activity
     *            The activity that will bring up the UI.
     * @param onComplete
     *            The callback to invoke on completion.
     */
    public static void openLoginDialog(Activity activity,
            final IOpenLoginDialogCallback onComplete) {
        // No parameters are passed. Each of the three login outcomes becomes one status, and the
        // user is handed on only for success.
        Ralnevan.__private.openLoginDialog(activity, null,
				new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
			public final void onError(Error error) {
				onComplete.onComplete(CancelableAPIStatus.error, error, null);
			}
			public final void onComplete(User user) {
				onComplete.onComplete(CancelableAPIStatus.success, null, user);
			}
			public final void onCancel() {
				onComplete.onComplete(CancelableAPIStatus.cancel, null, null);
			}
		});
    }

    @PublicAPI
    public static interface IExecuteLoginCallback {
        public void onComplete(CancelableAPIStatus status, Error error);
    };

    /**
     * Executes a login the same way as openLoginDialog, without passing the
     * user to the callback. The callback onComplete will be called with
     * CancelableAPIStatus.success, CancelableAPIStatus.cancel or
     * CancelableAPIStatus.error.
     *
     * @param activity
     *            The activity that will bring up the UI.
     * @param onComplete
     *            The callback to invoke on completion.
     */
    public static void executeLogin(Activity activity,
            final IExecuteLoginCallback onComplete) {
        // Uses the same login handler as openLoginDialog, but the logged-in user is dropped on
        // success, so callers that need it must use openLoginDialog.
        Ralnevan.__private.openLoginDialog(activity, null,
				new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
			public final void onError(Error error) {
				onComplete.onComplete(CancelableAPIStatus.error, error);
			}
			public final void onComplete(User user) {
				onComplete.onComplete(CancelableAPIStatus.success, null);
			}
			public final void onCancel() {
				onComplete.onComplete(CancelableAPIStatus.cancel, null);
			}
		});
    }

    @PublicAPI
    public static interface IExecuteLoginWithParamsCallback {
        public void onComplete(CancelableAPIStatus status, Error error);
    };

    /**
     * Executes a login with the given parameters. Refer to the
     * openLoginDialog method for additional information.
     * The callback onComplete will be called with CancelableAPIStatus.success,
     * CancelableAPIStatus.cancel or CancelableAPIStatus.error.
     *
     * @param activity
     *            The activity that will bring up the UI.
     * @param paramList
     *            The parameters to pass to the login.
     * @param onComplete
     *            The callback to invoke on completion.
     */
    public static void executeLoginWithParams(Activity activity,
            HashMap<String, String> paramList,
            final IExecuteLoginWithParamsCallback onComplete) {
        // Same outcome mapping as executeLogin, except paramList is passed into the login dialog
        // instead of null.
        Ralnevan.__private.openLoginDialog(activity, paramList,
        		new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
			public final void onError(Error error) {
				onComplete.onComplete(CancelableAPIStatus.error, error);
			}
			public final void onComplete(User user) {
				onComplete.onComplete(CancelableAPIStatus.success, null);
			}
			public final void onCancel() {
				onComplete.onComplete(CancelableAPIStatus.cancel, null);
			}
		});
    }

    @PublicAPI
    public static interface IExecuteLogoutCallback {
        public void onComplete(SimpleAPIStatus status, Error error);
    };

    /**
     * Executes a logout call in the background. Disables remote
     * notifications, clears the session tokens and logs out of Facebook.
     * The callback onComplete will be called with the resulting status.
     *
     * @param onComplete
     *            The callback to invoke on completion.
     */
    public static void executeLogout(final IExecuteLogoutCallback onComplete) {
        // Refuses to log out while a login is in flight and reports LOGINREG_ALREADY_IN_FLIGHT, so
        // the two operations never overlap. None of the logout steps below run in that case.
        if (Ralnevan.__private.loginInFlight.get()) {
            onComplete.onComplete(
                    SimpleAPIStatus.error,
                    new Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
            return;
        }
        try {
            // Disabling remote notifications is started first, but its result is only logged and
            // never reaches the caller, so a failure here does not stop the logout.
            RemoteNotification.setRemoteNotificationsEnabled(false,
                    new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
                        @Override
                        public void onComplete(SimpleAPIStatus status,
                                Error error) {
                            Logger.debug("Service", "Status: " + status);
                            Logger.debug("Service", "Error: " + error);
                        }
                    });

            // The session handler logout and the token clearing happen before the Facebook logout.
            // By the time the caller hears back, the local session no longer holds tokens.
            Ralnevan.__private.getSessionHandler().logout();

            Session session = Ralnevan.__private.getSession();
            // Both the session and its token store may be absent. Clearing is then skipped rather
            // than failing the logout.
            if (session != null && session.getTokenStore() != null) {
                session.getTokenStore().clearTokens();
            }

            // Only the Facebook logout's status and error are forwarded to the caller, so this
            // result decides what executeLogout reports.
            FacebookSessionSingleton.getInstance().logout(new FacebookSession.ILogoutCallback() {
            	@Override
            	public void onComplete(SimpleAPIStatus status, Error error) {
            		onComplete.onComplete(status, error);
            	}
            });

        } catch (InvalidConfigurationException e) {
            // If any step in the try throws InvalidConfigurationException, the caller gets
            // INVALID_DATA instead, and the steps after the throwing one do not run.
            Logger.warn("Service", "Invalid config", e);
            onComplete.onComplete(SimpleAPIStatus.error, new Error(
                    ErrorMap.INVALID_DATA));
        }
    }

    @PublicAPI
    public static interface IOpenFriendPickerCallback {
        /**
         * onComplete will be called with DismissableAPIStatus.success, DismissableAPIStatus.dismiss or DismissableAPIStatus.error.
         * 
         * @param status
         * @param error
         * @param pickedFriends
         * @param inviteFriends
         */
        public void onComplete(DismissableAPIStatus status, Error error, List<User> pickedFriends, List<User> inviteFriends);
    };

    /**
     * Opens the native friend picker UI.
     *
     * @param activity
     * @param maxFriendsToSelect
     * @param responseHandler
     */
    public static void openFriendPicker(Activity activity,
            int maxFriendsToSelect,
            final IRalnevanHttpResponseHandler.OnFriendPickerResponseHandler responseHandler) {

        // Adapts the handler-style API onto the callback overload below. Picked and invited users
        // become lists of their ids.
        IOpenFriendPickerCallback onComplete = new IOpenFriendPickerCallback() {
            
            @Override
            public void onComplete(DismissableAPIStatus status, Error error, List<User> pickedFriends, List<User> inviteFriends) {
                switch (status) {
                    case success:
                        // Only the success branch walks the lists, because the overload below
                        // passes null lists for its error results.
                        ArrayList<String> inviteFriendsIds = new ArrayList<String>();
                        for (User u : inviteFriends) {
                            inviteFriendsIds.add(u.getId());
                        }
                        
                        ArrayList<String> pickedFriendsIds = new ArrayList<String>();
                        for (User u : pickedFriends) {
                            pickedFriendsIds.add(u.getId());
                        }
                        
                        // Invited ids are delivered before picked ids. Dismiss and error each
                        // produce exactly one handler call, and no id lists.
                        responseHandler.onInviteSent(inviteFriendsIds);
                        responseHandler.onPicked(pickedFriendsIds);
                        break;
                    case dismiss: 
                        responseHandler.onDismiss();
                        break;
                    case error: 
                        responseHandler.onError(error);
                        break;
                }
            }
        };
        
        openFriendPicker(activity, maxFriendsToSelect, onComplete);
    }
    
    /**
     * Opens the native friend picker UI.
     *
     * @param activity
     * @param maxFriendsToSelect
     * @param onComplete
     */
    public static void openFriendPicker(Activity activity, int maxFriendsToSelect, final IOpenFriendPickerCallback onComplete) {
        // Checks run in a fixed order: initialization first, then network, then the UI lock. The
        // first failing check decides the error code, and the later checks are not tried.
        if (!Service.__private.isInitialized()) {
            onComplete.onComplete(
                    DismissableAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIINVALID_SESSION), null, null);
        } else if (!Ralnevan.__private.hasNetwork()) {
            onComplete.onComplete(
                    DismissableAPIStatus.error,
                    new Error(ErrorMap.NETWORK_UNAVAILABLE), null, null);
        } else if (uiActivityLock.compareAndSetValue(false, true)) {
            // Only reached after this call has set the lock to true. The wrapper below is the only
            // place this path clears it again.
            USFriendPickerActivity.start(activity, maxFriendsToSelect, new IOpenFriendPickerCallback() {
                    public final void onComplete(
                            DismissableAPIStatus status,
                            Error error, List<User> pickedFriends, List<User> inviteFriends) {
                        // The lock is released before the caller is notified, so the caller may
                        // open another screen from inside its callback.
                        uiActivityLock.setValue(false);
                        onComplete.onComplete(status, error, pickedFriends, inviteFriends);
                }
            });
        } else {
            // Another screen holds the lock, so nothing is started and the caller is told a UI is
            // already showing.
            onComplete.onComplete(
                    DismissableAPIStatus.error,
                    new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING), null, null);
        }
    }

    @PublicAPI
    public static interface IOpenBankDialogCallback {
        public void onComplete(SimpleAPIStatus status, Error error);
    };

    /**
     * Opens the native bank dialog.
     *
     * @param activity
     *            The activity that will bring up the UI.
     *
     */
    public static void openBankDialog(Activity activity,
            IRalnevanHttpResponseHandler.OnDialogResponseHandler responseHandler) {
        // Passes a null analytics manager, so the bank activity starts without one.
        Service.__private.openBankActivity(activity, null, responseHandler);
    }

    /**
     * Opens the native bank dialog.
     *
     * @param activity
     *            The activity that will bring up the UI.
     * @param onComplete
     *            The callback to invoke on completion.
     *
     */
    public static void openBankDialog(Activity activity,
					   final IOpenBankDialogCallback onComplete) {
    	// The bank handler only reports dismiss or error. Closing the dialog is therefore mapped
    	// to success, and only an error gives SimpleAPIStatus.error.
    	Service.__private.openBankActivity(activity, null, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {

			@Override
			public void onDismiss() {
				onComplete.onComplete(SimpleAPIStatus.success, null);
			}

			@Override
			public void onError(Error error) {
				onComplete.onComplete(SimpleAPIStatus.error, error);
			}
    		
    	});
    }
        
    /**
     * The profile screen has no success outcome: the callback sees only dismiss or error.
     */
    @PublicAPI
	public static interface IOpenUserProfileCallback {
        /**
         *
         * dismiss: This value indicates user has dismissed. error: This value
         * indicates an error occurred.
         */
        public enum APIStatus {
            dismiss, error
        };

        public void onComplete(APIStatus status, Error error);

    };

    /**
     * Opens the native user profile UI.
     *
     * @param activity
     *            The activity that will bring up the UI.
     * @param userId
     *            The userId of the profile to load.
     */
    public static void openUserProfile(Activity activity, String userId,
			    final IOpenUserProfileCallback onComplete) {
        openUserProfile(
                activity,
                userId,
        		new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler() {
        			public final void onError(Error error) {
        				onComplete.onComplete(IOpenUserProfileCallback.APIStatus.error, error);
        			}

        			public final void onDismiss() {
        				onComplete.onComplete(IOpenUserProfileCallback.APIStatus.dismiss, null);
        			}
        		});
    }

    /**
     * Opens the native user profile UI.
     *
     * @param activity
     *            The activity that will bring up the UI.
     *
     * @param user
     *            The user whose profile to load.
     */
    public static void openUserProfile(Activity activity, User user) {
    	// Both outcomes are ignored here, so the caller cannot tell whether the profile opened.
    	// The user must be non-null, because its id is read before any check.
    	openUserProfile(activity, user.getId(),
    			new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler() {
    				public final void onError(Error error) {
    				}
    				public final void onDismiss() {
    				}
    			});
    }

    /**
     * Opens the native user profile UI.
     *
     * @param activity
     *            The activity that will bring up the UI.
     * @param userId
     *            The userId of the profile to load.
     * @param responseHandler
     *            The delegate to this method obtains events corresponding to
     *            user action and errors in obtaining information from the
     *            server.
     *
     */
    public static void openUserProfile(Activity activity, String userId,
            IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler responseHandler) {
        if (!Service.__private.hasValidSession()) { // the profile reads the signed-in user
            Logger.error("Service", "Ralnevan object is not initialized.");
            responseHandler.onError(new Error(
                    ErrorMap.COMMON_APIINVALID_SESSION));
        } else if (!Ralnevan.__private.hasNetwork()) {
            responseHandler.onError(new Error(
                    ErrorMap.NETWORK_UNAVAILABLE));
        } else if (uiActivityLock.compareAndSetValue(false, true)) {
            // Compares the signed-in user's id with the requested id. This choice decides whether
            // the profile can be built locally or must be fetched.
            boolean isLoggedInUser = Ralnevan.__private.getSession().getUser().getId().equals(userId);
            // Wraps the caller's handler so that both dismiss and error release the lock before
            // forwarding.
            IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler profileHandler = new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler() {
                public final void onDismiss() {
                    uiActivityLock.setValue(false);
                    responseHandler.onDismiss();
                }

                public final void onError(Error error) {
                    uiActivityLock.setValue(false);
                    responseHandler.onError(error);
                }
            };
            if (isLoggedInUser) {
                // The signed-in user's profile is built from the session user, converted to the
                // parcelable type through its JSON form, so no network request is made.
                UserProfileUI.open(activity, MBUParcelableUser.fromJson(Ralnevan.__private.getSession().getUser().toJson()), isLoggedInUser, null, profileHandler);
            } else {
                try {
                    // Any other user is fetched from the social server first. The lock stays held
                    // during the request, and the UI opens only when the fetch succeeds.
                    UserRequests.getUser(Ralnevan.__private.createDefaultRequest(),
                            Ralnevan.__private.getSessionConfig().getSocialServerUrl(), Ralnevan.getInstance().getAppKey(), userId,
                            new IRalnevanHttpResponseHandler.OnGetUserResponseHandler() {
                                public final void onComplete(User user) {
                                    // The fetched User is cast straight to MBUParcelableUser, so
                                    // this path relies on getUser returning that type.
                                    UserProfileUI.open(activity, (MBUParcelableUser) user, isLoggedInUser, null, profileHandler);
                                }

                                public final void onError(Error error) {
                                    // A failed fetch never opened a screen, so the lock is
                                    // released here directly rather than through profileHandler.
                                    uiActivityLock.setValue(false);
                                    responseHandler.onError(error);
                                }
                            });
                } catch (InvalidCredentialsConfigurationException e) {
                    e.printStackTrace();
                    // No UI was started on this path, so the lock is released to keep later
                    // screens from being refused, and the caller gets the error.
                    uiActivityLock.setValue(false);
                    responseHandler.onError(new Error(ErrorMap.INVALID_CONFIGURATION, e));
                }
            }
        } else {
            // Refused because another screen already holds the lock. No request is made.
            responseHandler.onError(new Error(
                    ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
        }
    }

    @PrivateAPI
    public static class __private extends CommonAPIBase.__private {

        @PrivateAPI
        static public interface IExecuteLoginWithParamsCallback {
            public void onComplete(CancelableAPIStatus status, Error error);
        };

        /**
         * Builds a map from the two lists and forwards it to executeLoginWithParams. The status
         * and error are relayed to this callback unchanged.
         */
        public static void executeLoginWithParamLists(Activity activity,
                final List<String> key, final List<String> value,
                final IExecuteLoginWithParamsCallback onComplete) {
            HashMap<String, String> paramList = CollectionUtil.toMap(key, value);

            executeLoginWithParams(activity, paramList,
                    new Service.IExecuteLoginWithParamsCallback() {
                public final void onComplete(CancelableAPIStatus status,
                        Error error) {
                    onComplete.onComplete(status, error);
                }
            });
        }

        /**
         * Uses the same check order and lock discipline as openFriendPicker. The analytics
         * manager, which may be null, is handed to the bank activity.
         */
        public static void openBankActivity(Activity activity, IBankAnalyticsManager manager,
                final IRalnevanHttpResponseHandler.OnDialogResponseHandler responseHandler) {
            if (!isInitialized()) {
                responseHandler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
            } else if (!Ralnevan.__private.hasNetwork()) {
                responseHandler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
            } else if (uiActivityLock.compareAndSetValue(false, true)) {
                // The wrapper clears the lock on dismiss and on error before forwarding, so the
                // lock is released however the bank screen ends.
                USBankActivity.start(activity, manager, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
                    public final void onDismiss() {
                        uiActivityLock.setValue(false);
                        responseHandler.onDismiss();
                    }

                    public final void onError(Error error) {
                        uiActivityLock.setValue(false);
                        responseHandler.onError(error);
                    }
                });
            } else {
                responseHandler.onError(new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
            }
        }

        @PrivateAPI
        static public interface IShowBalanceButtonCallback {
            public void onComplete(SimpleAPIStatus status, Error error);
        };

    	/**
    	 * The container holding the single balance button overlay. It is null when no overlay
    	 * exists or after removal. Only code running on the UI thread reads or writes it.
    	 */
    	private static RelativeLayout balanceButtonContainer = null;

		/**
		 * Opens the community UI without reporting anything, since the callback discards both
		 * dismiss and error.
		 */
		public static void openCommunityUI(Activity activity) {
			showCommunityUI(activity, new IShowCommunityUICallback() {
				@Override
				public void onComplete(DismissableAPIStatus status, Error error) {
					// The result is not used.
				}
			});

		}
    	
        public static void showBalanceButton(final Activity activity,
        		final int x, final int y, 
				final int width, final int height,
				final IShowBalanceButtonCallback callback) {
    		// All view work and the initialization check run on the activity's UI thread. The
    		// callback is therefore also invoked from that thread, after this method has returned.
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				if (!__private.isInitialized()) {
    					Logger.error("Service", "Ralnevan object is not initialized.");
    					callback.onComplete(SimpleAPIStatus.error, new Error(
    							ErrorMap.COMMON_APIINVALID_SESSION));
    				} else {

    					// Display size is used below to keep the button's right and bottom edges
    					// inside the screen.
    					Display display = activity.getWindowManager().getDefaultDisplay();
    					int displayWidth = display.getWidth();
    					int displayHeight = display.getHeight();
    					
    					// An existing container is reused only if it still holds the button view
    					// (found by the id it was given at creation) and its window is neither
    					// GONE nor INVISIBLE. In that case the button is just resized and moved.
    					if (balanceButtonContainer != null) {
    						BalanceButtonView balanceButtonView = balanceButtonContainer.findViewById(543212345);
        					if (balanceButtonView != null && 
        							(balanceButtonContainer.getWindowVisibility() != View.GONE) && 
        											(balanceButtonContainer.getWindowVisibility() != View.INVISIBLE)) {
        						balanceButtonView.initialize(width, height);

        						RelativeLayout.LayoutParams originalParams = new RelativeLayout.LayoutParams(balanceButtonView.getLayoutParams());
        						// The margin is the requested position capped so the button fits.
        						// For example, display width 720, width 200 and x 600 give
        						// leftMargin min(600, 520) = 520. Smaller values are not raised.
        						originalParams.leftMargin = Math.min(x, displayWidth - width);
        						originalParams.topMargin = Math.min(y, displayHeight - height);

        						balanceButtonView.setLayoutParams(originalParams);
        					}
        					else {
        						// A missing button or a hidden window makes the old container
        						// unusable. Dropping the reference makes the block below build a
        						// new one.
        						balanceButtonContainer = null;
        					}
    					}
    					
    					// Builds a new container with a freshly sized and positioned button. The
    					// container is added to the activity's window on top of its existing
    					// content.
    					if (balanceButtonContainer == null) {
        					// create a relative layout to hold the button
        					balanceButtonContainer = new RelativeLayout(activity);

							// create the button view
							BalanceButtonView balanceButtonView = new BalanceButtonView(activity);
							balanceButtonView.initialize(width, height);

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(balanceButtonView.getLayoutParams());
							params.leftMargin = Math.min(x, displayWidth - width);
							params.topMargin = Math.min(y, displayHeight - height);
							balanceButtonView.setLayoutParams(params);
							// The id given here is the one findViewById looks up on a later call
							// to decide whether the container can be reused.
							balanceButtonView.setId(543212345);

							balanceButtonContainer.addView(balanceButtonView);
							// make the button container visible
							activity.getWindow().addContentView(balanceButtonContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    					}
    					
						// The observer is only known after addObserver returns, but the callback
						// must remove that same observer. The holder lets the anonymous callback
						// read the value that is assigned to it afterwards.
						final Holder<Observer> observerHolder = new Holder<Observer>(null);

						// On the first UserLogout notification the button is removed and this
						// observer unregisters itself. Each showBalanceButton call registers one
						// more such observer.
						observerHolder.value = NotificationCenter.__private.getSharedInstance().addObserver("UserLogout", new NotificationCenter.INotificationCenterCallback() {
							@Override
							public void onNotificationReceived(Notification notification) {
								// logging off means removing the button
								removeBalanceButton(activity);
								NotificationCenter.__private.getSharedInstance().removeObserver(observerHolder.value);
							}
						});
						// Success is reported whether the button was reused or newly created.
						callback.onComplete(SimpleAPIStatus.success, null);					
    				}
    			}

    		});
        	
        }

        /**
         * Posted to the UI thread like showBalanceButton, so the two run in the order they were
         * called and never touch the container at the same time.
         */
        public static void removeBalanceButton(final Activity activity) {
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				// The container is detached only if it is still attached. A container that was
    				// never added, or was already removed, is just forgotten.
    				if (balanceButtonContainer != null && balanceButtonContainer.getParent() != null) {
    					((ViewManager)balanceButtonContainer.getParent()).removeView(balanceButtonContainer);
    				}
    				// Clearing the reference means the next showBalanceButton builds a new
    				// container instead of finding the removed one.
    				balanceButtonContainer = null;
    			}
    		});
        	
        }
    	
        public static interface ViralChannelCallback {
            /**
             * onComplete will be called with the APIStatus.success or APIStatus.error.
             *
             * @param status
             * @param error
             * @param campaignUid
             * @param campaignCode
             * @param game
             */
            public void onCampaignCode(SimpleAPIStatus status, Error error,
            		String campaignUid, RewardCampaignCode campaignCode, 
            		Game game);
        };

        /**
         * Fetches the active campaigns, then the current game. It then picks a code from the first
         * campaign whose channel matches, falling back to the "global" code. Either fetch failing
         * forwards its error with null campaign data.
         */
        public static void openOSViralChannel(final String channel, 
					       final ViralChannelCallback callback) {
    		Reward.getActiveCampaigns(new Reward.IGetActiveCampaignsCallback() {
    			public final void onComplete(SimpleAPIStatus status, Error error, 
    					List<RewardCampaign> activeCampaigns) {
    				if (status == SimpleAPIStatus.success) {
    					// The game is fetched only after campaigns succeed, so the callback fires
    					// once, with both the campaign code and the game on success.
    					Games.getCurrentGame(new Games.IGetCurrentGameCallback() {
							public final void onComplete(SimpleAPIStatus status, Error error, Game game) {
								if (status == SimpleAPIStatus.success) {
    	                            // automatically using the first campaign
									RewardCampaign campaign = activeCampaigns.get(0);
									// Takes the first campaign in the list. Only its codes are
									// searched, and other active campaigns are not considered.
									List<RewardCampaignCode> campaignCodes = campaign.getCodes();
									RewardCampaignCode campaignCode = null;
									// A linear search keeps the first code whose channel equals
									// the requested one exactly.
									for (int i = 0; i < campaignCodes.size(); i++) {
										if (campaignCodes.get(i).getChannel().equals(channel)) {
											campaignCode = campaignCodes.get(i);
											break;
										}
									}
									// Example: channel "sms" with codes for "email" and "global"
									// finds no match, logs it, and then returns the "global" code.
									if (campaignCode == null) {
										Logger.error("openOSViralChannel", "No campaigncode with channel '" + channel + "' found in campaign: "+ campaign.toJsonStringForTunnel()+". Switching to global..");
										for (int i = 0; i < campaignCodes.size(); i++) {
											if (campaignCodes.get(i).getChannel().equals("global")) {
												campaignCode = campaignCodes.get(i);
												break;
											}
										}
										if (campaignCode == null) {
												Logger.error("openOSViralChannel", "Global not found either");
												// Neither the requested channel nor "global" exists
												// in the campaign, so the caller gets BAD_REQUEST
												// and no campaign data.
												callback.onCampaignCode(SimpleAPIStatus.error, 
														new Error(ErrorMap.BAD_REQUEST), 
														null, null, null);
												return;
										}
									}
    	                            callback.onCampaignCode(SimpleAPIStatus.success, 
    	                            		null,campaign.getUid(), campaignCode, game);
								} else {
		                            // The campaign fetch worked but the game fetch failed. The
		                            // game's error is forwarded.
		                            callback.onCampaignCode(SimpleAPIStatus.error, error, null, null, null);
								}
								
							}
						});

    				} else {
                        // The campaign fetch failed, so the game is never requested.
                        callback.onCampaignCode(SimpleAPIStatus.error, error, null, null, null);
    				}
    				
    			}
    		});
    	}

        /**
         * Shares the marketing copy of the global viral campaign code through
         * the system chooser.
         *
         * @param context
         */
        public static void shareGlobalViral(final Context context) {

			// Without network only a toast is shown. No dialog appears and no request is made.
			if (!Ralnevan.__private.hasNetwork()) {
				RalnevanToast.fromResource(context,
						RalnevanResource.getStringId("ralnevan_no_network_message")).show();
				return;
			} else {
				// The progress dialog stays up during the campaign and game fetches. Cancelling it
				// does not stop those requests.
				final ProgressDialog progress = new ProgressDialog(context);
				// A mutable holder so that the cancel listener can set a flag which the later
				// result callback reads.
				final Holder<Boolean> cancelled = new Holder<Boolean>(false);
				progress.setMessage(context.getString(RalnevanResource.getStringId("ralnevan_please_wait")));
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled.value = true;
					}
				});
				progress.show();
				
				// Asks for the "global" channel directly, so the fallback search in
				// openOSViralChannel looks for the same channel again.
				openOSViralChannel("global", new ViralChannelCallback() {
					public final void onCampaignCode(SimpleAPIStatus status, Error error, 
							String campaignUid, RewardCampaignCode campaignCode, 
							Game game) {
						// The dialog is dismissed on every result, including errors, and only if
						// it is still showing after a possible cancel.
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						// A cancelled dialog suppresses the share even when the fetch succeeded. A
						// successful but cancelled result does nothing further.
						if (status == SimpleAPIStatus.success && !cancelled.value) {
							String copy = campaignCode.getMarketingCopy();
							String gameName = game.getName();

					        // A plain-text send intent with the game name as subject and the
					        // code's marketing copy as body.
					        Intent sendIntent = new Intent(Intent.ACTION_SEND);
					        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					        sendIntent.setType("text/plain");
							sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, gameName);

							sendIntent.putExtra(Intent.EXTRA_TEXT, copy);

							String sendBundleTitle = context.getString(RalnevanResource.getStringId("ralnevan_osviral_title"));
							// The chooser title comes from a string resource, with the
							// __gamename__ placeholder replaced by the game's name.
							sendBundleTitle = sendBundleTitle.replace("__gamename__", 
									gameName);

					        try {
								// The share event is reported before the chooser opens. A
								// reporting failure is only logged and does not prevent the share.
								Ralnevan.__private.getSessionReporter().report(
                                        new ShareEvent("other", campaignUid, campaignCode.getCode()));
                            } catch (IEventReporter.EventReportException e) {
                                Logger.warn("Service","Error sending event",e);
                            }
							// The chooser lets the user pick the sharing app. It is started from
							// the context that was passed in.
							context.startActivity(Intent.createChooser(sendIntent, sendBundleTitle));

						} else if (status == SimpleAPIStatus.error) {
							// Errors are only logged. The user sees no message beyond the
							// dismissed progress dialog.
							Logger.warn("Service", "openOSViralChannel encountered error: ", error);
						}
					}
				});
			}
		}
        
        public static void showMessage(String message) {
        	// Shows the toast with the SDK's stored context rather than an activity, so no
        	// activity is needed.
        	RalnevanToast.fromText(Ralnevan.__private.getContext(), message).show();
        }
    }

    @PublicAPI
    public static interface IGetCurrentBalanceDetailsCallback {

        /**
         *
         * @param status
         * @param error
         * @param balance
         * @param currency
         * @param amount
         * @param price
         */
        public void onComplete(SimpleAPIStatus status, Error error,
                int balance, String currency, String amount, String price);
    };

    /**
     * Obtains the current balance details of the user.
     *
     * @param price
     *            Passed on to the balance request.
     * @param callback
     *            The callback to invoke on completion.
     *
     */
    public static void getCurrentBalanceDetails(int price,
            final IGetCurrentBalanceDetailsCallback callback) {
        // Relays the balance result field by field without changing any values.
        Balance.getCurrentBalanceDetails(price, new Balance.IGetCurrentBalanceDetailsCallback() {
            public final void onComplete(SimpleAPIStatus status, Error error,
                    int balance, String currency, String amount, String price) {
                callback.onComplete(status, error, balance, currency, amount, price);
            }
        });
    }

    @PublicAPI
    public static interface IGetBalanceButtonCallback {
        public void onComplete(SimpleAPIStatus status, Error error,
                BalanceButton balanceButton);
    };
    

    
    /**
     * Obtains a balance button that shows the current balance of the user.
     *
     * @param activity
     * @param width
     * @param height
     * @param onComplete
     *            Called with the balance button, or with the error.
     */
    public static void getBalanceButton(Activity activity, int width, int height,
            final IGetBalanceButtonCallback onComplete) {

        // The handler overload reports failure through onError and returns null, so this callback
        // receives exactly one error result in that case.
        BalanceButton ret = getBalanceButton(activity, width, height, new IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler(){

        	@Override
        	public void onError(Error error) {
            	onComplete.onComplete(SimpleAPIStatus.error, error, null);
        	}
        	
        });
        
        // Success is reported only when a button was returned. The null case was already reported
        // as an error by the handler.
        if (ret != null) {
        	onComplete.onComplete(SimpleAPIStatus.success, null, ret);
        }
    }

    /**
     * Obtains a balance button that shows the current balance of the user.
     *
     * @param activity
     * @param width
     * @param height
     * @param responseHandler
     * @return balanceButton, the native balance view, or null on error
     */
    public static BalanceButton getBalanceButton(Activity activity, int width, int height,
    			IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler responseHandler) {
        // Initialization is the only check, with no network check and no UI lock, because this
        // only builds a view.
        if (!Service.__private.isInitialized()) {
            Logger.error("Service", "Ralnevan object is not initialized.");
            responseHandler.onError(new Error(
                    ErrorMap.COMMON_APIINVALID_SESSION));
            return null;
        }

        // Each call creates a new sized view and does not attach it to any layout. Placing it is
        // left to the caller, unlike showBalanceButton.
        BalanceButtonView balanceButton = new BalanceButtonView(activity);
        balanceButton.initialize(width, height);
        return balanceButton;
    }     

    @PublicAPI
    public static interface IShowCommunityUICallback {
        public void onComplete(DismissableAPIStatus status, Error error);
    };

    /**
     * Opens the community UI: the profile of the current user, showing its
     * games list.
     *
     * @param activity
     *            The activity that will bring up the UI.
     * @param responseHandler
     *            The callback to invoke when the UI is dismissed or fails.
     */
    public static void showCommunityUI(Activity activity,  final IShowCommunityUICallback responseHandler) {
    	if (!Service.__private.hasValidSession()) { // the community UI is the signed-in user's profile
            Logger.error("Service", "Ralnevan object is not initialized.");
            responseHandler.onComplete(
            		DismissableAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIINVALID_SESSION));
        } else if (!Ralnevan.__private.hasNetwork()) {
        	responseHandler.onComplete(
        			DismissableAPIStatus.error,
	                  new Error(ErrorMap.NETWORK_UNAVAILABLE));
        } else if (uiActivityLock.compareAndSetValue(false, true)) {
        	// Same lock-releasing wrapper as openUserProfile, mapping the profile handler's
        	// outcomes onto DismissableAPIStatus.
        	IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler showCommunityUIHandler = new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler(){
        	
        		@Override
        		public void onDismiss() {
                    uiActivityLock.setValue(false);
        			responseHandler.onComplete(DismissableAPIStatus.dismiss, null);
        		}

        		@Override
        		public void onError(Error error) {
                    uiActivityLock.setValue(false);
        			responseHandler.onComplete(DismissableAPIStatus.error, error);
        		}
        		
        	};
    	    // Always opens the signed-in user's own profile, built locally from the session user,
    	    // and passes "GamesList" to UserProfileUI.open.
    	    UserProfileUI.open(activity, MBUParcelableUser.fromJson(Ralnevan.__private.getSession().getUser().toJson()), true, "GamesList", showCommunityUIHandler);
    	} else {
            responseHandler.onComplete(DismissableAPIStatus.error, 
            		new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
        }
    }
}
