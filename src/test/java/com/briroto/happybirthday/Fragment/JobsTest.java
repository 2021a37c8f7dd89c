/*
 * Runs each user job end to end in Robolectric: it builds MainActivity, taps real views, and
 * checks fragments, files, intents, dialogs and the static Utils state. Before each test, the
 * clean step wipes the app's output folder on disk. start, tap and back each idle the paused main
 * looper afterwards, and waitFor additionally polls for work on background threads. twoVideos
 * seeds saved videos and the data.db list, and media() registers the Media provider under the
 * media store authority. One check runs the ffprobe command, so that program must be installed to
 * measure the rendered video.
 */
package com.briroto.happybirthday.Fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.briroto.happybirthday.Crop.CropImageView;
import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.ProgressBar.ACProgressPie;
import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of the app, run from MainActivity by tapping its real views.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Job 16 relies on deleting OUT_FOLDER_PATH also removing this folder.
     */
    static final String TEMP = Utils.OUT_TEMP_PATH;
    MainActivity activity;

    @Before
    public void clean() throws Exception {
        // Only files are removed here; fields held in Utils keep whatever the previous test left
        // until the app overwrites them.
        deleteTree(new File(Utils.OUT_FOLDER_PATH));
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. A missing
     * path is tolerated: listFiles returns null and delete returns false.
     */
    static void deleteTree(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File f : files) deleteTree(f);
        file.delete();
    }

    void start(Intent intent) {
        // setup() drives the activity through create, start, resume and becoming visible.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
    }

    static void settle() {
        // The paused looper's clock moves forward 600 ms and every task due by then runs,
        // including fragment transactions and delayed posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Lets the main looper run until the background work is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 60 s of wall-clock time. The sleep gives background threads time to
        // work, and idleFor runs whatever they posted to the main thread.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    <T extends View> T view(int id) {
        // This searches the fragment shown right now, so after navigation the same id resolves on
        // the new screen. The cast to T is unchecked and only fails where the result is assigned.
        return shown().getView().findViewById(id);
    }

    void tap(int id) {
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(view(id).performClick());
        settle();
    }

    void back() {
        activity.onBackPressed();
        settle();
    }

    /** The app started, a template chosen, and the photo editor opened on slot 1. */
    PhotoFragment openPhotoEditor() {
        start(null);
        tap(R.id.btn_create);
        tap(R.id.template0);
        // btn_photo1 selects slot index 0, just as btn_photo3 in Job 4 gives m_nSelPhoto 2.
        tap(R.id.btn_photo1);
        return (PhotoFragment) shown();
    }

    static void writeDb(String line) throws Exception {
        new File(TEMP).mkdirs();
        // The list file is overwritten with exactly one line.
        Files.write(Paths.get(TEMP, "data.db"), (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String db() throws Exception {
        return new String(Files.readAllBytes(Paths.get(TEMP, "data.db")), StandardCharsets.UTF_8);
    }

    /** Two saved videos, each with its thumbnail; returns their paths. */
    static String[] twoVideos() throws Exception {
        new File(TEMP).mkdirs();
        // The names follow the digit pattern the app uses for its own videos, which Job 5's regex
        // also matches.
        String[] videos = {Utils.OUT_FOLDER_PATH + "/20260101_010101.mp4", Utils.OUT_FOLDER_PATH + "/20260102_020202.mp4"};
        for (int i = 0; i < 2; i++) {
            Files.copy(Paths.get("src/main/assets/sample0.mp4"), Paths.get(videos[i]));
            Files.copy(Paths.get("src/main/assets/photo" + i + ".jpg"), Paths.get(TEMP, "thumb" + i + ".jpg"));
        }
        // Fields are joined by '&' in the order path, date text, length and thumbnail, and records
        // are separated by '#'.
        writeDb(videos[0] + "&01/01/2026   01:01:01&00:10&" + TEMP + "/thumb0.jpg#"
                + videos[1] + "&01/02/2026   02:02:02&00:20&" + TEMP + "/thumb1.jpg");
        return videos;
    }

    /** The phone's media store as the jobs ask it: one picked photo's row; a scan keeps the file. */
    static class Media extends ContentProvider {
        String path;
        public boolean onCreate() { return true; }
        /**
         * The uri and selection are ignored. The row carries one value, so only a single-column
         * projection matches it.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(columns);
            row.addRow(new Object[] {path});
            return row;
        }
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            // The argument is taken as a file path and returned as a file Uri.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    static Media media() {
        Media media = new Media();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // attachInfo calls onCreate. Registering under MediaStore.AUTHORITY routes the app's media
        // store queries and calls to this object.
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        return media;
    }

    static int pixel(String file, int x, int y) {
        return BitmapFactory.decodeFile(file).getPixel(x, y);
    }

    /**
     * These pull the 8-bit channels out of an ARGB colour int.
     */
    static int red(int c) { return (c >> 16) & 0xff; }
    static int green(int c) { return (c >> 8) & 0xff; }
    static int blue(int c) { return c & 0xff; }

    static boolean near(int a, int b) {
        // A difference under 24 per channel absorbs JPEG re-encoding.
        return Math.abs(red(a) - red(b)) < 24 && Math.abs(green(a) - green(b)) < 24 && Math.abs(blue(a) - blue(b)) < 24;
    }

    /** Threads running PlayerFragment's progress loop. */
    static long pollers() {
        // The count includes any thread with a frame from a nested or anonymous class of
        // PlayerFragment, whose names contain '$'.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(PlayerFragment.class.getName() + "$"))).count();
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share down time t, and the midpoint move means listeners see two moves before
        // the up.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
        settle();
    }

    // Job 1
    @Test
    public void startShowsTheMainMenuAndReadsTheSavedList() throws Exception {
        // With no '#', this is a single record.
        writeDb("/sdcard/a.mp4&d&00:05&/sdcard/a.jpg");
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertFalse(activity.getSupportActionBar().isShowing());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // 100 is the request code that Job 16 later passes back to the activity.
        assertEquals(100, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(new File(TEMP).isDirectory());
        assertEquals(1, Utils.m_videos.size());
        assertEquals("/sdcard/a.mp4", Utils.m_videos.get(0).strFile);
        assertTrue(shown() instanceof MainFragment);
    }

    // Job 2
    @Test
    public void mainMenuOpensTemplatesGalleryAndStorePage() {
        start(null);
        tap(R.id.btn_create);
        assertTrue(shown() instanceof SelectFragment);
        back();
        tap(R.id.btn_videos);
        assertTrue(shown() instanceof GalleryFragment);
        back();

        tap(R.id.btn_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.briroto.happybirthday", store.getDataString());

        // No store app: the web page instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.briroto.happybirthday"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        tap(R.id.btn_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    // Job 3
    @Test
    public void templateTapStartsAWorkUnitWithItsPhotos() {
        start(null);
        tap(R.id.btn_create);
        tap(R.id.template2);

        assertEquals(2, Utils.m_workUnit.m_nVideoTemplate);
        for (int i = 0; i < 4; i++) {
            // The template tap copies the four photos into TEMP and records their paths in the
            // work unit.
            assertTrue(new File(TEMP + "/photo" + i + ".jpg").exists());
            assertEquals(TEMP + "/photo" + i + ".jpg", Utils.m_workUnit.m_strChangedImage[i]);
        }
        assertTrue(shown() instanceof ToolFragment);
        back();
        assertTrue(shown() instanceof MainFragment);
    }

    // Job 4
    @Test
    public void editingScreenShowsPhotosPlaysMusicAndOpensASlot() throws Exception {
        start(null);
        tap(R.id.btn_create);
        tap(R.id.template1);
        // The photos load asynchronously; the fourth having a drawable means loading is finished.
        waitFor(() -> ((ImageView) view(R.id.img_photo4)).getDrawable() != null);
        // Every data source now reports 60 s, so the players can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ToolFragment tool = (ToolFragment) shown();

        tap(R.id.btn_sound4);
        MediaPlayer first = tool.m_soundPlayer;
        tap(R.id.btn_sound3);
        // Choosing another sound releases the player of the previous one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(2, Utils.m_workUnit.m_nSound);
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("src/main/assets/music_1.mp3")),
                Files.readAllBytes(Paths.get(TEMP, "music.mp3"))));
        // The selected sound's button is disabled and the others stay enabled.
        assertFalse(view(R.id.btn_sound3).isEnabled());
        assertTrue(view(R.id.btn_sound1).isEnabled());

        // the preview, once the host hands it a surface, toggles on a tap
        tool.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 213);
        settle();
        View preview = view(R.id.textureView);
        // Each down event toggles playback; no up event is needed.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(((ToolFragment) shown()).mMediaPlayer.isPlaying());
        assertEquals(View.INVISIBLE, view(R.id.imgPlayIcon).getVisibility());
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(((ToolFragment) shown()).mMediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.imgPlayIcon).getVisibility());

        // leaving stops the music and releases both players
        MediaPlayer music = tool.m_soundPlayer, previewPlayer = tool.mMediaPlayer;
        assertTrue(music.isPlaying());
        back();
        assertTrue(shown() instanceof MainFragment);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(previewPlayer).getState());

        tap(R.id.btn_create);
        tap(R.id.template1);
        tap(R.id.btn_photo3);
        assertTrue(shown() instanceof PhotoFragment);
        assertEquals(2, PhotoFragment.m_nSelPhoto);
    }

    // Job 5, with the pie progress
    @Test
    public void doneMakesTheVideoSavesItNotifiesAndPlaysIt() throws Exception {
        start(null);
        tap(R.id.btn_create);
        tap(R.id.template3);
        tap(R.id.btn_sound2);

        tap(R.id.btn_done);
        // Declining the dialog keeps the editor and starts no render.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(shown() instanceof ToolFragment);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ACProgressPie);

        tap(R.id.btn_done);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Dialog pie = ShadowDialog.getLatestDialog();
        assertTrue(pie instanceof ACProgressPie && pie.isShowing());
        ((ACProgressPie) pie).setPiePercentage(0.25f);
        View content = ((ViewGroup) pie.findViewById(android.R.id.content)).getChildAt(0);
        // A spec of 0 is UNSPECIFIED; PieView ignores it anyway and reports its fixed size.
        content.measure(0, 0);
        int size = content.getMeasuredWidth();
        content.layout(0, 0, size, size);
        Bitmap drawn = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(drawn));
        // For size 360, (225, 135) lies about 64 px from the centre, inside the 126 px wedge and
        // within the first 90 degrees from the top. A value of 0 is a transparent pixel.
        assertTrue(drawn.getPixel(size * 5 / 8, size * 3 / 8) != 0); // the first quarter, top right
        assertEquals(0, drawn.getPixel(size * 3 / 8, size * 3 / 8));  // top left: not yet

        waitFor(() -> shown() instanceof PlayerFragment);
        assertFalse(pie.isShowing());
        // The pattern matches only rendered videos, not other files in the folder.
        File[] made = new File(Utils.OUT_FOLDER_PATH).listFiles((d, n) -> n.matches("\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, made.length);
        // The new video's record comes first in the saved list.
        assertTrue(db().startsWith(made[0].getPath() + "&"));
        assertEquals(made[0].getPath(), shadowOf((VideoView) view(R.id.videoView)).getVideoPath());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // before, four photos of 2 s, after; the music as its sound
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type",
                "-of", "csv=p=0", made[0].getPath()).start();
        String info = new String(probe.getInputStream().readAllBytes()).trim();
        assertTrue(info, info.contains("video") && info.contains("audio"));
        double seconds = Double.parseDouble(info.substring(info.lastIndexOf('\n') + 1));
        assertEquals(10, seconds, 0.3);

        // a render that fails shows the message and saves nothing
        back();
        back();
        tap(R.id.btn_create);
        tap(R.id.template3);
        // With the second photo's file missing, the render fails.
        assertTrue(new File(Utils.m_workUnit.m_strChangedImage[1]).delete());
        tap(R.id.btn_done);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !(shown() instanceof ToolFragment));
        assertTrue(shown() instanceof MainFragment);
        assertEquals("There is problem in sound's codec.", ShadowToast.getTextOfLatestToast());
        // The count is still the single video from the successful run, so the failure added no
        // record.
        assertEquals(1, Utils.m_videos.size());
    }

    // Job 6
    @Test
    public void filterChangesThePhotosColours() throws Exception {
        PhotoFragment editor = openPhotoEditor();
        int before = pixel(TEMP + "/photo0.jpg", 20, 20);

        tap(R.id.btn_filter2);
        waitFor(() -> !editor.m_bProcessing);
        int after = pixel(Utils.m_strFrame, 20, 20);
        assertEquals(Utils.getWorkImageName(), Utils.m_strFrame);
        // The original pixel is strongly coloured, which lets the near-equal red and green after
        // filtering show the desaturation.
        assertTrue(Math.abs(red(before) - green(before)) > 80);
        assertTrue(Math.abs(red(after) - green(after)) < 40); // no saturation left
        assertEquals(1, Utils.m_workUnit.m_nFilter[0]);
        assertFalse(view(R.id.btn_filter2).isEnabled());

        // a mask then runs on the filtered photo
        tap(R.id.btn_mask2);
        waitFor(() -> !editor.m_bProcessing);
        // The photo's centre keeps the filtered colour, so the mask ran on the filtered image
        // rather than the original.
        assertTrue(near(after, pixel(Utils.m_strFrame, 200, 200)));
        assertTrue(near(pixel(TEMP + "/ovelayback.jpg", 20, 20), pixel(Utils.m_strFrame, 20, 20)));

        // reopened, the slot's saved filter and mask take a single run
        back();
        List<Runnable> runs = new ArrayList<>();
        // AsyncTask work is collected instead of run, so counting the runnables counts the tasks
        // started.
        ShadowPausedAsyncTask.overrideExecutor(runs::add);
        tap(R.id.btn_photo1);
        assertEquals(1, runs.size());
    }

    // Job 7
    @Test
    public void maskPutsThePhotoInsideTheShapeOnTheOverlay() throws Exception {
        PhotoFragment editor = openPhotoEditor();
        tap(R.id.btn_mask2);
        waitFor(() -> !editor.m_bProcessing);

        String result = Utils.getWorkImageName();
        assertEquals(result, Utils.m_strFrame);
        assertTrue(near(pixel(TEMP + "/photo0.jpg", 200, 200), pixel(result, 200, 200))); // inside the circle
        assertTrue(near(pixel(TEMP + "/ovelayback.jpg", 20, 20), pixel(result, 20, 20)));
        assertEquals(2, Utils.m_workUnit.m_nMask[0]);
    }

    // Job 8
    @Test
    public void zoomButtonRecordsTheDirection() {
        openPhotoEditor();
        tap(R.id.btn_s_LT_out);
        // The top-left zoom-out button stores direction 4 and becomes disabled.
        assertEquals(4, Utils.m_workUnit.m_nScaleDirection[0]);
        assertFalse(view(R.id.btn_s_LT_out).isEnabled());
        assertTrue(view(R.id.btn_s_none).isEnabled());
    }

    // Job 9
    @Test
    public void cameraPhotoOpensTheCropScreenOnACopy() throws Exception {
        openPhotoEditor();
        media();
        tap(R.id.btn_camera);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // The camera is asked to write straight into the work image file.
        assertEquals(Uri.fromFile(new File(Utils.getWorkImageName())), asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // This plays the camera's part by writing a photo before the result arrives.
        Files.copy(Paths.get("src/main/assets/photo3.jpg"), Paths.get(Utils.getWorkImageName()), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        settle();
        assertTrue(shown() instanceof CropFragment);
        assertEquals(TEMP + "/work0.jpg", Utils.m_strFrame);
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("src/main/assets/photo3.jpg")), Files.readAllBytes(Paths.get(Utils.m_strFrame))));
    }

    // Job 10
    @Test
    public void pickedPhotoOpensTheCropScreenOnACopy() throws Exception {
        openPhotoEditor();
        tap(R.id.btn_gallery);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The pick intent is wrapped in a chooser, under EXTRA_INTENT.
        Intent pick = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        String picked = Utils.OUT_FOLDER_PATH + "/picked.jpg";
        Files.copy(Paths.get("src/main/assets/photo2.jpg"), Paths.get(picked));
        media().path = picked;
        // The provider ignores the row id and answers with the picked path.
        Uri row = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(row));
        settle();
        assertTrue(shown() instanceof CropFragment);
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(picked)), Files.readAllBytes(Paths.get(Utils.m_strFrame))));
    }

    // Job 11
    @Test
    public void cropMakesTheSlotsPhotoTheChosenFrame() throws Exception {
        openPhotoEditor();
        tap(R.id.btn_crop);
        CropImageView crop = view(R.id.CropWindow);

        // a crop that fails keeps the slot's photo and the crop screen
        File source = new File(Utils.m_strFrame), kept = new File(TEMP + "/kept.jpg");
        // Moving the source away makes the crop fail, and the slot keeps its original path.
        assertTrue(source.renameTo(kept));
        tap(R.id.lay_bottom);
        waitFor(() -> !((CropFragment) shown()).m_bProcessing);
        assertEquals(source.getPath(), Utils.m_workUnit.m_strOriginalImage[0]);
        assertTrue(kept.renameTo(source));

        // the 600x400 photo, fitted; the frame starts on the whole of it
        float scale = Math.min(crop.getWidth() / 600f, crop.getHeight() / 400f);
        float left = (crop.getWidth() - 600 * scale) / 2, top = (crop.getHeight() - 400 * scale) / 2;
        // The left-top corner is dragged to bitmap (150, 100) with the anchor at (600, 400). The
        // midway move gives t = (450 * 3 + 300 * 2) / 13 ... at the end, t = (450 * 3 + 300 * 2) /
        // 13 = 150, so the width is 450 and the height 300. Being at the corner exactly puts it
        // within grab reach.
        drag(crop, left, top, left + 150 * scale, top + 100 * scale);
        tap(R.id.lay_bottom);
        waitFor(() -> shown() instanceof PhotoFragment);

        String cropped = TEMP + "/work0.jpg";
        assertEquals(cropped, Utils.m_workUnit.m_strOriginalImage[0]);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped, size);
        // The tolerance of 2 allows for rounding in the crop and the encoder.
        assertEquals(450, size.outWidth, 2);
        assertEquals(300, size.outHeight, 2);
    }

    // Job 12
    @Test
    public void leavingThePhotoEditorKeepsItsResult() throws Exception {
        openPhotoEditor();
        String shownImage = Utils.m_strFrame;
        back();
        String changed = TEMP + "/changed0.jpg";
        // Leaving the editor copies the shown image to the slot's changed file.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(shownImage)), Files.readAllBytes(Paths.get(changed))));
        assertEquals(changed, Utils.m_workUnit.m_strChangedImage[0]);
        assertTrue(shown() instanceof ToolFragment);
        waitFor(() -> ((ImageView) view(R.id.img_photo1)).getDrawable() != null);
    }

    // Job 13
    @Test
    public void galleryPlaysSharesAndDeletes() throws Exception {
        String[] videos = twoVideos();
        start(null);
        tap(R.id.btn_videos);
        ListView list = view(R.id.listVieo);
        assertEquals(2, list.getAdapter().getCount());
        // getView builds row 1 on its own, so its length text can be read without a layout pass.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("00:20", ((TextView) row.findViewById(R.id.txtLength)).getText().toString());

        list.performItemClick(row, 1, 0);
        settle();
        assertEquals(videos[1], shadowOf((VideoView) view(R.id.videoView)).getVideoPath());
        back();

        tap(R.id.btn_share);
        assertEquals(View.VISIBLE, view(R.id.btn_cancel).getVisibility());
        ((ListView) view(R.id.listVieo)).performItemClick(null, 0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(new File(videos[0])), send.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(R.id.btn_cancel);
        assertEquals(View.VISIBLE, view(R.id.btn_share).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_cancel).getVisibility());

        tap(R.id.btn_remove);
        ((ListView) view(R.id.listVieo)).performItemClick(null, 0, 0);
        // Confirming the removal deletes the video, its thumbnail and its record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(videos[0]).exists());
        assertFalse(new File(TEMP + "/thumb0.jpg").exists());
        assertFalse(db().contains(videos[0]));
        assertEquals(1, ((ListView) view(R.id.listVieo)).getAdapter().getCount());
    }

    // Job 14
    @Test
    public void playerPlaysPausesSeeksAndRewinds() throws Exception {
        String[] videos = twoVideos();
        start(null);
        tap(R.id.btn_videos);
        ((ListView) view(R.id.listVieo)).performItemClick(null, 0, 0);
        settle();
        VideoView video = view(R.id.videoView);
        ShadowVideoView player = shadowOf(video);
        assertEquals(videos[0], player.getVideoPath());
        assertTrue(video.isPlaying());
        tap(R.id.btn_play);
        assertFalse(video.isPlaying());
        tap(R.id.btn_play);
        assertTrue(video.isPlaying());

        DataSource source = DataSource.toDataSource(videos[0]);
        // 125000 ms is shown as "02:05".
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(125000, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(videos[0]);
        media.prepare();
        player.setDuration(125000);
        // The shadow does not prepare by itself, so the listener is called by hand.
        player.getOnPreparedListener().onPrepared(media);
        settle();
        assertEquals("02:05", ((TextView) view(R.id.txt_totaltime)).getText().toString());
        // prepared again, as on a return from the background: still one progress thread
        Thread.sleep(100);
        long polling = pollers();
        player.getOnPreparedListener().onPrepared(media);
        Thread.sleep(100);
        assertEquals(polling, pollers());

        SeekBar seek = view(R.id.progress_play);
        // Dragging from a quarter to half of the bar seeks past 40 s of the 125 s video and leaves
        // it paused.
        drag(seek, seek.getWidth() / 4f, seek.getHeight() / 2f, seek.getWidth() / 2f, seek.getHeight() / 2f);
        assertFalse(video.isPlaying());
        assertTrue(video.getCurrentPosition() > 40000);

        player.getOnCompletionListener().onCompletion(media);
        // Completion rewinds to the start.
        assertEquals(0, video.getCurrentPosition());
        back();
        assertTrue(shown() instanceof GalleryFragment);
    }

    // Job 15
    @Test
    public void notificationOpensTheNewestVideo() throws Exception {
        String[] videos = twoVideos();
        // With this extra, the app opens the player on the second saved record.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notificationId", 9999));
        assertTrue(shown() instanceof PlayerFragment);
        assertEquals(videos[1], shadowOf((VideoView) view(R.id.videoView)).getVideoPath());

        // another app's extras: the main menu
        start(new Intent(Intent.ACTION_MAIN).putExtra("notificationId", 1));
        assertTrue(shown() instanceof MainFragment);
    }

    // Job 16
    @Test
    public void permissionGrantedLaterMakesTheWorkspace() {
        start(null);
        // The workspace is removed after start, so only the grant can recreate it.
        deleteTree(new File(Utils.OUT_FOLDER_PATH));
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(new File(TEMP).exists());

        // Clearing the list shows that the grant reloads it.
        Utils.m_videos = null;
        activity.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(MainActivity.m_bAgreeAccess);
        assertTrue(new File(TEMP).isDirectory());
        assertNotNull(Utils.m_videos);
    }

    // Job 17
    @Test
    public void undecodableFirstPhotoShowsTheMessageAndTheMenu() {
        start(null);
        tap(R.id.btn_create);
        // Rendering from a file that does not exist returns false and sends the app back to the
        // menu with the message.
        assertFalse(Utils.saveResultVideo(TEMP + "/missing.jpg"));
        settle();
        assertEquals("There is problem in sound's codec.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof MainFragment);
    }
}
