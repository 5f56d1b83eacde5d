/*
 * Draws a suffix after the typed text. setSuffix stores it and redraws the field. onDraw paints it
 * on the text baseline, at the left compound padding plus the measured width of the text and of
 * one space.
 */
package prinetec.qrscannerbg.view.base

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText that draws a suffix, such as "mm", right after the typed value.
 */
class ExtendedEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.editTextStyle): AppCompatEditText(context, attrs, defStyle) {

    private var suffix = ""

    fun setSuffix(text: String) {
        suffix = text
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = compoundPaddingLeft + paint.measureText(text.toString()) + paint.measureText(" ")
        canvas.drawText(suffix, x, baseline.toFloat(), paint)
    }
}
