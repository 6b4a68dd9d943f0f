/*
 * Play view built on BoxView. Each move asks the map to move the person, records a Step when the
 * move succeeds and redraws only the cells it touched. Steps go on stackMap: revertStep pops from
 * it to undo, and restartPush clears it when it reloads the map from the copy taken in setMap.
 * Undo is limited to MAX_REDO in a row, because each move earns one undo up to that cap and each
 * undo spends one. Once setHasCompleted(true) is called, moves, undo and restart all return at
 * once.
 */
package org.norvalio.pushbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.Toast;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.Point;
import org.norvalio.pushbox.map.Step;
import org.norvalio.pushbox.util.Statck;

public class PushBoxView extends BoxView{
    
    private static final int MAX_REDO = 3;
    private static final float ZOOM_RATE = 1.25f;
    
    private Statck<Step> stackMap = new Statck<Step>();
    /**
     * Undo budget, kept between 0 and MAX_REDO; after five moves it is 3, so three undos work and
     * a fourth shows a toast.
     */
    private int canUsedRedoStep = 0;
    /**
     * Untouched copy of the loaded map; restartPush copies it again, so play never changes it.
     */
    private Boxmap origenMap;
    private boolean hasCompleted = false;
    
    public PushBoxView(Context context) {
        super(context);
    }

    public PushBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void recordHistory(Step step){
        stackMap.push(step);
        canUsedRedoStep = canUsedRedoStep + 1 > MAX_REDO ? MAX_REDO : canUsedRedoStep + 1; 
    }
    public void revertStep(){
        if(hasCompleted){
            return;
        }
        // Nothing to undo before the first move or right after a restart.
        if(stackMap.size() == 0){
            return;
        }
        if(canUsedRedoStep <= 0){
            Toast.makeText(getContext(), getContext().getText(R.string.revert_step_beyond_max), Toast.LENGTH_SHORT).show();
        }else{
            int x = map.getPerson().getX();
            int y = map.getPerson().getY();
            // The popped step is the one undone; the new top, the step before it, is passed to
            // revertPreStep as well.
            Step popped = stackMap.pop();
            Step peeked = stackMap.peek();
            map.revertPreStep(popped,peeked);
            int newX = map.getPerson().getX();
            int newY = map.getPerson().getY();
            Canvas canvas = new Canvas(mPushBoxImage);
            // Redraws the old person cell and its two neighbours along the axis that changed,
            // which covers the new person cell and the cell a pushed box is pulled back from; if
            // neither coordinate matches, nothing is redrawn.
            if(x == newX){
                drawEveryClip(canvas, x, y);
                drawEveryClip(canvas,x,y+1);
                drawEveryClip(canvas,x,y-1);
            }else if(y == newY){
                drawEveryClip(canvas, x-1, y);
                drawEveryClip(canvas,x+1,y);
                drawEveryClip(canvas,x,y);
            }
            canUsedRedoStep --;
            super.setImageBitmap(mPushBoxImage);
        }
        
    }
    
    public void restartPush(){
        if(hasCompleted){
            return;
        }
        if(stackMap.size() == 0){
            return;
        }
        // Copies again so origenMap survives later restarts; the history and the undo budget reset
        // with it, and the whole bitmap is rebuilt.
        map =  Boxmap.copy(origenMap);
        stackMap.clear();
        canUsedRedoStep = 0;
        super.generateBitmap();
    }
    
    @Override
    public void setMap(Boxmap map){
        super.setMap(map);
        this.origenMap = Boxmap.copy(map);
    }
    
    public void zoomIn(){
        super.zoomIn(ZOOM_RATE);
    }

    public void zoomOut(){
        super.zoomOut(ZOOM_RATE);
    }
    
    public void up(){
        if(hasCompleted){
            return;
        }
        Point point = map.getPerson();
        int x = point.getX();
        int y = point.getY();
        // Must be read before map.up() moves anything, since afterwards a pushed box sits one cell
        // further on.
        boolean ispushbox = map.isBox(x,y-1);
        boolean flag = map.up();
        Canvas canvas = new Canvas(mPushBoxImage);
        if(!flag){
            // A blocked move still redraws the person's own cell.
            drawEveryClip(canvas,x,y);
        }else{
            // 0: up
            recordHistory(new Step(Step.UP, ispushbox));
            // Redraws the old person cell, the new person cell and the cell a pushed box may have
            // entered.
            drawEveryClip(canvas,x,y);
            drawEveryClip(canvas,x,y-1);
            drawEveryClip(canvas,x,y-2);
        }
        super.setImageBitmap(mPushBoxImage);
    }
    
