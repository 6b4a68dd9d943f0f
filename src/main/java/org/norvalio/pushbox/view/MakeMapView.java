/*
 * Map editor view. It renders a Boxmap grid into one bitmap shown through a matrix, lets the user
 * pan by dragging and zoom in fixed steps, and on a tap edits the touched cell according to the
 * selected tool status. setMap must come before generateBitmap, because the bitmap size comes from
 * the grid dimensions setMap stores. generateBitmap must come before any tap, because putXY draws
 * into that bitmap. Panning and zooming both act on mDisplayMatrix, which also drives the scroll
 * indicators drawn in onDraw and the conversion from touch points to grid cells. hasModed records
 * whether any tap actually changed the map.
 */
package org.norvalio.pushbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.Point;

public class MakeMapView extends ImageView {
    
    /**
     * Tool codes held in status; with NULL_PRESSED a tap edits nothing but still redraws the
     * clamped cell.
     */
    public static final int NULL_PRESSED = 0;
    public static final int BOX_PRESSED = 1;
    public static final int WALL_PRESSED = 2;
    public static final int DEST_PRESSED = 3;
    public static final int CANCEL_PRESSED = 4;
    public static final int PERSON_PRESSED = 5;

    /**
     * Each zoomIn multiplies the scale by this factor and each zoomOut divides by it, with the
     * result held between 1 and MAX_ZOOM.
     */
    public static final float ZOOM_SCALE = 1.25f;
    public static final int MAX_ZOOM = 2;

    private int status = NULL_PRESSED;
    private int width;
    private int height;
    protected Boxmap map;
    /**
     * Set once any edit call reports a change; the OR in putXY keeps it true until setHasModed
     * clears it.
     */
    private boolean hasModed = false;
    private BoxMapImageDraw imageDraw;
    /**
     * True after the gesture detector consumed an event, so the next unconsumed ACTION_UP ends a
     * pan instead of editing a cell.
     */
    private boolean isDragging = false;
    
    /**
     * Extra margin added to the bitmap size and used as the largest allowed pan translation; both
     * are zero, so the image cannot be pulled past its top-left corner.
     */
    private final float EXT_X = 0f;
    private final float EXT_Y = 0f;
    private final float BORDER = 5f;
    /**
     * Scratch buffer shared by getTransX, getTransY and getScale; each call overwrites it, so use
     * the returned value rather than the array.
     */
    private float[] mMatrixValues = new float[9];
    protected Matrix mDisplayMatrix = new Matrix();
    int mThisWidth = -1, mThisHeight = -1;
    GestureDetector mGestureDetector = null;
    
    protected Bitmap mBoxMap;

    public MakeMapView(Context context) {
        super(context);
        this.init(context);
    }

    public MakeMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    private void init(Context context)
    {
        imageDraw = new BoxMapImageDraw(context);
        // MATRIX scale type makes the ImageView draw the bitmap through the matrix given to
        // setImageMatrix, which pan and zoom depend on.
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Reapplies the current pan and zoom after layout, but only once a bitmap exists.
        if (mBoxMap != null) {
            super.setImageMatrix(mDisplayMatrix);
        }
    }
    
    public void generateBitmap(){
        // Frees the previous bitmap's pixels before replacing it on a regenerate.
        if(mBoxMap != null){
            mBoxMap.recycle();
        }
        // One clip per grid cell, e.g. 10 columns of 32-pixel clips give a bitmap 320 pixels wide.
        float thewidth = imageDraw.getClipWidth() * width + EXT_X;
        float theheight = imageDraw.getClipHeight() * height + EXT_Y;
        mBoxMap = Bitmap.createBitmap((int)thewidth, (int)theheight,Bitmap.Config.RGB_565);
        drawGrid(mBoxMap);
        super.setImageBitmap(mBoxMap);
    }
    
    private void drawGrid(Bitmap bitmap){
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for(int x = 0; x < width; x ++){
            for(int y = 0; y < height; y++){
                // Empty cells get only the background clip; all others are drawn by the map-aware
                // routine.
                if(map.isEmpty(x, y)){
                    imageDraw.drawBackGroudClip(canvas, x, y, paint);
                }else{
                    imageDraw.drawEveryClipWithOutBack(canvas,x,y,map);
                }
            }
        }
        
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint paint = new Paint();
        // Blue strokes frame the view; the red strokes on the right and bottom edges act as scroll
        // indicators.
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(BORDER);
        
        Paint linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(BORDER);
        
        int w = super.getWidth();
        int h = super.getHeight();
        
        //right line
        canvas.drawLine(w, 0, w, h, paint);
        float scale = getScale(mDisplayMatrix);
        //right moving line
        if(mBoxMap != null){
            // Indicator length and offset both use the bitmap size scaled by the current zoom, so
            // the indicator shortens as the user zooms in.
            int leny = caculateScrollLenthY();
            float tmpHeight = mBoxMap.getHeight() * scale;
            int movy = caculateMovY(tmpHeight,super.getHeight());
            canvas.drawLine(w, movy, w, movy + leny, linePaint);
        }
        
        //bottom line
        canvas.drawLine(0, h, w, h, paint);
        //bottom moving line
        if(mBoxMap != null){
            int lenx = caculateScrollLenthX();
            float tmpWidth = mBoxMap.getWidth() * scale;
            int movx = caculateMovX(tmpWidth,super.getWidth());
            canvas.drawLine(movx, h, movx+lenx, h, linePaint);
        }
        //left line
        canvas.drawLine(0, 0, 0, h, paint);
        
        //top line
        canvas.drawLine(0, 0, w, 0, paint);
        
        
    }
    
