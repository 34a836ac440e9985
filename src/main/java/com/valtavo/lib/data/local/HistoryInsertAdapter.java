/*
 * Binds one HistoryItem to the history INSERT OR REPLACE statement: time goes to parameter 1, and
 * the server, turned into text by ServerConverter, goes to parameter 2.
 */
package com.valtavo.lib.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import com.valtavo.lib.data.local.converter.ServerConverter;
import com.valtavo.lib.data.pojo.HistoryItem;

class HistoryInsertAdapter extends EntityInsertAdapter {
    @Override
    public final void bind(@NonNull SQLiteStatement statement, Object entity) {
        HistoryItem value = (HistoryItem) entity;
        // A null time binds NULL, which the NOT NULL time column created in VpnDbOpenDelegate
        // refuses.
        if (value.getTime() == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, value.getTime());
        }
        String _tmp = ServerConverter.fromObject(value.getServer());
        if (_tmp == null) {
            statement.bindNull(2);
        } else {
            statement.bindText(2, _tmp);
        }
    }

    @NonNull
    @Override
    public final String createQuery() {
        // The placeholder order must match the binding indices in bind: time first, server second.
        return "INSERT OR REPLACE INTO `history` (`time`,`server`) VALUES (?,?)";
    }

    public HistoryInsertAdapter() {
    }
}
