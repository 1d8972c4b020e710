/*
 * Implements MessageDao on Room. Writes go through two adapters that share one column binder.
 * Reads go through shared helpers that turn cursor rows into DatabaseChannelState objects. Each
 * suspending method hands a Callable to CoroutinesRoom.execute, passing true for writes so Room
 * runs them as transactions and false for reads. observeMessages instead returns a Flow tied to
 * the message table. Single-row reads use queryOne, multi-row reads use queryList, and both
 * deletes use the one-argument execute helper. Pooled statements are released after one use,
 * except the observed one, which lives as long as its callable.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the message table, written by hand in the form Room's generated code takes.
 * DatabaseChannelState's fields map to the columns as: databaseId=id, channelId=local_id,
 * serverKey=server_id, title=type, description=body, pendingSync=has_media, lastInsertion=created_at,
 * lastRead=updated_at, lastUpdate=deleted_at, extra=author, jsonData=attributes,
 * lastSeen=channel_database_id, pendingInsertionTime=insertion_timestamp.
 */
public final class MessageDaoImpl implements MessageDao {
  /**
   * The column order fixes bind positions 1 to 13 in bindMessage. A column added here also needs a
   * placeholder in the insert and a bind in bindMessage. The update query spells out the same
   * columns separately, so the two lists must be changed together.
   */
  private static final String COLUMNS = "`id`,`local_id`,`server_id`,`type`,`body`,`has_media`,`created_at`,`updated_at`,`deleted_at`,`author`,`attributes`,`channel_database_id`,`insertion_timestamp`";

  /**
   * Every statement, transaction and Flow in this class runs against this database.
   */
  private final RoomDatabase __db;

  /**
   * Because the statement is INSERT OR REPLACE, a message that clashes with a stored row on a
   * uniqueness constraint replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<DatabaseChannelState> __insertionAdapterOfMessage;

  /**
   * Binds the 13 column values, then binds the id a second time as the WHERE key.
   */
  private final EntityDeletionOrUpdateAdapter<DatabaseChannelState> __updateAdapterOfMessage;

