/*
 * Edits one photo slot of the shared Utils.m_workUnit: the user picks a scale direction, a colour
 * filter and a mask, can replace the picture from the camera or gallery, or can open cropping.
 * Filter and mask choices go through MakeCommand, a chain that first writes the filtered original
 * to the temp image. From FFMpegCompleted it then either renames that image to the work image or
 * runs a mask stage into it, and ShowResult finally displays the file. m_bProcessing stays set for
 * the whole chain and blocks clicks and navigation. Leaving with back copies the shown frame to a
 * per-slot changed file and returns to ToolFragment.
 */
package com.briroto.happybirthday.Fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.ComType;
import com.briroto.happybirthday.Utils.FFMpegCallback;
import com.briroto.happybirthday.Utils.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhotoFragment extends BaseFragment implements FFMpegCallback, View.OnClickListener
{
    /**
     * Preview of the current result; ShowResult loads each finished image into it.
     */
    ImageView	m_image;
    /**
     * Index of the slot being edited, used for every per-slot array of Utils.m_workUnit. Because
     * it is static, it keeps the last slot when a new instance gets no arguments.
     */
    static int m_nSelPhoto = 0;
    /**
     * True from MakeCommand until ShowResult or a failed stage. While true, every click and
     * navigation action is ignored, and MakeCommand starts no second run.
     */
    boolean     m_bProcessing;

    /**
     * Request code of the gallery pick; onActivityResult tells the two pick results apart by these
     * codes.
     */
    public	int		REQUEST_TAKE_GALLERY_PHOTO = 120;
    public	int		REQUEST_TAKE_CAMERA_PHOTO = 100;

    /**
     * Scale-direction buttons; index i here matches animation m_animIDs[i] and the direction value
     * i stored in m_nScaleDirection.
     */
    ImageView[]     m_btnScales = new ImageView[11];
    /**
     * One animation per scale button, in the same order as m_btnScales, so both arrays must keep
     * 11 entries.
     */
    int[]           m_animIDs =
            {R.drawable.anim_none,
            R.drawable.anim_center_in, R.drawable.anim_center_out, R.drawable.anim_lt_in, R.drawable.anim_lt_out,
            R.drawable.anim_rt_in, R.drawable.anim_rt_out, R.drawable.anim_lb_in, R.drawable.anim_lb_out,
            R.drawable.anim_rb_in, R.drawable.anim_rb_out, };
    /**
     * Filter buttons 0..7 and mask buttons 0..6; a button's index is the value saved in m_nFilter
     * or m_nMask.
     */
    ImageView[]     m_filter = new ImageView[8];
    ImageView[]     m_mask = new ImageView[7];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View    view = inflater.inflate(R.layout.fragment_photo, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupFragment(view);
    }

    void setupFragment(View parent)
    {
        m_bProcessing = false;
        if (getArguments() != null)
        {
            Bundle  args = getArguments();

            // The slot is only overwritten when arguments exist; otherwise the static value from
            // the previous use stays.
            m_nSelPhoto = args.getInt(Utils.m_keygalleryIndex);
        }
        // The frame starts as the slot's untouched original until a processing run or a pick
        // replaces it.
        Utils.m_strFrame = Utils.m_workUnit.m_strOriginalImage[m_nSelPhoto];
        // Registers this fragment as MainActivity's callback; FFMpegCompleted is the
        // FFMpegCallback method that handles the end of each stage.
        MainActivity.m_instance.setCallback(this);

        parent.findViewById(R.id.btn_back).setOnClickListener(this);
        parent.findViewById(R.id.btn_camera).setOnClickListener(this);
        parent.findViewById(R.id.btn_gallery).setOnClickListener(this);
        parent.findViewById(R.id.btn_crop).setOnClickListener(this);

        m_btnScales[0] = (ImageView)parent.findViewById(R.id.btn_s_none);
        m_btnScales[1] = (ImageView)parent.findViewById(R.id.btn_s_center_in);
        m_btnScales[2] = (ImageView)parent.findViewById(R.id.btn_s_center_out);
        m_btnScales[3] = (ImageView)parent.findViewById(R.id.btn_s_LT_in);
        m_btnScales[4] = (ImageView)parent.findViewById(R.id.btn_s_LT_out);
        m_btnScales[5] = (ImageView)parent.findViewById(R.id.btn_s_RT_in);
        m_btnScales[6] = (ImageView)parent.findViewById(R.id.btn_s_RT_out);
        m_btnScales[7] = (ImageView)parent.findViewById(R.id.btn_s_LB_in);
        m_btnScales[8] = (ImageView)parent.findViewById(R.id.btn_s_LB_out);
        m_btnScales[9] = (ImageView)parent.findViewById(R.id.btn_s_RB_in);
        m_btnScales[10] = (ImageView)parent.findViewById(R.id.btn_s_RB_out);

        m_filter[0] = (ImageView)parent.findViewById(R.id.btn_filter1);
        m_filter[0].setOnClickListener(this);
        m_filter[1] = (ImageView)parent.findViewById(R.id.btn_filter2);
        m_filter[1].setOnClickListener(this);
        m_filter[2] = (ImageView)parent.findViewById(R.id.btn_filter3);
        m_filter[2].setOnClickListener(this);
        m_filter[3] = (ImageView)parent.findViewById(R.id.btn_filter4);
        m_filter[3].setOnClickListener(this);
        m_filter[4] = (ImageView)parent.findViewById(R.id.btn_filter5);
        m_filter[4].setOnClickListener(this);
        m_filter[5] = (ImageView)parent.findViewById(R.id.btn_filter6);
        m_filter[5].setOnClickListener(this);
        m_filter[6] = (ImageView)parent.findViewById(R.id.btn_filter7);
        m_filter[6].setOnClickListener(this);
        m_filter[7] = (ImageView)parent.findViewById(R.id.btn_filter8);
        m_filter[7].setOnClickListener(this);

        m_mask[0] = (ImageView)parent.findViewById(R.id.btn_mask0);
        m_mask[0].setOnClickListener(this);
        m_mask[1] = (ImageView)parent.findViewById(R.id.btn_mask1);
        m_mask[1].setOnClickListener(this);
        m_mask[2] = (ImageView)parent.findViewById(R.id.btn_mask2);
        m_mask[2].setOnClickListener(this);
        m_mask[3] = (ImageView)parent.findViewById(R.id.btn_mask3);
        m_mask[3].setOnClickListener(this);
        m_mask[4] = (ImageView)parent.findViewById(R.id.btn_mask4);
        m_mask[4].setOnClickListener(this);
        m_mask[5] = (ImageView)parent.findViewById(R.id.btn_mask5);
        m_mask[5].setOnClickListener(this);
        m_mask[6] = (ImageView)parent.findViewById(R.id.btn_mask6);
        m_mask[6].setOnClickListener(this);

        m_image = (ImageView)parent.findViewById(R.id.img_image);

        // Must come after the lookups above, since initFragment dereferences every button array.
        initFragment();
    }

    void initFragment()
    {
        int		i;

        for (i = 0 ; i < m_btnScales.length ; i++)
        {
            m_btnScales[i].setOnClickListener(this);
            // Each button gets its own AnimationDrawable background, which is started at once so
            // the direction previews loop.
            m_btnScales[i].setBackgroundResource(m_animIDs[i]);
            AnimationDrawable   anim = (AnimationDrawable)m_btnScales[i].getBackground();
            anim.start();
        }
        // Restores the slot's saved choices. applyMask copies the mask files and starts the one
        // processing run, which applies the saved filter too; applyFilter's MakeCommand then
        // starts none while that run is active.
        switchScaleDirection(Utils.m_workUnit.m_nScaleDirection[m_nSelPhoto]);
        applyMask(Utils.m_workUnit.m_nMask[m_nSelPhoto]);
        applyFilter(Utils.m_workUnit.m_nFilter[m_nSelPhoto]);
    }

    /**
     * Makes strImage the current frame and previews it. NO_CACHE skips Picasso's memory cache;
     * this matters because every run writes the same work image path, and a cached bitmap would
     * show the old result. If the file is missing, the preview keeps the old image while the frame
     * still changes. The processing flag is cleared in either case, which ends the run.
     */
    void ShowResult(String strImage)
    {
        Utils.m_strFrame = strImage;
        File    file = new File(Utils.m_strFrame);
        if (file.exists())
            Picasso.with(getContext()).load(file).memoryPolicy(MemoryPolicy.NO_CACHE).fit().into(m_image);

        m_bProcessing = false;
    }

    /**
     * Ignored while a run is active. Otherwise the shown frame is copied to changedN.jpg in
     * OUT_TEMP_PATH (for example changed2.jpg for slot 2), so the result survives later runs that
     * overwrite the work image, and ToolFragment then replaces this screen.
     */
    void backTo()
    {
        if (!m_bProcessing)
        {
            String  strLastFile;

            strLastFile = String.format("%s/changed%d.jpg", Utils.OUT_TEMP_PATH, m_nSelPhoto);
            Utils.copyFile(Utils.m_strFrame, strLastFile);
            Utils.m_workUnit.m_strChangedImage[m_nSelPhoto] = strLastFile;
            MainActivity.m_instance.replaceFragment(new ToolFragment(), 2, false);
        }
    }

    @Override
    public void onBackPressed()
    {
        backTo();
    }

    /**
     * The camera writes straight to the work image path; on success onActivityResult reads the
     * same name back.
     */
    void openCamera()
    {
        if (!m_bProcessing)
        {
            File    photo = new File(Utils.getWorkImageName());
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            getActivity().startActivityForResult(takePhotoIntent, REQUEST_TAKE_CAMERA_PHOTO);
        }
    }

    void openGallery()
    {
        if (!m_bProcessing)
        {
            // setType replaces the data URI given to the constructor, so the picker is driven by
            // the image MIME type alone.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_TAKE_GALLERY_PHOTO);
        }
    }
    /**
     * Resets the frame to the original so cropping starts from the unprocessed photo; the crop
     * screen learns the slot through its static m_nSelIndex.
     */
    void openCrop()
    {
        if (!m_bProcessing)
        {
            CropFragment.m_nSelIndex = m_nSelPhoto;
            Utils.m_strFrame = Utils.m_workUnit.m_strOriginalImage[m_nSelPhoto];
            MainActivity.m_instance.replaceFragment(new CropFragment(), 1, false);
        }
    }

    /**
     * Disables the chosen button to mark it selected and re-enables the rest. Saves the index,
     * then copies that mask's two assets to the fixed names mask.png and ovelayback.jpg that the
     * mask stage reads; for example, index 3 copies mask_3.png and overlay_3.jpg. These copies
     * must come before MakeCommand. With index 0 the files are still copied, but FFMpegCompleted
     * skips the mask stage.
     */
    void applyMask(int nIndex)
    {
        int     i;

        for (i = 0 ; i < m_mask.length ; i++)
        {
            if (nIndex == i)
                m_mask[i].setEnabled(false);
            else
                m_mask[i].setEnabled(true);
        }

        Utils.m_workUnit.m_nMask[m_nSelPhoto] = nIndex;
        Utils.copyAssetsToSdcard(String.format("mask_%d.png", nIndex), "mask.png");
        Utils.copyAssetsToSdcard(String.format("overlay_%d.jpg", nIndex), "ovelayback.jpg");
        MakeCommand();
    }

    /**
     * Marks the selection the same way applyMask does. The index is stored before MakeCommand
     * because MakeCommand reads the filter from m_workUnit, not from a parameter.
     */
    void applyFilter(int nIndex)
    {
        int     i;

        for (i = 0 ; i < m_filter.length ; i++)
        {
            if (nIndex == i)
                m_filter[i].setEnabled(false);
            else
                m_filter[i].setEnabled(true);
        }
        Utils.m_workUnit.m_nFilter[m_nSelPhoto] = nIndex;

        MakeCommand();
    }

    /**
     * Only marks and stores the direction; it starts no processing and leaves the preview
     * unchanged.
     */
    void  switchScaleDirection(int nIndex)
    {
        int     i;

        for (i = 0 ; i < m_btnScales.length ; i++)
        {
            if (nIndex == i)
                m_btnScales[i].setEnabled(false);
            else
                m_btnScales[i].setEnabled(true);
        }
        Utils.m_workUnit.m_nScaleDirection[m_nSelPhoto] = nIndex;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String	selectedImagePath;
        Uri		selectedImageUri;

        // Cancelled or failed picks do nothing.
        if (resultCode == getActivity().RESULT_OK)
        {
            if (requestCode == REQUEST_TAKE_CAMERA_PHOTO)
            {
                // The camera was given this path as EXTRA_OUTPUT, so the photo is read from there
                // instead of from data.
                selectedImagePath = Utils.getWorkImageName();
                if (selectedImagePath != null)
                {
                    gotoWork(selectedImagePath);
                }
            }
            else if (requestCode == REQUEST_TAKE_GALLERY_PHOTO)
            {
                // getPath returns null when the query gives no cursor, and then nothing happens.
                selectedImageUri = data.getData();

                selectedImagePath = getPath(selectedImageUri);
                if (selectedImagePath != null)
                {
                    gotoWork(selectedImagePath);
                }
            }
        }
    }

    /**
     * Copies the picked photo to workN.jpg in OUT_TEMP_PATH, then posts the switch to CropFragment
     * on this thread's Handler. The fragment is therefore replaced on a later pass of the message
     * loop, after the caller has returned.
     */
    public void gotoWork(String strPhotoPath)
    {
        final String  strPick;

        strPick = String.format("%s/work%d.jpg", Utils.OUT_TEMP_PATH, m_nSelPhoto);
        Utils.copyFile(strPhotoPath, strPick);

        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.m_strFrame = strPick;
                CropFragment.m_nSelIndex = m_nSelPhoto;
                MainActivity.m_instance.replaceFragment(new CropFragment(), 0, false);
            }
        });

    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column of the first row;
     * returns null if the query yields no cursor.
     */
    public String getPath(Uri uri)
    {
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor != null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    @Override
    public void onClick(View v)
    {
        // One guard covers every button, so no choice can change while a run is writing the temp
        // and work images.
        if (m_bProcessing)
            return;

        switch (v.getId())
        {
            case R.id.btn_back :
                backTo();
                break;
            case R.id.btn_gallery :
                openGallery();
                break;
            case R.id.btn_camera :
                openCamera();
                break;
            case R.id.btn_crop :
                openCrop();
                break;

            case R.id.btn_s_none :
                switchScaleDirection(0);
                break;
            case R.id.btn_s_center_in :
                switchScaleDirection(1);
                break;
            case R.id.btn_s_center_out :
                switchScaleDirection(2);
                break;
            case R.id.btn_s_LT_in :
                switchScaleDirection(3);
                break;
            case R.id.btn_s_LT_out :
                switchScaleDirection(4);
                break;
            case R.id.btn_s_RT_in :
                switchScaleDirection(5);
                break;
            case R.id.btn_s_RT_out :
                switchScaleDirection(6);
                break;
            case R.id.btn_s_LB_in :
                switchScaleDirection(7);
                break;
            case R.id.btn_s_LB_out :
                switchScaleDirection(8);
                break;
            case R.id.btn_s_RB_in :
                switchScaleDirection(9);
                break;
            case R.id.btn_s_RB_out :
                switchScaleDirection(10);
                break;
            case R.id.btn_filter1 :
                applyFilter(0);
                break;
            case R.id.btn_filter2 :
                applyFilter(1);
                break;
            case R.id.btn_filter3 :
                applyFilter(2);
                break;
            case R.id.btn_filter4 :
                applyFilter(3);
                break;
            case R.id.btn_filter5 :
                applyFilter(4);
                break;
            case R.id.btn_filter6 :
                applyFilter(5);
                break;
            case R.id.btn_filter7 :
                applyFilter(6);
                break;
            case R.id.btn_filter8 :
                applyFilter(7);
                break;
            case R.id.btn_mask0 :
                applyMask(0);
                break;
            case R.id.btn_mask1 :
                applyMask(1);
                break;
            case R.id.btn_mask2 :
                applyMask(2);
                break;
            case R.id.btn_mask3 :
                applyMask(3);
                break;
            case R.id.btn_mask4 :
                applyMask(4);
                break;
            case R.id.btn_mask5 :
                applyMask(5);
                break;
            case R.id.btn_mask6 :
                applyMask(6);
                break;
        }
    }

    /**
     * Starts one processing run unless one is already active. The filter stage always reads the
     * slot's original, so each run starts over instead of stacking on the last result. With filter
     * 0 the original is only copied to the temp image, and FFMpegCompleted is called at once with
     * an empty error. The chain then continues as it would after a real filter run and may finish
     * before this method returns.
     */
    public void MakeCommand()
    {
        if (m_bProcessing)
            return;
        m_bProcessing = true;
        if (Utils.m_workUnit.m_nFilter[m_nSelPhoto] == 0)
        {
            Utils.copyFile(Utils.m_workUnit.m_strOriginalImage[m_nSelPhoto], Utils.getTempImageName());
            FFMpegCompleted(ComType.TYPE_FILTER, "");
        }
        else
        {
            String      strParam[] = new String[3];

            strParam[0] = Utils.m_workUnit.m_strOriginalImage[m_nSelPhoto];
            strParam[1] = Utils.getTempImageName();
            strParam[2] = GetFilterValue(Utils.m_workUnit.m_nFilter[m_nSelPhoto]);
            MainActivity.m_instance.ProcessVideo(ComType.TYPE_FILTER, strParam);
        }
    }

    /**
     * Advances the chain; error must be non-null. After the filter stage with mask 0, the temp
     * image is renamed to the work image and shown. With any other mask, the mask stage reads the
     * temp image, mask.png and ovelayback.jpg, writes the work image, and its own completion shows
     * it. A non-empty error ends the run.
     */
    @Override
    public void FFMpegCompleted(int nComType, String error)
    {
        // A failed stage keeps the image shown before it.
        if (!error.isEmpty())
            m_bProcessing = false;
        else if (nComType == ComType.TYPE_FILTER)
        {
            if (Utils.m_workUnit.m_nMask[m_nSelPhoto] == 0)
            {
                Utils.renameFile(Utils.getTempImageName(), Utils.getWorkImageName());
                ShowResult(Utils.getWorkImageName());
            }
            else
            {
                String  strParam[] = new String[4];

                strParam[0] = Utils.getTempImageName();
                strParam[1] = Utils.getWorkImageName();
                strParam[2] = String.format("%s/mask.png", Utils.OUT_TEMP_PATH);
                strParam[3] = String.format("%s/ovelayback.jpg", Utils.OUT_TEMP_PATH);
                MainActivity.m_instance.ProcessVideo(ComType.TYPE_MASK, strParam);
            }
        }
        else if (nComType == ComType.TYPE_MASK)
        {
            ShowResult(Utils.getWorkImageName());
        }
    }

    /**
     * Maps a filter index to the string passed as the third ProcessVideo parameter. MakeCommand
     * never asks for index 0, and an index outside 0..7 yields an empty string.
     */
    String  GetFilterValue(int nIndex)
    {
        String      strValue = "";

        switch (nIndex)
        {
            case 0 : strValue = "eq=1:1:1:1:1:1:1:1"; break;
            case 1 : strValue = "eq=1:0.2:0:1:0.7:0.9:0.9:1"; break;
            case 2 : strValue = "eq=1:0.2:0:1:0.9:0.8:0.7:1"; break;
            case 3 : strValue = "eq=1:0.2:0:1:0.5:0.8:0.9:1"; break;
            case 4 : strValue = "eq=1:0.2:0:1:0.9:0.8:0.7:1"; break;
            case 5 : strValue = "eq=1:0.2:0:1:0.6:0.9:0.7:1"; break;
            case 6 : strValue = "eq=1:0.2:0:1:1:0.7:1:1"; break;
            case 7 : strValue = "eq=1:0.2:0:1:1:1:1:1"; break;
        }
        return strValue;
    }
}
