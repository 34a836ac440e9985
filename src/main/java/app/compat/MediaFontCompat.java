/*
 * Static adapters over newer framework APIs. They declare HEVC and HDR formats on an
 * ApplicationMediaCapabilities builder, read each screen corner from window insets, and shape a
 * single space to find the font a Paint resolves. They also mark jobs expedited, request package
 * checksums, and deliver results or errors through an OutcomeReceiver. A caller gets a builder
 * from newMediaCapabilitiesBuilder and passes it to the add methods, which change that builder in
 * place.
 */
package app.compat;

import android.app.job.JobInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.media.ApplicationMediaCapabilities;
import android.os.OutcomeReceiver;
import android.view.RoundedCorner;
import android.view.WindowInsets;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

public final class MediaFontCompat {
    public static ApplicationMediaCapabilities.Builder newMediaCapabilitiesBuilder() {
        return new ApplicationMediaCapabilities.Builder();
    }

    public static void addHevcVideoMimeType(ApplicationMediaCapabilities.Builder b) {
        b.addSupportedVideoMimeType("video/hevc");
    }

    public static void addDolbyVisionType(ApplicationMediaCapabilities.Builder b) {
        // Each HDR helper adds one feature string to the builder it is given, so calling several
        // on one builder declares several HDR types.
        b.addSupportedHdrType("android.media.feature.hdr.dolby_vision");
    }

    public static void addHdr10Type(ApplicationMediaCapabilities.Builder b) {
        b.addSupportedHdrType("android.media.feature.hdr.hdr10");
    }

    public static void addHdr10PlusType(ApplicationMediaCapabilities.Builder b) {
        b.addSupportedHdrType("android.media.feature.hdr.hdr10_plus");
    }

    public static void addHlgType(ApplicationMediaCapabilities.Builder b) {
        b.addSupportedHdrType("android.media.feature.hdr.hlg");
    }

    public static RoundedCorner getTopLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(0);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(1);
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets insets) {
        // Index 3 for bottom-left and 2 for bottom-right match the platform's RoundedCorner
        // position constants, which number bottom-right before bottom-left.
        return insets.getRoundedCorner(3);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(2);
    }

    public static Font.Builder newFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static Font getGlyphFont(PositionedGlyphs glyphs) {
        // Returns the font of the first glyph. For the result of shapeSpace, that is the font the
        // paint picked for the space.
        return glyphs.getFont(0);
    }

    public static PositionedGlyphs shapeSpace(Paint paint) {
        // Shapes the one-character run with the whole string as context, left-to-right and at
        // offset zero.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0, 0, false, paint);
    }

    public static OutcomeReceiver asOutcomeReceiver(Object raw) {
        return (OutcomeReceiver) raw;
    }

    public static void setExpedited(JobInfo.Builder b) {
        b.setExpedited(true);
    }

    public static void requestPackageChecksums(
            PackageManager pm, String packageName,
            ArrayList checksums, PackageManager.OnChecksumsReadyListener cb)
            throws PackageManager.NameNotFoundException, CertificateEncodingException {
        // Passing false leaves split APKs out. The fixed type mask and the trusted-installer list
        // go to the platform as given, and results arrive later on cb.
        pm.requestChecksums(packageName, false, 8, checksums, cb);
    }

    public static void notifyResult(OutcomeReceiver target, Object value) {
        target.onResult(value);
    }

    public static void notifyError(OutcomeReceiver target, Throwable throwable) {
        target.onError(throwable);
    }

    /**
     * Void-typed variant, so a receiver can be completed with a null result.
     */
    public static void notifyVoidResult(OutcomeReceiver target, Void value) {
        target.onResult(value);
    }
}
