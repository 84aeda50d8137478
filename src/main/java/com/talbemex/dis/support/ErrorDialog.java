/*
 * Shows a modal alert with a title, a message and an OK button, and records whether it was closed
 * with OK, so a caller can tell when another dialog may be shown.
 */
package com.talbemex.dis.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.util.Log;

public class ErrorDialog {
    private boolean dismissed = false ;

    public ErrorDialog(@NonNull Context context, @NonNull String title, @NonNull String message, boolean cancelable) {
        try {
            // An empty title or message shows nothing and leaves dismissed false.
            if( !title.isEmpty() && !message.isEmpty() ) {
                AlertDialog.Builder messageBox = new AlertDialog.Builder( context ) ;
                messageBox.setMessage( message ) ;
                messageBox.setTitle( title ) ;
                // When the dialog is cancelable, a back press can close it without the OK handler
                // running, so dismissed stays false.
                messageBox.setCancelable(cancelable);
                messageBox.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if( dialogInterface != null ) {
                            dialogInterface.dismiss();
                            dismissed = true ;
                        }
                    }
                });
                AlertDialog ed = messageBox.create() ;
                ed.show() ;
            }
        } catch( Exception ex ) {
            // Failures to show the dialog are logged, not thrown, and count as dismissed so a
            // later error can show its own dialog.
            Log.e( "DISErrorMsgDialog", "ErrorMsgDialog.constructor", ex ) ;
            dismissed = true ;
        }
    }

    /**
     * Becomes true only after OK is pressed or after showing the dialog threw.
     */
    public boolean isDismissed() {
        return dismissed ;
    }
}
