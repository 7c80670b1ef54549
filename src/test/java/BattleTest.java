/*
 * Drives the running game through a fixed run of scenes with simulated key presses and reflective
 * reads and writes of its fields, then checks the results of the shops, the recruit offer, the
 * boss battle and the ending. All tests share one game session started once in launch, and JUnit
 * runs them in name order, so each starts where the one before stopped. Several end by waiting for
 * scene 11, and t5 and t6 keep acting on the battle t4 opens. The numbers passed to waitState are
 * the game's screenState values, and helpers such as confirmYes, fightBoss and action wrap the
 * waits and menu picks that recur.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shops on the first map, then the fight with the boss, its win, loss and ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Emulator {
    /**
     * Runs once for the class: sound prompt, title menu, its row 0, then scene 11, where the walks
     * below begin.
     */
    @BeforeClass
    public static void launch() throws Exception {
        start();
        toTitleMenu();
        choose("optionsMenu", 0);
        waitState(11);
        // The wanderers stand still so that the walks below are always the same.
        for (int id = 2; id <= 4; id++) {
            set(actor(id), "active", false);
        }
    }

    /**
     * Returns the game's own vector, so adding or removing elements here changes the hero's items
     * directly, as t1 and t6 do.
     */
    static Vector<Object> inventory() throws Exception {
        return (Vector<Object>) get("inventory");
    }

    static int cash() throws Exception {
        return num(hero(), "money");
    }

    /**
     * Every purchase or recruit ends in scene 23, and row 0 of its menu accepts.
     */
    static void confirmYes() throws Exception {
        waitState(23);
        choose("confirmMenu", 0);
    }

    /**
     * The tests treat element 0 as the hero and element 1 as the boss.
     */
    static Vector<?> fighters() throws Exception {
        return (Vector<?>) get("battleActors");
    }

    /** Talks to the boss the hero faces, answers yes and makes the fight last. */
    static void fightBoss() throws Exception {
        // Waits for script mode 5, talks with select, then pages through scene 12 until it ends.
        // Raising health and maxHealth to 100000 keeps every fighter alive while later checks run.
        waitFor("the script's end", () -> num("scriptMode") == 5);
        press(-5);
        waitState(12);
        while (state() == 12) {
            press(-5);
        }
        confirmYes();
        waitState(19);
        for (Object f : fighters()) {
            set(f, "maxHealth", 100000);
            set(f, "health", 100000);
        }
    }

    /** Opens the battle action menu and picks an action. */
    static void action(int row) throws Exception {
        // Key -6 opens scene 28; row 0 recruits, 1 uses an item, 2 retreats and 3 buys, as the
        // tests below pick them.
        press(-6);
        waitState(28);
        choose("actionMenu", row);
    }

    @Test
    public void t1_itemShopBuysAndSells() throws Exception {
        // Walks up with key 50 to the shop row, then right with 54 until the shop's scene 20
        // opens.
        walk(50, () -> num(hero(), "screenY") <= 52);
        walk(54, () -> state() == 20);
        choose("buyOrSellMenu", 0);
        waitState(21);
        choose("buyItemMenu", 0);
        confirmYes();
        waitFor("the purchase", () -> inventory().size() == 1);
        // Row 0 leaves 600 of the starting money.
        assertEquals(600, cash());
        set(hero(), "money", 50);
        // With only 50 left, row 6 gives just a popup; items and money stay as they were.
        choose("buyItemMenu", 6);
        confirmYes();
        waitFor("the popup", () -> (Boolean) get("popupShowing"));
        assertEquals(1, inventory().size());
        assertEquals(50, cash());
        press(-7);
        waitState(20);
        choose("buyOrSellMenu", 1);
        waitState(22);
        choose("sellMenu", 0);
        confirmYes();
        waitFor("the sale", () -> inventory().isEmpty());
        // Selling the one item brings 50 up to 150, and the sell menu empties.
        assertEquals(150, cash());
        assertEquals(0, num(get("sellMenu"), "itemCount"));
        press(-7);
        waitState(20);
        // Thirty items fill the bag, so a buy with 1000 in hand gives a message in scene 14
        // instead, with the bag and money unchanged.
        for (int i = 0; i < 30; i++) {
            inventory().addElement("0");
        }
        set(hero(), "money", 1000);
        choose("buyOrSellMenu", 0);
        waitState(21);
        choose("buyItemMenu", 0);
        confirmYes();
        waitState(14);
        assertEquals("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", messageText());
        assertEquals(30, inventory().size());
        assertEquals(1000, cash());
        // Empties the bag so t6 and t7 can count their own items from zero.
        inventory().removeAllElements();
        waitState(11);
    }

    @Test
    public void t2_recruitShopQueuesAnAlly() throws Exception {
        walk(54, () -> state() == 33);
        choose("kidMenu", 0);
        waitState(34);
        // The recruit menu offers three sites, and row 1 costs 250: 1000 falls to 750.
        assertEquals(3, ((String[]) get(get("siteMenu"), "items")).length);
        choose("siteMenu", 1);
        confirmYes();
        waitFor("the recruit", () -> num("queuedCount") == 3);
        assertEquals(750, cash());
        assertEquals(1, ((byte[]) get("spawnQueue"))[2]);
        set(hero(), "money", 0);
        choose("siteMenu", 1);
        confirmYes();
        waitFor("the popup", () -> (Boolean) get("popupShowing"));
        assertEquals(3, num("queuedCount"));
        set(hero(), "money", 750);
        press(-7);
        waitState(33);
        press(-7);
        waitState(11);
    }

    @Test
    public void t3_scriptedSmsOfferAnswersUnpaid() throws Exception {
        walk(54, () -> state() == 23);
        choose("confirmMenu", 0);
        // The popup must appear and the scene must be back at 11; money stays at 750.
        waitFor("the failure popup", () -> (Boolean) get("popupShowing") && state() == 11);
        assertEquals("\u53d1\u9001\u5931\u8d25\uff01", String.join("", (String[]) get("popupLines")));
        assertEquals(750, cash());
    }

    @Test
    public void t4_battleFightersMoveAndStrike() throws Exception {
        // Down, left, then down until the hero stops, which puts him before the boss.
        walk(-2, () -> num(hero(), "screenY") >= 160);
        walk(52, () -> num(hero(), "screenX") <= 240);
        walkToStop(-2);
        fightBoss();
        // One hero, one boss and two groups of three.
        assertEquals(1 + 1 + 3 + 3, fighters().size());
        assertEquals(10, num(fighters().elementAt(2), "experience"));
        assertNotNull(get(fighters().elementAt(2), "image"));
        Object hero = fighters().elementAt(0);
        int x = num(hero, "posX");
        walk(-3, () -> num(hero, "posX") < x);
        Object minion = fighters().elementAt(2);
        set(minion, "posX", num(hero, "posX") - 12);
        set(minion, "posY", num(hero, "posY"));
        int health = num(minion, "health");
        set("lastActionTime", 0L);
        press(-5);
        press(53);
        assertEquals(health - 20, num(minion, "health"));
        // A kind 3 fighter at a fire spot adds 6 only to a hit that lands.
        Class<?> sprite = gameClass("Sprite");
        // Two stand-alone sprites test the fire spot rule. The striker sits on rainX1, rainY1, the
        // swing at 100 pixels takes nothing, the one at 10 lands, and 26 is one hit plus the 6
        // extra.
        Object striker = sprite.getConstructor(String.class, int.class, int.class).newInstance("/hm.r", 1, 0);
        Object struck = sprite.getConstructor(String.class, int.class, int.class).newInstance("/hm.r", 2, 1);
        set(striker, "kind", 3);
        set(striker, "posX", num("rainX1"));
        set(striker, "posY", num("rainY1"));
        set(struck, "posY", num("rainY1"));
        for (int dx : new int[] {100, 10}) {
            set(struck, "posX", num("rainX1") + dx);
            sprite.getMethod("attack", sprite).invoke(striker, struck);
        }
        assertEquals(60 - 26, num(struck, "health"));
        // Checked exceptions are wrapped because anyMatch's lambda cannot throw them. The wait
        // ends once a fighter other than the hero has a target and has lost health.
        waitFor("fighters striking", () -> fighters().stream().skip(1).anyMatch(f -> {
            try {
                return num(f, "target") >= 0 && num(f, "health") < 100000;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    @Test
    public void t5_enemySpecialsByKind() throws Exception {
        Object boss = fighters().elementAt(1);
        set(fighters().elementAt(2), "kind", 1);
        set(fighters().elementAt(3), "kind", 3);
        set(fighters().elementAt(4), "kind", 4);
        waitFor("the axe", () -> (Boolean) get("axeActive"));
        waitFor("the fire rain", () -> (Boolean) get("rainActive"));
        waitFor("the lightning", () -> (Boolean) get("flameActive"));
        waitFor("the particles", () -> !((Vector<?>) get("effects")).isEmpty());
        waitFor("a pair of particles side by side", () -> {
            for (Object effect : ((Vector<?>) get("effects")).toArray()) {
                Object[] pair = (Object[]) get(effect, "particles");
                if (pair != null && pair.length == 2 && num(pair[1], "x") - num(pair[0], "x") == 24) {
                    return true;
                }
            }
            return false;
        });
        int enemies = num("enemiesLeft");
        int count = fighters().size();
        set(boss, "health", 50000);
        waitFor("the boss to hide", () -> !(Boolean) get(boss, "visible"));
        waitFor("the boss's men", () -> fighters().size() == count + 3);
        assertTrue((Boolean) get(boss, "visible"));
        assertEquals(enemies + 3, num("enemiesLeft"));
        set(boss, "kind", 6);
        set(boss, "health", 50000);
        waitFor("the boss to hide", () -> !(Boolean) get(boss, "visible"));
        waitFor("the boss to return healed", () -> (Boolean) get(boss, "visible"));
        assertEquals(100000, num(boss, "health"));
    }

    @Test
    public void t6_actionMenuCallsItemsBuysAndRetreats() throws Exception {
        // Kind -1 and no rain stop the specials, so recruits and item hits below are not
        // disturbed.
        for (Object f : fighters()) {
            set(f, "kind", -1);
        }
        set("rainActive", false);
        action(0);
        waitState(35);
        // Recruiting in battle costs 250 again (750 to 500), and the new fighter is added at the
        // end of the list.
        choose("siteMenu", 1);
        confirmYes();
        waitFor("the recruit", () -> num("queuedCount") == 4);
        assertEquals(500, cash());
        press(-7);
        waitState(28);
        int count = fighters().size();
        choose("actionMenu", 0);
        waitState(27);
        waitState(19);
        assertEquals(count + 1, fighters().size());
        assertEquals("\u5730\u75de", get(fighters().lastElement(), "name"));
        action(0);
        waitState(35);
        set(hero(), "money", 0);
        choose("siteMenu", 0);
        confirmYes();
        waitState(81);
        press(-6);
        assertEquals(81, state());
        assertEquals(0, cash());
        press(-7);
        waitFor("the failure popup", () -> (Boolean) get("popupShowing") && state() == 19);
        set(hero(), "money", 200);
        action(3);
        waitState(29);
        // The 200 buys item row 0 and leaves 0, so the second buy falls into scene 81 again.
        choose("buyItemMenu", 0);
        confirmYes();
        waitFor("the purchase", () -> inventory().size() == 1);
        assertEquals(0, cash());
        choose("buyItemMenu", 0);
        confirmYes();
        waitState(81);
        press(-7);
        waitState(19);
        set(hero(), "health", 100);
        for (String item : new String[] {"2", "3", "4", "6", "5"}) {
            inventory().addElement(item);
        }
        // Each weapon strikes the enemy just ahead of the hero for at least its attack value. The
        // fire bottle goes last, since a menu puts its fire out.
        Object hero = fighters().elementAt(0);
        Object target = fighters().elementAt(2);
        set(target, "step", 0);
        int[] damage = {0, 100, 150, 180, 220, 200};
        // Six uses: the bought item first, then the five added. The first must heal the hero above
        // 400 from 100, and each later one must take at least damage[i] from a target reset to 30
        // pixels left of him.
        for (int i = 0; i < 6; i++) {
            set(target, "posX", num(hero, "posX") - 30);
            set(target, "posY", num(hero, "posY"));
            set(target, "health", 100000);
            action(1);
            waitState(25);
            choose("itemMenu", 0);
            confirmYes();
            waitState(19);
            if (i == 0) {
                // Enemies may strike the hero meanwhile.
                assertTrue(num(hero(), "health") > 400);
                set(hero(), "health", 100000);
            } else {
                assertTrue(num(target, "health") <= 100000 - damage[i]);
            }
        }
        assertTrue(inventory().isEmpty());
        waitFor("the fire to burn out", () -> !(Boolean) get("attack200"));
        // With script variable "no" at 1 the retreat is refused; at 0 it ends the battle in scene
        // 11 and raises the level by one.
        setVariable("no", 1);
        action(2);
        waitFor("the refusal", () -> (Boolean) get("popupShowing") && state() == 19);
        setVariable("no", 0);
        int level = num(hero(), "level");
        action(2);
        waitState(11);
        assertFalse((Boolean) get("battleActive"));
        assertEquals(level + 1, num(hero(), "level"));
    }

    /**
     * Sets every variable of that name and does nothing when none exists, unlike
     * Emulator.variable, which fails.
     */
    static void setVariable(String name, int value) throws Exception {
        for (Object v : (Vector<?>) get("variables")) {
            if (get(v, "name").equals(name)) {
                set(v, "value", value);
            }
        }
    }

    @Test
    public void t7_winningRunsTheWinScript() throws Exception {
        fightBoss();
        // Team 0 fighters at 10 health fall to item "6", which wins: 2000 money, site 102 in slot
        // 1, one level, 100 experience and 10 more maxHealth.
        for (Object f : fighters()) {
            set(f, "kind", -1);
            if (num(f, "team") == 0) {
                set(f, "health", 10);
            }
        }
        int level = num(hero(), "level");
        int experience = num(hero(), "experience");
        int max = num(hero(), "maxHealth");
        inventory().addElement("6");
        action(1);
        waitState(25);
        choose("itemMenu", 0);
        confirmYes();
        waitFor("the win message", () -> state() == 14 && messageText().startsWith("\u4f60\u6253\u8d25"));
        assertEquals(2000, cash());
        assertEquals(102, ((int[]) get("siteIds"))[1]);
        assertEquals(level + 1, num(hero(), "level"));
        assertEquals(experience + 100, num(hero(), "experience"));
        assertEquals(max + 10, num(hero(), "maxHealth"));
        waitState(11);
    }

    /**
     * With the hero at 1 health and every team 0 fighter's target set to 0, the fight is lost and
     * scene 50 follows.
     */
    static void loseTheFight() throws Exception {
        fightBoss();
        set(fighters().elementAt(0), "health", 1);
        for (Object f : fighters()) {
            if (num(f, "team") == 0) {
                set(f, "target", 0);
            }
        }
        waitState(50);
    }

    @Test
    public void t8_aPaidRevivalRestoresTheHero() throws Exception {
        loseTheFight();
        // The static paid flag is reset in finally, so t9 still sees an unpaid revival even if
        // this test fails.
        field(gameClass("SmsConfig"), "paid").set(null, true);
        try {
            press(-6);
            waitState(14);
        } finally {
            field(gameClass("SmsConfig"), "paid").set(null, false);
        }
        assertEquals(num(hero(), "maxHealth"), num(hero(), "health"));
        waitState(11);
    }

    @Test
    public void t9_anUnpaidRevivalLeadsToTheEnding() throws Exception {
        loseTheFight();
        press(-6);
        waitState(10);
        assertNotNull(get("endImage"));
        int y = num("mapY");
        // mapY must grow while the ending shows both lines, and -7 then returns to the title scene
        // 101.
        waitFor("both lines", () -> num("introStage") >= 14);
        assertTrue(num("mapY") > y);
        press(-7);
        waitState(101);
    }
}
