/*
 * Named server entry; ListComparator sorts these by name.
 */
package NorleNex;

public class Server{

	String name;

	final boolean isGlobal = false;
	boolean invisible = false;
	boolean running = true;
	boolean guest = false;
		
	public Server(String n){
		name = n;
	}
}
