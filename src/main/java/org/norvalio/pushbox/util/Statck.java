/*
 * Generic last-in first-out stack backed by a LinkedList: push appends to the end, and pop and
 * peek use the last element. getIndex and getBottom read by position counted from the bottom.
 * Every read returns null instead of throwing when the stack is empty or the index is out of
 * range.
 */
package org.norvalio.pushbox.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * @类型名称 Statck
 * @说明：堆栈。队尾入栈，队尾出栈；
 * 另外提供按位置读取数据的方法。
 * 
 */
public class Statck<T>
{
    private List<T> mList = new LinkedList<T>();
    public Statck()
    {

    }
    public void push(T t)
    {
        mList.add(t);
    }
    /**
     * 
     * @说明： 对队尾的数据弹出
     * @return
     */
    public T pop()
    {
        return size()>0?mList.remove(size()-1):null;
    }
    /**
     * 
     * @说明：取队尾的数据，不弹出
     * @return
     */
    public T peek()
    {
        return size()>0?mList.get(size()-1):null;
    }
    public int size()
    {
        return mList.size();
    }
    /**
     * 
     * @说明：取指定位置的数据
     * @param index
     * @return
     */
    public T getIndex(int index)
    {
        // Index 0 is the bottom, the first element pushed, and size()-1 is the top that peek
        // returns.
        return (index>=0&&index<size())?mList.get(index):null;
    }
    /**
     * 
     * @说明：取栈底的数据
     * @return
     */
    public T getBottom()
    {
        return mList.isEmpty()?null:mList.get(0);
    }
    public Iterator<T> iterator()
    {
        return mList.iterator();
    }
    public void clear()
    {
        mList.clear();
    }
}
