/*
 * Single-method contract for views whose vertical center can be moved by a percentage.
 */
package com.talbemex.dis.internal.aiming;

/**
 * An aiming view that can be shifted vertically by a percentage of its height.
 */
public interface CenterOffsetAdjustable {

    void setCenterOffset(int percent);
}
