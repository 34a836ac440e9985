/*
 * Implements HistoryDao over a VpnDB. Both methods hand the database to library helpers, and the
 * insert adapter is built once in the constructor.
 */
package com.valtavo.lib.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RxRoom;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.valtavo.lib.data.local.converter.ServerConverter;
import com.valtavo.lib.data.pojo.HistoryItem;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public final class HistoryDao_Impl implements HistoryDao {

    public final RoomDatabase database;
    public final EntityInsertAdapter<HistoryItem> insertAdapter;

    public HistoryDao_Impl(@NonNull final VpnDB database) {
        this.database = database;
        // Built once per DAO instance; VpnDB_Impl caches the DAO, so one adapter serves each
        // database.
        this.insertAdapter = new HistoryInsertAdapter();
    }

    @Override
    @NonNull
    public final Single<List<HistoryItem>> loadHistory() {
        // Runs the query on each subscription and maps every row to a HistoryItem (the Room 2.7
        // form of HistoryQueryCallable).
        return RxRoom.createSingle(database, true, false, connection -> {
            final SQLiteStatement statement = connection.prepare("SELECT * FROM history");
            try {
                final int timeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "time");
                final int serverIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "server");
                final List<HistoryItem> result = new ArrayList<>();
                while (statement.step()) {
                    final HistoryItem item = new HistoryItem();
                    // Nulls are checked explicitly because getLong would turn NULL into 0.
                    item.setTime(statement.isNull(timeIndex) ? null : statement.getLong(timeIndex));
                    item.setServer(ServerConverter.fromString(statement.isNull(serverIndex) ? null : statement.getText(serverIndex)));
                    result.add(item);
                }
                return result;
            } finally {
                statement.close();
            }
        });
    }

    @Override
    public final void insertHistory(@NonNull final List<HistoryItem> objectList) {
        // Writes the whole list in one transaction through the insert adapter.
        DBUtil.performBlocking(database, false, true, connection -> {
            insertAdapter.insert(connection, objectList);
            return null;
        });
    }
}
