/*
 * Base for the app's screens: empty hooks for showing and activity results, and a default back
 * action that clears the shared activity reference and exits the process.
 */
package com.briroto.happybirthday.Fragment;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.briroto.happybirthday.MainActivity;

public abstract class BaseFragment extends Fragment {
    public void onFragmentShown() {

    }

    public void onActivityResult(int requestcode, int resultcode, Intent data) {
    }

    public void onBackPressed() {
        MainActivity.m_instance = null;
        ActivityCompat.finishAffinity(getActivity());
        System.runFinalizersOnExit(true);
        System.exit(0);
    }
}
