/*
 * Hosts platform (android.app) fragments in one container whose id each subclass supplies, and
 * tracks the visible fragment in currentFragment. showFragment replaces the container's content,
 * while switchFragment hides the current fragment and shows or adds the target, so earlier
 * fragments stay attached. fragmentManager is only set in onCreate, so neither method works before
 * it runs.
 */
package com.zenberia.multispace.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public abstract class BaseFragmentActivity extends BaseActivity {

    protected Fragment currentFragment;
    protected FragmentManager fragmentManager;

    public abstract int getContainerId();

    public void showFragment(Fragment fragment) {
        fragmentManager.beginTransaction().replace(getContainerId(), fragment).commit();
        currentFragment = fragment;
    }

    public void switchFragment(Fragment fragment) {
        // Switching to the same instance does nothing. hide is called on currentFragment, so
        // showFragment must have set it first.
        if (currentFragment != fragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment.isAdded()) {
                transaction.hide(currentFragment).show(fragment).commit();
            } else {
                transaction.hide(currentFragment).add(getContainerId(), fragment).commit();
            }
            currentFragment = fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
    }
}
