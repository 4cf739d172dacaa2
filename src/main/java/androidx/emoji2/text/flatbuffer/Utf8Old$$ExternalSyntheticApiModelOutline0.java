/*
 * Static helpers that each wrap one Android platform constructor or field write (window insets,
 * inset animations, accessibility touch delegates, editor content types), sharing no state and
 * needing no call order.
 */
package androidx.emoji2.text.flatbuffer;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class Utf8Old$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsets.Builder m() {
        return new WindowInsets.Builder();
    }

    /**
     * The builder starts from the given insets, so any value not set later keeps what windowInsets
     * held.
     */
    public static WindowInsets.Builder m(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static WindowInsetsAnimation.Bounds m(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    /**
     * The duration is in milliseconds.
     */
    public static WindowInsetsAnimation m(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
        // The raw Map goes straight to the platform constructor, so its key and value types are
        // not checked here.
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    // Intentionally does nothing.
    public static void noOp() {
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Replaces the array reference rather than merging with earlier types; a null editorInfo
        // throws NullPointerException.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
