/*
 * Provides the shared touch, drawing and resource plumbing for a custom remote-control view.
 * Construction reads styled attributes into colours, paints, bitmaps and label strings; subclasses
 * fill the buttons list with Button hit areas and paint with the shared paints. Touch events pass
 * through addTouchPointer and removeTouchPointer, which keep touchedPositions in step with held
 * pointers and fire onButtonClick on every registered listener when a tracked pointer lifts over a
 * button. Drawing code reads touchedPositions through isButtonClicked to pick pressed colours.
 * setAmbientMode, the setters and touch changes all call invalidate so the next draw sees the new
 * state.
 */
package com.draviria.remote.phone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draviria.remote.phone.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base view for a touch remote. It holds a list of hit areas, maps each held pointer ID to the
 * button it went down on, and reports a click to listeners when that pointer is released over a
 * button.
 */
public class SmartRemoteBaseControl extends View {

    /**
     * Key is the pointer ID from the MotionEvent. Value is the button hit on the down event.
     */
    protected HashMap<Integer, Button> touchedPositions;

    /**
     * Each colour stays gray unless its styled attribute is set, because initColors passes these
     * values as the defaults.
     */
    protected int innerButtonColor = Color.GRAY;
    protected int outerButtonColor = Color.GRAY;
    protected int clickedButtonColor = Color.GRAY;
    protected int outerLineColor = Color.GRAY;

    /**
     * Built once by initPaint; drawing code changes their colour and alpha during each draw, so a
     * setting left by one draw carries into the next unless overwritten.
     */
    protected Paint innerButtonPaint;
    protected Paint outerButtonPaint;
    protected Paint circleLinePaint;
    protected Paint textPaint;
    private Paint ambientPaint;

    protected Paint imagePaint;

    /**
     * Read from the maxInnerButtonRadius attribute in pixels, zero if absent; the subclass sizes
     * its ring from it, and drawAmbientBackground places its lines by it.
     */
    protected float maxInnerButtonRadius = 0.0f;

    protected ArrayList<Button> buttons;
    protected ArrayList<SmartRemoteControlClickListener> listeners;

    /**
     * Cast to int and used as a 0 to 255 paint alpha for labels, images, the outline circle and
     * the ambient lines. It starts at 0, so those draw fully transparent until setButtonAlpha or a
     * change of ambient mode assigns a value.
     */
    protected float buttonAlpha;
    /**
     * Radius of the filled centre circle, changed through setInnerButtonRadius; the ring is sized
     * from maxInnerButtonRadius instead.
     */
    protected float innerButtonRadius = 0f;
    /**
     * Zero until the subclass's first draw computes it from the view width; zero is the marker for
     * not yet computed.
     */
    protected float outerButtonRadius = 0f;
    /**
     * Sweep in degrees that the subclass fills with ring segments; exactly 360 also adds the
     * outline circle.
     */
    protected float outerButtonProgressAngle;
    protected float outerCircleWidth = 0;

    /**
     * Padded content box, created on the first draw that sees a non-zero size.
     */
    protected RectF viewRect;

    /**
     * Resource IDs stay -1 when the matching attribute is absent, and the bitmap or array built
     * from them then stays null.
     */
    protected int buttonImageArrayResourceId;
    protected int centerButtonResourceId;
    protected Bitmap centerButtonImage;


    protected int buttonTextArrayResourceId;
    /**
     * Index i of buttonImages becomes the hit area with ID i in the subclass, so the order of the
     * array resource decides which listener ID each image reports.
     */
    protected Bitmap[] buttonImages;
    protected String[] buttonTexts;

    /**
     * Cached padding and size, refreshed only while width or height is still zero.
     */
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;

    protected int width;
    protected int height;

    /**
     * Read by draw code to choose the ambient drawing; setAmbientMode is what changes it.
     */
    protected AtomicBoolean isAmbientMode = new AtomicBoolean(false);

    /**
     * init is overridable and called from here, so a subclass override runs before that subclass's
     * field initialisers; a subclass field given an initialiser would overwrite what its override
     * assigned.
     */
    public SmartRemoteBaseControl(Context context) {
        super(context);
        init(null, 0);
    }

