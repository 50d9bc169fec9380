package unnamed;

/**
 * The board: a cross of 11 x 11 squares with 40 track cells round it (0..39), a home column of
 * four slots for each seat, and what stands on each cell.
 * Seat 3 owns the bottom quarter (cells 0..9, its start on cell 0); each next quarter of ten cells
 * is the same turned a quarter: seat 4 from cell 10, seat 1 from 20, seat 2 from 30.
 */
public class Board {

    public final int trackLength = 40;
    public final int startOne = 20;
    public final int startTwo = 30;
    public final int startFour = 10;

    /** Squares (row, column) of cells 0..9. */
    private static final byte[] ROW = {10, 9, 8, 7, 6, 6, 6, 6, 6, 5};
    private static final byte[] COLUMN = {6, 6, 6, 6, 6, 7, 8, 9, 10, 10};

    private final byte variant;
    /** Seat of the player with id 1..4 (index 0 unused). */
    private final byte[] seats;
    /** What stands on each cell: {0, -1} nothing, {id, piece} a piece, {11 or 12, kind} a board item. */
    private final byte[][] cells = new byte[40][];
    /** The piece in each slot of the home column of player id 1..4, -1 for none. */
    private final byte[][] slots = new byte[5][4];

    public Board(byte variant, byte seat1, byte seat2, byte seat3, byte seat4, byte playerCount) {
        this.variant = variant;
        this.seats = new byte[] {0, seat1, seat2, seat3, seat4};
        for (int i = 0; i < trackLength; i++) {
            markCell(0, -1, i);
        }
        for (int id = 0; id < 5; id++) {
            for (int slot = 0; slot < 4; slot++) {
                slots[id][slot] = -1;
            }
        }
    }

    /** Side of a square in pixels in layout 6 (240 wide), 8 (176) or 7 (128). */
    static int squareSize(byte variant) {
        return variant == 6 ? 20 : variant == 8 ? 14 : 11;
    }

    /** Quarter turns from seat 3's quarter to the seat's. */
    static int turns(int seat) {
        return (seat + 1) % 4;
    }

    /**
     * Where a sprite of the given size stands on square (row, column) of seat 3's quarter turned
     * to another quarter: centred, its bottom on the square's bottom.
     */
    static short[] placeOnSquare(byte variant, int turns, int row, int column, int width, int height) {
        for (int t = 0; t < turns; t++) {
            int r = row;
            row = 10 - column;
            column = r;
        }
        int size = squareSize(variant);
        int x = (variant == 6 ? 10 : variant == 8 ? 11 : 3) + column * size;
        int y = (variant == 6 ? 10 : variant == 8 ? 2 : 8) + row * size;
        return new short[] {(short) (x + (size - width) / 2), (short) (y + size - height)};
    }

    /** Where a sprite of the given size stands on track cell 0..39. */
    static short[] placeOnCell(byte variant, int cell, int width, int height) {
        return placeOnSquare(variant, cell / 10, ROW[cell % 10], COLUMN[cell % 10], width, height);
    }

    /** Where a sprite of the given size stands on a slot of a seat's home column. */
    static short[] placeOnSlot(byte variant, int seat, int slot, int width, int height) {
        return placeOnSquare(variant, turns(seat), 9 - slot, 5, width, height);
    }

    /** Start cell of a seat. */
    int startOf(int seat) {
        return seat == 1 ? startOne : seat == 2 ? startTwo : seat == 4 ? startFour : 0;
    }

    /** @return a new array: where a piece stands on the cell */
    public short[] coordAt(int cell) {
        return placeOnCell(variant, cell, Piece.width(variant), Piece.height(variant));
    }

    /** @return a copy of what stands on the cell */
    public byte[] cellInfo(int cell) {
        return new byte[] {cells[cell][0], cells[cell][1]};
    }

    public void markCell(int id, int piece, int cell) {
        cells[cell] = new byte[] {(byte) id, (byte) piece};
    }

    /** @return whether a piece of player id can go from slot fromSlot (-1: its last track cell) up to slot */
    public boolean canPlace(int id, int slot, int fromSlot) {
        for (int s = fromSlot + 1; s <= slot; s++) {
            if (slots[id][s] != -1) {
                return false;
            }
        }
        return slot > fromSlot;
    }

    /** @return a new array: where a piece stands on a slot of player id's home column */
    public short[] slotCoordAt(int id, int slot) {
        return placeOnSlot(variant, seats[id], slot, Piece.width(variant), Piece.height(variant));
    }

    /**
     * @return the slot where a piece of player id finishes: the highest one not held by a finished
     *         piece (finished pieces fill the column from the top, and nothing passes a piece)
     */
    public int exitSlot(int id) {
        int slot = 3;
        while (slot >= 0 && slots[id][slot] != -1) {
            slot--;
        }
        return slot;
    }

    public void place(int id, int slot, byte piece) {
        slots[id][slot] = piece;
    }

    public void clearSlot(int id, int slot) {
        slots[id][slot] = -1;
    }

    public boolean isOccupied(int id, int slot) {
        return slots[id][slot] != -1;
    }

    /** @return the piece in a slot of player id's home column, -1 for none */
    public byte slotAt(int id, int slot) {
        return slots[id][slot];
    }
}
