/*
 * A Chatter that also keeps a description string, with or without an address.
 */
package NorleNex;

public class Customer extends Chatter{
	
	String descr;

	public Customer(String n, String d)
	{
		super(n);
		descr = d;
	}

	public Customer(String n, String d, String ip)
	{
		super(n,ip);
		descr = d;
	}
}
