/*
 * Handles a login result like the plain credentials callback, plus one step: after a successful
 * login it sends the configured registration attribute to the user-update endpoint. That update is
 * fire-and-forget. It is not kept in userCall, so endSession does not cancel it, its outcome is
 * only logged, and the login closes without waiting for it. Failure paths dismiss the progress
 * dialog and show the server's message or the generic login-failed alert.
 */
package com.quavaren.registration;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.jacobsmedia.view.AlertDialogFragment;
import com.sagacom.lazer1033.R;

import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VerifyCredentialsWithAttributesCallback implements Callback<AptivadaService.UserResponse> {
    private final AptivadaClient client;

    public VerifyCredentialsWithAttributesCallback(final AptivadaClient client) {
        this.client = client;
    }
    @Override
    public void onResponse(@NonNull final Call<AptivadaService.UserResponse> call, @NonNull final Response<AptivadaService.UserResponse> response) {
        // Cleared at once so endSession does not cancel a call that has already answered.
        client.userCall = null;

        okhttp3.Response raw = response.raw();
        if (raw.isSuccessful()) {
            AptivadaService.UserResponse userResponse = response.body();
            if (userResponse != null && userResponse.isSuccess() && userResponse.getUser() != null) {
                String id = userResponse.getUser().getId();
                String email = userResponse.getUser().getEmail();
                String accessToken = userResponse.getAccessToken();

                // Sets client.accessToken from this reply, so the check below tests the token just
                // received; a null token skips the update.
                client.saveUser(id, email, accessToken);

                // Key and value must both be non-empty, or no attribute is sent.
                if (client.accessToken != null
                        && client.regAttributeKey != null && !client.regAttributeKey.isEmpty()
                        && client.regAttributeValue != null && !client.regAttributeValue.isEmpty()) {
                    // The request type's helper turns the token into the authorization header
                    // value.
                    String updateAccessToken = AptivadaService.UpdateUserRequest.authorizationHeader(client.accessToken);
                    // One-entry map: for example, key "source" and value "app" send {source=app}
                    // along with the account id.
                    AptivadaService.UpdateUserRequest updateUserBody = new AptivadaService.UpdateUserRequest(client.accountId, Collections.singletonMap(client.regAttributeKey, client.regAttributeValue));

                    Call<AptivadaService.UpdateUserResponse> updateUserResponseCall = client.service.updateUser(client.apiKey, updateAccessToken, updateUserBody);
                    updateUserResponseCall.enqueue(new Callback<AptivadaService.UpdateUserResponse>() {
                        @Override
                        public void onResponse(@NonNull final Call<AptivadaService.UpdateUserResponse> call, @NonNull final Response<AptivadaService.UpdateUserResponse> response) {
                            okhttp3.Response raw = response.raw();
                            // No outcome changes client state or shows UI; a failed update leaves
                            // the user logged in.
                            if (raw.isSuccessful()) {
                                AptivadaService.UpdateUserResponse updateUserResponse = response.body();
                                if (updateUserResponse != null) {
                                    Log.d(AptivadaClient.TAG, "setUserAttributes: " + (updateUserResponse.isSuccess() ? "success" : "failed - " + updateUserResponse.getMessage()));
                                } else {
                                    Log.d(AptivadaClient.TAG, "setUserAttributes: null response");
                                }
                            } else {
                                Log.d(AptivadaClient.TAG, "setUserAttributes: failed - " + raw.code() + " " + raw.message());
                            }
                        }
                        @Override
                        public void onFailure(@NonNull final Call<AptivadaService.UpdateUserResponse> call, @NonNull final Throwable t) {
                            if (!call.isCanceled()) {
                                Log.d(AptivadaClient.TAG, "setUserAttributes: failed", t);
                            }
                        }
                    });
                }

                // Runs right after the update is enqueued, without waiting for its reply.
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }

                client.updateCurrentUserView();
                client.onUserLevelChanged();
                client.closeLogin();

            } else if (userResponse != null && userResponse.getMessage() != null) {
                if (client.loading.isAdded()) {
                    client.loading.dismissAllowingStateLoss();
                }
                // The server's message is shown alone, with a null title.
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
        // A cancelled call came from endSession, which already cleared userCall, so no alert is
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
