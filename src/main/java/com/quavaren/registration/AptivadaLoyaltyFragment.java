/*
 * Shows the account state kept on the shared AptivadaClient. onCreateView colours the layout,
 * fills in the email and calls showLoggedIn to pick which views are visible. The login button adds
 * a login form over the app in the client's container. Logout clears the stored user and tells the
 * client the user level changed.
 */
package com.quavaren.registration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.sagacom.lazer1033.R;

/**
 * The account page: the signed-in email with a logout button, or a login button that opens the
 * login form.
 */
public class AptivadaLoyaltyFragment extends Fragment {
    public AptivadaClient aptivadaClient;
    public TextView email;
    private View root;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (aptivadaClient == null && context instanceof FeatureSupportInterface) {
            aptivadaClient = (AptivadaClient) ((FeatureSupportInterface) context).getRegistrationClient();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_aptivada_loyalty, container, false);
        AptivadaLoginFragment.applyColors(aptivadaClient.feature.getColors(), root);
        email = root.findViewById(R.id.text_aptivada_loyalty_email);
        root.findViewById(R.id.button_aptivada_loyalty_login).setOnClickListener(v -> showLogin());
        root.findViewById(R.id.button_aptivada_loyalty_logout).setOnClickListener(v -> logOut());
        email.setText(aptivadaClient.email);
        showLoggedIn(aptivadaClient.isLoggedIn());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the views makes a later showLoggedIn call return early instead of touching a
        // destroyed layout.
        email = null;
        root = null;
    }

    public void showLoggedIn(boolean loggedIn) {
        if (root == null) return;
        TextView status = root.findViewById(R.id.text_aptivada_loyalty_status);
        // When signed out, the status shows the feature's reason text instead.
        status.setText(loggedIn ? getString(R.string.aptivada_logged_in) : aptivadaClient.feature._reasonText);
        email.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.button_aptivada_loyalty_logout).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.button_aptivada_loyalty_login).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
    }

    /** Opens the login form over the app; back closes it again. */
    private void showLogin() {
        // START_WITH 1 opens straight on the form page, skipping the welcome page.
        AptivadaLoginFragment login = new AptivadaLoginFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt(AptivadaLoginFragment.START_WITH, 1);
        login.setArguments(bundle);
        // Set before adding so the form's onAttach keeps this client.
        login.aptivadaClient = aptivadaClient;
        aptivadaClient.loginFragment = login;
        // commitAllowingStateLoss lets this run even after the activity saved its state, at the
        // cost of the transaction being lost if the activity is recreated.
        aptivadaClient.activity.getSupportFragmentManager().beginTransaction()
                .add(aptivadaClient.loginFragmentContainerId, login).commitAllowingStateLoss();
        aptivadaClient.provider.loginStarted();
    }

    /** Forgets the signed-in user, in memory and in the client's preferences. */
    private void logOut() {
        aptivadaClient.accessToken = null;
        aptivadaClient.id = null;
        aptivadaClient.email = null;
        // apply writes in the background; the in-memory fields are already cleared, so the change
        // is seen at once.
        aptivadaClient.sharedPreferences.edit().remove("at").remove("em").remove("id").apply();
        showLoggedIn(false);
        // Called last, after the fields and view are updated, so the client sees the logged-out
        // state.
        aptivadaClient.onUserLevelChanged();
    }
}
