/*
 * Cuts a source bitmap into a 3×3 grid at the inner coordinates given by a margin rectangle, then
 * rebuilds an image of any size. The corners keep their pixel size, and the edge and centre cells
 * either stretch or are tiled to fill the extra space. The constructor slices the grid only when
 * the margin lies strictly inside the source; otherwise get returns a blank bitmap. get clears the
 * slices after drawing, so one instance yields one composed image, and any later call returns a
 * blank bitmap.
 */
package com.garsavex.solitaire98.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap which can be resized without being deformed to match the new dimensions
 */
public class FlexibleBitmap {

    private class Dimension{
        public int width, height;
        public Dimension(int w, int h){
            width = w;
            height = h;
        }
    }
    /**
     * Width and height of each of the nine cells, indexed row by row as in the sketch below.
     */
    private Dimension[] measures;
    private int sourceWidth, sourceHeight;
    /**
     * Inner coordinates of the centre cell in the source, not border thicknesses.
     */
    private Rect margin;
    /**
     * The nine slices cut from the source; null when the margin is rejected or after get has run
     * once.
     */
    private Bitmap[] parts;
    private boolean stretch;//whether to stretch or duplicate the bitmap according to the target dimensions

    /**
     * @param stretchAllowed whether to stretch the parts or repeat them
     */
    public FlexibleBitmap(Bitmap src, Rect margin, boolean stretchAllowed){
        sourceWidth = src.getWidth();
        sourceHeight = src.getHeight();
        this.margin = margin;
        stretch = stretchAllowed;
        /*
            Draw overlay virtually as follows:
            1 | 2 | 3
            ---------
            4 | 5 | 6
            ---------
            7 | 8 | 9
         */
        if (margin.left <= 0 || margin.left >= margin.right || margin.right >= sourceWidth
                ||margin.top <= 0 || margin.top >= margin.bottom || margin.bottom >= sourceHeight)
            return;//wrong margin definition
        // From here on, 0 < left < right < width and 0 < top < bottom < height. The margin
        // holds inner coordinates, not border widths. For example, width 30 with left 10 and right
        // 20 gives columns of 10, 10 and 10.
        int finalW, finalH;
        int xT, yT;
        // Column i%3 and row i/3 choose the cell size; for example, with width 30 and left 10,
        // right 20, cells 0, 1 and 2 are 10, 10 and 10 wide.
        measures = new Dimension[9];
        for(int i=0;i<9;i++){
            xT = i % 3;
            finalW=0;
            if(xT == 0)
                finalW = margin.left;
            else if(xT == 1)
                finalW = margin.right - margin.left;
            else if(xT == 2)
                finalW = sourceWidth - margin.right;
            // Integer division already floors this, so the value is 0, 1 or 2.
            yT = (int)Math.floor(i/3);
            finalH=0;
            if(yT == 0)
                finalH = margin.top;
            else if(yT == 1)
                finalH = margin.bottom - margin.top;
            else if(yT == 2)
                finalH = sourceHeight - margin.bottom;
            measures[i] = new Dimension(finalW, finalH);
        }
        parts = new Bitmap[9];
        for(int i=0;i<9;i++){
            int valx = 0;
            if(i % 3 == 1)
                valx = margin.left;
            else if(i % 3 == 2)
                valx = margin.right;
            int valy = 0;
            if(i / 3 == 1)
                valy = margin.top;
            else if(i / 3 == 2)
                valy = margin.bottom;
            // The offsets match the sizes above, so the nine slices tile the source exactly with
            // no overlap.
            parts[i] = Bitmap.createBitmap(src, valx, valy, measures[i].width, measures[i].height);
        }
    }

