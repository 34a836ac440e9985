/*
 * Puts the trial description into the read-more view once the view can be laid out, so the view
 * trims it to its collapsed lines against its real width. Nothing happens once the fragment has
 * lost its view.
 */
package com.valtavo.lib.feature.removead;

import com.colormoon.readmoretextview.ReadMoreTextView;

public final class TextFitRunnable implements Runnable {
    public final RemoveAdFragment fragment;
    public final ReadMoreTextView textView;
    public final String text;
    public final int kind;

    public TextFitRunnable(RemoveAdFragment fragment, ReadMoreTextView textView, String text, int kind) {
        this.fragment = fragment;
        this.textView = textView;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!fragment.isFragmentReady()) {
            return;
        }
        textView.setText(text);
    }
}
