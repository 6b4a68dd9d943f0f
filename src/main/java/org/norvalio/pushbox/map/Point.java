package org.norvalio.pushbox.map;

/**
 * A cell position on a Boxmap: x is the column, y the row.
 */
public class Point {

	private int x;
	private int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
