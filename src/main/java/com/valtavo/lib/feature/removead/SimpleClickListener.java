/*
 * Legal links of the remove-ads screen: kind 0 opens the terms of service, kind 1 the privacy
 * policy, each in a VIEW intent. A device without an app for the link shows a toast.
 */
package com.valtavo.lib.feature.removead;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.valtavo.lib.R;

public final class SimpleClickListener implements View.OnClickListener {
    public final RemoveAdFragment fragment;
    public final int kind;

    public SimpleClickListener(RemoveAdFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isFragmentReady()) {
            return;
        }
        int url = kind == 0 ? R.string.terms_of_service_url : R.string.privacy_policy_url;
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(url))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.requireContext(), R.string.message_play_intent, Toast.LENGTH_LONG).show();
        }
    }
}