    public SmartRemoteBaseControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SmartRemoteBaseControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Acts only when the mode actually changes, so a repeated call with the same value does not
     * repaint. Entering ambient mode sets buttonAlpha to 255 and turns anti-aliasing off on every
     * shared paint except imagePaint; leaving it sets alpha to 100 and turns anti-aliasing back
     * on.
     */
    public void setAmbientMode(boolean setEnabled) {
        if (isAmbientMode.get() != setEnabled) {
            isAmbientMode.set(setEnabled);
            if(isAmbientMode.get()){
                buttonAlpha = 255;
            }else{
                buttonAlpha = 100;
            }
            innerButtonPaint.setAntiAlias(!isAmbientMode.get());
            outerButtonPaint.setAntiAlias(!isAmbientMode.get());
            circleLinePaint.setAntiAlias(!isAmbientMode.get());
            textPaint.setAntiAlias(!isAmbientMode.get());
            ambientPaint.setAntiAlias(!isAmbientMode.get());
            invalidate();
        }
    }

    public float getMaxInnerButtonRadius() {
        return maxInnerButtonRadius;
    }

    /**
     * With the subclass's 89-degree segments, an angle of 200 shows two full segments and a
     * 22-degree partial one.
     */
    public void setCircleProgress(float angle) {
        this.outerButtonProgressAngle = angle;
        invalidate();
    }

    /**
     * Any value is accepted as given and used on the next draw.
     */
    public void setInnerButtonRadius(float newRadius) {
        this.innerButtonRadius = newRadius;
        invalidate();
    }

    public void setButtonAlpha(float buttonAlpha) {
        this.buttonAlpha = buttonAlpha;
        invalidate();
    }

