/*
 * Presents the server's ports vector as a list model, read live on each call. The listener methods
 * do nothing, so lists are never notified of changes.
 */
package NorleNex;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class PortsModel implements ListModel{
	CSServer server; 
	
	public PortsModel(CSServer cs){
		server = cs;
	}
	public int getSize(){
        return server.ports.size();
	}
	
	public Object getElementAt(int num){
		return server.ports.elementAt(num);		
	}

	public void addListDataListener(ListDataListener l){}
	public void removeListDataListener(ListDataListener l){}
	
}
