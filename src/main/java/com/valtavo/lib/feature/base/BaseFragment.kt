/*
 * Every message helper first checks isActivityAlive. A call that arrives after the screen is
 * finishing or destroyed is therefore dropped instead of showing a window on a dead activity.
 */
package com.valtavo.lib.feature.base

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import dagger.android.support.AndroidSupportInjection

/** Base of the app's screens: injects the fragment's fields, and shows messages and dialogs. */
open class BaseFragment : Fragment() {

    override fun onAttach(context: Context) {
        // Fields are injected before super.onAttach, so they are set by the time later lifecycle
        // callbacks run.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    open fun showDialog(activity: Activity?, messageRes: Int) {
        if (!isActivityAlive(activity)) return
        AlertDialog.Builder(activity!!).setMessage(messageRes).setPositiveButton(android.R.string.ok, null).show()
    }

    open fun showMessage(activity: Activity?, message: String) {
        if (!isActivityAlive(activity)) return
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(activity: Activity?, messageRes: Int) {
        // The alive check here guards activity!! in getString, and the String overload checks
        // again.
        if (isActivityAlive(activity)) showMessage(activity, activity!!.getString(messageRes))
    }

    fun showMessage(message: String) = showMessage(activity, message)

    companion object {
        @JvmStatic
        fun isActivityAlive(activity: Activity?): Boolean =
            activity != null && !activity.isFinishing && !activity.isDestroyed
    }
}