    /**
     * @return overlay according to the desired dimensions, with borders saved
     */
    public Bitmap get(int newWidth, int newHeight){
        Bitmap puzzle;
        // Happens for a rejected margin and on every call after the first.
        if(parts == null)
            return Bitmap.createBitmap(
                    newWidth,
                    newHeight,
                    Bitmap.Config.ARGB_8888
            );
        //add parts together
        puzzle = Bitmap.createBitmap(
                newWidth,
                newHeight,
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(puzzle);
        Rect zone;
        // The side columns keep the source widths and the middle column absorbs the difference;
        // for example, a source of 30 with left 10 and right 20 resized to 50 gives columns 0–10,
        // 10–40 and 40–50.
        for(int i=0;i<9;i++){
            zone = new Rect(0,0,0,0);
            if(i % 3 == 0){
                zone.left = 0;
                zone.right = margin.left;
            } else if(i % 3 == 1){
                zone.left = margin.left;
                zone.right = newWidth - (sourceWidth - margin.right);
            } else if(i % 3 == 2){
                zone.left = newWidth - (sourceWidth - margin.right);
                zone.right = newWidth;
            }
            if(i / 3 == 0){
                zone.top = 0;
                zone.bottom = margin.top;
            } else if(i / 3 == 1){
                zone.top = margin.top;
                zone.bottom = newHeight - (sourceHeight - margin.bottom);
            } else if(i / 3 == 2){
                zone.top = newHeight - (sourceHeight - margin.bottom);
                zone.bottom = newHeight;
            }
            //stretching or repetition of the part if required
            if(stretch)
                canvas.drawBitmap(
                        parts[i],
                        null,
                        zone,
                        null
                        );
            else
                repeatPart(i, zone, canvas);

        }
        // Drops the slices once they are drawn, which is why only the first call returns a
        // composed image.
        parts = null;
        return puzzle;
    }

    /**
     * duplicate the part as many times as necessary to fit the target size
     */
    private void repeatPart(int i, Rect zone, Canvas can){
        // Tiles one slice across its zone column by column; the last tile in each direction is
        // squeezed to the leftover fraction instead of being cropped.
        Bitmap src = parts[i];
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        // Number of tiles that fit, possibly fractional: a zone 25 wide with a slice 10 wide gives
        // 2.5.
        float repeatX = zone.width() / (float)srcW;
        float repeatY = zone.height() / (float)srcH;
        int countX=0, countY=0;
        // Each pass uses up one tile; with 2.5, full tiles are drawn at offsets 0 and 10, then at
        // 0.5 a tile starting at 20 is scaled to width 5.
        while(repeatX > 0){
            while(repeatY > 0){
                float partW = srcW, partH = srcH;
                if(repeatX < 1)
                    partW *= repeatX;
                if(repeatY < 1)
                    partH *= repeatY;
                // A fractional remainder on either axis draws the whole slice scaled into the
                // shortened rectangle, rounded up with ceil so no gap is left.
                if(repeatX < 1 || repeatY < 1){
                    int left = zone.left + countX * srcW;
                    int top = zone.top + countY * srcH;
                    Paint pEdges = new Paint();
                    pEdges.setAlpha(40);
                    if(i != 4)
                        can.drawBitmap(src, null, new Rect(left, top, (int)Math.ceil(left+partW), (int)Math.ceil(top+partH)), null);
                    else
                        can.drawBitmap(src, null, new Rect(left, top, (int)Math.ceil(left+partW), (int)Math.ceil(top+partH)), null);
                }else{
                    Paint pFull = new Paint();
                    pFull.setAlpha(40);
                    if(i!=4)
                        can.drawBitmap(src, zone.left + countX * srcW, zone.top + countY * srcH, null);
                    else
                        can.drawBitmap(src, zone.left + countX * srcW, zone.top + countY * srcH, null);
                }
                countY += 1;
                repeatY -= 1;
            }
            countX += 1;
            repeatX -= 1;
            countY = 0;
            // The row count is reset for each new column because the inner loop used it up.
            repeatY = zone.height() / (float)src.getHeight();
        }

    }


}
