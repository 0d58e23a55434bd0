/*
 * Holds one menu entry's action settings, filled in by Config.parseXML.
 */
package testcontext;

import java.util.List;

public class Item {
	String path;
	int type;
	boolean urlEncode;
	boolean javaEscape;
	List<String> args;
	static int PROGRAM=1;
	static int BROWSE=2;
	
}
