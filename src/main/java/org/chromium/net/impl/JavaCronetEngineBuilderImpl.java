/*
 * Collects engine settings in fields inherited from CronetEngineBuilderImpl and builds a
 * JavaCronetEngine from this builder. Each setter returns this for chaining. Some setters accept
 * their argument without storing it, and others pass only part of it on to inherited helpers.
 * build() fills in a default user agent only when none was set, so setUserAgent must run before
 * build to take effect.
 */
package org.chromium.net.impl;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.ProxyOptions;

public class JavaCronetEngineBuilderImpl extends CronetEngineBuilderImpl {
    /**
     * Shared by every builder in the process. It starts at 0, which means no value has been stored
     * yet.
     */
    public static final AtomicLong p = new AtomicLong(0L);

    public JavaCronetEngineBuilderImpl(Context context) {
        super(context);
    }

    @Override
    public final ExperimentalCronetEngine build() {
        if (f == null) {
            f = getDefaultUserAgent();
        }
        return new JavaCronetEngine(this);
    }

    @Override
    public final long getLogCronetInitializationRef() {
        // a.a() is evaluated on every call, but only the first call that finds 0 stores its value;
        // later calls return the stored value. Example: if the first call stores 42, a later call
        // returns 42 even when a.a() now gives 43.
        p.compareAndSet(0, a.a());
        return p.get();
    }

    @Override
    public final ICronetEngineBuilder setExperimentalOptions(String options) {
        l = options;
        return this;
    }

    @Override
    public final ICronetEngineBuilder setUserAgent(String userAgent) {
        f = userAgent;
        return this;
    }

    @Override
    public final ICronetEngineBuilder setStoragePath(String value) {
        // The path is checked when it is set, not at build, so the directory must already exist.
        // If the check fails, g keeps its previous value.
        if (!new File(value).isDirectory()) {
            throw new IllegalArgumentException("Storage path must be set to existing directory");
        }
        g = value;
        return this;
    }

    @Override
    public final ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
        // The loader is accepted but not stored.
        return this;
    }

    @Override
    public final ICronetEngineBuilder enableQuic(boolean value) {
        h = value;
        return this;
    }

    @Override
    public final ICronetEngineBuilder enableSdch(boolean value) {
        return this;
    }

    @Override
    public final ICronetEngineBuilder enableHttp2(boolean value) {
        i = value;
        return this;
    }

    @Override
    public final ICronetEngineBuilder enableBrotli(boolean value) {
        j = value;
        return this;
    }

    @Override
    public final ICronetEngineBuilder setThreadPriority(int priority) {
        return this;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
        // Only cacheMode is passed to the inherited helper; maxSize is not passed on.
        c(cacheMode);
        return this;
    }

    @Override
    public final ICronetEngineBuilder addPublicKeyPins(String hostName, Set pinsSha256,
                                                 boolean includeSubdomains, Date expirationDate) {
        // includeSubdomains is not passed on.
        a(hostName, pinsSha256, expirationDate);
        return this;
    }

    @Override
    public final ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(
            boolean value) {
        e = value;
        return this;
    }

    @Override
    public final ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
        // Only the host is passed on; both ports are left out.
        b(host);
        return this;
    }

    @Override
    public final ICronetEngineBuilder enableNetworkQualityEstimator(boolean value) {
        m = value;
        return this;
    }

    @Override
    public final ICronetEngineBuilder setProxyOptions(@Nullable ProxyOptions proxyOptions) {
        // A null value skips both checks and is accepted.
        if (proxyOptions != null) {
            // Both checks throw AssertionError, which is an Error rather than an Exception, so
            // catch (Exception) blocks do not stop it.
            if (VersionSafeCallbacks.ApiVersion.a() < 38) {
                throw new AssertionError("This should have not been created: the Cronet API being "
                        + "used has an ApiLevel of " + VersionSafeCallbacks.ApiVersion.a() + ", but setProxyOptions "
                        + "was added in ApiLevel 38");
            }
            if (proxyOptions.getProxyList().isEmpty()) {
                throw new AssertionError("The list of proxies should never be empty, this is "
                        + "checked in the API layer");
            }
        }
        // The options are only validated; this engine does not apply them.
        return this;
    }
}
