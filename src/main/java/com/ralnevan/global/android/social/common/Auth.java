package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonAuth;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.DeviceUtils;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Token authorization and guest user upgrade API.
 *
 */
@PublicAPI
public final class Auth extends CommonAPIBase
{
	/**
	 * The callback interface for authorizeToken.
	 */
	@PublicAPI
	public interface IAuthorizeTokenCallback
	{
		/**
		 * The callback method for authorizeToken.
		 * @param aStatus API return status success or error.
		 * @param aError Error object containing the info if failure.
		 * @param someJsonData reserved.
		 */
		public void onComplete(final SimpleAPIStatus aStatus, final Error aError, final String someJsonData);
	}

	/**
	 * The callback interface for upgradeGuestUser method.
	 */
	@PublicAPI
	public interface IUpgradeGuestUserCallback
	{
		/**
		 * The callback method for upgradeGuestUser.
		 * @param aStatus API return status success or error.
		 * @param aError Error object containing the info if failure.
		 */
		public void onComplete(final SimpleAPIStatus aStatus, final Error aError);
	}

    /**
     * (use for private use only)
     * 
     * Helpers for guest credentials and device associated users.
     */
    @PrivateAPI
    public static class __private extends CommonAPIBase.__private
    {
        /**
         * (use for private use only)
         * 
         * A callback interface for getNumberOfDeviceAssociatedUsers.
         */
        @PrivateAPI
        public interface IGetNumberOfDeviceAssociatedUsersCallback
        {
            /**
             * The callback method for getNumberOfDeviceAssociatedUsers.
             * @param aStatus API return status.
             * @param aError Error information.
             * @param someUserCountInfo the user count information
             */
            public void onUserCount(final SimpleAPIStatus aStatus, final Error aError, final JSONObject someUserCountInfo);
        }
        
        /**
         * (use for private use only)
         * 
         * The callback interface for deleteGuestCredentials.
         */
        @PrivateAPI
        public static interface IDeleteGuestCredentialsCallback extends CommonAuth.IDeleteGuestCredentialsCallback
        {
            /* intentionally empty */
        }
        
        /**
         * (use for private use only)
         * 
         * A help method for delete guest credentials.
         * 
         * @param aCallback IDeleteGuestCredentialsCallback callback that will notify user with the result
         */
        public static void deleteGuestCredentials(final IDeleteGuestCredentialsCallback aCallback){
            // The callback interface extends the common one, so it is passed straight through
            // without a wrapper.
            CommonAuth.deleteGuestCredentials(aCallback);
        }
        
        /**
         * (use for private use only)
         * 
         * A help method for getting the number of user accounts for current device
         * 
         * @param aCallback callback receiving the user count or an Error
         */
        public static void getNumberOfDeviceAssociatedUsers(final IGetNumberOfDeviceAssociatedUsersCallback aCallback) {
            // The count is looked up by device id, not by session user, so no session check is
            // made here.
            CommonAuth.getNumberOfDeviceAssociatedUsers(
                DeviceUtils.getDeviceId(Ralnevan.__private.getContext()), 
                Ralnevan.__private.getSessionConfig().getEnvironment(),
                Ralnevan.getInstance().getAppKey(),             
                new CommonAuth.IGetNumberOfDeviceAssociatedUsersCallback() {
    
                    @Override
                    public void onComplete(final SimpleAPIStatus aSuccess,
                                  final Error aError,
                                  final JSONObject someExtraData)
                    {
                        aCallback.onUserCount(aSuccess, aError, someExtraData);                        
                    }              
                }
            );
            
        }
    }  // end (use for private use only)
    
    /**
     * The callback interface for getFacebookUserDetailStatus.
     * See RalnevanFacebookGuestUserStatus for possible status values.
     */
    @PublicAPI
    public static interface IGetFacebookUserDetailStatusCallback
    {
        /**
         * The callback method for getting Facebook user detail status.
         * @param aStatus RalnevanFaceBookGuestUserStatus
         * @param aError Errors getting status.
         * @param someJsonData user data pulled from the device
         */
        public void onComplete(final Ralnevan.__private.RalnevanFacebookGuestUserStatus aStatus, final Error aError, final JSONObject someJsonData);
    }

    /**
     * The callback interface for getFacebookUserDetails method.
     */
    @PublicAPI
    public static interface IGetFacebookUserDetailsCallback
    {
        /**
         * The callback method for getFacebookUserDetails.
         * @param aStatus API return status success or error.
         * @param aError Error from getting details from Facebook.
         * @param someJsonData user data pulled from the device
         */
        public void onComplete(final SimpleAPIStatus aStatus, final Error aError, final JSONObject someJsonData);
    }
    
