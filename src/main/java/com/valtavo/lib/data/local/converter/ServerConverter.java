/*
 * Room type converter for a Server kept in one TEXT column (the history table): the server as
 * Gson JSON, null as SQL NULL.
 */
package com.valtavo.lib.data.local.converter;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.valtavo.lib.data.pojo.Server;

public class ServerConverter {

    @TypeConverter
    public static String fromObject(Server server) {
        return server == null ? null : new Gson().toJson(server);
    }

    @TypeConverter
    public static Server fromString(String json) {
        return json == null ? null : new Gson().fromJson(json, Server.class);
    }
}
