/*
 * Stores the application context in a static field when the system creates this provider, for code
 * that runs without a Context of its own. Every ContentProvider data method answers null or 0, so
 * queries, inserts, updates and deletes through it do nothing.
 */
package com.talbemex.dms.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Created by the system at application start, before any Activity, because the library manifest
 * declares it. It keeps the application context for the SDK classes that have none passed in.
 * It serves no data.
 */
public class SdkInitProvider extends ContentProvider {

    /**
     * Static so any class can reach it; once onCreate has run, it stays set for the life of the
     * process.
     */
    private static Context appContext;

    @Override
    public boolean onCreate() {
        // The application context is stored rather than the provider's own, so the reference lasts
        // as long as the process.
        appContext = getContext().getApplicationContext();
        // Returning true tells the system the provider loaded successfully.
        return true;
    }

    /** The application context, null until the provider has been created. */
    public static Context getAppContext() {
        return appContext;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
