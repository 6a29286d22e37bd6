package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.Collection;
import java.util.List;

/**
 * Holder of the response handler interfaces of the social calls and screens.
 */
@PublicAPI
public interface IRalnevanHttpResponseHandler {

    /**
     * The result of a login: the signed-in user, a cancel or an error.
     */
    @PublicAPI
    public interface OnLoginResponseHandler {
        void onError(Error error);

        void onComplete(User user);

        void onCancel();
    }

    /**
     * The end of a dialog: dismissed or failed.
     */
    @PublicAPI
    public interface OnDialogResponseHandler {
        void onDismiss();

        void onError(Error error);
    }

    /**
     * The end of a user profile screen: failed or dismissed.
     */
    @PublicAPI
    public interface OnOpenUserProfileResponseHandler {
        void onError(Error error);

        void onDismiss();
    }

    /**
     * The result of a user fetch.
     */
    @PublicAPI
    public interface OnGetUserResponseHandler {
        void onComplete(User user);

        void onError(Error error);
    }

    /**
     * Failures of the balance button.
     */
    @PublicAPI
    public interface OnShowBalanceButtonResponseHandler {
        void onError(Error error);
    }

    /**
     * The friend picker's results: the ids of the invited and of the picked friends, a dismiss or
     * an error.
     */
    @PublicAPI
    public interface OnFriendPickerResponseHandler {
        void onInviteSent(List<String> invitedFriendIds);

        void onPicked(List<String> pickedFriendIds);

        void onDismiss();

        void onError(Error error);
    }

    /**
     * (use for private use only)
     */
    @PrivateAPI
    public static class __private {

        /**
         * The result of a gamer name check: free, taken (with free names to suggest) or an error.
         */
        @PrivateAPI
        public interface OnValidateGamerTagResponseHandler {
            void onSuccess();

            void onNameTaken(Collection<String> suggestions);

            void onError(Error error);
        }

        /**
         * The result of an email check: free, or an error (taken or not valid).
         */
        @PrivateAPI
        public interface OnValidateEmailResponseHandler {
            void onSuccess();

            void onError(Error error);
        }
    }
}
