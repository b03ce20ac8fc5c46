/*
 * Handles the email entered in the reset-password text dialog. It checks the address, shows the
 * shared progress dialog, sends a reset request through the client's service and reports the
 * result in an alert. The pending call is kept in client.resetPasswordCall, so a newer request or
 * endSession can cancel it. Result alerts go through ShowDialogFragmentRunnable, which also
 * dismisses the progress dialog.
 */
package com.quavaren.registration;

import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.TextDialogFragment;
import com.sagacom.lazer1033.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ResetPasswordDialogListener implements TextDialogFragment.TextDialogFragmentListener {

    private final AptivadaClient client;
    private final EditText emailField;

    public ResetPasswordDialogListener(final AptivadaClient client, final EditText emailField) {
        this.client = client;
        this.emailField = emailField;
    }

    @Override
    public void onTextDialogComplete(final String email) {
        // An address that fails Android's email pattern only shows an alert. No request is sent
        // and no progress dialog is shown.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, R.string.triton_login_invalid_email, false);
            FragmentManager fm = client.activity.getSupportFragmentManager();
            dialogFragment.show(fm, "alert");
        } else {
            // Copies the accepted address back into the login form's email field.
            emailField.setText(email);
            // The isAdded check keeps the same dialog fragment from being added twice when a reset
            // is repeated while one is still running.
            if (!client.loading.isAdded()) {
                FragmentManager fm = client.activity.getSupportFragmentManager();
                client.loading.show(fm, "aptivada loading");
            }

            // Only one reset runs at a time; the earlier call is cancelled before its field is
            // overwritten.
            if (client.resetPasswordCall != null) {
                client.resetPasswordCall.cancel();
            }
            AptivadaService.ResetPasswordRequest request = new AptivadaService.ResetPasswordRequest(email, client.accountId);
            client.resetPasswordCall = client.service.resetPassword(client.apiKey, request);
            client.resetPasswordCall.enqueue(new Callback<AptivadaService.ResetPasswordResponse>() {
                @Override
                public void onResponse(@NonNull final Call<AptivadaService.ResetPasswordResponse> call, @NonNull final Response<AptivadaService.ResetPasswordResponse> response) {
                    client.resetPasswordCall = null;
                    okhttp3.Response raw = response.raw();
                    // A 2xx reply with a successful body shows the sent message. Otherwise the
                    // server's message is shown, or a generic failure when the body or its message
                    // is missing.
                    if (raw.isSuccessful()) {
                        AptivadaService.ResetPasswordResponse resetPasswordResponse = response.body();
                        if (resetPasswordResponse != null && resetPasswordResponse.isSuccess()) {
                            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false);
                            client.handler.post(client.new ShowDialogFragmentRunnable(dialogFragment));
                        } else if(resetPasswordResponse != null && resetPasswordResponse.getMessage() != null) {
                            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(client.activity.getString(R.string.triton_recover_not_sent), resetPasswordResponse.getMessage(), false);
                            client.handler.post(client.new ShowDialogFragmentRunnable(dialogFragment));
                        } else {
                            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(R.string.triton_recover_not_sent, R.string.triton_recover_failed, false);
                            client.handler.post(client.new ShowDialogFragmentRunnable(dialogFragment));
                        }
                    } else {
                        Log.w(AptivadaClient.TAG, "Reset Password Failed: " + raw.code() + " " + raw.message());
                        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(R.string.triton_recover_not_sent, R.string.triton_recover_failed, false);
                        client.handler.post(client.new ShowDialogFragmentRunnable(dialogFragment));
                    }
                }
                @Override
                public void onFailure(@NonNull final Call<AptivadaService.ResetPasswordResponse> call, @NonNull final Throwable t) {
                    // A cancelled call was replaced by a newer request or ended by endSession.
                    // Skipping it leaves resetPasswordCall, which may already hold the newer call,
                    // and shows no alert.
                    if (!call.isCanceled()) {
                        client.resetPasswordCall = null;
                        Log.w(AptivadaClient.TAG, "Reset Password Failed", t);
                        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(R.string.triton_recover_not_sent, R.string.triton_recover_failed, false);
                        client.handler.post(client.new ShowDialogFragmentRunnable(dialogFragment));
                    }
                }
            });
        }
    }
}
