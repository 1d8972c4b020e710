/*
 * Stores and reads the synch_data table of user id and anchor string pairs. insertSynchData writes
 * one UserAnchor inside a transaction through a suspending call, while getSynchData is a plain
 * blocking read that returns one row or null.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.calmevo.video.conversation.internal.chat_client.database.entities.UserAnchor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SynchDataDaoImpl implements SynchDataDao {
  private final RoomDatabase __db;

  /**
   * Insert adapter used only by insertSynchData.
   */
  private final androidx.room.EntityInsertionAdapter<UserAnchor> __insertionAdapterOfUserAnchor;

  public SynchDataDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserAnchor = new androidx.room.EntityInsertionAdapter<UserAnchor>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a stored row that clashes on a unique key is replaced by the new user
        // id and anchor, not duplicated.
        return "INSERT OR REPLACE INTO `synch_data` (`user_id`,`anchor`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final UserAnchor entity) {
        // Both fields are nullable strings and are bound as SQL NULL when absent.
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUserId());
        }
        if (entity.getAnchor() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAnchor());
        }
      }
    };
  }

  // This DAO needs no type converters.
  public static List getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insertSynchData(final UserAnchor user,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // This uses insert rather than insertAndReturnId, so the new rowid is discarded and the
          // call yields Unit.
          __insertionAdapterOfUserAnchor.insert(user);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public UserAnchor getSynchData() {
    // LIMIT 1 has no ORDER BY, so when several rows exist, SQLite chooses which one is returned.
    final String _sql = "SELECT * FROM synch_data LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // This read blocks the calling thread, and the assertion throws if it is called from inside a
    // suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfAnchor = CursorUtil.getColumnIndexOrThrow(_cursor, "anchor");
      final UserAnchor _result;
      // An empty table leaves moveToFirst false, so the method returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpAnchor;
        if (_cursor.isNull(_cursorIndexOfAnchor)) {
          _tmpAnchor = null;
        } else {
          _tmpAnchor = _cursor.getString(_cursorIndexOfAnchor);
        }
        _result = new UserAnchor(_tmpUserId,_tmpAnchor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, even when a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
