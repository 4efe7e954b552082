/*
 * Sweeps the shared rep and customer tables every 15 seconds to expire chatters who have been idle
 * too long. Reps idle for more than two minutes are marked offline and dropped from chat rooms,
 * and guest reps are also removed from the table. Customers idle for more than 90 seconds are
 * removed outright. Any exception ends the sweeping thread for good.
 */
package NorleNex;

import java.util.Enumeration;

public class UserTimeSupervisor extends Thread {
        CSServer server;
        long sleepTime = 15000, MaxPauseTime = 120000,MaxCustomerPauseTime = 1000 * 90;
        
        public UserTimeSupervisor(CSServer s){
            server = s;
        }
        
	public void run(){

          try{
            while ( true ){
                sleep( sleepTime );

                Enumeration usersEnum = server.reps.keys();
                while ( usersEnum.hasMoreElements() ){
                   String userName = (String) usersEnum.nextElement();
                   Chatter user = (Chatter) server.reps.get( userName );
                   // Only reps that are still online are handled, so a rep already kicked out is
                   // not logged or removed from rooms again.
                   if (user.isOutOfDate( MaxPauseTime ) && user.online == true ){
                            CSServer.err("kicked out: " + userName + ". Pause: " + ( System.currentTimeMillis() - user.getTime() ));

                            user.online = false;
                            if( CSServer.isGuestRep( (Representative) user) ){
                                 CSServer.err("removing the Guest Rep: " + userName);
                                 server.reps.remove( userName );
                            }
                            server.removeFromChatRooms( user );
                            // Repaints the manager's server list, when there is one, so the rep's
                            // new status shows at once.
                            if (server.manager != null) server.manager.serversJL.repaint();
                    }
                }

                usersEnum = server.cust.keys();
                while ( usersEnum.hasMoreElements() ){
                   String userName = (String) usersEnum.nextElement();
                   Chatter user = (Chatter) server.cust.get( userName );
                   if (user.isOutOfDate( MaxCustomerPauseTime ) ){
                            user.online = false;
                            server.cust.remove( userName );
                    }
                }
            }
          } catch( Exception e ){ CSServer.err("Exception in UTS: " + e ); }
        }
}
