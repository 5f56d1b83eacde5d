/*
 * Builds a vertical menu whose rows each pair a fixed-width label with a description, and
 * highlights exactly one selected row. Labels and descriptions come from styled attributes in
 * init, or from a three-entry default list, and createButtons turns them into weighted child rows.
 * A click on a row goes through selectButton, which recolors labels and notifies the Callbacks
 * listener. onSizeChanged stores the size, row height and an alpha mask; dispatchDraw then draws
 * separators and a rounded border over the children and clips the result to rounded corners.
 */
package prinetec.qrscannerbg.view.base

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import prinetec.qrscannerbg.R

@SuppressLint("ViewConstructor")
class VerticalMenuSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LinearLayout(context, attrs, defStyle) {
    /**
     * Stroke paint for every separator and the outer border; its width is set in init after
     * border_width has been converted to pixels.
     */
    private var borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskRect: RectF = RectF()
    private var borderRect: RectF = RectF()
    /**
     * Opaque fill used only to paint the rounded shape into the mask bitmap; the colour matters
     * less than its full alpha.
     */
    private val blackPaint: Paint
    private val maskPaint: Paint
    private val radius_size = 12F
    private var border_width = 2F
    var btnArray = ArrayList<GRButton>()
    var colorSelected:Int = Color.argb(255, 16, 108, 200)
    var colorDefault:Int = Color.argb(255,255,255,255)
    var colorTextSelected:Int = Color.argb(255,255,255,255)
    var colorTextDefault:Int = Color.argb(255,0,0,0)
    private var maskBitmap: Bitmap? = null
    var itemsArray = ArrayList<String>()
    var descArray = ArrayList<String>()

    var weight:Float = 0F
    var mHeight:Int = 0
    var mWidth:Int = 0
    var itemHeight:Float = 0f
    var callbackEvent:Callbacks? = null
    var margin:Int = 0
    var delimiter:Float = 1F

    var isItemSelected: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    init {
        init(context, attrs)

        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = colorSelected
        borderPaint.strokeWidth = border_width
        maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // DST_IN keeps existing pixels only where the mask has alpha, so anything outside the
        // rounded rectangle is erased.
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        blackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL

        // The hardware layer gives the view its own offscreen buffer, so the DST_IN mask erases
        // only this view's pixels and not what lies behind it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        orientation = VERTICAL

        // The label column is 130dp wide; at 480 dpi that is 130 * 480 / 160 = 390 px.
        delimiter = convertDpToPixel(130F) //width of the item label column

        // mHeight is still 0 here, so itemHeight starts at 0 and only becomes real once
        // onSizeChanged recomputes it.
        createButtons(itemsArray)
        selectButton(0, false)
    }

    /***
     * Make rounded rectangle path for border
     */
    fun makeBorder(): Path {
        val path = Path()
        // All eight values are the same radius, one x and one y for each corner.
        path.addRoundRect(borderRect, floatArrayOf(radius_size, radius_size, radius_size, radius_size, radius_size, radius_size, radius_size, radius_size), Path.Direction.CW)
        return path
    }

    /***
     * Make rounded rectangle path
     */
    fun makeMask(): Path {
        val path = Path()
        path.addRoundRect(maskRect, floatArrayOf(radius_size, radius_size, radius_size, radius_size, radius_size, radius_size, radius_size, radius_size), Path.Direction.CW)
        return path
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MenuSelector)
        val items = typedArray.getTextArray(R.styleable.MenuSelector_ms_items)
        val descriptionItems = typedArray.getTextArray(R.styleable.MenuSelector_ms_items_description)
        val mColorDefault = typedArray.getText(R.styleable.MenuSelector_ms_color)
        val mColorSelected = typedArray.getText(R.styleable.MenuSelector_ms_active_color)
        val mColorTextSelected = typedArray.getText(R.styleable.MenuSelector_ms_active_text_color)
        val mColorTextDefault = typedArray.getText(R.styleable.MenuSelector_ms_text_color)

        // Colours are read as text and passed to Color.parseColor, which throws
        // IllegalArgumentException for strings it cannot parse.
        if (mColorDefault != null) colorDefault = Color.parseColor(mColorDefault as String)
        if (mColorSelected != null) colorSelected = Color.parseColor(mColorSelected as String)
        if (mColorTextSelected != null) colorTextSelected = Color.parseColor(mColorTextSelected as String)
        if (mColorTextDefault != null) colorTextDefault = Color.parseColor(mColorTextDefault as String)

        if (items != null) {
            for(i in items){
                itemsArray.add(i.toString())
            }
        } else {
            itemsArray = arrayListOf("sample", "field", "editor")   //default array
        }

        if (descriptionItems != null) {
            for(i in descriptionItems){
                descArray.add(i.toString())
            }
        } else {
            // createButtons reads descArray at each item index, so it needs at least as many
            // entries as itemsArray.
            descArray = arrayListOf("sample", "field", "editor")   //default array
        }

