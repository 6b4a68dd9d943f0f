/*
 * Packs one move into a byte: the low four bits hold the direction 0 to 3, and the high four bits
 * are 0xF0 for a plain move and 0 for a push. Example: LEFT without a push is 0xF2, read as -14,
 * so isPushBox is false and getStatus gives 2.
 */
package org.norvalio.pushbox.map;

public class Step
{
  
    public static final int UP = 0;
    public static final int DOWN = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    private byte status;

    public Step(int status, boolean isPushBox)
    {
        if (isPushBox)
        {
            this.status = (byte) (status | 0x00);
        } else
        {
            this.status = (byte) (status | 0xF0);
        }
    }

    public Step(byte status)
    {
        this.status = status;
    }

    public byte toByte()
    {
        return status;
    }

    public int getStatus()
    {
        return status & 0x0F;
    }

    public boolean isPushBox()
    {
        return status >= 0;
    }
}
