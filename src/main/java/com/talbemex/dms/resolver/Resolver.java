package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionInfo;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.metrics.DeviceInfo;
import com.talbemex.dms.internal.metrics.MainThreadDispatcher;
import com.talbemex.dms.internal.metrics.ResolverExecutor;
import com.talbemex.dms.internal.metrics.ServerClient;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderException;

/**
 * Submits payloads to a ResolverExecutor and passes the outcomes to the listener through a
 * MainThreadDispatcher. start and stop resume and pause that dispatcher.
 */
public class Resolver
    {
    /**
     * The {@link ResolverExecutor} object.
     */
    private final ResolverExecutor engine;
    private final MainThreadDispatcher resultDispatcher;


    /**
     * Every executor callback goes through the dispatcher, never straight to the ResolveListener.
     */
    private ResolverExecutor.ResolveCallback internalListener = new ResolverExecutor.ResolveCallback()
        {
        @Override
        public void onPayloadResolved(@NonNull ResolvedContent resolvedContent)
            {
            resultDispatcher.deliverResolved(resolvedContent);
            }

        @Override
        public void onError(@NonNull Payload payload, @NonNull ResolveError readError)
            {
            resultDispatcher.deliverError(payload, readError);
            }
        };


    /**
     * Constructor, given a {@link ServerClient} object.
     *
     * @param client            The {@link ServerClient} object.
     * @param deviceInfo        The {@link DeviceInfo} object.
     * @param resolveListener   The {@link ResolveListener} object.
     */
    Resolver(@NonNull ServerClient client, @NonNull DeviceInfo deviceInfo, @NonNull ResolveListener resolveListener)
        {
        // Builds the executor and dispatcher here. The second constructor accepts both ready-made.
        this(new ResolverExecutor(2, client, deviceInfo), new MainThreadDispatcher(resolveListener));
        }


    Resolver(@NonNull ResolverExecutor engine, @NonNull MainThreadDispatcher resultDispatcher)
        {
        this.engine = engine;
        this.resultDispatcher = resultDispatcher;
        }


    /**
     * Get the {@link Resolver.Builder} for the {@link Resolver}.
     *
     * @return The {@link Resolver.Builder} for the {@link Resolver}.
     */
    public static @NonNull
    Builder Builder()
        {
        return new Builder();
        }


    /**
     * Releases the resources for this resolver.
     */
    public void release()
        {
        // Shuts down the executor only; the dispatcher is not paused here.
        engine.shutdown();
        }


    /**
     * Starts the resolver. Until this is called, the resolver is idle. Must be called to activate
     * processing in the resolver.
     */
    public void start()
        {
        // Only the dispatcher is affected. Submitting work through resolve does not depend on
        // start.
        resultDispatcher.resume();
        }

    /**
     * Stops the resolver. Can be resumed with @start method, but will not output data until then.
     */
    public void stop()
        {
        resultDispatcher.pause();
        }

    /**
     * Resolves a single payload.
     *
     * @param payload           The payload to be resolved.
     */
    public void resolve(@NonNull Payload payload)
        {
        // Submitted whether or not the resolver has been started; delivery of the result goes
        // through the dispatcher.
        engine.submitResolve(payload, internalListener);
        }


    /**
     * The resolve error types reported when there is an error.
     */
    public enum ResolveError
        {
        /**
         * The license key is invalid.
         */
        Error_Invalid_License_Key,

        /**
         * The error is the result of a network error.
         */
        Error_Network,

        /**
         * The error is the result of a bad response from the server.
         */
        Error_Invalid_Response,

        /**
         * This resolver does not support the payload.
         */
        Error_Unsupported_Resolver,

        /**
         * There is no error.
         */
        None
        }

    /**
     * {@link Resolver} builder.
     * Used for building a configured {@link Resolver} instance.
     */
    public static class Builder
        {
        protected Builder()
            {
            // To prevent subclassing outside of this package
            }



        private SdkSession sdkSession;
        private ResolveListener resolveListener;


        /**
         * Sets the {@link SdkSession} for the resolver to be created.
         *
         * @param sdkSession The {@link SdkSession} to be used to create the resolver.
         * @return The {@link Builder} for creating the rest of a {@link Resolver}.
         */
        public @NonNull
        Builder setSdkSession(@Nullable SdkSession sdkSession)
            {
            this.sdkSession = sdkSession;
            return this;
            }

        /**
         * Set the {@link ResolveListener} for the {@link Resolver}.
         * This is required.
         *
         * @param resolveListener The {@link ResolveListener} to set on the builder.
         * @return                The {@link Builder} for creating the rest of a {@link Resolver}.
         */
        public @NonNull
        Builder setResultListener(@NonNull ResolveListener resolveListener)
            {
            this.resolveListener = resolveListener;
            return this;
            }

        /**
         * Build a {@link Resolver} with the current settings.
         *
         * @return The {@link Resolver}.
         * @throws ReaderException If the builder's creation criteria is wrong. See {@link ReaderException#ReaderException(int)}.
         */
        public @NonNull Resolver build() throws ReaderException
            {
            Resolver resolver; // Will be returned

            if (sdkSession == null)
                {
                // A default session is built when none was set.
                sdkSession = SdkSession.Builder().build();
                }

            SdkSessionInfo sdkInfo = new SdkSessionInfo(sdkSession);

            // The key is checked before the listener, so an invalid key is reported even when no
            // listener is set.
            if (sdkInfo.isValid())
                {
                if (this.resolveListener != null)
                    {
                    // The license ID, key and type from the session go into the ServerClient that
                    // the executor is built with.
                    ServerClient client = new ServerClient(sdkInfo.getLicenseId(), sdkInfo.getLicenseKey(), sdkInfo.getLicenseType());
                    DeviceInfo deviceInfo = new DeviceInfo(SdkInitProvider.getAppContext());

                    resolver = new Resolver(client, deviceInfo, this.resolveListener);
                    }
                else
                    {
                    throw new ReaderException(R.string.error_dms_resolver_no_listener);
                    }
                }
            else
                {
                throw new ReaderException(R.string.error_dms_invalid_key);
                }

            return resolver;
            }
        }
    }