  /**
   * Both adapters are built once here and reused by every insert and update call.
   */
  public MessageDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<DatabaseChannelState>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `message` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DatabaseChannelState entity) {
        bindMessage(statement, entity);
      }
    };
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<DatabaseChannelState>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation aborts only this statement. An id that matches no
        // row updates nothing and raises no error.
        return "UPDATE OR ABORT `message` SET `id` = ?,`local_id` = ?,`server_id` = ?,`type` = ?,`body` = ?,`has_media` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ?,`author` = ?,`attributes` = ?,`channel_database_id` = ?,`insertion_timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DatabaseChannelState entity) {
        bindMessage(statement, entity);
        // Position 14 is the WHERE id. For id 42, both position 1 and position 14 get 42, so the
        // id stays unchanged. A null databaseId binds NULL, which matches no row, so nothing is
        // updated.
        bindLong(statement, 14, entity.getDatabaseId());
      }
    };
  }

  /**
   * Fills positions 1 to 13 in COLUMNS order for both adapters. Nullable values go through the
   * null-aware helpers. Title, description, extra and jsonData use bindString directly, which
   * rejects null, so those four must be set before any write.
   */
  private static void bindMessage(final SupportSQLiteStatement statement, final DatabaseChannelState entity) {
    bindLong(statement, 1, entity.getDatabaseId());
    bindString(statement, 2, entity.getChannelId());
    bindString(statement, 3, entity.getServerKey());
    statement.bindString(4, entity.getTitle());
    statement.bindString(5, entity.getDescription());
    // The boolean is stored as 1 or 0. readMessage turns any non-zero value back into true.
    statement.bindLong(6, entity.getPendingSync() ? 1 : 0);
    bindLong(statement, 7, entity.getLastInsertion());
    bindLong(statement, 8, entity.getLastRead());
    bindLong(statement, 9, entity.getLastUpdate());
    statement.bindString(10, entity.getExtra());
    statement.bindString(11, entity.getJsonData());
    // This is channel_database_id, the column that every channel-scoped query here filters on.
    statement.bindLong(12, entity.getLastSeen());
    bindLong(statement, 13, entity.getPendingInsertionTime());
  }

  /**
   * A null Long is bound as SQL NULL instead of being unboxed, which would throw.
   */
  private static void bindLong(final SupportSQLiteStatement statement, final int index, final Long value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, value);
    }
  }

  /**
   * The String counterpart of bindLong: null becomes SQL NULL.
   */
  private static void bindString(final SupportSQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  /**
   * Looks the column up by name on every call and throws if the cursor lacks it. SQL NULL comes
   * back as null, so nullable fields survive the round trip.
   */
  private static Long getLong(final Cursor cursor, final String column) {
    final int index = CursorUtil.getColumnIndexOrThrow(cursor, column);
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }

  private static String getString(final Cursor cursor, final String column) {
    final int index = CursorUtil.getColumnIndexOrThrow(cursor, column);
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  /**
   * Builds one entity from the cursor's current row, so the caller must already have moved onto a
   * row. Every column is read by name, so the query must return all thirteen, as SELECT * does.
   */
  private static DatabaseChannelState readMessage(final Cursor cursor) {
    final DatabaseChannelState message = new DatabaseChannelState();
    message.setDatabaseId(getLong(cursor, "id"));
    message.setChannelId(getString(cursor, "local_id"));
    message.setServerKey(getString(cursor, "server_id"));
    message.setTitle(getString(cursor, "type"));
    message.setDescription(getString(cursor, "body"));
    // The boxed value is unboxed to compare with 0L. bindMessage always writes 0 or 1 here, so
    // rows stored through this DAO never hold NULL in this column.
    message.setPendingSync(getLong(cursor, "has_media") != 0L);
    message.setLastInsertion(getLong(cursor, "created_at"));
    message.setLastRead(getLong(cursor, "updated_at"));
    message.setLastUpdate(getLong(cursor, "deleted_at"));
    message.setExtra(getString(cursor, "author"));
    message.setJsonData(getString(cursor, "attributes"));
    message.setLastSeen(getLong(cursor, "channel_database_id"));
    message.setPendingInsertionTime(getLong(cursor, "insertion_timestamp"));
    return message;
  }

  /**
   * Reads from the current position to the end. A fresh cursor starts before the first row, so
   * every row is read, and no rows gives an empty list.
   */
  private static List<DatabaseChannelState> readMessages(final Cursor cursor) {
    final List<DatabaseChannelState> result = new ArrayList<DatabaseChannelState>(cursor.getCount());
    while (cursor.moveToNext()) {
      result.add(readMessage(cursor));
    }
    return result;
  }

  @Override
  public Object insertMessage(final DatabaseChannelState message, final Continuation $completion) {
    // Passing true runs the insert through Room's transactional write path.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The transaction is begun before the write and ended in finally. setTransactionSuccessful
        // runs only if the insert did not throw, so a failed insert is rolled back.
        __db.beginTransaction();
        try {
          // Returns the rowid that SQLite reports for the inserted row.
          final long _result = __insertionAdapterOfMessage.insertAndReturnId(message);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateMessage(final DatabaseChannelState message, final Continuation $completion) {
    // Same transaction pattern as insertMessage, but returns Unit because the update count is not
    // passed back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs the UPDATE once for this entity, matching the stored row by its id.
          __updateAdapterOfMessage.handle(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /** The page of a channel's messages created before startFrom, newest first. */
  @Override
  public Object getMessagesPage(final long channelId, final long startFrom, final int pageSize, final Continuation $completion) {
    // Example: messages created at 100, 200 and 300, with startFrom 300 and pageSize 2, give [200,
    // 100]. The message at 300 is left out by the strict less-than.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_database_id = ? AND created_at < ? ORDER BY created_at DESC LIMIT ?", 3);
    _statement.bindLong(1, channelId);
    _statement.bindLong(2, startFrom);
    _statement.bindLong(3, pageSize);
    return queryList(_statement, $completion);
  }

  /** The channel's message created at exactly target, if any. */
  @Override
  public Object getMessagesInRange(final long channelId, final long target, final Continuation $completion) {
    // Matches created_at exactly, so a target that falls between two messages returns null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_database_id = ? AND created_at = ? LIMIT 1", 2);
    _statement.bindLong(1, channelId);
    _statement.bindLong(2, target);
    return queryOne(_statement, $completion);
  }

  /** The newest message of the channel whose database id is messageId (the catch-up diff starts there). */
  @Override
  public Object getMessageById(final long messageId, final Continuation $completion) {
    // This is the same query text as getLatestMessage, so both return the same row for the same
    // number.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_database_id = ? ORDER BY created_at DESC LIMIT 1", 1);
    _statement.bindLong(1, messageId);
    return queryOne(_statement, $completion);
  }

  /** The message the server knows by chatId (its server id). */
  @Override
  public Object getMessagesByChat(final String chatId, final Continuation $completion) {
    // chatId must not be null, because bindString rejects it. Rows whose server_id is NULL never
    // match.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE server_id = ? LIMIT 1", 1);
    _statement.bindString(1, chatId);
    return queryOne(_statement, $completion);
  }

  /** The creation time of the newest message, or null with no messages. */
  @Override
  public Object getAllMessages(final Continuation $completion) {
    // An aggregate always yields one row. On an empty table that row holds NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(created_at) FROM message", 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Example: rows created at 5 and 9 give 9. No rows give null, not 0.
          return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getLong(0) : null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Flow of the messages of channel id written by the user chatId that the server has not yet
   * given an id, oldest first.
   */
  @Override
  public Flow observeMessages(final long id, final String chatId) {
    // server_id IS NULL selects the messages the server has not yet given an id. IS is needed
    // because = NULL never matches.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_database_id = ? AND author = ? AND server_id IS NULL ORDER BY created_at ASC", 2);
    _statement.bindLong(1, id);
    _statement.bindString(2, chatId);
    // Room runs the callable again and emits a new list whenever the message table is written,
    // including by insertMessage and updateMessage here.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"message"}, new Callable<List<DatabaseChannelState>>() {
      @Override
      public List<DatabaseChannelState> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readMessages(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is reused each time the Flow runs the query again. So it is released only
        // when the callable is garbage-collected, not after each query.
        _statement.release();
      }
    });
  }

  /** Deletes the messages of the channel whose database id is chatId. */
  @Override
  public Object deleteMessagesByChat(final String chatId, final Continuation $completion) {
    // chatId is passed as a String, so execute binds it as text.
    return execute("DELETE FROM message WHERE channel_database_id = ?", chatId, $completion);
  }

  @Override
  public Object deleteMessageById(final long messageId, final Continuation $completion) {
    // A Long argument makes execute bind an integer. Deleting an id that is not stored changes
    // nothing.
    return execute("DELETE FROM message WHERE id = ?", messageId, $completion);
  }

  /** The channel's newest message. */
  @Override
  public Object getLatestMessage(final long channelId, final Continuation $completion) {
    // When several messages share the newest created_at, SQLite picks which of them is returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_database_id = ? ORDER BY created_at DESC LIMIT 1", 1);
    _statement.bindLong(1, channelId);
    return queryOne(_statement, $completion);
  }

  /** How many messages the channel whose database id is chatId holds. */
  @Override
  public Object getUnreadCount(final String chatId, final Continuation $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM message WHERE channel_database_id = ?", 1);
    _statement.bindString(1, chatId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) always returns one row, so the 0 fallback only covers a cursor that has no
          // row at all.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getMessageByAttributes(final String attributes, final Continuation $completion) {
    // Compares the whole attributes value as exact text. If several rows share it, the first one
    // SQLite returns wins.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE attributes = ? LIMIT 1", 1);
    _statement.bindString(1, attributes);
    return queryOne(_statement, $completion);
  }

  @Override
  public Object getMessageByLocalId(final String localId, final Continuation $completion) {
    // updateLastReadMessages uses this lookup to turn a message's local id into its server key.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE local_id = ? LIMIT 1", 1);
    _statement.bindString(1, localId);
    return queryOne(_statement, $completion);
  }

  /** The channel's oldest message. */
  @Override
  public Object getOldestMessage(final long channelId, final Continuation $completion) {
    // The ascending counterpart of getLatestMessage.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE channel_database_id = ? ORDER BY created_at ASC LIMIT 1", 1);
    _statement.bindLong(1, channelId);
    return queryOne(_statement, $completion);
  }

  /**
   * Shared by every single-row read. Runs the bound statement through Room off the caller's thread
   * and returns the first row, or null when nothing matches. Releases the statement after that one
   * read. The cancellation signal lets Room abort the query if the calling coroutine is cancelled.
   */
  private Object queryOne(final RoomSQLiteQuery _statement, final Continuation $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DatabaseChannelState>() {
      @Override
      public DatabaseChannelState call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return _cursor.moveToFirst() ? readMessage(_cursor) : null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * The multi-row counterpart of queryOne. An empty result gives an empty list.
   */
  private Object queryList(final RoomSQLiteQuery _statement, final Continuation $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DatabaseChannelState>>() {
      @Override
      public List<DatabaseChannelState> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readMessages(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Runs a write statement with exactly one parameter inside a transaction. A Long argument binds
   * as an integer. Anything else is cast to String, so an argument of any other type throws
   * ClassCastException.
   */
  private Object execute(final String sql, final Object argument, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Compiled inside the callable, so compiling also runs on Room's write path. The statement
        // is closed in finally once the transaction has ended.
        final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
        if (argument instanceof Long) {
          _stmt.bindLong(1, (Long) argument);
        } else {
          _stmt.bindString(1, (String) argument);
        }
        // The transaction begins after binding. endTransaction in finally rolls back if
        // executeUpdateDelete threw.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          _stmt.close();
        }
      }
    }, $completion);
  }

  // This DAO needs no type converters.
  public static List getRequiredConverters() {
    return Collections.emptyList();
  }
}
