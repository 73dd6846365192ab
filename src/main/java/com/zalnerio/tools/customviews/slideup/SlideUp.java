/*
 * Slides a view in and out past one edge by animating translationY, and lets the user drag it
 * toward that edge to close it. A Builder collects the view, listener, logging flag, start state
 * and gravity. The constructor applies the start visibility and sets itself as the view's touch
 * listener. mState changes as soon as show or hide is called, while visibility changes at the ends
 * of the movement: VISIBLE before sliding in, GONE after the hide animation ends. The listener
 * hears the slide as a percentage of the view's height, and each visibility change.
 */
package com.zalnerio.tools.customviews.slideup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Panel que entra y sale deslizándose por el borde inferior (o superior) de la pantalla.
 * show() lo muestra, hide() o arrastrarlo hacia el borde lo oculta.
 */
public class SlideUp implements View.OnTouchListener {

	public enum State { HIDDEN, SHOWED }

	public interface Listener {
		/** @param percent 0 = visible del todo, 100 = oculto */
		void onSlide(float percent);
		void onVisibilityChanged(int visibility);
	}

	private static final String TAG = "SlideUp";
	private final View mView;
	private final Listener mListener;
	private final boolean mLogging;
	private final int mGravity;
	/**
	 * Target state, set when show or hide starts rather than when the animation ends.
	 */
	private State mState;
	/**
	 * Raw screen Y of the finger at ACTION_DOWN, so the drag distance ignores the view moving
	 * under it.
	 */
	private float mStartTouchY;

	private SlideUp(Builder b) {
		mView = b.view;
		mListener = b.listener;
		mLogging = b.logging;
		mGravity = b.gravity;
		mState = b.state;
		mView.setVisibility(mState == State.HIDDEN ? View.GONE : View.VISIBLE);
		mView.setOnTouchListener(this);
	}

	public void show() {
		// Repeated calls do nothing.
		if (mState == State.SHOWED) return;
		mState = State.SHOWED;
		log("show");
		mView.setVisibility(View.VISIBLE);
		if (mListener != null) mListener.onVisibilityChanged(View.VISIBLE);
		// entra desde el borde una vez medido
		mView.post(new Runnable() {
			@Override
			public void run() {
				mView.setTranslationY(hiddenTranslation());
				animateTo(0);
			}
		});
	}

	public void hide() {
		if (mState == State.HIDDEN) return;
		mState = State.HIDDEN;
		log("hide");
		animateTo(hiddenTranslation());
	}

	/**
	 * The view's full height away from the edge: down for bottom, negative for TOP. A 300 px panel
	 * at TOP hides at -300, and any gravity other than TOP counts as bottom.
	 */
	private float hiddenTranslation() {
		float h = mView.getHeight();
		return mGravity == Gravity.TOP ? -h : h;
	}

	private void animateTo(final float translation) {
		// Starts from the current offset, so after a partial drag the animation continues from
		// where the finger left the view.
		ValueAnimator animator = ValueAnimator.ofFloat(mView.getTranslationY(), translation);
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				mView.setTranslationY(value);
				notifySlide(value);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// State is checked at the end, so a show called while hiding is not undone.
				// Translation is reset to 0 for the next show.
				if (mState == State.HIDDEN && mView.getVisibility() != View.GONE) {
					mView.setVisibility(View.GONE);
					mView.setTranslationY(0);
					if (mListener != null) mListener.onVisibilityChanged(View.GONE);
				}
			}
		});
		animator.start();
	}

	private void notifySlide(float translation) {
		// Skipped while the height is 0, so the percentage never divides by zero.
		if (mListener != null && mView.getHeight() > 0) {
			// For example, translation 150 on a 300 px view reports 50.
			mListener.onSlide(Math.abs(translation) * 100f / mView.getHeight());
		}
	}

	/** Arrastrar el panel hacia su borde lo oculta si pasa de un tercio de su alto. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float dy = event.getRawY() - mStartTouchY;
		// Flipped for TOP so that a positive dy always means movement toward the view's own edge.
		if (mGravity == Gravity.TOP) dy = -dy;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartTouchY = event.getRawY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Drags away from the edge are ignored; the panel only follows the finger toward its
			// edge.
			if (dy > 0) {
				mView.setTranslationY(mGravity == Gravity.TOP ? -dy : dy);
				notifySlide(dy);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// For a 300 px panel, a release past 100 px hides it; otherwise it springs back to 0.
			if (dy > mView.getHeight() / 3f) {
				hide();
			} else {
				animateTo(0);
			}
			return true;
		}
		return false;
	}

	private void log(String msg) {
		if (mLogging) Log.d(TAG, msg);
	}

	public static class Builder {
		private final View view;
		private Listener listener;
		private boolean logging;
		/**
		 * By default the panel starts hidden and slides at the bottom.
		 */
		private State state = State.HIDDEN;
		private int gravity = Gravity.BOTTOM;

		public Builder(View view) {
			this.view = view;
		}

		public Builder withListeners(Listener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withLoggingEnabled(boolean enabled) {
			this.logging = enabled;
			return this;
		}

		public Builder withStartState(State state) {
			this.state = state;
			return this;
		}

		public Builder withStartGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public SlideUp build() {
			return new SlideUp(this);
		}
	}
}
