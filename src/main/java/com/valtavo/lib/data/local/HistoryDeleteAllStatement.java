/*
 * Gives Room a shared, reusable statement that deletes every row of the history table.
 */
package com.valtavo.lib.data.local;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class HistoryDeleteAllStatement extends SharedSQLiteStatement {
    public HistoryDeleteAllStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    @NonNull
    public String createQuery() {
        // With no WHERE clause or arguments, running it empties the whole table.
        return "DELETE FROM history";
    }
}
