package testcontext;

import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The start: reads config.xml, takes the selected text and shows the menu at the mouse pointer.
 * The program ends after a click (in Config) or, with no click, when myTimer fires.
 */
public class Context {
	static String selectedtext = "";
	static Timer myTimer;

	public static void main(String[] args) {
		final Config config = new Config();
		if (config.readConfig()) {
			System.err.println("No usable config.xml in " + System.getProperty("user.dir"));
			System.exit(1);
		}
		selectedtext = readSelection();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				myTimer = new Timer(config.timerdelay, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						System.exit(0);
					}
				});
				myTimer.setRepeats(false);
				config.popupMenu.setLocation(MouseInfo.getPointerInfo().getLocation());
				config.popupMenu.setVisible(true);
				myTimer.start();
			}
		});
	}

	/**
	 * The X primary selection where the toolkit has one, else the clipboard; "" when it holds no text.
	 */
	static String readSelection() {
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemSelection();
		if (clip == null) {
			clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		}
		try {
			return (String) clip.getData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
			return "";
		}
	}
}
