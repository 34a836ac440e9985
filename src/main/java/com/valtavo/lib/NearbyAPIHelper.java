/*
 * Links two devices over the Nearby Connections API and passes one text message between them. Both
 * sides use the P2P_POINT_TO_POINT strategy and the same service id. The discovering side requests
 * a connection to every endpoint it finds, and both sides accept any connection that is started.
 * Once a connection succeeds, the side whose isAdvertising flag is set sends the stored message as
 * a byte payload. Incoming byte payloads are decoded to a String and handed to messageListener.
 * NearbyCallback sets the isAdvertising and isDiscovering flags when the start tasks finish.
 */
package com.valtavo.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.util.Objects;

public class NearbyAPIHelper {
    private static final String TAG = "NearbyAPIHelper";
    /**
     * Id of the endpoint from the latest successful connection; null until the first one succeeds.
     */
    public String endpointId;
    public final String message;
    public final ConnectionsClient connectionsClient;

    /**
     * NearbyCallback sets this true when advertising starts and false when it fails;
     * onConnectionResult sends the message only while it is true.
     */
    public boolean isAdvertising = false;
    public boolean isDiscovering = false;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Context context;
    public final OnMessageReceivedListener messageListener;
    /**
     * Optional. NearbyCallback reports advertising success or failure through it only when it is
     * non-null, and the constructor leaves it null.
     */
    public Listener statusListener = null;

    /**
     * The same listener object becomes the message receiver, and the Nearby client is taken from
     * the given context.
     */
    public NearbyAPIHelper(Context context, String message, OnMessageReceivedListener listener) {
        this.context = context;
        this.message = message;
        this.messageListener = listener;
        connectionsClient = Nearby.getConnectionsClient(context);
    }

    // Unified start method
    public final void start(Activity activity) {
        // Without the permissions, it asks for them with request code 1001 and checks again once,
        // after 3000 ms. If they are granted by then, discovery starts; otherwise no further check
        // is scheduled.
        if (!hasPermissions()) {
            // These lists match the ones in hasPermissions, since the delayed check tests against
            // those. API 31 and later ask for coarse location and Bluetooth advertising; older
            // versions ask for coarse location only.
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADVERTISE} :
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADVERTISE } :
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION });

            ActivityCompat.requestPermissions(activity, permissions, 1001);

            // Retry after a short delay
            Runnable retry = new Runnable() {
                @Override
                public void run() {
                    if (hasPermissions()) {
                        startDiscovery();
                    }
                }
            };
            // Posted to the main-looper handler, so the check runs on the UI thread.
            handler.postDelayed(retry, 3000L);
            return;
        }

        // Both branches start discovery, so TVs and phones take the same path.
        if (App.isTelevision()) {
            startDiscovery();  // TV var sa discovery
        } else {
            startDiscovery();  // telefon sa discovery
        }
    }

    public final void startAdvertising() {
        // Advertises under the same service id that discovery looks for, with connectionCallback
        // handling incoming requests. NearbyCallback modes 2 and 3 record success and failure.
        AdvertisingOptions advertOptions = new AdvertisingOptions.Builder()
                .setStrategy(Strategy.P2P_POINT_TO_POINT)
                .build();

        connectionsClient.startAdvertising(
                "Device A",                       // Advertise info
                "com.example.app.SERVICE_ID",     // Same serviceId as discovery
                connectionCallback,               // Required callback
                advertOptions)
                .addOnSuccessListener(new NearbyCallback(this,2))
                .addOnFailureListener(new NearbyCallback(this,3));
    }

    public final void startDiscovery() {
        // NearbyCallback mode 0 sets isDiscovering on success; mode 1 logs a failure and clears
        // the flag.
        DiscoveryOptions discoveryOptions = new DiscoveryOptions.Builder()
                .setStrategy(Strategy.P2P_POINT_TO_POINT)
                .build();

        connectionsClient.startDiscovery(
                "com.example.app.SERVICE_ID", // SERVICE_ID must match!
                discoveryCallback,
                discoveryOptions)
                .addOnSuccessListener(new NearbyCallback(this,0))
                .addOnFailureListener(new NearbyCallback(this,1));
    }

    // Callback when a connection is initiated (accept it)
    public final ConnectionLifecycleCallback connectionCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
            // Every connection that is started is accepted without looking at connectionInfo, and
            // payloadCallback receives its data.
            connectionsClient.acceptConnection(endpointId, payloadCallback);
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution result) {
            // On success both sides store the endpoint id, but only the advertising side sends; a
            // discovering side just waits for a payload.
            if (result.getStatus().isSuccess()) {
                NearbyAPIHelper.this.endpointId = endpointId;
                if (!isAdvertising) return;
                String message = NearbyAPIHelper.this.message;
                if (endpointId != null) {
                    // getBytes here and new String in onPayloadReceived both use the platform
                    // default charset, which is UTF-8 on Android, so the text arrives unchanged.
                    Payload payload = Payload.fromBytes(message.getBytes());
                    connectionsClient.sendPayload(NearbyAPIHelper.this.endpointId, payload)
                            .addOnSuccessListener(unused -> { })
                            .addOnFailureListener(e -> Log.e(TAG, "sendPayload failed.", e));
                } else {
                    Log.e(TAG, "No endpoint connected to send message.");
                }
            } else {
                Objects.toString(result.getStatus());
            }
        }

        @Override
        public void onDisconnected(String endpointId) {

        }
    };

    // Receive messages from the other device
    public final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            // Only BYTES payloads are handled; file and stream payloads are ignored. The message
            // listener is optional.
            if (payload.getType() == Payload.Type.BYTES) {
                String message = new String(payload.asBytes());
                if (messageListener!=null) {
                    messageListener.onMessageReceived(message);
                }
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {

        }
    };

    // Only needed for discovery side
    public final EndpointDiscoveryCallback discoveryCallback = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo endpointInfo) {
            // Each found endpoint gets a connection request that uses connectionCallback, so both
            // sides share the same accept-and-send logic.
            connectionsClient.requestConnection(
                    "Device B", // Local info
                    endpointId,             // Endpoint ID of the advertiser
                    connectionCallback)
                    .addOnSuccessListener(unused -> { })
                    .addOnFailureListener(e -> Log.e(TAG, "requestConnection failed.", e));
        }

        @Override
        public void onEndpointLost(String endpointId) {
        }
    };

    public interface OnMessageReceivedListener {
        void onMessageReceived(String message);
    }

    /**
     * Returns true only when every permission for the running API level is granted; the first
     * denied entry returns false at once.
     */
    public final boolean hasPermissions() {
        String[] requiredPermissions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADVERTISE,

            };
        } else {
            requiredPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        }

        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Told whether advertising started (true) or failed (false). */
    public interface Listener {
        void onAdvertisingChanged(boolean advertising);
    }
}
