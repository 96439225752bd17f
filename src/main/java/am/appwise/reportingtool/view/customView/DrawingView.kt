/*
 * Draws finger strokes as smoothed paths, along with text and shape objects, over a white fill and
 * a background bitmap. A touch gesture runs touchStart, touchMove and touchUp in that order.
 * touchUp stores the finished path in allObjectsToDraw and lines up allColors and allSizes so that
 * the object at index i is painted with allColors[i] and allSizes[i]. Undo and redo move the
 * newest object between allObjectsToDraw and undoObjectsToDraw, and a new stroke empties the redo
 * list. getDrawing renders the whole view into a bitmap.
 */
package am.appwise.reportingtool.view.customView

import am.appwise.reportingtool.R
import am.appwise.reportingtool.utils.DrawingText
import am.appwise.reportingtool.utils.Shape
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

class DrawingView @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null) : View(context, attr, 0) {

    companion object {
        /**
         * Minimum movement in pixels on either axis before touchMove adds a segment, so small
         * jitter is skipped.
         */
        private const val TOUCH_TOLERANCE = 4f
    }

    /**
     * The current color and thickness for new strokes; setColor and setSize change them.
     */
    private var drawingColor: Int = Color.RED
    private var drawingThickness: Float = 10f
    /**
     * Horizontal offset of the background bitmap; onDraw unwraps it with !!, so setting null
     * throws on the next draw.
     */
    var startMargin: Float? = 0f
    var bitmap: Bitmap? = null

    private val bitmapPaint: Paint = Paint()
    private val drawingPaint: Paint = Paint()
    private val textPaint: Paint = Paint()

    private var drawingPath: Path = Path()
    /**
     * Holds Path, DrawingText and Shape objects in paint order; onDraw skips any other type.
     */
    private val allObjectsToDraw = ArrayList<Any>()
    /**
     * Redo stack: undo pushes the newest object here and redo pops it back.
     */
    private val undoObjectsToDraw = ArrayList<Any>()
    /**
     * Indexed like allObjectsToDraw; only Path entries read their slot, so entries at text or
     * shape indices are padding.
     */
    private val allColors = ArrayList<Int>()
    private val allSizes = ArrayList<Float>()

    /**
     * Last accepted touch point, used as the control point of the next curve segment.
     */
    private var touchX: Float = 0f
    private var touchY: Float = 0f

    init {
        bitmapPaint.isAntiAlias = true
        drawingPaint.isAntiAlias = true
        drawingPaint.style = Paint.Style.STROKE
        drawingPaint.strokeCap = Paint.Cap.ROUND
        drawingPaint.color = drawingColor
        drawingPaint.strokeWidth = drawingThickness

        textPaint.isAntiAlias = true
        textPaint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Reset on every draw because the loop below leaves the paint set to the last stored
        // path's color and width.
        drawingPaint.color = drawingColor
        drawingPaint.strokeWidth = drawingThickness

        canvas?.drawColor(ContextCompat.getColor(context, R.color.colorWhite))
        canvas?.drawBitmap(bitmap, startMargin!!, 0f, bitmapPaint)
        // The stroke in progress is drawn before the stored objects, so they paint over it.
        canvas?.drawPath(drawingPath, drawingPaint)

        for ((index, drawingObject) in allObjectsToDraw.withIndex()) {
            if (drawingObject is Path) {
                drawingPaint.color = allColors[index]
                drawingPaint.strokeWidth = allSizes[index]
                canvas?.drawPath(drawingObject, drawingPaint)
            } else if (drawingObject is DrawingText) {
                textPaint.color = drawingObject.textColor
                textPaint.textSize = drawingObject.textSize
                // One paint is shared by all text objects, so every style attribute is set again
                // for each object.
                if (drawingObject.isBold && drawingObject.isItalic) {
                    textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                } else if (drawingObject.isBold) {
                    textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                } else if (drawingObject.isItalic) {
                    textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
                } else {
                    textPaint.typeface = Typeface.DEFAULT
                }
                textPaint.isUnderlineText = drawingObject.isUnderline
                canvas?.drawText(drawingObject.text, drawingObject.x, drawingObject.y, textPaint)
            } else if (drawingObject is Shape) {
                when (drawingObject.type) {
                    0 -> {
                        // The float-coordinate drawRoundRect overload exists only from API 21, so
                        // older versions pass a RectF.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            canvas?.drawRoundRect(0f, 0f, 100f, 100f, 15f, 15f, drawingPaint)
                        } else {
                            canvas?.drawRoundRect(RectF(0f, 0f, 100f, 100f), 15f, 15f, drawingPaint)
                        }
                    }
                    1 -> {
                        canvas?.drawCircle(width / 2f, height / 2f, 100f, drawingPaint)
                    }
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // These locals shadow the touchX and touchY fields; the !! calls below assume a non-null
        // event.
        val touchX = event?.x
        val touchY = event?.y

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart(touchX!!, touchY!!)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(touchX!!, touchY!!)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                touchUp(touchX!!, touchY!!)
                invalidate()
            }
        }

        // Returning true, including for ACTION_DOWN, keeps the gesture's move and up events coming
        // to this view.
        return true
    }

