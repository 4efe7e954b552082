/*
 * Background thread that wakes every 15 seconds and drops global representatives not refreshed
 * within 45 seconds. When the server is in global rep mode without local reps, it then pushes its
 * own reps to the base server and, unless it hosts that base server itself, pulls the global list
 * back. Each exchange opens a new socket to baseServerHost on default_port and sends a command
 * line and a "server:" line. A count follows, then thirteen lines per rep in an order that upload
 * and download share. Each step catches and logs its own errors.
 */
package NorleNex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class GlobalRepsSupervisor extends Thread{

	CSServer server;
	long sleepTime = 15*1000;
	long MaxPauseTime = 45*1000;


	public GlobalRepsSupervisor(CSServer s)
	{
		server = s;
	}

	public void run()
	{
		try{

			while(true)
			{
				Thread.sleep(sleepTime);
				checkReps();
				if(server.globalRepMode && !server.isLocalReps)
				{
					uploadReps();
					if(!server.hostedBaseServer)
					{
						getReps();
					}
				}

			}
		}catch(Exception e){
			CSServer.err("Exception in RepsSupervisor: " + e.toString());
		}
	}

	private void checkReps()
	{
		try{
			for(int i=0; i<server.global_reps.size(); i++)
			{
				Representative rep = (Representative)server.global_reps.elementAt(i);
				if(rep.isOutOfDate(MaxPauseTime))
				{
					server.global_reps.removeElementAt(i);
					CSServer.say("timeout global rep: " + rep.name);
					CSServer.addToLog("timeout global rep: " + rep.name);
					// Stepping the index back keeps the element that slid into slot i from being
					// skipped.
					i--;
				}
			}
		}catch(Exception exc)
		{
			CSServer.err("checkReps: " + exc.toString());
		}
	}

	void uploadReps()
	{
		try{
			// The rep table is copied into a vector first, so the count can be written before the
			// entries.
			Vector reps = new Vector();
			Enumeration e = server.reps.keys();
			while (e.hasMoreElements())
			{
				reps.addElement(server.reps.get(e.nextElement()));
			}
			Socket socket = new Socket(server.baseServerHost, server.default_port);	
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream ()));
			PrintStream ps = new PrintStream(socket.getOutputStream());

			ps.println("UPLOAD GLOBAL REPS");
			ps.println("server: " + CSServer.ip_addresses.elementAt(0));
			ps.println(CSServer.ip_addresses.elementAt(0));
			int size = reps.size();
			ps.println(""+size);
			for(int i=0; i<size; i++)
			{
				Representative rep = (Representative)reps.elementAt(i);
				ps.println(rep.name);
				// Every rep is sent with this server's first address as its location.
				ps.println(CSServer.ip_addresses.elementAt(0));
				ps.println(""+rep.mode);
				ps.println(rep.descr);
				ps.println(rep.status);
				ps.println(""+rep.online);

				ps.println(rep.voice_rtp_host);
				ps.println(""+rep.voice_rtp_port);
				ps.println(rep.video_rtp_host);
				ps.println(""+rep.video_rtp_port);
				ps.println(""+rep.allow_calls);
				ps.println(""+rep.allow_reach);
				ps.println(rep.phone);

			}
			ps.flush();
			socket.close();
		}catch(Exception exc)
		{
			CSServer.err("uploadReps: " + exc.toString());
		}
	}

	private void getReps()
	{
		try{
			Socket socket = new Socket(server.baseServerHost, server.default_port);	
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream ()));
			PrintStream ps = new PrintStream(socket.getOutputStream());

			ps.println("GET GLOBAL REPS");
			ps.println("server: " + CSServer.ip_addresses.elementAt(0));
			ps.flush();
			String numStr = br.readLine();
			// A missing or non-numeric count throws here and ends this round without any reps
			// being added.
			int num = Integer.parseInt(numStr);
			
			for(int i=0; i<num; i++)
			{
				String rep_name = br.readLine();
				Representative rep = new Representative(rep_name);
				rep.server_addr = br.readLine();
				rep.mode = Integer.parseInt(br.readLine());
				rep.descr = br.readLine();
				rep.status = br.readLine();
				// Booleans travel as the text true or false, and any other text reads as false.
				rep.online = br.readLine().equals("true");
				
				rep.voice_rtp_host = br.readLine();
				rep.voice_rtp_port = Integer.parseInt(br.readLine());
				rep.video_rtp_host = br.readLine();
				rep.video_rtp_port = Integer.parseInt(br.readLine());
				rep.allow_calls = br.readLine().equals("true");
				rep.allow_reach = br.readLine().equals("true");
				rep.phone = br.readLine();
				// Each rep is handed to the server as soon as its thirteen lines are read.
				server.refreshGlobalRep(rep);
			}
			socket.close();
		}catch(Exception exc)
		{
			CSServer.err("getGlobalReps: " + exc.toString());
			return;
		}
	}
}
