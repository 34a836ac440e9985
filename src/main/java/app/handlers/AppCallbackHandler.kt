/*
 * Turns Play Billing purchase acknowledgements into a short toast and turns Firestore document
 * snapshots into app data. The apply method returns a list of Server objects for kind 26, a list
 * of FaqQuestion objects for kind 27, and for any other kind the integer in "count_all_servers".
 * The list branches rebuild each array entry through Gson and drop entries that cannot form a
 * valid object.
 */
package app.handlers

import android.text.TextUtils
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.gson.Gson
import com.valtavo.lib.App
import com.valtavo.lib.data.pojo.FaqQuestion
import com.valtavo.lib.data.pojo.Server
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/**
 * One handler serves several callback interfaces. Kind picks the branch in apply, and the other
 * callbacks ignore it.
 */
class AppCallbackHandler(val kind: Int) : AcknowledgePurchaseResponseListener,
    Function<Any, Any>, Consumer<Any>

{
    /**
     * Nothing is shown while App.instance is null. Any exception is printed rather than
     * propagated to the billing client.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        try {
            if (App.instance != null) {
                // Only the OK response code counts as confirmed, and every other code gets the
                // warning toast.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(
                        App.instance!!,
                        "Purchase confirmed ✅",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        App.instance!!,
                        "Couldn\u2019t confirm purchase \u26a0\ufe0f",
                        Toast.LENGTH_SHORT
                    ).show()
                    billingResult.debugMessage
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The input must be a DocumentSnapshot, or the cast throws ClassCastException before kind is
     * checked. The return type depends on kind.
     */
    override fun apply(input: Any): Any {
        val snapshot = input as DocumentSnapshot
        when (kind) {
            26 -> {
                val listRaw = snapshot.get(FieldPath.of("servers"))

                // A missing field reads as null, so it fails this check just as a non-list value
                // does. The exception message carries the document path.
                if (listRaw !is List<*>) {
                    throw Exception("'servers' field missing or not a list in: ${snapshot.reference.path}")
                }

                // The raw size is only an upper bound, because non-map and invalid entries are
                // dropped.
                val list = ArrayList<Server>(listRaw.size)

                val gson = Gson()

                for (item in listRaw) {

                    // Array entries that are not maps, such as bare strings or numbers, are
                    // skipped without an error.
                    if (item is Map<*, *>) {

                        // Each map goes through gson.toJson and then gson.fromJson to build a Server.
                        val server = gson.fromJson(gson.toJson(item), Server::class.java)

                        // skip invalid servers
                        if (server == null || TextUtils.isEmpty(server.ip)) continue

                        // explicitly read "dynamic" field and normalize
                        val dynamicRaw = item["dynamic"]

                        // Examples: true gives 1, 2.0 gives 2, 1.9 gives 1 because toInt
                        // truncates, " TRUE " gives 1, "yes" gives 0, and a missing key gives 0.
                        // Numbers pass through unchanged, so 5 stays 5, while strings only ever
                        // become 0 or 1.
                        val dynamic = when (dynamicRaw) {
                            is Boolean -> if (dynamicRaw) 1 else 0
                            is Number -> dynamicRaw.toInt()
                            is String -> {
                                val s = dynamicRaw.trim()
                                if (s == "1" || s.equals("true", ignoreCase = true)) 1 else 0
                            }
                            else -> 0
                        }

                        // override dynamic explicitly
                        server.dynamic = dynamic

                        // Kept servers stay in the order of the Firestore array.
                        list.add(server)
                    }
                }

                for (server in list) {
                    server.dynamic
                }
                list.size

                return list
            }

            27 -> {
                val listRaw = snapshot.get(FieldPath.of("questions"))

                if (listRaw !is List<*>) {
                    throw Exception("'questions' field missing in faq: ${snapshot.reference.path}")
                }

                val list = ArrayList<FaqQuestion>(listRaw.size)

                val gson = Gson()

                for (item in listRaw) {
                    if (item is Map<*, *>) {
                        // Only a null Gson result is dropped. Unlike servers, questions have no
                        // required field.
                        val question = gson.fromJson(gson.toJson(item), FaqQuestion::class.java)
                        question?.let {
                            list.add(it)
                        }
                    }
                }

                list.size

                return list
            }

            else -> {
                // A missing or null field gives 0. A Long outside the Int range is truncated by
                // toInt, so 4294967301 becomes 5.
                return (snapshot.getLong("count_all_servers")?.toInt() ?: 0)
            }
        }
    }

    override fun accept(value: Any) {
        (value as String).length
    }
}