    private fun touchStart(x: Float, y: Float) {
        // Starting a stroke discards the redo history.
        undoObjectsToDraw.clear()
        drawingPath.moveTo(x, y)
        touchX = x
        touchY = y
    }

    private fun touchMove(x: Float, y: Float) {
        val dx = Math.abs(x - touchX)
        val dy = Math.abs(y - touchY)

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The last point becomes the control point and the midpoint the end. Example: last
            // (10,10), new (16,12), dx 6 ≥ 4, so quadTo(10,10,13,11).
            drawingPath.quadTo(touchX, touchY, (x + touchX) / 2, (y + touchY) / 2)
            touchX = x
            touchY = y
        }
    }

    private fun touchUp(x: Float, y: Float) {
        // The last curve ended at a midpoint, so a straight line finishes the path at the lifted
        // finger.
        drawingPath.lineTo(x, y)
        allObjectsToDraw.add(drawingPath)
        // Entries from this index on belong to undone objects or to earlier picks.
        while (allColors.size >= allObjectsToDraw.size) allColors.removeAt(allColors.size - 1)
        while (allSizes.size >= allObjectsToDraw.size) allSizes.removeAt(allSizes.size - 1)

        // Pad colors and sizes so every drawn object has an entry at its index
        if (allColors.size < allObjectsToDraw.size) {
            val sizeDiff = allObjectsToDraw.size - allColors.size
            // Padding repeats the current color, which the new stroke is drawn with.
            // Example: 3 objects and 1 entry append two entries.
            for (i in 0 until sizeDiff) {
                allColors.add(drawingColor)
            }
        }

        if (allSizes.size < allObjectsToDraw.size) {
            val sizeDiff = allObjectsToDraw.size - allSizes.size
            for (i in 0 until sizeDiff) {
                allSizes.add(drawingThickness)
            }
        }

        // A new Path keeps the next stroke from changing the stored one.
        drawingPath = Path()
    }

    fun setColor(color: Int) {
        drawingColor = color
        // The appended entry is trimmed by the next touchUp, which gives the new stroke
        // drawingColor.
        allColors.add(drawingColor)
    }

    fun setSize(size: Float) {
        drawingThickness = size
        allSizes.add(drawingThickness)
    }

    fun clearDrawings() {
        allObjectsToDraw.clear()
        undoObjectsToDraw.clear()
        allColors.clear()
        allSizes.clear()
        Log.e("Sizes", allObjectsToDraw.size.toString() + ":" + allColors.size.toString() + ":" + allSizes.size.toString())
        invalidate()
    }

    fun undo() {
        if (allObjectsToDraw.size >= 1) {
            // Colors and sizes stay in place, so a redone path returns to its old index and gets
            // its old entries back.
            undoObjectsToDraw.add(allObjectsToDraw.removeAt(allObjectsToDraw.size - 1))
            invalidate()
        } else {
            Snackbar.make(this, R.string.no_undo, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun redo() {
        if (undoObjectsToDraw.size >= 1) {
            allObjectsToDraw.add(undoObjectsToDraw.removeAt(undoObjectsToDraw.size - 1))
            invalidate()
        } else {
            Snackbar.make(this, R.string.no_redo, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun getDrawing(): Bitmap {
        // The view must already be laid out; Bitmap.createBitmap throws IllegalArgumentException
        // for a zero width or height.
        val drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // draw() calls onDraw, so the result includes the white fill, the background bitmap and
        // every stored object.
        draw(Canvas(drawing))

        return drawing
    }

    fun drawText(text: DrawingText) {
        // Text gets no color or size entry here; the next touchUp pads its index.
        allObjectsToDraw.add(text)
        invalidate()
    }

    fun drawShape(shape: Shape) {
        allObjectsToDraw.add(shape)
        invalidate()
    }
}
