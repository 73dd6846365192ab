/*
 * Draws a resizable scan rectangle over the view. The whole view is dimmed and a lighter rectangle
 * is drawn inside, with a draggable handle ball on each of its four corners. setArea builds the
 * corners and balls, and it must run with a live context before the view first draws or handles a
 * touch. Dragging one ball moves the other three as mirror images, so the rectangle grows or
 * shrinks about its center. When the finger lifts, the new size goes to the CameraManager given
 * through setCameraManager, and the edges are stored through AppConfig.
 */
package com.zalnerio.xscanpet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CaptureActivityResizableArea extends View {

    /**
     * Width and height must stay above these pixel counts, because ACTION_MOVE rejects a drag that
     * leaves either one at 150 or less.
     */
    private static final int MIN_FRAME_WIDTH = 150;
    private static final int MIN_FRAME_HEIGHT = 150;
    /**
     * Held weakly so the view does not keep the manager reachable; resizeEvent does nothing if it
     * was never set or has been cleared.
     */
    WeakReference<CameraManager> refCameraManager;
    /**
     * Set to 1 while ball 0 or 2 is held, to 2 while ball 1 or 3 is held, and to -1 after a touch
     * that hits no ball; onDraw uses it to pick which diagonal pair of balls spans the light
     * rectangle.
     */
    int groupId = -1;
    /**
     * Built without a bitmap and separate from the canvas that onDraw receives;
     * shade_region_between_points and the touch handler draw on this one.
     */
    Canvas canvas;
    Paint paint;
    /**
     * Corners in the order top-left, top-right, bottom-right, bottom-left, set by setArea and then
     * moved up and left by half a ball width.
     */
    Point point1;
    Point point2;
    Point point3;
    Point point4;
    /**
     * Each ball's index equals its ID, because setArea adds the balls in ID order 0 to 3, and the
     * touch handler relies on this when it calls get(balID). The list is empty until setArea runs,
     * so onDraw would throw before then.
     */
    private ArrayList<CaptureActivityResizableAreaColorBall> colorballs = new ArrayList<>();
    /**
     * Index of the ball being dragged, or -1 when the last touch-down hit no ball, which makes
     * ACTION_MOVE do nothing.
     */
    private int balID = 0;
    WeakReference<Context> refContext;


    /**
     * This constructor creates the paint and canvas that onDraw and onTouchEvent use.
     */
    public CaptureActivityResizableArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        setFocusable(true);
        canvas = new Canvas();

        refContext = new WeakReference<Context>(context);
    }

    /**
     * Same setup as the three-argument form; the layout inflater calls this form for a view
     * declared in XML.
     */
    public CaptureActivityResizableArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        setFocusable(true);
        canvas = new Canvas();

        refContext = new WeakReference<Context>(context);
    }

    public CaptureActivityResizableArea(Context context) {
        super(context);
        paint = new Paint();
        setFocusable(true);
        canvas = new Canvas();

        refContext = new WeakReference<Context>(context);
    }


    /**
     * The parameters come in the order left, right, bottom, top. If the context has been collected
     * the method returns without changing anything, so the points stay null on a first call. Each
     * successful call replaces all four balls.
     */
    public void setArea(int left, int right, int bottom, int top) {

        if(refContext == null) return;
        Context context = refContext.get();
        if(context == null) return;

        point1 = new Point();
        point1.x = left;
        point1.y = top;
        point2 = new Point();
        point2.x = right;
        point2.y = top;
        point3 = new Point();
        point3.x = right;
        point3.y = bottom;
        point4 = new Point();
        point4.x = left;
        point4.y = bottom;

        colorballs = new ArrayList<CaptureActivityResizableAreaColorBall>();
        int resourceBall = R.drawable.ic_checkbox_blank_circle;

        colorballs.add(new CaptureActivityResizableAreaColorBall(0, context, resourceBall, point1));
        colorballs.add(new CaptureActivityResizableAreaColorBall(1, context, resourceBall, point2));
        colorballs.add(new CaptureActivityResizableAreaColorBall(2, context, resourceBall, point3));
        colorballs.add(new CaptureActivityResizableAreaColorBall(3, context, resourceBall, point4));

        // shift the corner points so each ball is centered on its corner
        int changeOriginPtXby = (int) ((colorballs.get(0).getWidthOfBall() / 2));
        int changeOriginPtYby = (int) ((colorballs.get(0).getWidthOfBall() / 2));
        // Example: with a ball width of 40 each point moves 20 left and 20 up, so (100,150)
        // becomes (80,130); ball 0's width serves for all four because they share one drawable.
        point1.x = point1.x - changeOriginPtXby;
        point1.y = point1.y - changeOriginPtYby;
        point2.x = point2.x - changeOriginPtXby;
        point2.y = point2.y - changeOriginPtYby;
        point3.x = point3.x - changeOriginPtXby;
        point3.y = point3.y - changeOriginPtYby;
        point4.x = point4.x - changeOriginPtXby;
        point4.y = point4.y - changeOriginPtYby;
    }

    public void setCameraManager(CameraManager cameraManager) {
        refCameraManager = new WeakReference<CameraManager>(cameraManager);
    }

    /**
     * Draws on the member canvas with whatever colour the paint currently has, from point1.x to
     * point3.x and from point3.y to point1.y; point1 is null until setArea runs.
     */
    public void shade_region_between_points() {
        canvas.drawRect(point1.x, point3.y, point3.x, point1.y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The paint is shared with the touch handler, which sets it to cyan, so every attribute
        // needed here is set again on each draw.
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.parseColor("#55000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        // Fills the whole view with semi-transparent black, which dims everything outside the
        // lighter rectangle drawn next.
        canvas.drawPaint(paint);
        paint.setColor(Color.parseColor("#55FFFFFF"));

        // Adding half a ball width back turns the shifted points into the corners given to
        // setArea. With groupId 1 the rectangle is spanned by balls 0 and 2; in every other case,
        // including no ball held, it is spanned by balls 1 and 3.
        if (groupId == 1) {
            canvas.drawRect(point1.x + (colorballs.get(0).getWidthOfBall() / 2),
                    point3.y + (colorballs.get(2).getWidthOfBall() / 2),
                    point3.x + (colorballs.get(2).getWidthOfBall() / 2),
                    point1.y + (colorballs.get(0).getWidthOfBall() / 2), paint);
        } else {
            canvas.drawRect(point2.x + (colorballs.get(1).getWidthOfBall() / 2),
                    point4.y + (colorballs.get(3).getWidthOfBall() / 2),
                    point4.x + (colorballs.get(3).getWidthOfBall() / 2),
                    point2.y + (colorballs.get(1).getWidthOfBall() / 2), paint);
        }


        BitmapDrawable background;
        background = new BitmapDrawable();

        // The balls are drawn last so they sit above the dim layer and the rectangle; each
        // bitmap's top-left corner goes at the ball's x and y.
        for (CaptureActivityResizableAreaColorBall ball : colorballs) {
            canvas.drawBitmap(ball.getBitmap(), ball.getX(), ball.getY(), new Paint());
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The action is compared without masking, so only the primary pointer's down, move and up
        // reach the cases; every other action falls to default.
        int eventaction = event.getAction();
        int X = (int) event.getX();
        int Y = (int) event.getY();

        switch (eventaction) {

            case MotionEvent.ACTION_DOWN:

                // Resetting first means a touch that misses every ball clears the previous
                // selection.
                balID = -1;
                groupId = -1;

                for (CaptureActivityResizableAreaColorBall ball : colorballs) {
                    int right_side = ball.getX() + ball.getWidthOfBall();
                    int bottom_side = ball.getY() + ball.getHeightOfBall();
                    paint.setColor(Color.CYAN);
                    int deltaXfromRight = right_side - X;
                    int deltaYfromBottom = bottom_side - Y;

                    // The distance is measured from the ball's bottom-right corner, not its
                    // center, and must be under the ball width. Example: a ball at (100,100) with
                    // width 40 and a touch at (120,120) give deltas of 20 and 20, a distance of
                    // about 28.3, so it is a hit. Because of the break, the first ball in list
                    // order that matches wins.
                    if (Math.sqrt((deltaXfromRight * deltaXfromRight) + (deltaYfromBottom * deltaYfromBottom)) < ball.getWidthOfBall()) {
                        balID = ball.getID();
                        if (balID == 1 || balID == 3) {
                            groupId = 2;
                            canvas.drawRect(point1.x, point3.y, point3.x, point1.y, paint);
                        } else {
                            groupId = 1;
                            canvas.drawRect(point2.x, point4.y, point4.x, point2.y, paint);
                        }

                        invalidate();
                        break;
                    }
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (balID > -1) {
                    int old_x1 = colorballs.get(balID).getX();
                    int old_x2 = colorballs.get(balID).getY();
                    // These deltas put the dragged ball's top-left one pixel right of and below
                    // the finger: the new x is old + (X - old + 1) = X + 1.
                    int deltaX1 = X - old_x1 + 1;
                    int deltaX2 = Y - old_x2 + 1;

                    paint.setColor(Color.CYAN);

                    // All four positions are saved before the move, so a rejected move can be
                    // undone as a whole.
                    int first_ball_old_x1 = colorballs.get(0).getX();
                    int first_ball_old_x2 = colorballs.get(0).getY();
                    int second_ball_old_x1 = colorballs.get(1).getX();
                    int second_ball_old_x2 = colorballs.get(1).getY();
                    int third_ball_old_x1 = colorballs.get(2).getX();
                    int third_ball_old_x2 = colorballs.get(2).getY();
                    int fourth_ball_old_x1 = colorballs.get(3).getX();
                    int fourth_ball_old_x2 = colorballs.get(3).getY();

                    // move the dragged ball and mirror the others so the area stays centered
                    if (balID == 0) {

                        // Example for ball 0 with a delta of (10,5): ball 0 moves right 10 and
                        // down 5, ball 1 left 10 and down 5, ball 2 left 10 and up 5, and ball 3
                        // right 10 and up 5. Width shrinks by 20 and height by 10 around the same
                        // center.
                        colorballs.get(0).setX(colorballs.get(0).getX() + deltaX1);
                        colorballs.get(0).setY(colorballs.get(0).getY() + deltaX2);
                        colorballs.get(1).setX(colorballs.get(1).getX() - deltaX1);
                        colorballs.get(1).setY(colorballs.get(1).getY() + deltaX2);
                        colorballs.get(2).setX(colorballs.get(2).getX() - deltaX1);
                        colorballs.get(2).setY(colorballs.get(2).getY() - deltaX2);
                        colorballs.get(3).setX(colorballs.get(3).getX() + deltaX1);
                        colorballs.get(3).setY(colorballs.get(3).getY() - deltaX2);
                    }

                    if (balID == 1) {

                        // Compared with ball 0 the x signs are reversed, because dragging the
                        // top-right ball to the right widens the area.
                        colorballs.get(0).setX(colorballs.get(0).getX() - deltaX1);
                        colorballs.get(0).setY(colorballs.get(0).getY() + deltaX2);
                        colorballs.get(1).setX(colorballs.get(1).getX() + deltaX1);
                        colorballs.get(1).setY(colorballs.get(1).getY() + deltaX2);
                        colorballs.get(2).setX(colorballs.get(2).getX() + deltaX1);
                        colorballs.get(2).setY(colorballs.get(2).getY() - deltaX2);
                        colorballs.get(3).setX(colorballs.get(3).getX() - deltaX1);
                        colorballs.get(3).setY(colorballs.get(3).getY() - deltaX2);
                    }

                    if (balID == 2) {

                        // Both signs are reversed from ball 0, so dragging the bottom-right ball
                        // right and down grows the area in both directions.
                        colorballs.get(0).setX(colorballs.get(0).getX() - deltaX1);
                        colorballs.get(0).setY(colorballs.get(0).getY() - deltaX2);
                        colorballs.get(1).setX(colorballs.get(1).getX() + deltaX1);
                        colorballs.get(1).setY(colorballs.get(1).getY() - deltaX2);
                        colorballs.get(2).setX(colorballs.get(2).getX() + deltaX1);
                        colorballs.get(2).setY(colorballs.get(2).getY() + deltaX2);
                        colorballs.get(3).setX(colorballs.get(3).getX() - deltaX1);
                        colorballs.get(3).setY(colorballs.get(3).getY() + deltaX2);
                    }

                    if (balID == 3) {

                        // Only the y signs are reversed from ball 0, matching the bottom-left
                        // corner.
                        colorballs.get(0).setX(colorballs.get(0).getX() + deltaX1);
                        colorballs.get(0).setY(colorballs.get(0).getY() - deltaX2);
                        colorballs.get(1).setX(colorballs.get(1).getX() - deltaX1);
                        colorballs.get(1).setY(colorballs.get(1).getY() - deltaX2);
                        colorballs.get(2).setX(colorballs.get(2).getX() - deltaX1);
                        colorballs.get(2).setY(colorballs.get(2).getY() + deltaX2);
                        colorballs.get(3).setX(colorballs.get(3).getX() + deltaX1);
                        colorballs.get(3).setY(colorballs.get(3).getY() + deltaX2);
                    }

                    // The +1 counts pixels inclusively. Example: point1.x 100 and point2.x 250
                    // give 151, which passes, while 249 gives 150, which is rejected. The edge
                    // margin is tested on point1.x, point1.y, point2.y and point3.x.
                    int frame_width = point2.x - point1.x + 1;
                    int frame_height = point4.y - point1.y + 1;
                    int off_by_amt = 35;

                    // undo the move if the area becomes too small or too close to the edge
                    if (frame_width <= MIN_FRAME_WIDTH || frame_height <= MIN_FRAME_HEIGHT || point1.x <= off_by_amt || point1.y <= off_by_amt || point2.y <= off_by_amt || point3.x <= off_by_amt) {
                        // Restoring all four saved positions leaves the area exactly as it was
                        // before this move.
                        colorballs.get(0).setX(first_ball_old_x1);
                        colorballs.get(0).setY(first_ball_old_x2);
                        colorballs.get(1).setX(second_ball_old_x1);
                        colorballs.get(1).setY(second_ball_old_x2);
                        colorballs.get(2).setX(third_ball_old_x1);
                        colorballs.get(2).setY(third_ball_old_x2);
                        colorballs.get(3).setX(fourth_ball_old_x1);
                        colorballs.get(3).setY(fourth_ball_old_x2);
                    }

                    if (groupId == 1) {
                        canvas.drawRect(point2.x, point4.y, point4.x, point2.y, paint);
                    } else {
                        canvas.drawRect(point2.x, point4.y, point4.x, point2.y, paint);
                    }

                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // The camera framing and the saved edges change only when the finger lifts, not
                // while it drags.
                resizeEvent();
                break;

            default:
                break;
        }

        // Returning true claims the whole gesture, so MOVE and UP keep arriving after DOWN; a
        // redraw is requested for every event.
        invalidate();
        return true;
    }

    /**
     * Does nothing if there is no camera manager or it has been collected. It reads the points and
     * ball 0, so setArea must have run first. Width and height are inclusive pixel counts, as in
     * the move check.
     */
    private void resizeEvent() {

        if (refCameraManager == null || refCameraManager.get() == null) return;

        int frame_width = point2.x - point1.x + 1;
        int frame_height = point4.y - point1.y + 1;
        refCameraManager.get().setManualFramingRect(frame_width, frame_height);

        int changeOriginPtXby = (int) ((colorballs.get(0).getWidthOfBall() / 2));
        int changeOriginPtYby = (int) ((colorballs.get(0).getWidthOfBall() / 2));
        // Half a ball width is added back so the stored edges are corner coordinates, not ball
        // origins; with width 40, point1 at (80,130) stores left 100 and top 150. Right comes from
        // point2.x and bottom from point4.y.
        AppConfig.setActiveScanAreaLeft(refCameraManager.get().getContext(), point1.x + changeOriginPtXby);
        AppConfig.setActiveScanAreaTop(refCameraManager.get().getContext(), point1.y + changeOriginPtYby);
        AppConfig.setActiveScanAreaRight(refCameraManager.get().getContext(), point2.x + changeOriginPtXby);
        AppConfig.setActiveScanAreaBottom(refCameraManager.get().getContext(), point4.y + changeOriginPtYby);
    }
}
