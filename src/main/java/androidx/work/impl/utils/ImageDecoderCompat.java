/*
 * Static one-call wrappers around Android ImageDecoder and DisplayCutout methods; each method
 * forwards its argument to a single platform call, and the methods share no state.
 */
package androidx.work.impl.utils;

import android.graphics.ImageDecoder;
import android.view.DisplayCutout;

import java.nio.ByteBuffer;

public final class c_2 {

    public static void q(DisplayCutout displayCutout) {
        displayCutout.getSafeInsetBottom();
    }

    public static void l(ImageDecoder imageDecoder) {
        // 3 is ImageDecoder.ALLOCATOR_HARDWARE, so decoded bitmaps go to graphics memory.
        imageDecoder.setAllocator(3);
    }

    public static void z(ImageDecoder imageDecoder) {
        // 1 is ImageDecoder.ALLOCATOR_SOFTWARE.
        imageDecoder.setAllocator(1);
    }

    public static void D(ImageDecoder imageDecoder) {
        imageDecoder.setMemorySizePolicy(0);
    }

    public static void r(Object obj) {
        // Throws ClassCastException when obj is not an ImageDecoder.Source.
        ImageDecoder.Source source = (ImageDecoder.Source) obj;
    }

    public static void s(ByteBuffer byteBuffer) {
        ImageDecoder.createSource(byteBuffer);
    }
}
