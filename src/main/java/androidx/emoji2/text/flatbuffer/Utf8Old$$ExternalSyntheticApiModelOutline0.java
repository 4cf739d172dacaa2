package androidx.emoji2.text.flatbuffer;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

/**
 * Callers must check the SDK level first, since these platform types are missing on older Android
 * releases.
 */
public final class Utf8Old$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsets.Builder m() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder m(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static WindowInsetsAnimation.Bounds m(Insets insets, Insets insets2) {
        return new WindowInsetsAnimation.Bounds(insets, insets2);
    }

    /**
     * The duration j is in milliseconds.
     */
    public static WindowInsetsAnimation m(int i, Interpolator interpolator, long j) {
        return new WindowInsetsAnimation(i, interpolator, j);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    // Intentionally does nothing.
    public static void noOp() {
    }

    /**
     * Replaces any MIME types already set; the array reference itself is stored, so later edits to
     * it show through.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
