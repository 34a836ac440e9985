// Stand-in for shadowsocks-android's core (not served by any registry): service states and an
// in-process engine. There is no native tunnel: starting a profile reports Connecting then Connected,
// stopping reports Stopping then Stopped, each through the registered callbacks on the main thread.
// A timed session (setStartTime) ticks the time left every second and stops the service at zero.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.database.Profile

object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }

    /** The one engine of this process; the stand-in service hands it out from onBind. */
    val binder: Binder by lazy { Binder() }

    class Binder : IShadowsocksService.Stub() {
        private val handler = Handler(Looper.getMainLooper())
        private val callbacks = LinkedHashSet<IShadowsocksServiceCallback>()
        private val bandwidthListeners = HashMap<IShadowsocksServiceCallback, Long>()
        @Volatile
        private var state = State.Stopped
        private var profile: Profile? = null
        /** Session length for the next start, ms; -1 = unlimited. */
        private var startTime = -1L
        /** Time left of the running session, ms; -1 = unlimited. */
        private var timeLeft = -1L
        private val tick = object : Runnable {
            override fun run() {
                if (state != State.Connected || timeLeft < 0) return
                timeLeft = (timeLeft - 1000L).coerceAtLeast(0L)
                broadcast { it.timeTick(timeLeft) }
                if (timeLeft == 0L) stop() else handler.postDelayed(this, 1000L)
            }
        }

        override fun getState(): Int = state.ordinal

        override fun getProfileName(): String? = profile?.name

        override fun registerCallback(cb: IShadowsocksServiceCallback) {
            synchronized(callbacks) { callbacks.add(cb) }
        }

        override fun unregisterCallback(cb: IShadowsocksServiceCallback) {
            synchronized(callbacks) { callbacks.remove(cb) }
            stopListeningForBandwidth(cb)
        }

        override fun startListeningForBandwidth(cb: IShadowsocksServiceCallback, timeout: Long) {
            // No tunnel moves any traffic here, so no trafficUpdated report ever follows.
            synchronized(bandwidthListeners) { bandwidthListeners[cb] = timeout }
        }

        override fun stopListeningForBandwidth(cb: IShadowsocksServiceCallback) {
            synchronized(bandwidthListeners) { bandwidthListeners.remove(cb) }
        }

        override fun addOneTime() {
            handler.post {
                if (timeLeft >= 0) {
                    timeLeft += 3_600_000L
                    broadcast { it.timeTick(timeLeft) }
                }
            }
        }

        override fun setStartTime(time: Long) {
            handler.post {
                startTime = time
                if (state == State.Connecting || state == State.Connected) {
                    timeLeft = time
                    restartTicking()
                }
            }
        }

        /** Starts [profile] unless a connection is already up or on its way. */
        fun start(profile: Profile?) {
            if (state != State.Stopped && state != State.Idle) return
            if (profile == null) {
                changeState(State.Stopping)
                changeState(State.Stopped, "No profile selected")
                return
            }
            this.profile = profile
            timeLeft = startTime
            changeState(State.Connecting)
            handler.post {
                if (state == State.Connecting) {
                    changeState(State.Connected)
                    restartTicking()
                }
            }
        }

        fun stop() {
            if (!state.canStop) return
            handler.removeCallbacks(tick)
            changeState(State.Stopping)
            handler.post { changeState(State.Stopped) }
        }

        /** A running connection is restarted with the profile selected by then. */
        fun reload() {
            if (!state.canStop) return
            stop()
            handler.post { start(Core.currentProfile) }
        }

        private fun restartTicking() {
            handler.removeCallbacks(tick)
            if (state == State.Connected && timeLeft >= 0) {
                val left = timeLeft
                handler.post { broadcast { it.timeTick(left) } }
                if (left > 0) handler.postDelayed(tick, 1000L) else stop()
            }
        }

        private fun changeState(s: State, msg: String? = null) {
            state = s
            val name = profile?.name
            handler.post { broadcast { it.stateChanged(s.ordinal, name, msg) } }
        }

        private fun broadcast(work: (IShadowsocksServiceCallback) -> Unit) {
            val snapshot = synchronized(callbacks) { callbacks.toList() }
            for (cb in snapshot) try {
                work(cb)
            } catch (_: RemoteException) {
            }
        }
    }
}
