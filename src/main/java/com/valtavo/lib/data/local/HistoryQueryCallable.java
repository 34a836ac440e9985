package com.valtavo.lib.data.local;

import android.database.Cursor;

import androidx.annotation.Nullable;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.valtavo.lib.data.local.converter.ServerConverter;
import com.valtavo.lib.data.pojo.HistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the history query and maps each cursor row to a HistoryItem; invoked through RxRoom for
 * each subscription.
 */
class HistoryQueryCallable implements Callable<List<HistoryItem>> {
    public final RoomSQLiteQuery query;

    public final HistoryDao_Impl owner;

    public HistoryQueryCallable(HistoryDao_Impl owner, RoomSQLiteQuery query) {
        this.owner = owner;
        this.query = query;
    }

    /**
     * Releases the pooled query only when this callable is garbage collected, so the same query
     * can be run again on each subscription.
     */
    public void finalize() {
        query.release();
    }

    @Nullable
    public List<HistoryItem> call() {
        final Cursor _cursor = DBUtil.b(owner.database, query, false);
        try {
            // Column indexes are looked up by name once, before the loop, rather than per row.
            final int _cursorIndexOfTime = CursorUtil.b(_cursor, "time");
            final int _cursorIndexOfServer = CursorUtil.b(_cursor, "server");
            final List<HistoryItem> _result;
            // The list is sized from the row count up front, so it never has to grow while
            // reading.
            _result = new ArrayList<HistoryItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HistoryItem _item;
                _item = new HistoryItem();
                final Long _tmpTime;
                // Nulls are checked explicitly because getLong would turn NULL into 0.
                if (_cursor.isNull(_cursorIndexOfTime)) {
                    _tmpTime = null;
                } else {
                    _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                }
                _item.setTime(_tmpTime);
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfServer)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfServer);
                }
                _item.setServer(ServerConverter.fromString(_tmp));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed even if a converter throws partway through.
            _cursor.close();
        }
    }
}
