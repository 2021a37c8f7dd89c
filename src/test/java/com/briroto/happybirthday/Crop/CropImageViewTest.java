package com.briroto.happybirthday.Crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {
    CropImageView view;

    void drag(float x0, float y0, float x1, float y1) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The frame stays 3:2 and on the 600x600 bitmap. */
    Rect frame() {
        Rect r = view.getCropRect();
        assertTrue(r.toString(), r.left >= 0 && r.top >= 0 && r.right <= 600 && r.bottom <= 600);
        assertEquals(r.width() * 2, r.height() * 3, 3);
        return r;
    }

    @Test
    public void frameKeepsItsAspectAndStaysOnTheBitmap() {
        view = new CropImageView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 300, 300); // the bitmap shown at half size
        CropImageView.CropParam param = new CropImageView.CropParam();
        param.mAspectX = 3;
        param.mAspectY = 2;
        view.initialize(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888), param);
        assertEquals(new Rect(0, 100, 600, 500), frame()); // the largest, centred

        drag(150, 150, 150, 1000); // moved far down: it stops at the edge
        assertEquals(new Rect(0, 200, 600, 600), frame());

        drag(300, 300, 150, 300); // the right-bottom corner in
        Rect smaller = frame();
        assertEquals(new Rect(0, 200, 392, 462), smaller);

        drag(50, 150, 1000, -1000); // moved far up and right
        assertEquals(new Rect(600 - smaller.width(), 0, 600, smaller.height()), frame());

        drag(208 / 2f, 262 / 2f, -500, 1000); // the left-bottom corner far out: as large as the edges let it
        assertEquals(new Rect(0, 0, 600, 400), frame());
    }
}
