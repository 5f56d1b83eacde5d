/*
 * Smooths a bitmap in place by replacing each pixel within the given width and height with its
 * per-channel mean over a small window, working on an int copy written back at the end.
 */
package prinetec.qrscannerbg.view.base;

import android.graphics.Bitmap;

public class AntiA {

    // Averages each pixel with its neighbours, channel by channel
    public void smooth(Bitmap bitmap, int width, int height)
    {
        int scale = 1;
        int [] imgData = new int[bitmap.getWidth() * bitmap.getHeight() + 1];
        bitmap.getPixels(imgData, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i=0; i*scale < height; i++)
        {
            int y = i * scale;
            for (int j=0; j*scale < width; j++)
            {
                int x = j * scale;
                long alphaSum = 0;
                long redSum = 0;
                long greenSum = 0;
                long blueSum = 0;
                long c = 0;
                // The window spans rows from y-1 up to but not including min(y+1, height-1), and
                // columns likewise; at x=5, y=5 in a 10x10 image that is rows 4-5 and columns 4-5,
                // four pixels.
                for (int yy=Math.max(0, y-1); yy < Math.min(y+1, height-1); yy++)
                {
                    for (int xx=Math.max(0, x-1); xx < Math.min(x+1, width-1); xx++)
                    {
                        // Each pixel is one packed ARGB entry, with a row stride of width; its four
                        // channels are summed apart.
                        alphaSum += (imgData[xx + yy * width] >>> 24) & 0xff;
                        redSum += (imgData[xx + yy * width] >> 16) & 0xff;
                        greenSum += (imgData[xx + yy * width] >> 8) & 0xff;
                        blueSum += imgData[xx + yy * width] & 0xff;
                        c++;
                    }
                }
                // Written back immediately, so later pixels average over already smoothed
                // neighbours above and to the left.
                imgData[x + y * width] = (int) (alphaSum / c) << 24 | (int) (redSum / c) << 16
                        | (int) (greenSum / c) << 8 | (int) (blueSum / c);
            }
        }
        // The indexing above matches this stride only when width equals bitmap.getWidth().
        bitmap.setPixels(imgData, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
