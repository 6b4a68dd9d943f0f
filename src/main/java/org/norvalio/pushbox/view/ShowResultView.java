/*
 * Replay view built on BoxView that steps a map forward or back through recorded Step values
 * without keeping a history of its own. forwardStep sends a step's direction to a private move
 * method, which asks the map to move the person and redraws the touched cells. backStep undoes a
 * step through map.revertPreStep, which also takes the step before it. The caller supplies the
 * steps in order, and the matching previous step when going back.
 */
package org.norvalio.pushbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import org.norvalio.pushbox.map.Point;
import org.norvalio.pushbox.map.Step;

public class ShowResultView extends BoxView{
    
    public ShowResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowResultView(Context context) {
        super(context);
    }

    public void forwardStep(Step step){
        // 0: up, 1: down, 2: left, 3: right
        switch(step.getStatus()){
        case Step.UP:
                up();
                break;
        case Step.LEFT:
                left();
                break;
        case Step.RIGHT:
                right();
                break;
        case Step.DOWN:
                down();
                break;
        }
    }
    
    public void backStep(Step current, Step pre){
        // Same redraw rule as undo in play: the old person cell and its neighbours along the axis
        // that changed, which covers a box pulled back.
        int x = map.getPerson().getX();
        int y = map.getPerson().getY();
        map.revertPreStep(current,pre);
        int newX = map.getPerson().getX();
        int newY = map.getPerson().getY();
        Canvas canvas = new Canvas(mPushBoxImage);
        if(x == newX){
            drawEveryClip(canvas, x, y);
            drawEveryClip(canvas,x,y+1);
            drawEveryClip(canvas,x,y-1);
        }else if(y == newY){
            drawEveryClip(canvas, x-1, y);
            drawEveryClip(canvas,x+1,y);
            drawEveryClip(canvas,x,y);
        }
        super.setImageBitmap(mPushBoxImage);
    }

    private void up(){
        Point point = map.getPerson();
        int x = point.getX();
        int y = point.getY();
        boolean flag = map.up();
        Canvas canvas = new Canvas(mPushBoxImage);
        // A blocked move redraws only the person cell; a move redraws the start cell, the next
        // cell and the cell a pushed box may have entered.
        if(!flag){
            drawEveryClip(canvas,x,y);
        }else{
            drawEveryClip(canvas,x,y);
            drawEveryClip(canvas,x,y-1);
            drawEveryClip(canvas,x,y-2);
        }
        super.setImageBitmap(mPushBoxImage);
    }
    
    private void left(){
        Point point = map.getPerson();
        int x = point.getX();
        int y = point.getY();
        boolean flag = map.left();
        Canvas canvas = new Canvas(mPushBoxImage);
        // Same as up, but along x toward smaller columns: start, x-1 and x-2.
        if(!flag){
            drawEveryClip(canvas,x,y);
        }else{
            drawEveryClip(canvas,x,y);
            drawEveryClip(canvas,x-1,y);
            drawEveryClip(canvas,x-2,y);
        }
        super.setImageBitmap(mPushBoxImage);
    }

    private void right(){
        Point point = map.getPerson();
        int x = point.getX();
        int y = point.getY();
        boolean flag = map.right();
        Canvas canvas = new Canvas(mPushBoxImage);
        // Same as left, mirrored toward larger columns: start, x+1 and x+2.
        if(!flag){
            drawEveryClip(canvas,x,y);
        }else{
            drawEveryClip(canvas,x,y);
            drawEveryClip(canvas,x+1,y);
            drawEveryClip(canvas,x+2,y);
        }
        super.setImageBitmap(mPushBoxImage);
    }

    private void down(){
        Point point = map.getPerson();
        int x = point.getX();
        int y = point.getY();
        boolean flag = map.down();
        Canvas canvas = new Canvas(mPushBoxImage);
        // Same as up, mirrored toward larger rows: start, y+1 and y+2.
        if(!flag){
            drawEveryClip(canvas,x,y);
        }else{
            drawEveryClip(canvas,x,y);
            drawEveryClip(canvas,x,y+1);
            drawEveryClip(canvas,x,y+2);
        }
        super.setImageBitmap(mPushBoxImage);
    }
}
