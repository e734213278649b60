/*
 * Entities stored as 16-int records in entityData move over a grid read through getCell, where bit
 * 1 marks a blocked cell. stepEntity reads an entity's position and facing, tests the two cells
 * across its path and, when one is blocked, gives it the perpendicular facing through
 * setDirection, which also snaps it to its cell. cellValueAt and crossesCell probe half a cell
 * ahead using the same direction bits.
 */
package unnamed;

// Tile grid stage whose entities turn when they meet blocked cells
public abstract class TileGrid extends ArrowBurstScene {

	public int[] entityData;

	public TileGrid(String displayName, int numModes, int defaultMode) {
		super(displayName, numModes, defaultMode);
	}

	// Keeps the direction bits (2, 4, 8, 16) unless one of them is in the block mask
	public static int filterDirections(int directions, int blockMask) {
		// Bit 1 and every bit above 16 are dropped first. For example, 0x0B becomes 0x0A, which is
		// returned whole with mask 4 but as 0 with mask 2.
		directions &= 0x1E;
		if ((directions & blockMask) == 0)
			return directions;
		return 0;
	}


	// Turns the entity when a neighbouring cell is blocked, depending on its facing
	public final void stepEntity(int index) {
		// Slots 2 and 3 hold x and y shifted left by 8 bits, and slot 6 holds the facing.
		int x = entityData[index * 16 + 2];
		int y = entityData[index * 16 + 3];
		int facing = entityData[index * 16 + 6];
		int col = pixelToColumn(x >> 8);
		int row = pixelToRow(y >> 8);

		int newFacing = 0;
		// Facings 2 and 4 test the cells above and below, and facings 8 and 16 test the cells left
		// and right. Each facing tries its own preferred side first, and the method returns
		// without change when neither cell is blocked.
		switch (facing) {
		case 2:
			if (isSouthBlocked(col, row))
				newFacing = 16;
			else if (isNorthBlocked(col, row))
				newFacing = 8;
			else
				return;
			break;
		case 4:
			if (isNorthBlocked(col, row))
				newFacing = 8;
			else if (isSouthBlocked(col, row))
				newFacing = 16;
			else
				return;
			break;
		case 8:
			if (isWestBlocked(col, row))
				newFacing = 2;
			else if (isEastBlocked(col, row))
				newFacing = 4;
			else
				return;
			break;
		case 16:
			if (isEastBlocked(col, row))
				newFacing = 4;
			else if (isWestBlocked(col, row))
				newFacing = 2;
			else
				return;
			break;
		// Any other facing leaves newFacing at 0, which setDirection stores while still snapping
		// the position.
		default:
			break;
		}
		setDirection(index, newFacing);
	}

	// Sets the facing direction and snaps the entity to the tile grid
	public final void setDirection(int index, int facing) {
		entityData[index * 16 + 6] = facing;

		int x = entityData[index * 16 + 2] >> 8;
		int y = entityData[index * 16 + 3] >> 8;

		// Snap to the tile grid plus the tile offset
		int snappedX = x / cellWidth * cellWidth;
		// For example, with cellWidth 16 and halfCellWidth 8, x 37 becomes 32 and then 40.
		snappedX += halfCellWidth;
		int snappedY = y / cellHeight * cellHeight;
		snappedY += halfCellHeight;
		x = snappedX;
		y = snappedY;

		entityData[index * 16 + 2] = x << 8;
		entityData[index * 16 + 3] = y << 8;
	}

	// Blocked checks: bit 1 of the neighbouring cell
	public final boolean isWestBlocked(int col, int row) {
		return (getCell(col - 1, row) & 1) != 0;
	}

	public final boolean isEastBlocked(int col, int row) {
		return (getCell(col + 1, row) & 1) != 0;
	}

	public final boolean isNorthBlocked(int col, int row) {
		return (getCell(col, row - 1) & 1) != 0;
	}

	public final boolean isSouthBlocked(int col, int row) {
		return (getCell(col, row + 1) & 1) != 0;
	}

	public final int cellValueAt(int x, int y, int direction) {
		int flags = 0;
		if (cellWidth > 0 && cellHeight > 0) {
			// Only the first set bit, tested in the order 8, 16, 2, 4, moves the probe.
			if ((direction & 8) != 0)
				y -= halfCellHeight;
			else if ((direction & 0x10) != 0)
				y += halfCellHeight;
			else if ((direction & 2) != 0)
				x -= halfCellWidth;
			else if ((direction & 4) != 0)
				x += halfCellWidth;

			int col = x / cellWidth;
			int row = y / cellHeight;
			flags = getCell(col, row);
		}
		return flags;
	}

	public final boolean crossesCell(int x, int y, int direction) {
		if (cellWidth > 0 && cellHeight > 0) {
			// Adding one cell before dividing keeps probes just below 0 apart from index 0. For
			// example, with cellWidth 16, halfCellWidth 8 and x 4, facing 2 gives 20/16 = 1 and
			// then 12/16 = 0, which counts as a crossing.
			int col1 = (x + cellWidth) / cellWidth;
			int row1 = (y + cellHeight) / cellHeight;

			if ((direction & 8) != 0)
				y -= halfCellHeight;
			else if ((direction & 0x10) != 0)
				y += halfCellHeight;
			else if ((direction & 2) != 0)
				x -= halfCellWidth;
			else if ((direction & 4) != 0) x += halfCellWidth;
			int col2 = (x + cellWidth) / cellWidth;
			int row2 = (y + cellHeight) / cellHeight;

			if (col2 != col1 || row2 != row1) {
				return true;
			}

		}
		return false;

	}

}
