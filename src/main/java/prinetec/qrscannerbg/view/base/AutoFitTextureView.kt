/*
 * A TextureView whose measured height is always 4/3 of the width it is offered, whatever the
 * height spec says. Both the foreground pass and dispatchDraw paint a white 100×100 square at the
 * top-left corner. setAspectRatio rejects negative values, stores the ones it is given and
 * requests a new layout.
 */
package prinetec.qrscannerbg.view.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

class AutoFitTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): TextureView(context, attrs, defStyle)  {
    private var ratioWidth = 0
    private var ratioHeight = 0
    private val mDefaultPaint =  Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        mDefaultPaint.color = Color.WHITE
    }

    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }


    // Height is always 4:3 relative to the measured width.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure runs first, and its result is then overwritten by setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The result is truncated by toInt; for example, a width of 300 gives a height of 400.
        val height = (width * 1.3333333333333333333333333333334).toInt()
        setMeasuredDimension(width, height)
    }

    override fun onDrawForeground(canvas: Canvas?) {
        canvas?.drawRect(0.0f, 0.0f, 100.0f, 100.0f, mDefaultPaint)
        System.out.println("onDrawForeground")
        super.onDrawForeground(canvas)

    }
    override fun dispatchDraw(canvas: Canvas) {
        canvas.drawRect(0.0f, 0.0f, 100.0f, 100.0f, mDefaultPaint)
        super.dispatchDraw(canvas)
        System.out.println("dispatchDraw")
    }

}
