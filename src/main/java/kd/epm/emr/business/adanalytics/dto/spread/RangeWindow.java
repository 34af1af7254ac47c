/*
 * Describes a rectangular block of sheet cells by its top and bottom rows and its left and right
 * columns. The four bounds are public fields that can be read directly or through getters. No
 * check is made that top is not below bottom or left not right of right. EMPTYWINDOW is a shared
 * instance with all four bounds zero.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;

public class RangeWindow implements Serializable {
	private static final long serialVersionUID = 6430020853545814021L;
	/**
	 * Shared by all users; since the field and its bounds are public and writable, changing it
	 * affects every reader.
	 */
	public static RangeWindow EMPTYWINDOW=new RangeWindow(0, 0, 0, 0);
	
	public int topRow;
	public int bottomRow;
	public int leftCol;
	public int rightCol;

	public RangeWindow() {

	}

	/**
	 * Arguments are both rows first, then both columns, not top-left then bottom-right: new
	 * RangeWindow(2, 5, 1, 3) covers rows 2 to 5 and columns 1 to 3.
	 */
	public RangeWindow(int topRow, int bottomRow, int leftCol, int rightCol) {
		this.topRow = topRow;
		this.bottomRow = bottomRow;
		this.leftCol = leftCol;
		this.rightCol = rightCol;
	}

	public int getTopRow() {
		return topRow;
	}

	public int getBottomRow() {
		return bottomRow;
	}

	public int getLeftCol() {
		return leftCol;
	}

	public int getRightCol() {
		return rightCol;
	}
}
