/*
 * Runs one parameterised UPDATE on the servers table through a given connection, mirroring the
 * position_ss, position, dynamic and position_wg updates declared in VpnDao. kind fixes the column
 * at construction. The value and ip are bound when invoke runs, and the statement is always closed
 * afterwards.
 */
package com.valtavo.lib.data.local;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;

// Sets one integer column of the server row with the given ip; kind selects the column.
public final class ServerColumnUpdate implements Function1 {
    /**
     * 0 picks position_ss, 1 picks position, 2 picks dynamic, and any other value picks
     * position_wg.
     */
    public final int kind;
    public final int value;
    public final String ip;

    /**
     * The argument order differs from the field order: new ServerColumnUpdate(5, ip, 7) stores
     * kind 7, which falls to the default branch and sets position_wg to 5.
     */
    public ServerColumnUpdate(int value, String ip, int kind) {
        this.kind = kind;
        this.value = value;
        this.ip = ip;
    }

    @Override
    public final Object invoke(Object connection) {
        switch (kind) {
            case 0: {
                SQLiteConnection db = (SQLiteConnection) connection;
                SQLiteStatement st = db.prepare("UPDATE servers SET position_ss=? WHERE ip = ?");
                try {
                    st.bindLong(1, value);
                    String ipArg = ip;
                    // A null ip binds NULL, and ip = NULL is never true in SQL, so no row changes.
                    if (ipArg == null) {
                        st.bindNull(2);
                    } else {
                        st.bindText(2, ipArg);
                    }
                    st.step();
                } finally {
                    // Closed in finally so the statement is released even when binding or
                    // execution throws.
                    st.close();
                }
                break;
            }
            case 1: {
                SQLiteConnection db = (SQLiteConnection) connection;
                SQLiteStatement st = db.prepare("UPDATE servers SET position=? WHERE ip = ?");
                try {
                    st.bindLong(1, value);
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
                break;
            }
            case 2: {
                SQLiteConnection db = (SQLiteConnection) connection;
                SQLiteStatement st = db.prepare("UPDATE servers SET dynamic = ? WHERE ip = ?");
                try {
                    st.bindLong(1, value);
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
                break;
            }
            // Covers every kind other than 0, 1 and 2, so an unexpected kind still updates
            // position_wg instead of failing.
            default: {
                SQLiteConnection db = (SQLiteConnection) connection;
                SQLiteStatement st = db.prepare("UPDATE servers SET position_wg = ? WHERE ip = ?");
                try {
                    st.bindLong(1, value);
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
                break;
            }
        }
        return null;
    }
}
