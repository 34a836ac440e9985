/*
 * Acts as a one-argument function whose behaviour is fixed by an integer index chosen at
 * construction. Each branch casts its argument to the type it expects, so a wrong argument fails
 * with ClassCastException. Branches cover system bar styling from Resources, reading SQLite
 * statement rows, URL parts, a datastore corruption fallback, and building pipeline expression
 * wrappers from argument lists.
 */
package androidx.activity

import android.content.res.Resources

import androidx.datastore.preferences.core.MutablePreferences
import androidx.sqlite.SQLiteStatement

import com.google.firebase.datastorage.JavaDataStorage
import com.google.firebase.firestore.pipeline.AliasedExpression
import com.google.firebase.firestore.pipeline.Ordering
import com.google.firebase.firestore.pipeline.Stage
import com.google.firebase.firestore.pipeline.evaluation.c_2
import com.google.firebase.firestore.util.Assert

import java.io.File
import java.io.FileInputStream
import java.net.URL

import androidx.datastore.core.CorruptionException
import kotlin.jvm.internal.Reflection

import com.google.firebase.firestore.pipeline.evaluation.a_2

class q_2(val dispatchIndex: Int) : (Any?) -> Any? {

    /**
     * Building from a JavaDataStorage always selects the corruption-handler branch, index 11, and
     * the storage itself is not kept.
     */
    constructor(storage: JavaDataStorage) : this(11)

    override fun invoke(p1: Any?): Any? {
        when (dispatchIndex) {
            0 -> return SystemBarStyle.b(p1 as Resources)
            1 -> return SystemBarStyle.c(p1 as Resources)
            2 -> return SystemBarStyle.a(p1 as Resources)
            // Only the statement's M1() result is returned; nothing is read from the row.
            3 -> return (p1 as SQLiteStatement).M1()
            4 -> {
                val statement = p1 as SQLiteStatement
                return buildSet {
                    // Collects column 0 of every row while M1() returns true. Values are narrowed
                    // with toInt(), so 4294967297L becomes 1, and repeats collapse, so rows 5, 5,
                    // 7 give {5, 7}.
                    while (statement.M1()) {
                        add(statement.getLong(0).toInt())
                    }
                }
            }
            // The nullable cast lets a null argument through, which yields "#IMPORT_URL <null>\n".
            5 -> return "#IMPORT_URL <${p1 as URL?}>\n"
            // The opened stream goes to the caller, who must close it.
            6 -> return FileInputStream(p1 as File)
            7 -> return (p1 as URL).host
            // java.net.URL reports -1 when the URL names no explicit port.
            8 -> return (p1 as URL).port
            9 -> return (p1 as URL).file
            10 -> return (p1 as URL).protocol
            11 -> {
                // The argument is only type-checked. Whatever was stored is dropped and a fresh,
                // empty MutablePreferences is returned.
                p1 as CorruptionException
                Reflection.a(JavaDataStorage::class.java).g()
                android.os.Process.myPid()
                return MutablePreferences(true, 1)
            }
            12 -> return (p1 as Stage<*>).b()
            13 -> {
                p1 as AliasedExpression
                // After the cast this branch always throws and never returns.
                throw NullPointerException()
            }
            // Joins it.a.a() with "asc" or "desc" without a separator. For example, if it.a.a()
            // returns "x" and the direction is ascending, the result is "xasc".
            14 -> return (p1 as Ordering).let {
                "${it.a.a()}${if (it.b == Ordering.Direction.ASCENDING) "asc" else "desc"}"
            }

            // Branches 15 to 27 all wrap the whole list unchanged in a_2 and differ only in the
            // integer code passed with it.
            15 -> return a_2(p1 as List<*>, 4)
            16 -> return a_2(p1 as List<*>, 10)
            17 -> return a_2(p1 as List<*>, 0)
            18 -> return a_2(p1 as List<*>, 6)
            19 -> return a_2(p1 as List<*>, 2)
            20 -> return a_2(p1 as List<*>, 3)
            21 -> return a_2(p1 as List<*>, 9)
            22 -> return a_2(p1 as List<*>, 5)
            23 -> return a_2(p1 as List<*>, 1)
            24 -> return a_2(p1 as List<*>, 8)
            25 -> return a_2(p1 as List<*>, 7)
            26 -> return a_2(p1 as List<*>, 12)
            27 -> return a_2(p1 as List<*>, 11)
            28 -> {
                return (p1 as List<*>).run {
                    // Exactly one argument is required. For example, a two-element list sends the
                    // message with 2 to Assert.a, and then a NullPointerException is thrown.
                    if (this.size != 1) {
                        Assert.a(
                            "IsNull function should have exactly 1 params, but %d were given.",
                            this.size
                        )
                        throw NullPointerException()
                    }
                    // The sole element must itself be a one-argument function. It is wrapped in
                    // c_2 with code 1, while the IsNotNull branch below uses 0.
                    @Suppress("UNCHECKED_CAST")
                    val itemExpression = this[0] as (Any?) -> Any?
                    c_2(itemExpression, 1)
                }
            }

            else -> {
                return (p1 as List<*>).run {
                    if (this.size != 1) {
                        Assert.a(
                            "IsNotNull function should have exactly 1 params, but %d were given.",
                            this.size
                        )
                        throw NullPointerException()
                    }
                    @Suppress("UNCHECKED_CAST")
                    val itemExpression = this[0] as (Any?) -> Any?
                    c_2(itemExpression, 0)
                }
            }
        }
    }
}
