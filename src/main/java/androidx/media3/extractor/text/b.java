/*
 * Writes each delivered CuesWithTiming as one encoded sample to the wrapped output's track output
 * a. The sample time is built from the cue start and the base time captured at construction, and
 * the flags in c are applied.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;

public final class b implements Consumer {
    public final SubtitleTranscodingTrackOutput a;
    public final long b;
    public final int c;

    public b(SubtitleTranscodingTrackOutput subtitleTranscodingTrackOutput, long baseTimeUs, int sampleFlags) {
        this.a = subtitleTranscodingTrackOutput;
        this.b = baseTimeUs;
        this.c = sampleFlags;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        CuesWithTiming cuesWithTiming = (CuesWithTiming) obj;
        SubtitleTranscodingTrackOutput subtitleTranscodingTrackOutput = this.a;
        // The output's i is dereferenced below for its r, so it must be set before any cues are
        // delivered.
        Assertions.f(subtitleTranscodingTrackOutput.i);
        byte[] encoded = CueEncoder.a(cuesWithTiming.a, cuesWithTiming.c);
        ParsableByteArray parsableByteArray = subtitleTranscodingTrackOutput.d;
        parsableByteArray.getClass();
        // The shared buffer d is reset to the encoded bytes, then exactly that many bytes are
        // passed on before the sample metadata is written.
        parsableByteArray.E(encoded.length, encoded);
        subtitleTranscodingTrackOutput.a.e(encoded.length, parsableByteArray);
        long startTimeUs = cuesWithTiming.b;
        long sampleTimeUs = this.b;
        // A start equal to the sentinel keeps the base time unchanged, and requires r to be
        // Long.MAX_VALUE.
        if (startTimeUs == -9223372036854775807L) {
            Assertions.e(subtitleTranscodingTrackOutput.i.r == Long.MAX_VALUE);
        } else {
            long formatOffsetUs = subtitleTranscodingTrackOutput.i.r;
            // With r at Long.MAX_VALUE the cue start is relative to the base, so a start of
            // 2,000,000 us with base 500,000 us gives 2,500,000 us. Any other r replaces the base.
            sampleTimeUs = formatOffsetUs == Long.MAX_VALUE ? startTimeUs + sampleTimeUs : startTimeUs + formatOffsetUs;
        }
        subtitleTranscodingTrackOutput.a.f(sampleTimeUs, this.c, encoded.length, 0, null);
    }
}
