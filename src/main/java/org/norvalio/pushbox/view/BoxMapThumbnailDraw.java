/*
 * Renders a whole Boxmap into an offscreen RGB_565 bitmap whose size is the cell count times the
 * tile size. It then returns a copy scaled down and centered by mBaseMatrix to fit the width and
 * height set beforehand. setMap, setWidth and setHeight must come before draw or drawDraftImage,
 * because createBitmap reads the map and setBaseMatrix reads the target size. draw paints full
 * tiles over the aisle background, while drawDraftImage uses the blank-background variant.
 */
package org.norvalio.pushbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.norvalio.pushbox.map.Boxmap;

/**
 * 
 * @类型名称 BoxMapThumbnailDraw
 * @说明： 绘制推箱子地图截图
 */
public class BoxMapThumbnailDraw
{
    private BoxMapImageDraw imageDraw;
    
    /**
     * 地图，要保证其中的地图和实际宽高一致
     */
    private Boxmap map;
    /**
     * One matrix reused across calls; setBaseMatrix resets it each time.
     */
    protected Matrix mBaseMatrix = new Matrix();
    
    /**
     * Target size for the returned image; both stay 0 until their setters run.
     */
    private float width;
    private float height;
    
    public BoxMapThumbnailDraw(Context context)
    {
        imageDraw = new BoxMapImageDraw(context);
    }
    /**
     * @简要说明 绘制地图截图并缩放到指定宽高
     * @详细说明
     */
    public Bitmap draw()
    {
        Bitmap bitmap = createBitmap();
        drawBitmap(bitmap);
        setBaseMatrix(bitmap, mBaseMatrix);
        // Applies the computed scale to a new bitmap; the filter flag smooths the downscale.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), mBaseMatrix, true);
    }
    /**
    *  
    * @说明：绘制地图的格式框
    */
    public Bitmap drawDraftImage()
    {
        Bitmap bitmap = createBitmap();
        drawGrid(bitmap);
        setBaseMatrix(bitmap, mBaseMatrix);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), mBaseMatrix, true);
    }
   /**
   * @param bitmap 
   *  
    * @说明：绘制格式
    */
    private void drawGrid(Bitmap bitmap)
    {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for(int y = 0;y<map.getHeight();y++)
        {
            for(int x = 0;x<map.getWidth();x++)
            {
                // Empty cells get only the blank tile; all other cells use the variant without the
                // aisle background.
                if(map.isEmpty(x, y))
                    imageDraw.drawBackGroudClip(canvas, x, y, paint);
                else
                    imageDraw.drawEveryClipWithOutBack(canvas, x, y, map);
            }
        }
    }
    /**
     * @简要说明 设置缩放居中矩阵
     * @详细说明
     * @param bitmap
     * @param matrix
     */
    private void setBaseMatrix(Bitmap bitmap, Matrix matrix)
    {
        matrix.reset();
        // Capping at 1 means the image is only ever shrunk, never enlarged.
        float widthScale = Math.min(this.width / bitmap.getWidth(), 1.0f);
        float heightScale = Math.min( this.height / bitmap.getHeight(), 1.0f);
        // Taking the smaller factor keeps the whole map inside both limits: a 300x200 bitmap into
        // 100x80 gives 0.333 and 0.4, so 0.333, and then offsets of 0 and about 6.7 to center it.
        float scale = widthScale > heightScale ? heightScale:widthScale;
        matrix.setScale(scale, scale);
        matrix.postTranslate(
            (this.width - (bitmap.getWidth() * scale)) / 2F,
            (this.height- (bitmap.getHeight()* scale)) / 2F);
    }
    /**
     * @简要说明 绘制整张地图
     * @详细说明
     */
    private void drawBitmap(Bitmap bitmap)
    {
        Canvas canvas = new Canvas(bitmap);
        for(int y = 0;y<map.getHeight();y++)
        {
            for(int x = 0;x<map.getWidth();x++)
            {
                imageDraw.drawEveryClip(canvas, x, y, map);
            }
        }
    }
    private Bitmap createBitmap()
    {
        // Size is cells times tile size: a 10x8 map with 30-pixel tiles gives 300x240.
        float width = imageDraw.getClipWidth()*map.getWidth();
        float height = imageDraw.getClipHeight()*map.getHeight();
        //生成新的图像
        return Bitmap.createBitmap((int)width,(int) height,
                Bitmap.Config.RGB_565);
    }
    public void setWidth(float width)
    {
        this.width = width;
    }
    public void setHeight(float height)
    {
        this.height = height;
    }
    public void setMap(Boxmap map)
    {
        this.map = map;
    }
}
