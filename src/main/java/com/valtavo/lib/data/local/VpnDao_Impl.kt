/*
 * Reads and writes rows of the SQLite servers table for the VpnDao interface, mapping each row to
 * a Server built from sixteen columns. One insert adapter, built once in the constructor, binds a
 * Server's fields to the sixteen placeholders of an INSERT OR REPLACE, and the read methods do the
 * reverse, column by column, into the Server constructor in the same field order. Every blocking
 * method hands a lambda to performBlocking on the shared RoomDatabase, which supplies the
 * connection, so each prepared statement lives only inside that lambda and is closed in a finally
 * block. loadServer, getServers and observeServers return Rx types instead of plain values. Rows are
 * keyed by ip, as in VpnDao's queries; the single-column updates run the ServerColumnUpdate and
 * ServerPingUpdate lambdas.
 */
package com.valtavo.lib.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.valtavo.lib.data.local.converter.SignalConverter
import com.valtavo.lib.data.local.converter.StatusConvector
import com.valtavo.lib.data.pojo.Server
import com.valtavo.lib.data.pojo.Signal

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.rx2.asObservable

/**
 * Takes the concrete VpnDB but stores it only as a RoomDatabase, which is all the methods here
 * use.
 */
class VpnDao_Impl(__db: VpnDB) : VpnDao {
  /**
   * The single database every method opens its connection through; nothing here caches a
   * connection between calls.
   */
  @JvmField
  val __db: RoomDatabase

