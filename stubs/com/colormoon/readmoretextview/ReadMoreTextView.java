// Stand-in for the ReadMoreTextView library (com.colormoon.readmoretextview; not served by any
// registry): a TextView that collapses its text to a number of lines, ending in a "read more"
// label, and expands it (with a "read less" label) when tapped. Only the members the project calls.
package com.colormoon.readmoretextview;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * setText stores the caller's text as fullText, then applyTrim rewrites what is shown, and the
 * updating flag keeps that rewrite from replacing fullText; a tap flips expanded, and each layout
 * change posts another trim, since the cut point comes from a StaticLayout measured at the view's
 * current width.
 */
public class ReadMoreTextView extends AppCompatTextView {
    private CharSequence fullText;
    private int trimLines;
    private int expandedTextColorRes;
    private int collapsedTextColorRes;
    private CharSequence collapsedText;
    private CharSequence expandedText;
    private boolean expanded;
    private boolean updating;

    public ReadMoreTextView(Context context) {
        this(context, null);
    }

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trimLines = 2;
        collapsedText = "Read more";
        expandedText = "Read less";
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                applyTrim();
            }
        });
    }

    public void setTrimLines(int lines) {
        trimLines = lines;
        applyTrim();
    }

    /** The colour (a colour resource) of the "read less" label. */
    public void setExpandedTextColor(int colorRes) {
        expandedTextColorRes = colorRes;
        applyTrim();
    }

    /** The colour (a colour resource) of the "read more" label. */
    public void setCollapsedTextColor(int colorRes) {
        collapsedTextColorRes = colorRes;
        applyTrim();
    }

    public void setCollapsedText(String text) {
        collapsedText = text;
        applyTrim();
    }

    public void setExpandedText(String text) {
        expandedText = text;
        applyTrim();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!updating) {
            fullText = text;
        }
        super.setText(text, type);
        if (!updating) {
            applyTrim();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            post(new Runnable() {
                @Override
                public void run() {
                    applyTrim();
                }
            });
        }
    }

    /** Shows the full text, or its first trimLines lines followed by the label. */
    private void applyTrim() {
        if (fullText == null || collapsedText == null || updating) {
            return;
        }
        Layout layout = getLayout();
        CharSequence shown = fullText;
        if (expanded) {
            shown = withLabel(fullText, expandedText, expandedTextColorRes);
        } else if (layout != null && trimLines > 0 && countLines() > trimLines) {
            int end = Math.max(0, layoutOfFullText().getLineEnd(trimLines - 1) - collapsedText.length() - 2);
            shown = withLabel(fullText.subSequence(0, end) + "…", collapsedText, collapsedTextColorRes);
        }
        updating = true;
        super.setText(shown, BufferType.SPANNABLE);
        updating = false;
    }

    private int countLines() {
        return layoutOfFullText().getLineCount();
    }

    private Layout layoutOfFullText() {
        int width = Math.max(1, getWidth() - getTotalPaddingLeft() - getTotalPaddingRight());
        return android.text.StaticLayout.Builder.obtain(fullText, 0, fullText.length(), getPaint(), width).build();
    }

    private CharSequence withLabel(CharSequence text, CharSequence label, int colorRes) {
        if (label == null) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text).append(' ');
        int start = builder.length();
        builder.append(label);
        if (colorRes != 0) {
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), colorRes)),
                    start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
