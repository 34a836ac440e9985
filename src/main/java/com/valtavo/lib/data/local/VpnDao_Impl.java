/*
 * Stores, updates and reads VPN server rows in the SQLite table servers for the VpnDao interface,
 * on top of a Room database. The constructor builds one insertion adapter and a set of shared SQL
 * statements once. Each write method other than insertServers binds its arguments into one of
 * those statements, runs it between database.c() and a finally-guarded database.j(), and then
 * passes the statement back. Reads build a fresh query and map every column of each row onto a
 * Server through one fixed column list. Status and signal pass through StatusConvector and
 * SignalConverter on both the write and the read side.
 */
package com.valtavo.lib.data.local;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.valtavo.lib.data.local.converter.SignalConverter;
import com.valtavo.lib.data.local.converter.StatusConvector;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Signal;

import io.reactivex.internal.operators.flowable.FlowableFlatMapMaybe;
import io.reactivex.internal.operators.single.SingleCreate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every field is final and set only in the constructor, so each statement object is shared by
 * every call of the method that uses it.
 */
public final class VpnDao_Impl implements VpnDao {
    /**
     * The same VpnDB is used by all statements, the adapter and every query; the read callables
     * reach it through VpnDao_Impl.this.
     */
    public final RoomDatabase database;
    public final SharedSQLiteStatement deleteAllStatement;
    public final SharedSQLiteStatement deleteByIpStatement;
    public final EntityInsertionAdapter<Server> serverInsertionAdapter;
    /**
     * Used by deleteServer, which resets ping and signal on matching rows; its SQL removes no
     * rows.
     */
    public final SharedSQLiteStatement resetPingAndSignalStatement;
    /**
     * Used by updateLocal; placeholder 1 is the dynamic value and placeholder 2 the ip.
     */
    public final SharedSQLiteStatement updateDynamicStatement;
    /**
     * Used by updateStatus, which writes its first argument into the types column.
     */
    public final SharedSQLiteStatement updateTypesStatement;
    /**
     * Used by updatePositionSs and writes the position column.
     */
    public final SharedSQLiteStatement updatePositionStatement;
    /**
     * Used by updatePosition and writes the position_ss column.
     */
    public final SharedSQLiteStatement updatePositionSSStatement;
    /**
     * Used by updatePositionWg and writes the position_wg column.
     */
    public final SharedSQLiteStatement updatePositionWGStatement;
    public final SharedSQLiteStatement updateSignalStatement;
    public final SharedSQLiteStatement updatePingStatement;

