/*
 * Binds the OAuth loyalty screen. inflate builds the layout, then bind looks up the title, the
 * description, the login, logout and legal buttons, and the loading container under the
 * FrameLayout root. bind stops at the first view it cannot find and throws with that view's
 * resource name. If all six are found, they are stored with the root in final fields.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.sagacom.lazer1033.R;

/**
 * Holds the views of the OAuth welcome/loyalty screen.
 */
public final class FragmentOauthLoyaltyBinding {

    @NonNull
    public final FrameLayout rootView;

    public final TextView textOauthLoyaltyTitle;

    public final TextView textOauthLoyaltyDescription;

    public final Button buttonOauthLoyaltyLogin;

    public final Button buttonOauthLoyaltyLogout;

    public final Button buttonOauthLoyaltyLegal;

    /**
     * Typed as plain View, so any kind of view with this id in the layout satisfies the lookup.
     */
    public final View containerOauthLoyaltyLoading;

    /**
     * Assigns the views as given; nothing is checked here, because bind has already made sure
     * every view exists.
     */
    public FragmentOauthLoyaltyBinding(@NonNull FrameLayout rootView,
                                       @NonNull TextView textOauthLoyaltyTitle,
                                       @NonNull TextView textOauthLoyaltyDescription,
                                       @NonNull Button buttonOauthLoyaltyLogin,
                                       @NonNull Button buttonOauthLoyaltyLogout,
                                       @NonNull Button buttonOauthLoyaltyLegal,
                                       @NonNull View containerOauthLoyaltyLoading) {
        this.rootView = rootView;
        this.textOauthLoyaltyTitle = textOauthLoyaltyTitle;
        this.textOauthLoyaltyDescription = textOauthLoyaltyDescription;
        this.buttonOauthLoyaltyLogin = buttonOauthLoyaltyLogin;
        this.buttonOauthLoyaltyLogout = buttonOauthLoyaltyLogout;
        this.buttonOauthLoyaltyLegal = buttonOauthLoyaltyLegal;
        this.containerOauthLoyaltyLoading = containerOauthLoyaltyLoading;
    }

    /**
     * Returns the FrameLayout root that bind was given.
     */
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without attaching so the inflater can still use the parent for layout params, then
     * adds the view by hand. When attachToParent is true, parent must not be null, or addView
     * throws NullPointerException.
     */
    public static FragmentOauthLoyaltyBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_oauth_loyalty, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The labelled block lets every failed lookup share one throw. Each step stores its id before
     * searching, so the error names the exact missing view.
     */
    public static FragmentOauthLoyaltyBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.text_oauth_loyalty_title;
            TextView textOauthLoyaltyTitle = ViewBindings.findChildViewById(rootView, id);
            if (textOauthLoyaltyTitle == null) {
                break missingId;
            }

            id = R.id.text_oauth_loyalty_description;
            TextView textOauthLoyaltyDescription = ViewBindings.findChildViewById(rootView, id);
            if (textOauthLoyaltyDescription == null) {
                break missingId;
            }

            id = R.id.button_oauth_loyalty_login;
            Button buttonOauthLoyaltyLogin = ViewBindings.findChildViewById(rootView, id);
            if (buttonOauthLoyaltyLogin == null) {
                break missingId;
            }

            id = R.id.button_oauth_loyalty_logout;
            Button buttonOauthLoyaltyLogout = ViewBindings.findChildViewById(rootView, id);
            if (buttonOauthLoyaltyLogout == null) {
                break missingId;
            }

            id = R.id.button_oauth_loyalty_legal;
            Button buttonOauthLoyaltyLegal = ViewBindings.findChildViewById(rootView, id);
            if (buttonOauthLoyaltyLegal == null) {
                break missingId;
            }

            id = R.id.container_oauth_loyalty_loading;
            View containerOauthLoyaltyLoading = ViewBindings.findChildViewById(rootView, id);
            if (containerOauthLoyaltyLoading == null) {
                break missingId;
            }

            // Reached only when all six lookups succeeded. A root that is not a FrameLayout throws
            // ClassCastException.
            return new FragmentOauthLoyaltyBinding((FrameLayout) rootView, textOauthLoyaltyTitle,
                    textOauthLoyaltyDescription, buttonOauthLoyaltyLogin, buttonOauthLoyaltyLogout,
                    buttonOauthLoyaltyLegal, containerOauthLoyaltyLoading);
        }
        // Turns the numeric id into its resource name so the message is readable. For example,
        // when the logout button is missing, id is still R.id.button_oauth_loyalty_logout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
