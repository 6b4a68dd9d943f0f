/*
 * Holds a push-box puzzle as a grid of bit-flag bytes indexed [y][x], and keeps the person's
 * position in a separate field that every move starts from. Editing calls (setBrick, setBox,
 * setDest, setPerson and the clear calls) change single cells by setting or clearing flags. up,
 * down, left and right move the person and push at most one box, and revertPreStep undoes one such
 * move. checkMapIsValid flood-fills the non-brick cells to check that the person, every box and
 * every dest lie in one region walled off from the grid edge. Static helpers copy, crop and rotate
 * whole grids and turn check codes into messages.
 */
package org.norvalio.pushbox.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Boxmap
{

    /**
     * Cell layout: 0x01 brick, 0x02 box, 0x10 dest, 0x20 person, and bits 0x0C the person's
     * facing. isBrick and isEmpty compare the whole byte, while the box, dest and person tests
     * check a single bit.
     */
    private static final byte BRICK = 0x01;
    private static final byte BOX = 0x02;
    private static final byte DEST = 0x10;
    private static final byte PERSON = 0x20;

    /**
     * Facing values sit in bits 2 and 3, so they combine with the other flags: a person on a dest
     * facing left is 0x10 | 0x20 | 0x04 = 0x34. Up is 0x00, so a cell with neither facing bit
     * counts as facing up.
     */
    private static final byte PERSON_UP = 0x00;
    private static final byte PERSON_LEFT = 0x04;
    private static final byte PERSON_DOWN = 0x08;
    private static final byte PERSON_RIGHT = 0x0C;
    /**
     * Selects the two facing bits; setPerson writes them and clearPerson removes them.
     */
    private static final byte PERSONDERECTMASK = 0x0C;

    /**
     * Rows are indexed by y and columns by x; getValue and putValue swap the order so callers pass
     * (x, y).
     */
    private byte[][] m_array;

    private int width;
    private int height;

    /**
     * Cached person position that moves read without scanning the grid. It is null until the array
     * constructor finds a person or setPerson places one, and again after clearPerson.
     */
    private Point person;

    /**
     * Returns the first failing check, in this order: a person exists, boxes exist, box and dest
     * counts match, an enclosed region exists, and the person's region holds every box and dest.
     * Example: a 5x5 map ringed by bricks, with one person, one box and one dest inside, gives
     * SUCCESS; removing one non-corner wall brick joins the inside to the edge, drops the only
     * region and gives PATHNOTCLOSED.
     */
    public int checkMapIsValid()
    {
        if (person == null)
        {
            return MapCheckErrorCode.NOPERSON;
        }
        int tmp_boxCount = getBoxCount();
        if (tmp_boxCount == 0)
        {
            return MapCheckErrorCode.BOXISEMPTY;
        }
        int tmp_destCount = getDestCount();
        if (tmp_destCount != tmp_boxCount)
        {
            return MapCheckErrorCode.BOXNOTEQUALSDEST;

        }
        // Partitions all non-brick cells into 4-connected regions; each cell not yet in a list
        // starts a new flood fill, so every non-brick cell ends up in exactly one list.
        List<List<Point>> emptyList = new ArrayList<List<Point>>();
        for (int i = 0; i < m_array.length; i++)
        {
            for (int ii = 0; ii < m_array[i].length; ii++)
            {
                // Boxes, dests and the person do not block the fill, because isBrick matches only
                // a byte that is exactly 0x01.
                if (!isBrick(ii, i)
                        && !isInList(emptyList, new Point(ii, i)))
                {

                    List<Point> pointList = new ArrayList<Point>();
                    getTheEmptyList(pointList, new Point(ii, i));
                    emptyList.add(pointList);
                }
            }
        }
        // A region with a cell on any grid edge is not enclosed by bricks, so it is dropped; the
        // iterator's remove is used because the list is modified while it is walked.
        Iterator<List<Point>> itr = emptyList.iterator();
        while (itr.hasNext())
        {
            List<Point> pointList = itr.next();
            if (!isClosedList(pointList))
            {
                itr.remove();
            }
        }
        if (emptyList.isEmpty())
        {
            return MapCheckErrorCode.PATHNOTCLOSED;
        }
        else
        {
            // Only the person's region is kept for the last check. Its box and dest counts must
            // equal the map totals, so nothing lies in another region. Example: 2 boxes overall
            // but 1 in the person's region gives NOTINONECLOSED.
            List<Point> checkList = findList(emptyList, person);
            if (checkList == null)
                return MapCheckErrorCode.NOTINONECLOSED;
            tmp_boxCount = tmp_destCount = 0;
            for (Point temp : checkList)
            {
                int x = temp.getX();
                int y = temp.getY();
                if (this.isBox(x, y))
                {
                    tmp_boxCount++;
                }
                if (this.isDest(x, y))
                {
                    tmp_destCount++;
                }
            }
            if (tmp_boxCount != this.getBoxCount()
                    || tmp_destCount != this.getDestCount())
            {
                return MapCheckErrorCode.NOTINONECLOSED;
            }
        }
        return MapCheckErrorCode.SUCCESS;
    }

    /**
     * Returns the first region holding the point by coordinates, or null when the point lies in no
     * kept region, for example when the person's region touched an edge and was dropped.
     */
    private List<Point> findList(List<List<Point>> emptyList, Point point)
    {
        for (List<Point> pointList : emptyList)
        {
            if (isPointInList(pointList, point))
            {
                return pointList;
            }
        }
        return null;
    }

    /**
     * A region is closed when none of its cells is in row 0, column 0, the last row or the last
     * column, using the width and height fields.
     */
    private boolean isClosedList(List<Point> list)
    {
        for (Point point : list)
        {
            if (point.getX() == 0 || point.getY() == 0
                    || point.getX() == (width - 1)
                    || point.getY() == (this.height - 1))
                return false;
        }
        return true;
    }

    /**
     * Depth-first fill: adds begin, then recurses into each in-bounds non-brick neighbour to the
     * left, right, above and below. The membership test at the top stops revisits, so each cell
     * enters the list once.
     */
    private void getTheEmptyList(List<Point> list, Point begin)
    {
        if (!isPointInList(list, begin))
        {
            list.add(begin);
            int m_x = begin.getX();
            int m_y = begin.getY();
            if (m_x - 1 >= 0)
            {
                if (!isBrick(m_x - 1, m_y))
                {
                    getTheEmptyList(list, new Point(m_x - 1, m_y));
                }
            }
            if (m_x + 1 <= (width - 1))
            {
                if (!isBrick(m_x + 1, m_y))
                {
                    getTheEmptyList(list, new Point(m_x + 1, m_y));
                }
            }
            if (m_y - 1 >= 0)
            {
                if (!isBrick(m_x, m_y - 1))
                {
                    getTheEmptyList(list, new Point(m_x, m_y - 1));
                }
            }
            if (m_y + 1 <= (height - 1))
            {
                if (!isBrick(m_x, m_y + 1))
                {
                    getTheEmptyList(list, new Point(m_x, m_y + 1));
                }
            }

        }
    }

    private boolean isInList(List<List<Point>> emptyList, Point temp)
    {
        for (List<Point> tempList : emptyList)
        {
            if (isPointInList(tempList, temp))
                return true;
        }
        return false;
    }

    /**
     * Compares coordinates rather than object identity, since every visit builds a new Point.
     */
    private boolean isPointInList(List<Point> list, Point tmp)
    {
        for (Point point : list)
        {
            if (point.getX() == tmp.getX() && point.getY() == tmp.getY())
                return true;
        }
        return false;

    }

    /**
     * Counts cells with the dest bit, including dests that also hold a box or the person.
     */
    public int getDestCount()
    {
        int count = 0;
        for (int i = 0; i < height; i++)
        {
            for (int ii = 0; ii < width; ii++)
            {
                if (this.isDest(m_array[i][ii]))
                {
                    count++;
                }
            }
        }
        return count;
    }

    public int getBrickCount()
    {
        int count = 0;
        for (int i = 0; i < height; i++)
        {
            for (int ii = 0; ii < width; ii++)
            {
                if (this.isBrick(m_array[i][ii]))
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts cells with the box bit, whether or not they are on a dest.
     */
    public int getBoxCount()
    {
        int count = 0;
        for (int i = 0; i < height; i++)
        {
            for (int ii = 0; ii < width; ii++)
            {
                if (this.isBox(m_array[i][ii]))
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Scans rows top to bottom and each row left to right, and returns the first person cell. If
     * several cells carry the person bit, only the first is tracked; returns null when there is
     * none.
     */
    private Point getPersonByArray()
    {
        for (int i = 0; i < height; i++)
        {
            for (int ii = 0; ii < width; ii++)
            {
                if (this.isPerson(m_array[i][ii]))
                {
                    return new Point(ii, i);
                }
            }
        }
        return null;
    }

    /**
     * Copies each row into a new array, so edits to the copy leave the source grid unchanged. The
     * new map finds its person by scanning the copied grid.
     */
    public static Boxmap copy(Boxmap boxmap)
    {
        byte[][] byteArray = new byte[boxmap.height][];
        int index = 0;
        byte[] tmpbyte;
        for (index = 0; index < byteArray.length; index++)
        {
            tmpbyte = new byte[boxmap.width];
            System.arraycopy(boxmap.m_array[index], 0, tmpbyte, 0,
                    boxmap.m_array[index].length);
            byteArray[index] = tmpbyte;
        }
        return new Boxmap(byteArray);
    }

    /**
     * Prints each cell as its signed decimal byte, with commas between cells and newlines between
     * rows, between two banner lines. A person facing right on a dest, 0x3C, prints as 60.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("/****************************/\n");
        for (int y = 0; y < m_array.length; y++)
        {
            byte[] tmp = m_array[y];
            if (y != 0)
                sb.append("\n");
            for (int x = 0; x < tmp.length; x++)
            {
                if (x != 0)
                    sb.append(",");
                sb.append(tmp[x]);
            }
        }
        sb.append("\n/****************************/");
        return sb.toString();
    }

    /**
     * Creates an all-zero grid of x columns and y rows with no person.
     */
    public Boxmap(int x, int y) 
    {
    	m_array = new byte[y][x];
    	this.width = x;
    	this.height = y;
    }
    /**
     * Keeps the given array itself, so later changes to it show in the map. Width comes from row
     * 0, and an empty array gives a 0x0 map.
     */
    public Boxmap(byte[][] array)
    {
        m_array = array;
        height = m_array.length;
        if (height == 0)
            width = 0;
        else
            width = m_array[0].length;
        person = getPersonByArray();
    }

    public boolean isPersonUp(int x, int y)
    {
        return checkPresonDerect(x, y, PERSON_UP);
    }

    /**
     * The no-argument forms use the cached person, which must not be null.
     */
    public boolean isPersonUp()
    {
        return isPersonUp(person.getX(), person.getY());
    }

    public boolean isPersonDown(int x, int y)
    {
        return checkPresonDerect(x, y, PERSON_DOWN);
    }

    public boolean isPersonDown()
    {
        return isPersonDown(person.getX(), person.getY());
    }

    public boolean isPersonLeft(int x, int y)
    {
        return this.checkPresonDerect(x, y, PERSON_LEFT);
    }

    public boolean isPersonLeft()
    {
        return this.isPersonLeft(person.getX(), person.getY());
    }

    public boolean isPersonRight(int x, int y)
    {
        return this.checkPresonDerect(x, y, PERSON_RIGHT);
    }

    public boolean isPersonRight()
    {
        return this.isPersonRight(person.getX(), person.getY());
    }

    /**
     * Compares only the facing bits; the person bit is not tested, so a cell with neither facing
     * bit, such as plain floor, matches PERSON_UP.
     */
    private boolean checkPresonDerect(int x, int y, byte mask)
    {
        byte tmp = this.getValue(x, y);
        return (tmp & PERSONDERECTMASK) == mask;

    }

    private byte getValue(int x, int y)
    {
        return m_array[y][x];
    }

    /**
     * The bit operations yield an int; only its low 8 bits are kept before the narrowing cast.
     */
    private void putValue(int x, int y, int value)
    {
        m_array[y][x] = (byte) (value & 0xFF);
    }

    /**
     * Returns false for out-of-range coordinates or any non-empty cell, so a brick is placed only
     * on plain floor and the cell becomes exactly 0x01.
     */
    public boolean setBrick(int x, int y)
    {
        if (x < 0 || x > width - 1 || y < 0 || y > height - 1)
            return false;
        byte value = this.getValue(x, y);
        if (!this.isEmpty(value))
        {
            return false;
        }
        this.putValue(x, y, BRICK);
        return true;
    }

    /**
     * Adds the box bit to plain floor or to any cell whose dest bit is set; other cells and
     * out-of-range coordinates return false.
     */
    public boolean setBox(int x, int y)
    {
        if (x < 0 || x > width - 1 || y < 0 || y > height - 1)
            return false;
        byte value = this.getValue(x, y);
        if (this.isEmpty(value) || this.isDest(value))
        {
            this.putValue(x, y, value | BOX);
        } else
            return false;
        return true;
    }

    /**
     * Unlike the setters, the clear calls do no bounds check, so out-of-range coordinates throw
     * ArrayIndexOutOfBoundsException.
     */
    public boolean clearBox(int x, int y)
    {
        byte value = this.getValue(x, y);
        if (!this.isBox(value))
            return false;
        this.putValue(x, y, value & (~BOX));
        return true;
    }

    public boolean clearDest(int x, int y)
    {
        byte value = this.getValue(x, y);
        if (!this.isDest(value))
            return false;
        this.putValue(x, y, value & (~DEST));
        return true;
    }

    /**
     * Drops the facing bits too. A vacated dest returns to plain DEST (0x10) and a vacated floor
     * to 0, which isEmpty requires. The map then has no person until setPerson places one.
     */
    public boolean clearPerson(int x, int y)
    {
        byte value = this.getValue(x, y);
        if (!this.isPerson(value))
            return false;
        this.putValue(x, y, (value & (~PERSON)) & (~PERSONDERECTMASK));
        person = null;
        return true;
    }

    /**
     * isBrick requires exactly 0x01, so clearing that bit always leaves 0.
     */
    public boolean clearBrick(int x, int y)
    {
        byte value = this.getValue(x, y);
        if (!this.isBrick(value))
            return false;
        this.putValue(x, y, value & (~BRICK));
        return true;
    }

    /**
     * A dest can go onto floor, a box or the person's cell, keeping their bits, but not onto a
     * brick. A second call on a plain dest returns false, because that cell is no longer empty.
     */
    public boolean setDest(int x, int y)
    {
        if (x < 0 || x > width - 1 || y < 0 || y > height - 1)
            return false;
        byte value = this.getValue(x, y);
        if (this.isEmpty(value) || this.isBox(value) || this.isPerson(value))
        {
            this.putValue(x, y, value | DEST);
        } else
            return false;
        return true;
    }

    /**
     * Places the person facing up: Step.UP is 0, the same bits as PERSON_UP.
     */
    public boolean setPerson(int x, int y)
    {
    	setPerson(x, y, Step.UP);
        return true;
    }

    /**
     * The target must be floor or carry the dest bit. The write sets PERSON and both facing bits,
     * and the mask status | 0xF3 then keeps only the facing bits given in status. Example: a dest
     * 0x10 with PERSON_LEFT gives 0x3C & 0xF7 = 0x34.
     */
    private boolean setPerson(int x, int y, int status)
    {
        if (x < 0 || x > width - 1 || y < 0 || y > height - 1)
            return false;
        byte value = this.getValue(x, y);
        if (!this.isEmpty(value) && !this.isDest(value))
            return false;
        // The old cell is cleared before the new one is written, so the same cell keeps the person.
        if (person != null)
            this.clearPerson(person.getX(), person.getY());
        this.putValue(x, y, (value | PERSON | PERSONDERECTMASK)
                & (status | 0xFF - PERSONDERECTMASK));
        person = new Point(x, y);
        return true;
    }

    public boolean isBrick(int x, int y)
    {
        byte value = this.getValue(x, y);
        return this.isBrick(value);
    }

    /**
     * Exact comparison: a byte holding 0x01 together with other bits does not count as a brick.
     */
    public boolean isBrick(byte value)
    {
        return (value == BRICK);
    }

    public boolean isEmpty(int x, int y)
    {
        byte value = this.getValue(x, y);
        return this.isEmpty(value);
    }

    /**
     * Only a zero byte is empty, so a vacated cell must have every bit cleared, facing bits
     * included.
     */
    public boolean isEmpty(byte value)
    {
        return value == 0x00;
    }

    public boolean isDest(int x, int y)
    {
        byte value = this.getValue(x, y);
        return this.isDest(value);
    }

    public boolean isDest(byte value)
    {
        return (value & DEST) != 0;
    }

    public boolean isBox(byte value)
    {
        return (value & BOX) != 0;
    }

    public boolean isBox(int x, int y)
    {
        byte value = this.getValue(x, y);
        return this.isBox(value);
    }

    public boolean isPerson(byte value)
    {
        return (value & PERSON) != 0;
    }

    public boolean isPerson(int x, int y)
    {
        byte value = this.getValue(x, y);
        return this.isPerson(value);
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    /**
     * Moves the person one row up and returns false when a brick or an unpushable box is in the
     * way. There is no bounds check, so the person's region must be walled in, as checkMapIsValid
     * requires; otherwise an edge index throws.
     */
    public boolean up()
    {
        int x = person.getX();
        int y = person.getY();
        y--;

        if (this.isEmpty(x, y))
        {

            this.setPerson(x, y, PERSON_UP);
        } else if (this.isBrick(x, y))
        {
            return false;
        } else if (this.isBox(x, y))
        {
            // The push is blocked when the cell beyond holds a box or a brick. Otherwise the box
            // is written beyond, then cleared from its old cell so that cell no longer holds the
            // box when the person steps in. Example: person (3,4), box (3,3), floor (3,2) ends
            // with the box at (3,2) and the person at (3,3) facing up.
            if (this.isBox(x, y - 1) || this.isBrick(x, y - 1))
                return false;
            this.setBox(x, y - 1);
            this.clearBox(x, y);
            this.setPerson(x, y, PERSON_UP);
        } else
        {

            // Here the cell is neither floor, brick nor box, as with a bare dest, and the person
            // walks onto it.
            this.setPerson(x, y, PERSON_UP);
        }

        return true;
    }

    /**
     * Mirrors up with y increasing and PERSON_DOWN.
     */
    public boolean down()
    {
        int x = person.getX();
        int y = person.getY();
        y++;

        if (this.isEmpty(x, y))
        {

            this.setPerson(x, y, PERSON_DOWN);
        } else if (this.isBrick(x, y))
        {
            return false;
        } else if (this.isBox(x, y))
        {
            if (this.isBox(x, y + 1) || this.isBrick(x, y + 1))
                return false;
            this.setBox(x, y + 1);
            this.clearBox(x, y);
            this.setPerson(x, y, PERSON_DOWN);
        } else
        {

            this.setPerson(x, y, PERSON_DOWN);
        }
        return true;
    }

    /**
     * Mirrors up along the row, with x decreasing and PERSON_LEFT.
     */
    public boolean left()
    {
        int x = person.getX();
        int y = person.getY();
        x--;

        if (this.isEmpty(x, y))
        {

            this.setPerson(x, y, PERSON_LEFT);
        } else if (this.isBrick(x, y))
        {
            return false;
        } else if (this.isBox(x, y))
        {
            if (this.isBox(x - 1, y) || this.isBrick(x - 1, y))
                return false;
            this.setBox(x - 1, y);
            this.clearBox(x, y);
            this.setPerson(x, y, PERSON_LEFT);
        } else
        {

            this.setPerson(x, y, PERSON_LEFT);
        }

        return true;
    }

    /**
     * Mirrors up along the row, with x increasing and PERSON_RIGHT.
     */
    public boolean right()
    {
        int x = person.getX();
        int y = person.getY();
        x++;

        if (this.isEmpty(x, y))
        {

            this.setPerson(x, y, PERSON_RIGHT);
        } else if (this.isBrick(x, y))
        {
            return false;
        } else if (this.isBox(x, y))
        {
            if (this.isBox(x + 1, y) || this.isBrick(x + 1, y))
                return false;
            this.setBox(x + 1, y);
            this.clearBox(x, y);
            this.setPerson(x, y, PERSON_RIGHT);
        } else
        {

            this.setPerson(x, y, PERSON_RIGHT);
        }
        return true;
    }

    /**
     * True when every dest cell also has the box bit; a map with no dests also returns true.
     */
    public boolean isSuccess()
    {
        for (int i = 0; i < height; i++)
        {
            for (int ii = 0; ii < width; ii++)
            {
                if (isDest(m_array[i][ii]))
                {
                    if (!this.isBox(m_array[i][ii]))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks from (x, y) itself toward the left, right, top and bottom edges, and returns true as
     * soon as one of these four runs is all zero bytes. The start cell is in every run, so a
     * non-empty start cell gives false. Example: in a row 0,0,1 the cell at x=1 is outer, because
     * x=1 and x=0 are both empty.
     */
    public boolean isOuterEmpty(int x, int y)
    {
        boolean flag = true;
        int i;
        for (i = x; i >= 0; i--)
        {
            if (!isEmpty(i, y))
            {
                flag = false;
                break;
            }
        }
        if (flag)
        {
            return true;
        }
        flag = true;
        for (i = x; i < width; i++)
        {
            if (!this.isEmpty(i, y))
            {
                flag = false;
                break;
            }
        }
        if (flag)
        {
            return true;
        }
        flag = true;
        for (i = y; i >= 0; i--)
        {
            if (!this.isEmpty(x, i))
            {
                flag = false;
                break;
            }
        }
        if (flag)
        {
            return true;
        }
        flag = true;
        for (i = y; i < height; i++)
        {
            if (!this.isEmpty(x, i))
            {
                flag = false;
                break;
            }
        }

        return flag;
    }

    /**
     * Being a plain negation, this is also true for a non-empty cell.
     */
    public boolean isInnerEmpty(int x, int y)
    {
        return !isOuterEmpty(x, y);
    }

    /**
     * Returns the live grid, not a copy.
     */
    public byte[][] toByte()
    {
        return m_array;
    }

    /**
     * Returns the stored Point; setPerson replaces it with a new object on each placement.
     */
    public Point getPerson()
    {
        return person;
    }

    /**
     * Undoes step, with the person currently on the cell step moved to. The person steps back
     * opposite to step and faces preStep's direction, or up when preStep is null. After a push the
     * box sits one cell beyond the person and is put back on the person's current cell. setPerson
     * runs first because setBox accepts only an empty or dest cell. Example: step UP with push
     * and the person at (3,2) moves the person to (3,3) and the box from (3,1) to (3,2). An
     * unknown status leaves the map unchanged.
     */
    public void revertPreStep(Step step, Step preStep)
    {
        int person_x = person.getX();
        int person_y = person.getY();
        switch (step.getStatus())
        {
            case Step.UP:
                this.setPerson(person_x, person_y + 1, preStep);
                if (step.isPushBox())
                {
                    this.setBox(person_x, person_y);
                    this.clearBox(person_x, person_y - 1);
                }
                break;
            case Step.LEFT:
                this.setPerson(person_x + 1, person_y, preStep);
                if (step.isPushBox())
                {
                    this.setBox(person_x, person_y);
                    this.clearBox(person_x - 1, person_y);
                }
                break;
            case Step.RIGHT:
                this.setPerson(person_x - 1, person_y, preStep);
                if (step.isPushBox())
                {
                    this.setBox(person_x, person_y);
                    this.clearBox(person_x + 1, person_y);
                }
                break;
            case Step.DOWN:
                this.setPerson(person_x, person_y - 1, preStep);
                if (step.isPushBox())
                {
                    this.setBox(person_x, person_y);
                    this.clearBox(person_x, person_y + 1);
                }
                break;
        }
    }

    /**
     * Maps a step's direction to facing bits. Null faces up, and a status outside 0 to 3 writes
     * nothing.
     */
    private void setPerson(int x, int y, Step step)
    {
        if (step == null)
        {
            this.setPerson(x, y, PERSON_UP);
        } else
        {
            switch (step.getStatus())
            {
                case Step.UP:
                    this.setPerson(x, y, PERSON_UP);
                    break;
                case Step.DOWN:
                    this.setPerson(x, y, PERSON_DOWN);
                    break;
                case Step.LEFT:
                    this.setPerson(x, y, PERSON_LEFT);
                    break;
                case Step.RIGHT:
                    this.setPerson(x, y, PERSON_RIGHT);
                    break;
            }
        }
    }

    /**
     * Result codes of checkMapIsValid; changeErrorCodeToStr turns each into a message.
     */
    public static class MapCheckErrorCode
    {

        public static final int SUCCESS = 0;
        public static final int NOPERSON = 1;
        public static final int BOXISEMPTY = 2;
        public static final int BRICISEMPTY = 3;
        public static final int BOXNOTEQUALSDEST = 4;
        public static final int PATHNOTCLOSED = 5;
        public static final int NOTINONECLOSED = 6;
    }

    /**
     * Returns a fixed Chinese message for each code, and a general one for any other value.
     */
    public static String changeErrorCodeToStr(int errorCode)
    {
        String message = null;
        switch (errorCode)
        {
            case MapCheckErrorCode.SUCCESS:
                message = "成功的地图";
                break;
            case MapCheckErrorCode.NOPERSON:
                message = "地图上没有人";
                break;
            case MapCheckErrorCode.BOXISEMPTY:
                message = "地图上没有箱子";
                break;
            case MapCheckErrorCode.BRICISEMPTY:
                message = "地图上没有砖头";
                break;
            case MapCheckErrorCode.BOXNOTEQUALSDEST:
                message = "箱子和目标点不符";
                break;
            case MapCheckErrorCode.PATHNOTCLOSED:
                message = "地图没有闭合";
                break;
            case MapCheckErrorCode.NOTINONECLOSED:
                message = "没在一个闭合圈内";
                break;
            default:
                message = "其他问题";
        }
        return message;
    }

    // Crops empty border rows/columns and rotates the map when it is wider than tall
    public static Boxmap optimization(Boxmap map)
    {
        // Reads the source grid directly, but the result is built from new arrays, so the source
        // map is left unchanged.
        byte[][] array = map.m_array;
        int width = map.width;
        int height = map.height;

        // Each bound starts past the opposite edge so that the first non-empty row or column found
        // replaces it, and each scan stops at the first row or column with a non-zero byte. If
        // every cell is zero, bottom stays below top and the crop size is negative, which throws
        // NegativeArraySizeException when the map has rows.
        int top = height, right = -1, bottom = -1, left = width;
        boolean flag = false;

        for (int i = 0; i < height; i++)
        {
            flag = false;
            for (int ii = 0; ii < width; ii++)
            {
                if (!map.isEmpty(ii, i))
                {
                    flag = true;
                    break;
                }
            }
            if (flag)
            {
                top = i;
                break;
            }
        }
        for (int i = height - 1; i >= 0; i--)
        {
            flag = false;
            for (int ii = 0; ii < width; ii++)
            {
                if (!map.isEmpty(ii, i))
                {
                    flag = true;
                    break;
                }
            }
            if (flag)
            {
                bottom = i;
                break;
            }
        }
        for (int i = 0; i < width; i++)
        {
            flag = false;
            for (int ii = 0; ii < height; ii++)
            {
                if (!map.isEmpty(i, ii))
                {
                    flag = true;
                    break;
                }
            }
            if (flag)
            {
                left = i;
                break;
            }
        }
        for (int i = width - 1; i >= 0; i--)
        {
            flag = false;
            for (int ii = 0; ii < height; ii++)
            {
                if (!map.isEmpty(i, ii))
                {
                    flag = true;
                    break;
                }
            }
            if (flag)
            {
                right = i;
                break;
            }
        }


        // Example: a 6x5 grid whose non-zero cells span rows 1 to 3 and columns 1 to 4 gives a
        // crop 4 wide and 3 tall, which the next step rotates.
        byte[][] tmp = new byte[bottom - top + 1][right - left + 1];
        for (int i = top; i <= bottom; i++)
        {
            System.arraycopy(array[i], left, tmp[i - top], 0, right - left
                    + 1);
        }
        // Rotates clockwise by 90 degrees: tmp1[y][x] takes tmp[h-1-x][y], where h is the cropped
        // height, so new row y is old column y read from the bottom row up. The old bottom-left
        // cell becomes the new top-left, and bytes, facing bits included, are copied unchanged.
        if ((right - left + 1) > (bottom - top + 1))
        {
            byte[][] tmp1 = new byte[right - left + 1][bottom - top + 1];
            int w = tmp1[0].length;
            int h = tmp1.length;
            for (int x = 0; x < w; x++)
            {
                for (int y = 0; y < h; y++)
                {
                    tmp1[y][x] = tmp[bottom - top - x][y];
                }
            }
            tmp = tmp1;
        }
        // The new map finds the person by scanning the result.
        return new Boxmap(tmp);
    }


}
