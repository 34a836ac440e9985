package shared

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.valtavo.lib.feature.naviagation.NavigationActivity

/** The VPN engine's configure intent: its notification opens the main screen. */
class CoreConfigurer(private val requestCode: Int) : (Context) -> PendingIntent {
    override fun invoke(context: Context): PendingIntent = PendingIntent.getActivity(
        context, requestCode,
        Intent(context, NavigationActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        PendingIntent.FLAG_IMMUTABLE
    )
}
