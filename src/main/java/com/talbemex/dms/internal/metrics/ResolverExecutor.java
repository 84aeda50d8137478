package com.talbemex.dms.internal.metrics;

import android.support.annotation.NonNull;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.ResolvedContentException;
import com.talbemex.dms.resolver.Resolver;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Class to execute metrics and resolve tasks in a pool of threads
 */
public class ResolverExecutor {
    private final ServerClient client;
    private final DeviceInfo deviceInfo;
    /**
     * Only resolve tasks are recorded here; metric tasks go through execute and leave no future.
     */
    List<Future<?>> futures = new ArrayList<>();
    private ExecutorService executor;

    /**
     * Construct the resolver executor
     *
     * @param maxThreads The maximum number of threads to use for tasks
     * @param client     A configured server client
     * @param deviceInfo The device information
     */
    public ResolverExecutor(int maxThreads, @NonNull ServerClient client,
                            @NonNull DeviceInfo deviceInfo) {
        // maxThreads must be at least 1, or the pool constructor throws IllegalArgumentException.
        this(Executors.newFixedThreadPool(maxThreads), client, deviceInfo);
    }

    /**
     * Internal constructor
     *
     * @param executorService The executor service to use
     * @param client          A configured server client
     * @param deviceInfo      The device information
     */
    ResolverExecutor(@NonNull ExecutorService executorService, @NonNull ServerClient client,
                     @NonNull DeviceInfo deviceInfo) {
        this.executor = executorService;
        this.client = client;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Shutdown all tasks in the executor pool
     */
    public void shutdown() {
        // Running tasks are interrupted and queued tasks are dropped, so the callbacks of queued
        // tasks are never called. Later submits are rejected with RejectedExecutionException.
        executor.shutdownNow();
    }

    /**
     * Submit a metric to the executor pool
     *
     * @param metricName The metric to send
     * @param listener   The listener to notify of results
     */
    public void submitMetric(@NonNull String metricName, @NonNull MetricCallback listener) {
        MetricTask task = new MetricTask(client, deviceInfo, metricName, listener);
        // Uses execute, not submit, so an exception escaping the task reaches the worker thread
        // rather than being held in a Future.
        executor.execute(task);
    }

    /**
     * Submit a payload to resolve to the executor pool
     *
     * @param payload  The payload to resolve
     * @param listener The listener to notify of results
     */
    public void submitResolve(@NonNull Payload payload, @NonNull ResolveCallback listener) {
        ResolveTask task = new ResolveTask(client, deviceInfo, payload, listener);
        Future<?> itemFuture = executor.submit(task);
        futures.removeIf(Future::isDone);
        futures.add(itemFuture);
    }

    /**
     * Callback for metric tasks
     */
    public interface MetricCallback {
        /**
         * Metric complete
         *
         * @param metricName The metric name
         * @param statusCode The resulting status code
         */
        void onResult(@NonNull String metricName, int statusCode);

        /**
         * Metric call failed to complete
         */
        void onFailure(@NonNull String metricName, @NonNull Exception e);
    }

    /**
     * Callback for resolve tasks
     */
    public interface ResolveCallback {
        /**
         * Resolve complete
         *
         * @param content The unpackaged content
         */
        void onPayloadResolved(@NonNull ResolvedContent content);

        /**
         * Resolve call failed to complete
         */
        void onError(@NonNull Payload payload, @NonNull Resolver.ResolveError error);
    }

    /**
     * Base class for tasks
     */
    abstract static class BaseTask implements Runnable {
        final ServerClient client;
        final DeviceInfo deviceInfo;

        /**
         * Construct the task
         *
         * @param client     A configured server client
         * @param deviceInfo The device information to include in the request
         */
        BaseTask(@NonNull ServerClient client, @NonNull DeviceInfo deviceInfo) {
            this.client = client;
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void run() {
            try {
                // Reading the flag also clears it. A task whose thread is already interrupted ends
                // without calling any callback.
                if (Thread.interrupted()) throw new InterruptedException();
                execute();
            } catch (InterruptedException ignored) {
            }
        }

        abstract void execute();
    }

    /**
     * Task to resolve a specific payload
     */
    static class ResolveTask extends BaseTask {
        final Payload payload;
        final ResolveCallback callback;

        /**
         * Construct the task
         *
         * @param client     A configured server client
         * @param deviceInfo The device information to include in the request
         * @param payload    The payload to resolve
         * @param callback   The callback to notify of results
         */
        ResolveTask(@NonNull ServerClient client, @NonNull DeviceInfo deviceInfo,
                    @NonNull Payload payload, @NonNull ResolveCallback callback) {
            super(client, deviceInfo);
            this.payload = payload;
            this.callback = callback;
        }

        @Override
        void execute() {
            // Only CPM payloads need a server round trip, and only over HTTPS. Other payloads are
            // resolved locally against the base URL.
            if (CpmPayloadCheck.isCpmPayload(payload)) {
                if (client.isHttps()) {
                    // For example "payoffcpm/<segment>?clientdata=3.0.1". The query string is part
                    // of the resource, so it is also covered by the request signature in
                    // ServerClient.post.
                    String path =
                            "payoffcpm/" + CpmPayloadCheck.toPathSegment(payload.getPayloadString()) + "?clientdata=" + "3.0.1";
                    // Uses the non-resolver device fields: empty location and the locale.
                    String info = deviceInfo.toJson(false).toString();
                    try {
                        HttpResponse response = client.post(path, info);
                        int statusCode = response.getStatusCode();
                        // 200 gives resolved content. 400 maps to an invalid response and 401 to
                        // an invalid license key. Any other code maps to a network error,
                        // including 0 when post failed before a response arrived.
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            ResolvedContent content = new ResolvedContent(payload,
                                    response.getBody());
                            callback.onPayloadResolved(content);
                        } else {
                            Resolver.ResolveError error;
                            switch (statusCode) {
                                case HttpURLConnection.HTTP_BAD_REQUEST:
                                    error = Resolver.ResolveError.Error_Invalid_Response;
                                    break;
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    error = Resolver.ResolveError.Error_Invalid_License_Key;
                                    break;
                                default:
                                    error = Resolver.ResolveError.Error_Network;
                                    break;
                            }
                            callback.onError(payload, error);
                        }
                    } catch (ResolvedContentException contentException) {
                        // Listed before the general catch. Anything else thrown in the try,
                        // including IOException from post, is reported as a network error.
                        callback.onError(payload, Resolver.ResolveError.Error_Invalid_Response);
                    } catch (Exception networkException) {
                        callback.onError(payload, Resolver.ResolveError.Error_Network);
                    }
                } else {
                    // A base URL that is not HTTPS cannot resolve CPM payloads.
                    callback.onError(payload, Resolver.ResolveError.Error_Unsupported_Resolver);
                }
            } else {
                // Payload is resolved without a server call
                ResolvedContent localContent = CpmPayloadCheck.resolveLocally(client.getBaseUrl(), payload);
                // A null local result is reported as an invalid response.
                if (localContent != null) {
                    callback.onPayloadResolved(localContent);
                } else {
                    callback.onError(payload, Resolver.ResolveError.Error_Invalid_Response);
                }
            }
        }
    }

    /**
     * Task to send a workflow status metric
     */
    static class MetricTask extends BaseTask {
        final String metricName;
        final MetricCallback callback;

        /**
         * Constructs the task
         *
         * @param client     A configured server client
         * @param deviceInfo The device information
         * @param metricName The workflow status metric to send
         * @param callback   The callback to notify of results
         */
        MetricTask(@NonNull ServerClient client, @NonNull DeviceInfo deviceInfo,
                   @NonNull String metricName, @NonNull MetricCallback callback) {
            super(client, deviceInfo);
            this.metricName = metricName;
            this.callback = callback;
        }

        @Override
        void execute() {
            String path = "metric/" + metricName;
            // Metric bodies include the resolver fields: the SDK version, and the license key or
            // app name.
            String info = deviceInfo.toJson(true).toString();
            try {
                HttpResponse response = client.post(path, info);
                // The status code is passed through unchanged, so a non-200 code still arrives
                // through onResult. onFailure is called only when an exception is thrown.
                callback.onResult(metricName, response.getStatusCode());
            } catch (Exception e) {
                callback.onFailure(metricName, e);
            }
        }
    }
}
