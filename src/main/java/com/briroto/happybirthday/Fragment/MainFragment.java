/*
 * Inflates the main menu layout and wires its three buttons once the view exists. Each button
 * calls the single MainActivity instance held in MainActivity.m_instance: two of them swap a newly
 * built SelectFragment or GalleryFragment into the activity, and the third asks the activity to
 * open the app's rating page.
 */
package com.briroto.happybirthday.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;

/**
 * The main menu: create a video, open the saved videos, or rate the app. Back keeps
 * BaseFragment's default, which quits.
 */
public class MainFragment extends BaseFragment {

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passing a null parent means the layout's root layout parameters are not applied from a
        // container.
        View view = inflater.inflate(R.layout.fragment_main, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners can only be attached after onCreateView has returned the inflated view.
        setupFragment(view);
    }

    /**
     * Every id looked up here must exist in fragment_main; otherwise findViewById returns null and
     * attaching the listener throws.
     */
    void setupFragment(View parent)
    {
        parent.findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh fragment is built on each tap, so no state carries over from a previous
                // visit.
                MainActivity.m_instance.replaceFragment(new SelectFragment(), 1, false);
            }
        });

        parent.findViewById(R.id.btn_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.m_instance.replaceFragment(new GalleryFragment(), 1, false);
            }
        });

        parent.findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.m_instance.rateApp();
            }
        });
    }
}
