/*
 * Predicate that tells whether a badge shape, scaled into a box derived from width and height,
 * reaches past any of a list of horizontal limits. Each path entry holds a start, an end and a
 * limit. Points from start to end are sampled in steps of a sixth of the span, with the float
 * offset passed to invoke shifting each one. Each sample is mapped to a vertical fraction of the
 * badge image, and the badge's horizontal extent at that fraction comes from a fixed outline. The
 * result is true at the first sample whose extent crosses the limit, and false if the list is
 * empty or no sample crosses.
 */
package com.valtavo.lib.feature.paywall;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class ProBadgeHitTest implements Function1 {
    public final /* synthetic */ ArrayList paths;
    public final /* synthetic */ ProBadges badges;
    public final /* synthetic */ float width;
    public final /* synthetic */ float height;

    @Override
    public final Object invoke(Object obj) {
        float floatValue = ((Float) obj).floatValue();
        ArrayList arrayList = this.paths;
        if (!arrayList.isEmpty()) {
            // Each entry is read as at least three floats: index 0 is the start, 1 the end and 2
            // the limit.
            for (float[] fArr : (ArrayList<float[]>) arrayList) {
                float f2 = fArr[0];
                float f3 = fArr[1];
                float f4 = fArr[2];
                float f5 = this.width;
                // Box height f6 is width times 302/182, and box width f7 is f6 times 363/302. For
                // example, a width of 182 gives f6 = 302 and f7 = 363.
                float f6 = (302.0f * f5) / 182.0f;
                float f7 = (363.0f * f6) / 302.0f;
                float f8 = ((-(f5 * 237.0f)) / 182.0f) * this.height;
                float f9 = 0.18181819f * f7;
                float f10 = f8 - f9;
                float f11 = (0.1986755f * f6) + floatValue - f6;
                ImageView imageView = this.badges.imageView;
                Drawable drawable = imageView != null ? imageView.getDrawable() : null;
                // A missing drawable, or a non-positive intrinsic size, falls back to 416 by 386.
                int intValue = 416;
                if (drawable != null) {
                    int intrinsicWidth = drawable.getIntrinsicWidth();
                    if (intrinsicWidth > 0) {
                        intValue = intrinsicWidth;
                    }
                }
                int intValue2 = 386;
                if (drawable != null) {
                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    if (intrinsicHeight > 0) {
                        intValue2 = intrinsicHeight;
                    }
                }
                float f12 = intValue;
                float f13 = intValue2;
                // The scale fits the image inside the box, and f14 and f15 center it. Example: a
                // 363 by 302 box and a 416 by 386 image give min(0.8726, 0.7824) = 0.7824, so f14
                // ≈ (363 − 325.5) / 2 ≈ 18.8 and f15 ≈ 0.
                float min = Math.min(f7 / f12, f6 / f13);
                // A scale of zero or below, such as one from a zero width, skips this path
                // entirely.
                if (min <= 0.0f) {
                    continue;
                }
                float f14 = (f7 - (f12 * min)) / 2.0f;
                float f15 = (f6 - (f13 * min)) / 2.0f;
                float f16 = (f3 - f2) / 6.0f;
                for (float f = f2; f <= f3; f += f16) {
                    float v = (f - f11 - f15) / min / f13;
                    float f18;
                    // Fractions outside 0.24 to 0.74 have no outline and are marked −1, which can
                    // never count as a hit.
                    if (!(v < 0.24f) && !(v > 0.74f)) {
                        // Badge outline as (vertical, horizontal) fraction pairs
                        float[] fArr2 = {0.25f, 0.46f, 0.3f, 0.61f, 0.35f, 0.75f, 0.4f, 0.81f, 0.45f, 0.82f, 0.55f, 0.78f, 0.7f, 0.7f, 0.74f, 0.7f};
                        int i3 = 2;
                        // The search starts at the second pair and stops at the first pair whose
                        // vertical fraction is not below v. For v = 0.5 it stops at index 10, so
                        // the pairs (0.45, 0.82) and (0.55, 0.78) are passed with t = 0.5.
                        while (i3 < 16 && fArr2[i3] < v) {
                            i3 += 2;
                        }
                        if (i3 >= 16) {
                            f18 = fArr2[15];
                        } else {
                            float x0 = fArr2[i3 - 2];
                            float y0 = fArr2[i3 - 1];
                            float x1 = fArr2[i3];
                            // Linear interpolation between the two pairs' extents.
                            f18 = (fArr2[i3 + 1] - y0) * ((v - x0) / (x1 - x0)) + y0;
                        }
                    } else {
                        f18 = -1.0f;
                    }
                    // A hit needs a valid extent whose position, extent times the scaled image
                    // width plus f10 and f14, lies past the limit. The first hit ends the whole
                    // test.
                    if (f18 >= 0.0f && f18 * f12 * min + (f10 + f14) > f4) {
                        return Boolean.TRUE;
                    }
                    // A span with its start at its end is the single point sampled; a step of zero
                    // would never move past it.
                    if (f16 == 0.0f) {
                        break;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    public /* synthetic */ ProBadgeHitTest(ArrayList arrayList, ProBadges proBadges, float f, float f2) {
        this.paths = arrayList;
        this.badges = proBadges;
        this.width = f;
        this.height = f2;
    }
}
