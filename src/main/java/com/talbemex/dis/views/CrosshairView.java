/*
 * Draws a crosshair of four short strokes around the view's centre and shifts the whole view
 * vertically by a fraction of its laid-out height. Layout and setCenterOffset both rebuild the
 * path and reapply the offset through updatePath, which also sets up the paint and triggers a
 * redraw.
 */
package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.talbemex.dis.internal.aiming.CenterOffsetAdjustable;
import com.talbemex.dms.R;

public class CrosshairView extends View implements CenterOffsetAdjustable {
    private float   offsetX = 0 ;
    private float   offsetY = 0 ;
    private int     color ;
    private Path   path  = new Path() ;
    private final Paint   paint = new Paint() ;
    private int      size;
    private float progress = 0 ;

    public CrosshairView( @NonNull Context context, @Nullable AttributeSet attrs ) {
        super( context, attrs ) ;
        color = context.getResources().getColor( R.color.dis_spinner ) ;
    }

    private void updatePath() {
        float              density = getContext().getResources().getDisplayMetrics().density ;
        int                width = getWidth() ;
        int                height = getHeight() ;
        // Two dp rounded to whole pixels: at density 2.0, 2*2+0.5=4.5 truncates to 4.
        int                strokeWidth = ( int )( 2 * density + 0.5 ) ;

        paint.setColor( color ) ;
        paint.setStyle( Paint.Style.STROKE ) ;
        paint.setStrokeWidth( strokeWidth ) ;

        int                cX = width >> 1 ;
        int                cY = height >> 1 ;
        int                side = ( width > height ) ? height : width ;
        // side/12 is integer division before widening to float. For a 600x400 view, side is 400,
        // delta 33 and sideDiff 40, so each stroke runs from 33 to 73 px out from the centre.
        float              delta = side / 12 ;
        float              sideDiff = side / 10f ;

        // Each call will add 'moveTo/lineTo' to our path, so start clean.
        path = new Path() ;

        // Vertical lines
        path.moveTo( cX, cY - delta ) ;
        path.lineTo( cX, cY - delta - sideDiff ) ;
        path.moveTo( cX, cY + delta ) ;
        path.lineTo( cX, cY + delta + sideDiff ) ;

        // Horizontal lines
        path.moveTo( cX - delta, cY ) ;
        path.lineTo( cX - delta - sideDiff, cY ) ;
        path.moveTo( cX + delta, cY ) ;
        path.lineTo( cX + delta + sideDiff, cY ) ;

        float              x = getLeft() ;
        float              y = getTop() ;
        // The offset is added to the laid-out position, so repeated calls keep the same place.
        setX( x +offsetX );
        setY( y +offsetY );

        invalidate() ;
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout( changed, left, top, right, bottom ) ;
        if( changed ) {
            int yDelta = (bottom-top) / 2 ;
            // size is the laid-out height rounded down to an even number, so 401 gives 400. A
            // height under 2 falls back to twice the top coordinate.
            size = ( 0 != yDelta ) ? ( yDelta * 2 ) : (top * 2) ;

            // Reapplies a stored offset against the new size, since setCenterOffset may have run
            // before layout, when size was still 0.
            if( progress != 0 ) {
                offsetY = size * progress;
            }

            updatePath() ;
        }
    }

    @Override
    public void setCenterOffset( int progress ) {
        // progress is a percentage: 25 with size 400 moves the view 100 px down, and negative
        // values move it up. The horizontal offset is always reset to 0.
        this.progress = progress / 100f ;
        offsetX = 0 ;
        offsetY = size * this.progress ;

        updatePath() ;
    }

    @Override
    protected void onDraw( @NonNull Canvas canvas ) {
        super.onDraw( canvas ) ;

        canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.OVERLAY ) ;
        canvas.drawPath( path, paint ) ;
    }
}