    private int caculateScrollLenthX(){
        float scale = getScale(mDisplayMatrix);
        float tmp = mBoxMap.getWidth() * scale;
        int w = super.getWidth();
        return caculateScrollLenth(tmp,w);
    }
    
    private int caculateScrollLenthY(){
        float scale = getScale(mDisplayMatrix);
        float tmp = mBoxMap.getHeight() * scale;
        int h = super.getHeight();
        return caculateScrollLenth(tmp, h);
    }
    
    
    /**
     * Maps the pan offset into the indicator track by the view-to-image ratio; a translation of
     * -600 with a 500-pixel view over a 2000-pixel image puts the indicator at 600*0.25 = 150.
     */
    private int caculateMovX(float width,float w){
        float translatex = getTransX(mDisplayMatrix);
        return (int) (-translatex * (w/width));
    }
    
    private int caculateMovY(float height, float h){
        float translatey = getTransY(mDisplayMatrix);
        return (int) (-translatey * (h/height));
    }
    
    private float getTransX(Matrix matrix){
        matrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MTRANS_X];
    }
    
    private float getTransY(Matrix matrix){
        matrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MTRANS_Y];
    }
    
    /**
     * Reads only the x scale; zoom always sets equal x and y scales, so one value serves both
     * axes.
     */
    private float getScale(Matrix matrix){
        matrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }
    
    /**
     * Returns 0 when the scaled image fits in the view, so no indicator shows; otherwise returns
     * the visible fraction of the view length, e.g. 500/2000*500 = 125 pixels for a 2000-pixel
     * image in a 500-pixel view.
     */
    private int caculateScrollLenth(float photowidth, float w){
        if(photowidth <= w){
            return 0;
        }
        return (int) (w/photowidth * w);
    }
    
    /**
     * Pans by the offset as given, without the range limits onScroll applies.
     */
    protected void postTranslate(float dx, float dy) {
        mDisplayMatrix.postTranslate(dx, dy);
        super.setImageMatrix(mDisplayMatrix);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector consumes scroll events through MyGestureListener, which pans the map; that
        // marks a drag in progress.
        if (mGestureDetector.onTouchEvent(event)) {
            isDragging = true;
            return true;
        }else{
            // An ACTION_UP the detector does not consume either closes a drag without editing, or
            // is treated as a tap on a grid cell.
            if(event.getAction() == MotionEvent.ACTION_UP){
                if(isDragging){
                    isDragging = false;
                    return true;
                }
                float x = event.getX();
                float y = event.getY();
                int mapX = translateX2BoxmapX(x);
                int mapY = translateY2BoxmapY(y);
                putXY(mapX, mapY);
            }
            return super.onTouchEvent(event);
        }
    }
    
    private void putXY(int mapx, int mapy){
        // Clamps taps outside the grid onto the nearest edge cell, so a tap that maps to column -2
        // edits column 0.
        if(mapx > map.getWidth() - 1){
            mapx = map.getWidth() -1;
        }
        if(mapx < 0){
            mapx = 0;
        }
        if(mapy > map.getHeight() - 1){
            mapy = map.getHeight() -1;
        }
        if(mapy < 0){
            mapy = 0;
        }
        Point point = null;
        switch(status){
            case BOX_PRESSED:
                // The OR keeps an earlier change recorded even when this call reports none.
                hasModed = map.setBox(mapx, mapy) || hasModed;
                break;
            case WALL_PRESSED:
                hasModed = map.setBrick(mapx, mapy) || hasModed;
                break;
            case DEST_PRESSED:
                hasModed = map.setDest(mapx, mapy) || hasModed;
                break;
            case CANCEL_PRESSED:
                // Cancel clears at most one layer per tap, checked in the order box, brick,
                // destination, person.
                if(map.isBox(mapx, mapy)){
                    hasModed = map.clearBox(mapx, mapy) || hasModed;
                }else if(map.isBrick(mapx, mapy)){
                    hasModed = map.clearBrick(mapx, mapy) || hasModed;
                }else if(map.isDest(mapx, mapy)){
                    hasModed = map.clearDest(mapx, mapy) || hasModed;
                }else if(map.isPerson(mapx, mapy)){
                    hasModed = map.clearPerson(mapx, mapy) || hasModed;
                }
                break;
            case PERSON_PRESSED:
               // Saves the old person position before the move so that cell can be redrawn below.
               point = map.getPerson();
               hasModed = map.setPerson(mapx, mapy) || hasModed;
               break;
        }
        // Redraws only the edited cell, plus the person's former cell when one was saved, instead
        // of regenerating the whole bitmap.
        Canvas canvas = new Canvas(mBoxMap);
        imageDraw.drawEveryClipWithOutBack(canvas, mapx, mapy, map);
        if(point != null){
            imageDraw.drawEveryClipWithOutBack(canvas, point.getX(), point.getY(), map);
        }
        super.setImageBitmap(mBoxMap);
    }

    public void zoomIn() {
        zoom(ZOOM_SCALE);
    }

    public void zoomOut() {
        zoom(1/ZOOM_SCALE);
    }

    public void zoom(float zoom){
        // Works on a copy so the product scale can be read and clamped before mDisplayMatrix
        // changes; e.g. 1.8*1.25 = 2.25 is cut to MAX_ZOOM 2, and zooming out from 1 gives 0.8,
        // which is raised to 1.
        Matrix m = new Matrix(mDisplayMatrix);
        m.postScale(zoom, zoom);
        float scal = getScale(m);
        if(scal > MAX_ZOOM){
            scal = MAX_ZOOM;
        }else if(scal < 1){
            scal = 1;
        }
        // setScale replaces the whole matrix, so every zoom also resets any pan offset to the
        // top-left.
        mDisplayMatrix.setScale(scal, scal);
        super.setImageMatrix(mDisplayMatrix);
    }
    
    /**
     * Removes the image translation, then divides by the on-screen clip width; with clip width 32,
     * scale 1.25 and translation -40, a touch at x 100 gives (100+40)/40 = cell 3.
     */
    private int translateX2BoxmapX(float x){
        float scale = getScale(mDisplayMatrix);
        Matrix imageViewMatrix = super.getImageMatrix();
        float mov_x = getTransX(imageViewMatrix);
        float distanceX = x - mov_x;
        return (int) (distanceX / (imageDraw.getClipWidth() * scale));
    }
    
    private int translateY2BoxmapY(float y){
        float scale = getScale(mDisplayMatrix);
        Matrix imageViewMatrix = super.getImageMatrix();
        float mov_y = getTransY(imageViewMatrix);
        float distanceY = y - mov_y;
        return (int) (distanceY / (imageDraw.getClipHeight() * scale));
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Boxmap getMap() {
        return map;
    }

    /**
     * Caches the grid size that generateBitmap and drawGrid use; call generateBitmap afterwards to
     * rebuild the image.
     */
    public void setMap(Boxmap map) {
        this.map = map;
        this.width = map.getWidth();
        this.height = map.getHeight();
    }
    
    public int checkMapIsValid(){
            return map.checkMapIsValid();
    }

    public boolean isHasModed() {
        return hasModed;
    }

    public void setHasModed(boolean hasModed) {
        this.hasModed = hasModed;
    }
    
    /**
     * Pans by the scroll distance only along an axis whose resulting translation stays between 0
     * and minus the overflow of the scaled image past the view.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            float scale = getScale(mDisplayMatrix);
            Matrix tempMatrix = new Matrix(mDisplayMatrix);
            tempMatrix.postTranslate(-distanceX , -distanceY);
            float deltax;
            float deltay;
            float transx = getTransX(tempMatrix);
            float transy = getTransY(tempMatrix);
            // For example, a 2000-pixel scaled image in a 500-pixel view allows translations from
            // 0 down to -1500; a move past either end is dropped for that axis only.
            if(transx > EXT_X){
                deltax = 0;
            }else if(transx < -(mBoxMap.getWidth() * scale - MakeMapView.this.getWidth())){
                deltax = 0;
            }else{
                deltax = -distanceX;
            }
            if(transy > EXT_Y){
                deltay = 0;
            }else if(transy < -(mBoxMap.getHeight() * scale - MakeMapView.this.getHeight())){
                deltay = 0;
            }else{
                deltay = -distanceY;
            }
            mDisplayMatrix.postTranslate(deltax, deltay);
            MakeMapView.this.setImageMatrix(mDisplayMatrix);
            return true;
        }
        
    }
}
