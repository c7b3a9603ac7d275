/*
 * A RelativeLayout whose first child is a panel that slides in from the left edge, either by
 * dragging or through open and close. The panel's position is that child's leftMargin, which runs
 * from minus its measured width (hidden) to 0 (fully shown). The layout's own width comes from
 * currentWidth: a thin grab strip of closeTouchArea while closed, or the child's width plus
 * openTouchArea while opening or open. While the panel moves, it is swapped for a bitmap snapshot
 * of itself with its children hidden, and it is restored when the slide animation ends, which also
 * settles state.
 */
package com.draviria.remote.ui.smartbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.draviria.remote.phone.R;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.BitmapUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SmartActionBarLayout extends RelativeLayout implements
		Animation.AnimationListener {

	/**
	 * The two transition states are set only by touch drags. Programmatic open and close go
	 * straight to the final state in onAnimationEnd.
	 */
	public enum State {
		STATE_CLOSED,
		STATE_OPEN_TRANSITION,
		STATE_CLOSE_TRANSITION,
		STATE_OPEN
	}

	private State state = State.STATE_CLOSED;
	private int closeTouchArea;
	private int openTouchArea;
	private int touchStartX;
	private int currentWidth;
	private boolean initialized;
	/**
	 * The target of the last animateTo call, set as soon as the slide starts, not when it ends.
	 */
	private boolean open;
	private SlideAnimation slideAnimation;
	/**
	 * getAndSet makes sure the snapshot is taken at most once until it is released.
	 */
	private AtomicBoolean backgroundCaptured = new AtomicBoolean();
	private View firstChild;
	/**
	 * Called once, at the end of the next slide animation after close, then cleared.
	 */
	private Animation.AnimationListener closeListener;

	public SmartActionBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SmartActionBarLayout, 0, 0);
		if (typedArray != null) {
			try {
				// When the attributes are missing, the defaults are 20 and 50 pixels.
				openTouchArea = (int) typedArray.getDimension(
						R.styleable.SmartActionBarLayout_openTouchArea, 20);

				closeTouchArea = (int) typedArray.getDimension(
						R.styleable.SmartActionBarLayout_closeTouchArea, 50);
			}
			finally {
				typedArray.recycle();
			}
		}
	}
	
	private int measureWidth(int measureSpec) {
		return resolveWidth(measureSpec, currentWidth);
	}

	/**
	 * EXACTLY uses the spec size, AT_MOST caps the desired width, and UNSPECIFIED keeps it. For
	 * example, a desired 50 under AT_MOST 40 gives 40.
	 */
	private int resolveWidth(int measureSpec, int desiredWidth) {
		int result = desiredWidth;
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(result, specSize);
		default:
			break;
		}
		return result;
	}

	private void setChildrenVisibility(ViewGroup view, int visibility) {
		for (int i = 0; i < view.getChildCount(); i++) {
			view.getChildAt(i).setVisibility(visibility);
		}
	}

	private void animateTo(boolean open) {
		// Stops a running slide before the new one starts, so the two do not fight over the
		// margin.
		clearAnimation();
		this.open = open;
		float targetMargin = open ? getOpenMarginLeft() : getCloseMarginLeft();
		// Before the first measure, the animation does not exist yet, so only the flag changes.
		if (slideAnimation != null) {
			slideAnimation.setTargetMargin(targetMargin);
			startAnimation(slideAnimation);
		}
	}

	/**
	 * Runs on the first measure, after super.onMeasure, so the child's measured width is known. It
	 * needs a first child with RelativeLayout LayoutParams, and it starts that child fully hidden.
	 */
	private void initialize() {
		if (!initialized) {
			currentWidth = closeTouchArea;
			View view = getFirstChild();
			slideAnimation = new SlideAnimation(view);
			slideAnimation.setDuration(300L);
			slideAnimation.setAnimationListener(this);
			LayoutParams layoutParams = (LayoutParams) view
					.getLayoutParams();
			layoutParams.leftMargin = getCloseMarginLeft();
			view.setLayoutParams(layoutParams);
			initialized = true;
		}
	}

	// Replaces the panel's children by a snapshot bitmap while it is being moved
	private void captureBackground() {
		// If no snapshot could be rendered, the flag is reset so a later call can try again, and
		// the children stay visible.
		if (!backgroundCaptured.getAndSet(true)) {
			if (firstChild == null) {
				firstChild = getFirstChild();
			}
			Bitmap bitmap = BitmapUtils.renderToBitmap(firstChild);
			if (bitmap != null) {
				if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
					firstChild.setBackground(new BitmapDrawable(getResources(), bitmap));
				} else {
					firstChild.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
				// The first child must be a ViewGroup for this cast to work.
				setChildrenVisibility((ViewGroup) firstChild, GONE);
			} else {
				backgroundCaptured.set(false);
			}
		}
	}

	private void releaseBackground() {

		// Only undoes a snapshot that was actually applied.
		if (backgroundCaptured.getAndSet(false)) {
			if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				firstChild.setBackground(null);
			} else {
				firstChild.setBackgroundDrawable(null);
			}
			setChildrenVisibility((ViewGroup) firstChild, VISIBLE);
		}
	}

	private void expandToChild() {
			
			// For example, a 300 px panel with a 20 px openTouchArea gives a width of 320.
			currentWidth = getFirstChild().getMeasuredWidth() + openTouchArea;
			invalidate();

	}

	private void collapseToMin() {
			currentWidth = closeTouchArea;
			invalidate();
	}

	private View getFirstChild() {
		if (firstChild == null) {
			firstChild = getChildAt(0);
		}

		return firstChild;
	}

	private int getCloseMarginLeft() {
		return -getFirstChild().getMeasuredWidth();
	}

	private int getOpenMarginLeft() {
		return 0;
	}

	/**
	 * Does nothing if the panel is already open or on its way open.
	 */
	public void open() {
		if (!open) {
			captureBackground();
			expandToChild();
			animateTo(true);
		}
	}

	/**
	 * If the panel is already closed, the listener is never called.
	 */
	public void close(Animation.AnimationListener animationListener) {
		if (open) {
			closeListener = animationListener;
			captureBackground();
			animateTo(false);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The final state follows the direction of the last animateTo call.
		if (open) {
			state = State.STATE_OPEN;
		} else {
			state = State.STATE_CLOSED;
			collapseToMin();
		}
		// The real children are restored only once the panel has stopped.
		releaseBackground();
		if (closeListener != null) {
			closeListener.onAnimationEnd(animation);
			closeListener = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		initialize();
		// The width comes from currentWidth, not from the children, so the closed layout is only a
		// thin strip.
		int width = measureWidth(widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			// Raw screen X is used, so the moving panel does not shift the reference point during
			// the drag.
			int x = (int) event.getRawX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch-down is taken only in a settled state. During an animation it falls out
				// and returns false.
				if (State.STATE_CLOSED.equals(state) || State.STATE_OPEN.equals(state)) {
					if (getFirstChild() != null) {
						touchStartX = x;
						captureBackground();
					}
					if (State.STATE_CLOSED.equals(state)) {
						state = State.STATE_OPEN_TRANSITION;
						// The layout widens at once so the panel has room to be dragged into view.
						expandToChild();
					} else if (State.STATE_OPEN.equals(state)) {
						state = State.STATE_CLOSE_TRANSITION;
					}
					return true;
				} else {
					break;
				}
			case MotionEvent.ACTION_MOVE: {
				if ((State.STATE_OPEN_TRANSITION.equals(state) || State.STATE_CLOSE_TRANSITION.equals(state))) {
					View view = getFirstChild();
					if (view != null) {
						LayoutParams layoutParameters = (LayoutParams) view.getLayoutParams();
						if (State.STATE_OPEN_TRANSITION.equals(state)) {
							// Opening: the margin is the drag distance plus the closed margin,
							// kept between closed and 0. For a 300 px panel, a 120 px drag gives
							// -180, and a 400 px drag is clamped to 0.
							int margin = Math.max(Math.min(x - touchStartX + getCloseMarginLeft(), getOpenMarginLeft()), getCloseMarginLeft());
							layoutParameters.leftMargin = margin;
						}
						else if (State.STATE_CLOSE_TRANSITION.equals(state)) {
							// Closing: the margin is the drag distance itself, kept between -width
							// and 0. For example, dragging 100 px left gives -100.
							int margin = Math.min(Math.max(x - touchStartX, getCloseMarginLeft()), getOpenMarginLeft());
							layoutParameters.leftMargin = margin;
						}
						view.setLayoutParams(layoutParameters);
						invalidate();
					}
					return true;
				} else {
					// Moves are consumed in settled states too, so they do not pass to other
					// views.
					return true;
				}
			}
			case MotionEvent.ACTION_UP:
				if (State.STATE_OPEN_TRANSITION.equals(state) || State.STATE_CLOSE_TRANSITION.equals(state)) {
					LayoutParams layoutParameters = (LayoutParams) getFirstChild().getLayoutParams();
					// Snaps open when at least half the panel is showing. For a 300 px panel, a
					// margin of -150 opens and -151 closes.
					animateTo(layoutParameters.leftMargin >= -getChildAt(0).getMeasuredWidth() / 2);
					return true;
				} else {
					break;
				}
			}
		}
		return false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// NOP
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// NOP
	}

	private static class SlideAnimation extends Animation {
		private float targetMargin;
		private View target;

		public SlideAnimation(View target) {
			this.target = target;
		}

		private void setTargetMargin(float targetMargin) {
			this.targetMargin = targetMargin;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation previousTransformation) {
			LayoutParams layoutParameters = (LayoutParams) target.getLayoutParams();
			// Each frame moves by interpolatedTime times the distance still left from the current
			// margin, so the steps compound, and the panel lands on the target when the time
			// reaches 1. For example, from -300 toward 0 at time 0.5, the offset is 150, giving
			// -150.
			float distanceToTarget = targetMargin - layoutParameters.leftMargin;
			int offset = (int)(interpolatedTime * distanceToTarget);
			layoutParameters.leftMargin += offset;
			target.setLayoutParams(layoutParameters);
		}
	}
}
