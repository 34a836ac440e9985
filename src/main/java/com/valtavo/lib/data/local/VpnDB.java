/*
 * Declares the Room database for Server and HistoryItem rows at schema version 22, with
 * ServerConverter registered as its type converter. It also exposes the two hand-written
 * migrations that bring older files up to that version.
 */
package com.valtavo.lib.data.local;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valtavo.lib.data.local.converter.ServerConverter;
import com.valtavo.lib.data.pojo.HistoryItem;
import com.valtavo.lib.data.pojo.Server;

@Database(entities = {Server.class, HistoryItem.class},
    version = 22,
    autoMigrations = {})
@TypeConverters({ServerConverter.class})
public abstract class VpnDB extends RoomDatabase {
    public abstract VpnDao getVpnDao();

    public abstract HistoryDao getHistoryDao();

    // Both ALTERs run before the DELETE, so the servers table ends up with the new columns and no
    // rows; history is left as it was.
    public static final Migration MIGRATION_20_21 = (new Migration(20, 21) {
        @Override
        public final void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE servers ADD COLUMN types TEXT");
            database.execSQL("ALTER TABLE servers ADD COLUMN position_wg INTEGER NOT NULL DEFAULT 0");
            database.execSQL("DELETE FROM servers");
        }
    });

    public static final Migration MIGRATION_21_22 = (new Migration(21, 22) {
        @Override
        public final void migrate(@NonNull SupportSQLiteDatabase database) {
            // DEFAULT 0 lets SQLite add a NOT NULL column to a table that already has rows; the
            // column must read INTEGER NOT NULL for the check in VpnDbOpenDelegate to pass.
            database.execSQL("ALTER TABLE servers ADD COLUMN dynamic INTEGER NOT NULL DEFAULT 0");
        }
    });

}
