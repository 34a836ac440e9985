/*
 * Decides, as a boxed Boolean, whether servers must be reloaded, using settings and cache held by
 * the repository. App.forceServerRefresh wins outright, and an empty cached server list for the
 * chosen protocol also forces a reload. Otherwise the on-start rule or the age check decides. It
 * runs synchronously and can block on the database.
 */
package app.refresh;

import com.valtavo.lib.App;
import com.valtavo.lib.Preferences;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.repo.RepositoryImpl;
import com.valtavo.lib.util.Protocol;

import io.reactivex.Single;
import io.reactivex.internal.observers.BlockingMultiObserver;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Decides whether the server list has to be loaded again. */
public final class RefreshCheck implements Callable {

    public final RepositoryImpl repository;
    /**
     * Gates only the on-start rule; when false, only the day-old or empty-list checks can yield
     * true.
     */
    public final boolean forceRefresh;

    public RefreshCheck(RepositoryImpl repository, boolean forceRefresh) {
        this.repository = repository;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final Object call() {

        SettingPreferences settingPreferences = this.repository.settingPreferences;
        if (App.forceServerRefresh) {
            return true;
        } else {
            Preferences preferences = this.repository.preferences;
            String protocolKey = Protocol.fromId(settingPreferences.getSelectedProtocol()).key;
            // Load time is kept per protocol; a missing entry reads as 0, so the difference is
            // huge and the result is true once the list is non-empty.
            long lastLoadTime = preferences.sharedPreferences.getLong("key_last_load_time".concat(protocolKey), 0L);
            long currentTime = new Date().getTime();
            // Example: a list loaded 25 hours ago gives 90,000,000 ms, above 86,400,000 ms, so the
            // result is true.
            long difference = currentTime - lastLoadTime;
            Single single = this.repository.vpnDao.getServers(protocolKey);
            BlockingMultiObserver observer = new BlockingMultiObserver<>();
            single.subscribe(observer);
            // Blocks the calling thread until the DAO's Single emits.
            List servers = (List) observer.blockingGet();
            if (servers.isEmpty()) {
                return true;
            }
            // Reload on start when enabled in the settings, or when the cached list is older than a day
            boolean needsRefresh = (!App.serverListUpdated && settingPreferences.getAdSettings().getListUpWhenStart() == 1 && this.forceRefresh) || ( difference > (TimeUnit.DAYS.toMillis(1)));
            return needsRefresh;
        }

    }

}
