/*
 * Abstract ImageView that renders a Boxmap into one large bitmap and shows it through a matrix,
 * supporting zoom and drag. The displayed transform is mBaseMatrix, which fits and centers the
 * image without enlarging it, followed by mSuppMatrix, which holds the user's zoom and pan;
 * getImageViewMatrix combines them into mDisplayMatrix. onLayout records the view size, builds the
 * map bitmap on the first layout, recomputes the base matrix and derives the zoom limit. setMap
 * must be called before the first layout, since generateBitmap reads the map. Tile painting is
 * delegated to BoxMapImageDraw through the overridable drawEveryClip.
 */
package org.norvalio.pushbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.norvalio.pushbox.map.Boxmap;

/**
 * @类型名称 BoxView
 * @说明：推箱子用的View类
 * 这是一个抽象类，主要实现了绘制推箱子的画面的操作
 * 
 */
public abstract class BoxView extends ImageView
{
    /**
     * 箱子
     */
    protected Bitmap box;

    /**
     * 墙
     */
    protected Bitmap wall;

    /**
     * 目标上的箱子
     */
    protected Bitmap boxOnDest;

    protected Bitmap manDown;
    protected Bitmap manUp;
    protected Bitmap manLeft;
    protected Bitmap manRight;

    /**
     * 走廊
     */
    protected Bitmap backGround;

    protected Bitmap dest;

    /** 每块砖的宽度 */
    protected float clipWidth;

    /** 每块砖的高度 */
    protected float clipHeight;

    /**
     * 地图
     */
    protected Boxmap map;

    /**
     * 地图图像
     */
    protected Bitmap mPushBoxImage;

    /**
     * Fit-to-view transform, rebuilt from scratch on every layout.
     */
    protected Matrix mBaseMatrix = new Matrix();
    /**
     * Zoom and pan applied on top of the base; its X scale is what getScale reports, so 1 means
     * the fitted size.
     */
    protected Matrix mSuppMatrix = new Matrix();
    /**
     * Scratch result of getImageViewMatrix, overwritten on each call.
     */
    protected Matrix mDisplayMatrix = new Matrix();
    /**
     * 最大放大倍数
     */
    private float mMaxZoom;

    /**
     * Buffer reused by getValue for every read, to avoid allocating an array per call.
     */
    private float[] mMatrixValues = new float[9];
    /**
     * 当前视图宽度
     */
    int mThisWidth = -1;
    /**
     * 当前视图高度
     */
    int mThisHeight = -1;
    protected Handler mHandler = new Handler();

    protected int showWidth;
    protected int showHeight;

    /**
     * 需要图片view拿去用的绘制每个块的类
     */
    private BoxMapImageDraw imageDraw;

    public BoxView(Context context)
    {
        super(context);
        init(context);
    }

