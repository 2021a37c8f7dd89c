/*
 * Drives the editing screen for the current Utils.m_workUnit: it shows the four edited photos,
 * lets the user pick one of five soundtrack choices, plays a looping sample clip in a TextureView,
 * and on confirmation renders the final video. Two MediaPlayers run side by side, mMediaPlayer for
 * the preview and m_soundPlayer for music, and both are torn down before opening the photo editor,
 * before rendering and when the view is destroyed. Rendering copies template clips into the temp
 * folder and hands a twelve-entry parameter array to MainActivity.ProcessVideo. The outcome is
 * handled in FFMpegCompleted, and setupFragment passes this fragment to MainActivity.setCallback.
 */
package com.briroto.happybirthday.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.ComType;
import com.briroto.happybirthday.Utils.FFMpegCallback;
import com.briroto.happybirthday.Utils.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class ToolFragment extends BaseFragment implements FFMpegCallback, View.OnClickListener, TextureView.SurfaceTextureListener
{
    /**
     * One thumbnail per photo slot. setupFragment fills entries 0 to 3, and initFragment loads
     * each one from the work unit's edited image path.
     */
    ImageView []m_imgPhotos = new ImageView[Utils.PHOTO_COUNT];

    /**
     * Five soundtrack buttons: position 0 means no music, and position n plays asset
     * music_(n-1).mp3.
     */
    ImageView []m_btnSounds = new ImageView[5];

    /**
     * Overlay that is shown whenever the preview is paused or has no player, and hidden while it
     * plays.
     */
    ImageView m_imgPlayIcon;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_tool, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupFragment(view);
    }

    void setupFragment(View parent)
    {
        // Registers this fragment as the FFMpegCallback target, so the render started in
        // MakeCommand can report back through FFMpegCompleted.
        MainActivity.m_instance.setCallback(this);
        parent.findViewById(R.id.btn_back).setOnClickListener(this);
        parent.findViewById(R.id.btn_list).setOnClickListener(this);
        parent.findViewById(R.id.btn_done).setOnClickListener(this);

        parent.findViewById(R.id.btn_photo1).setOnClickListener(this);
        parent.findViewById(R.id.btn_photo2).setOnClickListener(this);
        parent.findViewById(R.id.btn_photo3).setOnClickListener(this);
        parent.findViewById(R.id.btn_photo4).setOnClickListener(this);

        m_imgPhotos[0] = (ImageView)parent.findViewById(R.id.img_photo1);
        m_imgPhotos[1] = (ImageView)parent.findViewById(R.id.img_photo2);
        m_imgPhotos[2] = (ImageView)parent.findViewById(R.id.img_photo3);
        m_imgPhotos[3] = (ImageView)parent.findViewById(R.id.img_photo4);

        m_btnSounds[0] = (ImageView)parent.findViewById(R.id.btn_sound1);
        m_btnSounds[1] = (ImageView)parent.findViewById(R.id.btn_sound2);
        m_btnSounds[2] = (ImageView)parent.findViewById(R.id.btn_sound3);
        m_btnSounds[3] = (ImageView)parent.findViewById(R.id.btn_sound4);
        m_btnSounds[4] = (ImageView)parent.findViewById(R.id.btn_sound5);

        m_imgPlayIcon = (ImageView)parent.findViewById(R.id.imgPlayIcon);
        // initFragment needs the sound buttons and thumbnails looked up above. initVideo then
        // sizes the preview and waits for its surface.
        initFragment();
        initVideo(parent);
    }

    /**
     * Preview player. It is null until onSurfaceTextureAvailable builds it, and null again after
     * StopVideo releases it.
     */
    MediaPlayer mMediaPlayer;

    private void initVideo(View parent) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        MainActivity.m_instance.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Preview keeps a 900x600 aspect ratio across the screen width
        int nWidth = displaymetrics.widthPixels;
        // Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen gives 1080
        // * 600 / 900 = 720 pixels of height.
        int nHeight = nWidth * 600 / 900;

        final TextureView textureView = (TextureView) parent.findViewById(R.id.textureView);
        textureView.setLayoutParams(new FrameLayout.LayoutParams(nWidth, nHeight));
        textureView.setSurfaceTextureListener(this);
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press toggles playback through playVideo and is consumed. Every other
                // action returns false.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    playVideo();
                    return true;
                }
                return false;
            }
        });
    }

    void initFragment()
    {
        int i;
        for(i=0;i<m_btnSounds.length;i++) {
            m_btnSounds[i].setOnClickListener(this);
        }

        for(i=0;i<m_imgPhotos.length;i++)
        {
            // A slot is loaded only if its edited file exists. NO_CACHE skips Picasso's memory
            // cache, so a file rewritten by the photo editor shows its new contents, and fit
            // scales the image to the ImageView.
            File file = new File(Utils.m_workUnit.m_strChangedImage[i]);
            if(file.exists())
                Picasso.with(getContext()).load(file).memoryPolicy(MemoryPolicy.NO_CACHE).fit().into(m_imgPhotos[i]);

            m_btnSounds[i].setOnClickListener(this);
        }

        // Restores the saved sound choice. This also disables that choice's button and starts the
        // music when the index is above 0.
        switchSound(Utils.m_workUnit.m_nSound);
    }

    void ConvertVideo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.m_instance);
        builder.setTitle(getActivity().getResources().getString(R.string.dialog_title));
        builder.setMessage(getActivity().getResources().getString(R.string.dialog_create_video));
        builder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes stops both players before MakeCommand, so nothing plays while the render
                // runs.
                StopVideo();
                pauseMusic();
                MakeCommand();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    void backTo()
    {
        MainActivity.m_instance.replaceFragment(new MainFragment(), 2, false);
    }

    @Override
    public void onBackPressed() {
        backTo();
    }

    /**
     * However the screen is left, the preview and the music stop and their players are released.
     */
    @Override
    public void onDestroyView() {
        StopVideo();
        pauseMusic();
        super.onDestroyView();
    }

    void openPhotoEditor(int nIndex)
    {
        StopVideo();
        pauseMusic();

        // The slot index travels in the arguments under Utils.m_keygalleryIndex, the same key that
        // PlayerFragment receives in FFMpegCompleted.
        Bundle args = new Bundle();
        args.putInt(Utils.m_keygalleryIndex, nIndex);

        PhotoFragment photoFrag = new PhotoFragment();
        photoFrag.setArguments(args);

        MainActivity.m_instance.replaceFragment(photoFrag, 1, false);
    }
    void switchSound(int nIndex)
    {
        // Selecting a sound pauses the preview first.
        pauseVideo();
        Utils.m_workUnit.m_nSound = nIndex;
        // Only the chosen button is disabled, so the current choice can't be clicked again, and
        // every other button is enabled.
        for(int i=0;i<m_btnSounds.length;i++) {
            if(nIndex == i) {
                m_btnSounds[i].setEnabled(false);
            }
            else {
                m_btnSounds[i].setEnabled(true);
            }
        }

        // Index 0 means silence, and the copy is then skipped by short-circuit. Otherwise the
        // asset number is one lower than the index, so index 2 copies music_1.mp3 to music.mp3. If
        // the copy fails or the index is 0, pauseMusic stops and releases the music player.
        if(Utils.m_workUnit.m_nSound>0 && Utils.copyAssetsToSdcard(String.format("music_%d.mp3", nIndex - 1), "music.mp3"))
            playMusic();
        else
            pauseMusic();
    }

    void playVideo()
    {
        // Acts as a toggle: it starts a paused preview and hides the icon, and otherwise pauses.
        // With no player, it only shows the icon.
        if(mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            m_imgPlayIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            pauseVideo();
        }
    }

    void pauseVideo()
    {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        m_imgPlayIcon.setVisibility(View.VISIBLE);
    }

    void StopVideo()
    {
        // After release the field is cleared, so playVideo and pauseVideo skip the dead player. A
        // new preview player is made only in onSurfaceTextureAvailable.
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    void playMusic()
    {
        // Releasing any earlier player first keeps at most one music player alive, and the track
        // always restarts from the beginning.
        pauseMusic();
        if (Utils.m_workUnit.m_nSound > 0) {
            try {
                // Reads music.mp3 from Utils.OUT_TEMP_PATH, the file that switchSound copies.
                // prepare is synchronous, and any failure leaves m_soundPlayer set but with no
                // music playing.
                m_soundPlayer = new MediaPlayer();
                m_soundPlayer.setDataSource(String.format("%s/music.mp3", Utils.OUT_TEMP_PATH));
                m_soundPlayer.prepare();
                m_soundPlayer.start();
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Uses stop, then releases and drops the player, so the next playMusic starts the track from
     * the beginning with a new player.
     */
    void pauseMusic()
    {
        if(m_soundPlayer != null && m_soundPlayer.isPlaying()) {
            m_soundPlayer.stop();
        }
        if(m_soundPlayer != null) m_soundPlayer.release();
        m_soundPlayer = null;
    }

    /**
     * Music player. It is null after pauseMusic, and so while sound 0 is selected.
     */
    MediaPlayer m_soundPlayer;
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_back:
                StopVideo();
                backTo();
                break;
            case R.id.btn_list:
                // Leaving for the gallery stops the preview and sets the shared gallery flag
                // first.
                StopVideo();
                GalleryFragment.m_bShow = true;
                MainActivity.m_instance.replaceFragment(new GalleryFragment(), 1, false);
                break;
            case R.id.btn_done:
                // The dialog does not block, so the gallery flag is set whether or not the user
                // confirms.
                ConvertVideo();
                GalleryFragment.m_bShow = true;
                break;
            case R.id.btn_photo1:
                openPhotoEditor(0);
                break;
            case R.id.btn_photo2:
                openPhotoEditor(1);
                break;
            case R.id.btn_photo3:
                openPhotoEditor(2);
                break;
            case R.id.btn_photo4:
                openPhotoEditor(3);
                break;
            // Sound buttons 1 to 5 map to indexes 0 to 4, and button 1 selects silence.
            case R.id.btn_sound1:
                switchSound(0);
                break;
            case R.id.btn_sound2:
                switchSound(1);
                break;
            case R.id.btn_sound3:
                switchSound(2);
                break;
            case R.id.btn_sound4:
                switchSound(3);
                break;
            case R.id.btn_sound5:
                switchSound(4);
                break;
        }
    }

    public void MakeCommand()
    {
        // Both template clips for the current m_nVideoTemplate must copy, otherwise the render is
        // dropped with no message. With template 2, the assets are before_2.mp4 and after_2.mp4.
        if(!Utils.copyAssetsToSdcard(String.format("before_%d.mp4", Utils.m_workUnit.m_nVideoTemplate), "before.mp4"))
            return;
        if(!Utils.copyAssetsToSdcard(String.format("after_%d.mp4", Utils.m_workUnit.m_nVideoTemplate), "after.mp4"))
            return;

        // An empty music path is passed when sound 0 is selected. Otherwise the path points at the
        // music.mp3 copied by the last switchSound.
        String strMusic = (Utils.m_workUnit.m_nSound == 0)?"":String.format("%s/music.mp3", Utils.OUT_TEMP_PATH);
        String strBeforeVideo = String.format("%s/before.mp4", Utils.OUT_TEMP_PATH);
        String strAfterVideo = String.format("%s/after.mp4", Utils.OUT_TEMP_PATH);
        String strOutpath = Utils.getResultVideoName();

        // The positions are fixed: 0 is the music, 1 and 2 are the before and after clips, 3 is
        // the output path, 4 to 7 are the four edited image paths, and 8 to 11 are each slot's
        // scale direction as a decimal string.
        String strParam[] = new String[12];
        strParam[0] = strMusic;
        strParam[1] = strBeforeVideo;
        strParam[2] = strAfterVideo;
        strParam[3] = strOutpath;

        strParam[4] = Utils.m_workUnit.m_strChangedImage[0];
        strParam[5] = Utils.m_workUnit.m_strChangedImage[1];
        strParam[6] = Utils.m_workUnit.m_strChangedImage[2];
        strParam[7] = Utils.m_workUnit.m_strChangedImage[3];

        strParam[8] = "" + Utils.m_workUnit.m_nScaleDirection[0];
        strParam[9] = "" + Utils.m_workUnit.m_nScaleDirection[1];
        strParam[10] = "" + Utils.m_workUnit.m_nScaleDirection[2];
        strParam[11] = "" + Utils.m_workUnit.m_nScaleDirection[3];

        Utils.CancelNotification();
        // Progress is shown before ProcessVideo starts, and FFMpegCompleted hides it again.
        MainActivity.m_instance.ShowProgress();
        MainActivity.m_instance.ProcessVideo(ComType.TYPE_MIX_VIDEO, strParam);
    }

    /**
     * Cleanup runs whatever the error argument holds. A failed render shows the error message;
     * otherwise opening the player depends only on saveResultVideo, and the new video is taken to
     * be the last entry of Utils.m_videos.
     */
    @Override
    public void FFMpegCompleted(int nComType, String error)
    {
        // Only the two template copies made by MakeCommand are deleted. music.mp3 stays in place.
        Utils.RemoveFile("before.mp4");
        Utils.RemoveFile("after.mp4");
        MainActivity.m_instance.HideProgress();
        if(!error.isEmpty())
            MainActivity.m_instance.ShowErrorMessage();
        else if(Utils.saveResultVideo(Utils.m_workUnit.m_strChangedImage[0])) {
            Bundle args = new Bundle();
            // If three videos are listed after saving, the player opens index 2.
            args.putInt(Utils.m_keygalleryIndex, Utils.m_videos.size()-1);
            PlayerFragment playerFragment = new PlayerFragment();
            playerFragment.setArguments(args);
            MainActivity.m_instance.replaceFragment(playerFragment, 1, false);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface surface = new Surface(surfaceTexture);
        try {
            // The clip is read straight from the app's assets through a descriptor with its offset
            // and length. The descriptor can be closed once setDataSource returns.
            AssetFileDescriptor afd = MainActivity.m_instance.getAssets().openFd(String.format("sample%d.mp4", 0));
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setLooping(true);
            // prepareAsync returns at once, and playback waits for a tap on the preview. Any of
            // the caught exceptions leaves the preview without a working player and shows no
            // message.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                }
            });
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself. The preview
        // player is stopped separately, by StopVideo.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