        typedArray.recycle()
        // This runs after the property initializers and before the paints are set up, so the
        // stroke width and border inset use the pixel value.
        border_width = convertDpToPixel(border_width)
    }

    /***
     *
     * Call when selected state is changed
     */
    fun setOnSelectEvent(event:Callbacks){
        callbackEvent = event
    }

    /***
     * Set selected item with setter
     */
    fun setSelectIndex(index:Int){
        // Passes false so that setting the selection in code never fires onItemSelected; only
        // clicks do.
        selectButton(index, false)
    }

    private fun createButtons(list:ArrayList<String>){
        removeAllViews()
        btnArray.clear()

        // Each row gets an equal share of a total weight of 100; for 3 items, weight is 33.33 and
        // itemHeight is a third of the height.
        weight = 100F / list.size
        itemHeight = mHeight * (weight / 100F)

        for(i in list.indices){
            val layout = LinearLayout(context)
            layout.orientation = HORIZONTAL
            layout.gravity = Gravity.LEFT
            layout.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    weight)
            layout.isClickable = true
            layout.isFocusable = true
            layout.setOnClickListener {
                selectButton(i, true)
            }

            val btn = TextView(context)
            btn.text = list[i]
            btn.setBackgroundColor(colorDefault)
            // Every label has the same pixel width, delimiter, which is also the x position of the
            // vertical separator drawn in dispatchDraw.
            btn.layoutParams = LinearLayout.LayoutParams(delimiter.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            btn.setTextColor(colorTextDefault)
            btn.gravity = Gravity.CENTER

            val textField = TextView(context)
            textField.text = descArray[i]
            textField.gravity = Gravity.START
            val pad = convertDpToPixel(8F).toInt()
            textField.setPadding(pad, pad, pad, pad)
            // Weight 1 with zero width lets the description fill whatever width is left after the
            // label.
            textField.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F)

            layout.addView(btn)
            layout.addView(textField)

            addView(layout)

            btnArray.add(GRButton(btn, layout))
        }
    }

    private fun selectButton(i: Int, event:Boolean){
        // At most one row is selected at a time, so the loop stops after clearing the first
        // selected row it finds.
        for(itm in btnArray){
            if(itm.isSelected){
                itm.isSelected = false
                itm.view.setBackgroundColor(colorDefault)
                itm.view.setTextColor(colorTextDefault)
                break
            }
        }

        btnArray[i].isSelected = true
        btnArray[i].view.setBackgroundColor(colorSelected)
        btnArray[i].view.setTextColor(colorTextSelected)

        if(event && callbackEvent != null) callbackEvent!!.onItemSelected(position = i)
    }

    /***
     *
     * Convert from density pixel to pixel
     */
    fun convertDpToPixel(dp: Float): Float {
        // Scales by densityDpi over the 160 dpi baseline, so 2dp becomes 6 px at 480 dpi.
        return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    interface Callbacks{
        fun onItemSelected(position:Int)
    }

    class GRButton(val view:TextView, val layout:LinearLayout){
        var isSelected = false
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // Children are drawn first so the lines, border and mask go on top of the rows.
        super.dispatchDraw(canvas)

        val size = btnArray.size
        for (i in 1 until size) {
            // Each separator sits at a row boundary, raised by half the stroke; with h = 300, 3
            // rows and a 6 px stroke, the lines fall at y = 97 and 197.
            val y = (itemHeight * i) - (border_width / 2F)
            canvas?.drawLine(0F, y, mWidth.toFloat(), y, borderPaint)
        }

        //separator between the label column and the descriptions
        canvas?.drawLine(delimiter, 0F, delimiter, mHeight.toFloat(), borderPaint)

        canvas?.drawPath(makeBorder(), borderPaint)

        //mask
        if (maskBitmap != null && canvas != null)  canvas.drawBitmap(maskBitmap!!, 0F, 0F, maskPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h

        itemHeight = mHeight * (weight / 100F)

        maskRect.set(0F, 0F, mWidth.toFloat(), mHeight.toFloat())
        val m = border_width / 2F
        // The border rectangle is inset by half the stroke so the whole stroke falls inside the
        // view's bounds.
        if (w > 0) borderRect.set(m, m, w - m, h - m)

        super.onSizeChanged(w, h, oldw, oldh)

        if (maskBitmap != null && !maskBitmap!!.isRecycled)
            maskBitmap!!.recycle()

        // extractAlpha turns the shape into an alpha-only bitmap that maskPaint then composites
        // with DST_IN.
        maskBitmap = makeBitmapMask()?.extractAlpha()
    }

    private fun makeBitmapMask(): Bitmap? {
        if (measuredWidth > 0 && measuredHeight > 0)
        {
            // ALPHA_8 stores only coverage, and that coverage is all the DST_IN mask uses.
            val maskBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ALPHA_8)
            val maskCanvas = Canvas(maskBitmap)
            maskCanvas.drawPath(makeMask(), blackPaint)
            return maskBitmap
        }
        return null
    }

}
