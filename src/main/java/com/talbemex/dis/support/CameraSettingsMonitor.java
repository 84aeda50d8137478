/*
 * Restarts a camera view when an app-private JSON settings file gets a new kbVersion. The
 * constructor records the file's modification time and version, then starts a thread that polls
 * the file once a second. When the time differs, the version is new and the camera is running, the
 * thread stops polling and queues a stop message and then a start message to a main-looper
 * handler, which calls the view. The polling flag is shared by the watcher thread and release,
 * which also interrupts the thread's sleep.
 */
package com.talbemex.dis.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.talbemex.capture.camera.CameraSurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

public class CameraSettingsMonitor {
    private final CameraSurfaceView cameraView ;
    private final File              settingsFile ;
    private final long              fileTimestamp ;
    private final String            kbVersion ;
    private final Thread            watcherThread ;
    /**
     * The handler is bound to the main looper, so startCamera and stopCamera run on the UI thread
     * whichever thread posted the message.
     */
    private final CameraHandler     handler = new CameraHandler( this ) ;
    private boolean                 stopped = false ;

    private static class CameraHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the monitor alive; if it has been collected,
         * handleMessage drops the message.
         */
        private final WeakReference<CameraSettingsMonitor>  owner ;

        CameraHandler( CameraSettingsMonitor csm ) {
            super( Looper.getMainLooper() );
            owner = new WeakReference<>( csm ) ;
        }

        @SuppressLint( "MissingPermission" )
        @Override
        public void handleMessage( @NonNull Message message ) {
            CameraSettingsMonitor csm = owner.get() ;
            if( null != csm ) {
                switch( message.what ) {
                    case 1: // start camera
                        csm.cameraView.startCamera() ;
                        break ;

                    case 2: // stop camera
                        csm.cameraView.stopCamera() ;
                        break ;

                    default:
                        super.dispatchMessage( message ) ;
                        break ;
                }
            }
        }
    }

    public CameraSettingsMonitor( @NonNull Context context, @NonNull CameraSurfaceView csv ) {
        cameraView = csv ;
        File d = context.getDir( "camerasettings", Context.MODE_PRIVATE );
        settingsFile = new File( d, "CameraSettingsKB_Android.json" ) ;

        if( settingsFile.exists() ) {
            fileTimestamp = settingsFile.lastModified() ;
            kbVersion = KbVersionReader.readKbVersion( settingsFile.getAbsolutePath() ) ;
        }
        else {
            // With no file yet, 0 stands for the missing timestamp, so a file that appears later
            // counts as changed.
            fileTimestamp = 0 ;
            kbVersion = null ;
        }

        Runnable watcher = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep( 1000 ) ;
                } catch ( InterruptedException ignore ) { }

                // Runs until stopped or until a settings change has been handled.
                while( !stopped ) {
                    long newTimestamp = 0 ;
                    // A missing file reads as 0, the same value the constructor records when the
                    // file was absent.
                    if( settingsFile.exists() ) {
                        newTimestamp = settingsFile.lastModified();
                    }

                    // fileTimestamp never changes, so once the file differs from its starting
                    // state it is re-read on every poll until a restart is queued or release is
                    // called.
                    if( newTimestamp != fileTimestamp ) {
                        String newVersion = KbVersionReader.readKbVersion( settingsFile.getAbsolutePath() ) ;
                        // readKbVersion returns null for a missing or unparsable file, which skips
                        // this poll.
                        if( null != newVersion ) {
                            // Restart the camera if there was no previous version or the version changed.
                            if( null == kbVersion || kbVersion.compareToIgnoreCase( newVersion ) != 0 ) {
                                if( cameraView.isCameraRunning() ) {
                                    // Ends the loop once the camera restart has been queued.
                                    stopped = true ;
                                    try {
                                        // Both messages go to the same handler and looper in this
                                        // order, so the stop always runs before the start.
                                        handler.obtainMessage( 2 ).sendToTarget();
                                        handler.obtainMessage( 1 ).sendToTarget();
                                    } catch ( SecurityException se ) {
                                        se.printStackTrace() ;
                                    }
                                }
                                // Otherwise the camera isn't running, so keep watching.
                            }
                        }
                    }

                    try {
                        if( !stopped ) {
                            Thread.sleep( 1000 ) ;
                        }
                    } catch ( InterruptedException ignore ) { }
                }
            }
        } ;

        watcherThread = new Thread( watcher ) ;
        watcherThread.start() ;
    }

    public void release() {
        stopped = true ;
        watcherThread.interrupt() ;
    }
}
