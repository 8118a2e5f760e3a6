import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The off-screen buffer that the menus and the game board are drawn over, and the level style:
 * a background frame and the frames of its pieces. Before the buffer exists, image holds the
 * splash picture.
 */
public final class Backdrop {

    public static Image image;
    public static Graphics graphics;
    /**
     * The defaults match the first style that Game.loadLevel sets for levels 0 to 10.
     */
    public static int backdropFrame = 14;
    /** The pieces are the frames from firstPiece up to endPiece - 1, pieceCount of them. */
    public static int firstPiece = 16;
    public static int endPiece = 23;
    public static int pieceCount = 7;

    public static void create(int width, int height) {
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    public static void draw(Graphics g, int[] clip) {
        GameCanvas.setClipRect(g, clip);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(image, 0, 0, 20);
    }

    public static void setStyle(int backdropFrame, int firstPiece, int endPiece, int pieceCount) {
        Backdrop.backdropFrame = backdropFrame;
        Backdrop.firstPiece = firstPiece;
        Backdrop.endPiece = endPiece;
        Backdrop.pieceCount = pieceCount;
    }

    public static void prepareGame() {
        GameCanvas.drawFrame(graphics, backdropFrame, 0, 0, 20, null);
    }

    public static void prepareMenu() {
        // The clip is reset first so that the fill covers the whole buffer, whatever clip earlier
        // drawing left.
        graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(0x3A3236);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }
}
