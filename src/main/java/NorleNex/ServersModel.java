/*
 * Presents the CSServer's srv table as a list model and a combo box model. The size is the table's
 * size. Each getElementAt call rebuilds a vector of every server and sorts it with the comparator
 * the manager returns for sorting_name. Indexes therefore follow that sorted order when a
 * comparator exists and the table's enumeration order otherwise. The combo box selection is kept
 * separately in cur_obj and is not checked against the list.
 */
package NorleNex;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * ServersModel class presents all Servers as a list
 */
public class ServersModel implements ListModel, ComboBoxModel{
  CSServer server;
  private Object cur_obj = null;
  public String sorting_name = null; //name used to look up the sorting comparator

//------------------------------------------------------------------------------
  public ServersModel(CSServer s, String n) {
    this.server = s;
    sorting_name = n;
  }

//------------------------------------------------------------------------------
  public int getSize(){
    try{
      return server.srv.size();
    }
    catch(Exception exc) {
      System.out.println("ERR ServersModel, getElementAt: "+exc);
    }
    return 0;
  }

//------------------------------------------------------------------------------
  public Object getElementAt(int i) {
    try {
      // The whole vector is rebuilt and sorted again on every call, so fetching n rows costs n
      // full sorts.
      Vector vect = new Vector();
      Enumeration enumeration = server.srv.keys();
      while(enumeration.hasMoreElements()) {
        Server serv = (Server)server.srv.get(enumeration.nextElement());
        vect.addElement(serv);
      }
      return getSorted(vect, i);
    }
    catch(Exception exc) {
      System.out.println("ERR ServersModel, getElementAt: "+exc);
    }
    return null;
    
  }

//------------------------------------------------------------------------------
  private Object getSorted(Vector vect, int ind) {
    // With no manager, or no comparator for sorting_name, the vector stays in enumeration order.
    if(server.manager != null) {
      Comparator comp = server.manager.getComparator(sorting_name);
      if(comp != null)
        Collections.sort(vect, comp);
    }
    // An index out of range throws here, is caught in getElementAt, and gives null.
    return vect.elementAt(ind);
  }

//------------------------------------------------------------------------------
  public void addListDataListener(ListDataListener l){}
  public void removeListDataListener(ListDataListener l){}

//------------------------------------------------------------------------------
  public void setSelectedItem(Object anItem) {
     cur_obj = anItem;
  }
  
//------------------------------------------------------------------------------
  public Object getSelectedItem() {
     return cur_obj;
  }

}
