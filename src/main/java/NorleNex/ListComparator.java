/*
 * Orders strings, Chatter and Server objects for sorting, using the default-locale collator at
 * primary strength, so case and accent differences compare as equal. Only NAME_DIRECT and
 * NAME_INVERT affect chatters and servers; every other mode constant yields 0 for them. Any pair
 * of mixed or unrecognised types also compares as equal.
 */
package NorleNex;

import java.text.Collator;
import java.util.Comparator;

public class ListComparator implements Comparator{


	public static final int NAME_DIRECT = 1001;
	public static final int NAME_INVERT = 1002;

	public static final int FIRST_NAME_DIRECT = 1003;
	public static final int SECOND_NAME_DIRECT = 1004;
	public static final int FIRST_NAME_INVERT = 1005;
	public static final int SECOND_NAME_INVERT = 1006;
	

	public static final int DATE_DIRECT = 1007;
	public static final int DATE_INVERT = 1008;

	public static final int LOGIN_DIRECT = 1009;
	public static final int LOGIN_INVERT = 1010;
	
	public static final int AMOUNT_DIRECT = 1011;
	public static final int AMOUNT_INVERT = 1012;
	
	public static final int THEME_DIRECT = 1013;
	public static final int THEME_INVERT = 1014;

	public static final int QTY_DIRECT = 1015;
	public static final int QTY_INVERT = 1016;
			
	/**
	 * One of the mode constants above, set once by the constructor.
	 */
	public int mode = 0;
		
	Collator textCollator = null;


	public ListComparator(int m){
		mode = m;
		textCollator = Collator.getInstance();
  	textCollator.setStrength(Collator.PRIMARY);	
	} 	
	
  public int compare(Object o1, Object o2){
  
		// Plain strings are compared by collator regardless of mode.
		if(o1 instanceof String && o2 instanceof String){			
	  	return textCollator.compare((String)o1,(String)o2);
		}

		if(o1 instanceof Chatter && o2 instanceof Chatter){			
			Chatter t1 = (Chatter)o1;
			Chatter t2 = (Chatter)o2;			
			return compareChatters(t1, t2);
		}			
		
		if(o1 instanceof Server && o2 instanceof Server){			
			Server t1 = (Server)o1;
			Server t2 = (Server)o2;			
			return compareServers(t1, t2);
		}
		
		// Mixed or unknown pairs are treated as equal, so a stable sort keeps their order.
		return 0;
  }
	
  
  public boolean equals(Object obj){
  	return super.equals(obj);
  }

	public int compareServers(Server srv1, Server srv2){
		
		if(mode == NAME_DIRECT)
			return textCollator.compare(srv1.name, srv2.name);
		if(mode == NAME_INVERT)
			return -textCollator.compare(srv1.name, srv2.name);		
			
		return 0;	
	}

	public int compareChatters(Chatter usr1, Chatter usr2){
		
		if(mode == NAME_DIRECT)
			return textCollator.compare(usr1.name, usr2.name);
		if(mode == NAME_INVERT)
			return -textCollator.compare(usr1.name, usr2.name);		
			
		return 0;	
	}

}
