/*
 * Routes each CuesWithTiming by the mode in a, fixed at construction. Mode 0 encodes the cues into
 * a SubtitleExtractor sample. Any other mode appends the cues to the ImmutableList builder held in
 * b.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.util.Consumer;

import com.google.common.collect.ImmutableList;

public final class a_2 implements Consumer {
    public final int a;
    public final Object b;

    public a_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        switch (this.a) {
            case 0:
                SubtitleExtractor subtitleExtractor = (SubtitleExtractor) this.b;
                CuesWithTiming cuesWithTiming = (CuesWithTiming) obj;
                long startTimeUs = cuesWithTiming.b;
                // The encoded bytes come from CueEncoder.a over the cue list and duration, and the
                // sample keeps the cue start time.
                byte[] encoded = CueEncoder.a(cuesWithTiming.a, cuesWithTiming.c);
                SubtitleExtractor.Sample sample = new SubtitleExtractor.Sample(encoded, startTimeUs);
                subtitleExtractor.d.add(sample);
                // When k holds the sentinel -9223372036854775807L, every sample reaches b(sample).
                // Otherwise a sample starting before k is only added to d.
                if (subtitleExtractor.k != -9223372036854775807L && cuesWithTiming.b < subtitleExtractor.k) {
                    return;
                }
                subtitleExtractor.b(sample);
                return;
            default:
                ((ImmutableList.Builder) this.b).add((CuesWithTiming) obj);
                return;
        }
    }
}
