/*
 * Sets the ping column of the server row with the given ip when invoked with an SQLiteConnection.
 * The statement is closed whatever happens, and the method always returns null.
 */
package com.valtavo.lib.data.local;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;

public final class ServerPingUpdate implements Function1 {
    public final float ping;
    public final String ip;

    public ServerPingUpdate(String ip, float ping) {
        this.ping = ping;
        this.ip = ip;
    }

    @Override
    public final Object invoke(Object connection) {
        float pingArg = ping;
        SQLiteConnection db = (SQLiteConnection) connection;
        SQLiteStatement st = db.prepare("UPDATE servers SET ping=? WHERE ip = ?");
        try {
            // The float widens to double for the REAL ping column; a null ip binds NULL and
            // matches no row.
            st.bindDouble(1, pingArg);
            String ipArg = ip;
            if (ipArg == null) {
                st.bindNull(2);
            } else {
                st.bindText(2, ipArg);
            }
            st.step();
        } finally {
            st.close();
        }
        return null;
    }
}
