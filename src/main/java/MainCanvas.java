import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {
    /**
     * Layout values read by SelectionMenu; full-screen mode lets drawing use the whole display.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int cellPadX = 0;
    public static int marginX = 0;
    public static int titleOffset = 0;
    public static int marginY = 0;
    public static int gapX = 0;
    public static int cellPadY = 0;
    public static int gapY = 0;
    public static int scrollStep = 0;
    public static int lineSpacing = 10;
    public static int menuIndent = 0;
    public static int fontHeight = 0;
    public static int bottomMargin = 0;
    public static int leftMargin = 0;
    public static int listTopMargin = 0;
    public static int menuMargin = 0;
    public static int rightMargin = 0;
    public static int softKeyHeight = 0;
    public static int scrollBarWidth = 0;
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public MainCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics graphics) {
    }

    /**
     * The host already sends the codes GameScreen switches on, so the key is handed on as it is.
     */
    public static int mapKeyCode(int keyCode) {
        return keyCode;
    }
}
