import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Launch and the title menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends Emulator {
    static final List<String> messages = new ArrayList<>();

    @BeforeClass
    public static void launch() throws Exception {
        Message.addListener((level, title, text, error) -> messages.add(text));
        start();
    }

    @Test
    public void t1_bothLogosThenTheSoundPrompt() throws Exception {
        waitFor("the second logo", () -> state() == 100 && num("loadProgress") == 20 && get("splashImage") != null);
        waitState(82);
    }

    @Test
    public void t2_leftSoftTurnsSoundOnAndAKeyOpensTheCentredMenu() throws Exception {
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
        press(-2);
        press(56);
        assertEquals(2, num("menuIndex"));
        press(-1);
        press(50);
        assertEquals(0, num("menuIndex"));
        press(-1);
        assertEquals(6, num("menuIndex"));
        press(-7);
        waitState(101);
        press(-5);
        waitState(104);
        assertSame(menu, get("optionsMenu"));
    }

    @Test
    public void t4_soundEntryToggles() throws Exception {
        choose("optionsMenu", 2);
        waitFor("sound off", () -> num("musicOn") == 0);
        assertEquals("\u97f3\u6548\uff1a\u5173", ((String[]) get(get("optionsMenu"), "items"))[2]);
        choose("optionsMenu", 2);
        waitFor("sound on", () -> num("musicOn") == 1);
        assertEquals("\u97f3\u6548\uff1a\u5f00", ((String[]) get(get("optionsMenu"), "items"))[2]);
    }

    @Test
    public void t5_helpAndAboutScrollAndReturn() throws Exception {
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
        choose("optionsMenu", 5);
        waitFor("the host's report", () -> messages.stream().anyMatch(m -> m.contains("http://localhost/")));
        assertEquals(104, state());
    }

    @Test
    public void t7_exitDestroysThenEndsTheMidlet() throws Exception {
        Class<?> app = MIDletBridge.getCurrentMIDlet().getClass();
        choose("optionsMenu", 6);
        waitFor("the MIDlet to end", () -> get(app, null, "app") == null);
        assertNull(get("mainPak"));
        assertNull(get("music"));
    }
}
