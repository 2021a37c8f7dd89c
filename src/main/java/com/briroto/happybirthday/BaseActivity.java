/*
 * Hosts fragments in a container chosen by each subclass, adding or replacing them with optional
 * slide animations and back-stack entries. replaceFragment records the new fragment as current,
 * and onBackPressed hands back presses to it instead of the default handling.
 */
package com.briroto.happybirthday;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.briroto.happybirthday.Fragment.BaseFragment;

public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getFragmentContainerId();

    public void addFragment(Fragment fragment, boolean isBackStack)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(getFragmentContainerId(), fragment);
        if(isBackStack)ft.addToBackStack(null);
        // Commits even after state is saved without throwing, though the change can be lost if the
        // activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Set only by replaceFragment, so a fragment put in with addFragment never receives back
     * presses.
     */
    BaseFragment m_currentFragment;

    public void replaceFragment(BaseFragment fragment, int nDirection, boolean isBackStack)
    {
        m_currentFragment = fragment;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Direction 1 slides in from the left, 2 from the right; any other value, such as 0, uses
        // no animation.
        if(nDirection == 1)
        {
            ft.setCustomAnimations(R.anim.fragment_left_in, R.anim.fragment_left_out);
        }
        else if( nDirection == 2 ) {
            ft.setCustomAnimations(R.anim.fragment_right_in, R.anim.fragment_right_out);
        }
        ft.replace(getFragmentContainerId(), fragment);
        if(isBackStack)ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Notify back press to current fragment
        if (m_currentFragment != null) {
            // super is skipped here, so the current fragment must leave or pop the stack by
            // itself.
            m_currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
