package androidx.profileinstaller;

import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.functions.FirebaseFunctions$Companion$maybeInstallProviders$2$1;
import com.valtavo.lib.App;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Context-bound task selected by a; kinds 3 to 11 and any value above them call into App with the
 * stored context.
 */
public final class b implements Runnable {
    public final int a;
    public final Context b;

    public b(Context context, int i) {
        this.a = i;
        this.b = context;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                // Re-run this task as kind 1 on a single background thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new b(this.b, 1));
                return;
            case 1:
                androidx.arch.core.executor.a_2 executor = new androidx.arch.core.executor.a_2(1);
                ProfileInstaller.DiagnosticsCallback callback = ProfileInstaller.a;
                // The false argument is passed straight through; the stored context is the one
                // used for profile installation.
                ProfileInstaller.b(this.b, executor, callback, false);
                return;
            case 2:
                // Installs the security provider without blocking the calling thread; the result
                // goes to the given listener.
                ProviderInstaller.installIfNeededAsync(this.b, new FirebaseFunctions$Companion$maybeInstallProviders$2$1());
                return;
            case 3:
                App.startInit(this.b);
                return;
            case 4:
                App.startSetup(this.b);
                return;
            case 5:
                App.refresh(this.b);
                return;
            case 6:
                App.load(this.b);
                return;
            case 7:
                App.update(this.b);
                return;
            case 8:
                App.prepare(this.b);
                return;
            case 9:
                App.update(this.b);
                return;
            case 10:
                App.refresh(this.b);
                return;
            case 11:
                App.update(this.b);
                return;
            default:
                App.refresh(this.b);
                return;
        }
    }
}
