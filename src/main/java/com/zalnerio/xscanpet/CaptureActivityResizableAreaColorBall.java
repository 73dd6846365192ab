package com.zalnerio.xscanpet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * One corner ball of the resizable scan area. The ball's position is the Point it is given,
 * shared with the area view, so moving the ball moves that point.
 */
public class CaptureActivityResizableAreaColorBall {

	private final Bitmap bitmap;
	private final Point point;
	private final int id;

	public CaptureActivityResizableAreaColorBall(int id, Context context, int resourceId, Point point) {
		this.id = id;
		this.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		// The Point is kept, not copied, so setX and setY move the area view's point too.
		this.point = point;
	}

	public int getWidthOfBall() {
		return bitmap.getWidth();
	}

	public int getHeightOfBall() {
		return bitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getX() {
		return point.x;
	}

	public int getY() {
		return point.y;
	}

	public void setX(int x) {
		point.x = x;
	}

	public void setY(int y) {
		point.y = y;
	}

	public int getID() {
		return id;
	}
}
