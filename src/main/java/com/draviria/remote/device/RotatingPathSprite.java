/*
 * Moves a sprite step by step along a straight line between its own point and a fixed center
 * point, writing each step into destinationPoint, the same Point object the caller passed in.
 * moveForward runs from the center out to the point, while moveBackward first spins the sprite in
 * steps of 50 and then runs from the point to the center. The path is built on the first move call
 * and kept, so reInitializePath must run before a change of direction or a new run.
 */
package com.draviria.remote.device;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;

/**
 * The sprite that is animated using a path and rotation.
 */
public class RotatingPathSprite {
    private static final int DEFAULT_ROTATION_ANGLE = 50;
    private final int MAX_ROTATION_ANGLE = 540;
    private final Point destinationPoint;
    private final Point centerPoint;

    private final float[] pos;
    private final float[] tan;
    private PathMeasure pathMeasure;
    private Path path;
    private float speed;
    private float distance;
    private Matrix rotationMatrix;
    private int angle;
    private boolean isVisible;
    private Object tag;

    private boolean isLastMove = false;
    private boolean isSelected = false;
    private int touchID;
    private int additionalRotatingAngle;

    /**
     * Initializes required values for the animation.
     * @param destinationPoint Current position of the sprite, updated while it moves.
     * @param touchID ID of the touch associated with this sprite.
     * @param centerPoint The other end of the sprite's path.
     */
    public RotatingPathSprite(Point destinationPoint, int touchID, Point centerPoint) {
        this.destinationPoint = destinationPoint;
        this.touchID = touchID;
        this.centerPoint = centerPoint;
        pos = new float[2];
        tan = new float[2];
        rotationMatrix = null;
        isVisible = true;
    }

    /**
     * Builds the path only when none is cached, so later calls ignore their arguments and the path
     * keeps the endpoints from the first call even though destinationPoint moves afterwards. Speed
     * is a fifth of the length, so a run takes about five steps.
     */
    private void createPathMeasure(Point destinationPoint, Point centerPoint) {
        if (pathMeasure == null) {
            path = new Path();
            path.moveTo(destinationPoint.x, destinationPoint.y);
            path.lineTo(centerPoint.x, centerPoint.y);
            pathMeasure = new PathMeasure(path, false);
            speed = pathMeasure.getLength() / 5;
        }
    }

    /**
     * With no extra angle, calls 1 to 10 reach 50 to 500 and return true, and call 11 reaches 550
     * and returns false.
     */
    private boolean rotate() {
        angle += DEFAULT_ROTATION_ANGLE;
        return angle <= (MAX_ROTATION_ANGLE + additionalRotatingAngle);
    }

    /**
     * Only the first call after a reset creates the matrix and stores the extra angle, and later
     * calls are ignored until reInitializePath clears the matrix. An extra 180 raises the limit to
     * 720, which gives 14 spin steps.
     */
    public void addRotating(int additionalRotatingAngle){
        if(rotationMatrix==null){
            this.rotationMatrix = new Matrix();
            this.additionalRotatingAngle = additionalRotatingAngle;
        }
    }
    public int getAngle() {
        return angle;
    }

    public Matrix getMatrix() {
        return rotationMatrix;
    }

    public Object getTag() {
        return tag;
    }

    public int getTouchID() {
        return touchID;
    }

    public int getXPos() {
        return destinationPoint.x;
    }

    public int getYPos() {
        return destinationPoint.y;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Returns true while spinning in place and while stepping along the path, and false once
     * distance has passed the length or the path has zero length.
     */
    public boolean moveBackward() {
        boolean isMoving = true;
        createPathMeasure(destinationPoint, centerPoint);
        boolean isRotating = rotate();
        if (!isRotating) {
            if (distance <= pathMeasure.getLength() && pathMeasure.getLength() > 0) {
                // Seeds pos with the current point so it stays there if getPosTan writes nothing.
                pos[0] = destinationPoint.x;
                pos[1] = destinationPoint.y;
                pathMeasure.getPosTan(distance, pos, tan);
                distance = distance + speed;
                destinationPoint.x = (int) pos[0]; // xPos
                destinationPoint.y = (int) pos[1]; // yPos
                // An overshooting step clamps distance to the length once, so the sprite lands on
                // the end point. isLastMove blocks a second clamp, so a later call can pass the
                // length and return false.
                if (!isLastMove && distance > pathMeasure.getLength()) {
                    distance = pathMeasure.getLength();
                    isLastMove = true;
                }
            } else {
                isMoving = false;
            }
        }
        return isMoving;
    }

    /**
     * Runs the path from centerPoint to destinationPoint. Returns false once distance has passed
     * the path length, or if the path has zero length.
     */
    public boolean moveForward() {
        boolean isMoving = false;
        createPathMeasure(centerPoint, destinationPoint);
        if (distance <= pathMeasure.getLength() && pathMeasure.getLength() > 0) {
            pos[0] = destinationPoint.x;
            pos[1] = destinationPoint.y;
            pathMeasure.getPosTan(distance, pos, tan);
            distance = distance + speed;
            destinationPoint.x = (int) pos[0]; // xPos
            destinationPoint.y = (int) pos[1]; // yPos
            if (!isLastMove && distance > pathMeasure.getLength()) {
                distance = pathMeasure.getLength();
                isLastMove = true;
            }
            isMoving = true;
        }
        return isMoving;
    }

    /**
     * Clears the cached path, progress and matrix so the next move call rebuilds the path from the
     * current point.
     */
    public void reInitializePath() {
        pathMeasure = null;
        path = null;
        speed = 0;
        distance = 0;
        isLastMove = false;
        rotationMatrix=null;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTouchID(int touchID) {
        this.touchID = touchID;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public void setXPos(int xPos) {
        this.destinationPoint.x = xPos;
    }

    public void setYPos(int yPos) {
        this.destinationPoint.y = yPos;
    }
}
