package com.talbemex.capture.camera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a pool of image planes.
 */
class ImagePlanePool
{
    private final List<ImagePlane[]> planeSets = new ArrayList<>();

    /**
     * Constructs a new ImagePlanePool for image planes of the specified size (number
     * of bytes per image plane).
     *
     * @param size Size of an image plane, in bytes.
     */
    ImagePlanePool(int size)
    {
        // The pool starts with one set, holding a single direct plane of size bytes.
        for (int i = 0; i < 1; i++)
        {
            ImagePlane[] planes = new ImagePlane[1];
            planes[0] = ImagePlane.allocate(size);
            planeSets.add(planes);
        }
    }

    /**
     * Acquires an image plane set from the pool. May return null.
     *
     * @return Image plane set or null if none is available.
     */
    @Nullable
    public synchronized ImagePlane[] acquire()
    {
        // Sets are handed out in the order they were released; null means every set is in use.
        return planeSets.isEmpty()
                ? null
                : planeSets.remove(0);
    }


    /**
     * Releases the specified image plane set.
     *
     * @param planes Image plane set.
     */
    public synchronized void release(@NonNull ImagePlane[] planes)
    {
        // Duplicates and sizes are not checked, so a set released twice can be acquired twice.
        planeSets.add(planes);
    }

}
