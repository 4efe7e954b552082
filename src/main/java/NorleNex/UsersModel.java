/*
 * Supplies a Swing list with the representatives from CSServer's shared table. It keeps those
 * assigned to one server, optionally only the online ones, then sorts them with a comparator the
 * manager looks up by name. Nothing is cached: getSize and getElementAt each rebuild the result
 * from the table on every call. Listeners are not stored, so the list learns of changes only when
 * it repaints.
 */
package NorleNex;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class UsersModel implements ListModel{

    CSServer css;
    Server srv;
    /**
     * When true, offline reps are left out of both the size and the elements.
     */
    boolean onlineOnly = false;

    public String sorting_name = null;
    
    
    public UsersModel( CSServer cs, Server s, String n ){
        css = cs;
        srv = s;
        sorting_name = n;
    }

    public UsersModel( CSServer cs, Server s, boolean b, String n ){
        css = cs;
        srv = s;
        onlineOnly = b;
        sorting_name = n;
    }

    
	public void addListDataListener(ListDataListener l) {
    }

	/**
	 * Rebuilds and sorts the filtered list on every call and returns the entry at index; an
	 * out-of-range index or any other exception is logged and gives null.
	 */
	public Object getElementAt(int index) {
            try {
                Vector vect = new Vector();
                Enumeration enumeration = css.reps.keys();
                while(enumeration.hasMoreElements()){
                    Representative rep;
                    rep = (Representative) css.reps.get (enumeration.nextElement());
                    // This is the same filter getSize uses, and the two must stay in step so
                    // indices match; a null srv accepts every rep.
                    if ( // no such representatives for this server
                            !( srv != null && rep.servers.indexOf( srv.name ) == -1 )

                            && //both Offline and Online rep should be added
                            !( onlineOnly && ( onlineOnly && !rep.online ) )
                            )
                            {
                        vect.addElement(rep);
                    }
                }
                

                //sort users as we need

                return getSorted( vect, index );
                                
            }catch(Exception exc){
                System.out.println("ERR UsersModel, getElementAt: "+exc);
                return null;
            }
	}

	public int getSize() {
            int k = 0;
            Enumeration enumeration = css.reps.keys();
            while(enumeration.hasMoreElements()){
                Representative rep;
                rep = (Representative) css.reps.get (enumeration.nextElement());
                if ( // no such representatives for this server
                        !( srv != null && rep.servers.indexOf( srv.name ) == -1 )
                        && //both Offline and Online rep should be added
                        !( onlineOnly && ( onlineOnly && !rep.online ) )
                       )
                {
                        k++;
                }
            }
            return k;
	}

        private Object getSorted( Vector vect, int ind ){
            
            // With no manager, or no comparator for sorting_name, reps stay in table enumeration
            // order.
            if ( css.manager != null ) {
                
                Comparator comp = css.manager.getComparator( sorting_name );
                
                if( comp != null )
                   Collections.sort( vect, comp);
            }

            return vect.elementAt(ind);
        }
        
	public void removeListDataListener(ListDataListener l) {
	}


}
