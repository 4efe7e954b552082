/*
 * Runs forever on its own thread, waking every 60 seconds to request a garbage collection when
 * free memory has fallen by more than 100000 bytes since the last baseline.
 */
package NorleNex;

public class Unloader extends Thread {

        int sleep_time = 60000;
        final long memory_max = 100000;
        long last_free_memory = 0;

	public void run(){
            try{
               Runtime runt = Runtime.getRuntime();
               // The first baseline is total heap rather than free memory, so the first check
               // compares free memory against the whole heap size.
               last_free_memory = runt.totalMemory();

               while ( true ) {
                         sleep( sleep_time );
                         //collect memory, if it is time to do so
                         long m = runt.freeMemory();
                         if ( ( last_free_memory - m )  > memory_max ){
                                 runt.gc();
                                 long mem_2 = runt.freeMemory();
                                 // describe the change in free memory
                                 long new_mem = mem_2 - m;
                                 
                                 // Splits the freed byte count into millions, thousands and units;
                                 // for 2345678 that gives 2, 345 and 678.
                                 long m_b = new_mem/1000000;
                                 long t_b = (new_mem%1000000)/1000;
                                 long b  = (new_mem%1000);

                                 String st = "" + ( m_b == 0 ? "" : ( m_b + "," ) ) +
                                     ( t_b == 0 ? "000." : (t_b + ",") ) +
                                     ( b == 0 ? "000" : (b + "") ) + " bytes RAM is returned to system";
                                 last_free_memory = mem_2;
                       }
               }
        } catch( Exception exc ){
                CSServer.err( "Unloader Exc: " + exc );
        }
    }
}
