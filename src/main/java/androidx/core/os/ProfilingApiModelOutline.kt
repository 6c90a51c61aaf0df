/*
 * Wraps single casts and constructor calls on ImageDecoder, OutcomeReceiver, PrecomputedText,
 * ContentInfo and WindowInsetsAnimation types in static methods that share no state, so each can
 * be called on its own and in any order.
 */
package androidx.core.os

import android.graphics.ImageDecoder
import android.graphics.Insets
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator
import android.content.ClipData

/**
 * Keeps casts to and constructors of newer platform API types out of line, so callers
 * only touch those types behind their own API level checks.
 */
object ProfilingApiModelOutline {
    @JvmStatic
    fun toOnHeaderDecodedListener(obj: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // A null argument yields null, while a non-null object that is not such a listener throws
        // ClassCastException.
        return obj as ImageDecoder.OnHeaderDecodedListener?
    }

    @JvmStatic
    fun toOutcomeReceiver(obj: Any?): OutcomeReceiver<*, *>? {
        // The star projections mean only the interface is checked, never its type arguments,
        // because generics are erased at runtime.
        return obj as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    fun newPrecomputedTextParamsBuilder(
        textPaint: TextPaint
    ): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(textPaint)
    }

    @JvmStatic
    fun newContentInfoBuilder(
        clipData: ClipData,
        source: Int
    ): ContentInfo.Builder {
        return ContentInfo.Builder(clipData, source)
    }

    @JvmStatic
    fun copyContentInfoBuilder(
        contentInfo: ContentInfo
    ): ContentInfo.Builder {
        // Starts the builder from an existing ContentInfo's values rather than from raw clip data
        // and a source.
        return ContentInfo.Builder(contentInfo)
    }

    @JvmStatic
    fun newWindowInsetsAnimationBounds(
        lowerBound: Insets,
        upperBound: Insets
    ): WindowInsetsAnimation.Bounds {
        return WindowInsetsAnimation.Bounds(lowerBound, upperBound)
    }

    @JvmStatic
    fun newWindowInsetsAnimation(
        typeMask: Int,
        interpolator: Interpolator?,
        durationMillis: Long
    ): WindowInsetsAnimation {
        // The nullable interpolator is passed to the constructor as given.
        return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    @JvmStatic
    fun doNothing() {
    }

    @JvmStatic
    fun doNothingElse() {
    }
}
