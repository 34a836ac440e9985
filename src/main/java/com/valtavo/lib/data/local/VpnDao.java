/*
 * Room DAO for the servers table, keyed by ip: single-row reads, a live list filtered by types,
 * bulk inserts that replace on conflict, per-column updates and deletes.
 */
package com.valtavo.lib.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Signal;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

@Dao
public interface VpnDao {

    @Query("SELECT * FROM servers WHERE ip=:ip")
    Single<Server> loadServer(String ip);

    /**
     * One-shot read of the servers offering the given protocol (openvpn, ss or wg), ordered by
     * that protocol's own position column.
     */
    @Query("SELECT * FROM servers WHERE types LIKE '%' || :type || '%' ORDER BY CASE WHEN :type = 'openvpn' THEN position END ASC, CASE WHEN :type = 'ss' THEN position_ss END ASC, CASE WHEN :type = 'wg' THEN position_wg END ASC")
    Single<List<Server>> getServers(String type);

    /**
     * LIKE matches a pattern, so callers supply their own % wildcards; rows whose types is NULL
     * never match.
     */
    @Query("SELECT * FROM servers WHERE types LIKE :types")
    Flowable<List<Server>> observeServers(String types);

    /**
     * Runs synchronously and returns the row directly, unlike loadServer.
     */
    @Query("SELECT * FROM servers WHERE ip=:ip")
    Server getServer(String ip);

    @Insert(onConflict = 1)
    void insertServers(ArrayList<Server> servers);

    @Query("DELETE FROM servers WHERE ip=:ip")
    void deleteServer(String ip);

    /**
     * Runs the same statement as deleteServer.
     */
    @Query("DELETE FROM servers WHERE ip=:ip")
    void deleteByIp(String ip);

    @Query("UPDATE servers SET signal=:signal WHERE ip = :ip")
    void updateSignal(Signal signal, String ip);

    @Query("UPDATE servers SET status=:status WHERE ip = :ip")
    void updateStatus(String status, String ip);

    /**
     * Takes ip first and ping second, the reverse of the other update methods.
     */
    @Query("UPDATE servers SET ping=:ping WHERE ip = :ip")
    void updatePing(String ip, float ping);

    @Query("UPDATE servers SET position_ss=:position WHERE ip = :ip")
    void updatePositionSs(int position, String ip);

    @Query("UPDATE servers SET position_wg=:position WHERE ip = :ip")
    void updatePositionWg(int position, String ip);

    @Query("UPDATE servers SET position=:position WHERE ip = :ip")
    void updatePosition(int position, String ip);

    @Query("UPDATE servers SET dynamic = :dynamic WHERE ip = :ip")
    void updateDynamic(int dynamic, String ip);

    /**
     * Empties servers only; history is left as it was.
     */
    @Query("DELETE FROM servers")
    void clear();
}
