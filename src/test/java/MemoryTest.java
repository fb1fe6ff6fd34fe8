/*
 * Drives a Memory applet outside a browser and checks its state through reflection on private
 * fields. start gives it a proxy host, places it in a frame, calls init and paints once. The
 * helpers then send clicks, key presses and paints on the event thread. Stones are located by
 * reading tabCoup, so the tests can click known pairs or misses whatever the shuffle. The frame is
 * disposed after each test and also before each start, so a test that starts twice keeps one
 * window.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test plays the applet host: the jnlp's parameters, target/ as code base (the build leaves
 * the images there), images loaded by the toolkit, showDocument noted, the applet shown in a
 * Frame. Needs a display.
 */
public class MemoryTest {
	private Frame frame;
	private URL base;
	/**
	 * Argument arrays of the showDocument calls, in order: index 0 is the URL, index 1 the target
	 * window name.
	 */
	private final List<Object[]> shown = new ArrayList<>();

	private Memory start(String... params) throws Exception {
		// Defaults give a 7 by 4 board. params are name then value pairs that override or add to
		// these, so params needs an even length.
		Map<String, String> p = new HashMap<>(Map.of("IMG_TITLE", "title.jpg", "larg", "7", "haut", "4", "img_stones", "stone"));
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		// The proxy reads this field when it is called, not when it is built, so getCodeBase
		// answers the current value.
		base = new File("target/").toURI().toURL();
		Memory memory = new Memory();
		// One proxy implements both AppletStub and AppletContext, so getAppletContext can return
		// the proxy itself. Any method not listed answers null.
		memory.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletStub.class, AppletContext.class}, (host, m, a) -> {
				switch (m.getName()) {
					case "getParameter": return p.get(a[0]);
					case "getCodeBase": case "getDocumentBase": return base;
					case "getAppletContext": return host;
					case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) a[0]);
					case "showDocument": shown.add(a); return null;
					case "isActive": return true;
					default: return null;
				}
			}));
		// Disposes a frame left by an earlier start in the same test, as in the language test,
		// which starts twice.
		close();
		frame = new Frame();
		frame.setLayout(null);
		frame.add(memory);
		memory.setBounds(0, 0, 460, 320);
		frame.setSize(460, 320);
		// Creates the peers before init, so the applet is displayable while it initialises.
		// getGraphics returns null for a component that is not displayable.
		frame.addNotify();
		memory.init();
		frame.setVisible(true);
		paint(memory);
		return memory;
	}

	@AfterEach
	void close() {
		if (frame != null) frame.dispose();
	}

	private static Object get(Memory memory, String name) throws Exception {
		Field f = Memory.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(memory);
	}

	/** Events and paints go through the event thread, as the host sends them; answers the last text drawn. */
	private static String paint(Memory memory) throws Exception {
		String[] drawn = new String[1];
		EventQueue.invokeAndWait(() -> {
			memory.paint(memory.getGraphics());
			// message is read in the same event-thread task, right after paint, so it is the text
			// of this paint.
			drawn[0] = memory.message;
		});
		return drawn[0];
	}

	private static void click(Memory memory, int x, int y) throws Exception {
		EventQueue.invokeAndWait(() -> memory.mouseClicked(new MouseEvent(memory, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
	}

	/** Clicks the middle of the idx stone: board at 0, 60, stones 60 x 60. */
	private static void clickStone(Memory memory, int idx) throws Exception {
		int larg = (int) get(memory, "larg");
		// For idx 9 with larg 7: column 2 and row 1, so the click lands at x 150, y 150.
		click(memory, idx % larg * 60 + 30, 60 + idx / larg * 60 + 30);
	}

	private static void press(Memory memory, int keyCode) throws Exception {
		EventQueue.invokeAndWait(() -> memory.keyPressed(new KeyEvent(memory, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	/** The two stones with face v, or for v 0 the blank one. */
	private static int[] stonesOf(Memory memory, int v) throws Exception {
		int[] tabCoup = (int[]) get(memory, "tabCoup");
		int[] found = {-1, -1};
		for (int i = 0; i < tabCoup.length; i++) {
			// The first match fills found[0] and every later match overwrites found[1]. For a
			// single blank stone, found[1] therefore stays -1.
			if (tabCoup[i] == v) found[found[0] < 0 ? 0 : 1] = i;
		}
		return found;
	}

	private static void findPair(Memory memory, int v) throws Exception {
		int[] pair = stonesOf(memory, v);
		clickStone(memory, pair[0]);
		clickStone(memory, pair[1]);
	}

	private static void findPairs(Memory memory) throws Exception {
		// nbDif is read again on each pass of the loop.
		for (int v = 1; v <= (int) get(memory, "nbDif"); v++) {
			findPair(memory, v);
		}
	}

	@Test
	void initStartsAGameOnASevenByFourBoardWithEveryFaceTwice() throws Exception {
		Memory memory = start();
		assertEquals(true, get(memory, "isPlaying"));
		int[] tabCoup = (int[]) get(memory, "tabCoup");
		assertEquals(28, tabCoup.length);
		// Sized 15 so that faces 0 to 14 can be indices: 28 stones make 14 pairs, and any blank
		// would land in count[0].
		int[] count = new int[15];
		for (int v : tabCoup) {
			count[v]++;
		}
		for (int v = 1; v <= 14; v++) {
			assertEquals(2, count[v], "face " + v);
		}
	}

	@Test
	void aPairStaysFaceUpAndClicksOnTheSameOrAFoundStoneCountNothing() throws Exception {
		Memory memory = start();
		int[] pair = stonesOf(memory, 1);
		clickStone(memory, pair[0]);
		// A second click on the already selected stone must neither change the selection nor count
		// a try.
		clickStone(memory, pair[0]);
		assertEquals(pair[0], get(memory, "select1"));
		assertEquals(0, get(memory, "nbTry"));
		clickStone(memory, pair[1]);
		assertEquals(1, get(memory, "nbTry"));
		assertEquals(1, get(memory, "nbShow"));
		boolean[] isView = (boolean[]) get(memory, "isView");
		assertTrue(isView[pair[0]] && isView[pair[1]]);
		// Clicking a stone that is already found must leave no selection open.
		clickStone(memory, pair[0]);
		assertEquals(0, get(memory, "selectLvl"));
	}

	@Test
	void aMissShowsBothStonesAMomentThenTurnsThemDown() throws Exception {
		Memory memory = start();
		// invokeAndWait returns only after the handler ends, so the miss must hold the event
		// thread for at least 1.5 seconds.
		long t = System.nanoTime();
		clickStone(memory, stonesOf(memory, 1)[0]);
		clickStone(memory, stonesOf(memory, 2)[0]);
		assertTrue(System.nanoTime() - t >= 1_500_000_000L);
		assertEquals(1, get(memory, "nbTry"));
		assertEquals(0, get(memory, "nbShow"));
		assertEquals(-1, get(memory, "select1"));
		assertEquals(-1, get(memory, "select2"));
		assertArrayEquals(new boolean[28], (boolean[]) get(memory, "isView"));
	}

	@Test
	void everyPairFoundEndsTheGameAndGOrSpaceStartsANewOne() throws Exception {
		Memory memory = start();
		findPair(memory, 1);
		// G during a running game is expected not to restart it, so the found pair still counts.
		press(memory, KeyEvent.VK_G);
		assertEquals(1, get(memory, "nbShow"));
		for (int key : new int[] {KeyEvent.VK_G, KeyEvent.VK_SPACE}) {
			findPairs(memory);
			assertEquals(false, get(memory, "isPlaying"));
			press(memory, key);
			assertEquals(true, get(memory, "isPlaying"));
			assertEquals(0, get(memory, "nbTry"));
			assertEquals(0, get(memory, "nbShow"));
			assertArrayEquals(new boolean[28], (boolean[]) get(memory, "isView"));
		}
	}

	@Test
	void hShowsAndHidesTheHelpAndSFlipsTheSoundInPlayAndOutOfIt() throws Exception {
		Memory memory = start();
		for (boolean playing : new boolean[] {true, false}) {
			assertEquals(playing, get(memory, "isPlaying"));
			press(memory, KeyEvent.VK_H);
			assertEquals(true, get(memory, "isHelpShowing"));
			// While help is showing, the last text painted must be the fourth help line.
			assertEquals(memory.bundle.getString("HelpMsg4.str"), paint(memory));
			press(memory, KeyEvent.VK_H);
			assertEquals(false, get(memory, "isHelpShowing"));
			press(memory, KeyEvent.VK_S);
			// One S in play leaves the sound on. After the game ends, a second S leaves it off.
			assertEquals(playing, get(memory, "isSoundOn"));
			findPairs(memory);
		}
	}

	@Test
	void aClickOnTheLinkAsksTheHostForTheSitesPageInANewWindow() throws Exception {
		Memory memory = start();
		// Expects exactly one showDocument call, with the site's page carrying the code base and a
		// new window as target.
		click(memory, 335, 310);
		assertEquals(1, shown.size());
		assertEquals("http://www.games-site.example/php/refout.php3?name=Memory&url=" + base, shown.get(0)[0].toString());
		assertEquals("_blank", shown.get(0)[1]);
	}

	@Test
	void theLanguageParameterChoosesTheBundleFrenchByDefault() throws Exception {
		assertEquals("G ou Espace : nouvelle partie, H : aide", start().bundle.getString("StartMsg.str"));
		assertEquals("G or Space: new game, H: help", start("language", "en").bundle.getString("StartMsg.str"));
	}

	@Test
	void anOddBoardLeavesOneBlankStoneAndEndsWhenEveryPairIsFound() throws Exception {
		// 7 by 5 gives 35 stones: 17 pairs and one blank, which must appear once.
		Memory memory = start("larg", "7", "haut", "5");
		assertTrue(stonesOf(memory, 0)[0] >= 0 && stonesOf(memory, 0)[1] < 0);
		findPairs(memory);
		assertEquals(17, get(memory, "nbShow"));
		assertEquals(false, get(memory, "isPlaying"));
	}

	@Test
	void aMissAfterAPairOnTheLastTryStillEndsTheGame() throws Exception {
		// 5 by 1 gives two pairs and a blank. Fourteen misses come first, then face 1 is paired on
		// try 15 and the game still runs. The next miss, face 2 and the blank, ends it.
		Memory memory = start("larg", "5", "haut", "1");
		assertEquals(15, get(memory, "maxTry"));
		for (int t = 1; t < 15; t++) {
			clickStone(memory, stonesOf(memory, 1)[0]);
			clickStone(memory, stonesOf(memory, 2)[0]);
		}
		findPair(memory, 1);
		assertEquals(true, get(memory, "isPlaying"));
		clickStone(memory, stonesOf(memory, 2)[0]);
		clickStone(memory, stonesOf(memory, 0)[0]);
		assertEquals(false, get(memory, "isPlaying"));
	}
}
