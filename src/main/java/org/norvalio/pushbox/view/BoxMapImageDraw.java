/*
 * Loads the tile bitmaps once from drawable resources and paints one map cell at a time onto a
 * Canvas, choosing the tile by querying the Boxmap at (x, y). Cell size is taken from the box
 * bitmap, so every tile is drawn at x*clipWidth, y*clipHeight and is assumed to share that size.
 * drawEveryClip puts the aisle image under empty, target and person cells, while
 * drawEveryClipWithOutBack uses the blank image there. The person sprite follows the map's facing
 * flags.
 */
package org.norvalio.pushbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.map.Boxmap;

public class BoxMapImageDraw
{
    /**
     * Kept only so readBitmapFromResource can reach the resources.
     */
    private Context context = null;

    private Bitmap box;

    private Bitmap wall;

    private Bitmap boxOnDest;

    private Bitmap manDown;
    private Bitmap manUp;
    private Bitmap manLeft;
    private Bitmap manRight;

    private Bitmap backGround;
    private Bitmap dest;
    private Bitmap blank;

    /** 每块砖的宽度 */
    private float clipWidth;

    /** 每块砖的高度 */
    private float clipHeight;

    public BoxMapImageDraw(Context context)
    {
        // Must be set before the loads below, since readBitmapFromResource reads it.
        this.context = context;
        box = readBitmapFromResource(R.drawable.box_green);
        wall = readBitmapFromResource(R.drawable.wall);
        boxOnDest = readBitmapFromResource(R.drawable.box_red);

        manDown = readBitmapFromResource(R.drawable.man_down);
        manUp = readBitmapFromResource(R.drawable.man_up);
        manLeft = readBitmapFromResource(R.drawable.man_left);
        manRight = readBitmapFromResource(R.drawable.man_right);

        backGround = readBitmapFromResource(R.drawable.aisle);
        dest = readBitmapFromResource(R.drawable.target);
        blank = readBitmapFromResource(R.drawable.blank);

        /** 获取每块瓦片的大小，成员变量，下面要用到 */
        clipWidth = box.getWidth();
        // Every tile's grid step comes from the box image; with a 30x30 box, cell (2, 3) is drawn
        // at pixel (60, 90).
        clipHeight = box.getHeight();
    }

    /**
     * @简要说明 通过id 获取该图像
     * @详细说明
     * @param id
     * @return
     */
    private Bitmap readBitmapFromResource(int id)
    {
        // The cast assumes each id resolves to a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        return ((BitmapDrawable) context.getResources().getDrawable(id))
                .getBitmap();
    }

    /**
     * @简要说明 绘制一块瓦片
     * @详细说明
     * @param canvas
     * @param x
     * @param y
     */
    public void drawEveryClip(Canvas canvas, int x, int y, Boxmap map)
    {
        // Pixel origin of the cell; with 30-pixel tiles, x = 4 and y = 1 give (120, 30).
        float begin_x = x * clipWidth, begin_y = y * clipHeight;
        // The aisle tile is drawn only for a cell that is both empty and inner-empty; any other
        // cell is decided by the checks below.
        if (map.isEmpty(x, y) && map.isInnerEmpty(x, y))
        {
            canvas.drawBitmap(backGround, begin_x, begin_y, new Paint());
        }
        else if (map.isBrick(x, y)) // 墙
        {
            canvas.drawBitmap(wall, begin_x, begin_y, new Paint());
        }
        else if (map.isBox(x, y)) // 箱子，
        {
            // The box test comes before the bare target test, so a box on a target gets the red
            // box and never reaches the target branch.
            if (map.isDest(x, y))// 箱子在目标上
            {
                canvas.drawBitmap(boxOnDest, begin_x, begin_y, new Paint());
            }
            else
            // 普通箱子
            {
                canvas.drawBitmap(box, begin_x, begin_y, new Paint());
            }
        }
        else if (map.isDest(x, y)) // 人或人原地未动，和空目标
        {
            // Layering order matters: aisle first, then the target image over it, then the person
            // on top if present.
            canvas.drawBitmap(backGround, begin_x, begin_y, new Paint());
            canvas.drawBitmap(dest, begin_x, begin_y, new Paint());
            if (map.isPerson(x, y))
                drawPerson(canvas, begin_x, begin_y, new Paint(), map);
        }
        else if (map.isPerson(x, y))
        {
            // A person off any target still needs the aisle drawn underneath the sprite.
            canvas.drawBitmap(backGround, begin_x, begin_y, new Paint());
            drawPerson(canvas, begin_x, begin_y, new Paint(), map);
        }
    }

