/*
 * Records finger strokes as paths and draws them over the view's background. Finished strokes are
 * kept in two parallel lists, one of paths and one of the paint each was drawn with, so index i in
 * both belongs to the same stroke. Undo moves the last pair onto a second pair of lists, and redo
 * moves it back. Touch events build the current path, which is drawn with the live paint until the
 * finger lifts and the stroke is committed. After each undo, redo or new stroke, the remaining
 * counts go to an optional listener.
 */
package com.zalnerio.tools.customviews.freedrawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Vista para dibujar a mano alzada sobre su fondo.
 * Cada trazo guarda su propio Paint, se puede deshacer y rehacer.
 */
public class FreeDrawView extends View {

	/**
	 * Recibe el Bitmap creado a partir del dibujo.
	 */
	public interface DrawCreatorListener {
		void onDrawCreated(Bitmap draw);
		void onDrawCreationError();
	}

	/**
	 * Paint for the stroke in progress; each committed stroke keeps a copy, so later colour or
	 * width changes affect only new strokes.
	 */
	private Paint mCurrentPaint;
	private SerializablePath mCurrentPath;
	/**
	 * mPaths.get(i) is drawn with mPaints.get(i), so every add or remove must touch both lists.
	 */
	private ArrayList<SerializablePath> mPaths = new ArrayList<SerializablePath>();
	private ArrayList<Paint> mPaints = new ArrayList<Paint>();
	/**
	 * Undone strokes, with the latest undone at the end, so redo brings them back in reverse order
	 * of undoing.
	 */
	private ArrayList<SerializablePath> mCanceledPaths = new ArrayList<SerializablePath>();
	private ArrayList<Paint> mCanceledPaints = new ArrayList<Paint>();
	/**
	 * Previous touch point, used as the control point of the next curve segment.
	 */
	private float mLastX, mLastY;

	private PathDrawnListener mPathDrawnListener;
	private PathRedoUndoCountChangeListener mPathRedoUndoCountChangeListener;

	public FreeDrawView(Context context) {
		this(context, null);
	}

	public FreeDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCurrentPaint.setStyle(Paint.Style.STROKE);
		mCurrentPaint.setStrokeJoin(Paint.Join.ROUND);
		mCurrentPaint.setStrokeCap(Paint.Cap.ROUND);
		mCurrentPaint.setColor(Color.BLACK);
		// The default stroke is 4 dp, converted to pixels for the screen density.
		setPaintWidthDp(4);
		setBackgroundColor(Color.WHITE);
	}

	public void setOnPathDrawnListener(PathDrawnListener listener) {
		mPathDrawnListener = listener;
	}

	public void setPathRedoUndoCountChangeListener(PathRedoUndoCountChangeListener listener) {
		mPathRedoUndoCountChangeListener = listener;
	}

	/** El color conserva la transparencia actual. */
	public void setPaintColor(int color) {
		// setColor also replaces alpha, so the old alpha is put back; with alpha 128, picking
		// opaque red still gives a half-transparent stroke.
		int alpha = mCurrentPaint.getAlpha();
		mCurrentPaint.setColor(color);
		mCurrentPaint.setAlpha(alpha);
	}

	/** @param alpha 0 (transparente) .. 255 (opaco) */
	public void setPaintAlpha(int alpha) {
		mCurrentPaint.setAlpha(alpha);
	}

	public int getPaintAlpha() {
		return mCurrentPaint.getAlpha();
	}

	public void setPaintWidthDp(float dp) {
		// For example, 4 dp at density 3.0 becomes a 12 px stroke.
		mCurrentPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
	}

	/** @return el grosor del trazo en dp */
	public float getPaintWidth() {
		// Inverse of setPaintWidthDp: 12 px at density 3.0 reads back as 4 dp.
		return mCurrentPaint.getStrokeWidth() / getResources().getDisplayMetrics().density;
	}

	/**
	 * On an empty drawing nothing changes and no listener is called.
	 */
	public void undoLast() {
		if (mPaths.size() > 0) {
			mCanceledPaths.add(mPaths.remove(mPaths.size() - 1));
			mCanceledPaints.add(mPaints.remove(mPaints.size() - 1));
			countsChanged();
		}
	}

	public void redoLast() {
		if (mCanceledPaths.size() > 0) {
			mPaths.add(mCanceledPaths.remove(mCanceledPaths.size() - 1));
			mPaints.add(mCanceledPaints.remove(mCanceledPaints.size() - 1));
			countsChanged();
		}
	}

	/** Deshace todos los trazos (se pueden rehacer). */
	public void undoAll() {
		// Taken from the end, so paths A, B, C leave the cancelled list as C, B, A, and redoLast
		// restores A first.
		while (mPaths.size() > 0) {
			mCanceledPaths.add(mPaths.remove(mPaths.size() - 1));
			mCanceledPaints.add(mPaints.remove(mPaints.size() - 1));
		}
		// Runs even when there was nothing to undo.
		countsChanged();
	}

	private void countsChanged() {
		invalidate();
		if (mPathRedoUndoCountChangeListener != null) {
			mPathRedoUndoCountChangeListener.onUndoCountChanged(mPaths.size());
			mPathRedoUndoCountChangeListener.onRedoCountChanged(mCanceledPaths.size());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < mPaths.size(); i++) {
			// Committed strokes are drawn first, then the stroke in progress on top.
			canvas.drawPath(mPaths.get(i), mPaints.get(i));
		}
		if (mCurrentPath != null) {
			canvas.drawPath(mCurrentPath, mCurrentPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mCurrentPath = new SerializablePath();
			mCurrentPath.moveTo(x, y);
			mLastX = x;
			mLastY = y;
			if (mPathDrawnListener != null) mPathDrawnListener.onPathStart();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no stroke started is not consumed.
			if (mCurrentPath == null) return false;
			// curva suave por el punto medio entre el punto anterior y el actual
			mCurrentPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			// A lift with no stroke started is not consumed.
			if (mCurrentPath == null) return false;
			// un toque sin movimiento deja un punto
			mCurrentPath.lineTo(x + 0.1f, y);
			mPaths.add(mCurrentPath);
			// The paint is snapshotted so later paint changes leave this stroke as drawn.
			mPaints.add(new Paint(mCurrentPaint));
			mCurrentPath = null;
			// un trazo nuevo anula lo que se podía rehacer
			mCanceledPaths.clear();
			mCanceledPaints.clear();
			if (mPathDrawnListener != null) mPathDrawnListener.onNewPathDrawn();
			countsChanged();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture drops the stroke without committing it, so the undo and redo
			// lists stay as they were.
			mCurrentPath = null;
			break;
		default:
			// Other touch actions are passed on unhandled.
			return false;
		}
		// Redraws after every handled event so the stroke in progress follows the finger.
		invalidate();
		return true;
	}
}
