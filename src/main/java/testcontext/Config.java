/*
 * Loads a popup menu definition from config.xml in the working directory. If that file is missing
 * or unreadable, it is first seeded from the bundled default_config.xml resource. readConfig must
 * run before the menu is used. parseXML reads the timer delay and browser, then builds one
 * JMenuItem per item element and records its Item in menuitems. Each menu item's listener
 * substitutes the selected text into the item's path or arguments, starts a process or opens a
 * browser, then stops the timer and exits the JVM.
 */
package testcontext;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Config {
	/**
	 * Relative path, so the file is resolved against the process working directory.
	 */
	String DEFAULT_NAME = "config.xml"; 
	/**
	 * Passed to replaceAll as a regex; it has no regex metacharacters, so it matches literally.
	 */
	String REPLACEMENT = "__SELECTEDTEXT__";
	/**
	 * Constructor default, overwritten by the timerDelay element when parsing gets that far.
	 */
	int timerdelay;
	Process process;
	String defaultBrowser;
	/**
	 * Gates all the trace output written to standard out while parsing and on clicks.
	 */
	boolean debug = false;
	JPopupMenu popupMenu;
	/**
	 * Insertion-ordered map from each menu entry to its settings, looked up by event source when a
	 * click arrives.
	 */
	Map<JMenuItem, Item> menuitems;

	public Config() {
		this.timerdelay = 4000;
		this.defaultBrowser="firefox";
	}

	/**
	 * Returns true on failure and false on success, matching parseXML. A FileNotFoundException
	 * while seeding is only printed and parsing still runs. Any other IOException ends with
	 * failure before parsing starts.
	 */
	public boolean readConfig() {
		File f = new File(DEFAULT_NAME);	
		if ( (!f.exists()) || (!f.canRead()) ) {
			try {
				InputStream fis = ClassLoader.getSystemClassLoader().getResourceAsStream("default_config.xml");
				FileUtils.copyInputStreamToFile(fis, f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return(true);
			}
		}
		if (parseXML()) {
			return(true);
		}
		return(false);
	}
	

	
	/**
	 * Returns false when the menu was built and true on any handled failure: parser setup,
	 * malformed XML, I/O, a popupMenu element with no children, or an item attribute other than
	 * name. Fields are updated as parsing goes, so a failure partway leaves earlier values and
	 * menu entries in place.
	 */
	public boolean parseXML() {
		try
		{
			File fxml = new File(DEFAULT_NAME);
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
			Document doc = dbuilder.parse(fxml);
			doc.getDocumentElement().normalize();
			if (debug) System.out.println("root element: " + doc.getDocumentElement().getNodeName());
			// Get the timerDelay value of element
			timerdelay = Integer.parseInt((doc.getElementsByTagName("timerDelay").item(0).getTextContent()));
			if (debug) System.out.println("timer: " + timerdelay);
			defaultBrowser = doc.getElementsByTagName("defaultBrowser").item(0).getTextContent();
			NodeList popupnl = doc.getElementsByTagName("popupMenu").item(0).getChildNodes();
			Item citem;
			NodeList itemnodelist;
			NamedNodeMap itemattr;
			// Whitespace between elements counts as child nodes, so this branch fails only for a
			// popupMenu element with no children at all.
			if (popupnl.getLength()>0) {
				popupMenu = new JPopupMenu("main");
				// A fresh menu and map on each call replace any from an earlier parse.
				menuitems = new LinkedHashMap<JMenuItem, Item>();
				for (int i=0; i<popupnl.getLength(); i++) {
					if (popupnl.item(i).getNodeName() == "item"){
						if (debug) System.out.println("got item");
						JMenuItem jitem = null;
						citem = new Item();
						itemattr=popupnl.item(i).getAttributes();
						// the only attribute an item may carry is its name
						for (int g=0; g<itemattr.getLength();g++) {
							if (itemattr.item(g).getNodeName()=="name"){
								if (debug) System.out.println("found name ");
								jitem = new JMenuItem(itemattr.item(g).getTextContent());
							} else {
								if (debug) System.out.println("can't find name " + itemattr.item(g).getNodeName());
								// Entries added before this one stay in popupMenu even though the
								// parse reports failure.
								return(true);
							}
						}
						// Recognised children are browse and program. Whichever comes last sets
						// the type, and a later location overwrites the path. With neither, type
						// stays 0 and a click launches nothing before exiting.
						itemnodelist=popupnl.item(i).getChildNodes();
						for (int k=0; k<itemnodelist.getLength(); k++) {
						//for dealing with browse
							if (itemnodelist.item(k).getNodeName() == "browse"){
								if (debug) System.out.println("got browse");
								citem.type=Item.BROWSE;
								NamedNodeMap browseattr = itemnodelist.item(k).getAttributes();
								for (int y = 0; y<browseattr.getLength(); y++) {
									if (debug) System.out.println("attr: " + browseattr.item(y).getNodeName());
									if (browseattr.item(y).getNodeName() == "urlEncodeSelectedText") {
										if (debug) System.out.println("attr value: "+browseattr.item(y).getTextContent());
										// Boolean.valueOf yields true only for the text true,
										// ignoring case; anything else gives false.
										citem.urlEncode = Boolean.valueOf(browseattr.item(y).getTextContent());
										if (debug) System.out.println ("parsing: " + Boolean.valueOf(browseattr.item(y).getTextContent()));
									}
								}
								NodeList browselist = itemnodelist.item(k).getChildNodes();
								for (int h = 0; h<browselist.getLength(); h++) {
									if (browselist.item(h).getNodeName() == "location") {
										if (debug) System.out.println("got location: " + browselist.item(h).getTextContent());
										citem.path = browselist.item(h).getTextContent();
									} else {
										if (debug) System.out.println("not sure: "+browselist.item(h).getNodeName());
									}
								}
							} else if (itemnodelist.item(k).getNodeName() == "program") {
							//for dealing with programs
								if (debug) System.out.println("got program");
								// The list is reset per program element, so args from an earlier
								// program element in the same item are dropped.
								citem.args = new Vector<String>();
								citem.type=Item.PROGRAM;
								NamedNodeMap programattr = itemnodelist.item(k).getAttributes();
								for (int y = 0; y<programattr.getLength(); y++) {
									if (debug) System.out.println("attr: " + programattr.item(y).getNodeName());
									if (programattr.item(y).getNodeName() == "javaEscapeSelectedText") {
										if (debug) System.out.println("attr value: "+programattr.item(y).getTextContent());
										citem.javaEscape = Boolean.valueOf(programattr.item(y).getTextContent());
										if (debug) System.out.println ("parsing: " + Boolean.valueOf(programattr.item(y).getTextContent()));
									}
								}
								NodeList proglist = itemnodelist.item(k).getChildNodes();
								for (int h = 0; h<proglist.getLength(); h++) {
									if (proglist.item(h).getNodeName() == "location") {
										if (debug) System.out.println("got location: " + proglist.item(h).getTextContent());
										citem.path = proglist.item(h).getTextContent();
									} else if (proglist.item(h).getNodeName() == "arg"){
										if (debug) System.out.println("got arg: " + proglist.item(h).getTextContent());
										citem.args.add(proglist.item(h).getTextContent());
									} else {
										if (debug) System.out.println("not sure: "+proglist.item(h).getNodeName());
									}
								}
							} else {
								if (debug) System.out.println("dont know tag: "+itemnodelist.item(k).getNodeName());
							}
						}
						// The JMenuItem is the key, which lets the listener recover this Item from
						// the event source.
						menuitems.put(jitem, citem);
						popupMenu.add(jitem);
						jitem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								try {
									if (debug) System.out.println("Clicked: "+e.getSource().toString());
									Item theitem = menuitems.get(e.getSource());
									List<String> temppath = null;
									List<String> fullpath = null;
									// On Unix and Mac both kinds of item start a process: a
									// program runs directly, and a browse item is passed to
									// defaultBrowser as its only argument.
									if (Utils.isUnix() || Utils.isMac() ) {
										if (theitem.type==Item.PROGRAM) {
												temppath = new Vector<String>();
												fullpath = new Vector<String>();
												temppath.add(theitem.path);
												temppath.addAll(theitem.args);
												// The program path and every argument get the
												// substitution, and ProcessBuilder runs the list
												// without a shell. So location grep with args -r and
												// __SELECTEDTEXT__ and selection foo runs grep -r
												// foo.
												for (String local: temppath) {
													if (theitem.javaEscape) {
														// quoteReplacement keeps the escaped backslashes
														// literal, so a selected newline becomes the two
														// characters backslash and n in the argument.
														fullpath.add(local.replaceAll(REPLACEMENT,Matcher.quoteReplacement(StringEscapeUtils.escapeJava(Context.selectedtext))));
													} else {
														fullpath.add(local.replaceAll(REPLACEMENT,Matcher.quoteReplacement(Context.selectedtext)));
													}
												}
												process = new ProcessBuilder(fullpath).start();
		
										} else if (theitem.type==Item.BROWSE) {
											if (theitem.urlEncode) {
												// URLEncoder output holds no dollar sign or
												// backslash, so it needs no quoting;
												// q=__SELECTEDTEXT__ with selection a b becomes
												// q=a+b.
												process = new ProcessBuilder(defaultBrowser,theitem.path.replaceAll(REPLACEMENT,URLEncoder.encode(Context.selectedtext,"UTF-8"))).start();
											} else {
												process = new ProcessBuilder(defaultBrowser,theitem.path.replaceAll(REPLACEMENT,Matcher.quoteReplacement(Context.selectedtext))).start();
											}
										}
									} else if (Utils.isWindows()) {
										if (debug) System.out.println("is windows");
										if (theitem.type==Item.PROGRAM) {
											if (debug) System.out.println("path: " + theitem.path);
											temppath = new Vector<String>();
											fullpath = new Vector<String>();
											temppath.add(theitem.path);
											temppath.addAll(theitem.args);
											for (String local: temppath) {
												if (theitem.javaEscape) {
													fullpath.add(local.replaceAll(REPLACEMENT,Matcher.quoteReplacement(StringEscapeUtils.escapeJava(Context.selectedtext))));
												} else {
													fullpath.add(local.replaceAll(REPLACEMENT,Matcher.quoteReplacement(Context.selectedtext)));
												}
											}
											process = new ProcessBuilder(fullpath).start();
										} else if (theitem.type==Item.BROWSE) {
											if (debug) System.out.println("browsing");
											if (theitem.urlEncode) {
												if(debug) System.out.println("going to: " +theitem.path.replaceAll(REPLACEMENT,URLEncoder.encode(Context.selectedtext,"UTF-8")));
												// Windows opens browse items through Desktop.browse
												// with the system default handler, so defaultBrowser
												// is not used here. new URI throws
												// URISyntaxException for text that is not a valid
												// URI, such as unencoded spaces.
												Desktop.getDesktop().browse(new URI(theitem.path.replaceAll(REPLACEMENT,URLEncoder.encode(Context.selectedtext,"UTF-8"))));
											} else {
												if (debug) System.out.println("no url encoding");
												Desktop.getDesktop().browse(new URI(theitem.path.replaceAll(REPLACEMENT,Matcher.quoteReplacement(Context.selectedtext))));
											}
										}
									}
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (URISyntaxException e1) {
									e1.printStackTrace();
								} finally {
									// Runs after every click whatever the outcome, so the
									// application ends once any menu entry is chosen.
									Context.myTimer.stop();
									System.exit(0);
								}
							}
						});
					} else {
						if (debug) System.out.println("unknown name, should be item");
					}
				}
			} else {
				if (debug) System.out.println("can't find popupMenu");
				return(true);
			}
		}
		catch(ParserConfigurationException pce)
		{
			pce.printStackTrace();
			return(true);
		}
		catch (SAXException se)
		{
			se.printStackTrace();
			return(true);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			return(true);
		}
		return(false);
	}
}
