/*
 * Shows a full-width, centered diagnostic dialog that cannot be cancelled by Back or by an outside
 * tap. onCreateDialog styles the window and sends Back-key releases to the hosting SplashActivity
 * instead of closing the dialog. onViewCreated wires the close button to dismiss(), and onDismiss
 * then notifies the optional listener.
 */
package com.valtavo.lib.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton

import androidx.fragment.app.DialogFragment

import com.valtavo.lib.R
import com.valtavo.lib.feature.splash.SplashActivity

import java.util.Objects

class DiagnosticCheckingDialog : DialogFragment() {

    private val tagLog = "DiagnosticCheckingDialog"

    /**
     * A plain field, so it is null after the fragment is recreated unless the caller assigns it
     * again, and a dismissal then notifies nobody.
     */
    var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Make it a simple dialog
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (window != null) {
            // A window feature must be requested before any content is added, so this has to
            // happen here, before the view is attached.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // MATCH_PARENT width with WRAP_CONTENT height spans the screen horizontally while the
            // height follows the layout, and the transparent background lets the layout's own
            // shape show.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.CENTER)
            // The attributes are set back on the window so that the window applies the changed dim
            // amount.
            val params = window.attributes
            params.dimAmount = 0.51f
            window.attributes = params
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Only ACTION_UP is handled, so one press calls handleDiagnosticBack exactly once. The
        // host must be a SplashActivity, otherwise the cast throws ClassCastException.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                (activity as SplashActivity).handleDiagnosticBack()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_diagnostic_checking, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every dismissal, including the one triggered by the close button.
        listener?.onDismissed()
    }

    override fun onResume() {
        super.onResume()
        val dialogView = dialog?.window?.decorView

        isAdded
        isVisible
        dialog?.isShowing
        dialogView?.isShown
        dialogView?.visibility
        dialogView?.alpha
    }

    override fun onStart() {
        super.onStart()
        val dialogWindow = dialog?.window
        val dialogView = dialogWindow?.decorView

        isAdded
        isVisible
        dialog?.isShowing
        dialogView?.isShown
        dialogView?.visibility
        dialogView?.alpha
        Objects.toString(dialogWindow?.attributes)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }
    }

    interface Listener { fun onDismissed() }
}
