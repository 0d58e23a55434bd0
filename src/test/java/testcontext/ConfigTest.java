/*
 * Checks that each menu item built by Config.readConfig launches its program or browser with the
 * selected text, escaped or encoded as the item's attribute asks, and then exits with status 0.
 */
package testcontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigTest {
	@Before
	public void trap() {
		ExitTrap.install();
		// main never runs in these tests, so myTimer gets an unstarted long-delay instance here
		// instead of staying null.
		Context.myTimer = new Timer(60000, null);
	}

	@After
	public void release() {
		ExitTrap.remove();
	}

	/** Clicks each item of the menu that readConfig builds and returns the lines the items wrote to out. */
	static List<String> clickAll(String browser, String popupMenu, String text, String out) throws Exception {
		File log = new File(out);
		// Items append to the log, so lines left from an earlier run are removed first.
		log.delete();
		ExitTrap.writeConfig(browser, popupMenu);
		Config config = new Config();
		assertFalse(config.readConfig());
		Context.selectedtext = text;
		for (JMenuItem item : config.menuitems.keySet()) {
			// Reset so that each click's exit status is checked on its own.
			ExitTrap.status = null;
			try {
				item.doClick();
			} catch (SecurityException e) {
				// the click ended the program
			}
			assertEquals(Integer.valueOf(0), ExitTrap.status);
			// Waits for the launched process so its line is written before the next click and
			// before the log is read.
			config.process.waitFor();
		}
		return FileUtils.readLines(log, StandardCharsets.UTF_8);
	}

	@Test
	public void programItemGetsSelectedTextJavaEscapedOrAsItIs() throws Exception {
		String program = "<location>/bin/sh</location><arg>-c</arg><arg>printf '%s\\n' \"$0\" >> program.log</arg><arg>__SELECTEDTEXT__</arg></program></item>";
		List<String> lines = clickAll("x", "<popupMenu><item name=\"e\"><program javaEscapeSelectedText=\"true\">" + program
				+ "<item name=\"p\"><program>" + program + "</popupMenu>", "say \"hi\" $1", "program.log");
		// The escaped item turns each quote into backslash-quote and keeps $1 as it is; the plain
		// item passes the text unchanged.
		assertEquals(List.of("say \\\"hi\\\" $1", "say \"hi\" $1"), lines);
	}

	@Test
	public void browseItemRunsBrowserWithUrlEncodedOrPlainText() throws Exception {
		String browse = "<location>https://example.org/?q=__SELECTEDTEXT__</location></browse></item>";
		List<String> lines = clickAll(new File("../stubs/browser").getCanonicalPath(), "<popupMenu><item name=\"e\"><browse urlEncodeSelectedText=\"true\">"
				+ browse + "<item name=\"p\"><browse>" + browse + "</popupMenu>", "a b&c $1", "browser.log");
		// URL encoding turns a space into +, & into %26 and $ into %24; the plain item puts the
		// raw text into the URL.
		assertEquals(List.of("https://example.org/?q=a+b%26c+%241", "https://example.org/?q=a b&c $1"), lines);
	}
}