    public BoxView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        // MATRIX scale type is needed for setImageMatrix to take effect; the other ImageView scale
        // types ignore the image matrix.
        setScaleType(ScaleType.MATRIX);
        imageDraw = new BoxMapImageDraw(context);
        // Taken from the same drawer that paints the tiles, so createBitmap sizes the image to
        // match tile placement.
        clipWidth = imageDraw.getClipWidth();
        clipHeight = imageDraw.getClipHeight();
    }

    /**
     * @简要说明 地图框放大
     * @详细说明
     * @param rate
     *            放大倍率
     */
    protected void zoomIn(float rate)
    {
        // mMaxZoom is 0 until the first layout, and the identity supp scale of 1 already meets it,
        // so zoomIn does nothing before then. The limit is checked before scaling, so one step can
        // pass it: at 3.5 with limit 4 and rate 1.25, the result is 4.375.
        if (getScale() >= mMaxZoom)
        {
            // Don't let the user zoom into the molecular level.
            return;
        }
        if (mPushBoxImage == null)
        {
            return;
        }
        float width = getWidth();
        float height = getHeight();

        // Scales about the view's center so the middle of the screen stays fixed while zooming.
        mSuppMatrix.postScale(rate, rate, width / 2, height / 2);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * @简要说明 地图缩小
     * @详细说明
     * @param rate
     *            缩小倍率
     */
    protected void zoomOut(float rate)
    {
        if (mPushBoxImage == null)
        {
            return;
        }
        float width = getWidth();
        float height = getHeight();

        // Copy shrunk by the rate; the branch below tests that new scale.
        Matrix tmp = new Matrix(mSuppMatrix);
        tmp.postScale(1F / rate, 1F / rate, width / 2, height / 2);
        if (getScale(tmp) < 1F)
        {
            // Below normal size: setScale resets to 1, dropping any drag offset.
            mSuppMatrix.setScale(1F, 1F, width / 2, height / 2);
        }
        else
        {
            mSuppMatrix.postScale(1F / rate, 1F / rate, width / 2, height / 2);
        }
        setImageMatrix(getImageViewMatrix());
        // After shrinking, this pulls the image back so it is centered or has no gap at an edge.
        center(true, true);
    }

    /**
     * @简要说明 获取最大放大范围
     * @详细说明
     * @return 空地图返回1，其他为图像与视图宽高之比中较大者*4
     */
    protected float maxZoom()
    {
        if (mPushBoxImage == null)
        {
            return 1F;
        }
        // Only called from onLayout after the size fields are set. An image of 600x450 in a
        // 300x300 view gives 2 and 1.5, so a limit of 8.
        float fw = (float) mPushBoxImage.getWidth() / (float) mThisWidth;
        float fh = (float) mPushBoxImage.getHeight() / (float) mThisHeight;
        return Math.max(fw, fh) * 4;
    }

    /**
     * @简要说明 获取缩放比例
     * @详细说明
     * @return
     */
    protected float getScale()
    {
        return getScale(mSuppMatrix);
    }

    /**
     * @简要说明 根据一个图像矩阵获取缩放比例
     * @详细说明
     * @param matrix
     * @return
     */
    protected float getScale(Matrix matrix)
    {
        // Reads only the X scale; every scaling call in this class uses equal X and Y factors.
        return getValue(matrix, Matrix.MSCALE_X);
    }

    /**
     * @简要说明 根据一个图像矩阵和一个值域获取一个值
     * @详细说明
     * @param matrix
     * @param whichValue
     * @return
     */
    protected float getValue(Matrix matrix, int whichValue)
    {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    /**
     * Setup the base matrix so that the image is centered and scaled properly.
     */
    private void setBaseMatrix(Bitmap bitmap, Matrix matrix)
    {
        if (bitmap == null)
        {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        final float widthScale, heightScale;
        matrix.reset();
        // Capping at 1 shows small maps at their natural size and shrinks large ones to fit the
        // view.
        widthScale = Math.min(viewWidth / (float) bitmap.getWidth(), 1.0f);
        heightScale = Math.min(viewHeight / (float) bitmap.getHeight(), 1.0f);
        // The smaller factor keeps both sides inside the view: 600x400 in a 300x400 view gives 0.5
        // and 1.0, so 0.5, then a translate of (0, 100) to center vertically.
        final float scale = widthScale > heightScale ? heightScale : widthScale;
        matrix.setScale(scale, scale);
        matrix.postTranslate(
                (viewWidth - (float) bitmap.getWidth() * scale) / 2F,
                (viewHeight - (float) bitmap.getHeight() * scale) / 2F);
    }

    /**
     * Combine the base matrix and the supp matrix to make the final matrix.
     */
    protected Matrix getImageViewMatrix()
    {
        // The final matrix is computed as the concatentation of the base matrix
        // and the supplementary matrix.
        mDisplayMatrix.set(mBaseMatrix);
        // postConcat applies the supp matrix after the base, so zoom and pan work in view
        // coordinates.
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Stored for maxZoom, which divides by these sizes.
        this.mThisWidth = right - left;
        this.mThisHeight = bottom - top;
        // The bitmap is built only on the first layout; later layouts reuse it unless
        // generateBitmap is called again.
        if (mPushBoxImage == null)
        {
            // 生成图片
            generateBitmap();
        }
        // 设置
        setBaseMatrix(mPushBoxImage, mBaseMatrix);
        setImageMatrix(getImageViewMatrix());
        mMaxZoom = maxZoom();
    }

    /**
     * @简要说明 将图片居中
     * @详细说明
     * @param vertical
     * @param horizontal
     */
    protected void center(boolean vertical, boolean horizontal)
    {
        if (mPushBoxImage == null)
        {
            return;
        }
        Matrix m = getImageViewMatrix();

        float[] topLeft =
        { 0, 0 };
        float[] botRight =
        { mPushBoxImage.getWidth(), mPushBoxImage.getHeight() };
        // Maps the image corners through the full matrix to get its displayed bounds in view
        // pixels.
        translatePoint(m, topLeft);
        translatePoint(m, botRight);

        float height = botRight[1] - topLeft[1];
        float width = botRight[0] - topLeft[0];

        float deltaX = 0, deltaY = 0;

        int viewHeight;

        if (vertical)
        {
            viewHeight = getHeight();
            // A side smaller than the view is centered; otherwise a gap at the top or bottom is
            // closed. Height 200 in a 400-pixel view with its top at 50 gives deltaY = 100 - 50 =
            // 50.
            if (height < viewHeight)
            {
                deltaY = (viewHeight - height) / 2 - topLeft[1];
            }
            else if (topLeft[1] > 0)
            {
                deltaY = -topLeft[1];
            }
            else if (botRight[1] < viewHeight)
            {
                deltaY = getHeight() - botRight[1];
            }
        }

        int viewWidth;

        if (horizontal)
        {
            viewWidth = getWidth();
            // Same three cases as the vertical check, applied to left and right.
            if (width < viewWidth)
            {
                deltaX = (viewWidth - width) / 2 - topLeft[0];
            }
            else if (topLeft[0] > 0)
            {
                deltaX = -topLeft[0];
            }
            else if (botRight[0] < viewWidth)
            {
                deltaX = viewWidth - botRight[0];
            }
        }

        // The correction goes into the supp matrix, so the base stays a pure fit transform.
        postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * @简要说明 拖动图像的实现
     * @详细说明
     * @param dx
     *            x 变化值
     * @param dy
     *            y变化值
     */
    protected void postTranslate(float dx, float dy)
    {
        mSuppMatrix.postTranslate(dx, dy);
    }

    /**
     * @简要说明 将一个点坐标变换成另外一个坐标
     * @详细说明
     * @param matrix
     *            变换矩阵
     * @param xy
     *            点坐标。
     */
    private void translatePoint(Matrix matrix, float[] xy)
    {
        matrix.mapPoints(xy);
    }

    /**
     * @简要说明 创建一个全局的大位图（带地图部分的大位图）
     * @详细说明
     */
    private void createBitmap()
    {
        {
            if (mPushBoxImage != null)
                mPushBoxImage.recycle();
            // Image size is cells times tile size: a 10x8 map with 30-pixel tiles gives 300x240.
            float width = clipWidth * map.getWidth();
            float height = clipHeight * map.getHeight();
            // 生成新的图像
            mPushBoxImage = Bitmap.createBitmap((int) width, (int) height,
                    Bitmap.Config.RGB_565);
        }
    }

    /**
     * @简要说明 通过全地图绘制
     * @详细说明
     */
    private void drawBitmap()
    {
        // Paints every cell row by row onto the freshly created bitmap.
        Canvas canvas = new Canvas(mPushBoxImage);
        for (int y = 0; y < map.getHeight(); y++)
        {
            for (int x = 0; x < map.getWidth(); x++)
            {
                // 绘制局部
                drawEveryClip(canvas, x, y);

            }
        }
    }

    /**
     * @简要说明
     * @详细说明 根据地图中该位置的内容进行绘制
     * @param x
     * @param y
     */
    protected void drawEveryClip(Canvas canvas, int x, int y)
    {
        // Subclasses can override this hook to change how a single cell is painted.
        imageDraw.drawEveryClip(canvas, x, y, map);
    }

    /**
     * @简要说明 生成地图图像并显示
     * @详细说明
     */
    public void generateBitmap()
    {
        // Order matters: allocate, paint every cell, then hand the finished bitmap to the
        // ImageView.
        createBitmap();
        drawBitmap();
        super.setImageBitmap(mPushBoxImage);
    }

    public Bitmap getmPushBoxImage()
    {
        return mPushBoxImage;
    }

    public void setmPushBoxImage(Bitmap mPushBoxImage)
    {
        // Only replaces the field; the ImageView is not updated, and onLayout regenerates only
        // when this is null.
        this.mPushBoxImage = mPushBoxImage;
    }

    public Handler getmHandler()
    {
        return mHandler;
    }

    public void setmHandler(Handler mHandler)
    {
        this.mHandler = mHandler;
    }

    public float getClipWidth()
    {
        return clipWidth;
    }

    public void setClipWidth(float clipWidth)
    {
        // Only createBitmap reads this; tiles are still placed using imageDraw's own size.
        this.clipWidth = clipWidth;
    }

    public float getClipHeight()
    {
        return clipHeight;
    }

    public void setClipHeight(float clipHeight)
    {
        this.clipHeight = clipHeight;
    }

    public Boxmap getMap()
    {
        return map;
    }

    public void setMap(Boxmap map)
    {
        // Does not redraw; after the first layout, generateBitmap must be called to show a new
        // map.
        this.map = map;
    }

    public Bitmap getBox()
    {
        return box;
    }

    public void setBox(Bitmap box)
    {
        this.box = box;
    }

    public Bitmap getWall()
    {
        return wall;
    }

    public void setWall(Bitmap wall)
    {
        this.wall = wall;
    }

    public Bitmap getBoxOnDest()
    {
        return boxOnDest;
    }

    public void setBoxOnDest(Bitmap boxOnDest)
    {
        this.boxOnDest = boxOnDest;
    }

    public Bitmap getManDown()
    {
        return manDown;
    }

    public void setManDown(Bitmap manDown)
    {
        this.manDown = manDown;
    }

    public Bitmap getManLeft()
    {
        return manLeft;
    }

    public void setManLeft(Bitmap manLeft)
    {
        this.manLeft = manLeft;
    }

    public Bitmap getManRight()
    {
        return manRight;
    }

    public void setManRight(Bitmap manRight)
    {
        this.manRight = manRight;
    }

    public Bitmap getManUp()
    {
        return manUp;
    }

    public void setManUp(Bitmap manUp)
    {
        this.manUp = manUp;
    }

    public Bitmap getBackGround()
    {
        return backGround;
    }

    public void setBackGround(Bitmap backGround)
    {
        this.backGround = backGround;
    }

    public Bitmap getDest()
    {
        return dest;
    }

    public void setDest(Bitmap dest)
    {
        this.dest = dest;
    }

    public float getShowWidth()
    {
        return showWidth;
    }

    public void setShowWidth(int showWidth)
    {
        this.showWidth = showWidth;
    }

    public float getShowHeight()
    {
        return showHeight;
    }

    public void setShowHeight(int showHeight)
    {
        this.showHeight = showHeight;
    }

}
