/*
 * Holds the vector of addresses given at construction, along with a time value of 50.
 */
package NorleNex;

import java.util.Vector;

public class CSServerSocket
{

	Vector adresses;

	int time = 50;

	public CSServerSocket(int port, Vector adr)
	{
		
		adresses = adr;
		for(int i=0; i<adresses.size(); i++)
		{
		}
	}
	
}
