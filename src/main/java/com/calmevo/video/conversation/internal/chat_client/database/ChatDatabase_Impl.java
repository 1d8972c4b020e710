/*
 * Defines the chat database on Room's runtime. It creates six tables: channel, message,
 * channels_users_join, user, user_consumption_index and synch_data. It turns on foreign keys each
 * time a connection opens, checks the live schema against the expected one, and hands out one
 * lazily built DAO per interface. Room calls createOpenHelper to get the SQLite helper, and that
 * helper's delegate handles table creation, destructive drops, the open steps and schema
 * validation. createInvalidationTracker registers the same six tables for change notification. The
 * DAO getters lock on this instance and cache their results in volatile fields, and clearAllTables
 * empties every table in one transaction and must run off the main thread.
 */
package com.calmevo.video.conversation.internal.chat_client.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.calmevo.video.conversation.internal.chat_client.database.dao.ChannelDaoImpl;
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChannelUserJoinDao;
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChannelUserJoinDaoImpl;
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao;
import com.calmevo.video.conversation.internal.chat_client.database.dao.MessageDao;
import com.calmevo.video.conversation.internal.chat_client.database.dao.MessageDaoImpl;
import com.calmevo.video.conversation.internal.chat_client.database.dao.ReactionDao;
import com.calmevo.video.conversation.internal.chat_client.database.dao.SynchDataDao;
import com.calmevo.video.conversation.internal.chat_client.database.dao.SynchDataDaoImpl;
import com.calmevo.video.conversation.internal.chat_client.database.dao.UserConsumptionIndexDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database: the abstract DAO getters of ChatDatabase are implemented here by caching one
 * DAO implementation each, built on first use against this instance.
 */
public final class ChatDatabase_Impl extends ChatDatabase {
  /**
   * Each of these five fields starts null and is set once by its getter under the lock on this;
   * volatile makes a DAO published by one thread fully visible to threads that take the unlocked
   * fast path.
   */
  private volatile ChatDao channelDao;

  private volatile MessageDao messageDao;

  private volatile ChannelUserJoinDao userDao;

  private volatile ReactionDao consumptionIndexDao;

