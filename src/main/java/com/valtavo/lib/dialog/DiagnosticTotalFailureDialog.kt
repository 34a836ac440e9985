/*
 * Shown when the check failed again: the user may only start the app anew. It cannot be
 * cancelled by Back or by an outside tap; its only button dismisses it and then tells the listener,
 * which starts the app again.
 */
package com.valtavo.lib.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.valtavo.lib.R

class DiagnosticTotalFailureDialog : DialogFragment() {

    /** A plain field, so it is null after the fragment is recreated unless set again. */
    var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog)
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_diagnostic_total_failure, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnRetry).setOnClickListener {
            dismiss()
            listener?.onRetry()
        }
    }

    interface Listener { fun onRetry() }

    companion object {
        @JvmStatic
        fun newInstance(): DiagnosticTotalFailureDialog = DiagnosticTotalFailureDialog()
    }
}
