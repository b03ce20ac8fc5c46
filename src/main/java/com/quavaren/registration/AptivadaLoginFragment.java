/*
 * Drives the sign-in flipper. onCreateView shows the page named by the START_WITH argument,
 * colours every view from the feature, and wires the buttons that switch pages, postpone sign-in,
 * start a password reset or log in. All state and services live on the shared AptivadaClient,
 * which comes from the host when it was not set beforehand. login shows the client's loading
 * dialog and starts a Retrofit login whose callback depends on whether a registration attribute is
 * configured.
 */
package com.quavaren.registration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jacobsmedia.view.TextDialogFragment;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.sagacom.lazer1033.R;

import retrofit2.Callback;

/**
 * The Aptivada sign-in screen, a flipper of three pages: 0 the welcome prompt, 1 the login form
 * and 2 the reason to sign in (back returns to the form).
 */
public class AptivadaLoginFragment extends Fragment {
    /**
     * Holds the flipper page index to show first; a missing key reads as 0, the welcome page.
     */
    public static final String START_WITH = "com.quavaren.registration.START_WITH";

    public AptivadaClient aptivadaClient;
    public ViewFlipper view;
    public int initialFlip;
    private EditText email;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Left alone when the creator already set the client, as the account page does; otherwise
        // the host's registration client is cast to AptivadaClient.
        if (aptivadaClient == null && context instanceof FeatureSupportInterface) {
            aptivadaClient = (AptivadaClient) ((FeatureSupportInterface) context).getRegistrationClient();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initialFlip = requireArguments().getInt(START_WITH);
        view = (ViewFlipper) inflater.inflate(R.layout.fragment_aptivada_login, container, false);
        view.setDisplayedChild(initialFlip);
        // Walks the whole flipper, so all three pages are coloured at once.
        applyColors(aptivadaClient.feature.getColors(), view);
        email = view.findViewById(R.id.edit_aptivada_email);
        EditText password = view.findViewById(R.id.edit_aptivada_password);
        ((TextView) view.findViewById(R.id.text_aptivada_reason)).setText(aptivadaClient.feature._reasonText);
        // With no reason text, page 2 has nothing to show, so its button is hidden.
        view.findViewById(R.id.button_aptivada_why).setVisibility(aptivadaClient.feature._reasonText == null ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.button_aptivada_welcome_login).setOnClickListener(v -> view.setDisplayedChild(1));
        view.findViewById(R.id.button_aptivada_why).setOnClickListener(v -> view.setDisplayedChild(2));
        view.findViewById(R.id.button_aptivada_welcome_later).setOnClickListener(v -> {
            // The reminder time startSession compares with its cutoff before prompting again.
            aptivadaClient.sharedPreferences.edit().putLong("re", System.currentTimeMillis()).apply();
            aptivadaClient.closeLogin();
        });
        view.findViewById(R.id.button_aptivada_forgot).setOnClickListener(v -> {
            // The email field's current text pre-fills the reset dialog.
            TextDialogFragment dialog = TextDialogFragment.newInstance(R.string.aptivada_reset_title, R.string.aptivada_email, email.getText().toString());
            dialog._listener = new ResetPasswordDialogListener(aptivadaClient, email);
            dialog.show(getParentFragmentManager(), "reset password");
        });
        // The fields are read at tap time, not when the view is built.
        view.findViewById(R.id.button_aptivada_login).setOnClickListener(v -> login(email.getText().toString(), password.getText().toString()));
        return view;
    }

    private void login(String emailText, String passwordText) {
        AptivadaClient client = aptivadaClient;
        // Checking isAdded avoids showing the same dialog fragment twice when login is tapped
        // again before the last request ends.
        if (!client.loading.isAdded()) {
            client.loading.show(client.activity.getSupportFragmentManager(), "aptivada loading");
        }
        // Cancelling the previous call keeps at most one login request pending, held in userCall.
        if (client.userCall != null) {
            client.userCall.cancel();
        }
        // Key and value must both be non-null and non-empty; e.g. a key with an empty value uses
        // the plain VerifyCredentialsCallback.
        boolean setsAttribute = client.regAttributeKey != null && !client.regAttributeKey.isEmpty()
                && client.regAttributeValue != null && !client.regAttributeValue.isEmpty();
        Callback<AptivadaService.UserResponse> callback = setsAttribute
                ? new VerifyCredentialsWithAttributesCallback(client) : new VerifyCredentialsCallback(client);
        client.userCall = client.service.login(client.apiKey, new AptivadaService.LoginRequest(emailText, passwordText, client.accountId));
        client.userCall.enqueue(callback);
    }

    /** Feature colours for a page: background, text in the foreground colour, coloured buttons. */
    static void applyColors(FeatureColors colors, View root) {
        root.setBackgroundColor(colors.getBackground());
        applyTextColors(colors, root);
    }

    private static void applyTextColors(FeatureColors colors, View v) {
        // Button is tested before TextView because Button is a TextView subclass; an EditText is
        // also a TextView and so gets the foreground colour.
        if (v instanceof Button) {
            ((Button) v).setTextColor(colors.getButtonText());
            v.setBackground(colors.getButtonBackgroundDrawable());
        } else if (v instanceof TextView) {
            ((TextView) v).setTextColor(colors.getForeground());
        } else if (v instanceof ViewGroup) {
            // Recurses into every child, so nested layouts are coloured too.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) applyTextColors(colors, ((ViewGroup) v).getChildAt(i));
        }
    }
}
