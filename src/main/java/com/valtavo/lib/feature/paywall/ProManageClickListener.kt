/*
 * Handles clicks on the subscription-management screen, with one opcode per button. Opcodes 0 and
 * 2 both finish the host activity. Opcode 1 either shows the pending state or opens a link taken
 * from a string resource. Every other opcode starts an upgrade to the yearly plan through the
 * fragment's billing helper, or shows a preview message.
 */
package com.valtavo.lib.feature.paywall

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import com.valtavo.lib.R

/**
 * Click handlers of [ProManageFragment]: close (two entry points), managing the subscription and
 * upgrading to the yearly plan.
 */
internal class ProManageClickListener(
    @JvmField val fragment: ProManageFragment,
    @JvmField val opcode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (opcode) {
            // When the fragment is detached, activity is null and the click does nothing.
            0 -> (fragment.activity)?.finish()

            1 -> {
                // A null status or kind falls to the else branch, so the link is still opened.
                when (fragment.status?.kind) {
                    SubscriptionKind.PENDING, SubscriptionKind.ON_HOLD -> fragment.showPendingState()
                    else -> try {
                        fragment.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(2132017592)))
                        )
                    } catch (e: ActivityNotFoundException) { // no app can open the link
                        // When no installed app can handle the ACTION_VIEW intent, a fallback
                        // message is shown instead of the crash startActivity would otherwise
                        // cause.
                        fragment.showMessage(fragment.getString(R.string.pro_manage_tv_fallback))
                    }
                }
            }

            2 -> (fragment.activity)?.finish()

            else -> {
                val purchaseToken = fragment.status?.purchaseToken
                // A "preview" argument blocks the upgrade even when a purchase token exists.
                if (fragment.arguments?.getString("preview") != null || purchaseToken == null) {
                    fragment.showMessage("Preview: no purchase")
                } else {
                    // A null billingHelper turns the click into a no-op; the third argument is
                    // always false here.
                    fragment.billingHelper?.launchUpgrade(PaywallPlan.YEAR, purchaseToken, false)
                }
            }
        }
    }
}
