/*
 * Runs a listening loop on its own thread. It binds a server socket to the given address and port,
 * then hands each accepted connection to a new SocketHandler thread that shares the same CSServer.
 * stopSocket, called from another thread, closes the listening socket, so the blocked accept
 * throws and run ends through its outer catch; stopSocket waits for that, since the port is only
 * free once accept has returned. If binding fails, an error dialog is shown and the
 * thread ends without accepting anything.
 */
package NorleNex;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JOptionPane;

public class SocketDispatcher extends Thread{

    CSServer server;
    /**
     * Stays null until run binds it, so calling stopSocket before that only reaches its catch
     * block and logs.
     */
    volatile ServerSocket serversocket = null;
    int port;
    String ip;

    public SocketDispatcher(CSServer srv, String s, int p){
            server = srv;
            ip = s;
            port = p;
    }

    public void stopSocket(){
        try{
                    CSServer.say("stopping socket " + port);
                    serversocket.close();
                    join();
        }catch(Exception e){
                    CSServer.say ("cant stop socket " + port);
        }
    }

    public void run(){
        try{

            CSServer.err("socket starting on " + ip +":" + port);
                    try{
                        // Allows a backlog of 50 pending connections; getByName resolves ip, so a
                        // malformed or unknown host lands in the catch below.
                        serversocket = 
                        new ServerSocket( port, 50, 
                        InetAddress.getByName(ip)
                        );

                    } catch (Exception e){
                            CSServer.err("Invalid socket:" + 
                                         ip + ":" + port + 
                                         " - " + e
                                         );
                            JOptionPane.showMessageDialog(null, 
                                      CSServer.getLocalizedString("IP Address")+
                                      " '" + ip + "' " + 
                                      CSServer.getLocalizedString("is invalid"),
                                      "Invalid IP Address",
                                      JOptionPane.ERROR_MESSAGE
                                        );


                    }
                    // Nothing in the loop sets this, so once accepting starts the loop only ends
                    // when accept throws, as it does after stopSocket closes the socket.
                    boolean stopped = false;

                    if ( serversocket == null){
                        CSServer.err("socket was not created: " + 
                                     ip + ":" + port
                                     );
                        stopped = true;
                    }

                    while (!stopped){

                        Socket socket = serversocket.accept();
                        if ( socket != null )
                            (new SocketHandler (server, socket)).start();
                    };

        } catch ( Exception e ){
                    CSServer.err("Connection ERROR. "+e);
        }
    }
}
