package com.talbemex.dms.internal.metrics;

import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolveListener;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;

/**
 * The MainThreadDispatcher passes {@link ResolveListener} callbacks to the
 * main (UI) thread. Callbacks are only delivered while the dispatcher is active.
 */
public class MainThreadDispatcher {
    private final ResolveListener listener;
    private final MainHandler handler = new MainHandler(this);
    /**
     * Starts false, so results are dropped until resume is called.
     */
    private boolean active;

    /**
     * Construct the dispatcher
     *
     * @param listener The client resolve listener
     */
    public MainThreadDispatcher(@NonNull ResolveListener listener) {
        this.listener = listener;
    }

    /**
     * Enables delivery of callbacks to the listener
     */
    public void resume() {
        active = true;
    }

    /**
     * Disables delivery of callbacks to the listener
     */
    public void pause() {
        active = false;
    }

    /**
     * Sends the resolve result to the main thread as the parsed content.
     *
     * @param content The result of the resolution
     */
    public void deliverResolved(@NonNull ResolvedContent content) {
        // Posted whether or not the dispatcher is active. The check happens on the main thread at
        // delivery, so results arriving while paused are dropped, not queued.
        Message message = handler.obtainMessage(MainThreadDispatcher.MainHandler.PAYLOAD_RESOLVED_WHAT, content);
        message.sendToTarget();
    }

    /**
     * Sends the resolve error to the main thread with the associated payload
     *
     * @param payload The payload that failed to resolve
     * @param error   The error that occurred while resolving
     */
    public void deliverError(@NonNull Payload payload, @NonNull Resolver.ResolveError error) {
        PendingError pendingError = new PendingError(payload, error);
        Message message = handler.obtainMessage(MainHandler.PAYLOAD_ERROR_WHAT, pendingError);
        message.sendToTarget();
    }

    /**
     * Handler to execute on the Main thread. This class will ensure all callbacks are executed on
     * the Main thread, and in the event that the dispatcher has been garbage collected, will not
     * execute any callbacks.
     */
    private static class MainHandler extends android.os.Handler {
        private static final int PAYLOAD_RESOLVED_WHAT = 1;
        private static final int PAYLOAD_ERROR_WHAT = 2;
        /**
         * Weak, so posted messages do not keep the dispatcher alive.
         */
        private final WeakReference<MainThreadDispatcher> dispatcherRef;

        /**
         * Creates an instance of this handler with a {@link MainThreadDispatcher} reference. This
         * reference should be owned by a strong reference in the {@link MainThreadDispatcher}.
         *
         * @param dispatcher {@link MainThreadDispatcher} holder
         */
        MainHandler(@NonNull MainThreadDispatcher dispatcher) {
            // Bound to the main looper, so listener callbacks run on the UI thread whichever
            // thread called deliver.
            super(Looper.getMainLooper());
            dispatcherRef = new WeakReference<>(dispatcher);
        }

        @Override
        public void handleMessage(@NonNull Message m) {
            /* Ignore if the parent has been GC'ed */
            MainThreadDispatcher dispatcher = dispatcherRef.get();
            // The dispatcher was garbage collected, so the message is dropped.
            if (null == dispatcher) return;

            switch (m.what) {
                case MainThreadDispatcher.MainHandler.PAYLOAD_RESOLVED_WHAT:
                    ResolvedContent resolvedContent = null;
                    try {
                        resolvedContent = (ResolvedContent) m.obj;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // active is read at delivery time, not when the message was sent.
                    if (null != resolvedContent && dispatcher.active) {
                        dispatcher.listener.onPayloadResolved(resolvedContent);
                    }
                    break;
                case MainThreadDispatcher.MainHandler.PAYLOAD_ERROR_WHAT:
                    PendingError pendingError = null;
                    try {
                        pendingError = (PendingError) m.obj;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (null != pendingError && dispatcher.active) {
                        dispatcher.listener.onError(pendingError.payload, pendingError.error);
                    }
                    break;
                default:
                    super.dispatchMessage(m);
            }
        }
    }

    /**
     * Internal class to hold pending error delivery info
     */
    private class PendingError {
        final Payload payload;
        final Resolver.ResolveError error;

        /**
         * Constructs the pending error
         *
         * @param payload The payload that failed to resolve
         * @param error   The error that caused the failure
         */
        PendingError(Payload payload, Resolver.ResolveError error) {
            this.payload = payload;
            this.error = error;
        }
    }
}
