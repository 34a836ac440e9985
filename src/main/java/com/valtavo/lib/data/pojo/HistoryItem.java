/*
 * One row of the connection history: when (epoch ms, the primary key) and which server, the
 * server being stored as JSON text through ServerConverter.
 */
package com.valtavo.lib.data.pojo;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "history")
public class HistoryItem {
    @PrimaryKey
    @NonNull
    private Long time;
    private Server server;

    public HistoryItem() {
    }

    public HistoryItem(long time, Server server) {
        this.time = time;
        this.server = server;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }
}