    /**
     * @简要说明 绘制一块瓦片 不带背景
     * @详细说明
     * @param canvas
     * @param x
     * @param y
     */
    public void drawEveryClipWithOutBack(Canvas canvas, int x, int y,
            Boxmap map)
    {
        float begin_x = x * clipWidth, begin_y = y * clipHeight;
        // Unlike drawEveryClip, any empty cell gets the blank tile, whether inner-empty or not.
        if (map.isEmpty(x, y))
        {
            canvas.drawBitmap(blank, begin_x, begin_y, new Paint());
        }
        else if (map.isBrick(x, y)) // 墙
        {
            canvas.drawBitmap(wall, begin_x, begin_y, new Paint());
        }
        else if (map.isBox(x, y)) // 箱子，
        {
            if (map.isDest(x, y))// 箱子在目标上
            {
                canvas.drawBitmap(boxOnDest, begin_x, begin_y, new Paint());
            }
            else
            // 普通箱子
            {
                canvas.drawBitmap(box, begin_x, begin_y, new Paint());
            }
        }
        else if (map.isDest(x, y)) // 人或人原地未动，和空目标
        {
            // Same layering as drawEveryClip, with the blank tile as the bottom layer instead of
            // the aisle.
            canvas.drawBitmap(blank, begin_x, begin_y, new Paint());
            canvas.drawBitmap(dest, begin_x, begin_y, new Paint());
            if (map.isPerson(x, y))
                drawPerson(canvas, begin_x, begin_y, new Paint(), map);
        }
        else if (map.isPerson(x, y))
        {
            canvas.drawBitmap(blank, begin_x, begin_y, new Paint());
            drawPerson(canvas, begin_x, begin_y, new Paint(), map);
        }
    }

    public void drawBackGroudClip(Canvas canvas, int x, int y, Paint paint)
    {
        float begin_x = x * clipWidth, begin_y = y * clipHeight;
        // Draws only the blank tile, with the caller's Paint, whatever the map holds at this cell.
        canvas.drawBitmap(blank, begin_x, begin_y, paint);
    }

    /**
     * 
     * @简要说明 按人物朝向绘制人物
     * @详细说明
     * @param canvas
     * @param begin_x
     * @param begin_y
     * @param paint
     * @param map
     */
    protected void drawPerson(Canvas canvas, float begin_x, float begin_y,
            Paint paint, Boxmap map)
    {
        // Facing is checked in the order down, left, right, up, so down wins if several flags hold
        // and nothing is drawn if none does; the paint argument is not used.
        if (map.isPersonDown())
        {
            canvas.drawBitmap(manDown, begin_x, begin_y, new Paint());
        }
        else if (map.isPersonLeft())
        {
            canvas.drawBitmap(manLeft, begin_x, begin_y, new Paint());
        }
        else if (map.isPersonRight())
        {
            canvas.drawBitmap(manRight, begin_x, begin_y, new Paint());
        }
        else if (map.isPersonUp())
        {
            canvas.drawBitmap(manUp, begin_x, begin_y, new Paint());
        }
    }

    public float getClipWidth()
    {
        return clipWidth;
    }

    public float getClipHeight()
    {
        return clipHeight;
    }
}
