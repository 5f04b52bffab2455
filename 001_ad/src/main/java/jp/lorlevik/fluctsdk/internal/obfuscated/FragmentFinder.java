/*
 * Finds the fragment whose view encloses a given view. It resolves the hosting activity, flattens
 * that activity's nested fragment tree, indexes each fragment by its root view, then climbs from
 * the given view through its parents until it reaches a view in that index or the activity root.
 * If no activity can be resolved for the view, the lookup throws IllegalStateException instead of
 * returning null.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.fragment.ActivityWrapper;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;

public class FragmentFinder {
    @NonNull
    private final View view;

    public FragmentFinder(@NonNull View rootView) {
        this.view = rootView;
    }

    @Nullable
    private ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> findActivityWrapper() {
        Activity activity = ActivityResolver.resolve(view);
        if (activity != null) {
            return ActivityWrapper.from(activity);
        }
        return null;
    }

    @NonNull
    private ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> requireActivityWrapper() {
        ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> activityWrapper = findActivityWrapper();
        if (activityWrapper != null) {
            return activityWrapper;
        }
        // Thrown with no message when ActivityResolver finds no activity for the view, so
        // findParentFragment cannot proceed.
        throw new IllegalStateException();
    }

    @Nullable
    public FragmentWrapper<?> findParentFragment() {
        List<FragmentWrapper<?>> flattenedFragments = flattenFragments(requireActivityWrapper().getFragments());
        // Fragments whose view is not yet created are left out; if two fragments report the same
        // view, the later one in flattened order wins.
        Map<View, FragmentWrapper<?>> viewFragmentMap = new HashMap();
        for (FragmentWrapper<?> fragment : flattenedFragments) {
            View fragmentView = fragment.getView();
            if (fragmentView != null) {
                viewFragmentMap.put(fragmentView, fragment);
            }
        }
        // Walk up the view hierarchy until the activity root, returning the first fragment owning a view
        View current = this.view;
        // The root is tested before the index lookup, so a fragment whose view is the activity
        // root itself is never returned. The activity is resolved again on every pass of the loop.
        while (!ObjectsCompat.equals(current, requireActivityWrapper().getRoot())) {
            FragmentWrapper<?> fragment = viewFragmentMap.get(current);
            if (fragment != null) {
                return fragment;
            }
            ViewParent parent = current.getParent();
            // The climb stops when the parent chain leaves the view tree, e.g. for a detached view
            // that never reaches the root.
            if (!(parent instanceof View)) {
                return null;
            }
            current = (View) parent;
        }
        return null;
    }

    @NonNull
    public List<FragmentWrapper<?>> flattenFragments(@NonNull List<? extends FragmentWrapper<?>> androidFragments) {
        List<FragmentWrapper<?>> list = new ArrayList();
        for (FragmentWrapper<?> fragment : androidFragments) {
            list.add(fragment);
            list.addAll(flattenFragments(fragment.getFragments()));
        }
        return list;
    }
}
