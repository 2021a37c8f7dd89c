/*
 * Displays a bitmap scaled to fit the view and lets the user move or resize an aspect-locked crop
 * frame held in bitmap pixels. initialize must run first: until a bitmap is set, onDraw draws
 * nothing and onTouchEvent declines every event. Both onDraw and onTouchEvent call fitBitmap
 * first, so m_scale and m_shown always match the current view size before any conversion between
 * view and bitmap coordinates. ACTION_DOWN records in m_grab what was hit, each ACTION_MOVE hands
 * the pointer to moveFrame or resizeFrame, and getCropRect reads the result back as whole pixels.
 */
package com.briroto.happybirthday.Crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted inside the view with a crop frame of a fixed aspect over it. Dragging
 * inside the frame moves it, dragging a corner resizes it; the frame always stays on the bitmap.
 * The frame is kept in the bitmap's own pixels.
 */
public class CropImageView extends View {

    /**
     * The frame's aspect is mAspectX:mAspectY. initialize and resizeFrame divide by these values,
     * so neither part may be zero.
     */
    public static class CropParam {
        public int mAspectX;
        public int mAspectY;
    }

    /**
     * m_grab holds GRAB_NONE, a corner index from 0 to 3, or GRAB_MOVE, which sits just past the
     * corner indices.
     */
    static final int GRAB_NONE = -1;
    static final int GRAB_MOVE = 4;
    /**
     * Corners 0 to 3: left-top, right-top, right-bottom, left-bottom.
     */
    static final int[] CORNER_X = {-1, 1, 1, -1};
    /**
     * A sign of -1 picks the left or top edge and +1 the right or bottom edge. resizeFrame also
     * multiplies offsets by it, so growing outward from the anchor always counts as positive.
     */
    static final int[] CORNER_Y = {-1, -1, 1, 1};
    /**
     * This is in bitmap pixels. resizeFrame never lets the width fall below it unless the room
     * left to the bitmap's edge is smaller still.
     */
    static final float MIN_SIZE = 32;

    Bitmap m_bitmap;
    CropParam m_param;
    RectF m_crop = new RectF();
    /**
     * Where the scaled bitmap lands in view coordinates; it is centred, with letterbox margins on
     * one axis.
     */
    RectF m_shown = new RectF();
    /**
     * View pixels per bitmap pixel, used both to draw the frame and to turn touches back into
     * bitmap pixels.
     */
    float m_scale;
    int m_grab = GRAB_NONE;
    /**
     * The previous touch in bitmap pixels. Every event updates it, so each move uses the distance
     * since the last event.
     */
    float m_lastX, m_lastY;
    Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts with the largest frame of the aspect, centred on the bitmap.
     */
    public void initialize(Bitmap bitmap, CropParam param) {
        m_bitmap = bitmap;
        m_param = param;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float fw = w;
        // For a 600x600 bitmap at 3:2, fh = 600 * 2 / 3 = 400, which fits, so the frame is (0,
        // 100, 600, 500).
        float fh = w * param.mAspectY / param.mAspectX;
        // If the full-width frame would be taller than the bitmap, fit the height instead and
        // derive the width from it.
        if (fh > h) {
            fh = h;
            fw = h * param.mAspectX / param.mAspectY;
        }
        m_crop.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        invalidate();
    }

    /**
     * The frame in the bitmap's pixels.
     */
    public Rect getCropRect() {
        Rect rect = new Rect();
        // RectF.round rounds each edge to the nearest integer, so the returned size can differ by
        // a pixel from the float frame.
        m_crop.round(rect);
        return rect;
    }

