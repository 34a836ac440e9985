/*
 * Static one-call wrappers around Android ImageDecoder and DisplayCutout methods; each method
 * forwards its argument to a single platform call, and the methods share no state.
 */
package androidx.work.impl.utils;

import android.graphics.ImageDecoder;
import android.view.DisplayCutout;

import java.nio.ByteBuffer;

public final class ImageDecoderCompat {

    public static void getSafeInsetBottom(DisplayCutout displayCutout) {
        displayCutout.getSafeInsetBottom();
    }

    public static void setHardwareAllocator(ImageDecoder imageDecoder) {
        // 3 is ImageDecoder.ALLOCATOR_HARDWARE, so decoded bitmaps go to graphics memory.
        imageDecoder.setAllocator(3);
    }

    public static void setSoftwareAllocator(ImageDecoder imageDecoder) {
        // 1 is ImageDecoder.ALLOCATOR_SOFTWARE.
        imageDecoder.setAllocator(1);
    }

    public static void setLowRamMemoryPolicy(ImageDecoder imageDecoder) {
        imageDecoder.setMemorySizePolicy(0);
    }

    public static void asSource(Object obj) {
        // Throws ClassCastException when obj is not an ImageDecoder.Source.
        ImageDecoder.Source source = (ImageDecoder.Source) obj;
    }

    public static void createSource(ByteBuffer byteBuffer) {
        ImageDecoder.createSource(byteBuffer);
    }
}
