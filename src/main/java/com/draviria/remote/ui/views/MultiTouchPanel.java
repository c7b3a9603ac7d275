package com.draviria.remote.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.draviria.remote.phone.R;
import com.draviria.remote.device.PositionComparator;
import com.draviria.remote.device.RotatingPathSprite;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A {@link View} that reacts on multiple touch on-screen press to create a panel for multi touch selection
 * 
 */
public class MultiTouchPanel extends View {

	/*
	 * PANEL_STATES :
	 * 
	 * IDLE: Nothing distinctive
	 * 
	 * PRE_ACTIVE: The required number of touch points is down. When the activation timeout is elapsed the opening
	 * transition starts; if the finger is released before, the state becomes IDLE again
	 * 
	 * OPEN_TRANSITION: Picker is shown, displaying touch points along the big circle where there is user's finger
	 * 
	 * CLOSE_TRANSITION: The user has released the finger and the circle path is closing. When completed the picker is
	 * closed and IDLE state is reached
	 * 
	 * ACTIVE: Show the buttons, now active around the circle
	 */
	private enum PanelState {
		/**
		 * Normal cycle: IDLE, then PRE_ACTIVE once touchPointNumber fingers are down,
		 * OPEN_TRANSITION while the sprites move out, ACTIVE, CLOSE_TRANSITION after release, then
		 * IDLE again. Hiding the view forces IDLE from any state.
		 */
		IDLE, PRE_ACTIVE, OPEN_TRANSITION, CLOSE_TRANSITION, ACTIVE
	}

	private PanelState state = PanelState.IDLE;

	/**
	 * List that contains all {@link ScreenModeListener listener}s
	 */
	private final ArrayList<ScreenModeListener> listeners = new ArrayList<ScreenModeListener>();

	/* ================ Animation Management ================ */

	/**
	 * Contain the {@link RotatingPathSprite} of the touches sorted by their polar coordinates
	 */
	private ArrayList<RotatingPathSprite> sortedPoints;

	/**
	 * Re-posts itself every 35 ms while the view is shown, and only resetPanel removes it. The
	 * wrap needs the angle to land exactly on 360, which holds with the step of 1 used throughout.
	 */
	private final Runnable rotateRunnable = new Runnable() {
		@Override
		public void run() {

			// Adds currently rotation step to the actual angle
			rotationAngle += rotationStep;

			// Max angle reached, resets it
			if (rotationAngle == 360) {
				rotationAngle = 0;
			}

			// Rotates the center image
			postDelayed(rotateRunnable, 35L);

			// Forces redraw
			invalidate();
		}
	};

	/**
	 * Runs every 10 ms until no sprite reports movement. If nothing moves on the first run, the
	 * panel goes straight from PRE_ACTIVE to ACTIVE.
	 */
	private final Runnable openRunnable = new Runnable() {
		@Override
		public void run() {

			// Sort the touch points based on their position
			sortedPoints = getSortedArrayList();

			// Move points forward
			boolean isMoving = false;
			// The list is rebuilt and touch IDs are reassigned on every frame, so each sprite's ID
			// and bitmap follow its current position.
			for (int i = 0; i < sortedPoints.size(); i++) {
				// The non-short-circuit |= lets every sprite advance even after one has already
				// reported moving.
				isMoving |= sortedPoints.get(i).moveForward();
			}

			// Check if the animation termination
			if (isMoving) {

				// Not terminated yet, re-post the task in the UI thread queue
				state = PanelState.OPEN_TRANSITION;
				postDelayed(this, 10L);

				// Forces redraw
				invalidate();
			} else {

				// Termination, assigns active state to circle
				state = PanelState.ACTIVE;
				for (final ScreenModeListener listener : listeners) {
					listener.onActive();
				}
				vibrate();
			}
		}
	};

