/*
 * Reads and writes rows of the SQLite `channel` table through Room, turning each row into a
 * ChatDbChannel and each ChatDbChannel back into bound statement parameters. The constructor
 * builds three adapters that hold the INSERT, DELETE and UPDATE statements, and the write methods
 * run them inside a transaction through CoroutinesRoom.execute so the calling coroutine suspends
 * until the write ends. One-shot reads bind their arguments to a pooled RoomSQLiteQuery, run it
 * once with a cancellation signal and release it afterwards. The observe methods instead wrap the
 * query in a Flow that reruns whenever the `channel` table changes. Every read method uses the
 * same row-to-entity mapping, in which a NULL column becomes a null property and the integer
 * `group` column becomes a Boolean.
 */
package com.calmevo.video.conversation.internal.chat_client.database.dao;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the `channel` table. Columns map to entity properties as follows:
 * database_id to lastSyncTime, local_id to localId, room_structure_key to roomStructureKey,
 * server_id to serverId, group to group, name to channelName, roomAlias to displayName, created_at
 * to lastMessageTime, updated_at to lastReadTime, and deleted_at to lastPinnedTime.
 */
public final class ChannelDaoImpl implements ChatDao {
  /**
   * The database every statement, cursor and transaction in this class runs against; the three
   * adapters are built on it as well, so all of them share one connection pool and one set of
   * invalidation observers.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole entity as an INSERT OR REPLACE row; only insertChat uses it.
   */
  private final EntityInsertionAdapter<ChatDbChannel> __insertionAdapterOfChatDbChannel;

  /**
   * Deletes by the `database_id` key alone; only deleteChat uses it, and every other entity
   * property is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<ChatDbChannel> __deletionAdapterOfChatDbChannel;

  /**
   * Rewrites all ten columns of the row whose `database_id` matches the entity's lastSyncTime;
   * only updateChat uses it.
   */
  private final EntityDeletionOrUpdateAdapter<ChatDbChannel> __updateAdapterOfChatDbChannel;

