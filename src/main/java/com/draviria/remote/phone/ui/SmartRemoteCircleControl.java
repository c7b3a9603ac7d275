/*
 * Draws a round remote: a filled centre circle, a ring of 89-degree segments that fills up to a
 * progress angle, a label along each quarter and an image at each quarter of the way around an
 * inner oval. The base class supplies the paints, cached size, ambient flag and touch tracking;
 * each draw registers the image positions as Button hit areas, so touches find buttons only after
 * a draw with images. Ring and image geometry come from the view width, the padding and
 * maxInnerButtonRadius. In ambient mode the ring and centre circle give way to the base class's
 * diagonal lines.
 */
package com.draviria.remote.phone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.draviria.remote.phone.R;

public class SmartRemoteCircleControl extends SmartRemoteBaseControl {

    /**
     * Segments start 90 degrees apart but sweep 89, leaving a 1-degree gap after each.
     */
    private static final int BUTTON_WIDTH = 89;
    private static final int DEGREE_90 = 90;
    private static final int DEGREE_315 = 315;
    private static final int DEGREE_360 = 360;

    /**
     * Output buffers reused by PathMeasure.getPosTan for every image.
     */
    private float[] pos;
    private float[] tan;

    public SmartRemoteCircleControl(Context context) {
        super(context);
        init(null, 0);
    }

