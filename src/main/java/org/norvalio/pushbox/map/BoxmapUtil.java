/*
 * Converts a map and a step sequence to and from flat byte arrays, leaving the grid layout to
 * ByteArrayUtil. The prefixed map form stores width and height in its first two bytes, which
 * paraArrayToMap reads back before the cells.
 */
package org.norvalio.pushbox.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.norvalio.pushbox.util.ByteArrayUtil;
import org.norvalio.pushbox.util.Statck;

public class BoxmapUtil
{

    /**
     * Each dimension is cast to a byte, so sizes above 127 read back as negative through the
     * signed bytes in paraArrayToMap.
     */
    public static byte[] paraMapToArray(Boxmap map, boolean withphrix)
    {
        int width = map.getWidth();
        int height = map.getHeight();
        byte[] ret;
        int index = 0;
        if (withphrix)
        {
            ret = new byte[width * height + 2];
            ret[0] = (byte) width;
            ret[1] = (byte) height;
            index += 2;
        } else
        {
            ret = new byte[width * height];
        }
        ByteArrayUtil.change2to1(map.toByte(), ret, index);
        return ret;
    }

    public static Boxmap paraArrayToMap(byte[] array)
    {

        int x = array[0];
        int y = array[1];
        byte[][] buff = ByteArrayUtil.change1to2(array, 2, x, y);
        return new Boxmap(buff);
    }

    /**
     * Writes one byte per step from Step.toByte, in the order the stack's iterator yields them.
     */
    public static byte[] paraStatckStepToArray(Statck<Step> steps)
    {
        byte[] buf = new byte[steps.size()];
        Iterator<Step> itr = steps.iterator();
        int index = 0;
        Step s;
        while (itr.hasNext())
        {
            s = itr.next();
            buf[index++] = s.toByte();

        }
        return buf;
    }

    /**
     * Null input gives null, and an empty array gives an empty list.
     */
    public static List<Step> paraArrayToStep(byte[] buf)
    {
        if (buf != null)
        {
            List<Step> stepList = new ArrayList<Step>();
            Step step;
            for (int i = 0; i < buf.length; i++)
            {
                step = new Step(buf[i]);
                stepList.add(step);
            }
            return stepList;
        } else
        {
            return null;
        }
    }
}
