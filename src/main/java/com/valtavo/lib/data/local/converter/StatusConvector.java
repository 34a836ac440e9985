/*
 * Room type converter for Status: stored as its name (FREE, PRO); null or an unknown text reads
 * back as null.
 */
package com.valtavo.lib.data.local.converter;

import androidx.room.TypeConverter;

import com.valtavo.lib.data.pojo.Status;

public class StatusConvector {

    @TypeConverter
    public static String fromObject(Status status) {
        return status == null ? null : status.name();
    }

    @TypeConverter
    public static Status fromString(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Status.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