    public SmartRemoteCircleControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SmartRemoteCircleControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SmartRemoteCircleControl, defStyle, 0);
        pos = new float[2];
        tan = new float[2];
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Computed on the first draw only. Width 320, no right padding and maxInnerButtonRadius 40
        // give a stroke width of 115 and a centre-line radius of 102.5, so the ring covers radii
        // 45 to 160, 5 pixels clear of the inner radius.
        if (outerButtonRadius == 0.0f) {
            outerCircleWidth = width / 2 - paddingRight - maxInnerButtonRadius - 5;
            outerButtonPaint.setStrokeWidth(outerCircleWidth);
            outerButtonRadius = width / 2 - paddingRight - outerCircleWidth / 2;
        }

        if(isAmbientMode.get()){
            drawAmbientBackground(canvas);
        }else{
            // Draw the inner part and the outer border line of the control
            drawButtonBackground(canvas);
        }

        drawButtons(canvas);
    }


    private void drawButtonBackground(Canvas canvas) {

        canvas.drawCircle(width / 2, height / 2, innerButtonRadius, innerButtonPaint);

        // Bounds of the ring's centre line; in the example above the oval runs from 57.5 to 262.5
        // on each axis when padding is smaller than that.
        float lowerLeftX = Math
                .max(paddingLeft, width / 2 - outerButtonRadius);
        float lowerLeftY = Math.max(paddingTop, height / 2
                - outerButtonRadius);
        float upperRightX = Math
                .max(paddingRight, width / 2 - outerButtonRadius);
        float upperRightY = Math.max(paddingBottom, height / 2
                - outerButtonRadius);

        RectF mOval = new RectF(lowerLeftX, lowerLeftY, width
                - upperRightX, height - upperRightY);

        // draw buttons
        int numButton = (int) outerButtonProgressAngle / BUTTON_WIDTH;
        for (int i = 0; i < numButton; i++) {
            if (isButtonClicked(i)) {
                outerButtonPaint.setColor(clickedButtonColor);
            } else {
                outerButtonPaint.setColor(innerButtonColor);
            }
            // Segment i starts at 315 + 90i degrees, measured clockwise from the positive x axis,
            // so segment 0 spans the right side and segment 1 the bottom, matching BUTTON_RIGHT
            // and BUTTON_BOTTOM. A held segment takes the pressed colour, the others the inner
            // button colour.
            canvas.drawArc(mOval, DEGREE_315 + i * BUTTON_WIDTH + i, BUTTON_WIDTH, false, outerButtonPaint);
        }

        // At exactly 360 the loop draws four segments and the outline circle one pixel inside the
        // ring's outer edge; the 4-degree remainder of 360 over 89 is not drawn.
        if (outerButtonProgressAngle == DEGREE_360) {

            circleLinePaint.setAlpha((int)buttonAlpha);
            canvas.drawCircle(width / 2, height / 2, outerButtonRadius
                    + outerCircleWidth / 2 - 1, circleLinePaint);
        } else {
            // The partial arc follows the last full segment and keeps whatever colour the paint
            // last held; 200 degrees adds 22 degrees starting at 495, which is 135.
            if (outerButtonProgressAngle % BUTTON_WIDTH > 0) {
                canvas.drawArc(mOval, DEGREE_315 + numButton * BUTTON_WIDTH
                        + numButton, outerButtonProgressAngle
                        % BUTTON_WIDTH, false, outerButtonPaint);
            }
        }
    }


    private void drawButtons(Canvas canvas) {

        // Labels are skipped in ambient mode, while images and hit areas are still drawn.
        if(!isAmbientMode.get()) {
            if (buttonTexts != null) {
                for (int i = 0; i < buttonTexts.length; i++) {
                    Path path = new Path();
                    // Label i runs clockwise along the quarter of the padded rectangle's oval that
                    // starts at 315 + 90i degrees, offset 20 pixels toward the inside.
                    path.addArc(viewRect, DEGREE_315 + i * DEGREE_90, DEGREE_90);
                    textPaint.setAlpha((int) buttonAlpha);
                    canvas.drawTextOnPath(buttonTexts[i], path, 0, 20, textPaint);
                }
            }
        }
        if (buttonImages != null) {
            float lowerLeftX = width / 2 - paddingLeft
                    - outerButtonRadius;
            float lowerLeftY = height / 2 - paddingTop
                    - outerButtonRadius;
            float upperRightX = width / 2 - paddingRight
                    - outerButtonRadius;
            float upperRightY = height / 2 - paddingBottom
                    - outerButtonRadius;

            // Shrinks the image oval by 10 pixels on every side.
            int margin = 10;

            RectF rect = new RectF(lowerLeftX + margin, lowerLeftY
                    + margin, width - upperRightX - margin, height
                    - upperRightY - margin);

            Path path = new Path();
            Point buttonImagePoint = new Point();
            path.addOval(rect, Path.Direction.CW);

            PathMeasure pathMeasure = new PathMeasure(path, false);
            // A quarter of the oval's length, so image i is centred on the point i quarters along
            // the path.
            float buttonPathLenght = pathMeasure.getLength() / 4;

            for (int i = 0; i < buttonImages.length; i++) {

                pathMeasure.getPosTan(i * buttonPathLenght, pos, tan);
                buttonImagePoint.x = (int) pos[0] - buttonImages[i].getWidth() / 2;
                buttonImagePoint.y = (int) pos[1] - buttonImages[i].getHeight() / 2;

                imagePaint.setAlpha((int) buttonAlpha);
                canvas.drawBitmap(buttonImages[i], buttonImagePoint.x, buttonImagePoint.y, imagePaint);

                // The hit area uses the image's top-left corner as its position; contains compares
                // by ID only, so the area registered on the first draw is kept even if later draws
                // place the image elsewhere.
                Button button = new Button(i, buttonImagePoint.x, buttonImagePoint.y, buttonImages[i].getWidth(), buttonImages[i].getHeight());
                if (!buttons.contains(button)) {
                    buttons.add(button);
                }
            }

            // Sits inside the check for ring images, so the centre image is drawn and registered
            // only when those exist.
            if (centerButtonImage != null) {
                canvas.drawBitmap(centerButtonImage, width / 2 - centerButtonImage.getWidth() / 2, height / 2 - centerButtonImage.getHeight() / 2, imagePaint);
                Button button = new Button(SmartRemoteControlClickListener.BUTTON_CENTER,
                        width / 2 - centerButtonImage.getWidth() / 2,
                        height / 2 - centerButtonImage.getHeight() / 2,
                        centerButtonImage.getWidth(),
                        centerButtonImage.getHeight());
                if (!buttons.contains(button)) {
                    buttons.add(button);
                }
            }
        }
    }
}