  /**
   * Reused by every insertServers call, so the SQL text and the binding logic are defined once per
   * DAO instance.
   */
  @JvmField
  val insertAdapter: EntityInsertAdapter<Server>
  init {
    this.__db = __db
    this.insertAdapter = object : EntityInsertAdapter<Server>() {
      // INSERT OR REPLACE deletes any existing row that clashes on a primary or unique key and
      // writes the new one, so inserting a server again refreshes it instead of failing with a
      // constraint error. The column order here fixes the placeholder numbers that bind uses.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `servers` (`name`,`status`,`signal`,`flag_url`,`ip`,`map_url`,`ping`,`country`,`type`,`types`,`local`,`position`,`position_ss`,`position_wg`,`services`,`dynamic`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list of createQuery, so name is 1 and
      // dynamic is 16. A null text field is bound as SQL NULL. The numeric fields are non-null and
      // always bind a value.
      protected override fun bind(statement: SQLiteStatement, entity: Server) {
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmpName)
        }
        // status and signal go through their converters before binding, and whatever string they
        // return, or null, is what gets stored.
        val _tmpStatus: String? = StatusConvector.fromObject(entity.status)
        if (_tmpStatus == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpStatus)
        }
        val _tmpSignal: String? = SignalConverter.fromObject(entity.signal)
        if (_tmpSignal == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSignal)
        }
        val _tmpFlagUrl: String? = entity.flagUrl
        if (_tmpFlagUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFlagUrl)
        }
        val _tmpIp: String? = entity.ip
        if (_tmpIp == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpIp)
        }
        val _tmpMapUrl: String? = entity.mapUrl
        if (_tmpMapUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMapUrl)
        }
        // ping is a Float widened to Double, which is exact, so 42.5f is stored as 42.5 and read
        // back as 42.5f.
        statement.bindDouble(7, entity.ping.toDouble())
        val _tmpCountry: String? = entity.country
        if (_tmpCountry == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCountry)
        }
        // Int fields are widened to Long for INTEGER storage, and reads narrow them back with
        // toInt, which is lossless for values that were written from an Int.
        statement.bindLong(9, entity.type.toLong())
        val _tmpTypes: String? = entity.types
        if (_tmpTypes == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTypes)
        }
        statement.bindLong(11, entity.local.toLong())
        statement.bindLong(12, entity.position.toLong())
        statement.bindLong(13, entity.positionSS.toLong())
        statement.bindLong(14, entity.positionWG.toLong())
        val _tmpServices: String? = entity.services
        if (_tmpServices == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpServices)
        }
        statement.bindLong(16, entity.dynamic.toLong())
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (read-only false, transaction true), so if
   * any row fails to insert the whole list is rolled back. The adapter executes its statement once
   * per element, and an empty list writes nothing.
   */
  override fun insertServers(list: ArrayList<Server>) {
    performBlocking(__db, false, true) { _connection ->
      insertAdapter.insert(_connection, list)
    }
  }

  /**
   * Runs read-only and outside a transaction. Returns the first row whose ip matches, or null when
   * none does. If several rows share the ip, which one comes first is up to SQLite, because the
   * query has no ORDER BY.
   */
  override fun getServer(ip: String): Server? {
    val _sql: String = "SELECT * FROM servers WHERE ip = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ip)
        // Column positions are looked up by name instead of being assumed from SELECT *, so the
        // mapping still holds if the columns are reordered. A missing column throws rather than
        // letting the code read the wrong field.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSignal: Int = getColumnIndexOrThrow(_stmt, "signal")
        val _columnIndexOfFlagUrl: Int = getColumnIndexOrThrow(_stmt, "flag_url")
        val _columnIndexOfIp: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfMapUrl: Int = getColumnIndexOrThrow(_stmt, "map_url")
        val _columnIndexOfPing: Int = getColumnIndexOrThrow(_stmt, "ping")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTypes: Int = getColumnIndexOrThrow(_stmt, "types")
        val _columnIndexOfLocal: Int = getColumnIndexOrThrow(_stmt, "local")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfPositionSs: Int = getColumnIndexOrThrow(_stmt, "position_ss")
        val _columnIndexOfPositionWg: Int = getColumnIndexOrThrow(_stmt, "position_wg")
        val _columnIndexOfServices: Int = getColumnIndexOrThrow(_stmt, "services")
        val _columnIndexOfDynamic: Int = getColumnIndexOrThrow(_stmt, "dynamic")
        val _result: Server?
        if (_stmt.step()) {
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          // signal is read as raw text first and only then decoded by SignalConverter, so a NULL
          // column reaches the converter as null.
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfSignal)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfSignal)
          }
          val _tmpSignal: Signal? = SignalConverter.fromString(_tmp)
          val _tmpFlagUrl: String?
          if (_stmt.isNull(_columnIndexOfFlagUrl)) {
            _tmpFlagUrl = null
          } else {
            _tmpFlagUrl = _stmt.getText(_columnIndexOfFlagUrl)
          }
          val _tmpIp: String?
          if (_stmt.isNull(_columnIndexOfIp)) {
            _tmpIp = null
          } else {
            _tmpIp = _stmt.getText(_columnIndexOfIp)
          }
          val _tmpMapUrl: String?
          if (_stmt.isNull(_columnIndexOfMapUrl)) {
            _tmpMapUrl = null
          } else {
            _tmpMapUrl = _stmt.getText(_columnIndexOfMapUrl)
          }
          // Numeric columns are read without an isNull check. SQLite returns 0 for a NULL numeric
          // column, so such a row maps to ping 0.0 and zero ints.
          val _tmpPing: Float = _stmt.getDouble(_columnIndexOfPing).toFloat()
          val _tmpCountry: String?
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _tmpCountry = null
          } else {
            _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          }
          val _tmpType: Int = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpTypes: String?
          if (_stmt.isNull(_columnIndexOfTypes)) {
            _tmpTypes = null
          } else {
            _tmpTypes = _stmt.getText(_columnIndexOfTypes)
          }
          val _tmpLocal: Int = _stmt.getLong(_columnIndexOfLocal).toInt()
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpPositionSS: Int = _stmt.getLong(_columnIndexOfPositionSs).toInt()
          val _tmpPositionWG: Int = _stmt.getLong(_columnIndexOfPositionWg).toInt()
          val _tmpServices: String?
          if (_stmt.isNull(_columnIndexOfServices)) {
            _tmpServices = null
          } else {
            _tmpServices = _stmt.getText(_columnIndexOfServices)
          }
          val _tmpDynamic: Int = _stmt.getLong(_columnIndexOfDynamic).toInt()
          // The argument order must match the Server constructor, which is also the column order
          // of the insert.
          _result = newServer(_tmpName, _tmpStatus, _tmpSignal, _tmpFlagUrl, _tmpIp, _tmpMapUrl,
              _tmpPing, _tmpCountry, _tmpType, _tmpTypes, _tmpLocal, _tmpPosition, _tmpPositionSS,
              _tmpPositionWG, _tmpServices, _tmpDynamic)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or the converter
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row with this ip on a writable connection inside a transaction. An ip with no
   * rows changes nothing and raises no error.
   */
  override fun deleteByIp(ip: String) {
    val _sql: String = "delete from servers where ip=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ip)
        // A single step() runs the DELETE to completion, since there are no result rows to
        // iterate.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same statement as deleteByIp.
   */
  override fun deleteServer(ip: String) {
    val _sql: String = "DELETE FROM servers WHERE ip=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ip)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties only the servers table; history is left as it was.
   */
  override fun clear() {
    val _sql: String = "delete from servers"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the ping column of the row with this ip. If no row matches, nothing changes and
   * no error is raised.
   */
  override fun updatePing(ip: String, ping: Float) {
    performBlocking(__db, false, true, ServerPingUpdate(ip, ping))
  }

  /**
   * Same pattern as updatePing, for the dynamic column (ServerColumnUpdate kind 2).
   */
  override fun updateDynamic(dynamic: Int, ip: String) {
    performBlocking(__db, false, true, ServerColumnUpdate(dynamic, ip, 2))
  }

  /**
   * Each position column has its own update, so setting position leaves position_ss and
   * position_wg as they are (ServerColumnUpdate kind 1).
   */
  override fun updatePosition(position: Int, ip: String) {
    performBlocking(__db, false, true, ServerColumnUpdate(position, ip, 1))
  }

  /**
   * Writes only position_ss, for the row with this ip (ServerColumnUpdate kind 0).
   */
  override fun updatePositionSs(position: Int, ip: String) {
    performBlocking(__db, false, true, ServerColumnUpdate(position, ip, 0))
  }

  /**
   * Writes only position_wg, for the row with this ip (ServerColumnUpdate kind 3).
   */
  override fun updatePositionWg(position: Int, ip: String) {
    performBlocking(__db, false, true, ServerColumnUpdate(position, ip, 3))
  }

  /**
   * Encodes the Signal with the same converter the insert adapter uses. When SignalConverter
   * returns null, SQL NULL is bound instead of text.
   */
  override fun updateSignal(signal: Signal?, ip: String) {
    val _sql: String = "UPDATE servers SET signal = ? WHERE ip = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = SignalConverter.fromObject(signal)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, ip)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override fun updateStatus(status: String?, ip: String) {
    val _sql: String = "UPDATE servers SET status = ? WHERE ip = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null status is bound as SQL NULL rather than as text.
        if (status == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, status)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, ip)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as getServer. The query lambda is passed to RxRoom.createSingle with
   * the database, and the Single it returns is handed back to the caller; it runs on subscription.
   * When no row matches, the lambda's result is null and the Single fails.
   */
  override fun loadServer(ip: String): Single<Server> {
    val _sql: String = "SELECT * FROM servers WHERE ip = ?"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ip)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSignal: Int = getColumnIndexOrThrow(_stmt, "signal")
        val _columnIndexOfFlagUrl: Int = getColumnIndexOrThrow(_stmt, "flag_url")
        val _columnIndexOfIp: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfMapUrl: Int = getColumnIndexOrThrow(_stmt, "map_url")
        val _columnIndexOfPing: Int = getColumnIndexOrThrow(_stmt, "ping")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTypes: Int = getColumnIndexOrThrow(_stmt, "types")
        val _columnIndexOfLocal: Int = getColumnIndexOrThrow(_stmt, "local")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfPositionSs: Int = getColumnIndexOrThrow(_stmt, "position_ss")
        val _columnIndexOfPositionWg: Int = getColumnIndexOrThrow(_stmt, "position_wg")
        val _columnIndexOfServices: Int = getColumnIndexOrThrow(_stmt, "services")
        val _columnIndexOfDynamic: Int = getColumnIndexOrThrow(_stmt, "dynamic")
        val _result: Server?
        if (_stmt.step()) {
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfSignal)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfSignal)
          }
          val _tmpSignal: Signal? = SignalConverter.fromString(_tmp)
          val _tmpFlagUrl: String?
          if (_stmt.isNull(_columnIndexOfFlagUrl)) {
            _tmpFlagUrl = null
          } else {
            _tmpFlagUrl = _stmt.getText(_columnIndexOfFlagUrl)
          }
          val _tmpIp: String?
          if (_stmt.isNull(_columnIndexOfIp)) {
            _tmpIp = null
          } else {
            _tmpIp = _stmt.getText(_columnIndexOfIp)
          }
          val _tmpMapUrl: String?
          if (_stmt.isNull(_columnIndexOfMapUrl)) {
            _tmpMapUrl = null
          } else {
            _tmpMapUrl = _stmt.getText(_columnIndexOfMapUrl)
          }
          val _tmpPing: Float = _stmt.getDouble(_columnIndexOfPing).toFloat()
          val _tmpCountry: String?
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _tmpCountry = null
          } else {
            _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          }
          val _tmpType: Int = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpTypes: String?
          if (_stmt.isNull(_columnIndexOfTypes)) {
            _tmpTypes = null
          } else {
            _tmpTypes = _stmt.getText(_columnIndexOfTypes)
          }
          val _tmpLocal: Int = _stmt.getLong(_columnIndexOfLocal).toInt()
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpPositionSS: Int = _stmt.getLong(_columnIndexOfPositionSs).toInt()
          val _tmpPositionWG: Int = _stmt.getLong(_columnIndexOfPositionWg).toInt()
          val _tmpServices: String?
          if (_stmt.isNull(_columnIndexOfServices)) {
            _tmpServices = null
          } else {
            _tmpServices = _stmt.getText(_columnIndexOfServices)
          }
          val _tmpDynamic: Int = _stmt.getLong(_columnIndexOfDynamic).toInt()
          _result = newServer(_tmpName, _tmpStatus, _tmpSignal, _tmpFlagUrl, _tmpIp, _tmpMapUrl,
              _tmpPing, _tmpCountry, _tmpType, _tmpTypes, _tmpLocal, _tmpPosition, _tmpPositionSS,
              _tmpPositionWG, _tmpServices, _tmpDynamic)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every server whose types contain the protocol, ordered by that protocol's
   * position column; an empty list when none matches.
   */
  override fun getServers(type: String): Single<List<Server>> {
    val _sql: String = "SELECT * FROM servers WHERE types LIKE '%' || ? || '%' ORDER BY CASE WHEN ? = 'openvpn' THEN position END ASC, CASE WHEN ? = 'ss' THEN position_ss END ASC, CASE WHEN ? = 'wg' THEN position_wg END ASC"
    return RxRoom.createSingle(__db, true, false) { _connection ->
      val _statement: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same argument fills all four placeholders.
        for (_argIndex in 1..4) {
          _statement.bindText(_argIndex, type)
        }
        readServers(_statement)
      } finally {
        _statement.close()
      }
    }
  }

  override fun observeServers(types: String): Flowable<List<Server>> {
    // The caller supplies its own % wildcards; rows whose types is NULL never match.
    val _sql: String = "SELECT * FROM servers WHERE types LIKE ?"
    // Unlike the single-row lookups, this lambda collects every matching row into a list.
    val _result: Flow<List<Server>?> = createFlow(__db, false, arrayOf("servers")) { _connection ->
      val _statement: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _statement.bindText(_argIndex, types)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_statement, "name")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_statement, "status")
        val _columnIndexOfSignal: Int = getColumnIndexOrThrow(_statement, "signal")
        val _columnIndexOfFlagUrl: Int = getColumnIndexOrThrow(_statement, "flag_url")
        val _columnIndexOfIp: Int = getColumnIndexOrThrow(_statement, "ip")
        val _columnIndexOfMapUrl: Int = getColumnIndexOrThrow(_statement, "map_url")
        val _columnIndexOfPing: Int = getColumnIndexOrThrow(_statement, "ping")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_statement, "country")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_statement, "type")
        val _columnIndexOfTypes: Int = getColumnIndexOrThrow(_statement, "types")
        val _columnIndexOfLocal: Int = getColumnIndexOrThrow(_statement, "local")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_statement, "position")
        val _columnIndexOfPositionSs: Int = getColumnIndexOrThrow(_statement, "position_ss")
        val _columnIndexOfPositionWg: Int = getColumnIndexOrThrow(_statement, "position_wg")
        val _columnIndexOfServices: Int = getColumnIndexOrThrow(_statement, "services")
        val _columnIndexOfDynamic: Int = getColumnIndexOrThrow(_statement, "dynamic")
        // A new list is built on each run of the lambda, so no match yields an empty list, not
        // null.
        val _result_1: MutableList<Server> = mutableListOf<Server>()
        // The loop steps until the statement reports no more rows, mapping each one with the same
        // column indices found above.
        while (_statement.step()) {
          val _item: Server
          val _tmpName: String?
          if (_statement.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _statement.getText(_columnIndexOfName)
          }
          val _tmpStatus: String?
          if (_statement.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _statement.getText(_columnIndexOfStatus)
          }
          val _tmp: String?
          if (_statement.isNull(_columnIndexOfSignal)) {
            _tmp = null
          } else {
            _tmp = _statement.getText(_columnIndexOfSignal)
          }
          val _tmpSignal: Signal? = SignalConverter.fromString(_tmp)
          val _tmpFlagUrl: String?
          if (_statement.isNull(_columnIndexOfFlagUrl)) {
            _tmpFlagUrl = null
          } else {
            _tmpFlagUrl = _statement.getText(_columnIndexOfFlagUrl)
          }
          val _tmpIp: String?
          if (_statement.isNull(_columnIndexOfIp)) {
            _tmpIp = null
          } else {
            _tmpIp = _statement.getText(_columnIndexOfIp)
          }
          val _tmpMapUrl: String?
          if (_statement.isNull(_columnIndexOfMapUrl)) {
            _tmpMapUrl = null
          } else {
            _tmpMapUrl = _statement.getText(_columnIndexOfMapUrl)
          }
          val _tmpPing: Float = _statement.getDouble(_columnIndexOfPing).toFloat()
          val _tmpCountry: String?
          if (_statement.isNull(_columnIndexOfCountry)) {
            _tmpCountry = null
          } else {
            _tmpCountry = _statement.getText(_columnIndexOfCountry)
          }
          val _tmpType: Int = _statement.getLong(_columnIndexOfType).toInt()
          val _tmpTypes: String?
          if (_statement.isNull(_columnIndexOfTypes)) {
            _tmpTypes = null
          } else {
            _tmpTypes = _statement.getText(_columnIndexOfTypes)
          }
          val _tmpLocal: Int = _statement.getLong(_columnIndexOfLocal).toInt()
          val _tmpPosition: Int = _statement.getLong(_columnIndexOfPosition).toInt()
          val _tmpPositionSS: Int = _statement.getLong(_columnIndexOfPositionSs).toInt()
          val _tmpPositionWG: Int = _statement.getLong(_columnIndexOfPositionWg).toInt()
          val _tmpServices: String?
          if (_statement.isNull(_columnIndexOfServices)) {
            _tmpServices = null
          } else {
            _tmpServices = _statement.getText(_columnIndexOfServices)
          }
          val _tmpDynamic: Int = _statement.getLong(_columnIndexOfDynamic).toInt()
          _item = newServer(_tmpName, _tmpStatus, _tmpSignal, _tmpFlagUrl, _tmpIp, _tmpMapUrl,
              _tmpPing, _tmpCountry, _tmpType, _tmpTypes, _tmpLocal, _tmpPosition, _tmpPositionSS,
              _tmpPositionWG, _tmpServices, _tmpDynamic)
          _result_1.add(_item)
        }
        _result_1
      } finally {
        _statement.close()
      }
    }
    // filterNotNull drops null emissions, so subscribers only ever see lists. asObservable bridges
    // the Flow into RxJava 2 using the database's query coroutine context.
    // BackpressureStrategy.LATEST keeps only the newest list when the subscriber falls behind, so
    // intermediate lists may be skipped.
    return _result.filterNotNull().asObservable(__db.getQueryContext()).toFlowable(BackpressureStrategy.LATEST)
  }

  /**
   * Reads every remaining row of a SELECT * on servers, with the same column mapping as the
   * single-row lookups.
   */
  private fun readServers(_statement: SQLiteStatement): MutableList<Server> {
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_statement, "name")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_statement, "status")
    val _columnIndexOfSignal: Int = getColumnIndexOrThrow(_statement, "signal")
    val _columnIndexOfFlagUrl: Int = getColumnIndexOrThrow(_statement, "flag_url")
    val _columnIndexOfIp: Int = getColumnIndexOrThrow(_statement, "ip")
    val _columnIndexOfMapUrl: Int = getColumnIndexOrThrow(_statement, "map_url")
    val _columnIndexOfPing: Int = getColumnIndexOrThrow(_statement, "ping")
    val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_statement, "country")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_statement, "type")
    val _columnIndexOfTypes: Int = getColumnIndexOrThrow(_statement, "types")
    val _columnIndexOfLocal: Int = getColumnIndexOrThrow(_statement, "local")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_statement, "position")
    val _columnIndexOfPositionSs: Int = getColumnIndexOrThrow(_statement, "position_ss")
    val _columnIndexOfPositionWg: Int = getColumnIndexOrThrow(_statement, "position_wg")
    val _columnIndexOfServices: Int = getColumnIndexOrThrow(_statement, "services")
    val _columnIndexOfDynamic: Int = getColumnIndexOrThrow(_statement, "dynamic")
    val _result: MutableList<Server> = mutableListOf<Server>()
    while (_statement.step()) {
      fun text(index: Int): String? = if (_statement.isNull(index)) null else _statement.getText(index)
      _result.add(newServer(text(_columnIndexOfName), text(_columnIndexOfStatus),
          SignalConverter.fromString(text(_columnIndexOfSignal)), text(_columnIndexOfFlagUrl),
          text(_columnIndexOfIp), text(_columnIndexOfMapUrl),
          _statement.getDouble(_columnIndexOfPing).toFloat(), text(_columnIndexOfCountry),
          _statement.getLong(_columnIndexOfType).toInt(), text(_columnIndexOfTypes),
          _statement.getLong(_columnIndexOfLocal).toInt(),
          _statement.getLong(_columnIndexOfPosition).toInt(),
          _statement.getLong(_columnIndexOfPositionSs).toInt(),
          _statement.getLong(_columnIndexOfPositionWg).toInt(), text(_columnIndexOfServices),
          _statement.getLong(_columnIndexOfDynamic).toInt()))
    }
    return _result
  }

  /**
   * Builds a Server from one row's column values, in the column order of the insert; status is
   * stored text and goes back through StatusConvector.
   */
  private fun newServer(name: String?, status: String?, signal: Signal?, flagUrl: String?,
      ip: String?, mapUrl: String?, ping: Float, country: String?, type: Int, types: String?,
      local: Int, position: Int, positionSS: Int, positionWG: Int, services: String?,
      dynamic: Int): Server {
    val server = Server()
    server.name = name
    server.status = StatusConvector.fromString(status)
    server.signal = signal
    server.flagUrl = flagUrl
    server.ip = ip
    server.mapUrl = mapUrl
    server.ping = ping
    server.country = country
    server.type = type
    server.types = types
    server.local = local
    server.position = position
    server.positionSS = positionSS
    server.positionWG = positionWG
    server.services = services
    server.dynamic = dynamic
    return server
  }
}
