/*
 * Reads and writes the channels_users_join table, which links a user id to a channel's database id
 * with an optional last login time, and adds single rows to the user table. The constructor builds
 * three statement adapters that bind entity fields to SQL placeholders. Each write method runs one
 * adapter inside a transaction. The two readers bind a query, map each cursor row into a
 * DatabaseChannelAndUser and then release the query. All methods except getRequiredConverters are
 * suspending calls that pass a Callable and the caller's Continuation to CoroutinesRoom.execute,
 * so their results reach the coroutine rather than the returned Object.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUser;
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ChannelUserJoinDaoImpl implements ChannelUserJoinDao {
  /**
   * The one database shared by every adapter and query in this class; all transactions begin and
   * end on it.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter for join rows, used only by insertJoin.
   */
  private final androidx.room.EntityInsertionAdapter<DatabaseChannelAndUser> __insertionAdapterOfDatabaseChannelAndUser;

  /**
   * Insert adapter that writes DatabaseUser rows into the user table, used only by insertUser.
   */
  private final androidx.room.EntityInsertionAdapter<DatabaseUser> __insertionAdapterOfChannelEntity;

  /**
   * Update adapter for join rows, used only by updateJoin.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<DatabaseChannelAndUser> __updateAdapterOfDatabaseChannelAndUser;

  public ChannelUserJoinDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDatabaseChannelAndUser = new androidx.room.EntityInsertionAdapter<DatabaseChannelAndUser>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a stored row that clashes on a unique key is deleted and the new one
        // written, so inserting the same user and channel pair twice leaves one row holding the
        // newer last_login.
        return "INSERT OR REPLACE INTO `channels_users_join` (`user_id`,`channel_database_id`,`last_login`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DatabaseChannelAndUser entity) {
        // userId and lastLogin are nullable and bind SQL NULL; channelDatabaseId is a primitive
        // long and is always bound.
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUserId());
        }
        statement.bindLong(2, entity.getChannelDatabaseId());
        if (entity.getLastLogin() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getLastLogin());
        }
      }
    };
    this.__insertionAdapterOfChannelEntity = new androidx.room.EntityInsertionAdapter<DatabaseUser>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, inserting a user id that is already stored leaves the existing row
        // unchanged.
        return "INSERT OR IGNORE INTO `user` (`user_id`) VALUES (?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DatabaseUser entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUserId());
        }
      }
    };
    this.__updateAdapterOfDatabaseChannelAndUser = new androidx.room.EntityDeletionOrUpdateAdapter<DatabaseChannelAndUser>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 4 and 5 take the same entity's userId and channel id as 1 and 2, so the row
        // is found by its own pair and in practice only last_login changes; a pair with no stored
        // row updates nothing and raises no error.
        return "UPDATE OR ABORT `channels_users_join` SET `user_id` = ?,`channel_database_id` = ?,`last_login` = ? WHERE `user_id` = ? AND `channel_database_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DatabaseChannelAndUser entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUserId());
        }
        statement.bindLong(2, entity.getChannelDatabaseId());
        if (entity.getLastLogin() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getLastLogin());
        }
        // A null userId makes the WHERE clause read user_id = NULL, which SQL never treats as
        // true, so no row is updated.
        if (entity.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUserId());
        }
        statement.bindLong(5, entity.getChannelDatabaseId());
      }
    };
  }

  @Override
  public Object insertUser(final DatabaseUser channel, final Continuation $completion) {
    // The true flag makes CoroutinesRoom run this write on the database's transaction executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the new rowid; when OR IGNORE skips an existing user, Android's insert reports
          // -1 instead.
          final long _result = __insertionAdapterOfChannelEntity.insertAndReturnId(channel);
          // The transaction must be marked successful before endTransaction runs in finally,
          // otherwise endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertJoin(final DatabaseChannelAndUser join,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // With OR REPLACE, a clash still writes a row, so the returned rowid is that of the
          // newly written row.
          final long _result = __insertionAdapterOfDatabaseChannelAndUser.insertAndReturnId(join);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateJoin(final DatabaseChannelAndUser join,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of updated rows, but that count is dropped here, so callers
          // cannot tell whether any row matched.
          __updateAdapterOfDatabaseChannelAndUser.handle(join);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByUserId(final String userId,
      final Continuation $completion) {
    final String _sql = "SELECT * FROM channels_users_join WHERE user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userId binds NULL, and user_id = NULL never matches, so the call returns an empty
    // list.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // The signal lets cancelling the coroutine also cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DatabaseChannelAndUser>>() {
      @Override
      public List<DatabaseChannelAndUser> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name, and the lookup throws if a column is missing
          // rather than reading a wrong index.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfChannelDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_database_id");
          final int _cursorIndexOfLastLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "last_login");
          // The list is presized to the row count; with no matching rows it comes back empty,
          // never null.
          final List<DatabaseChannelAndUser> _result = new ArrayList<DatabaseChannelAndUser>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DatabaseChannelAndUser _item;
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final long _tmpChannelDatabaseId;
            _tmpChannelDatabaseId = _cursor.getLong(_cursorIndexOfChannelDatabaseId);
            final Long _tmpLastLogin;
            if (_cursor.isNull(_cursorIndexOfLastLogin)) {
              _tmpLastLogin = null;
            } else {
              _tmpLastLogin = _cursor.getLong(_cursorIndexOfLastLogin);
            }
            _item = new DatabaseChannelAndUser(_tmpUserId,_tmpChannelDatabaseId,_tmpLastLogin);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The query is acquired fresh for each call and released in finally, even if mapping
          // throws, so each call keeps its own bindings.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByChannelId(final long channelId,
      final Continuation $completion) {
    // The same row mapping as getByUserId, filtered by channel_database_id instead of user_id.
    final String _sql = "SELECT * FROM channels_users_join WHERE channel_database_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The channel id is a primitive long, so there is no null case to bind.
    _statement.bindLong(_argIndex, channelId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DatabaseChannelAndUser>>() {
      @Override
      public List<DatabaseChannelAndUser> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfChannelDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_database_id");
          final int _cursorIndexOfLastLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "last_login");
          final List<DatabaseChannelAndUser> _result = new ArrayList<DatabaseChannelAndUser>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DatabaseChannelAndUser _item;
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final long _tmpChannelDatabaseId;
            _tmpChannelDatabaseId = _cursor.getLong(_cursorIndexOfChannelDatabaseId);
            final Long _tmpLastLogin;
            if (_cursor.isNull(_cursorIndexOfLastLogin)) {
              _tmpLastLogin = null;
            } else {
              _tmpLastLogin = _cursor.getLong(_cursorIndexOfLastLogin);
            }
            _item = new DatabaseChannelAndUser(_tmpUserId,_tmpChannelDatabaseId,_tmpLastLogin);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // This DAO needs no type converters.
  public static List getRequiredConverters() {
    // Returns an empty list because no column here needs a type converter.
    return Collections.emptyList();
  }
}