    /**
     * The callback interface for upgradeGuestUserWithFacebook method.
     */
    @PublicAPI
    public static interface IUpgradeGuestUserWithFacebookCallback
    {
        /**
         * The callback method for upgradeGuestUserWithFacebook.
         * @param aStatus API return status success or error.
         * @param aError Error object containing the info if failure.
         */
        public void onComplete(final SimpleAPIStatus aStatus, final Error aError);
    }
    
    /**
     * The callback interface for executeUserUpgrade method.
     */
    @PublicAPI
    public static interface IExecuteUserUpgradeCallback
     {
         /**
          * The callback method for executeUserUpgrade.
          * @param aStatus API return status success, cancel or error.
          * @param aError Error object containing the info if failure.
          */
         public void onComplete(final CancelableAPIStatus aStatus, final Error aError);
     }
    
    /**
     * Calling this method after the Ralnevan intialization is complete to
     * ensure that the token supplied is a valid Access Token for the user.
     * 
     * @param anAccessToken Access Token received from OAuth to access
     *            protected resources for the user.
     * @param aCallback callback function.
     */
    public static void authorizeToken(final String anAccessToken, final IAuthorizeTokenCallback aCallback)
    {
        // The session is checked before any request. On failure the callback runs at once, and the
        // error is also logged.
        if (!__private.hasValidSession())
        {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("Auth", "Invalid session", error);
            aCallback.onComplete(SimpleAPIStatus.error, error, null);
        }
        else
        {
            try
            {
                // The token is forwarded as given; validation happens in the common layer, and an
                // invalid argument lands in the catch below.
                CommonAuth.authorizeToken(anAccessToken, 
                    Ralnevan.__private.createDefaultRequest(),
                    Ralnevan.__private.getSessionConfig().getEnvironment(),
                    Ralnevan.getInstance().getAppKey(), 
                    new CommonAuth.IAuthorizeTokenCallback() {
                        
                        @Override
                        public void onComplete(final SimpleAPIStatus aStatus,
                                      final Error aError,
                                      final String someJsonData)
                        {
                            aCallback.onComplete(aStatus, aError, someJsonData);
                        }
                    }
                );
            }
            catch (InvalidParameterException e)
            {
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error("Auth", error.getDescription(), error);
                aCallback.onComplete(SimpleAPIStatus.error, error, null);
            }
        }
    }
    
