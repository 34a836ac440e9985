/*
 * Runs one of many unrelated tasks, chosen by the id in a that is fixed at construction, so one
 * Runnable class serves many call sites. The tasks include flushing App's queued tasks, clearing
 * and refreshing App caches, and keeping the main looper alive through one specific input-event
 * exception. Others record the package update time or call static SDK hooks. Ids outside 0 to 20
 * show a retry toast.
 */
package androidx.room;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import butterknife.internal.DebouncingOnClickListener;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.preference.DataStore;
import com.github.shadowsocks.preference.RoomPreferenceDataStore;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import com.inmobi.media.Fm;
import com.inmobi.media.Lm;
import com.inmobi.media.X3;
import com.inmobi.media.Y5;
import com.inmobi.media.hj;
import com.inmobi.media.qk;
import com.services.BillingClientHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.util.MotionEventGuard;
import com.vungle.ads.internal.AnalyticsClient;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class b implements Runnable {
    public final int a;

    public b(int i) {
        this.a = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                throw null;
            case 1:
                DebouncingOnClickListener.c = true;
                return;
            case 2:
                int i = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            case 3:
                ArrayList snapshot;
                // The queue is copied and cleared while holding the lock, then run after the lock
                // is released. Tasks added during the run wait for a later flush instead of
                // joining this one.
                synchronized (App.pendingTasksLock) {
                    ArrayList pending = App.pendingTasks;
                    snapshot = new ArrayList(pending);
                    pending.clear();
                }
                for (Runnable runnable : (ArrayList<Runnable>) snapshot) {
                    // Each task's exception is caught and printed, so one failing task does not
                    // stop the rest of the snapshot.
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case 4:
                // The cache field is nulled before the refresh is called with App.instance. Cases
                // 5 and 6 do the same for the secondary cache.
                App.primaryCache = null;
                App.refreshPrimary(App.instance);
                return;
            case 5:
                App.secondaryCache = null;
                App.refreshSecondary(App.instance);
                return;
            case 6:
                App.secondaryCache = null;
                App.refreshSecondary(App.instance);
                return;
            case 7:
                WeakHashMap<FragmentManager, Boolean> weakHashMap = MotionEventGuard.fragmentManagers;
                // Keeps the main looper running when an input event is reported as recycled twice.
                loop:
                while (true) {
                    try {
                        // Looper.loop blocks while processing the current thread's queue. A normal
                        // return ends the task, and a RuntimeException is inspected below.
                        Looper.loop();
                        return;
                    } catch (RuntimeException e) {
                        String message = e.getMessage();
                        // An exception is swallowed only if its message contains "recycled twice"
                        // and a stack frame belongs to android.view.InputEvent. In that case the
                        // labelled loop re-enters Looper.loop so the queue keeps running.
                        if (message != null && message.contains("recycled twice")) {
                            StackTraceElement[] stackTrace = e.getStackTrace();
                            for (StackTraceElement stackTraceElement : stackTrace) {
                                if ("android.view.InputEvent".equals(stackTraceElement.getClassName())) {
                                    continue loop;
                                }
                            }
                        }
                        // Any other RuntimeException, including one with a null message, is
                        // rethrown unchanged and ends the loop.
                        throw e;
                    }
                }
            case 8:
                Core core = Core.INSTANCE;
                RoomPreferenceDataStore store = DataStore.b;
                // Stores the package's lastUpdateTime under the key assetUpdateTime in the
                // Room-backed store taken from DataStore.b.
                store.d(((PackageInfo) Core.i.getValue()).lastUpdateTime, "assetUpdateTime");
                return;
            case 9:
                AnalyticsClient.a();
                return;
            case 10:
                Fm.b();
                return;
            case 11:
                Lm.d();
                return;
            case 12:
                X3.a();
                return;
            case 13:
                Y5.H();
                return;
            case 14:
                Y5.F();
                return;
            case 15:
                Y5.N();
                return;
            case 16:
                Y5.J();
                return;
            case 17:
                Y5.P();
                return;
            case 18:
                Y5.L();
                return;
            case 19:
                hj.c();
                return;
            case 20:
                qk.b();
                return;
            default:
                BillingClientHelper.Companion companion = BillingClientHelper.Companion;
                App app = App.instance;
                if (app != null) {
                    // The toast uses duration 1, the long length, and is skipped when App.instance
                    // is null, so an early call does nothing.
                    Toast.makeText(app, "Try again later. Service unavailable.", 1).show();
                }
                return;
        }
    }
}
