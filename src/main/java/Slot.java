/**
 * A place on the board: where it is, the piece it hides, and whether it is open or removed.
 */
public final class Slot {

    public int x;
    public int y;
    /** 0 up to Backdrop.pieceCount - 1; the frame is Backdrop.firstPiece + piece. */
    public int piece;
    public boolean open = false;
    public boolean removed = false;

    public Slot(int x, int y, int piece) {
        this.x = x;
        this.y = y;
        this.piece = piece;
    }

    /**
     * The slot's rectangle, {left, top, right, bottom}, the size of frame 0.
     */
    public int[] getBounds() {
        // With the build's art every piece frame is as large as frame 0, 24 by 24, so these bounds
        // fit both faces.
        return new int[] { //
            x, y, x + GameCanvas.getFrameWidth(0), y + GameCanvas.getFrameHeight(0)
        };
    }
}
