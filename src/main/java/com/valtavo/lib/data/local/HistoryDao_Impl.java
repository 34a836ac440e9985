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

import com.google.firebase.firestore.pipeline.evaluation.d;
import com.valtavo.lib.data.pojo.HistoryItem;

import io.reactivex.internal.operators.single.SingleCreate;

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
    public final SingleCreate loadHistory() {
        final d queryAdapter = new d(2);
        return RxRoom.a(database, queryAdapter);
    }

    @Override
    public final void insertHistory(@NonNull final List<HistoryItem> objectList) {
        // The callback receives this DAO along with the list, so the public database and
        // insertAdapter fields are within its reach.
        final com.github.shadowsocks.database.b execFun = new com.github.shadowsocks.database.b(4, this, objectList);
        DBUtil.c(database, false, true, execFun);
    }
}
