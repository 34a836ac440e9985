package com.valtavo.lib.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.valtavo.lib.data.local.converter.ServerConverter;
import com.valtavo.lib.data.pojo.HistoryItem;

class HistoryInsertionAdapter extends EntityInsertionAdapter<HistoryItem> {
    public HistoryInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    @NonNull
    public String c() {
        // Because of OR REPLACE, a row whose time matches an existing primary key overwrites it
        // instead of failing.
        return "INSERT OR REPLACE INTO `history` (`time`,`server`) VALUES (?,?)";
    }

    @Override
    public void e(@NonNull SupportSQLiteStatement stmt, HistoryItem value) {
        // A null time is bound as NULL, but the table declares time NOT NULL, so such a row is
        // rejected by SQLite.
        if (value.getTime() == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindLong(1, value.getTime());
        }

        // The server object is stored as a single TEXT value produced by ServerConverter.
        String _tmp = ServerConverter.fromObject(value.getServer());
        if (_tmp == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, _tmp);
        }
    }
}
