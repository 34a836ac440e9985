/*
 * Creates, drops and checks the on-disk schema for VpnDB_Impl. createAllTables builds both tables
 * plus the master row that holds the identity hash, and dropAllTables drops the two tables.
 * onValidateSchema compares what SQLite reports for each table with the expected columns and
 * returns a failed result carrying both descriptions at the first mismatch. onOpen passes the
 * connection back to the owning database, and onPreMigrate hands it to
 * DBUtil.dropFtsSyncTriggers; onCreate and onPostMigrate do nothing.
 */
package com.valtavo.lib.data.local;

import androidx.annotation.NonNull;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.HashMap;
import java.util.HashSet;

class VpnDbOpenDelegate extends RoomOpenDelegate {

    /**
     * The owning database; only onOpen uses it.
     */
    public final VpnDB_Impl database;

    public VpnDbOpenDelegate(VpnDB_Impl database) {
        // 22 must equal the @Database version on VpnDB. The first string is the same identity hash
        // that createAllTables writes into room_master_table.
        super(22, "4e6ebf01fd51711faf8773e47d428c78", "40403c7275f0661474db56b9eed59adc");
        this.database = database;
    }

    @Override
    public final void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `servers` (`name` TEXT, `status` TEXT, `signal` TEXT, `flag_url` TEXT, `ip` TEXT NOT NULL, `map_url` TEXT, `ping` REAL NOT NULL, `country` TEXT, `type` INTEGER NOT NULL, `types` TEXT, `local` INTEGER NOT NULL, `position` INTEGER NOT NULL, `position_ss` INTEGER NOT NULL, `position_wg` INTEGER NOT NULL, `services` TEXT, `dynamic` INTEGER NOT NULL, PRIMARY KEY(`ip`))");
        // time is the primary key, so history items with equal times collapse into one row under
        // INSERT OR REPLACE.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `history` (`time` INTEGER NOT NULL, `server` TEXT, PRIMARY KEY(`time`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id combined with INSERT OR REPLACE keeps a single master row however often
        // this runs.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4e6ebf01fd51711faf8773e47d428c78')");
    }

    @Override
    public final void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops only the two entity tables; room_master_table stays in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `servers`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `history`");
    }

    @Override
    public final void onCreate(@NonNull final SQLiteConnection connection) {
    }

    @Override
    public final void onOpen(@NonNull final SQLiteConnection connection) {
        database.initInvalidationTracker(connection);
    }

    @Override
    public final void onPostMigrate(@NonNull final SQLiteConnection connection) {
    }

    @Override
    public final void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    @NonNull
    public final RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // Capacity 16 matches the sixteen columns in the servers CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsServers = new HashMap<>(16);
        _columnsServers.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsServers.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsServers.put("signal", new TableInfo.Column("signal", "TEXT", false, 0, null, 1));
        _columnsServers.put("flag_url", new TableInfo.Column("flag_url", "TEXT", false, 0, null, 1));
        // The primary-key position 1 appears only on ip, the primary key. The boolean follows NOT
        // NULL in the CREATE statement, so ping (REAL NOT NULL) has true and name (plain TEXT) has
        // false. The last argument 1 is TableInfo.CREATED_FROM_ENTITY.
        _columnsServers.put("ip", new TableInfo.Column("ip", "TEXT", true, 1, null, 1));
        _columnsServers.put("map_url", new TableInfo.Column("map_url", "TEXT", false, 0, null, 1));
        _columnsServers.put("ping", new TableInfo.Column("ping", "REAL", true, 0, null, 1));
        _columnsServers.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, 1));
        _columnsServers.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsServers.put("types", new TableInfo.Column("types", "TEXT", false, 0, null, 1));
        _columnsServers.put("local", new TableInfo.Column("local", "INTEGER", true, 0, null, 1));
        _columnsServers.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
        _columnsServers.put("position_ss", new TableInfo.Column("position_ss", "INTEGER", true, 0, null, 1));
        _columnsServers.put("position_wg", new TableInfo.Column("position_wg", "INTEGER", true, 0, null, 1));
        _columnsServers.put("services", new TableInfo.Column("services", "TEXT", false, 0, null, 1));
        _columnsServers.put("dynamic", new TableInfo.Column("dynamic", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServers = new HashSet<>(0);
        final HashSet<TableInfo.Index> _indicesServers = new HashSet<>(0);
        final TableInfo _infoServers = new TableInfo("servers", _columnsServers, _foreignKeysServers, _indicesServers);
        final TableInfo _existingServers = TableInfo.read(connection, "servers");
        // servers is checked first and returns at once, so a history mismatch is reported only
        // after servers matches. The message names the table, its entity class and both schemas.
        if (!_infoServers.equals(_existingServers)) {
            return new RoomOpenDelegate.ValidationResult(false, "servers(com.valtavo.lib.data.pojo.Server).\n Expected:\n" + _infoServers + "\n Found:\n" + _existingServers);
        }
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<>(2);
        // As with ip, primary-key position 1 marks time as the primary key.
        _columnsHistory.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, 1));
        _columnsHistory.put("server", new TableInfo.Column("server", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<>(0);
        final HashSet<TableInfo.Index> _indicesHistory = new HashSet<>(0);
        final TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(connection, "history");
        if (!_infoHistory.equals(_existingHistory)) {
            return new RoomOpenDelegate.ValidationResult(false, "history(com.valtavo.lib.data.pojo.HistoryItem).\n Expected:\n" + _infoHistory + "\n Found:\n" + _existingHistory);
        }
        // Reached only when both tables match; the result carries no message.
        return new RoomOpenDelegate.ValidationResult(true, null);
    }
}
