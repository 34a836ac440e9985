/*
 * Room type converter for Signal: stored capitalised ("High", as the servers reset SQL writes it);
 * null or an unknown text reads back as null.
 */
package com.valtavo.lib.data.local.converter;

import androidx.room.TypeConverter;

import com.valtavo.lib.data.pojo.Signal;

import java.util.Locale;

public class SignalConverter {

    @TypeConverter
    public static String fromObject(Signal signal) {
        if (signal == null) {
            return null;
        }
        String name = signal.name();
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
    }

    @TypeConverter
    public static Signal fromString(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Signal.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
