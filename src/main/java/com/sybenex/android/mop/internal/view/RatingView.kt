/*
 * Draws a five-star rating bar and lets a touch pick the rating. All state meets in lastTouchX.
 * Touches set it directly. Measuring moves it to the centre of a star's slot: for the default of
 * three on the first pass, for a value given to setRatingPoint, or after a configuration change.
 * Measuring also shifts it whenever the centred row of slots moves. Drawing then lights stars up
 * to that position and writes the result back to ratingPoint, so getRatingPoint reflects the last
 * draw.
 */
package com.sybenex.android.mop.internal.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.sybenex.android.mop.NcStyle
import com.sybenex.android.mop.extensions.dpToPx
import com.sybenex.android.mop.utils.ResourceUtils
import kotlin.math.roundToInt

internal class RatingView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val RATING_COUNT = 5
        private const val DEFAULT_RATING = 3
        private const val ORIENTATION_WIDTH = 0
        private const val ORIENTATION_HEIGHT = 1
    }

    /**
     * Set on configuration change or a set rating so the next measure moves lastTouchX to the
     * current ratingPoint.
     */
    private var configurationChanged = false

    /**
     * True until the first measure, which places the touch on DEFAULT_RATING.
     */
    private var isFirst = true

    private var lastTouchX = 0f
    /**
     * The left edge of the first slot from the last measure; lastTouchX is kept relative to it.
     */
    private var firstRatingStartX = 0
    private var ratingPoint = 0
    private var ratingOnBitmap: Bitmap
    private var ratingOffBitmap: Bitmap
    private val ratingWidth: Int
    private val ratingHeight: Int
    private val ratingPadding: Int
    /**
     * One slot is the star plus ratingPadding on each side; a 50 px star with 10 px padding makes
     * a 70 px slot.
     */
    private val ratingRealWidth: Int
    /**
     * Returns the value from the last onDraw or setRatingPoint; a touch changes it only once a
     * draw has run.
     */
    fun getRatingPoint() = ratingPoint

    /**
     * The next measure moves lastTouchX to the value, so the next onDraw keeps it.
     */
    fun setRatingPoint(ratingPoint: Int) {
        this.ratingPoint = ratingPoint
        configurationChanged = true
        requestLayout()
    }

    init {
        ratingOnBitmap = ResourceUtils.getBitmapFromResource(context, "ncmop_ic_star_on")
        ratingOffBitmap = ResourceUtils.getBitmapFromResource(context, "ncmop_ic_star_off")
        ratingWidth = ratingOnBitmap.width
        ratingHeight = ratingOnBitmap.height
        // The padding is 10 dp rounded to pixels, and both star sizes come from the lit bitmap.
        ratingPadding = 10f.dpToPx(context).roundToInt()
        ratingRealWidth = (ratingWidth + ratingPadding) + ratingPadding
    }

    /**
     * Tints the current lit bitmap, so each call tints the previous result, and reloads the unlit
     * star for the theme. The view is not invalidated here, so the change shows at the next draw.
     */
    fun setRatingBitmap(theme: Int) {
        ratingOnBitmap = getBackgroundTint(ratingOnBitmap)
        ratingOffBitmap = if (theme == NcStyle.Type.DARK.typeValue) {
            ResourceUtils.getBitmapFromResource(context, "ncmop_ic_star_off")
        } else {
            ResourceUtils.getBitmapFromResource(context, "ncmop_ic_star_off_light")
        }
    }

    /**
     * SRC_IN keeps each pixel's alpha and replaces its colour with buttonConfirmColor. The
     * filtered image is drawn over a mutable ARGB_8888 copy, so the input bitmap is not changed.
     */
    fun getBackgroundTint(bitmap: Bitmap): Bitmap {
        val paint = Paint()
        var colorFilter = PorterDuffColorFilter(
                NcStyle.get().buttonConfirmColor,
                PorterDuff.Mode.SRC_IN
        )
        paint.setColorFilter(colorFilter);
        val result = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        canvas.drawBitmap(bitmap, 0f, 0f, paint);
        return result
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both placements use firstRatingStartX from the previous measure, which is 0 the first
        // time; the shift below then carries them onto this measure's row.
        if (isFirst) {
            lastTouchX = calculateRatingPointToTouchX(DEFAULT_RATING)
            isFirst = false
        }

        if (configurationChanged) {
            lastTouchX = calculateRatingPointToTouchX(ratingPoint)
            configurationChanged = false
        }

        val width = getAdaptedSize(ORIENTATION_WIDTH, widthMeasureSpec)
        val height = getAdaptedSize(ORIENTATION_HEIGHT, heightMeasureSpec)
        // Centres the five slots: a width of 400 with 70 px slots gives (400 - 350) / 2 = 25.
        // Under EXACTLY, a width below five slots makes it negative.
        val startX = (width - (ratingRealWidth * RATING_COUNT)) / 2
        // The touch moves with the slots, so it stays on the same star when a later measure
        // centers them elsewhere.
        lastTouchX += startX - firstRatingStartX
        firstRatingStartX = startX
        setMeasuredDimension(width, height)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event is still reported as handled.
        event ?: return true

        // Every action, whether down, move or up, moves the touch point, so dragging updates the
        // stars as it goes.
        lastTouchX = event.x
        invalidate()
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // Only the flag is set here; the stored ratingPoint is placed again at the next measure.
        configurationChanged = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (ResourceUtils.isRtl()) {
            // In RTL the rightmost star is the first one and is always lit
            for (i in 4 downTo 0) {
                var x = firstRatingStartX + (ratingRealWidth * i) + ratingPadding
                // A star is lit when the touch is left of its slot's right end. Iterating right to
                // left, the last lit slot is the leftmost one, so ratingPoint ends as 5 - i for
                // it. A touch at 200 with start 25 lights slots 2 to 4 (ends 235, 305, 375) and
                // gives 3.
                val offset = lastTouchX < x + ratingWidth + ratingPadding
                val offsetForFirst = if (i == 4) lastTouchX >= x + ratingWidth + ratingPadding else false
                val bitmap: Bitmap
                if (offset || offsetForFirst) {
                    ratingPoint = RATING_COUNT - i
                    bitmap = ratingOnBitmap
                } else {
                    bitmap = ratingOffBitmap
                }
                canvas.drawBitmap(bitmap, x.toFloat(), paddingTop.toFloat(), null)
            }
        } else {
            for (i in 0 until RATING_COUNT) {
                var x = firstRatingStartX + (ratingRealWidth * i) + ratingPadding
                // A star is lit when the touch is right of its slot's left edge, and ratingPoint
                // ends as the highest lit i + 1. A touch at 200 with start 25 passes the slot
                // starts 25, 95 and 165 and gives 3. The first star stays lit even for a touch
                // before the row.
                val offset = lastTouchX > x - ratingPadding
                val offsetForFirst = if (i == 0) lastTouchX <= x - ratingPadding else false
                val bitmap: Bitmap
                if (offset || offsetForFirst) {
                    ratingPoint = i + 1
                    bitmap = ratingOnBitmap
                } else {
                    bitmap = ratingOffBitmap
                }
                canvas.drawBitmap(bitmap, x.toFloat(), paddingTop.toFloat(), null)
            }
        }
    }

    /**
     * UNSPECIFIED and AT_MOST wrap to five slots wide and one star tall plus vertical padding.
     * EXACTLY keeps the given size.
     */
    private fun getAdaptedSize(orientation: Int, spec: Int): Int {
        var result: Int
        val mode: Int = MeasureSpec.getMode(spec)
        result = MeasureSpec.getSize(spec)
        when (mode) {
            MeasureSpec.UNSPECIFIED, MeasureSpec.AT_MOST -> when (orientation) {
                ORIENTATION_WIDTH -> {
                    // This is exactly five slots, so onMeasure's startX comes out 0 under a
                    // wrapping width.
                    result = ratingRealWidth * RATING_COUNT
                }
                ORIENTATION_HEIGHT -> {
                    result = ratingHeight + paddingTop + paddingBottom
                }
            }
            MeasureSpec.EXACTLY -> {
            }
        }
        return result
    }

    /**
     * The center of the star's slot. In LTR point 3 with start 25 and slot 70 gives 25 + 140 + 35 =
     * 200. RTL counts the slots from the right end and subtracts half a slot instead.
     */
    private fun calculateRatingPointToTouchX(point: Int): Float {
        val halfGap = ratingRealWidth / 2
        // This counts the slots before the target: point - 1 in LTR, and 6 - point in RTL, where
        // the negative half slot brings it back to the centre. RTL point 1 with start 25 gives 25
        // + 350 - 35 = 340, the centre of slot 4.
        val pressGap = ratingRealWidth * (if (ResourceUtils.isRtl()) RATING_COUNT + 1 - point else point - 1)
        val halfGapOffset = if (ResourceUtils.isRtl()) -halfGap else halfGap
        return (firstRatingStartX + pressGap + halfGapOffset).toFloat()
    }
}
