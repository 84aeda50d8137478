/*
 * Covers the view with a black background whose opacity is the region alpha, and erases a
 * rectangle for a region given in fractions of the view. setRegion and setRegionAlpha decide
 * visibility through updateAlpha. onLayout converts the region to a pixel rectangle, rotated for
 * the display orientation, and onDraw erases that rectangle.
 */
package com.talbemex.dis.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class MaskView extends View {
    private RectF       region ;
    private RectF       rotatedRegion ; // Region mapped for a rotated display.
    private Matrix      rotationMatrix ;
    private Rect        clipRect ;
    private Paint       clearPaint ;
    private float       regionAlpha = 0.4f ;
    private boolean     regionVisible ;

    public MaskView( @NonNull Context context ) {
        super( context ) ;

        init() ;
    }

    public MaskView( @NonNull Context context, @Nullable AttributeSet attrs ) {
        super( context, attrs ) ;
        
        init() ;
    }

    private void init() {
        clearPaint = new Paint() ;
        clearPaint.setColor( Color.TRANSPARENT ) ;
        clearPaint.setAlpha( 0 ) ;
        clearPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) ) ;

        clipRect = new Rect() ;
        // Defaults to the full unit square, which updateAlpha treats as nothing to mask.
        region = new RectF( 0, 0, 1, 1 ) ;
        setBackgroundColor( Color.BLACK ) ;
        setAlpha( 0 ) ;
        regionVisible = false ;
        rotatedRegion = new RectF() ;
        rotationMatrix = new Matrix() ;
    }

    private void updateAlpha() {
        regionVisible = ( region.width() < 1 || region.height() < 1 ) ;

        // Hide the whole view when the region covers the full frame.
        float   alpha = ( regionVisible ) ? regionAlpha : 0.0f ;
        setAlpha( alpha ) ;
    }

    public void setRegion( @NonNull RectF region ) {
        // The RectF is kept by reference, and clipRect is only recomputed on the next layout pass.
        this.region = region ;

        updateAlpha() ;
    }

    public void setRegionAlpha( float regionAlpha ) {
        this.regionAlpha = regionAlpha ;

        updateAlpha() ;
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout( changed, left, top, right, bottom ) ;

        int         w = getWidth() ;
        int         h = getHeight() ;
        // Requires the context to be an Activity. The display rotation constant is scaled to
        // negative degrees, so rotation 1 gives -90 and rotation 0 skips the mapping.
        int         degrees = -((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation() * 90 ;
        RectF       tempRegion = region ;

        if( 0 != degrees ) {
            // The pivot (0.5, 0.5) is the centre of the unit square; at -90 degrees, region (0.1,
            // 0.2, 0.5, 0.6) maps to (0.2, 0.5, 0.6, 0.9).
            rotationMatrix.setRotate( degrees, 0.5f, 0.5f ) ;
            rotationMatrix.mapRect( rotatedRegion, region ) ;
            tempRegion = rotatedRegion ;
        }

        // Fractions are scaled by the view size and truncated: with w 1000 and h 2000, the rotated
        // example becomes left 200, top 1000, right 600, bottom 1800.
        clipRect.left = (int) (w * tempRegion.left);
        clipRect.top = (int) (h * tempRegion.top);
        clipRect.right = (int) (w * tempRegion.right);
        clipRect.bottom = (int) (h * tempRegion.bottom);
    }

    @Override
    protected void onDraw( @NonNull Canvas canvas ) {
        super.onDraw( canvas ) ;

        if( regionVisible ) {
            canvas.drawRect( clipRect, clearPaint );
        }
    }
}
