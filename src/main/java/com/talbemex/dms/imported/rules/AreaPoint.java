package com.talbemex.dms.imported.rules;

import android.graphics.Point;
import android.support.annotation.NonNull;

/**
 * Describes point (width,height) in 2D space, ordered by area
 */
class AreaPoint extends Point implements Comparable<Point> {

    AreaPoint(int width, int height){
        set(width, height);
    }

    /**
     * Compares only x*y, so 4x1 and 2x2 compare as equal.
     */
    @Override
    public int compareTo(@NonNull Point o) {
            int area = o.x * o.y;
            return (x * y) - area;
    }

}
