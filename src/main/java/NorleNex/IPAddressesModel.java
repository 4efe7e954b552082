package NorleNex;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

// ObjectModel for IP Address list
public class IPAddressesModel implements ListModel{

	CSServer server;

	public IPAddressesModel(CSServer cs)
	{
		server = cs;
	}

	// gets size of data
	public int getSize()
	{
		return CSServer.ip_addresses.size();
	}

	// gets object by index
	public Object getElementAt(int num)
	{
		return CSServer.ip_addresses.elementAt(num);		
	}

	// adds listener (dummy)
	public void addListDataListener(ListDataListener l)
	{
	}

	// removes listener (dummy)
	public void removeListDataListener(ListDataListener l)
	{
	}
}