  /**
   * Builds the three adapters once, and each write call then reuses them. Each adapter pairs the
   * SQL from its createQuery with a bind method that fills the `?` placeholders by position, so
   * the column order in the SQL and the bind indexes must change together or values will land in
   * the wrong columns.
   */
  public ChannelDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatDbChannel = new EntityInsertionAdapter<ChatDbChannel>(__db) {
      @Override
      public String createQuery() {
        // The ten placeholders follow the column list in order, and bind fills them as 1 through
        // 10. With OR REPLACE, a row that breaks a uniqueness constraint is not rejected; SQLite
        // first removes the row already holding that value, so inserting an entity whose key
        // exists overwrites that row.
        return "INSERT OR REPLACE INTO `channel` (`database_id`,`local_id`,`room_structure_key`,`server_id`,`group`,`name`,`roomAlias`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ChatDbChannel entity) {
        // Parameter 1 feeds `database_id` from getLastSyncTime, the pairing the class comment
        // lists. Each nullable property is checked first because the bindLong and bindString calls
        // take a value, so a null property must go through bindNull instead.
        if (entity.getLastSyncTime() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getLastSyncTime());
        }
        if (entity.getLocalId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLocalId());
        }
        if (entity.getRoomStructureKey() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRoomStructureKey());
        }
        if (entity.getServerId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getServerId());
        }
        final Integer _tmp;
        // Booleans are stored as integers: true binds 1, false binds 0, and null binds NULL. The
        // read methods reverse this with a non-zero test, so a stored true comes back as true.
        _tmp = entity.getGroup() == null ? null : (entity.getGroup() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        if (entity.getChannelName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getChannelName());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDisplayName());
        }
        if (entity.getLastMessageTime() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getLastMessageTime());
        }
        if (entity.getLastReadTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getLastReadTime());
        }
        if (entity.getLastPinnedTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastPinnedTime());
        }
      }
    };
    this.__deletionAdapterOfChatDbChannel = new EntityDeletionOrUpdateAdapter<ChatDbChannel>(__db) {
      @Override
      public String createQuery() {
        // Only the key column appears here, so a deletion depends entirely on lastSyncTime
        // matching a stored `database_id`.
        return "DELETE FROM `channel` WHERE `database_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ChatDbChannel entity) {
        // When lastSyncTime is null the statement becomes `database_id = NULL`, which is never
        // true in SQL, so no row is deleted and no error is raised.
        if (entity.getLastSyncTime() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getLastSyncTime());
        }
      }
    };
    this.__updateAdapterOfChatDbChannel = new EntityDeletionOrUpdateAdapter<ChatDbChannel>(__db) {
      @Override
      public String createQuery() {
        // The SET list repeats the insert's ten columns in the same order, and the eleventh
        // placeholder is the WHERE key. OR REPLACE means that if the new values break a uniqueness
        // constraint, SQLite deletes the other row holding the clashing value before updating this
        // one.
        return "UPDATE OR REPLACE `channel` SET `database_id` = ?,`local_id` = ?,`room_structure_key` = ?,`server_id` = ?,`group` = ?,`name` = ?,`roomAlias` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `database_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ChatDbChannel entity) {
        // Parameter 1 and parameter 11 both come from getLastSyncTime, so this statement can never
        // move a row to a different `database_id`. To change the key, a caller has to delete the
        // row and insert it again.
        if (entity.getLastSyncTime() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getLastSyncTime());
        }
        if (entity.getLocalId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLocalId());
        }
        if (entity.getRoomStructureKey() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRoomStructureKey());
        }
        if (entity.getServerId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getServerId());
        }
        final Integer _tmp;
        // This is the same true-to-1, false-to-0, null-to-NULL encoding the insertion adapter
        // uses; the two must stay identical or updated rows would decode differently from inserted
        // ones.
        _tmp = entity.getGroup() == null ? null : (entity.getGroup() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        if (entity.getChannelName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getChannelName());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDisplayName());
        }
        if (entity.getLastMessageTime() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getLastMessageTime());
        }
        if (entity.getLastReadTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getLastReadTime());
        }
        if (entity.getLastPinnedTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastPinnedTime());
        }
        // Key for the WHERE clause
        if (entity.getLastSyncTime() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLastSyncTime());
        }
      }
    };
  }

  /**
   * Runs the update adapter, not the insert adapter. If no row has a matching database_id, zero
   * rows change and nothing is added. The count of affected rows is dropped, and the caller gets
   * Unit.INSTANCE.
   */
  @Override
  public Object updateChat(final ChatDbChannel channel, final Continuation continuation) {
    // Passing true tells CoroutinesRoom to run the Callable as a transaction on Room's executor,
    // and the calling coroutine resumes through the continuation once it returns. The Object
    // return carries that suspended result.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // beginTransaction, then the write, then setTransactionSuccessful, then endTransaction in
        // finally. If handle throws, setTransactionSuccessful is skipped, and endTransaction rolls
        // the write back instead of committing it.
        __db.beginTransaction();
        try {
          __updateAdapterOfChatDbChannel.handle(channel);
          // This must follow handle; called earlier, a failing update would still be committed by
          // endTransaction.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Removes the row whose `database_id` equals the entity's lastSyncTime, with the same
   * transaction pattern as updateChat, and resumes the caller with Unit.INSTANCE. The row is
   * removed outright: the `deleted_at` column that the read queries filter on is neither read nor
   * set here.
   */
  @Override
  public Object deleteChat(final ChatDbChannel channel, final Continuation continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows deleted, 0 or 1 for a key match, but the count is
          // dropped, so the caller cannot tell whether anything was removed.
          __deletionAdapterOfChatDbChannel.handle(channel);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Inserts or replaces the entity's row inside a transaction and resumes the caller with the Long
   * row id that the insert reports.
   */
  @Override
  public Object insertChat(final ChatDbChannel channel, final Continuation continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId executes the adapter's INSERT OR REPLACE and returns the rowid of
          // the row it wrote. The id is kept in a local so it can be returned only after the
          // commit has been marked.
          final Long _result = __insertionAdapterOfChatDbChannel.insertAndReturnId(channel);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Returns one page of non-deleted rows, newest `updated_at` first, strictly older than token.
   * For example, with stored `updated_at` values 50, 40 and 30, token 45 and limit 1 return the 40
   * row; passing 40 as the next token returns the 30 row. Passing the last row's `updated_at` as
   * the next token walks backwards page by page, and rows sharing that exact value across a page
   * boundary are skipped because the test is strict.
   */
  @Override
  public Object getPagedChats(final long token, final int limit, final Continuation $completion) {
    // A row whose `updated_at` is NULL never passes `updated_at < ?`, because a comparison with
    // NULL is not true, so such rows never appear in any page.
    final String _sql = "SELECT * FROM channel WHERE updated_at < ? AND deleted_at IS NULL ORDER BY updated_at DESC LIMIT ?";
    // The second argument is the placeholder count, 2 here. acquire takes the query object from
    // Room's shared pool, so it must be released exactly once after its last use.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, token);
    _argIndex = 2;
    // The int limit is widened and bound as a long. A limit of 0 yields an empty list, and SQLite
    // treats a negative LIMIT as no upper bound.
    _statement.bindLong(_argIndex, limit);
    // This signal lets Room cancel the running SQLite query when the calling coroutine is
    // cancelled, instead of letting it finish unneeded.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false runs the read outside a transaction; a single SELECT already sees one
    // consistent snapshot.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChatDbChannel>>() {
      @Override
      public List<ChatDbChannel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name once, before the loop, so the result does not depend on the
          // physical column order of the table. If the schema lacks any of these ten names, the
          // lookup throws before any row is read.
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          // The list is sized to the row count up front; with no matching rows it stays empty and
          // is returned, never null.
          final List<ChatDbChannel> _result = new ArrayList<ChatDbChannel>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatDbChannel _item;
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            // Reading `group` checks for NULL first, because getInt returns 0 for a NULL column
            // and would otherwise turn a missing value into false.
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            // Any non-zero integer decodes as true, so 1 and 2 both give true, 0 gives false, and
            // NULL stays null.
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            // The constructor takes only the `room_structure_key`, `group` and `name` values; the
            // other seven columns are applied through setters afterwards, so the entity is fully
            // filled only once the last setter below has run.
            _item = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              // `database_id` is read into lastSyncTime, the same pairing the adapters use when
              // writing, so a value read here can be passed straight back to updateChat or
              // deleteChat to address this row.
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _item.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _item.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _item.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _item.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _item.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _item.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _item.setLastPinnedTime(_tmpLastPinnedTime);
            _result.add(_item);
          }
          // Rows come back in the ORDER BY order, so the first element holds the largest
          // qualifying `updated_at`.
          return _result;
        } finally {
          // The cursor is closed before the query object goes back to the pool. This runs even
          // when mapping throws, so neither the cursor nor the pooled query leaks on failure.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns every non-deleted row whose room_structure_key equals the argument, as a list that may
   * be empty.
   */
  @Override
  public Object getChatsByRoomStructureKey(final String channelId, final Continuation $completion) {
    // In SQLite `==` means the same as `=`. Rows with `deleted_at` set are filtered out here,
    // unlike getChatByLocalId and getChatByServerId.
    final String _sql = "SELECT * FROM channel WHERE room_structure_key == ? AND deleted_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and `room_structure_key == NULL` is never true, so a null key
    // always yields an empty list rather than the rows whose key is NULL.
    if (channelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The signal and the executor work as in getPagedChats, but the query has no ORDER BY, so the
    // order of the returned list is whatever SQLite produces.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChatDbChannel>>() {
      @Override
      public List<ChatDbChannel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          // Every matching row is kept here, whereas observeChatByRoomStructureKey, with the same
          // WHERE clause, emits only the first.
          final List<ChatDbChannel> _result = new ArrayList<ChatDbChannel>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatDbChannel _item;
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            // The same three-argument construction and the same setter sequence as every other
            // read, so all read methods return identically filled entities.
            _item = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _item.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _item.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _item.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _item.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _item.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _item.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _item.setLastPinnedTime(_tmpLastPinnedTime);
            _result.add(_item);
          }
          // An empty list means no live row carries this key; it does not tell whether a deleted
          // row with that key exists.
          return _result;
        } finally {
          // The query object is one-shot here, so it is released as soon as the single result is
          // built.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns the first row whose local_id matches, or null if none matches. Rows with deleted_at set
   * are included.
   */
  @Override
  public Object getChatByLocalId(final String userId, final Continuation $completion) {
    // Unlike observeChatByLocalId, there is no `deleted_at` filter, so a row whose `deleted_at` is
    // set is still returned. A null argument binds NULL, which matches nothing, and the method
    // returns null.
    final String _sql = "SELECT * FROM channel WHERE local_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The Callable's type is a single ChatDbChannel rather than a list, and the coroutine resumes
    // with that entity or with null.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatDbChannel>() {
      @Override
      public ChatDbChannel call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          final ChatDbChannel _result;
          // moveToFirst returns false on an empty result, which leads to the null result below.
          // With several matches, only the first row is mapped; without an ORDER BY, which row
          // comes first is not fixed.
          if (_cursor.moveToFirst()) {
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            _result = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _result.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _result.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _result.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _result.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _result.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _result.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _result.setLastPinnedTime(_tmpLastPinnedTime);
          } else {
            // No matching row resolves the suspended call to null rather than throwing, so callers
            // must handle null.
            _result = null;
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
    return Collections.emptyList();
  }

  /**
   * Returns every row whose `server_id` is NULL, as a one-time list. Unlike observeAllChats there
   * is no `deleted_at` filter, so rows with `deleted_at` set are included.
   */
  @Override
  public Object getAllChats(final Continuation $completion) {
    final String _sql = "SELECT * FROM channel WHERE server_id IS NULL";
    // The placeholder count is 0 because the query binds no arguments, yet the object still comes
    // from the pool and is released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChatDbChannel>>() {
      @Override
      public List<ChatDbChannel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          // The list is a snapshot: rows written after this query runs are not reflected, whereas
          // observeAllChats re-emits on every change.
          final List<ChatDbChannel> _result = new ArrayList<ChatDbChannel>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatDbChannel _item;
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            _item = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _item.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _item.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _item.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _item.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _item.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _item.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _item.setLastPinnedTime(_tmpLastPinnedTime);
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

  /**
   * Emits the first non-deleted row whose `local_id` matches, or null, and emits again after every
   * change to the `channel` table. The result can therefore switch to null when that row gets
   * `deleted_at` set, even though getChatByLocalId would still return the row.
   */
  @Override
  public Flow observeChatByLocalId(final String userId) {
    final String _sql = "SELECT * FROM channel WHERE local_id == ? AND deleted_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The argument is bound once, when the Flow is created; every later emission reruns the query
    // with this same value.
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // The array names the tables to watch: any write to `channel`, including writes made through
    // this DAO's adapters, invalidates the query and makes each active collector run the Callable
    // again. No cancellation signal is passed here, unlike the suspend reads.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"channel"}, new Callable<ChatDbChannel>() {
      @Override
      public ChatDbChannel call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          final ChatDbChannel _result;
          // On each run only the first matching row is mapped; if several rows share the
          // `local_id`, which one is emitted is not fixed without an ORDER BY.
          if (_cursor.moveToFirst()) {
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            _result = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _result.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _result.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _result.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _result.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _result.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _result.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _result.setLastPinnedTime(_tmpLastPinnedTime);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the query object must survive because every later
          // emission reuses it.
          _cursor.close();
        }
      }

      // The pooled query is returned only when the Callable object is finalized by the garbage
      // collector, that is, after nothing holds the Flow any more. Releasing it in call would
      // break the next emission, which rebinds nothing and reuses this statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Watches one row by `room_structure_key`, skipping rows with `deleted_at` set, and emits the
   * first match or null on each change to the table. getChatsByRoomStructureKey runs the same
   * WHERE clause once and returns all matches as a list.
   */
  @Override
  public Flow observeChatByRoomStructureKey(final String channelId) {
    final String _sql = "SELECT * FROM channel WHERE room_structure_key == ? AND deleted_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL and never matches, so the Flow then emits null on every run.
    if (channelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelId);
    }
    return CoroutinesRoom.createFlow(__db, false, new String[] {"channel"}, new Callable<ChatDbChannel>() {
      @Override
      public ChatDbChannel call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          final ChatDbChannel _result;
          // Because the Flow emits a single entity, other rows sharing this key are silently left
          // out of each emission.
          if (_cursor.moveToFirst()) {
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            _result = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _result.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _result.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _result.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _result.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _result.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _result.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _result.setLastPinnedTime(_tmpLastPinnedTime);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The statement stays open for the next run; it is released in finalize below.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits, on each change to `channel`, the list of rows that have both a `server_id` and a
   * `deleted_at` value. This is the opposite selection from observeAllChats, which wants both
   * columns NULL, so a given row appears in at most one of the two Flows at a time.
   */
  @Override
  public Flow observeDeletedChats() {
    // Both IS NOT NULL tests must pass. A row with `deleted_at` set but no `server_id` is excluded
    // here, and observeAllChats also excludes it, so neither Flow shows it.
    final String _sql = "SELECT * FROM channel WHERE server_id IS NOT NULL AND deleted_at IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"channel"}, new Callable<List<ChatDbChannel>>() {
      @Override
      public List<ChatDbChannel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          // An empty list is emitted, not null, when no row qualifies, so collectors always
          // receive a list.
          final List<ChatDbChannel> _result = new ArrayList<ChatDbChannel>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatDbChannel _item;
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            _item = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _item.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _item.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _item.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _item.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _item.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _item.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _item.setLastPinnedTime(_tmpLastPinnedTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As in the other Flows, the cursor closes per run while the pooled statement lives
          // until finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Looks up one row by `server_id`, with no `deleted_at` filter, so a row with `deleted_at` set
   * is still returned. The coroutine resumes with that row or with null.
   */
  @Override
  public Object getChatByServerId(final String chatId, final Continuation $completion) {
    final String _sql = "SELECT * FROM channel WHERE server_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null chatId binds NULL, and `server_id == NULL` is never true, so this method cannot find
    // the rows that getAllChats returns; it always resolves to null for them.
    if (chatId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChatDbChannel>() {
      @Override
      public ChatDbChannel call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          final ChatDbChannel _result;
          // Only the first match is mapped; if several rows share a `server_id`, which one comes
          // back is not fixed without an ORDER BY.
          if (_cursor.moveToFirst()) {
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            _result = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _result.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _result.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _result.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _result.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _result.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _result.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _result.setLastPinnedTime(_tmpLastPinnedTime);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Emits the list of rows that have neither a `server_id` nor a `deleted_at` value, and emits
   * again after every change to `channel`. It narrows getAllChats by also dropping rows with
   * `deleted_at` set.
   */
  @Override
  public Flow observeAllChats() {
    // The two IS NULL tests make this the mirror of observeDeletedChats; any write that sets
    // `server_id` or `deleted_at` on a row removes it from the next emission here.
    final String _sql = "SELECT * FROM channel WHERE server_id IS NULL AND deleted_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"channel"}, new Callable<List<ChatDbChannel>>() {
      @Override
      public List<ChatDbChannel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDatabaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "database_id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfRoomStructureKey = CursorUtil.getColumnIndexOrThrow(_cursor, "room_structure_key");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomAlias");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfLastReadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfLastPinnedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
          // Each emission builds a fresh list and fresh entities, so changing an emitted entity
          // does not affect the database or later emissions.
          final List<ChatDbChannel> _result = new ArrayList<ChatDbChannel>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatDbChannel _item;
            final String _tmpRoomStructureKey;
            if (_cursor.isNull(_cursorIndexOfRoomStructureKey)) {
              _tmpRoomStructureKey = null;
            } else {
              _tmpRoomStructureKey = _cursor.getString(_cursorIndexOfRoomStructureKey);
            }
            final Boolean _tmpGroup;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfGroup)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfGroup);
            }
            _tmpGroup = _tmp == null ? null : (_tmp != 0);
            final String _tmpChannelName;
            if (_cursor.isNull(_cursorIndexOfChannelName)) {
              _tmpChannelName = null;
            } else {
              _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            }
            _item = new ChatDbChannel(_tmpRoomStructureKey,_tmpGroup,_tmpChannelName);
            final Long _tmpLastSyncTime;
            if (_cursor.isNull(_cursorIndexOfDatabaseId)) {
              _tmpLastSyncTime = null;
            } else {
              _tmpLastSyncTime = _cursor.getLong(_cursorIndexOfDatabaseId);
            }
            _item.setLastSyncTime(_tmpLastSyncTime);
            final String _tmpLocalId;
            if (_cursor.isNull(_cursorIndexOfLocalId)) {
              _tmpLocalId = null;
            } else {
              _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            }
            _item.setLocalId(_tmpLocalId);
            final String _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            _item.setServerId(_tmpServerId);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _item.setDisplayName(_tmpDisplayName);
            final Long _tmpLastMessageTime;
            if (_cursor.isNull(_cursorIndexOfLastMessageTime)) {
              _tmpLastMessageTime = null;
            } else {
              _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            }
            _item.setLastMessageTime(_tmpLastMessageTime);
            final Long _tmpLastReadTime;
            if (_cursor.isNull(_cursorIndexOfLastReadTime)) {
              _tmpLastReadTime = null;
            } else {
              _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            }
            _item.setLastReadTime(_tmpLastReadTime);
            final Long _tmpLastPinnedTime;
            if (_cursor.isNull(_cursorIndexOfLastPinnedTime)) {
              _tmpLastPinnedTime = null;
            } else {
              _tmpLastPinnedTime = _cursor.getLong(_cursorIndexOfLastPinnedTime);
            }
            _item.setLastPinnedTime(_tmpLastPinnedTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays open across runs.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only here, for the same reason as in observeChatByLocalId: every emission reuses
        // this one statement.
        _statement.release();
      }
    });
  }
}