    public void left(){
        if(hasCompleted){
            return;
        }
        Point point = map.getPerson();
        int x = point.getX();
        int y = point.getY();
        boolean ispushbox = map.isBox(x-1,y);
        boolean flag = map.left();
        Canvas canvas = new Canvas(mPushBoxImage);
        if(!flag){
            drawEveryClip(canvas,x,y);
        }else{
            // 2: left
            recordHistory(new Step(Step.LEFT, ispushbox));
            drawEveryClip(canvas,x,y);
            drawEveryClip(canvas,x-1,y);
            drawEveryClip(canvas,x-2,y);
        }
        super.setImageBitmap(mPushBoxImage);
    }
    
    public void right(){
        if(hasCompleted){
            return;
        }
        Point point = map.getPerson();
        int x = point.getX();
        int y = point.getY();
        boolean ispushbox = map.isBox(x+1,y);
        boolean flag = map.right();
        Canvas canvas = new Canvas(mPushBoxImage);
        if(!flag){
            drawEveryClip(canvas,x,y);
        }else{
            // 3: right
            recordHistory(new Step(Step.RIGHT, ispushbox));
            drawEveryClip(canvas,x,y);
            drawEveryClip(canvas,x+1,y);
            drawEveryClip(canvas,x+2,y);
        }
        super.setImageBitmap(mPushBoxImage);
    }
    
    public void down(){
        if(hasCompleted){
            return;
        }
        Point point = map.getPerson();
        int x = point.getX();
        int y = point.getY();
        // Same order as up: sample the box before moving, then redraw the start cell and the two
        // cells below it.
        boolean ispushbox = map.isBox(x,y+1);
        boolean flag = map.down();
        Canvas canvas = new Canvas(mPushBoxImage);
        if(!flag){
            drawEveryClip(canvas,x,y);
        }else{
            // 1: down
            recordHistory(new Step(Step.DOWN, ispushbox));
            drawEveryClip(canvas,x,y);
            drawEveryClip(canvas,x,y+1);
            drawEveryClip(canvas,x,y+2);
        }
        super.setImageBitmap(mPushBoxImage);
    }
    
    public boolean isScrollStartPointOnPerson(float x, float y){
        if(mPushBoxImage == null){
            return false;
        }
        // Maps the image corners through the view matrix to get its on-screen size, then divides
        // by the grid size; e.g. 640 displayed pixels over 10 columns gives 64 per cell, so a
        // touch at x 200 with the left edge at 8 falls in column 3.
        Matrix m = getImageViewMatrix();
        float t[] = new float[]{0,0};
        float b[] = new float[]{mPushBoxImage.getWidth(),mPushBoxImage.getHeight()};
        translatePoint(m, t);
        translatePoint(m, b);
        float height = b[1] - t[1];
        float width = b[0] - t[0];
        float clipx = width / map.getWidth();
        float clipy = height / map.getHeight();
        int map_x = (int)((x - t[0])/clipx);
        int map_y = (int)((y - t[1])/clipy);
        // True when the touched cell shares the person's column or the person's row, not only when
        // it is the person's own cell.
        if(map_x == map.getPerson().getX() || map_y == map.getPerson().getY()){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * A solve is reported once: after setHasCompleted this stays false.
     */
    public boolean checkIsSuccess(){
        return !hasCompleted && map.isSuccess();
    }
    
    private void translatePoint(Matrix matrix, float[] xy) {
        matrix.mapPoints(xy);
    }

    /**
     * Returns the live history stack, not a copy.
     */
    public Statck<Step> getStackMap(){
        return stackMap;
    }

    public void setHasCompleted(boolean hasCompleted) {
        // Setting true freezes moves, undo and restart, and makes checkIsSuccess report false.
        this.hasCompleted = hasCompleted;
    }
    
}
