/*
 * Holds a named server entry with a guest flag and a user count; toString returns the name so list
 * widgets show it.
 */
package NorleNex;

public class VirtualServer {
    
    GlobalServer parent;
    
    String name;
    
    boolean guest = false;
    
    int users = 0;
    
    
    public VirtualServer(String name){
        this.name = name;
    }

    public VirtualServer(String name, boolean isGuest){
        this(name);
        guest = isGuest;
    }

    public String toString(){
        return name;
    }
    
}
