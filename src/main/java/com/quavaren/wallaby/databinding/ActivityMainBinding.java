/*
 * bind looks up each required child by id, in a fixed order, and builds the holder only when all
 * twelve are found. The first missing id stops the lookup with a NullPointerException naming that
 * resource. inflate builds the activity_main layout with no parent, then binds it. The layout's
 * root serves as both rootView and drawerLayout. The protected copy constructor lets a subclass
 * reuse another binding's views without looking them up again.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.sagacom.lazer1033.R;

/**
 * Holds the views of the main activity: the drawer, its menu and now-playing row, the toolbar
 * and the content areas.
 */
public class ActivityMainBinding {

    /**
     * Returned by getRoot. It is the same object as drawerLayout.
     */
    @NonNull
    private final DrawerLayout rootView;

    /**
     * Not looked up by id: the root view itself is the drawer.
     */
    public final DrawerLayout drawerLayout;

    /**
     * Every view field is non-null once built, because bind throws before construction whenever
     * one is missing.
     */
    public final LinearLayout leftDrawerContainer;

    public final ListView leftDrawer;

    public final LinearLayout menuPlayerContainer;

    public final ImageView nowPlayingDivider;

    public final TextView nowPlayingTitle;

    public final NetworkImageView nowPlayingImage;

    public final TextView nowPlayingDescription;

    public final ColorableImageButton nowPlayingPlayButton;

    public final TextView nowPlayingSleepTimer;

    public final Toolbar toolbar;

    public final FrameLayout mainFullscreenContent;

    public final FrameLayout mainBottomNav;

    /**
     * Private, so bind and the copy constructor are the only ways to build one.
     */
    private ActivityMainBinding(@NonNull DrawerLayout rootView,
            @NonNull LinearLayout leftDrawerContainer,
            @NonNull ListView leftDrawer,
            @NonNull LinearLayout menuPlayerContainer,
            @NonNull ImageView nowPlayingDivider,
            @NonNull TextView nowPlayingTitle,
            @NonNull NetworkImageView nowPlayingImage,
            @NonNull TextView nowPlayingDescription,
            @NonNull ColorableImageButton nowPlayingPlayButton,
            @NonNull TextView nowPlayingSleepTimer,
            @NonNull Toolbar toolbar,
            @NonNull FrameLayout mainFullscreenContent,
            @NonNull FrameLayout mainBottomNav) {
        this.rootView = rootView;
        // The same reference as rootView, exposed under the drawer's name.
        this.drawerLayout = rootView;
        this.leftDrawerContainer = leftDrawerContainer;
        this.leftDrawer = leftDrawer;
        this.menuPlayerContainer = menuPlayerContainer;
        this.nowPlayingDivider = nowPlayingDivider;
        this.nowPlayingTitle = nowPlayingTitle;
        this.nowPlayingImage = nowPlayingImage;
        this.nowPlayingDescription = nowPlayingDescription;
        this.nowPlayingPlayButton = nowPlayingPlayButton;
        this.nowPlayingSleepTimer = nowPlayingSleepTimer;
        this.toolbar = toolbar;
        this.mainFullscreenContent = mainFullscreenContent;
        this.mainBottomNav = mainBottomNav;
    }

    /**
     * Copies the references, so both bindings point at the same live views rather than at new
     * ones.
     */
    protected ActivityMainBinding(@NonNull ActivityMainBinding views) {
        this(views.rootView, views.leftDrawerContainer, views.leftDrawer, views.menuPlayerContainer, views.nowPlayingDivider,
                views.nowPlayingTitle, views.nowPlayingImage, views.nowPlayingDescription, views.nowPlayingPlayButton,
                views.nowPlayingSleepTimer, views.toolbar, views.mainFullscreenContent, views.mainBottomNav);
    }

    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the detached root, for the caller to
        // attach itself.
        return bind(inflater.inflate(R.layout.activity_main, null, false));
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Always holds the id of the last lookup, so after a break it names the view that was
        // missing.
        int id;
        // A labelled block. Any failed lookup breaks out past the return and lands on the throw
        // below.
        missingId: {
            id = R.id.leftDrawerContainer;
            // findChildViewById searches the root's descendants for the id.
            LinearLayout leftDrawerContainer = ViewBindings.findChildViewById(rootView, id);
            if (leftDrawerContainer == null) {
                break missingId;
            }

            id = R.id.leftDrawer;
            ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
            if (leftDrawer == null) {
                break missingId;
            }

            id = R.id.menuPlayerContainer;
            LinearLayout menuPlayerContainer = ViewBindings.findChildViewById(rootView, id);
            if (menuPlayerContainer == null) {
                break missingId;
            }

            id = R.id.nowPlayingDivider;
            ImageView nowPlayingDivider = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingDivider == null) {
                break missingId;
            }

            id = R.id.nowPlayingTitle;
            TextView nowPlayingTitle = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingTitle == null) {
                break missingId;
            }

            id = R.id.nowPlayingImage;
            NetworkImageView nowPlayingImage = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingImage == null) {
                break missingId;
            }

            id = R.id.nowPlayingDescription;
            TextView nowPlayingDescription = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingDescription == null) {
                break missingId;
            }

            id = R.id.nowPlayingPlayButton;
            ColorableImageButton nowPlayingPlayButton = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingPlayButton == null) {
                break missingId;
            }

            id = R.id.nowPlayingSleepTimer;
            TextView nowPlayingSleepTimer = ViewBindings.findChildViewById(rootView, id);
            if (nowPlayingSleepTimer == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.mainFullscreenContent;
            FrameLayout mainFullscreenContent = ViewBindings.findChildViewById(rootView, id);
            if (mainFullscreenContent == null) {
                break missingId;
            }

            id = R.id.mainBottomNav;
            FrameLayout mainBottomNav = ViewBindings.findChildViewById(rootView, id);
            if (mainBottomNav == null) {
                break missingId;
            }

            // Cast to DrawerLayout, which throws ClassCastException if the layout's root is some
            // other view type.
            return new ActivityMainBinding((DrawerLayout) rootView, leftDrawerContainer, leftDrawer, menuPlayerContainer, nowPlayingDivider, nowPlayingTitle, nowPlayingImage, nowPlayingDescription, nowPlayingPlayButton, nowPlayingSleepTimer, toolbar, mainFullscreenContent, mainBottomNav);
        }
        // getResourceName gives the full package:type/name form, which makes the message identify
        // the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
