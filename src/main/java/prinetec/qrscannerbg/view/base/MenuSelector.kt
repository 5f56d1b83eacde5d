/*
 * Horizontal segmented selector that reads item labels, icon ids and colors from XML attributes.
 * It builds one equal-width child per item, with an icon above a label, and marks one item as
 * selected by recoloring it. The init block runs attribute parsing first, then builds the children
 * and selects index 0 without notifying. onSizeChanged later supplies the pixel sizes that drawing
 * needs and rebuilds an alpha mask. dispatchDraw draws the children, then dividers and a border
 * with rounded top corners, then applies the mask to trim everything to that shape.
 */
package prinetec.qrscannerbg.view.base

import android.content.Context
import android.content.res.TypedArray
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import prinetec.qrscannerbg.R

class MenuSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    var isItemSelected = false
        set(v) {
            field = v
            invalidate()
        }


    /**
     * Set through setOnSelectEvent and invoked only when a selection comes from a click.
     */
    var callbackEvent: Callbacks? = null
    var mWidth = 0
    var mHeight = 0
    /**
     * Percentage share of the width per item: with 3 items this is 33.33.
     */
    var weight = 0f
    /**
     * Pixel width of one item, used for divider positions: a width of 300 with 3 items gives 100.
     * It stays 0 until onSizeChanged runs.
     */
    var itemWidth = 0f
    var margin = 0

    /**
     * Alpha-only copy of the rounded shape, replaced on every size change. It is null until the
     * view has a measured size.
     */
    private var maskBitmap: Bitmap? = null

    private var borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskRect = RectF()
    private var borderRect = RectF()
    private val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * DST_IN keeps already drawn pixels only where the mask has alpha, so areas outside the
     * rounded shape are cleared.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)




    private val radius_size: Float = 12f
    /**
     * Holds dp until init converts it to pixels. The paint setup below runs after init, so the
     * stroke uses the pixel value.
     */
    private var border_width: Float = 2f


    /**
     * Holds one entry per item, and its index matches the item index used by selectButton and the
     * click listeners.
     */
    var btnArray = arrayListOf<GRButton>()

    var colorSelected = Color.argb(255,16, 108, 200)
    var colorDefault = Color.argb(255,255, 255, 255)
    var colorTextSelected = Color.argb(255,255, 255, 255)
    var colorTextDefault = Color.argb(255,0, 0, 0)

    var itemsArray = arrayListOf<String>()


    /**
     * Drawable ids parallel to itemsArray. createButtons reads one per item, so it needs at least
     * as many entries as there are items.
     */
    var iconsArray = arrayListOf<Int>()


	init {
		// Must run before the paints and buttons are set up, since it fills the items, the colors
		// and the pixel border width.
		init(context, attrs)

        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = colorSelected
        borderPaint.strokeWidth = border_width

        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL

        // Draws the view into its own layer, so the DST_IN mask cuts only this view's pixels.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        orientation = LinearLayout.HORIZONTAL

        createButtons(itemsArray)
        // Requires at least one item, because index 0 is read directly.
        selectButton(0, false)
	}

    /**
     * The radii array holds x,y pairs for top-left, top-right, bottom-right and bottom-left, so
     * only the top corners are rounded.
     */
    fun makeBorder(): Path {
        val path = Path()
        path.addRoundRect(borderRect, floatArrayOf(radius_size, radius_size, radius_size, radius_size, 0f, 0f, 0f, 0f), Path.Direction.CW)
        return path
    }

    fun makeMask(): Path {
        val path = Path()
        path.addRoundRect(maskRect, floatArrayOf(radius_size, radius_size, radius_size, radius_size, 0f, 0f, 0f, 0f), Path.Direction.CW)
        return path
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.MenuSelector)
		val items = typedArray.getTextArray(R.styleable.MenuSelector_ms_items)
        val iconsId = typedArray.getResourceId(R.styleable.MenuSelector_ms_icons, 0)
        // A missing ms_icons attribute gives resource id 0, which has no array to obtain; each item
        // then gets the default icon.
        val icons = if (iconsId != 0) context.resources.obtainTypedArray(iconsId) else null


        // Colors are read as text and parsed with Color.parseColor, so values such as "#RRGGBB"
        // are expected. An unknown color string makes parseColor throw.
        val mColorDefault = typedArray.getText(R.styleable.MenuSelector_ms_color)
        val mColorSelected = typedArray.getText(R.styleable.MenuSelector_ms_active_color)
        val mColorTextSelected = typedArray.getText(R.styleable.MenuSelector_ms_active_text_color)
        val mColorTextDefault = typedArray.getText(R.styleable.MenuSelector_ms_text_color)

        if (mColorDefault != null) {
            colorDefault = Color.parseColor(mColorDefault as String)
        }

        if (mColorSelected != null) {
            colorSelected = Color.parseColor(mColorSelected as String)
        }
        if (mColorTextSelected != null) {
            colorTextSelected = Color.parseColor(mColorTextSelected as String)
        }

        if (mColorTextDefault != null) {
            colorTextDefault = Color.parseColor(mColorTextDefault as String)
        }


		// Without ms_items, three placeholder labels are used.
		if (items != null) {
            for (item in items) {
                itemsArray.add(item.toString())
            }
		} else {
            itemsArray = arrayListOf<String>("sample", "field", "editor")
		}


        // Loops over the icon array's length when one is given, otherwise once per item. Entries
        // that are not resources fall back to the launcher foreground drawable.
        for (i in 0 until (icons?.length() ?: itemsArray.size)) {
            iconsArray.add(icons?.getResourceId(i, R.drawable.ic_launcher_foreground) ?: R.drawable.ic_launcher_foreground)
        }
        icons?.recycle()
        typedArray.recycle()
        border_width = convertDpToPixel(border_width)
    }


    /**
     * Programmatic selection; it never fires the callback.
     */
    fun setSelectIndex(index: Int) {
        selectButton(index,false)

    }

	private fun createButtons(list: ArrayList<String>) {
        removeAllViews()
        btnArray.clear()
        // Each child gets width 0 and this weight, so LinearLayout splits the width equally: 4
        // items gives 25f each.
        weight = (100f) / list.size.toFloat()
        itemWidth = mWidth * (weight / 100f)
        for (i in 0 until list.size) {
            val lvi = LinearLayout(context)

            lvi.orientation = LinearLayout.VERTICAL
            lvi.gravity = Gravity.CENTER
            lvi.setBackgroundColor(colorDefault)
            lvi.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
            lvi.isClickable = true
            lvi.isFocusable = true

            lvi.setOnClickListener {
                selectButton(i, true)
            }

            val ico = ImageView(context)

            // The icon takes the remaining height via weight 1, under a 4dp top margin, while the
            // label below is fixed at 25dp.
            val ico_param = (LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            ico_param.topMargin = convertDpToPixel(4f).toInt()
            ico.layoutParams = ico_param
            ico.setImageResource(iconsArray.get(i))
            ico.scaleType = ImageView.ScaleType.FIT_CENTER
            ico.setColorFilter(colorTextDefault, PorterDuff.Mode.SRC_IN)

            val btn = TextView(context)

            btn.text = list.get(i)
            btn.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPixel(25f).toInt())
            btn.setTextColor(colorTextDefault)
            btn.gravity = Gravity.CENTER

            lvi.addView(ico)
            lvi.addView(btn)
            addView(lvi)

            btnArray.add(GRButton(btn, lvi, ico))

        }

	}


	/**
	 * Groups one item's label, container and icon with its selection flag.
	 */
	class GRButton(val view: TextView, val layout: LinearLayout, val icon: ImageView) {
        var isSelected: Boolean = false
    }

	/**
	 * Clears the first item found selected, then marks index i. An index outside btnArray throws.
	 * Clicking the selected item again clears and reselects it, and still notifies.
	 */
	private fun selectButton(i: Int, event: Boolean) {
        for (itm in btnArray) {
            if (itm.isSelected) {
                itm.isSelected=false
                itm.layout.setBackgroundColor(colorDefault)
                itm.view.setTextColor(colorTextDefault)
                itm.icon.setColorFilter(colorTextDefault, PorterDuff.Mode.SRC_IN)
                break
            }
        }
        btnArray[i].isSelected=true
        btnArray[i].layout.setBackgroundColor(colorSelected)
        btnArray[i].view.setTextColor(colorTextSelected)
        btnArray[i].icon.setColorFilter(colorTextSelected, PorterDuff.Mode.SRC_IN)

        if (event) {
            callbackEvent?.onItemSelected(i)
        }
	}

    fun setOnSelectEvent(event: Callbacks) {
        callbackEvent = event
    }

	interface Callbacks {
		fun onItemSelected(index: Int)
	}

	/**
	 * Scales by densityDpi/160: at 480 dpi, 2dp becomes 6px.
	 */
	fun convertDpToPixel(dp: Float): Float {
        return getResources().getDisplayMetrics().densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * dp
    }

    /**
     * The order matters: dividers and the border go over the children, and the mask comes last so
     * it also trims the border.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        for (i in 1 until btnArray.size) {
            // Places the divider at i*itemWidth - border/2: with itemWidth 100 and a 6px border,
            // the first line is at x=97.
            canvas?.drawLine(i * itemWidth - border_width / 2f, 0f, i * itemWidth - border_width / 2f, mHeight.toFloat(), borderPaint)
        }
        canvas?.drawPath(makeBorder(), borderPaint)

        maskBitmap?.let { mask ->
            canvas?.drawBitmap(mask, 0f, 0f, maskPaint)
        }

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h
        itemWidth = w * (weight / 100f)
        maskRect.set(0f, 0f, w.toFloat(), h.toFloat())
        val border_margin = border_width / 2

        if (w > 0) {
            // Insets by half the stroke so the line lies inside the view, and pushes the bottom
            // past h so the bottom edge falls off-screen. For w=300, h=100 and a 6px border, the
            // rect is (3,3,297,106).
            borderRect.set(border_margin, border_margin, w - border_margin, h + border_width)
        }

        super.onSizeChanged(w, h, oldw, oldh)

        // Recycle bitmap
        maskBitmap?.let { maskBitmap ->
            if (!maskBitmap.isRecycled) {
                // The old mask is recycled before it is replaced.
                maskBitmap.recycle()
            }
        }
        // Create bitmap
        maskBitmap = makeBitmapMask()?.let { bitmap ->
            bitmap.extractAlpha()
        }
    }

    /**
     * Uses the measured size and returns null while it is 0, so dispatchDraw skips masking in that
     * case.
     */
    private fun makeBitmapMask(): Bitmap? {
        return if (measuredWidth > 0 && measuredHeight > 0) {
            val maskBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ALPHA_8)
            val maskCanvas = Canvas(maskBitmap)
            maskCanvas.drawPath(makeMask(), blackPaint)
            maskBitmap
        } else {
            null
        }
    }
}
