/*
 * Handles the result of a login request. A successful reply with a user is saved through saveUser,
 * the loyalty view and user level are refreshed, and the login closes. Any other reply or failure
 * dismisses the progress dialog and shows an alert with the server's message or a generic
 * login-failed text. These alerts are shown directly, since the client's handler already delivers
 * these callbacks on the main thread.
 */
package com.quavaren.registration;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.jacobsmedia.view.AlertDialogFragment;
import com.sagacom.lazer1033.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VerifyCredentialsCallback implements Callback<AptivadaService.UserResponse> {
    private final AptivadaClient client;

    public VerifyCredentialsCallback(final AptivadaClient client) {
        this.client = client;
    }
    @Override
    public void onResponse(@NonNull final Call<AptivadaService.UserResponse> call, @NonNull final Response<AptivadaService.UserResponse> response) {
        // Cleared first so that endSession does not later cancel a call that has already answered.
        client.userCall = null;

        okhttp3.Response raw = response.raw();
        if (raw.isSuccessful()) {
            AptivadaService.UserResponse userResponse = response.body();
            if (userResponse != null && userResponse.isSuccess() && userResponse.getUser() != null) {
                String id = userResponse.getUser().getId();
                String email = userResponse.getUser().getEmail();
                String accessToken = userResponse.getAccessToken();

                // Must come before updateCurrentUserView and onUserLevelChanged, which read the
                // new email and token. The id falls back to the token's id when the reply lacks
                // one.
                client.saveUser(id, email, accessToken);

                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }

                client.updateCurrentUserView();
                client.onUserLevelChanged();
                client.closeLogin();

            } else if (userResponse != null && userResponse.getMessage() != null) {
                // A rejection that carries a message shows that text alone, with no title.
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(null, userResponse.getMessage(), false);
                FragmentManager fm = client.activity.getSupportFragmentManager();
                dialogFragment.show(fm, "alert");
            } else {
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false);
                FragmentManager fm = client.activity.getSupportFragmentManager();
                dialogFragment.show(fm, "alert");
            }
        } else {
            Log.w(AptivadaClient.TAG, "Verify Credentials Failed: " + raw.code() + " " + raw.message());
            if (client.loading.isAdded()) {
                client.loading.dismissAllowingStateLoss();
            }
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false);
            FragmentManager fm = client.activity.getSupportFragmentManager();
            dialogFragment.show(fm, "alert");
        }
    }
    @Override
    public void onFailure(@NonNull final Call<AptivadaService.UserResponse> call, @NonNull final Throwable t) {
        // Cancellation comes from endSession, which has already cleared userCall, so nothing is
        // shown.
        if (!call.isCanceled()) {
            client.userCall = null;
            Log.w(AptivadaClient.TAG, "Verify Credentials Failed", t);
            if (client.loading.isAdded()) {
                client.loading.dismissAllowingStateLoss();
            }
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false);
            FragmentManager fm = client.activity.getSupportFragmentManager();
            dialogFragment.show(fm, "alert");
        }
    }
}
