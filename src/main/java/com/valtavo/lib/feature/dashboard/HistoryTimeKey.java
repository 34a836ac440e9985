package com.valtavo.lib.feature.dashboard;

import com.valtavo.lib.data.pojo.HistoryItem;

import java.util.function.ToLongFunction;

/** Sort key of a history entry: the time it was written (DashboardConsumer kind 15). */
public final class HistoryTimeKey implements ToLongFunction<HistoryItem> {
    @Override
    public long applyAsLong(HistoryItem item) {
        return item.getTime();
    }
}
