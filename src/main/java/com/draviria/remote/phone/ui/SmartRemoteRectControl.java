/*
 * Draws a rectangular remote-control face: a centre circle, a frame made of four thick arcs
 * clipped to the padded rectangle, edge labels and button bitmaps. onDraw sets the outer stroke
 * size once, then takes the ambient branch (bitmaps only) or drawButtonBackground, which also
 * calls drawButtons. It reads size, padding, paints, progress angle, alpha and mode from the base
 * class. drawButtons records a hit rectangle for each bitmap in the shared buttons list.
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

public class SmartRemoteRectControl extends SmartRemoteBaseControl {

    /**
     * With the extra one-degree gap added per segment, four segments span 4*89+4 = 360 degrees.
     */
    private static final int BUTTON_WIDTH = 89; //in degrees
    private static final int DEGREE_315 = 315; // the angle in degrees at which the button with index 0 is drawn
    private static final int DEGREE_360 = 360;
    /**
     * Output buffers for PathMeasure.getPosTan, allocated once in init and reused on every draw.
     */
    private float[] pos;
    private float[] tan;
    public SmartRemoteRectControl(Context context) {
        super(context);
        init(null, 0);
    }
    public SmartRemoteRectControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SmartRemoteRectControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SmartRemoteCircleControl, defStyle, 0);
        pos = new float[2];
        tan = new float[2];
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of 0 means not yet computed, so this runs on the first draw. Example: a 400x300
        // view gives sqrt(200*200+150*150) = 250 stroke width and a radius of 125.
        if(outerButtonRadius==0){
            // sets the stroke width of the outer ring from half the diagonal of the view
            outerCircleWidth = (float)Math.sqrt((width/2)*(width/2)+(height/2)*(height/2));
            outerButtonPaint.setStrokeWidth(outerCircleWidth);
            outerButtonRadius = outerCircleWidth / 2;
        }
        // In ambient mode drawButtons skips the text, so only the bitmaps appear over the ambient
        // background.
        if(isAmbientMode.get()){
            drawAmbientBackground(canvas);
            drawButtons(canvas);
        }else{
            drawButtonBackground(canvas);
        }
    }

    private void drawButtonBackground(Canvas canvas){
        // Drawn before the clip is set, so the centre circle is never clipped.
        canvas.drawCircle(width/2, height/2, innerButtonRadius, innerButtonPaint);
        RectF mOval = new RectF(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
        canvas.save();
        // The thick arc strokes spill past the oval; clipping to its rectangle turns them into a
        // rectangular frame. restore() at the end undoes this.
        canvas.clipRect(mOval);

        // Counts the fully revealed segments. Example: a progress of 200 gives 200/89 = 2 full
        // segments plus a 22-degree partial one.
        int numButton = (int)outerButtonProgressAngle / (BUTTON_WIDTH);
        for(int i=0; i<numButton; ++i){
            if(isButtonClicked(i)){
                outerButtonPaint.setColor(clickedButtonColor);
            }else{
                outerButtonPaint.setColor(innerButtonColor);
            }
            // Segment i starts at 315 + 90*i degrees (315, 405, 495, 585); angles past 360 wrap
            // around the oval.
            canvas.drawArc(mOval, DEGREE_315 + i*BUTTON_WIDTH + i, BUTTON_WIDTH, false, outerButtonPaint);
        }
        // At exactly 360, 360/89 = 4 full segments are drawn and the 4-degree remainder is
        // skipped, because this branch draws the rounded outline instead.
        if(outerButtonProgressAngle == DEGREE_360){
            circleLinePaint.setAlpha((int)buttonAlpha);
            canvas.drawRoundRect(mOval, 5, 5, circleLinePaint);
        }else if(outerButtonProgressAngle%(BUTTON_WIDTH)>0){
            canvas.drawArc(mOval, DEGREE_315 + numButton*BUTTON_WIDTH + numButton,
                    outerButtonProgressAngle%(BUTTON_WIDTH), false, outerButtonPaint);
        }

        drawButtons(canvas);
        canvas.restore();
    }

    /**
     * Builds a line from a corner to the midpoint of one edge, with the edges taken clockwise. An
     * unknown ID returns an empty path, so drawTextOnPath draws nothing for it.
     */
    private Path getPathforID(int ID){
        Path path = new Path();
        switch (ID){
            case SmartRemoteControlClickListener.BUTTON_RIGHT:

                path.moveTo(width - paddingRight, paddingTop);
                path.lineTo(width - paddingRight, height/2);

                break;

            case SmartRemoteControlClickListener.BUTTON_BOTTOM:
                path.moveTo(width-paddingRight, height-paddingBottom);
                path.lineTo(width/2, height-paddingBottom);

                break;

            case SmartRemoteControlClickListener.BUTTON_LEFT:
                path.moveTo(paddingLeft, height-paddingBottom);
                path.lineTo(paddingLeft, height/2);

                break;

            case SmartRemoteControlClickListener.BUTTON_TOP:
                path.moveTo(paddingLeft, paddingTop);
                path.lineTo(width/2, paddingTop);

                break;

        }
        return path;
    }

    /**
     * Draws the buttons
     * @param canvas The canvas on which to draw the buttons
     */
    private void drawButtons(Canvas canvas) {
        // Text index i is passed as a button ID, so buttonTexts must follow the order of the
        // listener's button constants.
        if(!isAmbientMode.get() && buttonTexts!=null){

            //Text along the edges of the control
            for(int i=0;i<buttonTexts.length;i++){
                Path path = getPathforID(i);
                textPaint.setAlpha((int)buttonAlpha/2);
                // A positive vertical offset moves the text to the right of the path's direction.
                // On these clockwise lines that is the inner side of the frame.
                canvas.drawTextOnPath(buttonTexts[i], path, 0, 15, textPaint);

            }
        }
        //put the button images on an oval around the center and the center image in the middle.
        if (buttonImages != null) {
            // Example: width 400, height 300, radius 125, padding 10 gives bounds 80, 30, 320,
            // 270. That is an oval 240 wide centred in the view, inset 15 from the button outline.
            float boundedLeft = (width / 2)-paddingLeft-outerButtonRadius;
            float boundedTop = (height / 2)-paddingTop-outerButtonRadius;
            float boundedRight = (width / 2)-paddingRight-outerButtonRadius;
            float boundedBottom = (height / 2)-paddingBottom-outerButtonRadius;

            //draw inside the button outline
            RectF buttonBounds = new RectF(boundedLeft+15, boundedTop+15, width-boundedRight-15, height-boundedBottom-15);

            Path path = new Path();

            Point buttonImagePoint = new Point();

            path.addOval(buttonBounds, Path.Direction.CW);
            PathMeasure pathMeasure = new PathMeasure(path, false);
            // Images are spaced a quarter of the oval's perimeter apart, so four images sit at
            // evenly spaced points.
            float stepValue = pathMeasure.getLength() / 4;
            for (int i = 0; i < buttonImages.length; i++) {
                pathMeasure.getPosTan(stepValue * i, pos, tan);
                // Offsets by half the bitmap size so the image is centred on the point on the
                // path.
                buttonImagePoint.x = (int) (pos[0]) - (buttonImages[i].getWidth() / 2);
                buttonImagePoint.y = (int) (pos[1]) - (buttonImages[i].getHeight() / 2);

                imagePaint.setAlpha((int) buttonAlpha);
                canvas.drawBitmap(buttonImages[i], buttonImagePoint.x, buttonImagePoint.y, imagePaint);

                // Store the button bounds so that we can detect hits later
                Button button = new Button(i, buttonImagePoint.x, buttonImagePoint.y, buttonImages[i].getWidth(), buttonImages[i].getHeight());
                // This runs on every draw and creates a new Button each time, so the list is
                // checked before adding.
                if (!buttons.contains(button)) {
                    buttons.add(button);
                }
            }

            // Draw the center button if necessary
            if (centerButtonImage != null) {

                // The centre image is only drawn when buttonImages is non-null, because it sits
                // inside that check.
                canvas.drawBitmap(centerButtonImage, (width / 2) - (centerButtonImage.getWidth() / 2), (height / 2) - (centerButtonImage.getHeight() / 2), imagePaint);

                // Store the button bounds so that we can detect hits later
                Button button = new Button(SmartRemoteControlClickListener.BUTTON_CENTER, (width / 2) - (centerButtonImage.getWidth() / 2), (height / 2) - (centerButtonImage.getHeight() / 2), centerButtonImage.getWidth(), centerButtonImage.getHeight());
                if (!buttons.contains(button)) {
                    buttons.add(button);
                }

            }
        }
    }
}
