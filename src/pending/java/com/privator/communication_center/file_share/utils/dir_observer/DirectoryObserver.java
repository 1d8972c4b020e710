package com.privator.communication_center.file_share.utils.dir_observer;

import ae.l_2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import nd.t_2;
import nd.u_2;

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
        Context context = (Context) owner.contextReference.get();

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
                yd.b_2.a(cursor, e);
                throw e;
            }
            yd.b_2.a(cursor, null);
            result = t_2.b(hasRow);
        } catch (Throwable e) {
            result = t_2.b(u_2.a(e));
        }

        Boolean exists = (Boolean) (!t_2.g(result) ? result : null);

        // Only a query that yields a first row stops here; every other outcome passes the uri to
        // the owner's callback, if one is set.
        if (exists != null && exists) return;

        l_2 onChange = owner.onChange;
        if (onChange != null) onChange.invoke(uri);
    }
}
