/*
 * Shows the template picker: tapping one of four template images starts a new work unit for that
 * template index and swaps in the tool screen, while the on-screen back button and the back key
 * both return to the main screen. The chosen work unit is kept in the static Utils.m_workUnit, so
 * ToolFragment and later screens read the same object, and picking again replaces it with a fresh
 * WorkUnit.
 */
package com.briroto.happybirthday.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.Utils;
import com.briroto.happybirthday.Utils.WorkUnit;

public class SelectFragment extends BaseFragment{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_select, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are wired only once the view exists, so setupFragment can look up the template
        // buttons in the inflated layout.
        setupFragment(view);
    }

    void setupFragment(final View parent)
    {
        // The shared gallery flag is set as soon as this screen is built, before any template is
        // picked.
        GalleryFragment.m_bShow = true;
        final ImageView btnBack = (ImageView) parent.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backTo();
            }
        });

        final ImageView btnTemplate0 = (ImageView) parent.findViewById(R.id.template0);
        btnTemplate0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Template images 0 to 3 map directly to the index given to WorkUnit, so tapping
                // template2 starts work unit 2.
                SetTemplate(0);
            }
        });

        final ImageView btnTemplate1 = (ImageView) parent.findViewById(R.id.template1);
        btnTemplate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetTemplate(1);
            }
        });

        final ImageView btnTemplate2 = (ImageView) parent.findViewById(R.id.template2);
        btnTemplate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetTemplate(2);
            }
        });

        final ImageView btnTemplate3 = (ImageView) parent.findViewById(R.id.template3);
        btnTemplate3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetTemplate(3);
            }
        });
    }

    void SetTemplate(int nIndex)
    {
        // The new WorkUnit replaces any earlier one. InitTemplate runs before the switch because
        // ToolFragment reads the unit's image paths and sound index as soon as its view is
        // created.
        Utils.m_workUnit = new WorkUnit(nIndex);
        Utils.m_workUnit.InitTemplate();

        MainActivity.m_instance.replaceFragment(new ToolFragment(), 1, false);
    }

    void backTo()
    {
        MainActivity.m_instance.replaceFragment(new MainFragment(), 2, false);
    }

    /**
     * The hardware back key takes the same route as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        backTo();
    }
}
