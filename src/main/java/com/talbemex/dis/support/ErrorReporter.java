/*
 * Sends each error to a registered listener or, when none is set, to an error dialog built from
 * the message and detail. At most one undismissed dialog is kept at a time. The resource variants
 * resolve string ids through the context and then take the same route.
 */
package com.talbemex.dis.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;

public class ErrorReporter {
    private final Context       context;
    private DISErrorListener    listener = null;
    private ErrorDialog         dialog   = null ;

    public ErrorReporter( @NonNull Context context ) {
        this.context = context ;
    }

    /**
     * Only called after report has checked that listener is non-null; the listener gets the error
     * and detail but not msg.
     */
    private void reportToListener(DMSDetectorView.DISError error, @Nullable String detail ) {
        listener.onError(error, detail);
    }

    public boolean hasListener() {
        return null != listener ;
    }

    public void setListener( @Nullable DISErrorListener listener ) {
        this.listener = listener ;
    }

    public void report( @NonNull DMSDetectorView.DISError error, @NonNull String msg, @Nullable String detail ) {
        if( null != listener ) {
            reportToListener(error, detail);
        }
        else {
            showDialog(msg, detail);
        }
    }

    public void reportResources( @NonNull DMSDetectorView.DISError error, int resId, int detailResId ) {
        report(  error, context.getResources().getString(resId), context.getResources().getString(detailResId) ) ;
    }

    public void reportResource( @NonNull DMSDetectorView.DISError error, int resId, @Nullable String detail ) {
        report( error, context.getResources().getString(resId), detail ) ;
    }

    public void showDialog(@NonNull String title, @Nullable String message) {
        try { // Show only one error dialog at a time.
            if (!title.isEmpty() && null != message && !message.isEmpty()) {
                // A new dialog replaces the reference only when none exists or the previous one is
                // marked dismissed, so errors raised while one is still open are dropped.
                if (null == dialog || dialog.isDismissed()) {
                    dialog = new ErrorDialog(context, title, message, false);
                }
            }
        } catch (Exception ignore) { }
    }
}
