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
import androidx.room.migration.Migration;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.reflect.KClass;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VpnDB_Impl extends VpnDB {

    // Volatile so that a thread reading the field outside the lock sees a fully built DAO.
    public volatile VpnDao_Impl vpnDao;
    public volatile HistoryDao_Impl historyDao;

    @Override
    @NonNull
    public final InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> implicitMap = new HashMap<>(0);
        final HashMap<String, Set<String>> implicitSetsMap = new HashMap<>(0);
        // Only servers and history are tracked, which matches the two tables VpnDbOpenDelegate
        // creates; both maps are empty.
        return new InvalidationTracker(this, implicitMap, implicitSetsMap, "servers", "history");
    }

    @Override
    @NonNull
    public final RoomOpenDelegateMarker createOpenDelegate() {
        return new VpnDbOpenDelegate(this);
    }

    @Override
    @NonNull
    public final List<Migration> createAutoMigrations(@NonNull final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> map) {
        // Ignores the map it is given and always returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    @NonNull
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final Set<Class<? extends AutoMigrationSpec>> set = new HashSet<>();
        return set;
    }

    @NonNull
    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> map = new HashMap<>();
        map.put(VpnDao.class, Collections.emptyList());
        // Both DAO interfaces map to empty lists.
        map.put(HistoryDao.class, Collections.emptyList());
        return map;
    }


    @Override
    public final void clearAllTables() {
        performClear(false, "servers", "history");
    }

    /**
     * Lets VpnDbOpenDelegate.onOpen reach the protected invalidation-tracker set-up.
     */
    final void initInvalidationTracker(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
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
