/*
 * Shows the saved video list and switches between three modes that decide what tapping a row does:
 * play it, share it, or delete it after confirmation. Setup marks the gallery as shown, wires the
 * back, share, delete and cancel controls, binds the adapter to the shared video list and starts
 * in play mode. SetFlag keeps the mode field, title, visible buttons and adapter mode in step, and
 * the row listener reads that field on each tap. Back in any mode returns to the main screen.
 */
package com.briroto.happybirthday.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briroto.happybirthday.Adapters.GalleryAdapter;
import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.Utils;

public class GalleryFragment extends BaseFragment {
    /**
     * Set to true when the view is set up; nothing in this class resets it.
     */
    public static boolean m_bShow = false;

    ListView m_listView;
    GalleryAdapter m_galleryAdapter;

    /**
     * Row-tap mode: 0 plays, 1 shares, 2 deletes after confirmation; any other value makes taps do
     * nothing.
     */
    int m_nEditFlag;
    TextView m_txtTitle;
    ImageView m_btnShare;
    ImageView m_btnDelete;
    TextView m_btnCancel;

    public GalleryFragment(){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_gallery, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupFragment(view);
    }

    void setupFragment(View parent){
        m_nEditFlag = 0;
        m_bShow = true;

        ImageView btnBack = (ImageView) parent.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backTo();
            }
        });

        m_txtTitle = (TextView)parent.findViewById(R.id.txt_title);

        m_btnShare = (ImageView) parent.findViewById(R.id.btn_share);
        m_btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFlag(1);
            }
        });

        m_btnDelete = (ImageView) parent.findViewById(R.id.btn_remove);
        m_btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFlag(2);
            }
        });

        m_btnCancel = (TextView) parent.findViewById(R.id.btn_cancel);
        m_btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFlag(0);
            }
        });

        // The adapter is built on Utils.m_videos, the same list that deletions pass to
        // Utils.RemoveInfo.
        m_galleryAdapter = new GalleryAdapter(getActivity(), Utils.m_videos);
        m_listView = (ListView)parent.findViewById(R.id.listVieo);
        m_listView.setOnItemClickListener(CellClickListener);
        m_listView.setAdapter(m_galleryAdapter);
        // The title is the list-title template filled with the gallery label; SetFlag(0) below
        // sets the same text again.
        m_txtTitle.setText(getActivity().getResources().getString(R.string.title_video_list, getActivity().getResources().getString(R.string.gallery_list)));
        m_galleryAdapter.refreshList(Utils.m_videos);

        // Starts in play mode, showing share and delete and hiding cancel.
        SetFlag(0);
    }

    private AdapterView.OnItemClickListener CellClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (m_nEditFlag == 0) {
                // The player screen gets the tapped row's position under the gallery-index key in
                // its arguments.
                Bundle bundle = new Bundle();
                bundle.putInt(Utils.m_keygalleryIndex, position);

                PlayerFragment playerFragment = new PlayerFragment();
                playerFragment.setArguments(bundle);

                MainActivity.m_instance.replaceFragment(playerFragment, 1, false);
            } else if (m_nEditFlag == 1) {
                Utils.shareVideo(position);
            } else if (m_nEditFlag == 2) {
                showDialog(position);
            }
        }
    };

    /**
     * Share and delete modes hide both mode buttons and show cancel, so the user must cancel back
     * to mode 0 before switching; the title's inner label names the current mode.
     */
    void SetFlag(int nFlag){
        m_nEditFlag = nFlag;
        if (nFlag == 0) {
            m_txtTitle.setText(getActivity().getResources().getString(R.string.title_video_list, getActivity().getResources().getString(R.string.gallery_list)));
            m_btnShare.setVisibility(View.VISIBLE);
            m_btnDelete.setVisibility(View.VISIBLE);
            m_btnCancel.setVisibility(View.GONE);
        } else if (nFlag == 1) {
            m_txtTitle.setText(getActivity().getResources().getString(R.string.title_video_list, getActivity().getResources().getString(R.string.gallery_share)));
            m_btnShare.setVisibility(View.GONE);
            m_btnDelete.setVisibility(View.GONE);
            m_btnCancel.setVisibility(View.VISIBLE);
        } else if (nFlag == 2) {
            m_txtTitle.setText(getActivity().getResources().getString(R.string.title_video_list, getActivity().getResources().getString(R.string.gallery_delete)));
            m_btnShare.setVisibility(View.GONE);
            m_btnDelete.setVisibility(View.GONE);
            m_btnCancel.setVisibility(View.VISIBLE);
        }
        // The adapter is given the new mode on every switch, including the initial one.
        m_galleryAdapter.refreshListWithFlag(nFlag);
    }

    /**
     * Asks for confirmation before removing the video at nPosition; only the positive button
     * removes it and refreshes the list, and both buttons close the dialog.
     */
    public void showDialog(final int nPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.m_instance);
        builder.setTitle(getActivity().getResources().getString(R.string.dialog_title));
        builder.setMessage(getActivity().getResources().getString(R.string.dialog_message));

        builder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Removal comes before notifyDataSetChanged so the adapter redraws without the
                // deleted row; the gallery stays in delete mode afterwards.
                Utils.RemoveInfo(nPosition, Utils.m_videos);
                m_galleryAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Leaves for the main screen whatever the current mode; unlike the base class, back here does
     * not end the process.
     */
    void backTo(){
        MainActivity.m_instance.replaceFragment(new MainFragment(), 2, false);
    }

    @Override
    public void onBackPressed(){
        backTo();
    }
}
