/*
 * Converts between row-major flat byte arrays and rectangular two-dimensional arrays by copying
 * one row at a time with System.arraycopy. Row i always occupies the flat span starting at i*x,
 * shifted by begin in the overloads that take one.
 */
package org.norvalio.pushbox.util;

/**
 * @类型名称 ByteArrayUtil
 * @说明：由于byte[]类型再地图等类型中经常出现，而其又不象c语言一样可以这样定义：
 *                    byte[][] array;为了方便操作，进行了一下相关方法的封装。共四个静态方法（四个）
 *  
 */
public class ByteArrayUtil
{
    
    /**
    *  
    * @说明： 将二维的array变为一维
    * @param array
    * @return
    */
    public static byte[] change2to1(byte[][] array)
    {
        int y = array.length;
        // Row width comes from the first row, so an empty outer array throws here, and every row
        // must hold at least x bytes.
        int x = array[0].length;
        
        byte[] ret = new byte[x*y];
        for (int i= 0; i < y; i ++)
        {
            // Row i starts at i*x; with 3 rows of 4 bytes, row 2 lands at indexes 8 to 11 of the
            // 12-byte result.
            int index = i*x;
            System.arraycopy(array[i], 0, ret, index, x);
        }
        return ret;
    }
    /**
     * @说明： 将二维的src按行写入一维的dest，从begin处开始
     * @param src
     * @param dest
     * @param begin
     */
    public static void change2to1(byte[][] src,byte[] dest,int begin)
    {
        int y = src.length;
        int x = src[0].length;
        for(int i = 0;i<y;i++)
        {
            // With begin 5 and rows of 4, row 1 goes to 9..12; dest must be at least begin + x*y
            // long.
            int index = i*x + begin;
            System.arraycopy(src[i],0, dest, index, x);
        }
    }
    /**
     * 
     * @说明： 将一维的array变为二维
     * @param array
     * @param y
     * @return
     */
    public static byte[][] change1to2(byte[] array,int x,int y)
    {
        // The dimension order {y, x} yields y rows of x bytes each, all allocated at once.
        int[] dims={y,x};//共y行，每行x个
        byte[][] ret = (byte[][])java.lang.reflect.Array.newInstance(byte.class, dims);
        for(int i= 0; i< y; i++)
        {
            int index = i*x;
            
            System.arraycopy(array, index, ret[i], 0, x);
        }
        return ret;
    }
    public static byte[][] change1to2(byte[] array,int begin,int x,int y)
    {
        
        int[] dims={y,x};//共y行，每行x个
        byte[][] ret = (byte[][])java.lang.reflect.Array.newInstance(byte.class, dims);
        for(int i= 0; i< y; i++)
        {
            // Reads from begin onward, so array must hold at least begin + x*y bytes.
            int index = i*x+begin;
            
            System.arraycopy(array, index, ret[i], 0, x);
        }
        return ret;
    }
}
