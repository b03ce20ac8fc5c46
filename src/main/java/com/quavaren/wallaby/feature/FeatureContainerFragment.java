/*
 * Hosts a home-screen feature's fragment and stacks detail fragments over it in its own child
 * FragmentManager. newInstance keeps the ready-made home fragment in a field for the first view
 * creation. After the fragment is recreated that field is empty, and the home fragment is rebuilt
 * from the parceled Feature unless the child manager has already restored one. Each push adds a
 * back-stack entry and records its DetailDisplayType at the front of _displayDeque, which is saved
 * and restored as enum names.
 */
package com.quavaren.wallaby.feature;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quavaren.wallaby.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The home container: shows the home feature's fragment first and pushes detail content in its
 * child FragmentManager; _displayDeque holds one entry per back-stack entry, newest first.
 */
public class FeatureContainerFragment extends Fragment {

    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String STATE_DEQUE = "com.quavaren.wallaby.DISPLAY_DEQUE";

    /**
     * Newest pushed content at the front; empty while only the home fragment shows.
     */
    public final ArrayDeque<Feature.DetailDisplayType> _displayDeque = new ArrayDeque<>();
    private Fragment _initialFragment;

    public static FeatureContainerFragment newInstance(Feature feature, Fragment initialFragment) {
        FeatureContainerFragment fragment = new FeatureContainerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FEATURE, feature);
        fragment.setArguments(args);
        // Kept only in memory, not in the arguments, so it is gone after the fragment is destroyed
        // and recreated.
        fragment._initialFragment = initialFragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = savedInstanceState == null ? null : savedInstanceState.getStringArrayList(STATE_DEQUE);
        // Names were saved front to back and are appended with addLast, so the restored deque
        // keeps its order; an unknown name throws.
        if (names != null) for (String name : names) _displayDeque.addLast(Feature.DetailDisplayType.valueOf(name));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.featureContainerContent);
        return content;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager has already restored its fragments, and adding home
        // again would stack a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.featureContainerContent) != null) return;
        Fragment home = _initialFragment;
        if (home == null) {
            Bundle args = requireArguments();
            // API 33 adds the typed getParcelable; older versions use the untyped call.
            Feature feature = Build.VERSION.SDK_INT >= 33 ? args.getParcelable(ARG_FEATURE, Feature.class) : args.getParcelable(ARG_FEATURE);
            // The activity must implement FeatureSupportInterface or this cast throws.
            if (feature != null) home = feature.createFragment((FeatureSupportInterface) requireActivity());
        }
        // Cleared so the same instance is not added again on a later view creation.
        _initialFragment = null;
        if (home != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction().add(R.id.featureContainerContent, home);
            // The primary navigation fragment's child manager gets back presses first, so a
            // fragment with its own navigation can pop its own stack.
            if (home instanceof FeatureWithNav) ft.setPrimaryNavigationFragment(home);
            ft.commit();
        }
    }

    /** Pushes content over the current one, on the child back stack. */
    public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType detailDisplayType) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                .replace(R.id.featureContainerContent, fragment)
                .addToBackStack(null);
        if (fragment instanceof FeatureWithNav) ft.setPrimaryNavigationFragment(fragment);
        ft.commit();
        // A null type is recorded as NORMAL, so the deque never holds null.
        _displayDeque.addFirst(detailDisplayType == null ? Feature.DetailDisplayType.NORMAL : detailDisplayType);
    }

    public int getContentAreaHeight() {
        View view = getView();
        // 0 before the view exists and until it has been laid out.
        return view == null ? 0 : view.getHeight();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> names = new ArrayList<>();
        for (Feature.DetailDisplayType type : _displayDeque) names.add(type.name());
        outState.putStringArrayList(STATE_DEQUE, names);
    }
}
