/*
 * Background thread that every 35 seconds drops known global servers whose lastChecked is more
 * than a minute old. In global server mode it then advertises this server to the base server and,
 * unless this process hosts the base, fetches the list of other global servers. The upload
 * describes each running virtual server by name, guest flag and the count of online reps in it.
 * The download rebuilds GlobalServer objects with their VirtualServer children and passes each to
 * the server to merge.
 */
package NorleNex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Enumeration;

public class GlobalServersSupervisor extends Thread{

	CSServer server;
	long sleepTime = 35*1000;
	long MaxPauseTime = 60*1000;

	public GlobalServersSupervisor(CSServer s)
	{
		server = s;
	}

	public void run()
	{
		
		try{
			while(true)
			{
			
				Thread.sleep(sleepTime);
				checkServers();
				if(server.globalSrvMode)
				{
					uploadServerInfo();
					if(!server.hostedBaseServer)
					{
						getServers();
					}
				}
			}
		}catch(Exception e){
			CSServer.err("Exception in ServersSupervisor: " + e.toString());
		}
	}

	private void checkServers()
	{
		try{
			for(int i=0; i<server.global_servers.size(); i++)
			{
				GlobalServer srv = (GlobalServer)server.global_servers.elementAt(i);
				if(System.currentTimeMillis()-srv.lastChecked.getTime()>MaxPauseTime)
				{
					server.global_servers.removeElementAt(i);
					CSServer.err("dropping Global Server: " + srv.name + " [" + srv.ip + "]");
					// Stepping back keeps the next element, which shifted into slot i, from being
					// skipped.
					i--;
				}
			}
		}catch(Exception exc)
		{
			CSServer.err("checkServers: " + exc.toString());
		}
	}

	private void uploadServerInfo()
	{
		
		try{
			Socket socket = new Socket(server.baseServerHost, server.default_port);	
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream ()));
			PrintStream ps = new PrintStream(socket.getOutputStream());

			ps.println("UPLOAD GLOBAL SERVER");
			ps.println(server.name);
			ps.println(server.email);
			ps.println(CSServer.ip_addresses.elementAt(0));
			// Newlines in the description are sent as '|' so it stays on one line, and getServers
			// turns them back.
			ps.println(server.description.replace('\n','|'));
			ps.println(server.gateway);
			// This count must match the entries written below, since the loop skips servers that
			// are not running.
			ps.println(""+server.countRunningServers()); // number of vsrvers

			// for each virtual server
			Enumeration server_names = server.srv.keys();
			while(server_names.hasMoreElements())
			{
				Server serv = (Server)server.srv.get(server_names.nextElement());
				if(!serv.running)
					continue;
				// count reps
				int reps_in = 0;
				Enumeration rep_names = server.reps.keys();
				while(rep_names.hasMoreElements())
				{
					Representative rep = (Representative)server.reps.get(rep_names.nextElement());
					// A rep counts only if it is online and its currentServer names this virtual
					// server, e.g. two online reps here and one offline give 2.
					if(rep.currentServer.equals(serv.name) && rep.online)
						reps_in++;
				}
				ps.println(serv.name);
				ps.println(serv.guest);
				ps.println(""+reps_in);
			}
			ps.flush();
			socket.close();
		}catch(Exception exc)
		{
			CSServer.err("upload Server Info: " +exc.toString());
		}
	}

	// gets servers info from base server
	private void getServers()
	{
		try{
			Socket socket = new Socket(server.baseServerHost, server.default_port);	
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream ()));
			PrintStream ps = new PrintStream(socket.getOutputStream());

			ps.println("GET GLOBAL SERVERS");
			ps.println("server: " + CSServer.ip_addresses.elementAt(0));
			ps.flush();

			String numStr = br.readLine();
			int num = Integer.parseInt(numStr);
			for(int i=0; i<num; i++)
			{
				GlobalServer srv = new GlobalServer();
				srv.name = br.readLine();
				srv.email = br.readLine();
				srv.ip = br.readLine();
				srv.description = br.readLine().replace('|', '\n');
				srv.gateway = br.readLine();
				
				// Each global server is followed by its own virtual server count, then three lines
				// for each virtual server: name, guest flag and user count.
				int virt_num = Integer.parseInt(br.readLine());
				
				for(int k=0; k<virt_num; k++)
				{
					String virt_name = br.readLine();
					boolean virt_guest = br.readLine().equals("true");
					VirtualServer virt = new VirtualServer(virt_name, virt_guest);
					virt.users = Integer.parseInt(br.readLine());
					// The back link lets each virtual server reach the global server that hosts
					// it.
					virt.parent = srv;
					srv.virtualServers.addElement(virt);
				}
				// add and update existing server info
				server.refreshGlobalServer(srv);
			}
			socket.close();
		}catch(Exception exc)
		{
			CSServer.err("getServers: " + exc.toString());
			return;
		}
	}
}
