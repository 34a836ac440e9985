// Stand-in for Google Play services Nearby Connections (play-services-nearby, not served by any registry):
// the devices of this process reach each other here. A discovering client finds the advertising
// clients of its service id, a connection is made once both sides accepted it, and a payload sent
// over it reaches the peer's PayloadCallback. Callbacks arrive on the main thread, as they do on a
// device.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-process medium stands in for the radio link, where clients made by newClient are the
 * endpoints and every discovery, connection and payload event is posted to the main thread. Unlike
 * Nearby Connections, which reaches other devices over the air, only clients of this one process
 * ever meet. The options and their strategy are ignored, so one client may hold many connections
 * at once. Failures come back as IllegalStateException named after a status, not as ApiException.
 */
public final class LocalMedium {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Client> CLIENTS = new ArrayList<>();
    private static int nextEndpoint = 1;

    private LocalMedium() {
    }

    public static synchronized ConnectionsClient newClient() {
        Client client = new Client("EP" + (nextEndpoint++));
        CLIENTS.add(client);
        return client;
    }

    private static synchronized Client find(String endpointId) {
        for (Client client : CLIENTS) {
            if (client.endpointId.equals(endpointId)) return client;
        }
        return null;
    }

    private static final class Link {
        final Client peer;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloadCallback;
        boolean accepted;
        boolean connected;

        Link(Client peer, ConnectionLifecycleCallback lifecycle) {
            this.peer = peer;
            this.lifecycle = lifecycle;
        }
    }

    private static final class Client implements ConnectionsClient {
        final String endpointId;
        String name;
        String advertisedService;
        ConnectionLifecycleCallback advertisingCallback;
        String discoveredService;
        EndpointDiscoveryCallback discoveryCallback;
        final List<Link> links = new ArrayList<>();

        Client(String endpointId) {
            this.endpointId = endpointId;
        }

        Link linkTo(String peerId) {
            for (Link link : links) {
                if (link.peer.endpointId.equals(peerId)) return link;
            }
            return null;
        }

        @Override
        public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                AdvertisingOptions options) {
            synchronized (LocalMedium.class) {
                if (advertisedService != null) {
                    return Tasks.forException(new IllegalStateException("STATUS_ALREADY_ADVERTISING"));
                }
                this.name = name;
                this.advertisedService = serviceId;
                this.advertisingCallback = callback;
                for (Client other : CLIENTS) {
                    if (other != this && serviceId.equals(other.discoveredService)) {
                        other.found(this);
                    }
                }
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
            synchronized (LocalMedium.class) {
                if (discoveredService != null) {
                    return Tasks.forException(new IllegalStateException("STATUS_ALREADY_DISCOVERING"));
                }
                this.discoveredService = serviceId;
                this.discoveryCallback = callback;
                for (Client other : CLIENTS) {
                    if (other != this && serviceId.equals(other.advertisedService)) {
                        found(other);
                    }
                }
            }
            return Tasks.forResult(null);
        }

        void found(Client advertiser) {
            EndpointDiscoveryCallback callback = discoveryCallback;
            DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedService, advertiser.name);
            MAIN.post(() -> callback.onEndpointFound(advertiser.endpointId, info));
        }

        @Override
        public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
            synchronized (LocalMedium.class) {
                Client target = find(endpointId);
                if (target == null || target.advertisedService == null || linkTo(endpointId) != null) {
                    return Tasks.forException(new IllegalStateException("STATUS_ENDPOINT_UNKNOWN"));
                }
                Link mine = new Link(target, callback);
                Link theirs = new Link(this, target.advertisingCallback);
                links.add(mine);
                target.links.add(theirs);
                ConnectionInfo toTarget = new ConnectionInfo(name, true);
                ConnectionInfo toMe = new ConnectionInfo(target.name, false);
                MAIN.post(() -> theirs.lifecycle.onConnectionInitiated(this.endpointId, toTarget));
                MAIN.post(() -> mine.lifecycle.onConnectionInitiated(endpointId, toMe));
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
            synchronized (LocalMedium.class) {
                Link mine = linkTo(endpointId);
                if (mine == null) {
                    return Tasks.forException(new IllegalStateException("STATUS_ENDPOINT_UNKNOWN"));
                }
                mine.payloadCallback = payloadCallback;
                mine.accepted = true;
                Link theirs = mine.peer.linkTo(this.endpointId);
                if (theirs != null && theirs.accepted) {
                    mine.connected = true;
                    theirs.connected = true;
                    ConnectionResolution ok = new ConnectionResolution(Status.RESULT_SUCCESS);
                    MAIN.post(() -> mine.lifecycle.onConnectionResult(endpointId, ok));
                    MAIN.post(() -> theirs.lifecycle.onConnectionResult(this.endpointId, ok));
                }
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> sendPayload(String endpointId, Payload payload) {
            synchronized (LocalMedium.class) {
                Link mine = linkTo(endpointId);
                Link theirs = mine == null ? null : mine.peer.linkTo(this.endpointId);
                if (mine == null || !mine.connected || theirs == null) {
                    return Tasks.forException(new IllegalStateException("STATUS_ENDPOINT_UNKNOWN"));
                }
                PayloadCallback receiver = theirs.payloadCallback;
                // Unlike the library, which also reports the transfer to both sides through
                // onPayloadTransferUpdate, only onPayloadReceived is called here.
                MAIN.post(() -> receiver.onPayloadReceived(this.endpointId, payload));
            }
            return Tasks.forResult(null);
        }

        @Override
        public void stopAdvertising() {
            synchronized (LocalMedium.class) {
                advertisedService = null;
                advertisingCallback = null;
            }
        }

        @Override
        public void stopDiscovery() {
            synchronized (LocalMedium.class) {
                discoveredService = null;
                discoveryCallback = null;
            }
        }

        @Override
        public void disconnectFromEndpoint(String endpointId) {
            synchronized (LocalMedium.class) {
                Link mine = linkTo(endpointId);
                if (mine == null) return;
                links.remove(mine);
                Link theirs = mine.peer.linkTo(this.endpointId);
                if (theirs != null) {
                    mine.peer.links.remove(theirs);
                    if (theirs.connected) {
                        MAIN.post(() -> theirs.lifecycle.onDisconnected(this.endpointId));
                    }
                }
            }
        }
    }
}