    void fitBitmap() {
        // The smaller ratio keeps the whole bitmap visible. A 600x600 bitmap in a 300x300 view
        // gives a scale of 0.5 and m_shown = (0, 0, 300, 300).
        m_scale = Math.min((float) getWidth() / m_bitmap.getWidth(), (float) getHeight() / m_bitmap.getHeight());
        float w = m_bitmap.getWidth() * m_scale;
        float h = m_bitmap.getHeight() * m_scale;
        m_shown.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before initialize.
        if (m_bitmap == null) return;
        fitBitmap();
        canvas.drawBitmap(m_bitmap, null, m_shown, null);

        // The frame is mapped from bitmap pixels to view pixels: scaled by m_scale, then offset by
        // the bitmap's shown origin.
        RectF frame = new RectF(m_shown.left + m_crop.left * m_scale, m_shown.top + m_crop.top * m_scale,
                m_shown.left + m_crop.right * m_scale, m_shown.top + m_crop.bottom * m_scale);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(0x99000000);
        // Four bands shade everything outside the frame. The top and bottom bands span the full
        // width, while the left and right bands run only between the frame's top and bottom, so no
        // area is painted twice.
        canvas.drawRect(m_shown.left, m_shown.top, m_shown.right, frame.top, m_paint);
        canvas.drawRect(m_shown.left, frame.bottom, m_shown.right, m_shown.bottom, m_paint);
        canvas.drawRect(m_shown.left, frame.top, frame.left, frame.bottom, m_paint);
        canvas.drawRect(frame.right, frame.top, m_shown.right, frame.bottom, m_paint);

        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(3);
        m_paint.setColor(Color.WHITE);
        canvas.drawRect(frame, m_paint);
        for (int i = 0; i < 4; i++) {
            // A ring of radius 12 marks each corner handle. The same sign tables as in the touch
            // code pick the corner's edges.
            canvas.drawCircle(CORNER_X[i] < 0 ? frame.left : frame.right, CORNER_Y[i] < 0 ? frame.top : frame.bottom, 12, m_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_bitmap == null) return false;
        // Refitting here makes touches map correctly even if the view was resized since the last
        // draw.
        fitBitmap();
        // The touch in the bitmap's pixels
        float x = (event.getX() - m_shown.left) / m_scale;
        float y = (event.getY() - m_shown.top) / m_scale;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_grab = GRAB_NONE;
                // The grab radius is 24 dp expressed in bitmap pixels. At density 1 and a scale of
                // 0.5, a touch within 48 bitmap pixels of a corner grabs it.
                float reach = 24 * getResources().getDisplayMetrics().density / m_scale;
                for (int i = 0; i < 4; i++) {
                    float cx = CORNER_X[i] < 0 ? m_crop.left : m_crop.right;
                    float cy = CORNER_Y[i] < 0 ? m_crop.top : m_crop.bottom;
                    // The loop does not stop at the first hit, so when a small frame puts several
                    // corners in reach, the highest index wins.
                    if (Math.abs(x - cx) <= reach && Math.abs(y - cy) <= reach) m_grab = i;
                }
                // Corners take priority; only a touch inside the frame that misses every corner
                // moves it.
                if (m_grab == GRAB_NONE && m_crop.contains(x, y)) m_grab = GRAB_MOVE;
                break;
            case MotionEvent.ACTION_MOVE:
                // m_lastX and m_lastY were set by the previous event, including the down, so the
                // first move is measured from the touch-down point.
                if (m_grab == GRAB_MOVE) moveFrame(x - m_lastX, y - m_lastY);
                else if (m_grab != GRAB_NONE) resizeFrame(m_grab, x, y);
                invalidate();
                break;
            default:
                // Up, cancel and every other action release the grab.
                m_grab = GRAB_NONE;
        }
        m_lastX = x;
        m_lastY = y;
        // Returning false on a down that grabbed nothing tells Android this view does not want the
        // rest of the gesture.
        return m_grab != GRAB_NONE;
    }

    void moveFrame(float dx, float dy) {
        // The shift is clamped between -left and the space left to the right edge, so the frame
        // stops at the bitmap's border. For a (0, 100, 600, 500) frame on a 600x600 bitmap, a drag
        // of 850 down is cut to 100, giving (0, 200, 600, 600).
        dx = Math.max(-m_crop.left, Math.min(dx, m_bitmap.getWidth() - m_crop.right));
        dy = Math.max(-m_crop.top, Math.min(dy, m_bitmap.getHeight() - m_crop.bottom));
        m_crop.offset(dx, dy);
    }

    /**
     * The corner follows (x, y) while the opposite corner stays; the aspect is kept and the frame
     * grows no further than the bitmap's edge.
     */
    void resizeFrame(int corner, float x, float y) {
        float ax = m_param.mAspectX;
        float ay = m_param.mAspectY;
        // The anchor is the corner opposite the one dragged.
        float anchorX = CORNER_X[corner] < 0 ? m_crop.right : m_crop.left;
        float anchorY = CORNER_Y[corner] < 0 ? m_crop.bottom : m_crop.top;
        // Room is the distance from the anchor to the bitmap edge in the direction this corner
        // grows.
        float roomX = CORNER_X[corner] < 0 ? anchorX : m_bitmap.getWidth() - anchorX;
        float roomY = CORNER_Y[corner] < 0 ? anchorY : m_bitmap.getHeight() - anchorY;
        // The height room is turned into a width through the aspect, so maxW is the widest frame
        // that fits both ways.
        float maxW = Math.min(roomX, roomY * ax / ay);

        // The pointer projected on the frame's diagonal from the anchor
        float t = (CORNER_X[corner] * (x - anchorX) * ax + CORNER_Y[corner] * (y - anchorY) * ay) / (ax * ax + ay * ay);
        // Start from the projected width t * ax, raise it to MIN_SIZE (or maxW if that is
        // smaller), then cap it at maxW. Dragging the right-bottom corner of (0, 200, 600, 600) at
        // 3:2 to (300, 600) gives t = (300 * 3 + 400 * 2) / 13 ≈ 130.8 and w ≈ 392.3, h ≈ 261.5,
        // which rounds to (0, 200, 392, 462).
        float w = Math.min(Math.max(t * ax, Math.min(MIN_SIZE, maxW)), maxW);
        float h = w * ay / ax;

        // Corners on the left or top grow away from the anchor toward smaller coordinates, so
        // their edge is the anchor minus the size.
        float left = CORNER_X[corner] < 0 ? anchorX - w : anchorX;
        float top = CORNER_Y[corner] < 0 ? anchorY - h : anchorY;
        m_crop.set(left, top, left + w, top + h);
    }
}
