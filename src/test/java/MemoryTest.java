import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test plays the applet host: the jnlp's parameters, target/ as code base (the build leaves
 * the images there), images loaded by the toolkit, the applet shown in a Frame. Needs a display.
 */
public class MemoryTest {
	private Frame frame;

	private Memory start(String... params) throws Exception {
		Map<String, String> p = new HashMap<>(Map.of("IMG_TITLE", "title.jpg", "larg", "7", "haut", "4", "img_stones", "stone"));
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		URL base = new File("target/").toURI().toURL();
		Memory memory = new Memory();
		memory.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletStub.class, AppletContext.class}, (host, m, a) -> {
				switch (m.getName()) {
					case "getParameter": return p.get(a[0]);
					case "getCodeBase": case "getDocumentBase": return base;
					case "getAppletContext": return host;
					case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) a[0]);
					case "isActive": return true;
					default: return null;
				}
			}));
		close();
		frame = new Frame();
		frame.setLayout(null);
		frame.add(memory);
		memory.setBounds(0, 0, 460, 320);
		frame.setSize(460, 320);
		frame.setVisible(true);
		memory.init();
		memory.paint(memory.getGraphics());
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

	@Test
	void initStartsAGameOnASevenByFourBoardWithEveryFaceTwice() throws Exception {
		Memory memory = start();
		assertEquals(true, get(memory, "isPlaying"));
		int[] count = new int[15];
		for (int v : (int[]) get(memory, "tabCoup")) {
			count[v]++;
		}
		for (int v = 1; v <= 14; v++) {
			assertEquals(2, count[v], "face " + v);
		}
		assertEquals(28, ((int[]) get(memory, "tabCoup")).length);
	}
}
