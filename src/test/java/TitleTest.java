/*
 * Drives the game from launch through the logos, the sound prompt and the title options menu,
 * using key presses and field reads. It also checks the resource pack index parser and the
 * SelectionMenu grid directly. Tests run in name order on one running game, so each starts in the
 * state the last one left, mostly the options menu in state 104. Host messages are gathered from
 * launch on so that the link test can find its report, and the last test ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Launch and the title menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends Emulator {
    /**
     * Each text the emulator host reports through Message, in order, filled by the listener added
     * in launch.
     */
    static final List<String> messages = new ArrayList<>();

    @BeforeClass
    public static void launch() throws Exception {
        // Registered before start, so reports made during launch are kept too.
        Message.addListener((level, title, text, error) -> messages.add(text));
        start();
    }

    @Test
    public void t1_bothLogosThenTheSoundPrompt() throws Exception {
        // The second logo counts as shown once state 100 has loadProgress 20 and splashImage set;
        // the sound prompt, state 82, must follow.
        waitFor("the second logo", () -> state() == 100 && num("loadProgress") == 20 && get("splashImage") != null);
        waitState(82);
    }

    /** The last index record may end without its separator. */
    @Test
    public void t1b_aPackIndexMayEndWithoutASeparator() throws Exception {
        byte[] pack = {0, 0, 0, 29, 0, 0, 0, 13, 0, 0, 0, 2, 0, 0, 0, 2, 'a', 'b', 13, 0, 0, 0, 2, 'c', 'd', 1, 2, 3, 4};
        Object pak = gameClass("ResourcePack").getConstructor().newInstance();
        // readHeader is reached through setAccessible. findIndex must give 0 for the first name
        // and 1 for the second, whose record ends the index.
        Method read = pak.getClass().getDeclaredMethod("readHeader", InputStream.class);
        read.setAccessible(true);
        read.invoke(pak, new ByteArrayInputStream(pack));
        Method find = pak.getClass().getMethod("findIndex", String.class);
        assertEquals(0, find.invoke(pak, "/ab"));
        assertEquals(1, find.invoke(pak, "/cd"));
    }

    @Test
    public void t2_leftSoftTurnsSoundOnAndAKeyOpensTheCentredMenu() throws Exception {
        // Key -6 sets musicOn to 1 and reaches state 101. Key -2 then opens the seven-entry menu,
        // state 104, with alignment 1.
        press(-6);
        waitState(101);
        assertEquals(1, num("musicOn"));
        assertNotNull(get("titleImage"));
        press(-2);
        waitState(104);
        Object menu = get("optionsMenu");
        String[] items = (String[]) get(menu, "items");
        assertEquals(7, items.length);
        assertEquals("\u66f4\u591a\u6e38\u620f", items[5]);
        assertEquals("\u9000\u51fa\u6e38\u620f", items[6]);
        assertEquals(1, ((Number) get(menu, "alignment")).intValue());
    }

    @Test
    public void t3_arrowsAndDigitsMoveAndBackReturnsToTheTitle() throws Exception {
        Object menu = get("optionsMenu");
        // Down then 56 leaves menuIndex at 2, up then 50 at 0, and up from 0 wraps to 6, the last
        // of seven entries.
        press(-2);
        press(56);
        assertEquals(2, num("menuIndex"));
        press(-1);
        press(50);
        assertEquals(0, num("menuIndex"));
        press(-1);
        assertEquals(6, num("menuIndex"));
        // Leaving for the title and coming back must reuse the same menu object.
        press(-7);
        waitState(101);
        press(-5);
        waitState(104);
        assertSame(menu, get("optionsMenu"));
    }

    /**
     * Builds a SelectionMenu of count identical items with the given rows and columns.
     */
    static Object grid(int count, int rows, int columns) throws Exception {
        String[] items = new String[count];
        java.util.Arrays.fill(items, "item");
        return gameClass("SelectionMenu").getConstructors()[0].newInstance(null, items, 0, 0, rows, columns, 60);
    }

    /**
     * Sends one key code to handleKey and returns the cursor that results.
     */
    static int key(Object grid, int code) throws Exception {
        grid.getClass().getMethod("handleKey", int.class).invoke(grid, code);
        return num(grid, "cursor");
    }

    /**
     * Paints the grid onto a fresh 240 by 320 image and returns it, so its pixels can be read.
     */
    static Image paint(Object grid) throws Exception {
        Image image = Image.createImage(240, 320);
        grid.getClass().getMethod("paint", Graphics.class).invoke(grid, image.getGraphics());
        return image;
    }

    /** Arrows in grids with a short last row or a scrolled view keep the cursor on an item in view. */
    @Test
    public void t3b_gridArrowsKeepTheCursorOnItemsInView() throws Exception {
        // Seven items in three columns leave item 6 alone in the last row, and up from 0 wraps to
        // it.
        Object grid = grid(7, 4, 3);
        assertEquals(6, key(grid, -1));
        assertEquals(0, num(grid, "topRow"));
        set(grid, "alignment", (byte) 1);
        paint(grid);
        set(grid, "cursor", 4);
        // From 4 (row 1, column 1), down would reach 7, which does not exist, so the cursor lands
        // on 6. Right from 6 wraps to 0, and left from 0 goes back to 6.
        assertEquals(6, key(grid, -2));
        assertEquals(0, key(grid, -4));
        assertEquals(6, key(grid, -3));
        assertEquals(0, num(grid, "topRow"));
        // With nine items and two rows, 50 from 1 wraps to 7 and scrolls topRow to 1. Key 54 then
        // gives 8; from 4, key 54 gives 5 and 50 gives 2, back at topRow 0.
        grid = grid(9, 2, 3);
        set(grid, "cursor", 1);
        assertEquals(7, key(grid, 50));
        assertEquals(1, num(grid, "topRow"));
        assertEquals(8, key(grid, 54));
        set(grid, "cursor", 4);
        assertEquals(5, key(grid, 54));
        assertEquals(2, key(grid, 50));
        assertEquals(0, num(grid, "topRow"));
        // A removed item's old copy in the last cell is not drawn.
        grid = grid(6, 2, 3);
        set(grid, "visible", false);
        set(grid, "enabled", false);
        grid.getClass().getMethod("removeItem", int.class).invoke(grid, 0);
        // After item 0 of six is removed, the 60 by 23 block at (120, 23) must be one uniform
        // colour.
        int[] cell = new int[60 * 23];
        paint(grid).getRGB(cell, 0, 60, 120, 23, 60, 23);
        assertTrue(java.util.Arrays.stream(cell).allMatch(c -> c == cell[0]));
        get("optionsMenu").getClass().getMethod("activate").invoke(get("optionsMenu"));
    }

    @Test
    public void t4_soundEntryToggles() throws Exception {
        // Entry 2 flips musicOn between 0 and 1 and relabels itself to match.
        choose("optionsMenu", 2);
        waitFor("sound off", () -> num("musicOn") == 0);
        assertEquals("\u97f3\u6548\uff1a\u5173", ((String[]) get(get("optionsMenu"), "items"))[2]);
        choose("optionsMenu", 2);
        waitFor("sound on", () -> num("musicOn") == 1);
        assertEquals("\u97f3\u6548\uff1a\u5f00", ((String[]) get(get("optionsMenu"), "items"))[2]);
    }

    @Test
    public void t5_helpAndAboutScrollAndReturn() throws Exception {
        // Help (entry 3) and About (entry 4) both use state 102. Help scrolls by itself, and
        // About's first item must equal the first four characters of SmsConfig.aboutText.
        choose("optionsMenu", 3);
        waitState(102);
        String[] help = (String[]) get(get("helpMenu"), "items");
        assertTrue(help[0].contains("\u9f99\u5728\u6c5f\u6e56"));
        waitFor("scrolling", () -> ((Number) get(get("helpMenu"), "topRow")).intValue() > 0);
        press(-7);
        waitState(104);
        choose("optionsMenu", 4);
        waitState(102);
        String about = (String) get(gameClass("SmsConfig"), null, "aboutText");
        assertEquals(about.substring(0, 4), ((String[]) get(get("helpMenu"), "items"))[0]);
        press(-5);
        waitState(104);
    }

    @Test
    public void t6_linkEntryAsksTheHostToOpenTheUrl() throws Exception {
        // Entry 5 must make the host report SmsConfig.linkUrl while the menu stays in state 104.
        choose("optionsMenu", 5);
        waitFor("the host's report", () -> messages.stream().anyMatch(m -> m.contains("http://localhost/")));
        assertEquals(104, state());
    }

    @Test
    public void t7_exitDestroysThenEndsTheMidlet() throws Exception {
        Class<?> app = MIDletBridge.getCurrentMIDlet().getClass();
        // Also when the music could not be loaded.
        set(get("music"), "player", null);
        // Exit must leave the MIDlet class's static app null and clear mainPak and music.
        choose("optionsMenu", 6);
        waitFor("the MIDlet to end", () -> get(app, null, "app") == null);
        assertNull(get("mainPak"));
        assertNull(get("music"));
    }
}