    /**
     * Calling this will upgrade a guest user such that they will now have a normal account and be able to log in using it.
     * 
     * @param aGamerTag the new nickname
     * @param aPassword the new password
     * @param anEmail the new email address
     * @param anOptIn opt into Ralnevan information communications (non-zero for yes, 0 for no)
     * @param aCallback callback function.
     */
    public static void upgradeGuestUser(final String aGamerTag, final String aPassword, final String anEmail, 
                                               final int anOptIn, final IUpgradeGuestUserCallback aCallback)
    {
    	// The current user must be an MBUUser for this cast. A null current user gets MISSING_DATA
    	// and no request is made.
    	final MBUUser user = (MBUUser)(Ralnevan.__private.getSession().getUser());
    	if (user != null)
		{
    		// Only a grade 1 user is upgraded. Any other grade gets INVALID_DATA without a
    		// request. A successful upgrade sets the grade to 2, so repeating the call fails here.
    		if (user.getGrade() == 1)
    		{    			
    		    try {
    		        RequestParams parameters = new RequestParams();
                    parameters.put("gamertag", aGamerTag);
                    // The int is sent as its decimal text, so 1 is sent as "1" and 5 as "5".
                    // Locally, any non-zero value is stored as opted in.
                    parameters.put("opt_in", "" + anOptIn);
                    parameters.put("password", aPassword);
                    // The single password argument also fills the confirmation field, so the two
                    // always match.
                    parameters.put("password_confirmation", aPassword);
                    
                    // add email if it's present and not null
                    if (anEmail != null && anEmail.length() > 0)
                    {
                        // A null or empty email is not sent. The local user still gets the value
                        // as given once the upgrade succeeds.
                        parameters.put("email", anEmail);
                    }
    		        
                    final Connection connection =
                        Ralnevan.__private.createDefaultRequest().createConnection(1);
                    connection.setUrl(UrlBuilder.usersUrl(
                        Ralnevan.__private.getSessionConfig().getEnvironment(),
                        Ralnevan.getInstance().getAppKey()));
                    
                    HttpRequest req = new HttpRequest();
                    req.setMethod("PUT");
                    // The user id is appended to the users URL, so id 123 gives the path "/123".
                    req.setPath("/" + user.getId());
                    req.setBody(parameters);
                    connection.send(req, new RalnevanJsonHttpResponseHandler() {
    
                        @Override
                        public void onSuccess(JSONObject aJSONObject)
                        {
                            // This runs only when the server answers with an object. Guest
                            // credentials are cleared and the local user updated after the server
                            // accepts, so a failed upgrade leaves both untouched.
                            Logger.debug("RalnevanJsonHttpResponseHandler", 
                                    "UpgradeGuestUser Success: " + aJSONObject.toString());
                            // delete credentials
                            CommonAuth.clearGuestCredentials(Ralnevan.__private.getContext());
                            Logger.debug("RalnevanJsonHttpResponseHandler", 
                                    "Deleted guest credentials.");
                            user.setGamertag(aGamerTag);
                            // The gamertag also becomes the nickname.
                            user.setNickname(aGamerTag);
                            user.setEmail(anEmail);
                            user.setOptIn(anOptIn == 0 ? false : true);
                            user.setPassword(aPassword);
                            // Grade 2 is set last, after the other fields, and just before the
                            // caller is told of success.
                            user.setGrade(2);
                            aCallback.onComplete(SimpleAPIStatus.success, null);
                        }
    
                        @Override
                        public void onError(Error aError, JSONObject aJSONObject)
                        {
                            aCallback.onComplete(SimpleAPIStatus.error, aError);
                        }
    
                        @Override
                        public void onSuccess(JSONArray aJSONArray)
                        {
                            // An array response counts as an error. Credentials and the local user
                            // are not changed.
                            aCallback.onComplete(SimpleAPIStatus.error,
                                                new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                        }
                        
                        @Override
                        public void onFailure(final Throwable aErr, final String aStr) {
                            // Every transport failure is reported as NETWORK_UNAVAILABLE, whatever
                            // the cause.
                            aCallback.onComplete(SimpleAPIStatus.error,
                                new Error(ErrorMap.NETWORK_UNAVAILABLE));
                        }
    
                    });
    		    } catch (InvalidCredentialsConfigurationException e) {
    		       // No request was sent, and the callback runs before this method returns.
    		       aCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
    		    }
    		}			
    		else
    		{
    			// The user exists but does not have grade 1.
    			aCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
    		}
		}
		else
		{
			aCallback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
		}
    }
    
    /**
     * Check guest user's fields for upgrading to registered user with Facebook.
     * 
     * @param aCallback callback function.
     */
    public static void getFacebookUserDetailStatus(final IGetFacebookUserDetailStatusCallback aCallback)
    {
        // All work, including the status check, is done by the Facebook session singleton.
        FacebookSessionSingleton.getInstance().getUserDetailStatus(aCallback);
    }
    
    /**
     * Get a guest user's fields for upgrading to registered user with Facebook.
     * 
     * @param aCallback callback function.
     */
    public static void getFacebookUserDetails(final IGetFacebookUserDetailsCallback aCallback)
    {
        // All work, including fetching the details, is done by the Facebook session singleton.
        FacebookSessionSingleton.getInstance().getUserDetails(aCallback);
    }
    
    /**
     * Upgrade a guest user to a registered user with Facebook.
     * 
     * @param aNickname the nickname of the user
     * @param anEmail the email of the user
     * @param aFacebookUserId the Facebook user ID of the user
     * @param aFirstName the first name of the user
     * @param aLastName the last name of the user
     * @param aBirthday the birthday of the user
     * @param isOptedIn if the user has opted in to receive emails
     * @param aCallback callback function.
     */
    public static void upgradeGuestUserWithFacebook(final String aNickname, final String anEmail, 
                                      final String aFacebookUserId, final String aFirstName, final String aLastName, 
                                      final String aBirthday, final boolean isOptedIn, 
                                      final IUpgradeGuestUserWithFacebookCallback aCallback)
    {
        // The boolean is converted to the same 1/0 form used by upgradeGuestUser's anOptIn.
        FacebookSessionSingleton.getInstance().upgradeGuestUser(aNickname, anEmail, aFacebookUserId, aFirstName, aLastName, aBirthday, (isOptedIn ? 1 : 0), aCallback);
    }
    
    /**
     * Execute Upgrade dialog. Same as Ralnevan.__private.openUpgradeDialog
     * @param activity main caller activity
     * @param callback callback function.
     */
    public static void executeUserUpgrade(Activity activity, final IExecuteUserUpgradeCallback callback)
    {
        // The three login outcomes map one to one onto CancelableAPIStatus. The returned user data
        // is not passed on.
        Ralnevan.__private.openUpgradeDialog(activity, new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
            @Override
            public void onError(final Error aError)
            {
                callback.onComplete(CancelableAPIStatus.error, aError);
            }

            @Override
            public void onComplete(User aUserData)
            {
                callback.onComplete(CancelableAPIStatus.success, null);
            }

            @Override
            public void onCancel()
            {
                callback.onComplete(CancelableAPIStatus.cancel, null);
            }
        });
        
    }
}
