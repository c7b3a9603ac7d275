/*
 * Orders sprites along one axis, in ascending order: by x when the orientation passed in is 0,
 * otherwise by y. Sprites with equal coordinates on that axis compare as 0, whatever the other
 * axis holds.
 */
package com.draviria.remote.device;

import java.util.Comparator;

public class PositionComparator implements Comparator<RotatingPathSprite> {
    private final int orientation;

    public PositionComparator(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Any orientation other than 0 falls to the y-axis case.
     */
    private boolean isLandscapeMode() {
        return this.orientation == 0;
    }

    @Override
    public int compare(RotatingPathSprite image1, RotatingPathSprite image2) {
        if (isLandscapeMode()) {
            if (image1.getXPos() < image2.getXPos())
                return -1;
            if (image1.getXPos() > image2.getXPos())
                return 1;
        } else {
            if (image1.getYPos() < image2.getYPos())
                return -1;
            if (image1.getYPos() > image2.getYPos())
                return 1;
        }
        return 0;
    }
}
