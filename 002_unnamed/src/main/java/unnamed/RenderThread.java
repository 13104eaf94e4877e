package unnamed;

import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

/**
 * Double zoom: while MapCanvas draws at half size, this thread paints each frame into backBuffer
 * and doubles it into scaledPixels (every pixel a 2x2 block), which MapCanvas.paint shows.
 */
public final class RenderThread implements Runnable {
   /** Logical-size frame. */
   public static Image backBuffer;
   /** Display-size pixels, bufferWidth per row. */
   public static int[] scaledPixels;
   /** Logical-size pixels read from backBuffer. */
   public static int[] sourcePixels;
   private MapCanvas canvas;

   public RenderThread(MapCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      while (!App.exiting) {
         if (MapCanvas.useBuffer && MapCanvas.renderReady) {
            // Cleared before painting, so a frame requested during painting is drawn on the next
            // pass.
            MapCanvas.renderReady = false;
            try {
               // Local copies keep this frame on one set of buffers; the identity check below
               // detects a swap.
               Image buffer = backBuffer;
               int[] source = sourcePixels;
               int width = buffer.getWidth();
               int height = buffer.getHeight();
               this.canvas.paintScreen(buffer.getGraphics());
               buffer.getRGB(source, 0, width, 0, 0, width, height);
               synchronized (MapCanvas.frameLock) {
                  int[] scaled = scaledPixels;
                  // For example, a logical 120x160 frame doubles to 240x320 and needs 76 800 ints.
                  int scaledWidth = width << 1;
                  // sizeChanged may have replaced the buffers meanwhile; then this frame is dropped.
                  if (buffer == backBuffer && scaled != null && scaled.length >= scaledWidth * (height << 1)) {
                     for(int row = 0; row < height; ++row) {
                        int from = row * width;
                        // Each source row fills two output rows, so row r starts at 2r *
                        // scaledWidth.
                        int to = (row << 1) * scaledWidth;
                        for(int column = 0; column < width; ++column) {
                           int pixel = source[from + column];
                           int at = to + (column << 1);
                           scaled[at] = pixel;
                           scaled[at + 1] = pixel;
                           scaled[at + scaledWidth] = pixel;
                           scaled[at + scaledWidth + 1] = pixel;
                        }
                     }

                     MapCanvas.bufferWidth = scaledWidth;
                     MapCanvas.bufferHeight = height << 1;
                  }
               }

               // Repaint is requested even when the frame was dropped.
               this.canvas.repaint();
            } catch (Exception e) {
            } catch (Error e) {
            }
         } else {
            try {
               // A short sleep while idle keeps the loop from spinning.
               Thread.sleep(15L);
            } catch (Exception e) {
            }
         }
      }
   }
}