    /**
     * Only SQL text is fixed here; arguments are bound per call inside the methods below.
     */
    public VpnDao_Impl(@NonNull VpnDB vpnDB) {
        this.database = vpnDB;
        // e() binds one Server to the sixteen placeholders of the SQL returned by c(). Each bind
        // index must match its column's place in that column list, so adding or moving a column
        // means changing both together.
        this.serverInsertionAdapter = new EntityInsertionAdapter<Server>(vpnDB) {
            @Override // androidx.room.EntityInsertionAdapter
            public void e(@NonNull SupportSQLiteStatement supportSQLiteStatement, Server server) {
                // Nullable text fields get bindNull instead of bindString; the same pattern
                // repeats for each String column below.
                if (server.getName() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, server.getName());
                }
                // Status and signal are stored as the strings their converters return. A null from
                // a converter is stored as SQL NULL, and the read paths turn the text back through
                // the matching fromString.
                String statusString = StatusConvector.fromObject(server.getStatus());
                if (statusString == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, statusString);
                }
                String signalString = SignalConverter.fromObject(server.getSignal());
                if (signalString == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, signalString);
                }
                if (server.getFlagUrl() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, server.getFlagUrl());
                }
                if (server.getIp() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, server.getIp());
                }
                if (server.getMapUrl() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, server.getMapUrl());
                }
                // ping is a float widened to double for the REAL bind, and the read paths narrow
                // it again with getFloat. A value such as 0.1f therefore comes back as the same
                // float.
                supportSQLiteStatement.bindDouble(7, server.getPing());
                if (server.getCountry() == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindString(8, server.getCountry());
                }
                // Integer fields are bound with bindLong and are never stored as NULL by this
                // adapter.
                supportSQLiteStatement.bindLong(9, server.getType());
                if (server.getTypes() == null) {
                    supportSQLiteStatement.bindNull(10);
                } else {
                    supportSQLiteStatement.bindString(10, server.getTypes());
                }
                supportSQLiteStatement.bindLong(11, server.getLocal());
                supportSQLiteStatement.bindLong(12, server.getPosition());
                supportSQLiteStatement.bindLong(13, server.getPositionSS());
                supportSQLiteStatement.bindLong(14, server.getPositionWG());
                if (server.getServices() == null) {
                    supportSQLiteStatement.bindNull(15);
                } else {
                    supportSQLiteStatement.bindString(15, server.getServices());
                }
                supportSQLiteStatement.bindLong(16, server.getDynamic());
            }

            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                // With OR REPLACE, a row that clashes with an existing row on a unique constraint
                // replaces it instead of failing. Inserting the same server twice therefore does
                // not raise a constraint error.
                return "INSERT OR REPLACE INTO `servers` (`name`,`status`,`signal`,`flag_url`,`ip`,`map_url`,`ping`,`country`,`type`,`types`,`local`,`position`,`position_ss`,`position_wg`,`services`,`dynamic`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deleteByIpStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "DELETE FROM servers WHERE ip = ?";
            }
        };

        // In this and the following update statements, placeholder 1 is the new value and
        // placeholder 2 the ip; every update method binds in that order.
        this.updateSignalStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "UPDATE servers SET signal=? WHERE ip = ?";
            }
        };
        this.updatePingStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "UPDATE servers SET ping=? WHERE ip = ?";
            }
        };
        this.resetPingAndSignalStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                // The argument is wrapped in % wildcards, so it matches any row whose types text
                // contains it anywhere. With 'ss', types 'openvpn,ss' matches, and so would any
                // longer word containing ss. The literal 'High' is written as is, not through
                // SignalConverter.
                return "UPDATE servers SET ping = 0, signal = 'High' WHERE types LIKE '%' || ? || '%'";
            }
        };
        // Created but not kept; no method uses this statement.
        new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "UPDATE servers SET type=? WHERE ip = ?";
            }
        };
        this.updateTypesStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "UPDATE servers SET types=? WHERE ip = ?";
            }
        };
        this.updatePositionStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "UPDATE servers SET position=? WHERE ip = ?";
            }
        };
        this.updatePositionSSStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "UPDATE servers SET position_ss=? WHERE ip = ?";
            }
        };
        this.updatePositionWGStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "UPDATE servers SET position_wg = ? WHERE ip = ?";
            }
        };
        this.updateDynamicStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "UPDATE servers SET dynamic = ? WHERE ip = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(vpnDB) {
            @Override // androidx.room.SharedSQLiteStatement
            @NonNull
            public String c() {
                return "DELETE FROM servers";
            }
        };
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void clearServers() {
        // Removes every row of servers. The statement obtained next is passed back to
        // deleteAllStatement in the outer finally, which runs whether or not the delete throws.
        // database.o() runs only when executeUpdateDelete returns normally, while database.j()
        // runs in every case.
        this.database.b();
        SupportSQLiteStatement statement = this.deleteAllStatement.a();
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.deleteAllStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void deleteByIp(String str) {
        this.database.b();
        SupportSQLiteStatement statement = this.deleteByIpStatement.a();
        // A null ip is bound as NULL. Since ip = NULL is never true in SQL, such a call deletes
        // nothing.
        if (str == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, str);
        }
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.deleteByIpStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void deleteServer(String str) {
        this.database.b();
        SupportSQLiteStatement statement = this.resetPingAndSignalStatement.a();
        statement.bindString(1, str);
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.resetPingAndSignalStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public Server getServer(String str) {
        Server server;
        RoomSQLiteQuery query = RoomSQLiteQuery.a(1, "SELECT * FROM servers WHERE ip = ? LIMIT 1");
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.b();
        Cursor cursor = DBUtil.b(this.database, query, false);
        try {
            // These indexes are computed once, before the cursor moves, and each setter below
            // reads through the index for its own column.
            int nameIndex = CursorUtil.b(cursor, "name");
            int statusIndex = CursorUtil.b(cursor, "status");
            int signalIndex = CursorUtil.b(cursor, "signal");
            int flagUrlIndex = CursorUtil.b(cursor, "flag_url");
            int ipIndex = CursorUtil.b(cursor, "ip");
            int mapUrlIndex = CursorUtil.b(cursor, "map_url");
            int pingIndex = CursorUtil.b(cursor, "ping");
            int countryIndex = CursorUtil.b(cursor, "country");
            int typeIndex = CursorUtil.b(cursor, "type");
            int typesIndex = CursorUtil.b(cursor, "types");
            int localIndex = CursorUtil.b(cursor, "local");
            int positionIndex = CursorUtil.b(cursor, "position");
            int positionSsIndex = CursorUtil.b(cursor, "position_ss");
            int positionWgIndex = CursorUtil.b(cursor, "position_wg");
            int servicesIndex = CursorUtil.b(cursor, "services");
            int dynamicIndex = CursorUtil.b(cursor, "dynamic");
            // moveToFirst is false on an empty result, which gives null; with LIMIT 1, at most one
            // row is ever read.
            if (cursor.moveToFirst()) {
                server = new Server();
                server.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
                server.setStatus(StatusConvector.fromString(cursor.isNull(statusIndex) ? null : cursor.getString(statusIndex)));
                server.setSignal(SignalConverter.fromString(cursor.isNull(signalIndex) ? null : cursor.getString(signalIndex)));
                server.setFlagUrl(cursor.isNull(flagUrlIndex) ? null : cursor.getString(flagUrlIndex));
                server.setIp(cursor.isNull(ipIndex) ? null : cursor.getString(ipIndex));
                server.setMapUrl(cursor.isNull(mapUrlIndex) ? null : cursor.getString(mapUrlIndex));
                // ping and the integer columns are read without an isNull check, unlike the text
                // columns.
                server.setPing(cursor.getFloat(pingIndex));
                server.setCountry(cursor.isNull(countryIndex) ? null : cursor.getString(countryIndex));
                server.setType(cursor.getInt(typeIndex));
                server.setTypes(cursor.isNull(typesIndex) ? null : cursor.getString(typesIndex));
                server.setLocal(cursor.getInt(localIndex));
                server.setPosition(cursor.getInt(positionIndex));
                server.setPositionSS(cursor.getInt(positionSsIndex));
                server.setPositionWG(cursor.getInt(positionWgIndex));
                server.setServices(cursor.isNull(servicesIndex) ? null : cursor.getString(servicesIndex));
                server.setDynamic(cursor.getInt(dynamicIndex));
            } else {
                server = null;
            }
            return server;
        } finally {
            // The cursor is closed before the query is released, on both the return path and the
            // exception path.
            cursor.close();
            query.release();
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public SingleCreate loadServer(String str) {
        // The 4 matches the four placeholders, and str fills all of them. For str = 'wg', the
        // first two CASE expressions are NULL for every row and add no order, so rows sort by
        // position_wg ascending; for 'openvpn', only position sorts. Any other str makes all three
        // NULL, which leaves the row order unspecified.
        final RoomSQLiteQuery query = RoomSQLiteQuery.a(4, "SELECT * FROM servers WHERE types LIKE '%' || ? || '%' ORDER BY CASE WHEN ? = 'openvpn' THEN position END ASC, CASE WHEN ? = 'ss' THEN position_ss END ASC, CASE WHEN ? = 'wg' THEN position_wg END ASC");
        // str is bound at all four places without a null check.
        query.bindString(1, str);
        query.bindString(2, str);
        query.bindString(3, str);
        query.bindString(4, str);
        return RxRoom.b(new Callable<List<Server>>() {
            @Override // java.util.concurrent.Callable
            @Nullable
            public List<Server> call() {
                String string;
                // Each call opens and closes its own cursor over the same bound query, so call()
                // can run more than once.
                Cursor cursor = DBUtil.b(VpnDao_Impl.this.database, query, false);
                try {
                    int nameIndex = CursorUtil.b(cursor, "name");
                    int statusIndex = CursorUtil.b(cursor, "status");
                    int signalIndex = CursorUtil.b(cursor, "signal");
                    int flagUrlIndex = CursorUtil.b(cursor, "flag_url");
                    int ipIndex = CursorUtil.b(cursor, "ip");
                    int mapUrlIndex = CursorUtil.b(cursor, "map_url");
                    int pingIndex = CursorUtil.b(cursor, "ping");
                    int countryIndex = CursorUtil.b(cursor, "country");
                    int typeIndex = CursorUtil.b(cursor, "type");
                    int typesIndex = CursorUtil.b(cursor, "types");
                    int localIndex = CursorUtil.b(cursor, "local");
                    int positionIndex = CursorUtil.b(cursor, "position");
                    int positionSsIndex = CursorUtil.b(cursor, "position_ss");
                    int positionWgIndex = CursorUtil.b(cursor, "position_wg");
                    int servicesIndex = CursorUtil.b(cursor, "services");
                    int dynamicIndex = CursorUtil.b(cursor, "dynamic");
                    // The list is sized from the row count, so it need not grow while rows are
                    // added.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Server server = new Server();
                        server.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
                        server.setStatus(StatusConvector.fromString(cursor.isNull(statusIndex) ? null : cursor.getString(statusIndex)));
                        server.setSignal(SignalConverter.fromString(cursor.isNull(signalIndex) ? null : cursor.getString(signalIndex)));
                        server.setFlagUrl(cursor.isNull(flagUrlIndex) ? null : cursor.getString(flagUrlIndex));
                        server.setIp(cursor.isNull(ipIndex) ? null : cursor.getString(ipIndex));
                        server.setMapUrl(cursor.isNull(mapUrlIndex) ? null : cursor.getString(mapUrlIndex));
                        server.setPing(cursor.getFloat(pingIndex));
                        server.setCountry(cursor.isNull(countryIndex) ? null : cursor.getString(countryIndex));
                        server.setType(cursor.getInt(typeIndex));
                        server.setTypes(cursor.isNull(typesIndex) ? null : cursor.getString(typesIndex));
                        server.setLocal(cursor.getInt(localIndex));
                        server.setPosition(cursor.getInt(positionIndex));
                        server.setPositionSS(cursor.getInt(positionSsIndex));
                        server.setPositionWG(cursor.getInt(positionWgIndex));
                        // services uses an explicit branch instead of the inline conditional, with
                        // the same result: null for a NULL column.
                        if (cursor.isNull(servicesIndex)) {
                            string = null;
                        } else {
                            string = cursor.getString(servicesIndex);
                        }
                        server.setServices(string);
                        server.setDynamic(cursor.getInt(dynamicIndex));
                        arrayList.add(server);
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }

            @Override // java.lang.Object
            public void finalize() {
                query.release();
            }
        });
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void updateLocal(int i, String str) {
        this.database.b();
        SupportSQLiteStatement statement = this.updateDynamicStatement.a();
        statement.bindLong(1, i);
        if (str == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, str);
        }
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.updateDynamicStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void updatePing(float f, String str) {
        this.database.b();
        SupportSQLiteStatement statement = this.updatePingStatement.a();
        statement.bindDouble(1, f);
        if (str == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, str);
        }
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.updatePingStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void updatePosition(int i, String str) {
        this.database.b();
        SupportSQLiteStatement statement = this.updatePositionSSStatement.a();
        statement.bindLong(1, i);
        if (str == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, str);
        }
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.updatePositionSSStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void updatePositionSs(int i, String str) {
        this.database.b();
        SupportSQLiteStatement statement = this.updatePositionStatement.a();
        statement.bindLong(1, i);
        if (str == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, str);
        }
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.updatePositionStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void updatePositionWg(int i, String str) {
        this.database.b();
        SupportSQLiteStatement statement = this.updatePositionWGStatement.a();
        statement.bindLong(1, i);
        if (str == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, str);
        }
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.updatePositionWGStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void updateSignal(Signal signal, String str) {
        this.database.b();
        SupportSQLiteStatement statement = this.updateSignalStatement.a();
        String signalString = SignalConverter.fromObject(signal);
        if (signalString == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, signalString);
        }
        if (str == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, str);
        }
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.updateSignalStatement.d(statement);
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void insertServers(ArrayList arrayList) {
        this.database.b();
        this.database.c();
        try {
            this.serverInsertionAdapter.g(arrayList);
            this.database.o();
        } finally {
            this.database.j();
        }
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public FlowableFlatMapMaybe findServers(String str) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.a(4, "SELECT * FROM servers WHERE types LIKE '%' || ? || '%' ORDER BY CASE WHEN ? = 'openvpn' THEN position END ASC, CASE WHEN ? = 'ss' THEN position_ss END ASC, CASE WHEN ? = 'wg' THEN position_wg END ASC");
        query.bindString(1, str);
        query.bindString(2, str);
        query.bindString(3, str);
        query.bindString(4, str);
        return RxRoom.a(this.database, new String[]{"servers"}, new Callable<List<Server>>() {

            @Override // java.lang.Object
            public void finalize() {
                query.release();
            }

            @Override // java.util.concurrent.Callable
            @Nullable
            public List<Server> call() {
                String string;
                // A new cursor on each call means every result is a fresh list read from the
                // table's contents at that moment.
                Cursor cursor = DBUtil.b(VpnDao_Impl.this.database, query, false);
                try {
                    int nameIndex = CursorUtil.b(cursor, "name");
                    int statusIndex = CursorUtil.b(cursor, "status");
                    int signalIndex = CursorUtil.b(cursor, "signal");
                    int flagUrlIndex = CursorUtil.b(cursor, "flag_url");
                    int ipIndex = CursorUtil.b(cursor, "ip");
                    int mapUrlIndex = CursorUtil.b(cursor, "map_url");
                    int pingIndex = CursorUtil.b(cursor, "ping");
                    int countryIndex = CursorUtil.b(cursor, "country");
                    int typeIndex = CursorUtil.b(cursor, "type");
                    int typesIndex = CursorUtil.b(cursor, "types");
                    int localIndex = CursorUtil.b(cursor, "local");
                    int positionIndex = CursorUtil.b(cursor, "position");
                    int positionSsIndex = CursorUtil.b(cursor, "position_ss");
                    int positionWgIndex = CursorUtil.b(cursor, "position_wg");
                    int servicesIndex = CursorUtil.b(cursor, "services");
                    int dynamicIndex = CursorUtil.b(cursor, "dynamic");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Server server = new Server();
                        server.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
                        server.setStatus(StatusConvector.fromString(cursor.isNull(statusIndex) ? null : cursor.getString(statusIndex)));
                        server.setSignal(SignalConverter.fromString(cursor.isNull(signalIndex) ? null : cursor.getString(signalIndex)));
                        server.setFlagUrl(cursor.isNull(flagUrlIndex) ? null : cursor.getString(flagUrlIndex));
                        server.setIp(cursor.isNull(ipIndex) ? null : cursor.getString(ipIndex));
                        server.setMapUrl(cursor.isNull(mapUrlIndex) ? null : cursor.getString(mapUrlIndex));
                        server.setPing(cursor.getFloat(pingIndex));
                        server.setCountry(cursor.isNull(countryIndex) ? null : cursor.getString(countryIndex));
                        server.setType(cursor.getInt(typeIndex));
                        server.setTypes(cursor.isNull(typesIndex) ? null : cursor.getString(typesIndex));
                        server.setLocal(cursor.getInt(localIndex));
                        server.setPosition(cursor.getInt(positionIndex));
                        server.setPositionSS(cursor.getInt(positionSsIndex));
                        server.setPositionWG(cursor.getInt(positionWgIndex));
                        if (cursor.isNull(servicesIndex)) {
                            string = null;
                        } else {
                            string = cursor.getString(servicesIndex);
                        }
                        server.setServices(string);
                        server.setDynamic(cursor.getInt(dynamicIndex));
                        arrayList.add(server);
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override // com.valtavo.lib.data.local.VpnDao
    public void updateStatus(String str, String str2) {
        this.database.b();
        SupportSQLiteStatement statement = this.updateTypesStatement.a();
        if (str == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, str);
        }
        if (str2 == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, str2);
        }
        try {
            this.database.c();
            try {
                statement.executeUpdateDelete();

                // Reached only when the update returned normally; the finally below runs either
                // way.
                this.database.o();
            } finally {
                this.database.j();
            }
        } finally {
            this.updateTypesStatement.d(statement);
        }
    }
}