  private volatile SynchDataDao synchDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate is built for schema version 25. The two strings passed after it are the
    // identity hash and the legacy hash that RoomOpenHelper checks against room_master_table on
    // open, to catch a schema that changed without a version bump.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(25) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing a database_id after its row is deleted, so a
        // stale channel_database_id held elsewhere cannot silently point at a newer channel.
        db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`database_id` INTEGER PRIMARY KEY AUTOINCREMENT, `local_id` TEXT, `room_structure_key` TEXT NOT NULL, `server_id` TEXT, `group` INTEGER, `name` TEXT, `roomAlias` TEXT, `created_at` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER)");
        // Every message must name a channel; ON DELETE CASCADE removes a channel's messages with
        // it, but SQLite only enforces this on connections where foreign keys are on, which onOpen
        // ensures.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `local_id` TEXT, `server_id` TEXT, `type` TEXT NOT NULL, `body` TEXT NOT NULL, `has_media` INTEGER NOT NULL, `created_at` INTEGER, `updated_at` INTEGER, `deleted_at` INTEGER, `author` TEXT NOT NULL, `attributes` TEXT NOT NULL, `channel_database_id` INTEGER NOT NULL, `insertion_timestamp` INTEGER, FOREIGN KEY(`channel_database_id`) REFERENCES `channel`(`database_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexing the foreign key column lets cascaded deletes and per-channel lookups find
        // messages without scanning the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_channel_database_id` ON `message` (`channel_database_id`)");
        // The composite primary key allows a user at most once per channel, and rows cascade away
        // when either the user or the channel is deleted; SQLite accepts the reference to user
        // before that table exists because parents are only resolved when a constraint is checked.
        db.execSQL("CREATE TABLE IF NOT EXISTS `channels_users_join` (`user_id` TEXT NOT NULL, `channel_database_id` INTEGER NOT NULL, `last_login` INTEGER, PRIMARY KEY(`user_id`, `channel_database_id`), FOREIGN KEY(`user_id`) REFERENCES `user`(`user_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`channel_database_id`) REFERENCES `channel`(`database_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_users_join_user_id` ON `channels_users_join` (`user_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_users_join_channel_database_id` ON `channels_users_join` (`channel_database_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`user_id` TEXT NOT NULL, PRIMARY KEY(`user_id`))");
        // One consumption row per (channel, user) pair; it cascades with its channel, but user_id
        // has no foreign key, so the user need not exist in the user table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_consumption_index` (`channel_database_id` INTEGER NOT NULL, `channel_server_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `message_sid` TEXT NOT NULL, `is_local` INTEGER NOT NULL, PRIMARY KEY(`channel_database_id`, `user_id`), FOREIGN KEY(`channel_database_id`) REFERENCES `channel`(`database_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // user_id is the primary key, so each user holds exactly one anchor row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `synch_data` (`user_id` TEXT NOT NULL, `anchor` TEXT NOT NULL, PRIMARY KEY(`user_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id makes INSERT OR REPLACE overwrite a single row, so the table always holds
        // just the current identity string, the same one given to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ebeba4133be30f93c010a89f68c61964')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Runs when Room falls back to a destructive migration; all rows in all six tables are
        // lost before the callbacks below are told.
        db.execSQL("DROP TABLE IF EXISTS `channel`");
        db.execSQL("DROP TABLE IF EXISTS `message`");
        db.execSQL("DROP TABLE IF EXISTS `channels_users_join`");
        db.execSQL("DROP TABLE IF EXISTS `user`");
        db.execSQL("DROP TABLE IF EXISTS `user_consumption_index`");
        db.execSQL("DROP TABLE IF EXISTS `synch_data`");
        // The callback list is null-checked here and in the other hooks because the builder may
        // have registered none.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // Fires only when the database file is first created, after the tables exist, letting
        // callbacks seed data.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stored first so the invalidation tracker and the open callbacks below already see a
        // usable database.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Runs before any migration and removes the triggers Room keeps for FTS content tables, so
        // they do not fire while tables are being altered.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Builds the expected shape of each table in turn and compares it with what TableInfo.read
        // finds on disk; the first mismatch stops the check and reports both shapes.
        final HashMap<String, TableInfo.Column> _columnsChannel = new HashMap<String, TableInfo.Column>(10);
        // Column arguments are name, declared type, not-null flag, position in the primary key (0
        // means not a key column) and default value; database_id is position 1, the only key
        // column.
        _columnsChannel.put("database_id", new TableInfo.Column("database_id", "INTEGER", false, 1, null, 1));
        _columnsChannel.put("local_id", new TableInfo.Column("local_id", "TEXT", false, 0, null, 1));
        _columnsChannel.put("room_structure_key", new TableInfo.Column("room_structure_key", "TEXT", true, 0, null, 1));
        _columnsChannel.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, 1));
        _columnsChannel.put("group", new TableInfo.Column("group", "INTEGER", false, 0, null, 1));
        _columnsChannel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsChannel.put("roomAlias", new TableInfo.Column("roomAlias", "TEXT", false, 0, null, 1));
        _columnsChannel.put("created_at", new TableInfo.Column("created_at", "INTEGER", false, 0, null, 1));
        _columnsChannel.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", false, 0, null, 1));
        _columnsChannel.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannel = new TableInfo("channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
        final TableInfo _existingChannel = TableInfo.read(db, "channel");
        // A failed result makes Room refuse the database with this message, naming the table and
        // entity class and printing expected against found.
        if (!_infoChannel.equals(_existingChannel)) {
          return new RoomOpenHelper.ValidationResult(false, "channel(com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannel).\n"
                  + " Expected:\n" + _infoChannel + "\n"
                  + " Found:\n" + _existingChannel);
        }
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(13);
        _columnsMessage.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsMessage.put("local_id", new TableInfo.Column("local_id", "TEXT", false, 0, null, 1));
        _columnsMessage.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, 1));
        _columnsMessage.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsMessage.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, 1));
        _columnsMessage.put("has_media", new TableInfo.Column("has_media", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("created_at", new TableInfo.Column("created_at", "INTEGER", false, 0, null, 1));
        _columnsMessage.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", false, 0, null, 1));
        _columnsMessage.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", false, 0, null, 1));
        _columnsMessage.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, 1));
        _columnsMessage.put("attributes", new TableInfo.Column("attributes", "TEXT", true, 0, null, 1));
        _columnsMessage.put("channel_database_id", new TableInfo.Column("channel_database_id", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("insertion_timestamp", new TableInfo.Column("insertion_timestamp", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(1);
        // Foreign key arguments are parent table, on-delete action, on-update action, child
        // columns and parent columns, so this mirrors ON DELETE CASCADE ON UPDATE NO ACTION in the
        // CREATE statement.
        _foreignKeysMessage.add(new TableInfo.ForeignKey("channel", "CASCADE", "NO ACTION", Arrays.asList("channel_database_id"), Arrays.asList("database_id")));
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(1);
        // Non-unique ascending index on channel_database_id, matching
        // index_message_channel_database_id as created.
        _indicesMessage.add(new TableInfo.Index("index_message_channel_database_id", false, Arrays.asList("channel_database_id"), Arrays.asList("ASC")));
        final TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(db, "message");
        if (!_infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "message(com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseMessage).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsChannelsUsersJoin = new HashMap<String, TableInfo.Column>(3);
        // Key positions 1 for user_id and 2 for channel_database_id follow PRIMARY KEY(user_id,
        // channel_database_id); swapping them would fail validation even though the columns are
        // the same.
        _columnsChannelsUsersJoin.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        _columnsChannelsUsersJoin.put("channel_database_id", new TableInfo.Column("channel_database_id", "INTEGER", true, 2, null, 1));
        _columnsChannelsUsersJoin.put("last_login", new TableInfo.Column("last_login", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannelsUsersJoin = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysChannelsUsersJoin.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("user_id")));
        _foreignKeysChannelsUsersJoin.add(new TableInfo.ForeignKey("channel", "CASCADE", "NO ACTION", Arrays.asList("channel_database_id"), Arrays.asList("database_id")));
        final HashSet<TableInfo.Index> _indicesChannelsUsersJoin = new HashSet<TableInfo.Index>(2);
        _indicesChannelsUsersJoin.add(new TableInfo.Index("index_channels_users_join_user_id", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        _indicesChannelsUsersJoin.add(new TableInfo.Index("index_channels_users_join_channel_database_id", false, Arrays.asList("channel_database_id"), Arrays.asList("ASC")));
        final TableInfo _infoChannelsUsersJoin = new TableInfo("channels_users_join", _columnsChannelsUsersJoin, _foreignKeysChannelsUsersJoin, _indicesChannelsUsersJoin);
        final TableInfo _existingChannelsUsersJoin = TableInfo.read(db, "channels_users_join");
        if (!_infoChannelsUsersJoin.equals(_existingChannelsUsersJoin)) {
          return new RoomOpenHelper.ValidationResult(false, "channels_users_join(com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelAndUser).\n"
                  + " Expected:\n" + _infoChannelsUsersJoin + "\n"
                  + " Found:\n" + _existingChannelsUsersJoin);
        }
        // The user table is a single text key column with no foreign keys or indices of its own.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(1);
        _columnsUser.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(db, "user");
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUser).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        final HashMap<String, TableInfo.Column> _columnsUserConsumptionIndex = new HashMap<String, TableInfo.Column>(6);
        // Here channel_database_id is key position 1 and user_id position 2, the reverse of the
        // join table, matching this table's PRIMARY KEY(channel_database_id, user_id).
        _columnsUserConsumptionIndex.put("channel_database_id", new TableInfo.Column("channel_database_id", "INTEGER", true, 1, null, 1));
        _columnsUserConsumptionIndex.put("channel_server_id", new TableInfo.Column("channel_server_id", "TEXT", true, 0, null, 1));
        _columnsUserConsumptionIndex.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, 1));
        _columnsUserConsumptionIndex.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsUserConsumptionIndex.put("message_sid", new TableInfo.Column("message_sid", "TEXT", true, 0, null, 1));
        _columnsUserConsumptionIndex.put("is_local", new TableInfo.Column("is_local", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserConsumptionIndex = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysUserConsumptionIndex.add(new TableInfo.ForeignKey("channel", "CASCADE", "NO ACTION", Arrays.asList("channel_database_id"), Arrays.asList("database_id")));
        final HashSet<TableInfo.Index> _indicesUserConsumptionIndex = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserConsumptionIndex = new TableInfo("user_consumption_index", _columnsUserConsumptionIndex, _foreignKeysUserConsumptionIndex, _indicesUserConsumptionIndex);
        final TableInfo _existingUserConsumptionIndex = TableInfo.read(db, "user_consumption_index");
        if (!_infoUserConsumptionIndex.equals(_existingUserConsumptionIndex)) {
          return new RoomOpenHelper.ValidationResult(false, "user_consumption_index(com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex).\n"
                  + " Expected:\n" + _infoUserConsumptionIndex + "\n"
                  + " Found:\n" + _existingUserConsumptionIndex);
        }
        // synch_data expects exactly two non-null text columns, with user_id as the only key
        // column.
        final HashMap<String, TableInfo.Column> _columnsSynchData = new HashMap<String, TableInfo.Column>(2);
        _columnsSynchData.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        _columnsSynchData.put("anchor", new TableInfo.Column("anchor", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSynchData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSynchData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSynchData = new TableInfo("synch_data", _columnsSynchData, _foreignKeysSynchData, _indicesSynchData);
        final TableInfo _existingSynchData = TableInfo.read(db, "synch_data");
        if (!_infoSynchData.equals(_existingSynchData)) {
          return new RoomOpenHelper.ValidationResult(false, "synch_data(com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseSynchData).\n"
                  + " Expected:\n" + _infoSynchData + "\n"
                  + " Found:\n" + _existingSynchData);
        }
        // Reached only when all six tables matched; the database is accepted.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ebeba4133be30f93c010a89f68c61964", "c643fcac5520150764afa93c76568cd7");
    // The helper configuration takes the database's context and name, and uses the RoomOpenHelper
    // as its callback, so create, upgrade and open events flow into the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder configuration, so the SQLite backend can be swapped
    // without changing this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views exist here, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to any of these six tables mark them invalidated, and queries observing them are then
    // refreshed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "channel","message","channels_users_join","user","user_consumption_index","synch_data");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the deletes, checkpoint and VACUUM below block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign key checks wait until commit, when every table is empty, so the order of the
      // deletes below cannot raise a violation part way through.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // With foreign keys on, deleting channels cascades into message, channels_users_join and
      // user_consumption_index, so those later deletes may find nothing left.
      _db.execSQL("DELETE FROM `channel`");
      _db.execSQL("DELETE FROM `message`");
      _db.execSQL("DELETE FROM `channels_users_join`");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `user_consumption_index`");
      _db.execSQL("DELETE FROM `synch_data`");
      // If any delete throws, this is skipped and endTransaction rolls every table back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Flush the WAL and reclaim space unless still inside an outer transaction
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation declares, so Room can
    // check that every converter a DAO needs was supplied through the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChatDao.class, ChannelDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChannelUserJoinDao.class, ChannelUserJoinDaoImpl.getRequiredConverters());
    // ReactionDao is served by UserConsumptionIndexDaoImpl, the same class getAnchorDao builds.
    _typeConvertersMap.put(ReactionDao.class, UserConsumptionIndexDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SynchDataDao.class, SynchDataDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, so no AutoMigrationSpec instances have to be supplied to the builder.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared; version changes rely on whatever the builder provides.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  /**
   * Double-checked locking: the unlocked read returns the cached DAO cheaply, and the second check
   * under the lock makes sure only one ChannelDaoImpl is ever built even when threads race.
   */
  @Override
  public ChatDao getUserDao() {
    if (channelDao != null) {
      return channelDao;
    } else {
      synchronized(this) {
        if(channelDao == null) {
          channelDao = new ChannelDaoImpl(this);
        }
        return channelDao;
      }
    }
  }

  /**
   * Same locking pattern; the first call builds a MessageDaoImpl, and every later call returns
   * that instance.
   */
  @Override
  public MessageDao getChannelUserDao() {
    if (messageDao != null) {
      return messageDao;
    } else {
      synchronized(this) {
        if(messageDao == null) {
          messageDao = new MessageDaoImpl(this);
        }
        return messageDao;
      }
    }
  }

  /**
   * Same locking pattern; builds and caches one SynchDataDaoImpl in synchDataDao.
   */
  @Override
  public SynchDataDao getConsumptionDao() {
    if (synchDataDao != null) {
      return synchDataDao;
    } else {
      synchronized(this) {
        if(synchDataDao == null) {
          synchDataDao = new SynchDataDaoImpl(this);
        }
        return synchDataDao;
      }
    }
  }

  /**
   * Same locking pattern; the ReactionDao returned is a UserConsumptionIndexDaoImpl cached in
   * consumptionIndexDao.
   */
  @Override
  public ReactionDao getAnchorDao() {
    if (consumptionIndexDao != null) {
      return consumptionIndexDao;
    } else {
      synchronized(this) {
        if(consumptionIndexDao == null) {
          consumptionIndexDao = new UserConsumptionIndexDaoImpl(this);
        }
        return consumptionIndexDao;
      }
    }
  }

  /**
   * Same locking pattern; builds and caches one ChannelUserJoinDaoImpl in userDao.
   */
  @Override
  public ChannelUserJoinDao getChannelDao() {
    if (userDao != null) {
      return userDao;
    } else {
      synchronized(this) {
        if(userDao == null) {
          userDao = new ChannelUserJoinDaoImpl(this);
        }
        return userDao;
      }
    }
  }
}
