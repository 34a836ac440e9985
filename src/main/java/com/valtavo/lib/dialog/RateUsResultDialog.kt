/*
 * Shows a positive or negative result card and reports which button the user pressed. Callers
 * build it with newInstance, which stores the result flag in the fragment arguments so
 * onViewCreated can read it back even after recreation, and attach a Listener through setListener.
 * onViewCreated styles the window, picks title and body strings from the flag, and wires both
 * buttons to notify the listener and then dismiss. The listener lives only in a field and is
 * cleared in onDestroyView, so after recreation it stays null until set again, and the buttons
 * then only dismiss.
 */
package com.valtavo.lib.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerFrameLayout
import com.valtavo.lib.App
import com.valtavo.lib.R

class RateUsResultDialog : DialogFragment() {

    /**
     * Callbacks for the two buttons; onPrimaryClick receives the same flag the dialog was created
     * with.
     */
    interface Listener {
        fun onPrimaryClick(isPositive: Boolean)
        fun onClose()
    }

    private var listener: Listener? = null

    /**
     * Returns the dialog itself so the call can be chained after newInstance; the listener is not
     * kept in the arguments, so it does not survive recreation.
     */
    fun setListener(l: Listener) = apply { listener = l }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is built, to take effect.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_rate_us_result, container, false)

    override fun onStart() {
        super.onStart()
        // Runs in onStart, once the dialog window exists, so the width fills the screen while the
        // height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.apply {
            decorView.apply {
                // Side inset of 16 dp in pixels, for example 32 px at density 2.0; with the
                // transparent background below, this margin shows what lies behind the dialog.
                val hPad = (16 * resources.displayMetrics.density).toInt()
                val vPad = 0
                setPadding(hPad, vPad, hPad, vPad)
            }
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }

        // Throws if the dialog was not built through newInstance, because the arguments are then
        // null.
        val isPositive = requireArguments().getBoolean(ARG_IS_POSITIVE)

        val shimmerLayout = view.findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
        val lottieAnimation = view.findViewById<LottieAnimationView>(R.id.lottieAnimation)
        val tvTitle = view.findViewById<TextView>(R.id.tv_rate_us_title)
        val tvBody = view.findViewById<TextView>(R.id.tv_rate_us_body)
        val btnPrimary = view.findViewById<AppCompatButton>(R.id.btn_rate_us_primary)
        val closeButton = view.findViewById<ImageButton>(R.id.close_button)

        // Shimmer overlay, shown only for the positive result
        val shimmerBuilder = Shimmer.AlphaHighlightBuilder().f(1200L)
        shimmerBuilder.a.c = 0
        shimmerBuilder.a.o = true
        val shimmer = shimmerBuilder
            .d(0f)
            .i(500L)
            .g(0.7f)
            .h(0.15f)
            .e(0.35f)
            .a()

        if (isPositive) {
            shimmerLayout.visibility = View.VISIBLE
        } else {
            shimmerLayout.visibility = View.GONE
        }
        // The shimmer is attached in both cases; for the negative result it sits on a view that is
        // GONE.
        shimmerLayout.setShimmer(shimmer)

        tvTitle.text = getString(
            if (isPositive) R.string.rate_us_share_title_positive
            else R.string.rate_us_share_title_negative
        )
        tvBody.text = getString(
            if (isPositive) R.string.rate_us_share_body_positive
            else R.string.rate_us_share_body_negative
        )

        btnPrimary.text = getString(R.string.rate_us_share_primary_btn)
        if (App.isTv()) {
            // On TV the primary button takes focus after 500 ms, so remote navigation starts on
            // it.
            btnPrimary.postDelayed({ btnPrimary.requestFocus() }, 500)
        }

        btnPrimary.setOnClickListener {
            listener?.onPrimaryClick(isPositive)
            // dismissAllowingStateLoss lets the click close the dialog even after the host has
            // saved its state, where plain dismiss would throw.
            dismissAllowingStateLoss()
        }
        closeButton.setOnClickListener {
            listener?.onClose()
            dismissAllowingStateLoss()
        }

        // Deferred by 500 ms
        lottieAnimation.postDelayed({ lottieAnimation.d() }, 500)
    }

    override fun onDestroyView() {
        listener = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_IS_POSITIVE = "arg_is_positive"

        /** Plays the result animation, as the deferred call in onViewCreated does (RateUsAnimationRunnable). */
        @JvmStatic
        fun playAnimation(view: LottieAnimationView) = view.d()

        /**
         * This is the only place that fills ARG_IS_POSITIVE, which onViewCreated requires.
         */
        fun newInstance(isPositive: Boolean): RateUsResultDialog {
            return RateUsResultDialog().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_POSITIVE, isPositive)
                }
            }
        }
    }
}
