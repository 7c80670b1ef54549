/*
 * Drives one new game through its first map, using key presses and the Emulator helpers that read
 * and write game fields, and checks the scene state after each step. The tests run in name order
 * on one running game, so each starts where the one before left the hero, the menus and the money.
 * The first test creates the game. Later tests rely on the 1800 money and the variable gs that
 * talking sets, and t09 loads back the save that t08 made. Between tests the wanderer actors stay
 * frozen, so each walk ends at the same cells on every run.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A new game and what a player does on the first map, in the order a player meets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends Emulator {
    /**
     * Runs once for the class: the game starts and is taken to the title menu before t01 picks its
     * entry 1.
     */
    @BeforeClass
    public static void launch() throws Exception {
        start();
        toTitleMenu();
    }

    /**
     * The wanderers stand still, out of the hero's ways, but in the test that watches one walk in
     * view, so that the walks stay the same.
     */
    static void freezeWanderers(boolean frozen) throws Exception {
        set(actor(2), "active", !frozen);
        set(actor(3), "active", !frozen);
        set(actor(2), "screenX", (frozen ? 20 : 12) * 16);
        set(actor(2), "screenY", 10 * 16);
    }

    @Test
    public void t01_continueWithNoSaveStartsANewGameThroughTheLoadingScreen() throws Exception {
        // A one-element array lets the lambda set the flag. It is ORed on each poll because state
        // 13 with lines counted may be seen only briefly before state 11 replaces it.
        boolean[] loading = {false};
        choose("optionsMenu", 1);
        waitFor("the first map", () -> {
            loading[0] |= state() == 13 && num("totalLines") > 0;
            return state() == 11;
        });
        assertTrue(loading[0]);
        assertFalse((Boolean) get("inputLocked"));
        assertEquals(30, num("mapCols"));
        assertNotNull(get("digitImage"));
        assertNotNull(((Object[]) get("dateImages"))[2]);
        // A new game begins with 800 money, two queued allies and six actors, with the hero at X
        // 96 (6 cells of 16 pixels).
        assertEquals(800, num(hero(), "money"));
        assertEquals(2, num("queuedCount"));
        assertEquals(6 * 16, num(hero(), "screenX"));
        assertEquals(6, ((Vector<?>) get("actors")).size());
        // From here on, actors 2 and 3 stay still, so later walks stop where the asserts expect.
        freezeWanderers(true);
    }

    @Test
    public void t02_talkingRunsTheNpcScript() throws Exception {
        // Walks with key -2 until the hero stops. The pair's second value, 176, is 11 cells of 16,
        // and the negative mapOffsetY shows that the map has scrolled.
        int[] at = walkToStop(-2);
        assertEquals(176, at[1]);
        assertTrue(num("mapOffsetY") < 0);
        // Key -5 opens the dialog, state 12, with the speaker's name and a page of at least three
        // lines; a second press moves dialogScroll within that page.
        press(-5);
        waitState(12);
        assertEquals("\u8001\u738b", get("dialogName"));
        Object first = get("dialogLines");
        assertTrue(((String[]) first).length >= 3);
        press(-5);
        assertTrue(num("dialogScroll") > 0);
        int pages = 1;
        // A page counts as turned once dialogLines no longer refers to the first array; pages
        // counts the first page plus each press of 56.
        while (get("dialogLines") == first) {
            press(56);
            pages++;
        }
        assertTrue(pages >= 2);
        // Confirms through the rest of the dialog until the script leaves state 12.
        while (state() == 12) {
            press(-5);
        }
        // After the popup, the script must have set the mission text, set gs to 1, raised money
        // from 800 to 1800 and added item id "0".
        waitFor("the popup", () -> (Boolean) get("popupShowing"));
        assertEquals("\u53bb\u5546\u5e97\u4e70\u4e9b\u4e1c\u897f\uff0c\u518d\u62db\u51e0\u4e2a\u5c0f\u5f1f", get("missionText"));
        assertEquals(1, variable("gs"));
        assertEquals(1800, num(hero(), "money"));
        assertEquals("0", ((Vector<?>) get("inventory")).elementAt(0));
        // Key 53 is pressed only once script mode 5 is reached. The message it opens must start
        // with the given text, and confirming it returns to state 11.
        waitFor("the script's end", () -> num("scriptMode") == 5);
        press(53);
        waitState(14);
        assertTrue(messageText().startsWith("\u94b1\u5df2\u7ecf"));
        press(-5);
        waitState(11);
    }

    @Test
    public void t03_wallsStopTheHeroAndNpcsWander() throws Exception {
        // Key 52 walks until a wall stops the hero, with the first value 12 and facing 2.
        int[] at = walkToStop(52);
        assertEquals(12, at[0]);
        assertEquals(2, num(hero(), "facing"));
        at = walkToStop(-2);
        // This walk must stop with Y between 201 and 207: for example, 204 gives 236, below 240,
        // and 244, above it, so 240 falls between Y+32 and Y+40.
        assertTrue(at[1] + 32 < 240 && at[1] + 40 > 240);
        assertEquals(1, num(hero(), "facing"));
        // Unfreezing puts wanderer 2 at (192, 160), and any change to either coordinate shows that
        // it walked; freezing again parks it at X 320.
        freezeWanderers(false);
        waitFor("the wanderer", () -> num(actor(2), "screenX") != 12 * 16 || num(actor(2), "screenY") != 10 * 16);
        freezeWanderers(true);
    }

    @Test
    public void t04_theSolidNpcTurnsTowardTheHeroAndStartsItsScript() throws Exception {
        // Key -4 moves the hero until X is at least 40, and actor 4 is then placed on the hero's
        // row, 32 pixels to the right.
        walk(-4, () -> num(hero(), "screenX") >= 40);
        Object guard = actor(4);
        set(guard, "screenY", num(hero(), "screenY"));
        set(guard, "screenX", num(hero(), "screenX") + 32);
        // Facing away, and long enough on screen (framesSinceRefresh) to look for the hero.
        set(guard, "facing", (byte) 4);
        set(guard, "framesSinceRefresh", 11);
        // The guard must have moved left, below hero X+32, and its script opens a message.
        waitState(14);
        assertTrue(num(guard, "screenX") < num(hero(), "screenX") + 32);
        assertTrue(messageText().startsWith("\u7ad9\u4f4f"));
        press(-5);
        // After the message is confirmed the guard turns inactive, and it is then moved to (352,
        // 352), 22 cells along each axis.
        waitFor("the guard to stand", () -> !(Boolean) get(guard, "active"));
        set(guard, "screenX", 22 * 16);
        set(guard, "screenY", 22 * 16);
    }

    @Test
    public void t05_aTriggerCellRunsItsScript() throws Exception {
        // Key 50 moves the hero until Y is at most 52, then key 54 until the cell's script brings
        // state 20.
        walk(50, () -> num(hero(), "screenY") <= 52);
        walk(54, () -> state() == 20);
        // The column is (X+12)/16: for example, X 184 gives 196 / 16 = 12.
        assertEquals(12, (num(hero(), "screenX") + 12) / 16);
        // Key -7 leaves state 20 for the map.
        press(-7);
        waitState(11);
    }

    @Test
    public void t06_tabMenuStatusItemsAndSites() throws Exception {
        // Key -6 opens the main menu, state 16; its entry 0 shows the money 1800 at the end of
        // item 1.
        press(-6);
        waitState(16);
        choose("mainMenu", 0);
        waitState(17);
        assertTrue(((String[]) get(get("statusMenu"), "items"))[1].endsWith("1800"));
        press(-7);
        waitState(16);
        set(hero(), "health", 50);
        ((Vector<Object>) get("inventory")).addElement("3");
        // With health set to 50 and item "3" added, using item 0 from the list must raise health
        // to 450, a gain of 400, and take the inventory from two entries back to one.
        choose("mainMenu", 1);
        waitState(24);
        choose("itemMenu", 0);
        waitState(23);
        choose("confirmMenu", 0);
        waitFor("healing", () -> num(hero(), "health") == 450);
        assertEquals(1, ((Vector<?>) get("inventory")).size());
        press(-7);
        waitState(24);
        // The "0" item from the script is refused: a popup shows, state 24 stays and the inventory
        // keeps its one entry.
        choose("itemMenu", 0);
        waitFor("the refusal", () -> (Boolean) get("popupShowing"));
        assertEquals(24, state());
        assertEquals(1, ((Vector<?>) get("inventory")).size());
        press(-7);
        waitState(16);
        // Entry 2 opens state 30, whose menu's second item must match the given name.
        choose("mainMenu", 2);
        waitState(30);
        assertEquals("\u5927\u5bcc\u8c6a\u591c\u603b\u4f1a", ((String[]) get(get("shopMenu"), "items"))[1]);
        press(-7);
        waitState(16);
    }

    @Test
    public void t07_missionTextAndTheOverviewMap() throws Exception {
        // Entry 3 shows the mission text as a message. On the map, key 48 opens state 46, and
        // mapOverview is built after the state change, hence the wait.
        choose("mainMenu", 3);
        waitState(14);
        assertEquals(get("missionText"), messageText());
        press(-5);
        waitState(11);
        press(48);
        waitState(46);
        waitFor("the overview", () -> get("mapOverview") != null);
        press(-7);
        waitState(11);
    }

    @Test
    public void t08_loadWithNoSaveSaysSoThenSaveAndContinueRestoreTheHero() throws Exception {
        // Moves the hero first (key 52 until X ≤ 100, then -2 until Y ≥ 120), so a restored
        // position can be told apart.
        walk(52, () -> num(hero(), "screenX") <= 100);
        walk(-2, () -> num(hero(), "screenY") >= 120);
        press(-6);
        waitState(16);
        // In the system menu, state 18, entry 1 with nothing saved only shows a popup. Entry 0
        // then saves, opens a message and leaves one record in record store "S1".
        choose("mainMenu", 5);
        waitState(18);
        choose("systemMenu", 1);
        waitFor("the popup", () -> (Boolean) get("popupShowing"));
        choose("systemMenu", 0);
        waitState(14);
        RecordStore rs = RecordStore.openRecordStore("S1", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // The saved position is read here, then the hero walks away so that the later load must
        // move him back.
        int x = num(hero(), "screenX");
        int y = num(hero(), "screenY");
        press(-5);
        waitState(11);
        walkToStop(-2);
        press(-6);
        waitState(16);
        choose("mainMenu", 5);
        waitState(18);
        // Entry 3 returns to the title (101, then 104 after key -5), and entry 1 must now restore
        // the position, the money and gs from the record.
        choose("systemMenu", 3);
        waitState(101);
        press(-5);
        waitState(104);
        choose("optionsMenu", 1);
        waitState(11);
        assertEquals(x, num(hero(), "screenX"));
        assertEquals(y, num(hero(), "screenY"));
        assertEquals(1800, num(hero(), "money"));
        assertEquals(1, variable("gs"));
    }

    @Test
    public void t09_theSmsCoinOfferAsksTheStandIn() throws Exception {
        // Opens the main and system menus, then backs out one level per -7 until the map is back.
        press(-6);
        waitState(16);
        choose("mainMenu", 5);
        waitState(18);
        press(-7);
        waitState(16);
        press(-7);
        waitState(11);
        // On the map, -7 opens state 80, which keeps 11 as the scene to return to.
        press(-7);
        waitState(80);
        assertEquals(11, num("returnScene"));
        // Key -6 here leaves state 80 and the money as they were. Key -5 sends, and while
        // SmsConfig.paid is false the send fails and a message says so.
        press(-6);
        assertEquals(80, state());
        assertEquals(1800, num(hero(), "money"));
        press(-5);
        waitState(14);
        assertEquals("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff01", messageText());
        press(-5);
        waitState(11);
        set(hero(), "money", 100);
        // paid is reset in finally, so a failed wait cannot leave it true for later tests.
        field(gameClass("SmsConfig"), "paid").set(null, true);
        try {
            press(-7);
            waitState(80);
            press(-6);
            waitState(14);
        } finally {
            field(gameClass("SmsConfig"), "paid").set(null, false);
        }
        // Money goes from 100 to 5100, so the paid path adds 5000.
        assertEquals(5100, num(hero(), "money"));
        assertTrue(messageText().contains("5000"));
        press(-5);
        waitState(11);
        press(-6);
        waitState(16);
        choose("mainMenu", 5);
        waitState(18);
        set(hero(), "money", 0);
        choose("systemMenu", 1);
        waitState(11);
        assertEquals(5100, num(hero(), "money"));
    }

    @Test
    public void t10_timePassesOnTheMap() throws Exception {
        // totalGameTicks is set just below a point the next tick crosses. At 599 a day passes, 400
        // money is paid and a message shows.
        int day = num("gameDay");
        int cash = num(hero(), "money");
        set("totalGameTicks", 599);
        waitState(14);
        assertEquals(day + 1, num("gameDay"));
        assertEquals(cash + 400, num(hero(), "money"));
        assertEquals("\u5f97\u5230\uff1a400\u5927\u6d0b", messageText());
        waitState(11);
        // siteIds is filled from siteCodes before the next event, and afterwards exactly one entry
        // must be 0.
        int[] sites = (int[]) get("siteIds");
        System.arraycopy(get("siteCodes"), 0, sites, 0, sites.length);
        set("totalGameTicks", 899);
        waitState(14);
        assertTrue(messageText().startsWith("\u4e22\u5931\u5730\u76d8"));
        assertEquals(1, java.util.Arrays.stream(sites).filter(s -> s == 0).count());
        waitState(11);
        // After 1799, the queue must grow by one to three recruits.
        int allies = num("queuedCount");
        set("totalGameTicks", 1799);
        waitFor("recruits", () -> num("queuedCount") > allies);
        assertTrue(num("queuedCount") <= allies + 3);
        waitState(11);
    }

    @Test
    public void t11_hidingTheCanvasPauses() throws Exception {
        // Making a Form current hides the canvas and brings state 52; restoring the canvas and
        // pressing -5 returns to the map.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        waitState(52);
        display.setCurrent((javax.microedition.lcdui.Displayable) screen);
        press(-5);
        waitState(11);
    }

    @Test
    public void t12_theCheatSequenceAddsFiveMillion() throws Exception {
        int cash = num(hero(), "money");
        // These nine digit keys, pressed in this order, must add 5,000,000 money and show a
        // message.
        for (int key : new int[] {49, 51, 54, 50, 56, 53, 57, 51, 56}) {
            press(key);
        }
        waitState(14);
        assertEquals(cash + 5000000, num(hero(), "money"));
    }
}
