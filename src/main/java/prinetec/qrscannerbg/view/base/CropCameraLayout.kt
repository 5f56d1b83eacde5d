/*
 * A FrameLayout, always 4/3 as tall as it is wide, that shades everything outside a centered
 * square crop box and outlines the box. onSizeChanged stores the size and calls calcCropCenter,
 * which rebuilds four shade rects, the border rect and the integer crop Rect, then hands that Rect
 * to the ICropLay listener. Down, move and up touches clamp their coordinates and call
 * changeBoxScale. It maps the vertical distance from the center to cropScale within [minCrop,
 * maxCrop], recomputes the layout and invalidates.
 */
package prinetec.qrscannerbg.view.base

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CropCameraLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): FrameLayout(context, attrs, defStyle)  {

    private val mDefaultPaint =  Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A 2-pixel stroke that outlines the crop box.
     */
    private val mBorderPaint =  Paint(Paint.ANTI_ALIAS_FLAG)

    private var mLeftRect = RectF()
    private var mTopRect = RectF()
    private var mRightRect = RectF()
    private var mBottomRect = RectF()
    private var mBorderRect = RectF()
    /**
     * Both hold zero until the first onSizeChanged; before then, calcCropCenter produces
     * zero-sized rects.
     */
    var mWidth = 0
    var mHeight = 0

    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * One Rect is reused for every update, so the listener always receives the same object, and
     * later calls overwrite its values.
     */
    private var mOutputCrop : Rect = Rect()

    val maxCrop = 1.0f
    val minCrop = 0.1f

    var events : ICropLay? = null

    /**
     * The box side as a fraction of the view width.
     */
    var cropScale = 1.0f

    init {
        mDefaultPaint.color = Color.parseColor("#901E1E1E")
        mBorderPaint.color = Color.parseColor("#5085F1")
        mBorderPaint.strokeWidth  = 2.0f
        mBorderPaint.style =  Paint.Style.STROKE
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h
        super.onSizeChanged(w, h, oldw, oldh)
        // Runs after mWidth and mHeight are stored, because the layout is computed from them.
        calcCropCenter()
    }

    // Lays out the four shaded rects around a centered square crop box and reports the crop.
    fun calcCropCenter(){
        // For a 600×800 view with cropScale 0.5: boxSize is 300 and center is 300, so the box
        // spans x 150..450 and y 250..550. center uses integer division, so an odd width such as
        // 601 gives 300.
        val boxSize = mWidth * cropScale
        val center = mWidth/2

        mLeftRect.left = 0.0f
        mLeftRect.top = 0.0f
        mLeftRect.right = center - boxSize / 2
        mLeftRect.bottom = mHeight.toFloat()

        mRightRect.left = mLeftRect.right + boxSize
        mRightRect.top = 0.0f
        mRightRect.right = mWidth.toFloat()
        mRightRect.bottom = mHeight.toFloat()

        mTopRect.left = mLeftRect.right
        mTopRect.top = 0.0f
        mTopRect.right = mRightRect.left
        mTopRect.bottom = (mHeight/2).toFloat() - boxSize / 2

        mBottomRect.left = mLeftRect.right
        mBottomRect.top = (mHeight/2).toFloat() + boxSize / 2
        mBottomRect.right = mRightRect.left
        mBottomRect.bottom = mHeight.toFloat()


        mBorderRect.left = mLeftRect.right
        mBorderRect.top = mTopRect.bottom
        mBorderRect.right = mRightRect.left
        mBorderRect.bottom = mBottomRect.top


        // toInt truncates the float edges toward zero.
        mOutputCrop.left = mLeftRect.right.toInt()
        mOutputCrop.top = mTopRect.bottom.toInt()
        mOutputCrop.right = mRightRect.left.toInt()
        mOutputCrop.bottom = mBottomRect.top.toInt()

        if(events != null){
            events?.onCropChange(mOutputCrop)
        }
    }

    // Height is always 4:3 relative to the measured width.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = (width * 1.3333333333333333333333333333334).toInt()
        setMeasuredDimension(width, height)
    }
    override fun onDraw(canvas: Canvas?) {
        System.out.println("onDrawForeground")
        super.onDraw(canvas)
    }

    override fun onDrawForeground(canvas: Canvas?) {
        // Runs after the children draw, so this 100×100 shaded square sits over them at the
        // top-left corner.
        canvas?.drawRect(0.0f, 0.0f, 100.0f, 100.0f, mDefaultPaint)
        System.out.println("onDrawForeground")
        super.onDrawForeground(canvas)

    }
    /**
     * The shading and border are drawn before super.dispatchDraw, so the children paint on top of
     * them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        canvas.drawRect(mLeftRect, mDefaultPaint)
        canvas.drawRect(mRightRect, mDefaultPaint)
        canvas.drawRect(mTopRect, mDefaultPaint)
        canvas.drawRect(mBottomRect, mDefaultPaint)
        canvas.drawRect(mBorderRect, mBorderPaint)

        super.dispatchDraw(canvas)
        System.out.println("dispatchDraw")
    }

    // The box scale follows the vertical distance of the touch from the view center.
    fun changeBoxScale(x : Float, y: Float){
        // The touch y becomes the box's top or bottom edge. In a 600×800 view, y=550 gives dY=150
        // and scale 150/300=0.5. y=400 gives 0, which clamps to 0.1. y=800 gives 1.33, which
        // clamps to 1.0.
        val centerX =  mWidth/2
        val centerY =  mHeight/2
        val dY = abs(y-centerY)
        cropScale = dY / centerX

        // Keeps cropScale between minCrop and maxCrop.
        cropScale = max(minCrop, min(cropScale, maxCrop))
        calcCropCenter()
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.getAction()
        // Masking removes the pointer-index bits, so multi-pointer actions still match the
        // constants below.
        val actionCode = action and MotionEvent.ACTION_MASK

        when (actionCode) {
            MotionEvent.ACTION_DOWN -> {

                var lefty = event.y
                var leftx = event.x
                System.out.println(
                    "ACTION_DOWN" +
                            " POSSITION"  +
                            " x:" + leftx +
                            " y:" + lefty
                )


                // Both coordinates are clamped to [0, mHeight]; only y affects the scale.
                leftx = if(leftx < 0.0f) 0.0f else leftx
                leftx = if(leftx > mHeight) mHeight.toFloat() else leftx


                lefty = if(lefty < 0.0f) 0.0f else lefty
                lefty = if(lefty > mHeight) mHeight.toFloat() else lefty

                changeBoxScale(leftx, lefty);
            }

            // Only logs the position; lifting a secondary pointer does not resize the box.
            MotionEvent.ACTION_POINTER_UP -> {
                val leftx = event.x
                val lefty = event.y
                System.out.println(
                    "ACTION_POINTER_UP" +
                            " POSSITION"  +
                            " x:" + leftx +
                            " y:" + lefty
                )
            }

            MotionEvent.ACTION_MOVE -> {
                var lefty = event.y
                var leftx = event.x
                System.out.println(
                    "ACTION_DOWN" +
                            " POSSITION"  +
                            " x:" + leftx +
                            " y:" + lefty
                )


                leftx = if(leftx < 0.0f) 0.0f else leftx
                leftx = if(leftx > mHeight) mHeight.toFloat() else leftx


                lefty = if(lefty < 0.0f) 0.0f else lefty
                lefty = if(lefty > mHeight) mHeight.toFloat() else lefty

                changeBoxScale(leftx, lefty);
            }
            MotionEvent.ACTION_UP -> {
                var lefty = event.y
                var leftx = event.x

                System.out.println(
                    "ACTION_DOWN" +
                            " POSSITION"  +
                            " x:" + leftx +
                            " y:" + lefty
                )


                leftx = if(leftx < 0.0f) 0.0f else leftx
                leftx = if(leftx > mHeight) mHeight.toFloat() else leftx


                lefty = if(lefty < 0.0f) 0.0f else lefty
                lefty = if(lefty > mHeight) mHeight.toFloat() else lefty

                changeBoxScale(leftx, lefty);
            }
        }

        // Returning true consumes the gesture, so the view keeps receiving MOVE and UP events
        // after DOWN.
        return true
    }

    public interface ICropLay {
        fun onCropChange(r : Rect)
    }
}
