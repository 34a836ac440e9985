/*
 * Runs one of many unrelated tasks, chosen by the kind that is fixed at construction, so one
 * Runnable class serves many call sites. The tasks include flushing App's queued tasks, clearing
 * and refreshing App caches, and keeping the main looper alive through one specific input-event
 * exception. Another records the package update time. Ids outside 3 to 8 show a retry toast.
 */
package androidx.room;

import android.os.Looper;
import android.widget.Toast;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.preference.DataStore;
import com.github.shadowsocks.preference.RoomPreferenceDataStore;
import com.valtavo.lib.App;

import java.util.ArrayList;

public final class AppTask implements Runnable {
    public final int kind;

    public AppTask(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 3:
                ArrayList<Runnable> snapshot;
                // The queue is copied and cleared while holding the lock, then run after the lock
                // is released. Tasks added during the run wait for a later flush instead of
                // joining this one.
                synchronized (App.initLock) {
                    ArrayList<Runnable> pending = App.pendingRunnables;
                    snapshot = new ArrayList<>(pending);
                    pending.clear();
                }
                for (Runnable runnable : snapshot) {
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
                App.interstitialAd = null;
                App.loadInterstitialAd(App.instance);
                return;
            case 5:
                App.interstitialAd2 = null;
                App.loadInterstitialAd2(App.instance);
                return;
            case 6:
                App.interstitialAd2 = null;
                App.loadInterstitialAd2(App.instance);
                return;
            case 7:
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
                RoomPreferenceDataStore store = DataStore.INSTANCE.getPublicStore();
                // Stores the package's lastUpdateTime under the key assetUpdateTime in the
                // Room-backed store taken from DataStore.publicStore.
                store.putLong("assetUpdateTime", Core.INSTANCE.getPackageInfo().lastUpdateTime);
                return;
            default:
                App app = App.instance;
                if (app != null) {
                    // The toast uses the long length, and is skipped when App.instance
                    // is null, so an early call does nothing.
                    Toast.makeText(app, "Try again later. Service unavailable.", Toast.LENGTH_LONG).show();
                }
                return;
        }
    }
}
