/*
 * Concrete VpnDB. It tells Room which tables to track and which open delegate creates and checks
 * the schema. It declares no auto-migrations and no extra DAO entries, and it hands out one lazily
 * built instance of each DAO.
 */
package com.valtavo.lib.data.local;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegateMarker;
import androidx.room.migration.AutoMigrationSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VpnDB_Impl extends VpnDB {

    // Volatile so that a thread reading the field outside the lock sees a fully built DAO.
    public volatile VpnDao_Impl vpnDao;
    public volatile HistoryDao_Impl historyDao;

    @Override
    @NonNull
    public final InvalidationTracker d() {
        final HashMap<String, String> implicitMap = new HashMap<>(0);
        final HashMap<String, Set<String>> implicitSetsMap = new HashMap<>(0);
        // Only servers and history are tracked, which matches the two tables VpnDbOpenDelegate
        // creates; both maps are empty.
        return new InvalidationTracker(this, implicitMap, implicitSetsMap, "servers", "history");
    }

    @Override
    @NonNull
    public final RoomOpenDelegateMarker e() {
        return new VpnDbOpenDelegate(this);
    }

    @Override
    @NonNull
    public final List h(@NonNull final LinkedHashMap map) {
        // Ignores the map it is given and always returns a new empty list.
        return new ArrayList();
    }

    @Override
    @NonNull
    public final Set<Class<? extends AutoMigrationSpec>> l() {
        final Set<Class<? extends AutoMigrationSpec>> set = new HashSet<>();
        return set;
    }

    @NonNull
    @Override
    public final Map<Class<?>, List<Class<?>>> m() {
        final HashMap<Class<?>, List<Class<?>>> map = new HashMap<>();
        map.put(VpnDao.class, Collections.emptyList());
        // Both DAO interfaces map to empty lists.
        map.put(HistoryDao.class, Collections.emptyList());
        return map;
    }


    // Double-checked locking. The unlocked check returns the cached DAO cheaply, and the second
    // check inside the lock stops two racing threads from each building an instance. Both getters
    // lock on the same database object.
    @Override
    public final HistoryDao getHistoryDao() {
        if (historyDao != null) {
            return historyDao;
        }
        synchronized (this) {
            if (historyDao == null) {
                historyDao = new HistoryDao_Impl(this);
            }
            return historyDao;
        }
    }

    @Override
    public final VpnDao getVpnDao() {
        if (vpnDao != null) {
            return vpnDao;
        }
        synchronized (this) {
            if (vpnDao == null) {
                vpnDao = new VpnDao_Impl(this);
            }
            return vpnDao;
        }
    }
}
