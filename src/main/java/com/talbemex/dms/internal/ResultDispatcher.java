/*
 * Passes reader results and errors to listeners on the main thread. Both dispatch methods wrap the
 * listener, the result or error, and the result type in a message. They post it to a main-looper
 * handler, which unwraps it and calls onReaderResult or onError based on the message code. Payload
 * metrics are recorded on the caller's thread before the result is posted.
 */
package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.utils.AppMetricsTracker;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

import java.lang.ref.WeakReference;
import java.util.List;

// Moves session results to the main thread
public class ResultDispatcher {
    /**
     * Static with a weak reference, so queued messages do not keep the dispatcher alive.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<ResultDispatcher> dispatcherRef;

        ResultHandler(ResultDispatcher dispatcher) {
            super(Looper.getMainLooper());
            dispatcherRef = new WeakReference<ResultDispatcher>(dispatcher);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ResultDispatcher dispatcher = dispatcherRef.get();
            // If the dispatcher has already been collected, pending messages are dropped without
            // calling any listener.
            if (dispatcher == null) {
                return;
            }
            // Only the two codes below are handled here.
            switch (msg.what) {
                case sessionCbMsg:
                case errorReportMsg:
                    ResultMessage message = null;
                    try {
                        // The cast guard means a message without a ResultMessage object is skipped
                        // rather than crashing the main thread.
                        message = (ResultMessage) msg.obj;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (message != null && message.listener != null) {
                        // The message code decides how payloadOrError is cast: a ReaderResult for
                        // code 1, a ReaderError for code 2.
                        boolean sessionResult = (msg.what == sessionCbMsg);
                        if (sessionResult) {
                            message.listener.onReaderResult((ReaderResult) message.payloadOrError, message.resultType);
                        } else {
                            message.listener.onError((BaseReader.ReaderError) message.payloadOrError, message.resultType);
                        }
                    }
                    break;
                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }

    private class ResultMessage {
        final ResultListener listener;
        final Object payloadOrError;
        final BaseReader.ResultType resultType;

        ResultMessage(@NonNull ResultListener listener, @Nullable Object payloadOrError, @NonNull BaseReader.ResultType resultType) {
            this.listener = listener;
            this.payloadOrError = payloadOrError;
            this.resultType = resultType;
        }
    }

    /**
     * Distinct "what" values for the handler's switch.
     */
    private final static int sessionCbMsg = 1;
    private final static int errorReportMsg = 2;

    private final ResultHandler handler = new ResultHandler(this);

    public void dispatchResult(@NonNull ResultListener listener, @NonNull ReaderResult result,
                               @NonNull BaseReader.ResultType resultType) {

        List<Payload> payloads = result.getPayloads();
        if (payloads != null) {
            for (Payload payload : payloads) {
                // Runs synchronously on the calling thread, once per payload, before the listener
                // sees the result.
                AppMetricsTracker.getInstance().recordPayload(payload);
            }
        }

        ResultMessage resultMessage = new ResultMessage(listener, result, resultType);
        Message resultMsg = handler.obtainMessage(sessionCbMsg, resultMessage);
        // The listener is called later, on the main thread, not during this call.
        resultMsg.sendToTarget();
    }

    public void dispatchError(@NonNull ResultListener listener, @NonNull BaseReader.ReaderError error,
                              @NonNull BaseReader.ResultType resultType) {
        ResultMessage resultMessage = new ResultMessage(listener, error, resultType);
        Message errorMsg = handler.obtainMessage(errorReportMsg, resultMessage);
        errorMsg.sendToTarget();
    }
}
