package com.privator.communication_center.file_share.utils.dir_observer;

import kotlin.jvm.functions.Function1;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Observes content changes of a uri and notifies the owner's callback
 * when the changed uri can no longer be queried for any row.
 */
public final class DirectoryObserver extends ContentObserver {

    @NotNull
    public final DirectoryObserverOwner owner;



    /**
     * Create a new directory observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public DirectoryObserver(@NotNull DirectoryObserverOwner owner, @Nullable Handler handler) {
        super(handler);
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChange(boolean selfChange, @Nullable Uri uri) {
        super.onChange(selfChange, uri);

        // A change without a uri leaves nothing to query, so no callback fires.
        if (uri == null) return;

        // Once the owner's context reference is cleared, no query runs, the cursor stays null and
        // the uri is treated as having no row.
        Context context = (Context) owner.getContextRef().get();

        // query the uri, wrapping the outcome in a result like Kotlin's runCatching
        Object result;
        try {
            ContentResolver contentResolver;
            Cursor cursor = context != null && (contentResolver = context.getContentResolver()) != null
                    ? contentResolver.query(uri, null, null, null, null)
                    : null;
            boolean hasRow;
            // The cursor is handed to the same helper on both the failing and the succeeding path
            // before the outcome is recorded.
            try {
                hasRow = cursor != null && cursor.moveToFirst();
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            CloseableKt.closeFinally(cursor, null);
            result = hasRow;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }

        Boolean exists = (Boolean) (!(result instanceof Result.Failure) ? result : null);

        // Only a query that yields a first row stops here; every other outcome passes the uri to
        // the owner's callback, if one is set.
        if (exists != null && exists) return;

        Function1 onChange = owner.getOnFileMovedOrRemoved();
        if (onChange != null) onChange.invoke(uri);
    }
}
