/*
 * Handles checked changes of the settings fragment's switches and radios by an action code fixed
 * at construction. Most codes pass the new state to the presenter. Code 0 also recreates the
 * activity, code 6 toggles the VPN service, and codes 7, 9 and 10 select a protocol. Code 8 deals
 * with the system VPN settings, and the default code starts or stops Nearby advertising through
 * the fragment's NearbyAPIHelper. Some branches set other buttons checked, which can fire those
 * buttons' own listeners in turn.
 */
package com.valtavo.lib.feature.settings;

import ads_mobile_sdk.AlwaysOnDismissListener;
import ads_mobile_sdk.VpnSettingsClickListener;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.valtavo.lib.App;
import com.valtavo.lib.NearbyAPIHelper;
import com.valtavo.lib.feature.naviagation.DismissClickListener;
import com.valtavo.lib.feature.naviagation.NavigationActivity;
import com.valtavo.lib.util.Protocol;

public final class SettingSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final int action;
    public final SettingFragment fragment;

    public SettingSwitchListener(SettingFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (action) {
            case 0: {
                fragment.presenter.setEngMode(isChecked);
                // The activity is recreated only after the value is saved, so it rebuilds with the
                // new setting.
                fragment.getActivity().recreate();
                break;
            }
            case 1: {
                fragment.presenter.setStartVpn(isChecked);
                break;
            }
            case 2: {
                // Ping-server and the min-clients option behave like radio buttons. Checking ping
                // clears min-clients and stores that change.
                if (isChecked && fragment.minClientsServerRadio.isChecked()) {
                    fragment.minClientsServerRadio.setChecked(false);
                    fragment.presenter.setFindMinClientsServer(false);
                }
                // If neither option is checked after that, the fragment refreshes its text colors
                // with true.
                if (!fragment.pingServerRadio.isChecked() && !fragment.minClientsServerRadio.isChecked()) {
                    fragment.updateTextColors(true);
                }
                // Stored last; when enabling, setPingServer also calls updateTextColors(false)
                // while the view is attached.
                fragment.presenter.setPingServer(isChecked);
                break;
            }
            case 3: {
                fragment.presenter.setDisconnectNotify(isChecked);
                break;
            }
            case 4: {
                fragment.presenter.setSortByPing(isChecked);
                break;
            }
            case 5: {
                fragment.presenter.setGroupByCountry(isChecked);
                break;
            }
            case 6: {
                fragment.presenter.setPushAlways(isChecked);
                // The setting is stored first, and then the host, cast to NavigationActivity,
                // toggles the VPN service; a detached fragment only stores the setting.
                if (fragment.getActivity() != null) {
                    ((NavigationActivity) fragment.getActivity()).toggleVpnService(isChecked);
                }
                break;
            }
            case 7: {
                // Cases 7, 9 and 10 share one pattern. While App.isConnected is set, the
                // protocol cannot change, so the radio is unchecked and the view is resynced from
                // the stored protocol.
                if (!App.isConnected && fragment.modeZeroSwitch != null) {
                    fragment.modeZeroSwitch.setChecked(isChecked);
                }
                // Unchecking while disconnected also only resyncs from storage, so the stored
                // protocol changes only when a radio is checked while disconnected.
                if (App.isConnected || !isChecked) {
                    fragment.modeZero.setChecked(false);
                    fragment.presenter.refreshProtocol();
                } else {
                    fragment.presenter.setProtocol(Protocol.OPENVPN);
                }
                break;
            }
            case 8: {
                // Checking shows a dialog whose positive button runs VpnSettingsClickListener code
                // 1 and whose dismissal runs AlwaysOnDismissListener code 3; unchecking opens the
                // system VPN settings directly.
                if (isChecked) {
                    AlertDialog dialog = new AlertDialog.Builder(fragment.activityContext).create();
                    dialog.setTitle(fragment.getString(2132017605));
                    dialog.setMessage(fragment.getString(2132017604,
                            fragment.getString(2132017223),
                            fragment.getString(2132017223)));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(2132017603), new VpnSettingsClickListener(fragment, 1));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getString(2132017261), new DismissClickListener());
                    dialog.setOnDismissListener(new AlwaysOnDismissListener(fragment, 3));
                    dialog.show();
                } else {
                    try {
                        // A device with no activity for this action throws
                        // ActivityNotFoundException, which is caught and printed.
                        Intent intent = new Intent("android.net.vpn.SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 9: {
                // Same pattern as code 7, for the modeTwo radio and WG.
                if (!App.isConnected && fragment.modeTwoSwitch != null) {
                    fragment.modeTwoSwitch.setChecked(isChecked);
                }
                if (App.isConnected || !isChecked) {
                    fragment.modeTwo.setChecked(false);
                    fragment.presenter.refreshProtocol();
                } else {
                    fragment.presenter.setProtocol(Protocol.WG);
                }
                break;
            }
            case 10: {
                // Same pattern again, for the modeOne radio and SS.
                if (!App.isConnected && fragment.modeOneSwitch != null) {
                    fragment.modeOneSwitch.setChecked(isChecked);
                }
                if (App.isConnected || !isChecked) {
                    fragment.modeOne.setChecked(false);
                    fragment.presenter.refreshProtocol();
                } else {
                    fragment.presenter.setProtocol(Protocol.SS);
                }
                break;
            }
            default: {
                if (isChecked) {
                    // With permissions granted and Bluetooth on, advertising starts, the switch
                    // stays checked, and the break leaves the switch statement, skipping the
                    // fallback below.
                    if (fragment.mNearbyAPIHelper.hasPermissions()) {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter != null && adapter.isEnabled()) {
                            try {
                                fragment.mNearbyAPIHelper.startAdvertising();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // setChecked notifies listeners only when the state actually changes,
                            // so an already checked switch fires nothing here.
                            fragment.nearby.setChecked(true);
                            break;
                        }
                    }
                    // Otherwise the helper's start runs with the activity. If Bluetooth is then
                    // still missing or off, the switch is unchecked and a long toast is shown.
                    fragment.mNearbyAPIHelper.start(fragment.requireActivity());
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        fragment.nearby.setChecked(false);
                        Toast.makeText(App.instance, "Required to TURN ON Bluetooth.",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Each active part is undone in turn and its flag cleared: advertising, then
                    // discovery, then the connected endpoint; parts that are not active are
                    // skipped.
                    NearbyAPIHelper helper = fragment.mNearbyAPIHelper;
                    ConnectionsClient client = helper.connectionsClient;
                    if (helper.isAdvertising) {
                        client.stopAdvertising();
                        helper.isAdvertising = false;
                    }
                    if (helper.isDiscovering) {
                        client.stopDiscovery();
                        helper.isDiscovering = false;
                    }
                    String ep = helper.endpointId;
                    if (ep != null) {
                        client.disconnectFromEndpoint(ep);
                        helper.endpointId = null;
                    }
                }
            }
        }
    }
}
