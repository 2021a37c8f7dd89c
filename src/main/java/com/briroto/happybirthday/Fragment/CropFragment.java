/*
 * Lets the user select a 3:2 region of the current frame image, sends the crop to the main
 * activity's media processing, and stores the result as the selected slot's photo. Setup registers
 * this screen for processing results, wires the back and done controls and loads the image into
 * the crop view. Done builds the crop arguments; the completion callback then copies the temporary
 * output to a per-slot work file and returns to the photo screen. A busy flag blocks both controls
 * while a job runs.
 */
package com.briroto.happybirthday.Fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briroto.happybirthday.Crop.CropImageView;
import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.ComType;
import com.briroto.happybirthday.Utils.FFMpegCallback;
import com.briroto.happybirthday.Utils.Utils;

import java.util.Locale;

public class CropFragment extends BaseFragment implements FFMpegCallback {
    /**
     * Slot being cropped; it is set outside this class, names the work file and picks the slot
     * updated on success.
     */
    public static int m_nSelIndex = 0;

    boolean m_bProcessing;

    CropImageView m_cropView;

    public CropFragment(){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_crop, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupFragment(view);
    }

    void setupFragment(View parent){
        m_bProcessing = false;

        // Registers this screen to receive processing results.
        MainActivity.m_instance.setCallback(this);

        ImageView btnBack = (ImageView) parent.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m_bProcessing)
                    backTo();
            }
        });

        FrameLayout btnDone = (FrameLayout)parent.findViewById(R.id.lay_bottom);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m_bProcessing)
                    MakeCommand();
            }
        });

        m_cropView = (CropImageView) parent.findViewById(R.id.CropWindow);

        initFragment();
    }

    void initFragment(){
        CropImageView.CropParam param = new CropImageView.CropParam();
        param.mAspectX = 3;
        param.mAspectY = 2;

        Bitmap bitmap = BitmapFactory.decodeFile(Utils.m_strFrame);
        m_cropView.initialize(bitmap, param);
    }

    public void MakeCommand(){
        Rect rect = m_cropView.getCropRect();

        m_bProcessing = true;

        // Order: source image, temporary output, crop width, height, left, top; Locale.US keeps
        // the numbers in ASCII digits, e.g. a 300x200 box at (10,20) gives 300, 200, 10, 20.
        String[] strParam = {
                Utils.m_strFrame, Utils.getTempImageName(),
                String.format(Locale.US, "%d", rect.width()),
                String.format(Locale.US, "%d", rect.height()),
                String.format(Locale.US, "%d", rect.left),
                String.format(Locale.US, "%d", rect.top)
        };
        MainActivity.m_instance.ProcessVideo(ComType.TYPE_CROP, strParam);
    }

    @Override
    public void FFMpegCompleted(int nComType, String error) {
        // The busy flag is cleared before the error check so that a failed job re-enables back and
        // done.
        m_bProcessing = false;
        // A failed crop keeps the slot's photo and stays on this screen.
        if (!error.isEmpty())
            return;
        // Slot 2, for example, gives work2.jpg under OUT_TEMP_PATH.
        String strCrop = String.format("%s/work%d.jpg", Utils.OUT_TEMP_PATH, m_nSelIndex);
        Utils.copyFile(Utils.getTempImageName(), strCrop);
        Utils.m_workUnit.SetOriginalPhoto(m_nSelIndex, strCrop);
        nextTo();
    }

    /**
     * The busy check repeats here because the system back path calls this directly, skipping the
     * click listener's test.
     */
    void backTo(){
        if (!m_bProcessing)
            MainActivity.m_instance.replaceFragment(new PhotoFragment(), 2, false);
    }

    void nextTo(){
        if (!m_bProcessing)
            MainActivity.m_instance.replaceFragment(new PhotoFragment(), 2, false);
    }

    @Override
    public void onBackPressed(){
        backTo();
    }
}
