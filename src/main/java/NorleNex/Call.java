/*
 * Holds three strings, customer, repr and date, each set once by the constructor.
 */
package NorleNex;

public class Call{
	String customer;
	String repr;
	String date;

	public Call(String c, String r, String d)
	{
		customer = c;
		repr = r;
		date = d;
	}

}
