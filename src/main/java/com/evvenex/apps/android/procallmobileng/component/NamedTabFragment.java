/*
 * Base for tab pages that keep an int label given at construction and a selected flag switched by
 * onSelect and onDeSelect. Selecting a page also re-expands the activity's app bar.
 * startActivityWithOrWithoutAnimation launches activities with a shared-element transition from
 * the floating action button.
 */
package com.evvenex.apps.android.procallmobileng.component;

import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;

import com.evvenex.apps.android.procallmobileng.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class NamedTabFragment extends AbstractFragment {
    private final int name;

    private boolean selected = false;

    public NamedTabFragment(final int name) {
        this.name = name;
    }

    public int getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    protected void onSelect() {
        selected = true;

        if(getView() != null) {
            getView().scrollBy(0, 0);
        }

        if(getFragmentActivity() != null) {
            final View appBarLayout = getFragmentActivity().findViewById(R.id.appBarLayout);
            // The type check guards the cast, and the bar is expanded with animation.
            if (appBarLayout != null && appBarLayout instanceof AppBarLayout)  {
                ((AppBarLayout) appBarLayout).setExpanded(true, true);
            }
        }
    }

    protected void onDeSelect() {
        selected = false;
    }

    /**
     * Does nothing when not attached to an AbstractActivity. The shared element only animates when
     * the started activity has a view whose transition name is floatingButton.
     */
    public void startActivityWithOrWithoutAnimation(final Intent intent) {
        if (getAbstractActivity() != null) {
            FloatingActionButton fab = getAbstractActivity().findViewById(com.panasonic.ucpro2.R.id.fab);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getAbstractActivity(), fab, "floatingButton");
            startActivity(intent, options.toBundle());
        }
    }
}
