/*
 * Plays one entry of Utils.m_videos, chosen by the gallery index argument, in a VideoView with a
 * play/pause button, a seek bar and time labels. Once the video is prepared, a background thread
 * posts the current position to the label and seek bar every 30 ms while m_running is true.
 * Leaving the screen clears that flag and returns to GalleryFragment.
 */
package com.briroto.happybirthday.Fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.Utils;

public class PlayerFragment extends BaseFragment {
    VideoView m_video;
    /**
     * Index into Utils.m_videos; it is 0 when no arguments are given.
     */
    int m_nVideoIndex;
    Button m_btnPlay;
    TextView m_txtPlayTime;
    TextView m_txtTotalTime;
    SeekBar m_seekbar;
    /**
     * Keeps the progress thread started in onPrepared looping; a later onPrepared starts no
     * second one. backTo and onDestroyView clear it to end that thread.
     */
    volatile boolean m_running;

    public PlayerFragment() {
        m_running = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_nVideoIndex = 0;
        if (getArguments() != null) {
            Bundle args = getArguments();

            m_nVideoIndex = args.getInt(Utils.m_keygalleryIndex);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_player, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupFragment(view);
    }

    void setupFragment(View parent) {
        ImageView btnBack = (ImageView) parent.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backTo();
            }
        });

        m_video = (VideoView) parent.findViewById(R.id.videoView);
        m_btnPlay = (Button) parent.findViewById(R.id.btn_play);
        m_btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playVideo();
            }
        });
        m_txtPlayTime = (TextView) parent.findViewById(R.id.txt_playtime);
        m_txtTotalTime = (TextView) parent.findViewById(R.id.txt_totaltime);
        m_seekbar = (SeekBar) parent.findViewById(R.id.progress_play);
        m_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The progress updates posted by the refresh thread also
                // fire this listener and are ignored here.
                if (fromUser) {
                    if (m_video.isPlaying()) {
                        m_video.pause();
                        m_btnPlay.setBackgroundResource(R.drawable.btn_video_play);
                    }
                    // Playback stays paused after a drag, and the play button icon was switched to
                    // match.
                    m_video.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        String strVideoNewName = Utils.m_videos.get(m_nVideoIndex).strFile;
        prepareVideo(strVideoNewName);
        // Called before preparation finishes; VideoView holds the start request and plays once the
        // video is prepared.
        playVideo();
    }

    /**
     * The listeners are set before setVideoPath so that this file's prepared and completion events
     * reach them.
     */
    void prepareVideo(String strFilePath) {
        if (m_video.isPlaying()) {
            m_video.seekTo(0);
        }
        m_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // The old flag is read before it is set, so only the first onPrepared starts a
                // thread.
                boolean bStarted = m_running;
                m_running = true;
                final int	duration = m_video.getDuration();
                // Setting the max in milliseconds puts seek positions and getCurrentPosition on
                // one scale.
                m_seekbar.setMax(mp.getDuration());
                m_txtTotalTime.setText(Utils.getFormattedTime(duration));

                // Refresh the play time and seek bar until playback is left
                if (!bStarted) new Thread(new Runnable() {
                    public void run() {
                        // The do-while runs at least one refresh. Each pass posts to the label's
                        // view so the views change on the UI thread, and the loop exits within
                        // about 30 ms after m_running is cleared.
                        do{
                            m_txtPlayTime.post(new Runnable(){
                                public void run() {
                                    m_txtPlayTime.setText(Utils.getFormattedTime(m_video.getCurrentPosition()));
                                    m_seekbar.setProgress(m_video.getCurrentPosition());
                                }
                            });
                            try {
                                Thread.sleep(30);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                        }while (m_running);
                    }
                }).start();
            }
        });
        m_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completeVideo();
            }
        });

        m_video.setVideoPath(strFilePath);
        // Shown before preparation completes; onPrepared sets the label again from the prepared
        // duration.
        m_txtTotalTime.setText(Utils.getFormattedTime(m_video.getDuration()));
    }
    /**
     * Toggles between pause and play and swaps the button icon to the action the next click will
     * take.
     */
    void playVideo() {
        if (m_video.isPlaying()) {
            m_video.pause();
            m_btnPlay.setBackgroundResource(R.drawable.btn_video_play);
        } else {
            m_video.start();
            m_btnPlay.setBackgroundResource(R.drawable.btn_video_pause);
        }
    }
    /**
     * Rewinds to the start without playing, ready for the play button.
     */
    void completeVideo() {
        m_video.seekTo(0);
        m_btnPlay.setBackgroundResource(R.drawable.btn_video_play);
    }

    void backTo() {
        // Stops the refresh thread before the fragment is replaced.
        m_running = false;
        if (m_video.isPlaying()) {
            m_video.pause();
        }
        MainActivity.m_instance.replaceFragment(new GalleryFragment(), 2, false);
    }

    @Override
    public void onBackPressed() {
        backTo();
    }

    @Override
    public void onDestroyView() {
        // Also stops the thread when the view goes away by some path other than backTo.
        m_running = false;
        super.onDestroyView();
    }
}