    /**
     * A listener already present is not added again, so it hears each click once.
     */
    public void addOnClickListener(SmartRemoteControlClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Does nothing if the listener was never added.
     */
    public void removeOnClickListener(SmartRemoteControlClickListener listener) {
        listeners.remove(listener);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sizes and the padded rectangle are read only while either size is zero, so once a
        // non-empty draw has cached them, later size or padding changes are not seen.
        if (width == 0 || height == 0) {
            paddingLeft = getPaddingLeft();
            paddingTop = getPaddingTop();
            paddingRight = getPaddingRight();
            paddingBottom = getPaddingBottom();
            width = getWidth();
            height = getHeight();

            viewRect = new RectF(paddingLeft, paddingTop, width
                    - paddingRight, height - paddingBottom);
        }

        // The centre circle takes the pressed colour while any held pointer went down on the
        // centre button.
        if (isButtonClicked(SmartRemoteControlClickListener.BUTTON_CENTER)) {
            innerButtonPaint.setColor(clickedButtonColor);
        } else {
            innerButtonPaint.setColor(innerButtonColor);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // getX() and getY() without an index give pointer 0's position; the pointer-down and
        // pointer-up branches read the position of the pointer that changed.
        float xPosTouch = event.getX();
        float yPosTouch = event.getY();
        // Any other action, such as a move, is ignored, so sliding a finger off a button does not
        // cancel it; the click is decided at release.
        switch (action) {
            // A cancel drops every held pointer without notifying any listener.
            case MotionEvent.ACTION_CANCEL:
                touchedPositions.clear();
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN: {
                addTouchPointer(event.getPointerId(0),xPosTouch,yPosTouch);
                break;
            }
            case MotionEvent.ACTION_UP: {
                removeTouchPointer(event.getPointerId(0),xPosTouch,yPosTouch);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                int touchPositionIndex = event.getActionIndex();
                addTouchPointer(event.getPointerId(touchPositionIndex),event.getX(touchPositionIndex),event.getY(touchPositionIndex));
                break;
            } case MotionEvent.ACTION_POINTER_UP: {
                int touchPositionIndex = event.getActionIndex();
                removeTouchPointer(event.getPointerId(touchPositionIndex),event.getX(touchPositionIndex),event.getY(touchPositionIndex));
                break;
            }
        }
        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * All attributes come from the SmartRemoteCircleControl styleable. initColors must run before
     * initPaint because each paint copies its colour field when created, and the TypedArray is
     * recycled only after every read.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SmartRemoteCircleControl, defStyle, 0);

        maxInnerButtonRadius = a.getDimension(
                R.styleable.SmartRemoteCircleControl_maxInnerButtonRadius,
                maxInnerButtonRadius);


        initColors(a);
        initPaint();
        initButtonResources(a);
        touchedPositions = new HashMap<Integer, Button>();
        buttons = new ArrayList<Button>();
        listeners = new ArrayList<SmartRemoteControlClickListener>();

        a.recycle();
    }


    /**
     * Scans the buttons under held pointers for a matching ID; with no pointers held it returns
     * false.
     */
    protected boolean isButtonClicked(int buttonID) {
        boolean foundButton = false;
        Collection<Button> touchedButtons = touchedPositions.values();
        for (Button button : touchedButtons) {
            if (button.getID() == buttonID) {
                foundButton = true;
                break;
            }
        }
        return foundButton;
    }

    /**
     * A pointer that lands outside every button is never recorded, so its later release produces
     * no click; a pointer ID already held is ignored.
     */
    private void addTouchPointer(int pointerId, float xPosTouch, float yPosTouch) {
        if (!touchedPositions.containsKey(pointerId)) {
            Button addedButton = getButtonForPosition(xPosTouch, yPosTouch);
            if (addedButton != null) {
                touchedPositions.put(pointerId, addedButton);
                invalidate();
            }
        }
    }

    /**
     * The click reports the button under the release point, which may differ from the one pressed:
     * pressing button 0 and lifting over button 2 notifies listeners with ID 2. The pointer is
     * forgotten in both cases.
     */
    private void removeTouchPointer(int pointerId,float xPosTouch,float yPosTouch) {
        if (touchedPositions.containsKey(pointerId)) {
            Button removedButton = getButtonForPosition(xPosTouch, yPosTouch);
            // The pointer may be released outside of every button
            if (removedButton != null) {
                for (SmartRemoteControlClickListener listener : listeners) {
                    listener.onButtonClick(removedButton.getID());
                }
            }
            touchedPositions.remove(pointerId);
            invalidate();
        }
    }


    /**
     * Returns the first button in list order whose area contains the point, or null; where areas
     * overlap, the button registered earlier wins.
     */
    private Button getButtonForPosition(float xPos, float yPos) {
        Button selectedButton = null;
        for (Button button : buttons) {
            if (button.isSelected(xPos, yPos)) {
                selectedButton = button;
                break;
            }
        }
        return selectedButton;
    }

    /**
     * Each attribute left unset keeps its field null, which the subclass's drawing treats as
     * nothing to draw.
     */
    private void initButtonResources(TypedArray attrs) {
        //get all image resources

        centerButtonResourceId = attrs.getResourceId(R.styleable.SmartRemoteCircleControl_centerButtonImage, -1);
        buttonImageArrayResourceId = attrs.getResourceId(R.styleable.SmartRemoteCircleControl_buttonImages, -1);
        if (isResourceDefined(centerButtonResourceId)) {
            centerButtonImage = BitmapFactory.decodeResource(getContext().getResources(), centerButtonResourceId);
        }
        if (isResourceDefined(buttonImageArrayResourceId)) {
            TypedArray iconArray = getResources().obtainTypedArray(buttonImageArrayResourceId);
            try {
                // An empty array leaves buttonImages null rather than zero-length.
                if (iconArray != null && iconArray.length() > 0) {
                    buttonImages = new Bitmap[iconArray.length()];
                    for (int i = 0; i < iconArray.length(); i++) {
                        buttonImages[i] = BitmapFactory.decodeResource(getContext()
                                .getResources(), iconArray.getResourceId(i, -1));
                    }
                }
            } finally {
                // Recycled in finally so the array is returned even if a decode throws.
                iconArray.recycle();
            }
        }

        // get all text resources
        buttonTextArrayResourceId = attrs.getResourceId(R.styleable.SmartRemoteCircleControl_buttonTexts, -1);
        if (isResourceDefined(buttonTextArrayResourceId)) {
            buttonTexts = getResources().getStringArray(buttonTextArrayResourceId);
        }
    }


    private void initColors(TypedArray attrs) {
        innerButtonColor = attrs.getColor(
                R.styleable.SmartRemoteCircleControl_innerButtonColor,
                innerButtonColor);

        outerButtonColor = attrs.getColor(
                R.styleable.SmartRemoteCircleControl_outerButtonColor,
                outerButtonColor);

        clickedButtonColor = attrs.getColor(
                R.styleable.SmartRemoteCircleControl_clickedButtonColor,
                clickedButtonColor);

        outerLineColor = attrs.getColor(
                R.styleable.SmartRemoteCircleControl_outerLineColor,
                outerLineColor);
    }

    /**
     * Colours come from the fields initColors set; the inner paint fills while the outer, line and
     * text paints stroke, and text is centred on its anchor at 13 pixels.
     */
    private void initPaint() {
        // Set up the paint for the inner button
        innerButtonPaint = new Paint();
        innerButtonPaint.setStyle(Paint.Style.FILL);
        innerButtonPaint.setAntiAlias(true);
        innerButtonPaint.setColor(innerButtonColor);

        outerButtonPaint = new Paint();
        outerButtonPaint.setStyle(Paint.Style.STROKE);
        outerButtonPaint.setAntiAlias(true);
        outerButtonPaint.setDither(true);
        outerButtonPaint.setColor(outerButtonColor);

        circleLinePaint = new Paint();
        circleLinePaint.setStyle(Paint.Style.STROKE);
        circleLinePaint.setStrokeWidth(1.0f);
        circleLinePaint.setAntiAlias(true);
        circleLinePaint.setDither(true);
        circleLinePaint.setColor(outerLineColor);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13);

        imagePaint = new Paint();

        // Draws the thin, round-capped gray lines of the ambient background, with anti-aliasing
        // off from the start.
        ambientPaint = new Paint();
        ambientPaint.setAntiAlias(false);
        ambientPaint.setStrokeWidth(2.0f);
        ambientPaint.setColor(Color.GRAY);
        ambientPaint.setStrokeCap(Paint.Cap.ROUND);
        ambientPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws four diagonal lines from the corners of a square of half-side maxInnerButtonRadius
     * around the centre out to points one fifth in from each view corner. For a 320 by 320 view
     * and a radius of 40 the first runs from (200, 120) to (256, 64). It uses the cached size, so
     * an earlier onDraw must have set it.
     */
    protected void drawAmbientBackground(Canvas canvas) {
        ambientPaint.setAlpha((int)buttonAlpha);
        canvas.drawLine(width/2+maxInnerButtonRadius,height/2-maxInnerButtonRadius,width-width/5,height/5,ambientPaint);
        canvas.drawLine(width/2+maxInnerButtonRadius,height/2+maxInnerButtonRadius,width-width/5,height-height/5,ambientPaint);
        canvas.drawLine(width/2-maxInnerButtonRadius,height/2+maxInnerButtonRadius,width/5,height-height/5,ambientPaint);
        canvas.drawLine(width/2-maxInnerButtonRadius,height/2-maxInnerButtonRadius,width/5,height/5,ambientPaint);
    }

    /**
     * -1 is the default passed to getResourceId, so it marks an absent attribute.
     */
    private boolean isResourceDefined(int resourceID) {
        return resourceID != -1;
    }


    /**
     * Rectangular hit area identified by ID; equality and hash use only the ID, so contains treats
     * two buttons with the same ID as one regardless of position.
     */
    protected static class Button {

        final int ID;
        final float xPos;
        final float yPos;
        final int width;
        final int height;

        public Button(int ID, float xPos, float yPos, int width, int height) {
            this.ID = ID;
            this.xPos = xPos;
            this.yPos = yPos;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Button button = (Button) o;

            if (ID != button.ID) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return ID;
        }

        public int getID() {
            return ID;
        }

        /**
         * Accepts points from half a width left of xPos to one and a half widths right of it, and
         * likewise vertically, so the area is twice the size and centred on the rectangle's
         * middle. With xPos 100 and width 40, x from 80 to 160 passes. The halves use integer
         * division.
         */
        public boolean isSelected(float clickedXPos, float clickedYPos) {
            return clickedXPos >= xPos - width/2 && clickedXPos <= xPos + width + width/2 &&
                    clickedYPos >= yPos - height/2 && clickedYPos <= yPos + height + height/2;
        }

    }
}
