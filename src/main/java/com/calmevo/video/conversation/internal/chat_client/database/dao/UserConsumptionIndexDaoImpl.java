/*
 * Stores and reads per-channel, per-user read positions with Room. insertReaction writes one row
 * inside a write transaction. Every read selects by channel_database_id and uses readIndexes to
 * turn cursor rows into entities. getConsumptionIndex and getConsumptionIndexes only delegate to
 * observeAllByChannel and getAllByChannel, so one query text serves both the observed and the
 * one-shot read. getLatestTimestamp instead aggregates across the whole table.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the user_consumption_index table (one row per channel and user: the time of the
 * last message the user read), written by hand in the form Room's generated code takes.
 */
public final class UserConsumptionIndexDaoImpl implements ReactionDao {
  /**
   * Every query and transaction runs against this database. It also reports the table changes that
   * make the Flow in observeAllByChannel run again.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for each insert.
   */
  private final EntityInsertionAdapter<DatabaseUserConsumptionIndex> __insertionAdapterOfIndex;

  public UserConsumptionIndexDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIndex = new EntityInsertionAdapter<DatabaseUserConsumptionIndex>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, an insert that clashes with a stored row on a uniqueness constraint
        // replaces that row instead of failing. A newer read position stored under the same key
        // therefore overwrites the old one.
        return "INSERT OR REPLACE INTO `user_consumption_index` (`channel_database_id`,`channel_server_id`,`user_id`,`timestamp`,`message_sid`,`is_local`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DatabaseUserConsumptionIndex entity) {
        // Bind indexes follow the column order in createQuery, from 1 for channel_database_id to 6
        // for is_local. The strings are bound without null checks and bindString rejects null, so
        // every string getter must return a value.
        statement.bindLong(1, entity.getChannelDatabaseId());
        statement.bindString(2, entity.getChannelServerId());
        statement.bindString(3, entity.getUserId());
        statement.bindLong(4, entity.getTimestamp());
        statement.bindString(5, entity.getMessageId());
        // The boolean is stored as 1 or 0. readIndexes turns any non-zero value back into true.
        statement.bindLong(6, entity.isLocal() ? 1 : 0);
      }
    };
  }

  /**
   * Column indexes are looked up once before the loop and throw if a column is missing. The list
   * is sized from the row count. An empty cursor gives an empty list, never null.
   */
  private static List<DatabaseUserConsumptionIndex> readIndexes(final Cursor cursor) {
    final int channelDatabaseId = CursorUtil.getColumnIndexOrThrow(cursor, "channel_database_id");
    final int channelServerId = CursorUtil.getColumnIndexOrThrow(cursor, "channel_server_id");
    final int userId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
    final int timestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
    final int messageSid = CursorUtil.getColumnIndexOrThrow(cursor, "message_sid");
    final int isLocal = CursorUtil.getColumnIndexOrThrow(cursor, "is_local");
    final List<DatabaseUserConsumptionIndex> result = new ArrayList<DatabaseUserConsumptionIndex>(cursor.getCount());
    while (cursor.moveToNext()) {
      result.add(new DatabaseUserConsumptionIndex(cursor.getLong(channelDatabaseId), cursor.getString(channelServerId),
          cursor.getString(userId), cursor.getLong(timestamp), cursor.getString(messageSid), cursor.getInt(isLocal) != 0));
    }
    return result;
  }

  @Override
  public Object insertReaction(final DatabaseUserConsumptionIndex reaction, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if the insert did not throw. Otherwise
        // endTransaction in finally rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfIndex.insert(reaction);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow getConsumptionIndex(final long channelDatabaseId) {
    // Returns the very Flow of observeAllByChannel, so changing either method changes both.
    return observeAllByChannel(channelDatabaseId);
  }

  @Override
  public Object getConsumptionIndexes(final long channelDatabaseId, final Continuation $completion) {
    // Likewise delegates to getAllByChannel.
    return getAllByChannel(channelDatabaseId, $completion);
  }

  @Override
  public Flow observeAllByChannel(final long channelDatabaseId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_consumption_index WHERE channel_database_id = ?", 1);
    _statement.bindLong(1, channelDatabaseId);
    // The table name array tells Room which table's writes make this Flow run the query again and
    // emit a fresh list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"user_consumption_index"}, new Callable<List<DatabaseUserConsumptionIndex>>() {
      @Override
      public List<DatabaseUserConsumptionIndex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readIndexes(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound statement is reused every time the Flow runs the query again. So it is
        // released only when the callable is garbage-collected, not after each query.
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllByChannel(final long channelDatabaseId, final Continuation $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user_consumption_index WHERE channel_database_id = ?", 1);
    _statement.bindLong(1, channelDatabaseId);
    // The cancellation signal lets Room abort the query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DatabaseUserConsumptionIndex>>() {
      @Override
      public List<DatabaseUserConsumptionIndex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readIndexes(_cursor);
        } finally {
          _cursor.close();
          // This is a one-shot read, so the pooled statement is released straight after it.
          _statement.release();
        }
      }
    }, $completion);
  }

  /** The newest read time of any user in any channel, or null with none stored. */
  @Override
  public Object getLatestTimestamp(final Continuation $completion) {
    // MAX over an empty table returns one row holding NULL, which the isNull check turns into
    // null. With stored timestamps 100 and 250, the result is 250.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(timestamp) FROM user_consumption_index", 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getLong(0) : null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // This DAO needs no type converters.
  public static List getRequiredConverters() {
    return Collections.emptyList();
  }
}