	/**
	 * Reuses the sortedPoints left by the last open frame. A close is started only from
	 * OPEN_TRANSITION or ACTIVE, and openRunnable sets both, so the list exists here.
	 */
	private final Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {

			// Move points backward
			boolean isMoving = false;
			for (int i = 0; i < sortedPoints.size(); i++) {
				final RotatingPathSprite point = sortedPoints.get(i);
				// The extra rotation grows with the sorted index: index 0 adds 0 per frame, and
				// index 3 adds 600.
				point.addRotating(i * 200);
				// Move point toward initial position
				final boolean moved = point.moveBackward();
				// Uses the same non-short-circuit |= as the open loop, so every point keeps
				// stepping.
				isMoving |= moved;
				// Terminated reset visibility
				if (!moved) {
					// A point that reached its start is hidden on its own while the others keep
					// moving.
					point.setVisible(false);
				}
			}

			// Check if the animation termination
			if (isMoving) {

				// Not terminated yet, re-post the task in the UI thread queue
				state = PanelState.CLOSE_TRANSITION;
				postDelayed(this, 10L);

				// Forces redraw
				invalidate();
			} else {
				// Termination, clear the map and reset state to IDLE
				clearPoints();
				rotationStep = 1;
				state = PanelState.IDLE;
				invalidate();

				for (final ScreenModeListener listener : listeners) {
					listener.onIdle();
				}
			}
		}
	};

	/* ================ Default values/resources ================ */
	private final int deactivationDefault = 1500;

	/**
	 * Defaults are in milliseconds and are used when the XML leaves the timeout attribute out.
	 */
	private final int activationDefault = 100;

	private final int defaultOpenSteps = 1;

	private final int defaultCloseSteps = 1;

	/**
	 * Both offsets at 0 mean not computed yet. drawCenter fills them, along with centerX and
	 * centerY, on the first draw.
	 */
	private int centerOffsetX = 0;

	private int centerOffsetY = 0;

	/**
	 * Degrees added to rotationAngle on each 35 ms tick.
	 */
	private int rotationStep = 1;

	/*
	 * Description of the parameters present in the XML by which is drawn the GUI. Attributes descriptions follows:
	 * 
	 * R: centerImageResource: resource of the center picture. Remember that the center of the circle is in the middle of
	 * the View in which is drawn.
	 * 
	 * CA: centerImageResourceActive: resource of the center picture, drawn when the panel is not idle.
	 * 
	 * CR: centerRotateImageResource: resource of the centerImage that rotates around the center.
	 * 
	 * TPS: touchPointSelectedBackground: resource of the selected button (a background around the selected
	 * touch)
	 * 
	 * TPD: touchPointDrawables: resource of the drawables which represent the user touch on the View, sorted:
	 * position_1, position_2, ... , position_n;
	 * 
	 * TPN: touchPointNumber: number of buttons in the GUI
	 * 
	 * DT: deactivationTimeout: interval between release on screen and GUI close
	 * 
	 * AT: activationTimeout: interval between press on screen and GUI apparition
	 * 
	 * O: orientation: orientation passed to the comparator that sorts the points
	 */
	private final int centerImageResource;
	private final int centerImageActiveResource;
	private final int centerRotateImageResource;

	private final int touchPointDrawablesResource;
	private final int touchPointSelectedBackgroundResource;

	/**
	 * Exact number of fingers that starts activation, and also the cap on stored touches. It
	 * defaults to 0.
	 */
	private int touchPointNumber;

	/**
	 * Both timeouts are milliseconds handed to postDelayed.
	 */
	private int deactivationTimeout;

	private int activationTimeout;

	private final boolean hapticFeedback;

	private final PositionComparator pointComparator;

	/* ================ Pictures etc ================ */

	private Bitmap idleBitmap;

	private Bitmap activeBitmap;

	private Bitmap rotateBitmap;

	/**
	 * Indexed by touch ID, which is the sorted position, so it needs at least touchPointNumber
	 * entries.
	 */
	private Bitmap[] touchBitmaps;

	private Bitmap selectedBitmap;

	private int rotationAngle;

	// Paint and Matrix used for drawing
	private final Paint paint;

	private final Matrix matrix;

	/* ================ Main data ================ */
	private SparseArray<RotatingPathSprite> touchPoints;

	/**
	 * Stays 0 until the first draw. Sprites copy the center at the moment they are created.
	 */
	private int centerX;

	private int centerY;

	/* ======================= Vibrator ==========================*/
	/**
	 * Vibrator instance used to simulate haptic feedback when some event occurs.
	 */
	private Vibrator vibrator;

	/**
	 * Initialize the {@link MultiTouchPanel} with values from the XML
	 * 
	 */
	public MultiTouchPanel(final Context context, final AttributeSet set) {
		super(context, set);

		final TypedArray array = context.getTheme().obtainStyledAttributes(set, R.styleable.MultiTouchPanel, 0, 0);
		try {
			// -1 marks an attribute that is not set, and isResourceSet tests against it.
			centerImageResource = array.getResourceId(R.styleable.MultiTouchPanel_centerImageResource, -1);
			centerImageActiveResource = array.getResourceId(R.styleable.MultiTouchPanel_centerImageResourceActive, -1);
			centerRotateImageResource = array
					.getResourceId(R.styleable.MultiTouchPanel_centerRotateImageResource, -1);
			touchPointDrawablesResource = array
					.getResourceId(R.styleable.MultiTouchPanel_touchPointDrawables, -1);
			touchPointSelectedBackgroundResource = array
					.getResourceId(R.styleable.MultiTouchPanel_touchPointSelectedBackground, -1);
			// With 0, the first ACTION_DOWN stores nothing and still enters PRE_ACTIVE, since a
			// size of 0 equals 0.
			touchPointNumber = array.getInt(R.styleable.MultiTouchPanel_touchPointNumber, 0);
			deactivationTimeout = array.getInt(R.styleable.MultiTouchPanel_deactivationTimeout,
					deactivationDefault);
			activationTimeout = array.getInt(R.styleable.MultiTouchPanel_activationTimeout, activationDefault);
			hapticFeedback = array.getBoolean(R.styleable.MultiTouchPanel_hapticFeedback, false);
			final int orientation = array.getInt(R.styleable.MultiTouchPanel_orientation, 0);
			pointComparator = new PositionComparator(orientation);

			// Must come after the resource IDs and touchPointNumber are read, because it uses
			// both. It sits inside the try so the TypedArray is recycled even if decoding throws.
			loadBitmaps();
		} finally {
			array.recycle();
		}

		rotationAngle = 0;
		paint = new Paint();
		matrix = new Matrix();

		// May be null, and vibrate checks for that before use.
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Add a listener to the view
	 * 
	 * @param listener
	 *            the {@link ScreenModeListener} to be added
	 * 
	 */
	public void addListener(final ScreenModeListener listener) {
		// A listener already registered (by equals) is not added again, so it is notified once per
		// event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Loads the bitmaps that are already defined in the XML Layout; this methods should not be called until correct
	 * values are loaded
	 * 
	 */
	private void loadBitmaps() {
		if (isResourceSet(centerImageResource)) {

			idleBitmap = BitmapFactory.decodeResource(getContext().getResources(), centerImageResource);

		}

		if (isResourceSet(centerImageActiveResource)) {

			activeBitmap = BitmapFactory.decodeResource(getContext().getResources(), centerImageActiveResource);

		}

		if (isResourceSet(centerRotateImageResource)) {

			rotateBitmap = BitmapFactory.decodeResource(getContext().getResources(), centerRotateImageResource);

		}

		if (isResourceSet(touchPointSelectedBackgroundResource)) {

			selectedBitmap = BitmapFactory.decodeResource(getContext().getResources(),
					touchPointSelectedBackgroundResource);

		}

		// Created here so touchPoints exists before the first touch even when no drawables are
		// set. The size is only an initial capacity.
		touchPoints = new SparseArray<RotatingPathSprite>(touchPointNumber);

		/*
		 * touchPointDrawablesResource should have a num of defined drawables equal to touchPointNumber attribute (and
		 * so equals to touchPoints.length)
		 */
		if (isResourceSet(touchPointDrawablesResource)) {

			// Decode every drawable of the array
			final TypedArray ta = getResources().obtainTypedArray(touchPointDrawablesResource);
			try {
				if (ta != null) {
					if (ta.length() > 0) {

						// Allocated only for a non-empty array. Otherwise touchBitmaps stays null.
						touchBitmaps = new Bitmap[ta.length()];
						for (int i = 0; i < ta.length(); i++) {
							touchBitmaps[i] = BitmapFactory.decodeResource(getContext().getResources(),
									ta.getResourceId(i, -1));
						}
					}
				}
			} finally {
				// Recycle the ta
				ta.recycle();
			}
		}
	}

	/**
	 * This method will draw the pictures to compose the desired GUI: center image, rotationing center and touchpoints.
	 * 
	 * @param canvas
	 *            {@link Canvas} on which the program will draw.
	 */
	@Override
	public void draw(final Canvas canvas) {
		// view
		super.draw(canvas);

		// Draw the center
		drawCenter(canvas);

		// Draw the touch points based on current transition
		if (state == PanelState.OPEN_TRANSITION || state == PanelState.CLOSE_TRANSITION
				|| state == PanelState.ACTIVE) {
			// openRunnable sets sortedPoints before any of these states is entered.
			drawTouchPoints(canvas);
		}

	}

	/**
	 * Handles touch events that lead the user to confirm single point touch or post to this the multi touch
	 * information.
	 * 
	 * @param event
	 *            touch actual {@link MotionEvent}
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Do nothing if is returning to IDLE state
		if (state == PanelState.CLOSE_TRANSITION) {
			// Returning true keeps the rest of the gesture coming to this view while its touches
			// are ignored.
			return true;
		}

		// Perform action based on action type
		final int action = event.getActionMasked();
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			// A press while ACTIVE selects a button instead of adding a finger. stopTransitions
			// also cancels a close still waiting out deactivationTimeout, so touching again within
			// that time keeps the panel open.
			if (isActive()) {
				stopTransitions();
				pressAt(event.getX(), event.getY());
			} else {

				// Adds point in the sparseArray
				addPointer(0, event.getX(), event.getY());
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			final int pointerIndex = event.getActionIndex();
			// Keyed by pointer ID, not by index, because indices shift as other fingers lift.
			// movePointer looks sprites up by the same ID.
			final int pointerId = event.getPointerId(pointerIndex);
			if (!isActive()) {

				// Adds point in the sparseArray
				addPointer(pointerId, event.getX(pointerIndex), event.getY(pointerIndex));
			} else {
				stopTransitions();
				pressAt(event.getX(pointerIndex), event.getY(pointerIndex));
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			if (state == PanelState.ACTIVE) {
				final int index = event.getActionIndex();
				// Found by position, not pointer ID, so a finger lifted away from every button
				// deselects nothing.
				final RotatingPathSprite point = findPointAt(event.getX(index), event.getY(index));
				if (point != null) {
					point.setSelected(false);
					final Runnable timer = (Runnable) point.getTag();
					if (timer != null) {
						removeCallbacks(timer);
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			// Move points only while the panel is not yet opening or active
			if (state != PanelState.PRE_ACTIVE && state != PanelState.IDLE) {
				break;
			}
			for (int i = 0, l = event.getPointerCount(); i < l; i++) {
				movePointer(event.getPointerId(i), event.getX(i), event.getY(i));
			}
			break;
		case MotionEvent.ACTION_UP:
			// A release while ACTIVE waits deactivationTimeout before closing. A release during
			// OPEN_TRANSITION closes at once.
			if (state == PanelState.ACTIVE) {

				// Deselect the released point and cancel its selection timer
				final int index = event.getActionIndex();
				final RotatingPathSprite point = findPointAt(event.getX(index), event.getY(index));
				if (point != null) {
					point.setSelected(false);
					final Runnable timer = (Runnable) point.getTag();
					if (timer != null) {
						removeCallbacks(timer);
					}
				}

				// Reset the paths of the points
				reinitPaths();

				// Perform closing transition
				startCloseTransition(false);
			} else if (state == PanelState.OPEN_TRANSITION) {

				// Reset the paths of the points
				reinitPaths();

				// Perform closing transition with no delay
				startCloseTransition(true);

			} else if (state == PanelState.PRE_ACTIVE) {
				// Cancels the pending activation so the panel never opens.
				removeCallbacks(openRunnable);
				removeCallbacks(closeRunnable);
				clearPoints();
				state = PanelState.IDLE;
				for (final ScreenModeListener listener : listeners) {
					listener.onIdle();
				}
			} else {
				// A release in IDLE means fewer than touchPointNumber fingers went down, so the
				// partial set is discarded.
				clearPoints();
			}
			break;
		}

		// Touch event has been consumed
		return true;
	}

	/*
	 * ================ Overridden methods from View =========================
	 */

	/**
	 * Set the view visibility state. In case of {@link View#VISIBLE visible} starts the rotation of the center image.
	 * <p>
	 * In case of {@link View#INVISIBLE invisible} or {@link View#GONE gone} resets the panel
	 * 
	 * @param visibility
	 *            visibility state
	 */
	@Override
	public void setVisibility(final int visibility) {
		super.setVisibility(visibility);

		switch (visibility) {
		// Showing starts the center rotation and fires onShown. Hiding cancels every runnable and
		// fires onReset.
		case VISIBLE:

			// Start rotating the center
			startOpenTransition();
			break;
		case INVISIBLE:
		case GONE:

			// Hidden, reset
			resetPanel();
		}
	}

	private boolean isResourceSet(final int resource) {
		return !(resource == -1);
	}

	/**
	 * Checks whether a coordinate lies within the bitmap bounds of a point.
	 * 
	 * @param point
	 *            the point which collision has to be checked.
	 * @param x
	 *            absolute horizontal coordinate
	 * @param y
	 *            absolute vertical coordinate
	 * */
	private boolean hitTest(final RotatingPathSprite point, final float x, final float y) {

		// Box test against the point's bitmap centred on its position, with inclusive edges and
		// rotation ignored. A 40x40 bitmap at (100,100) hits x and y from 80 to 120.
		if (point != null) {
			final Bitmap pointBitmap = getTouchBitmap(point.getTouchID());
			// Integer halves: a 41-pixel width gives 20.
			final int xHalfSize = pointBitmap.getWidth() / 2;
			final int yHalfSize = pointBitmap.getHeight() / 2;
			if (point.getXPos() - xHalfSize <= x && point.getXPos() + xHalfSize >= x
					&& point.getYPos() - yHalfSize <= y && point.getYPos() + yHalfSize >= y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieves the {@link Bitmap} associated to the touch ID.
	 * 
	 * @param touchID
	 *            the Touch ID (the index of the point after sorting)
	 * @return the bitmap for that ID.
	 */
	private Bitmap getTouchBitmap(final int touchID) {
		// Throws if touchBitmaps is null or the ID is past its end.
		return touchBitmaps[touchID];
	}

	/**
	 * Searches among the per point sprite collection for which point the {@link MotionEvent} hits.
	 * 
	 * @param x
	 *            the horizontal collision coordinate
	 * @param y
	 *            the vertical collision coordinate
	 */
	private RotatingPathSprite findPointAt(final float x, final float y) {

		if (sortedPoints != null) {
			// When buttons overlap, the first one in sorted order wins.
			for (int i = 0; i < sortedPoints.size(); i++) {
				final RotatingPathSprite point = sortedPoints.get(i);

				if (hitTest(point, x, y)) {
					return point;
				}
			}
		}
		return null;
	}

	/**
	 * Starts the rotation of the center image, removing a previously queued rotation, and notifies the listeners
	 * that the panel is shown.
	 * */
	private void startOpenTransition() {

		// Removes the rotate runnable if already queued
		removeCallbacks(rotateRunnable);

		// Posts the rotation
		post(rotateRunnable);
		// Notify the actual state to the listener
		for (final ScreenModeListener listener : listeners) {
			// The removal above keeps repeated VISIBLE calls to a single rotation loop, since a
			// second queued runnable would double the speed. Listeners are still notified every
			// time.
			listener.onShown();
		}

	}

	/**
	 * Called when a point goes down. It adds the point to the touchPoint {@link SparseArray}. It then changes the
	 * {@link PanelState} after the {@link MultiTouchPanel#touchPointNumber} points are added and starts the
	 * activation.
	 * <p>
	 * It works for a maximum of {@link MultiTouchPanel#touchPointNumber} points
	 * 
	 * @param id
	 *            The ID of the touch
	 * @param x
	 *            The horizontal coordinate of the touch
	 * @param y
	 *            The vertical coordinate of the touch
	 */
	private void addPointer(final int id, final float x, final float y) {
		// Fingers beyond touchPointNumber are ignored.
		if (touchPoints.size() < touchPointNumber) {
			final Point point = new Point((int) x, (int) y);

			// Before the first draw, centerX and centerY are still 0.
			final Point center = new Point(centerX, centerY);
			final RotatingPathSprite sprite = new RotatingPathSprite(point, id, center);

			touchPoints.put(id, sprite);
		}

		// When the needed number of points is reached while idle; an extra finger during the
		// activation or the opening starts no second open loop.
		if (touchPoints.size() == touchPointNumber && state == PanelState.IDLE) {
			rotationStep = 1;
			state = PanelState.PRE_ACTIVE;
			startActivation();
		}

	}

	/**
	 * This method is called on the motion event which informs about a point "moved" when the
	 * {@link MotionEvent#ACTION_MOVE} action is issued. It moves the point in the "selectable position"
	 * 
	 * @param id
	 *            the point pointerID
	 * @param x
	 *            The actual horizontal position of the moving point
	 * @param y
	 *            The actual vertical position of the moving point
	 */
	private void movePointer(final int id, final float x, final float y) {
		final RotatingPathSprite movingPoint = touchPoints.get(id);
		// Moves for pointers without a stored sprite are ignored.
		if (movingPoint != null) {
			movingPoint.setXPos((int) x);
			movingPoint.setYPos((int) y);
		}

	}

	/**
	 * Draws the center {@link Bitmap a Bitmap} and the rotating center {@link Matrix a Matrix}
	 * 
	 * @param canvas
	 *            {@link Canvas} in which the center has to be drawn
	 */
	private void drawCenter(final Canvas canvas) {

		// Every state other than IDLE uses the active image.
		final Bitmap bitmap = (state == PanelState.IDLE ? idleBitmap : activeBitmap);

		// Compute the center position once
		if (centerOffsetX == 0 && centerOffsetY == 0) {
			// Both images are offset by the rotating image's size, or by the center image's own
			// size when the layout sets no rotating image.
			final Bitmap frame = (rotateBitmap != null ? rotateBitmap : bitmap);
			centerOffsetX = getMeasuredWidth() / 2 - (frame != null ? frame.getWidth() / 2 : 0);
			centerOffsetY = getMeasuredHeight() / 2 - (frame != null ? frame.getHeight() / 2 : 0);
			centerX = getMeasuredWidth() / 2;
			centerY = getMeasuredHeight() / 2;
		}

		// Draw center bitmap
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, centerOffsetX, centerOffsetY, paint);
		}

		// Draw rotating bitmap
		if (rotateBitmap != null) {

			// Reset the matrix
			matrix.reset();
			// Order matters: move the image centre to the origin, rotate, then move it to the view
			// centre. Rotating first would swing the image around its top-left corner.
			matrix.postTranslate(-rotateBitmap.getWidth() / 2, -rotateBitmap.getHeight() / 2);
			matrix.postRotate(rotationAngle);
			matrix.postTranslate(centerX, centerY);

			// Draw the bitmap on canvas
			canvas.drawBitmap(rotateBitmap, matrix, paint);
		}

	}

	/**
	 * Draws touch points using the actual {@link RotatingPathSprite} status because every point can move indipendently.
	 * 
	 * @param canvas
	 *            The {@link Canvas} in which the points are drawn
	 */
	private void drawTouchPoints(final Canvas canvas) {

		for (int i = 0; i < sortedPoints.size(); i++) {
			// Retrieves the actual point sprite
			final RotatingPathSprite pointSprite = sortedPoints.get(i);

			// Draws only visible points
			if (pointSprite.isVisible()) {

				// Retrieves the point bitmap after touchid has been assigned
				final Bitmap pointBitmap = getTouchBitmap(pointSprite.getTouchID());

				// Draws sprite if it is defined
				if (pointBitmap != null) {

					// Integer halves as in hitTest, so the drawn area and the hit area match.
					final int xHalfSize = pointBitmap.getWidth() / 2;
					final int yHalfSize = pointBitmap.getHeight() / 2;
					final Matrix pointMatrix = pointSprite.getMatrix();
					if (pointMatrix != null) {
						// Same centre, rotate, place order as in drawCenter.
						pointMatrix.reset();
						pointMatrix.postTranslate(-xHalfSize, -yHalfSize);
						pointMatrix.postRotate(pointSprite.getAngle());
						pointMatrix.postTranslate(pointSprite.getXPos(), pointSprite.getYPos());

						// Draws background of the selected point if is the case
						if (pointSprite.isSelected()) {
							// The background is drawn first so the button image sits on top of it.
							canvas.drawBitmap(selectedBitmap, pointMatrix, paint);
						}
						canvas.drawBitmap(pointBitmap, pointMatrix, paint);
					} else {

						// Draws background of the selected point if is the case
						if (pointSprite.isSelected()) {
							canvas.drawBitmap(selectedBitmap, pointSprite.getXPos() - xHalfSize,
									pointSprite.getYPos() - yHalfSize, paint);
						}
						canvas.drawBitmap(pointBitmap, pointSprite.getXPos() - xHalfSize,
								pointSprite.getYPos() - yHalfSize, paint);
					}
				}

			}
		}

	}

	/**
	 * Assigns to every point of the list its index as touch ID
	 * 
	 * @param points
	 *            the sorted points
	 */
	private void assignTouchIds(final ArrayList<RotatingPathSprite> points) {
		// Assigns the proper index to the different points
		for (int i = 0; i < points.size(); i++) {
			// This index is what getTouchBitmap uses and what onPointSelected reports.
			points.get(i).setTouchID(i);
		}
	}

	/**
	 * It removes any previously queued open or close transition and posts the close transition.
	 * 
	 * @param immediateClose
	 *            Setting this parameter to false delays the close transition by the deactivation timeout.
	 */
	private void startCloseTransition(final boolean immediateClose) {
		// Both are removed so that at most one open or close loop runs.
		removeCallbacks(openRunnable);
		removeCallbacks(closeRunnable);

		for (final ScreenModeListener listener : listeners) {
			// Fires when the close is scheduled, even if a later press cancels the delayed close.
			listener.onCloseStarted();
		}

		if (immediateClose) {
			post(closeRunnable);
		} else {
			postDelayed(closeRunnable, deactivationTimeout);
		}

	}

	/**
	 * Posts the open transition after the activation timeout and notifies the listeners.
	 * 
	 */
	private void startActivation() {
		// onPreActive fires now, but the opening starts only after activationTimeout.
		postDelayed(openRunnable, activationTimeout);
		
		for (final ScreenModeListener listener : listeners) {
			listener.onPreActive();
		}
	}

	/**
	 * Stops the open and close transitions by removing them from the UI thread queue and resets the point paths.
	 */
	private void stopTransitions() {
		removeCallbacks(openRunnable);
		removeCallbacks(closeRunnable);
		reinitPaths();
	}

	/**
	 * Clear the {@link SparseArray} of touchPoints {@link RotatingPathSprite}s. Do not keep values between gestures
	 */
	private void clearPoints() {
		// sortedPoints is left as is; only the next open replaces it.
		touchPoints.clear();
	}

	/**
	 * Clear the {@link RotatingPathSprite sprites} of any previous animations done.
	 */
	private void reinitPaths() {
		if (sortedPoints != null) {

			for (int i = 0; i < sortedPoints.size(); i++) {
				final RotatingPathSprite point = sortedPoints.get(i);
				point.reInitializePath();
			}
		}
	}

	/**
	 * It resets the GUI to default values and cancels the scheduled rotation.
	 */
	private void resetPanel() {
		// Unlike the normal close, this also stops the center rotation and notifies onReset rather
		// than onIdle.
		removeCallbacks(rotateRunnable);
		removeCallbacks(openRunnable);
		removeCallbacks(closeRunnable);
		rotationAngle = 0;
		clearPoints();
		rotationStep = 1;
		state = PanelState.IDLE;
		
		for (final ScreenModeListener listener : listeners) {
			listener.onReset();
		}
	}

	/**
	 * Sorts the {@link #touchPoints touchPoints} {@link SparseArray} in an {@link ArrayList ArrayList}.
	 * 
	 * @return the sorted touchPoints {@link ArrayList}.
	 */
	private ArrayList<RotatingPathSprite> getSortedArrayList() {

		// Creates the collection of points that can adapt itself to sort elements in the desiderd order
		final ArrayList<RotatingPathSprite> sortedPointsList = new ArrayList<RotatingPathSprite>(
				touchPointNumber);

		// Iterates obove the points present in the collection and add'em-all
		for (int i = 0; i < touchPoints.size(); i++) {
			// Iterates by index and reads by key, so the list holds one sprite per stored pointer.
			final int key = touchPoints.keyAt(i);

			// Retrieves the point stored under the key
			final RotatingPathSprite point = touchPoints.get(key);
			sortedPointsList.add(point);
		}

		// Sorts the elements with the point comparator
		Collections.sort(sortedPointsList, pointComparator);

		// Assign touch IDs in sorted order
		assignTouchIds(sortedPointsList);

		// The sprites themselves get new touch IDs, so every holder sees the order from this call.
		return sortedPointsList;
	}

	/**
	 * Handles press on the appeared GUI. Selects the hit point for a short time and notifies the listeners.
	 * 
	 * @param x
	 *            absolute horizontal coordinate
	 * @param y
	 *            absolute vertical coordinate
	 */
	private synchronized void pressAt(final float x, final float y) {
		// Now we can check which point is that we hit
		final RotatingPathSprite point = findPointAt(x, y);
		// Selection lasts 200 ms. A second press on the same button cancels its earlier timer, so
		// the highlight restarts.
		if (point != null) {
			point.setSelected(true);
			final Runnable timer = (Runnable) point.getTag();
			if(timer != null){
				removeCallbacks(timer);
			}
			final Runnable selectionTimer = new SelectionTimer(point);
			postDelayed(selectionTimer, 200L);
			// The tag holds the pending timer so that a release or a new press can cancel it.
			point.setTag(selectionTimer);
			for (final ScreenModeListener listener : listeners) {
				listener.onPointSelected(point.getTouchID());
			}
			vibrate();
		}
	}

	/**
	 * Clears the highlight once and drops the tag, so a later release does not try to remove a
	 * timer that already ran.
	 */
	private class SelectionTimer implements Runnable {

		private RotatingPathSprite selectedPoint;

		public SelectionTimer(final RotatingPathSprite selectedPoint) {
			this.selectedPoint = selectedPoint;
		}

		@Override
		public void run() {
			if (selectedPoint != null) {
				selectedPoint.setSelected(false);
				selectedPoint.setTag(null);
				selectedPoint = null;
			}
		}

	}

	/**
	 * Request the vibrator to vibrate for 25ms when feedback is enabled
	 */
	private void vibrate() {
		if (hapticFeedback && vibrator != null) {
			// A 25 ms pulse.
			vibrator.vibrate(25L);
		}
	}

	/**
	 * Tells whether the panel is in the active state.
	 * 
	 * @return true if the {@link PanelState state} is ACTIVE
	 */
	private boolean isActive() {
		return state == PanelState.ACTIVE;
	}
}
