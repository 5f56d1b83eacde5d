package prinetec.qrscannerbg

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Turns a label bitmap into the pure black and white image that PrinterModel.sendpicture packs
 * into bits.
 */
object PrinterUtils {

    /**
     * Luminance of each pixel (0.299 R + 0.587 G + 0.114 B) as a grey of the same value.
     */
    fun bitmap2Gray(bitmap: Bitmap): Bitmap {
        // The integer weights sum to 1000, so white stays 255. For example, pure red gives
        // 255*299/1000 = 76.
        return mapPixels(bitmap) { c ->
            val gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
            Color.rgb(gray, gray, gray)
        }
    }

    /**
     * Greys darker than the middle become black, all others white.
     */
    fun gray2Binary(bitmap: Bitmap): Bitmap {
        // Only red is read. It equals the grey only for bitmap2Gray's output, so pass that, not a
        // colour image.
        return mapPixels(bitmap) { c -> if (Color.red(c) < 128) Color.BLACK else Color.WHITE }
    }

    private fun mapPixels(bitmap: Bitmap, map: (Int) -> Int): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) pixels[i] = map(pixels[i])
        // The output is always ARGB_8888, with the same size as the input, whatever the input's
        // config.
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return out
    }
}
