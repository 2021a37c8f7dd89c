/*
 * Main activity that loads the native media libraries, places the first fragment and exposes
 * native video and image operations to fragments. ProcessVideo runs one native call in an
 * AsyncTask and reports the outcome to the callback set through setCallback. ShowProgress and
 * HideProgress bracket such work with a pie dialog fed by a timer thread. A static m_instance lets
 * other classes reach the activity, and storage permission is requested at startup with its answer
 * stored in m_bAgreeAccess.
 */
package com.briroto.happybirthday;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.briroto.happybirthday.Fragment.MainFragment;
import com.briroto.happybirthday.Fragment.PlayerFragment;
import com.briroto.happybirthday.ProgressBar.ACProgressConstant;
import com.briroto.happybirthday.ProgressBar.ACProgressPie;
import com.briroto.happybirthday.Utils.ComType;
import com.briroto.happybirthday.Utils.FFMpegCallback;
import com.briroto.happybirthday.Utils.Utils;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class MainActivity extends BaseActivity {

    static{
        // Runs once when the class initializes, before any native method below can be called; a
        // library that cannot be found throws UnsatisfiedLinkError.
        System.loadLibrary("mp3lame");
        System.loadLibrary("x264_148");
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("postproc-53");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("avdevice-56");
        System.loadLibrary("sfftranscoder");
    }

    /**
     * The native entry points take every argument as a string, except VideoMix's trailing ints.
     * FFMpegTask reports a non-zero return as an error.
     */
    public static native int VideoCrop(
            String inputPath,
            String outputPath,
            String startTime,
            String duration,
            String inVideowidth,
            String inVideoheight);

    public static native int ImageMask(
            String inputPath,
            String maskPath,
            String outputPath,
            String maskPosition);

    public static native int ImageFilter(
            String inputPath,
            String outputPath,
            String Options);

    /**
     * The four trailing ints arrive as strCommand[8] to [11], parsed in FFMpegTask.
     */
    public static native int VideoMix(
            String videoInputPath1,
            String videoInputPath2,
            String videoInputPath3,
            String videoOutputPath,
            String videoCropSize,
            String videoCropOption,
            String videoRotateDegree,
            String videoSpeedDegree,
            int videoPlaySpeed,
            int videoStartNumber,
            int soundVolume,
            int bgVolume
            );

    /**
     * Set in onCreate and read by the adapters, the progress thread and ProcessVideo.
     */
    public static MainActivity m_instance;

    public static boolean m_bAgreeAccess;

    ACProgressPie mlDialog;

    public FFMpegCallback m_callback;
    /**
     * Written on the UI thread and read by the progress thread; volatile makes HideProgress's
     * reset visible to that loop.
     */
    volatile boolean m_bProgressing;
    /**
     * Percent shown by the dialog, changed only inside runOnUiThread blocks.
     */
    float m_nProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Let the system restore the previous state
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar bar = getSupportActionBar();
        bar.hide();

        // Select the layout for the activity
        setContentView(R.layout.activity_main );

        // If a permission request is still pending, initWorkspace runs again from
        // onRequestPermissionsResult once it is granted.
        verifyStoragePermissions(this);

        // Remember instance of activity
        m_instance = this;

        Utils.initWorkspace();

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

        // Only notificationId 9999 opens the player; any other start shows MainFragment.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.getInt("notificationId") == 9999)
        {
            Bundle args = new Bundle();
            // Opens the newest video, for example index 4 when there are 5; an empty list gives
            // -1.
            args.putInt(Utils.m_keygalleryIndex, Utils.m_videos.size() - 1);

            PlayerFragment playerFragment = new PlayerFragment();
            playerFragment.setArguments(args);
            replaceFragment(playerFragment, 1, false);
        }
        else
        {
            // Direction 0 means no animation; neither start fragment is put on the back stack.
            replaceFragment(MainFragment.newInstance(), 0, false);
        }
    }

    public void rateApp(){
        try {
            // The market link is tried first; if no app handles it, the web store URL is opened
            // instead.
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        }
        catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // NO_HISTORY keeps the store out of this task's history, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as a separate task; older versions use CLEAR_WHEN_TASK_RESET.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        intent.addFlags(flags);
        return intent;
    }

    public void ShowErrorMessage()
    {
        Toast.makeText(this, "There is problem in sound's codec.", Toast.LENGTH_SHORT).show();

        // Direction 2 slides the main screen in from the right.
        replaceFragment(MainFragment.newInstance(), 2, false);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // BaseActivity's abstract function
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public int getFragmentContainerId()
    {
        return R.id.fragment_container;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to the current fragment and super is not called. onCreate sets
        // m_currentFragment in both of its branches.
        m_currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // FFMPEG callback function
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setCallback(FFMpegCallback callback)
    {
        m_callback = callback;
    }

    public boolean ProcessVideo(int nType, String strCommand[])
    {
        // Only emptiness is checked; each type still needs its full count, for example 6 entries
        // for TYPE_CROP.
        if( strCommand.length == 0 ) return false;

        FFMpegTask ffmpegTask = new FFMpegTask(m_instance, nType, strCommand);
        ffmpegTask.execute();

        return true;
    }

    /**
     * Being static, it reaches the activity only through m_activity.
     */
    private static class FFMpegTask extends AsyncTask<Void, Integer, Void> {
        MainActivity m_activity;
        int m_type;
        String[] m_strCommand;
        int m_nResult;

        FFMpegTask(MainActivity pContext, int type, String[] strCommand)
        {
            super();
            m_activity = pContext;
            m_type = type;
            m_strCommand = strCommand;
        }

        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A type that matches no branch leaves m_nResult at 0, which is reported as success.
            if( m_type == ComType.TYPE_CROP ) {
                m_nResult = VideoCrop(
                        m_strCommand[0],
                        m_strCommand[1],
                        m_strCommand[2],
                        m_strCommand[3],
                        m_strCommand[4],
                        m_strCommand[5] );
            }
            else if( m_type == ComType.TYPE_MASK )
            {
                m_nResult = ImageMask(
                        m_strCommand[0],
                        m_strCommand[1],
                        m_strCommand[2],
                        m_strCommand[3]);
            }
            else if( m_type == ComType.TYPE_FILTER )
            {
                m_nResult = ImageFilter(
                        m_strCommand[0],
                        m_strCommand[1],
                        m_strCommand[2]);
            }
            else if( m_type == ComType.TYPE_MIX_VIDEO )
            {
                // Needs 12 entries, and entries 8 to 11 must be decimal integers or
                // Integer.parseInt throws on the background thread.
                m_nResult = VideoMix(m_strCommand[0],m_strCommand[1],m_strCommand[2],m_strCommand[3],
                m_strCommand[4],m_strCommand[5],m_strCommand[6],m_strCommand[7],Integer.parseInt(m_strCommand[8]),Integer.parseInt(m_strCommand[9]),Integer.parseInt(m_strCommand[10]),Integer.parseInt(m_strCommand[11]));
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground.
         */
        protected void onPostExecute(Void result) {
            // Reports "" when the native call returned 0, else its error code. m_callback must be
            // set before ProcessVideo runs.
            m_activity.m_callback.FFMpegCompleted(m_type, m_nResult == 0 ? "" : "error " + m_nResult);
        }
    }







    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Processing functions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void ShowProgress(){
        // The dialog is built once and reused by later calls.
        if(mlDialog == null) {
            mlDialog = new ACProgressPie.Builder(this)
                    .ringColor(Color.WHITE)
                    .pieColor(Color.WHITE)
                    .updateType(ACProgressConstant.PIE_MANUAL_UPDATE)
                    .build();

            mlDialog.setCancelable(false);
        }

        m_bProgressing = true;

        mlDialog.show();

        // Each call restarts the pie at zero and starts a new timer thread.
        m_nProgress = 0;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Each 200 ms tick adds 0.12 up to 97, so the pie climbs 0.6% a second and reaches
                // 97% after about 162 s. The do-while posts at least one update even if
                // HideProgress already ran.
                do
                {
                    MainActivity.m_instance.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The pie takes a fraction, so 48 percent is passed as 0.48.
                            mlDialog.setPiePercentage(m_nProgress / 100);
                            if(m_nProgress < 97)m_nProgress += 0.12;
                        }
                    });

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                while(m_bProgressing);
            }
        });

        thread.start();
    }

    public void HideProgress()
    {
        if(mlDialog != null && mlDialog.isShowing()){
            mlDialog.dismiss();
        }

        // The thread stops at its next check, so one more update may still be posted after
        // dismissal.
        m_bProgressing = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overloading functions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 100 is the request code used by verifyStoragePermissions. Only the first result, write
        // storage, is checked, so the camera and read answers do not affect m_bAgreeAccess.
        if(requestCode == 100)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                m_bAgreeAccess = true;
                Utils.initWorkspace();
            }
        }
    }

    /**
     * Returns true only when write access is already granted or the device is below Android M;
     * while a request is pending it returns false and the answer arrives in
     * onRequestPermissionsResult.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        m_bAgreeAccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
            } else {
                m_bAgreeAccess = true;
            }
        } else {
            m_bAgreeAccess = true;
        }

        return m_bAgreeAccess;
    }

}
