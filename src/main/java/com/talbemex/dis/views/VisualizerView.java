/*
 * Links this view to a view and a pulsing circle found by id in a container. The constructor looks
 * both up and builds an endlessly repeating scale animation for the circle, which startAnimation
 * starts. Visibility changes on this view are copied to the looked-up view.
 */
package com.talbemex.dis.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talbemex.dms.R;

public class VisualizerView extends View {
    private View                target = null ;
    private ObjectAnimator      animator = null ;

    /**
     * @param container Where to find the visualizer views
     * @param resId Id of the visualizer view, or 0 for the default one
     */
    public VisualizerView( @NonNull Context context, @NonNull View container, @Nullable AttributeSet attrs, int resId ) {
        super( context, attrs ) ;
        bindTarget( container, resId ) ;
    }

    /**
     * owner is checked first as an Activity, then as a View; otherwise the lookup searches this
     * view's own hierarchy. A resId of 0 selects R.id.visualizer.
     */
    private void bindTarget( Object owner, int resId ) {
        if( resId == 0 ) {
            resId = R.id.visualizer;
        }

        ImageView     visualizerTarget = null ;

        if( owner instanceof Activity ) {
            Activity activity = ( Activity ) owner ;
            target = activity.findViewById( resId ) ;
            visualizerTarget = activity.findViewById( R.id.viz_circle ) ;
        }
        else if( owner instanceof View ) {
            View view = ( View ) owner ;
            target = view.findViewById( resId ) ;
            visualizerTarget = view.findViewById( R.id.viz_circle ) ;
        }
        else {
            target = this.findViewById( resId ) ;
            visualizerTarget = this.findViewById( R.id.viz_circle ) ;
        }

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.65f, 1.0f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.65f, 1.0f);
        // The circle scales from 65% to full size on both axes over 2.5 s, then jumps back to 65%,
        // because the repeat mode is RESTART rather than REVERSE.
        animator = ObjectAnimator.ofPropertyValuesHolder( visualizerTarget, scaleX, scaleY );
        animator.setRepeatCount( ObjectAnimator.INFINITE );
        animator.setRepeatMode( ObjectAnimator.RESTART );
        animator.setDuration( 2500 );
    }

    @Override
    public void setVisibility( int visibility ) {
        super.setVisibility( visibility );
        // target is null when the id was not found, and then only this view changes.
        if( null != target ) {
            target.setVisibility( visibility );
        }
    }

    public void startAnimation() {
        animator.start();
    }
}
