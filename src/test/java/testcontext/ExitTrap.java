package testcontext;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: turns System.exit into a SecurityException and keeps the status, so that the test
 * JVM goes on. Also writes config.xml, and closes what a start left open.
 */
class ExitTrap extends SecurityManager {
	static volatile Integer status;

	static void install() {
		status = null;
		System.setSecurityManager(new ExitTrap());
	}

	static void remove() {
		if (Context.myTimer != null) {
			Context.myTimer.stop();
		}
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		System.setSecurityManager(null);
	}

	static void writeConfig(String browser, String popupMenu) throws IOException {
		FileUtils.writeStringToFile(new File("config.xml"), "<config><timerDelay>100</timerDelay><defaultBrowser>"
				+ browser + "</defaultBrowser>" + popupMenu + "</config>", StandardCharsets.UTF_8);
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int code) {
		status = code;
		throw new SecurityException("exit " + code);
	}
}
