/*
 * Room DAO for the history table: loads every row at once and inserts lists of items, replacing
 * any row that has the same time.
 */
package com.valtavo.lib.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.valtavo.lib.data.pojo.HistoryItem;

import io.reactivex.Single;

import java.util.List;

@Dao
public interface HistoryDao {
    @Query("SELECT * FROM history")
    Single<List<HistoryItem>> loadHistory();

    @Insert(onConflict = 1)
    void insertHistory(List<HistoryItem> items);
}
