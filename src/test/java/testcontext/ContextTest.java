/*
 * Starts the program through Context.main with the exit trap installed, and checks three ways a
 * start can go: a default config is written and its items are shown, the program exits after the
 * timer delay, and a bad config ends the start with status 1.
 */
package testcontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ContextTest {
	@Before
	public void trap() {
		ExitTrap.install();
	}

	@After
	public void release() {
		ExitTrap.remove();
	}

	@Test
	public void startWritesDefaultConfigAndShowsItsItems() throws Exception {
		new File("config.xml").delete();
		Context.main(new String[0]);
		// An empty task queued behind main's invokeLater task returns only after the menu has been
		// shown.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
		assertTrue(new File("config.xml").exists());
		List<String> shown = new ArrayList<String>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				collectItems(w, shown);
			}
		}
		assertEquals(List.of("Search the web", "Show the text"), shown);
	}

	@Test
	public void endsByItselfAfterTimerDelay() throws Exception {
		ExitTrap.writeConfig("x", "<popupMenu><item name=\"a\"><browse><location>y</location></browse></item></popupMenu>");
		Context.main(new String[0]);
		// Polls up to 100 times at 100 ms, ten seconds in all, for the 100 ms timer to exit.
		for (int i = 0; i < 100 && ExitTrap.status == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(Integer.valueOf(0), ExitTrap.status);
	}

	@Test
	public void badConfigIsRefusedAndStartExitsWithOne() throws Exception {
		// An unclosed item, an item with only attributes, and a popupMenu with no items.
		String[] menus = { "<popupMenu><item name=\"a\">", "<popupMenu><item name=\"a\" id=\"b\"/></popupMenu>", "<popupMenu/>" };
		for (String menu : menus) {
			ExitTrap.writeConfig("x", menu);
			assertTrue(menu, new Config().readConfig());
			ExitTrap.status = null;
			try {
				Context.main(new String[0]);
				// Reaching here means main returned without exiting.
				fail(menu);
			} catch (SecurityException e) {
				assertEquals(menu, Integer.valueOf(1), ExitTrap.status);
			}
		}
	}

	/**
	 * Collects menu item texts depth first in component order, without descending into the items
	 * themselves.
	 */
	static void collectItems(Container c, List<String> names) {
		for (Component k : c.getComponents()) {
			if (k instanceof JMenuItem) {
				names.add(((JMenuItem) k).getText());
			} else if (k instanceof Container) {
				collectItems((Container) k, names);
			}
		}
	}
}
