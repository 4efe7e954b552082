/*
 * Serves one client request per connection: it reads a command line and a name line, then
 * dispatches to a handler that reads the rest of the request and writes line-based replies.
 * Handlers read and change state held by CSServer: the reps and cust maps, the reg_* CRM
 * collections with their *_last change counters, chat rooms, global rep and server lists, and
 * files under the base directory such as profiles and block lists. What the name line means
 * depends on the command. It can be a login, a sender, a file name or the remote password. After
 * the handler returns, the writer is flushed and the socket is closed; any failure also closes the
 * socket and may be logged.
 */
package NorleNex;

import CRM.ChatSession;
import CRM.Group;
import CRM.Meeting;
import CRM.Order;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Thread that handles a single request on an accepted socket; run only delegates to processSocket,
 * which closes the socket when it is done.
 */
class SocketHandler extends Thread {
  CSServer server;
  Socket socket;
  /**
   * Second request line. It is kept in a field so that every handler can use it. loginCust may
   * rewrite it before replying.
   */
  String name;
  /**
   * Shared by all handlers and never reset here. It counts logged failures, so only the first
   * err_cnt_max failures in the process life are written to the log.
   */
  static int err_cnt=0;
  final static int err_cnt_max=3;

  public SocketHandler(CSServer serv,Socket s){
    server=serv;
    socket=s;
  }
  public void run(){
    processSocket();
  }
  /**
   * The command line alone selects the handler. Every handler gets the same reader and writer, so
   * it must consume exactly the lines its client sends, in order.
   */
  synchronized void processSocket(){
    String command="Undefined";
    String addr="Undefined";
    try{
      BufferedReader reader=new BufferedReader
            (new InputStreamReader(socket.getInputStream(),CSServer.encoding));
      PrintWriter pw=new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),CSServer.encoding));
      // If the peer closes before sending a line, command is null. The equals call below then
      // throws NullPointerException, which the catch block handles like any other failure.
      command=reader.readLine();
      name=reader.readLine();
      // The host name is used only in the failure log line.
      addr=socket.getInetAddress().getHostName();

      // Ends the whole JVM, and with it every connection, when the name line matches the remote
      // password. A wrong password gets no reply; the socket is simply closed.
      if (command.equals("sysexit")) {
        if (isRemoteAdmin(name)) System.exit(0); // name holds the remote password
	  }
	  else
      if (command.equals("LOGIN REP")){
        checkRepLogin(reader,pw);
      }
      else if (command.equals("LOGIN CUST")){
        loginCust(reader,pw);
      }
      else if (command.equals("LOGIN REGISTERED CUST")) {
        loginRegCust(reader,pw);
	  }
      else if (command.equals("ADD CHAT MESSAGE")) { processChatMessage(reader, pw); }
	  else
      if (command.equals("REGISTER CUSTOMER")){
        registerCust(reader,pw);
      }
      else
      if (command.equals("REGISTER GROUP")){
        registerGroup(reader,pw);
      }
      else
      if (command.equals("REGISTER MEETING")){
        registerMeeting(reader,pw);
      }
      else
      if (command.equals("REGISTER ORDER")){
        registerOrder(reader,pw);
      }
      else
      if (command.equals("REGISTER CHATSESSION")){
        registerChatSession(reader,pw);
      }
      else
      if (command.equals("UPDATE CUSTOMER")){
        updateCust(reader,pw);
      }
      else
      if (command.equals("UPDATE GROUP")){
        updateGroup(reader,pw);
      }
      else
      if (command.equals("UPDATE CHATSESSION")){
        updateChatSession(reader,pw);
      }
      else
      if (command.equals("GET CUSTOMERS")){
        getCustomers(reader,pw);
      }
      else
      if (command.equals("GET GROUPS")){
        getGroups(reader,pw);
      }
      else
      if (command.equals("GET MEETINGS")){
        getMeetings(reader,pw);
      }
      else
      if (command.equals("GET ORDERS")){
        getOrders(reader,pw);
      }
      else
      if (command.equals("GET CHATSESSIONS")){
        getChatSessions(reader,pw);
      }
      else
	  /* security */
      if (command.equals("BLOCK USER")){
        blockUser(reader);
      }
      else
      if (command.equals("GET SERVERS")){
        getSrvs(pw);
      }
      else
      if (command.equals("GET REPS")){
        getReps(pw,reader);
      }
      else
	  /* globals */
	  if (command.equals("GET GLOBAL REPS")){
        getGlobalReps(pw,reader);
      }
      else
	  if (command.equals("UPLOAD GLOBAL REPS")){
        uploadGlobalReps(pw,reader);
      }
      else
	  if (command.equals("GET GLOBAL SERVERS")){
        getGlobalServers(pw,reader);
      }
      else
	  if (command.equals("UPLOAD GLOBAL SERVER")){
        uploadGlobalServer(pw,reader);
      }
	  /* main */
      else
      if (command.equals("CHANGE STATUS")){
        changeStatus(pw,reader);
      }
      else
      if (command.equals("CHANGE PROFILE")){
        changeProfile(pw,reader);
      }
      else
      if (command.equals("GET SNAPSHOT")){
        // Gets the raw socket stream instead of the text writer, because the snapshot is sent as
        // binary bytes.
        getSnapshot(socket.getOutputStream(),reader);
      }
      else
      if (command.equals("UPLOAD SNAPSHOT")){
        uploadSnapshot(reader);
      }
      else
      if (command.equals("ADD MESSAGE")){
        addMessage(reader,pw);
      }
      else
      if (command.equals("GET MESSAGES")){
        getMessages(pw);
      }
      else
      if (command.equals("LOGOUT")){
        logoutChatter(reader,pw);
      }
      else
      if (command.equals("GET CUSTOMER INFO")){
        getCustomerInfo(pw,reader);
      }
      else
      if (command.equals("CLOSE CHAT")){
        notifyUserClose(reader);
      }
      else
      if (command.equals("ENTER CUST")){
        enterCustomer(reader,pw);
      }
      else
	  /* phones */
      if (command.equals("SEND SMS")){
        sendSMS(reader,pw);
      }
      else
	  /* maintenance */
      if (command.equals("GET SYSTEM FILE")){
        sendSystemFile(reader,pw);
      }
      else
      if (command.equals("UPLOAD SYSTEM FILE")){
        saveSystemFile(reader);
      }
      else
      if (command.equals("GET PROFILES")){
        sendProfiles(pw);
      }
      else
      if (command.equals("UPLOAD PROFILES")){
        saveProfiles(reader);
      }
	  else
	  if (command.equals("STARTUP SYSTEM")){
		startupSystem();
	  }
	  else
      if (command.equals("CHECK REMOTE PASSWORD")){
		checkRemotePassword(pw);
      }
	  else
	  if (command.equals("GROUP IM")){
		sendGroupIM(reader,pw);
      }
	  else{
          // An unknown command is only logged. The client receives an empty reply when the socket
          // closes.
          CSServer.err("Unrecognized command from "+name+" : "+command);
        }
        // Most handlers only buffer their replies in pw, so this flush has to come before close or
        // the reply would be lost.
        pw.flush();
        socket.close();
      }
      catch (Throwable e){
        // Throwable also covers Errors and the IOExceptions raised for denied remote access.
        // Closing first lets the client see end of stream even when logging is skipped.
        try{ socket.close(); }catch(IOException exc){}
        // Example: the first three failures are logged as "1:", "2:" and "3:" with stack traces.
        // From the fourth failure on, nothing is logged.
        if (err_cnt<err_cnt_max){
          err_cnt++;
          CSServer.err(err_cnt+": err process socket from address: "+addr
		  +", name: "+name+" cmd: "+command+" - "+e.toString());
		  // log this exception
		  ByteArrayOutputStream bos=new ByteArrayOutputStream();
		  // The stack trace is printed into an in-memory buffer so it can be passed to
		  // CSServer.err as one string.
		  PrintStream pw=new PrintStream(bos);
		  e.printStackTrace(pw);
          CSServer.err(bos.toString());
		  pw.close();
		}
      }
  }
  /**
   * Reads a server name. If that server is local, it collects every rep whose servers string
   * contains the name. It replies with the count, then 17 lines per rep, then server.no_rep. An
   * unknown server yields "0" followed by no_rep.
   */
  void getReps(PrintWriter pw,BufferedReader reader) throws Exception{
    String srv_name=reader.readLine();
    Vector reps=new Vector();
    if (server.srv.containsKey(srv_name)){ // local
      for (Enumeration e=server.reps.keys();e.hasMoreElements();){
        Representative rep=(Representative)server.reps.get(e.nextElement());
        // This is a substring test, not a list lookup. For example, a server named "sales" also
        // matches a rep whose servers string is "presales".
        if (rep.servers.indexOf(srv_name)!=-1){
          reps.addElement(rep);
        }
      }
    }
	int size=reps.size();
    pw.println(""+size);
    for (int i=0;i<size;i++){
      Representative rep=(Representative)reps.elementAt(i);
      pw.println(rep.name);
      pw.println(""+rep.mode);
      pw.println(rep.descr);
      pw.println(rep.status);
      pw.println(rep.waitText);
      // A rep counts as online only for the server it is logged into. A rep online on another
      // virtual server shows false here.
      pw.println(rep.online && rep.currentServer.equals(srv_name));
      pw.println(rep.email_allowed);
      pw.println(rep.email_address);
      pw.println(rep.protectSession);
      pw.println(rep.sessionPassword);

      pw.println(rep.voice_rtp_host);
      pw.println(rep.voice_rtp_port+"");
      pw.println(rep.video_rtp_host);
      pw.println(rep.video_rtp_port+"");
      pw.println(rep.allow_calls+"");
      pw.println(rep.allow_reach+"");
      pw.println(rep.phone);
    }
    // This line is written even when the list is empty, so clients can always read it after the
    // count.
    pw.println(server.no_rep);
  }

  /**
   * Both branches write the count followed by 13 lines per rep: name, address, mode, descr,
   * status, online, voice host and port, video host and port, allow_calls, allow_reach and phone.
   * This is the layout that uploadGlobalReps reads back.
   */
  void getGlobalReps(PrintWriter pw,BufferedReader reader) throws Exception{
	  // security
	  if (!server.globalRepMode && !name.startsWith("server:")){
		  // if global is not used, than deny global reps request (usr:,srv:)
		  pw.println("0");
		  // When globalRepMode is off, only callers whose name line starts with "server:" get past
		  // this point. Everyone else receives an empty list.
		  return;
	  }

	  // if local reps are enabled, return all local reps with this server's address
	  if (server.globalRepMode && server.isLocalReps){
	      // The count is taken before enumerating. Each local rep is advertised with the first
	      // address in CSServer.ip_addresses instead of a per-rep address.
	      int size=server.reps.size();
   	      pw.println(""+size);
  	      for (Enumeration enumeration=server.reps.keys();enumeration.hasMoreElements();){
		    Representative rep=(Representative)server.reps.get(enumeration.nextElement());
  	        pw.println(rep.name);
  	    	pw.println(CSServer.ip_addresses.elementAt(0));
  	        pw.println(""+rep.mode);
  	        pw.println(rep.descr);
  	        pw.println(rep.status);
  	        pw.println(rep.online+"");
	        pw.println(rep.voice_rtp_host);
            pw.println(rep.voice_rtp_port+"");
            pw.println(rep.video_rtp_host);
            pw.println(rep.video_rtp_port+"");
	        pw.println(rep.allow_calls+"");
	        pw.println(rep.allow_reach+"");
	        pw.println(rep.phone);
		  }
	  } else {
	  // else return only remote reps
	  int size=server.global_reps.size();
    pw.println(""+size);
    for (int i=0;i<size;i++){
      Representative rep=(Representative)server.global_reps.elementAt(i);
      pw.println(rep.name);
      pw.println(rep.server_addr);
      pw.println(""+rep.mode);
      pw.println(rep.descr);
      pw.println(rep.status);
	  pw.println(rep.online);

      pw.println(rep.voice_rtp_host);
      pw.println(rep.voice_rtp_port);
      pw.println(rep.video_rtp_host);
      pw.println(rep.video_rtp_port);
	  pw.println(rep.allow_calls+"");
	  pw.println(rep.allow_reach+"");
      pw.println(rep.phone);
	}
	  }
  }

  void getGlobalServers(PrintWriter pw,BufferedReader reader) throws Exception{
	  // security
	  if (!server.globalSrvMode && !name.startsWith("server:")){
		  // if global is not used, than deny global servers request (usr:,srv:)
		  pw.println("0");
		  return;
	  }

	  // Each server takes 6 lines plus 3 per virtual server (name, guest, users), so a reader must
	  // use the virtual count line to find where the next server begins.
	  int size=server.global_servers.size();

	  pw.println(""+size);
	  for (int i=0;i<size;i++){
      GlobalServer srv=(GlobalServer)server.global_servers.elementAt(i);
      pw.println(srv.name);
      pw.println(srv.email);
      pw.println(srv.ip);
      pw.println(srv.description.replace('\n','|')); // keep the description on one line
      pw.println(srv.gateway);
      int virt_num=srv.virtualServers.size();
      pw.println(""+virt_num);
      for (int k=0;k<virt_num;k++){
          VirtualServer virt=(VirtualServer)srv.virtualServers.elementAt(k);
          pw.println(virt.name);
          pw.println(virt.guest);
          pw.println(virt.users);
	  }
    }
  }
  void uploadGlobalReps(PrintWriter pw,BufferedReader reader) throws Exception{
    // The first line after the name is read and discarded.
    reader.readLine();
    String numStr=reader.readLine();
    // A non-numeric count or port throws NumberFormatException and ends the request. Reps already
    // passed to refreshGlobalRep before that stay refreshed.
    int num=Integer.parseInt(numStr);
    for (int i=0;i<num;i++){
      String rep_name=reader.readLine();
      Representative rep=new Representative(rep_name);
      rep.server_addr=reader.readLine();
      rep.mode=Integer.parseInt(reader.readLine());
      rep.descr=reader.readLine();
      rep.status=reader.readLine();
      // Only the exact text "true" gives true; any other value, including "TRUE", gives false.
      rep.online=reader.readLine().equals("true");

      rep.voice_rtp_host=reader.readLine();
      rep.voice_rtp_port=Integer.parseInt(reader.readLine());
      rep.video_rtp_host=reader.readLine();
      rep.video_rtp_port=Integer.parseInt(reader.readLine());
	  rep.allow_calls=reader.readLine().equals("true");
	  rep.allow_reach=reader.readLine().equals("true");
	  rep.phone=reader.readLine();

      server.refreshGlobalRep(rep);
    }
  }
  void uploadGlobalServer(PrintWriter pw,BufferedReader reader) throws Exception{
      GlobalServer srv=new GlobalServer();
      // Reads the remaining lines in the order getGlobalServers writes them, except that the name
      // comes from the request's name line. A '|' in the description is stored as is and is not
      // turned back into a newline.
      srv.name=name; // name is in attribute
      srv.email=reader.readLine();
      srv.ip=reader.readLine();
      srv.description=reader.readLine();
      srv.gateway=reader.readLine();
      int virt_num=Integer.parseInt(reader.readLine());
      for (int k=0;k<virt_num;k++){
          String virt_name=reader.readLine();
          boolean virt_guest=reader.readLine().equals("true");
          VirtualServer virt=new VirtualServer(virt_name,virt_guest);
	  virt.users=Integer.parseInt(reader.readLine());
          // Each virtual server keeps a back-reference to the GlobalServer it was read under.
          virt.parent=srv;
          srv.virtualServers.addElement(virt);
      }
      server.refreshGlobalServer(srv);
  }

  /**
   * Writes the count of running servers, then 5 lines per running server, then server.no_srv. The
   * count must equal the number of entries emitted, because stopped servers are skipped in the
   * loop.
   */
  void getSrvs(PrintWriter pw){
    int num=server.countRunningServers();
    pw.println(""+num);
    for (Enumeration e=server.srv.keys();e.hasMoreElements();){
      Server srv=(Server)server.srv.get(e.nextElement());
      if (!srv.running){
        continue;
      }
      pw.println(srv.name);
      // The second line of each entry is always the constant false, and the running line that
      // follows is always true, because stopped servers never reach it.
      pw.println(false+"");
      pw.println(srv.invisible);
      pw.println(srv.running);
      pw.println(srv.guest);
    }
    pw.println(server.no_srv);
  }
  /**
   * Poll protocol shared with the other GET handlers: the client sends the last change counter it
   * saw, and the server replies with its current counter and then either the full list or "0".
   * Example: client sends 4 while customers_last is 5, so the reply is "5", the size and each
   * record. Client sends 5, so the reply is "5" then "0".
   */
  void getCustomers(BufferedReader reader,PrintWriter pw) throws Exception{
    int last=Integer.parseInt(reader.readLine());
    pw.println(server.customers_last+"");
	// Flushing here delivers the counter before the possibly long list is built and written.
	pw.flush();
    // An empty list also writes "0" as its size, so only the counter tells the client whether
    // anything changed.
    if (server.customers_last!=last){
      pw.println(server.reg_customers.size()+"");
      for (Enumeration enumeration=server.reg_customers.keys();enumeration.hasMoreElements();){
        String cust_login=(String)enumeration.nextElement();
        CRM.Customer cust=(CRM.Customer)server.reg_customers.get(cust_login);
        cust.write(pw);
      }
    }
    else{
      pw.println("0");
    }
  }
  /**
   * Same counter-then-list poll as getCustomers, over groups_last and reg_groups in vector order.
   */
  void getGroups(BufferedReader reader,PrintWriter pw) throws Exception{
    int last=Integer.parseInt(reader.readLine());
    pw.println(server.groups_last+"");
	pw.flush();
    if (server.groups_last!=last){
      int num_groups=server.reg_groups.size();
      pw.println(num_groups+"");
      for (int i=0;i<num_groups;i++){
        Group group=(Group)server.reg_groups.elementAt(i);
        group.write(pw);
      }
    }
    else{
      pw.println("0");
    }
  }
  /**
   * Same counter-then-list poll, over meetings_last and reg_meetings.
   */
  void getMeetings(BufferedReader reader,PrintWriter pw) throws Exception{
    int last=Integer.parseInt(reader.readLine());
    pw.println(server.meetings_last+"");
	pw.flush();
    if (server.meetings_last!=last){
      int num=server.reg_meetings.size();
      pw.println(num+"");
      for (int i=0;i<num;i++){
        Meeting mt=(Meeting)server.reg_meetings.elementAt(i);
        mt.write(pw);
      }
    }
    else{
      pw.println("0");
    }
  }
  /**
   * Same counter-then-list poll, over orders_last and reg_orders.
   */
  void getOrders(BufferedReader reader,PrintWriter pw) throws Exception{
    int last=Integer.parseInt(reader.readLine());
    pw.println(server.orders_last+"");
	pw.flush();
    if (server.orders_last!=last){
      int num=server.reg_orders.size();
      pw.println(num+"");
      for (int i=0;i<num;i++){
        Order odr=(Order)server.reg_orders.elementAt(i);
        odr.write(pw);
      }
    }
    else{
      pw.println("0");
    }
  }
  /**
   * Same counter-then-list poll, over chats_last and reg_chats.
   */
  void getChatSessions(BufferedReader reader,PrintWriter pw) throws Exception{
    int last=Integer.parseInt(reader.readLine());
    pw.println(server.chats_last+"");
	pw.flush();
    if (server.chats_last!=last){
      int num=server.reg_chats.size();
      pw.println(num+"");
      for (int i=0;i<num;i++){
        ChatSession sess=(ChatSession)server.reg_chats.elementAt(i);
        sess.write(pw);
      }
    }
    else{
      pw.println("0");
    }
  }
  /**
   * Reads a full customer record and rejects a login that is already registered with an "Error:"
   * line. On success it stores and saves the record, replies OK and bumps customers_last.
   */
  void registerCust(BufferedReader reader,PrintWriter pw) throws Exception{
    CRM.Customer cust=CRM.Customer.createNewCustomer();
    cust.read(reader);
    CSServer.err("registerring customer: "+cust.login);
    if (server.reg_customers.containsKey(cust.login)){
      CSServer.err("already exists!");
      pw.println("Error:This customer is already registered."); return;
    }
    server.reg_customers.put(cust.login,cust);
    server.saveCRMCustomers(); // data is saved locally
    pw.println("OK");
    // Bumping the counter is what makes polling clients that hold the old value download the list
    // again on their next GET CUSTOMERS.
    server.customers_last++;
  }
  /**
   * Duplicates are detected by group name through containsGroup; the new group is appended at the
   * end of reg_groups.
   */
  void registerGroup(BufferedReader reader,PrintWriter pw) throws Exception{
    Group group=Group.createNewGroup();
    group.read(reader);
    if (server.containsGroup(group.name)){
	  CSServer.err("already exists!");
      pw.println("Error:This Group is already registered."); return;
    }
    CSServer.err("registerring group: "+group.name);
    server.reg_groups.addElement(group);
    server.saveCRMGroups(); // data is saved locally
	pw.println("OK");
    server.groups_last++;
  }

  /**
   * Duplicates are detected by meeting id.
   */
  void registerMeeting(BufferedReader reader,PrintWriter pw) throws Exception{
	  Meeting mt=Meeting.createNewMeeting();
    mt.read(reader);
    if (server.containsMeeting(mt.id)){
      CSServer.err("already exists!");
      pw.println("Error:This Contact is already registered."); return;
    }
    CSServer.err("registerring meeting: "+mt.id);
    server.reg_meetings.addElement(mt);
    server.saveCRMMeetings(); // data is saved locally
    pw.println("OK");
    server.meetings_last++;
  }

  /**
   * Duplicates are detected by session id. Unlike the other register handlers, a successful
   * registration is not logged.
   */
  void registerChatSession(BufferedReader reader,PrintWriter pw) throws Exception{
	ChatSession sess=ChatSession.createChatSession();
    sess.read(reader);
    if (server.containsSession(sess.id)){
      CSServer.err("already exists!");
      pw.println("Error:This Chat Id is already registered."); return;
    }
    server.reg_chats.addElement(sess);
    server.saveCRMChatSessions(); // data is saved locally
    pw.println("OK");
    server.chats_last++;
  }

  /**
   * Duplicates are detected by order id.
   */
  void registerOrder(BufferedReader reader,PrintWriter pw) throws Exception{
	Order odr=Order.createNewOrder();
    odr.read(reader);
    if (server.containsOrder(odr.id)){
      CSServer.err("already exists!");
      pw.println("Error:This Order is already registered."); return;
    }
    CSServer.err("registering order: "+odr.id);
    server.reg_orders.addElement(odr);
    server.saveCRMOrders(); // data is saved locally
	pw.println("OK");
    server.orders_last++;
  }

  /**
   * The client sends the current login before the record, so an update can rename a customer. The
   * old key is removed and the record is stored under its new login.
   */
  void updateCust(BufferedReader reader,PrintWriter pw) throws Exception{
    CRM.Customer cust=CRM.Customer.createNewCustomer();
    String originalLogin=reader.readLine();
    cust.read(reader);
    if (!server.reg_customers.containsKey(originalLogin)){
	  CSServer.err("not exists!");
      pw.println("Error:The customer is not registered in database."); return;
    }
    server.reg_customers.remove(originalLogin);
    // If the new login equals that of a different existing customer, put replaces that entry.
    server.reg_customers.put(cust.login,cust);
    server.saveCRMCustomers(); // data is saved locally
	pw.println("OK");
    server.customers_last++;
  }

  /**
   * The group is looked up by its original name, then removed and re-appended.
   */
  void updateGroup(BufferedReader reader,PrintWriter pw) throws Exception{
    Group group=Group.createNewGroup();
    String originalName=reader.readLine();
    group.read(reader);
    if (!server.containsGroup(originalName)){
	  CSServer.err("not exists!");
      pw.println("Error:The Group is not registered in database.");
	  return;
    }
    // Because of the remove and re-append, an updated group moves to the end of reg_groups.
    server.removeGroup(originalName);
    server.reg_groups.addElement(group);
	server.saveCRMGroups(); // data is saved locally
	pw.println("OK");
    server.groups_last++;
  }

  /**
   * Same remove-and-append as updateGroup, keyed by the original session id.
   */
  void updateChatSession(BufferedReader reader,PrintWriter pw) throws Exception{
    ChatSession sess=ChatSession.createChatSession();
    String originalId=reader.readLine();
    sess.read(reader);
    if (!server.containsSession(originalId)){
      CSServer.err("not exists!");
      pw.println("Error:The Chat Session is not registered in database.");
      return;
    }
    server.removeSession(originalId);
    server.reg_chats.addElement(sess);
    server.saveCRMChatSessions(); // data is saved locally
    pw.println("OK");
    server.chats_last++;
  }

  /**
   * Reads the IP the client reports (logged only) and a password, then writes two lines. Blocked
   * callers get "blocked" and an empty line. Otherwise the first line is "login as registered",
   * "incorrect login", "incorrect password" or, on success, the name itself; the second line is
   * server.gateway.
   */
  void loginRegCust(BufferedReader reader,PrintWriter pw) throws Exception{
	// get real IP
	String ip=socket.getInetAddress().getHostAddress();
	CSServer.say("login reg customer IP: "+ip);
	CSServer.addToLog("login reg customer IP: "+ip);
	// IP reported by the client
	String hisIP=reader.readLine();
	CSServer.say("hisIP: "+hisIP);
	CSServer.addToLog("hisIP: "+hisIP);

	String psw=reader.readLine();
	// Blocking is checked against the socket's real address, not the address the client reported.
	if (isIPBlocked(ip) || isLoginBlocked(name)){
      pw.println("blocked");
	  pw.println("");
	  CSServer.addToLog("customer is blocked: "+name+"/"+ip);
	  CSServer.say("customer is blocked: "+name+"/"+ip);
	  return;
	}

	CRM.Customer cust=null;
	// The in-use check comes first. A registered customer whose name is currently online as a chat
	// customer, or is a rep name, gets "login as registered" even with the correct password.
	if (server.reps.containsKey(name) ||
	   (server.cust.containsKey(name) && ((Customer)server.cust.get(name)).online)) {
      pw.println("login as registered");
	} else if ((cust=(CRM.Customer)server.reg_customers.get(name))==null) {
	  // cust is assigned inside the previous condition, so it is set only when that branch was
	  // evaluated.
	  pw.println("incorrect login");
	} else if (!cust.password.equals(psw)){
	  pw.println("incorrect password");
	}
	else{
      pw.println(name);
      CSServer.err("registered customer logged in: "+name);
	}
    // The gateway line follows all four outcomes, but not the blocked reply.
    pw.println(server.gateway);
  }

  void loginCust(BufferedReader reader,PrintWriter pw) throws Exception{
	// get real IP
	String ip=socket.getInetAddress().getHostAddress();
	// The reported IP is read in its own try block, so a failure there is only logged and the
	// login continues.
	try{
	// IP reported by the client
	String hisIP=reader.readLine();
	CSServer.err("hisIP: "+hisIP);
	}catch(Exception exc){
    CSServer.say("Can't detect hisIP: "+exc);
	}
	// Each login rejection writes two lines, so the client always reads the same number of lines
	// as on success.
	if (isIPBlocked(ip) || isLoginBlocked(name)){
      pw.println("blocked");
	  pw.println("");
	  CSServer.addToLog("customer is blocked: "+name+"/"+ip);
	  CSServer.say("customer is blocked: "+name+"/"+ip);
	  return;
	}

	// Names of registered customers and reps cannot be used for an anonymous login.
	if (server.reg_customers.containsKey(name) || server.reps.containsKey(name)) {
      pw.println("login as registered"); pw.println(""); return;
    }
	if (server.cust.containsKey(name) && ((Customer)server.cust.get(name)).online) {
      // send new login
      char ch=name.charAt(name.length()-1);
	  // Only one rename is tried. Example: "anna" becomes "anna1", "anna1" becomes "anna2", and
	  // "anna9" becomes "anna10" because 9+1 is written as two digits.
	  if (Character.isDigit(ch)){
        int num=Integer.parseInt(""+ch);
        num++;
        name=name.substring(0,name.length()-1)+num;
	  }
	  else{
        name=name+"1";
	  }
	}
    // Replies with the possibly changed name and the gateway. The client must use the returned
    // name from then on.
    pw.println(name);
    pw.println(server.gateway);
    CSServer.err("logged customer: "+name);
  }

  /**
   * Reads ten lines: password, server name, audio host and port, video host and port, mode,
   * allow_calls, allow_reach and phone. It replies "limit", "used", "allowed" followed by "false",
   * or "not allowed". An unknown server gets no reply at all.
   */
  void checkRepLogin(BufferedReader reader,PrintWriter pw) throws Exception{
    String psw=reader.readLine();
    String serverName=reader.readLine();

    String audio_addr=reader.readLine();
    int audio_port=Integer.parseInt(reader.readLine());
    String video_addr=reader.readLine();
    int video_port=Integer.parseInt(reader.readLine());
    int mode=Integer.parseInt(reader.readLine());
	boolean allow_calls=reader.readLine().equals("true");
	boolean allow_reach=reader.readLine().equals("true");
	String phone=reader.readLine();

    CSServer.err("logging in:"+name+" -> "+serverName+"; mode:"+mode);
    CSServer.err("RTP: audio - "+audio_addr+":"+audio_port+",  "+video_addr+":"+video_port);

    // check for maximum reps logged in
    int cur_logged=server.getOnlineRepsSize();
    // Strictly greater than. Example: with maxReps 5 and 5 reps online, the login proceeds; with 6
    // online, the reply is "limit".
    if (cur_logged>CSServer.maxReps) {
		pw.println("limit"); return;
    }
    // If the server is not known, the servers file is read again once before giving up, so servers
    // added on disk are picked up without a restart.
    Server srv=(Server)server.srv.get(serverName);
    if (srv==null){
	// update servers file
		CSServer.err("> reading servers for: "+serverName);
		server.readServers();
		srv=(Server)server.srv.get(serverName);
	}
    if (srv==null){
		CSServer.err("> No such server: "+serverName);
		return;
	}

	// reread reps to pick up password changes
    if (!server.reps.containsKey(name)){
		// The reps file is reread when the name is unknown, or when the password or server list do
		// not match. This way changes made on disk while the rep was offline take effect at the
		// next login.
		server.readReps();
	} else {
		Representative rep=(Representative)server.reps.get(name);
		// if psw is changed when rep is logged off
		if (!psw.equals(rep.passw) || rep.servers.indexOf(serverName)==-1){
			CSServer.err("> read reps again for: "+serverName);
			server.readReps();
		}
	}

    if (server.reps.containsKey(name)){
		CSServer.addToLog("server.reps.containsKey - "+name);
		Representative rep=(Representative)server.reps.get(name);
		// All four conditions are needed: not already online, matching password, the server
		// present in the rep's servers string, and the server not a guest server. On success the
		// client's current media endpoints and call settings replace the stored ones.
		if (!rep.online && psw.equals(rep.passw) && rep.servers.indexOf(serverName)!=-1 && !srv.guest){
	    sendAllow(pw,true);
		    pw.println(false); // no change password
		    rep.online=true;
		    rep.currentServer=serverName;
		    rep.voice_rtp_host=audio_addr;
		    rep.voice_rtp_port=audio_port;
		    rep.video_rtp_host=video_addr;
		    rep.video_rtp_port=video_port;
            rep.mode=mode;
			rep.allow_calls=allow_calls;
			rep.allow_reach=allow_reach;
			rep.phone=phone;

            // The repaint is outside the try block below. Only the users list refresh is guarded,
            // so a failure there is logged and the login still counts as completed.
            server.manager.serversJL.repaint();
            server.updateServersList();
      		    rep.updateDate();
	          CSServer.err("rep logged in: "+name+" to "+serverName+" - "+rep.video_rtp_host+":"+rep.video_rtp_port+": #"+rep.phone+", "+rep.allow_calls);
            try{
                server.manager.gb.usersJL.updateUI();
            }catch(Throwable th){
              CSServer.err("refresh: "+th);
            }
			// In global mode with remote rep lists, the new state is pushed out so other servers
			// see the rep online.
			if (server.globalRepMode && !server.isLocalReps){
			    server.repsSupervisor.uploadReps(); // send updates
		    }
		}
		else if (srv.guest){
			// A known rep name on a guest server is reported as already used.
			pw.println("used");
		}
		else{
			sendAllow(pw,false);
		}
	}
    else if (srv!=null && srv.guest && name!=null && !name.equals("null")){ // guest user enter without login/password
      Representative rep=new Representative(name);
      rep.passw="$guest";
      rep.servers=serverName;
	    rep.currentServer=serverName;
	    rep.online=true;
	    rep.voice_rtp_host=audio_addr;
	    rep.voice_rtp_port=audio_port;
	    rep.video_rtp_host=video_addr;
	    rep.video_rtp_port=video_port;
      rep.mode=mode;
      server.reps.put(name,rep);
      CSServer.say("guest rep logged: "+name+" - "+rep.video_rtp_host+":"+rep.video_rtp_port);
      CSServer.addToLog("guest rep logged in: "+name+" to "+serverName);
      sendAllow(pw,true);
      pw.println(false); // no change password
      server.manager.serversJL.repaint();
      server.updateServersList();
			if (server.globalRepMode && !server.isLocalReps){
			    server.repsSupervisor.uploadReps(); // send updates
		}
    }
    else{
      // An unknown name on a non-guest server, or a missing name, is refused.
      sendAllow(pw,false);
    }
  }
  /**
   * Writes exactly one line, so callers can add their own lines after it.
   */
  public void sendAllow(PrintWriter pw,boolean allowed){
	if (allowed){
      pw.println("allowed");
	} else {
      pw.println("not allowed");
	}
  }

  /**
   * Reads fifteen lines in a fixed order, even when the rep is unknown, so the stream stays
   * aligned. It writes no reply.
   */
  void changeStatus(PrintWriter pw,BufferedReader reader) throws Exception{
	String busyText=reader.readLine(); // Status
    String waitText=reader.readLine();
    boolean emailAllowed=reader.readLine().equals("true");
    String email=reader.readLine();
    String virt_srv=reader.readLine(); // set current server
    boolean protectSession=reader.readLine().equals("true");
    String sessionPassword=reader.readLine();

    String voice_addr=reader.readLine();
    int voice_port=Integer.parseInt(reader.readLine());
    String video_addr=reader.readLine();
    int video_port=Integer.parseInt(reader.readLine());
    int mode=Integer.parseInt(reader.readLine());
    boolean allow_calls=reader.readLine().equals("true");
    boolean allow_reach=reader.readLine().equals("true");
    String phone=reader.readLine();

	if (server.reps.containsKey(name)){ // change status of representative
      Representative rep=(Representative)server.reps.get(name);
      rep.status=busyText; // status change
      rep.waitText=waitText;
      // This comparison has to run before the assignments below overwrite email_allowed and
      // email_address. Only a real change for a non-guest rep is written to the profile.
      if ((rep.email_allowed!=emailAllowed || !rep.email_address.equals(email))
		  && !CSServer.isGuestRep(rep)){
		server.saveProfile(name,rep.descr,emailAllowed+"",email); // change profile
      }
      rep.email_allowed=emailAllowed;
      rep.email_address=email;
      rep.currentServer=virt_srv;
      rep.protectSession=protectSession;
      rep.sessionPassword=sessionPassword;

      rep.voice_rtp_host=voice_addr;
      rep.voice_rtp_port=voice_port;
      rep.video_rtp_host=video_addr;
      rep.video_rtp_port=video_port;
      rep.mode=mode;
      rep.allow_calls=allow_calls;
      rep.allow_reach=allow_reach;
      rep.phone=phone;
    }else{ // unknown rep is added as a guest
	  // For an unknown name, only the servers and current server are set; the status, media and
	  // email values read above are discarded.
	  CSServer.err("Warning: rep "+name+" does not exist !");
      Representative rep=new Representative(name);
      rep.passw="$guest";
      rep.servers=virt_srv;
	    rep.currentServer=virt_srv;
      server.reps.put(name,rep);
    }
    // Both branches end by marking the sender active and refreshing the servers list.
    server.updateSenderOnline(name);
    server.updateServersList();
  }
  /**
   * Updates the in-memory description of a rep or customer with that name. The first line is then
   * written to profiles/<name> even if the name matches neither. fileInBase throws IOException for
   * a name such as "../x" that resolves outside the profiles directory.
   */
  void changeProfile(PrintWriter pw,BufferedReader reader) throws Exception{
    String new_descr=reader.readLine(); // description
    if (server.reps.containsKey(name)){
      Representative rep=(Representative)server.reps.get(name);
      rep.descr=new_descr;
    }
    else if (server.cust.containsKey(name)){
      Customer cust=(Customer)server.cust.get(name);
      cust.descr=new_descr;
    }
    // write to profile file
    FileOutputStream fos=new FileOutputStream(fileInBase(CSServer.getBaseDir()+"profiles"+File.separator,name));
    PrintWriter pwrt=new PrintWriter(new OutputStreamWriter(fos,CSServer.encoding));
    pwrt.println(new_descr);
    pwrt.close();
  }
  void getSnapshot(OutputStream out,BufferedReader reader) throws Exception{
    String rep_name=reader.readLine();
    if (server.reps.containsKey(rep_name)){
      Representative rep=(Representative)server.reps.get(rep_name);
      int len=rep.snapshotData.length;
	  byte[] last_data=new byte[len];
      // Sends the rep's stored snapshot bytes as is, with no length prefix, so the client reads
      // until the socket closes.
      System.arraycopy(rep.snapshotData,0,last_data,0,len);
      out.write(last_data);
      out.flush();
    }
    else{
      // An unknown rep yields the text "0" instead of image bytes.
      PrintStream ps=new PrintStream(out);
      ps.println("0");
      ps.flush();
    }
  }

  /**
   * Only a known rep's upload is read. Lines are collected until an empty line or end of stream,
   * then decoded as MIME Base64, which ignores the CRLF separators added between lines.
   */
  void uploadSnapshot(BufferedReader reader) throws Exception{
    if (server.reps.containsKey(name)){
      Representative rep=(Representative)server.reps.get(name);
      String line=null;
      String picS="";
      while ((line=reader.readLine())!=null){
        if (line.length()<=0){
          break;
        }
        picS+=line+"\r\n";
      }
      // Malformed Base64 throws IllegalArgumentException, which leaves the previous snapshot in
      // place.
      rep.snapshotData=Base64.getMimeDecoder().decode(picS);
    }
  }
  /**
   * Returns the index of the first element equal to target, or -1. Every element must be a String,
   * or the cast throws.
   */
  int findNum(String target,Vector list){
    int size=list.size();
    for (int i=0;i<size;i++){
      String s=(String)list.elementAt(i);
      if (s.equals(target)){
        return i;
      }
    }
    return -1;
  }
  /**
   * Same search as findNum, but matches on each Chatter's name.
   */
  int findChatter(String target,Vector list){
    int size=list.size();
    for (int i=0;i<size;i++){
      Chatter ch=(Chatter)list.elementAt(i);
      if (ch.name.equals(target)){
        return i;
      }
    }
    return -1;
  }
  /**
   * Creates or revives the customer entry for this name and records which server the customer is
   * on. It replies "ok." and flushes at once.
   */
  void enterCustomer(BufferedReader reader,PrintWriter pw) throws Exception{
	String ip=socket.getInetAddress().getHostAddress();
    String srv=reader.readLine();
    CSServer.err("enter customer: "+name+"/"+ip+" to "+srv);
    Customer cust=null;
    // Only a new entry records the peer's IP. An existing entry keeps the IP from when it was
    // created, and blockIP later uses that IP.
    if (!server.cust.containsKey(name)){
      cust=new Customer(name,srv,ip);
      cust.currentServer=srv;
      cust.online=true;
      server.cust.put(name,cust);
    }
    else{
      cust=(Customer)server.cust.get(name);
          cust.currentServer=srv;
      cust.online=true;
    }
    pw.println("ok."); pw.flush();
    server.updateSenderOnline(name);
  }

  private void transferMessage(String rcpt_addr,String rcpt_name,Message msg){ // with virtual name, format ip##recipient
	  try{
	  CSServer.say(" * to another server: "+rcpt_addr);
      // Builds an ADD MESSAGE request for the other server. The sender gets a "##" prefix so the
      // receiving addMessage strips it and treats the message as relayed. The recipient keeps its
      // "address##name" form so the receiver can decide whether it is local.
      String[] output=new String[]{
        "ADD MESSAGE",
        "##"+msg.sender,
        rcpt_addr+"##"+rcpt_name, msg.pos, msg.text, msg.session_id
      };
	  // tranfer to another server
      Socket socket=new Socket(rcpt_addr,server.default_port);
      new BufferedReader(
          new InputStreamReader(socket.getInputStream(),CSServer.encoding));
      PrintWriter pw=new PrintWriter(
          new OutputStreamWriter(socket.getOutputStream(),CSServer.encoding));
      // Only writes the request and closes; no reply is read. Connection or write failures are
      // logged, and the sender is not told.
      for (int i=0;i<output.length;i++){
        pw.println(output[i]);
      }
      pw.flush();
      pw.close();
	  }catch(Exception exc){
		 CSServer.say("Can't transfer messageP: "+exc);
	  }
  }

  void addMessage(BufferedReader reader,PrintWriter pw) throws Exception{
    String recep=reader.readLine();
    String pos=reader.readLine();
    String text=reader.readLine();
    String id=reader.readLine();
    CSServer.err(">"+recep+" : "+text);
    // if the same server then check local names
    // elswere transfer to another server

    String rcpt_addr=null,rcpt_name=null;
    int k=recep.indexOf("##");
    if (k!=-1){
      rcpt_addr=recep.substring(0,k);
      rcpt_name=recep.substring(k+2);
    }
    else{
      rcpt_name=recep;
    }
    String pure_name=name; // remove prefix from sender name if present
    if (name.indexOf("##")!=-1) pure_name=name.substring(name.indexOf("##")+2);

    Message msg=new Message(pure_name,pos,recep,text);
    msg.session_id=id;
    // The message is delivered locally when there is no address, the address is one of this
    // server's, or it is the literal text "null". Any other address is relayed.
    if (rcpt_addr==null || server.isLocalAddress(rcpt_addr) || rcpt_addr.equals("null")){
      // local
      Chatter chatter=null;
      msg.rcpt=rcpt_name;
      // Rep names are checked before customer names. A recipient found in neither is only logged,
      // and the sender still receives "ok.".
      if (server.reps.containsKey(rcpt_name)){ chatter=(Chatter)server.reps.get(rcpt_name); }
      else
      if (server.cust.containsKey(rcpt_name)){ chatter=(Chatter)server.cust.get(rcpt_name); }
	  if (chatter!=null){ chatter.addMessage(msg); }
	  else{ CSServer.say(rcpt_name+" does not exist!"); }
    }
    else{
      transferMessage(rcpt_addr,rcpt_name,msg);
    }
    pw.println("ok."); pw.flush();
    // Only a direct client sender, whose name had no "##" prefix, is marked active. Relayed
    // messages are not.
    if (name.equals(pure_name)) server.updateSenderOnline(name);
  }
  /**
   * Writes -1 for an unknown name. Otherwise it writes the message count and then four lines per
   * message: sender, pos, text and session id.
   */
  void getMessages(PrintWriter pw) throws Exception{
    Chatter chatter=null;
    if (server.reps.containsKey(name)){ chatter=(Chatter)server.reps.get(name); }
    else
    if (server.cust.containsKey(name)){ chatter=(Chatter)server.cust.get(name); }
    else{
      CSServer.say("getMsg: no such user: "+name);
      CSServer.addToLog("getMsg: no such user: "+name);
      pw.println(""+-1);
      pw.flush();
      return; // no such user
    }
	// The count line is written from this array's length, so it matches the number of four-line
	// entries that follow.
	Message[] msga=chatter.getMessages();
	int num=msga.length;
    pw.println(""+num); pw.flush();
    for (int i=0;i<num;i++){
      Message msg=msga[i];
      pw.println(msg.sender);
      pw.println(msg.pos);
      pw.println(msg.text);
      pw.println(msg.session_id); pw.flush();
    }
    server.updateSenderOnline(name);
  }

  /**
   * A customer not in server.cust is reported with an empty description and online "true".
   */
  void getCustomerInfo(PrintWriter pw,BufferedReader reader) throws Exception{
    String c_name=reader.readLine();
    if (server.cust.containsKey(c_name)){
      Customer cust=(Customer)server.cust.get(c_name);
      pw.println(cust.descr);
      pw.println(cust.online+"");
    }else{
		pw.println(""); // descr
		pw.println("true"); // online
	}

  }
  /**
   * Reps send no extra lines. Customers send the rep they were chatting with and a session id, and
   * that rep receives a "$LOGOUT$" message for the session. The reply is a single empty line.
   */
  void logoutChatter(BufferedReader reader,PrintWriter pw) throws Exception{
    Chatter chatter=null;
    if (server.reps.containsKey(name)){
      chatter=(Chatter)server.reps.get(name);
      CSServer.err("logout rep: "+name);
      chatter.online=false;
			// The rep is marked offline before the upload, so other servers receive the offline
			// state.
			if (server.globalRepMode && !server.isLocalReps){
			    server.repsSupervisor.uploadReps(); // update state
			}
            // Guest reps exist only in memory and are dropped completely on logout. Regular reps
            // stay in the map as offline.
            if (CSServer.isGuestRep((Representative)chatter)){
                server.reps.remove(name); // remove from structures
            }
    } else if (server.cust.containsKey(name)){
      CSServer.err("customer logged out: "+name);
      chatter=(Chatter)server.cust.get(name);
      // inform the rep the customer was chatting with
      String repName=reader.readLine();
      // An empty or missing rep name means no logout notice is sent.
      String id=reader.readLine();
      if (repName!=null && repName.length()>0){
		Message msg=new Message(name,repName,"$LOGOUT$");
        msg.session_id=id;
        if (server.reps.containsKey(repName)){
          ((Representative)server.reps.get(repName)).addMessage(msg);
        }
      }
      chatter.online=false;
    }
    // Only a known rep or customer triggers the servers list refresh.
    if (chatter!=null){
      chatter.online=false;
      server.manager.serversJL.repaint();
      server.updateServersList();
    }
    pw.println("");
  }
  /**
   * Sends a "$CLOSE$" message from this name to the named chatter. Customers are searched before
   * reps, the reverse of addMessage, and an unknown name is ignored.
   */
  void notifyUserClose(BufferedReader reader) throws Exception{
    String custName=reader.readLine();
    String id=reader.readLine();
    Chatter chatter=null;
    if (server.cust.containsKey(custName)){ chatter=(Chatter)server.cust.get(custName); }
    else if (server.reps.containsKey(custName)){ chatter=(Chatter)server.reps.get(custName); }
    if (chatter!=null){
      Message msg=new Message(name,custName,"$CLOSE$");
      msg.session_id=id;
      chatter.addMessage(msg);
    }
  }
  /**
   * Resolves rel against base and throws IOException unless the canonical result lies inside the
   * canonical base directory. An empty base means the current directory.
   */
  private File fileInBase(String base,String rel) throws IOException{
    File dir=new File(base.length()==0?".":base).getCanonicalFile();
    File file=new File(base+rel).getCanonicalFile();
    String dirPath=dir.getPath();
    // The trailing separator stops a sibling such as "/x/profiles2/a" from passing the prefix test
    // for the directory "/x/profiles".
    if (!dirPath.endsWith(File.separator)) dirPath+=File.separator;
    if (!file.getPath().startsWith(dirPath)){
      throw new IOException("Invalid file name: "+rel);
    }
    return file;
  }
  /**
   * Both conditions must hold: remote access enabled and an exact password match.
   */
  boolean isRemoteAdmin(String psw){
    return server.rc_access && server.rc_psw.equals(psw);
  }
  // name holds the file name, the next line the remote password
  void sendSystemFile(BufferedReader reader,PrintWriter pw) throws Exception{
    // The password comes from the line after the file name. A wrong password throws, so the file
    // is never opened and the socket is closed with no reply.
    if (!isRemoteAdmin(reader.readLine())) throw new IOException("Remote access denied for "+name);
    FileInputStream fis=new FileInputStream(fileInBase(CSServer.getBaseDir(),name));
    int i;
    // Each byte value is written as one char and then encoded with CSServer.encoding. The bytes
    // received match the file only where that encoding maps a char to the same single byte.
    while ((i=fis.read())>=0){ pw.write(i); }
    pw.flush();
    fis.close();
  }
  /**
   * Reads characters until the client closes its side. Each char's low 8 bits become one byte of
   * the target file under the base directory.
   */
  void saveSystemFile(BufferedReader reader) throws Exception{
    if (!isRemoteAdmin(reader.readLine())) throw new IOException("Remote access denied for "+name);
    FileOutputStream fos=new FileOutputStream(fileInBase(CSServer.getBaseDir(),name));
    int i;
    while ((i=reader.read())>=0){ fos.write(i); }
    fos.close();
  }
  /**
   * Writes the number of regular files in the profiles directory, then each file's name and first
   * line. The count is computed in a separate pass so it matches the entries the second loop
   * emits.
   */
  void sendProfiles(PrintWriter pw) throws Exception{
    File dir=new File(CSServer.getBaseDir()+"profiles");
    String files[]=dir.list();
    int count=0; // directories are skipped below, so they are not counted
    for (int i=0;i<files.length;i++){
      if (!new File(dir,files[i]).isDirectory()) count++;
    }
    pw.println(""+count); pw.flush();
    for (int i=0;i<files.length;i++){
	  File file=new File(CSServer.getBaseDir()+"profiles",files[i]);
	  if (file.isDirectory()) continue;
      String fname=files[i];
      FileInputStream fis=new FileInputStream
                (CSServer.getBaseDir()+"profiles"+File.separator+fname);
      BufferedReader br=new BufferedReader(new InputStreamReader(fis));
      String firstLine=br.readLine();
      pw.println(fname);
      pw.println(firstLine); pw.flush();
      fis.close();
    }
  }

  /**
   * Deletes every regular profile file first, then writes one file per uploaded pair of name and
   * text lines. A failure part way through leaves only the profiles written so far.
   */
  void saveProfiles(BufferedReader reader) throws Exception{
    File dir=new File(CSServer.getBaseDir()+"profiles");
    String files[]=dir.list();
    for (int i=0;i<files.length;i++){
		File file=new File(CSServer.getBaseDir()+"profiles",files[i]);
		if (file.isDirectory()) continue;
        file.delete();
	}
    String numS=reader.readLine();
    int num=Integer.parseInt(numS);
    for (int i=0;i<num;i++){
      String user =reader.readLine();
      String text =reader.readLine();
      FileOutputStream fos=new FileOutputStream
                (fileInBase(CSServer.getBaseDir()+"profiles"+File.separator,user));
      // Only the text line is written, with no line ending, in the platform default charset.
      fos.write(text.getBytes());
      fos.close();
    }
  }

  /**
   * Reinitialises the server, then refreshes the servers list so the new state is shown. The
   * client receives no reply.
   */
  private void startupSystem() throws Exception {
	server.initServer();
    server.updateServersList();
  }

  /**
   * For this command the name line carries the password, and the reply is a single allowed/not
   * allowed line.
   */
  private void checkRemotePassword(PrintWriter pw){
    sendAllow(pw,isRemoteAdmin(name)); // send at once
  }

  /**
   * Compares each line of the IP block file with the address exactly. A missing or unreadable file
   * is logged and treated as not blocked.
   */
  boolean isIPBlocked(String ip){
    boolean blocked=false;
    try{
      FileInputStream fis=new FileInputStream(CSServer.getBaseDir()+CSServer.blockIPFile);
      BufferedReader br=new BufferedReader(new InputStreamReader(fis));
      String line=null;
      while ((line=br.readLine())!=null){
        if (line.equals(ip)){
          blocked=true; break;
        }
      }
      fis.close();
    }
    catch(Exception exc){
      CSServer.err("Verifying IP err: "+exc);
    }
    return blocked;
  }
  /**
   * Same exact-line scan as isIPBlocked, over the login block file.
   */
  boolean isLoginBlocked(String login){
    boolean blocked=false;
    try{
      FileInputStream fis=new FileInputStream(CSServer.getBaseDir()+CSServer.blockLoginFile);
      BufferedReader br=new BufferedReader(new InputStreamReader(fis));
      String line=null;
      while ((line=br.readLine())!=null){
        if (line.equals(login)){
          blocked=true; break;
        }
      }
      fis.close();
    }
    catch(Exception exc){
      CSServer.err("Verifying Login err: "+exc);
    }
    return blocked;
  }
  /**
   * A known customer is blocked by IP first. If the name is not a customer, or the IP cannot be
   * blocked, the login name is blocked instead, so reps are only ever blocked by name.
   */
  void blockUser(BufferedReader reader) throws Exception{
    String login=reader.readLine(); // login
    CSServer.err("block user: "+login);
    boolean blocked=false;
    // check for existence login
    if (server.cust.containsKey(login)){
      // blockIP returns true both when the IP is newly added and when it was already in the file.
      blocked=blockIP(login);
    }
	if (!blocked){
      CSServer.err("Warn: no IP to block "+login);
      blockLogin(login);
    }
  }
  boolean blockIP(String login){
    String ip=((Customer)server.cust.get(login)).ipAddress;
    CSServer.say("block user ip: "+ip);
    CSServer.addToLog("block user ip: "+ip);
    boolean already_blocked=isIPBlocked(ip);
    if (already_blocked){ return true; }
    // These values are refused because blocking them would match every client connecting from the
    // server's own host, or an address that is not real.
    if (ip.equals("127.0.0.1") || ip.equals("localhost") || ip.equals("unknown")){
        CSServer.say("Warning: can't block this IP: "+ip);
        return false;
    }
    try{
      // append to IP block file
      File f=new File(CSServer.getBaseDir()+CSServer.blockIPFile);
      if (!f.exists()) f.createNewFile();
      RandomAccessFile rf=new RandomAccessFile(CSServer.getBaseDir()+CSServer.blockIPFile,"rw");
      // Seeking to the current length appends the new line. writeBytes keeps only the low byte of
      // each char.
      rf.seek(rf.length());
      rf.writeBytes(ip+"\r\n");
      rf.close();
      return true;
    }
    catch(Exception exc){
      CSServer.err("Blocking IP err: "+exc);
    }
    return false;
  }

  void blockLogin(String login){
    CSServer.say("block user login: "+login);
    CSServer.addToLog("block user login: "+login);
    boolean already_blocked=isLoginBlocked(login);
    if (already_blocked){ return; }
    try{
      // append to login block file
      File f=new File(CSServer.getBaseDir()+CSServer.blockLoginFile);
      // Created first so the RandomAccessFile below has a file to append to.
      if (!f.exists()) f.createNewFile();
      RandomAccessFile rf=new RandomAccessFile(CSServer.getBaseDir()+CSServer.blockLoginFile,"rw");
      rf.seek(rf.length());
      rf.writeBytes(login+"\r\n");
      rf.close();
    }
    catch(Exception exc){
      CSServer.err("Blocking IP err: "+exc);
    }
  }
  void sendSMS(BufferedReader reader,PrintWriter pw) throws Exception{
    String phoneNum=reader.readLine();
    String custName=reader.readLine();
    // The reply is always "unknown" whatever sendSMS does. It reaches the client only after
    // sendSMS returns, because the flush happens in processSocket.
    pw.println("unknown");
    CSServer.err("SMS request for customer "+custName);
    server.sendSMS(phoneNum,custName);
  }

  /**
   * Selects reps with the same substring test on the servers string as getReps, and replies only
   * with their count. Each selected rep receives the text as a message from the sender's name,
   * with any "##" prefix removed.
   */
  void sendGroupIM(BufferedReader reader,PrintWriter pw) throws Exception{
    String srv_name=reader.readLine();
    String text=reader.readLine();
    CSServer.err("> Group IM to: "+srv_name);
    Vector reps=new Vector();
    if (server.srv.containsKey(srv_name)){ // local
      for (Enumeration e=server.reps.keys();e.hasMoreElements();){
        Representative rep=(Representative)server.reps.get(e.nextElement());
        if (rep.servers.indexOf(srv_name)!=-1){
          reps.addElement(rep);
        }
      }
    }
	int size=reps.size();
    pw.println(""+size);
    for (int i=0;i<size;i++){
      Representative rep=(Representative)reps.elementAt(i);
      String pure_name=name; // remove prefix from sender name if present
      if (name.indexOf("##")!=-1) pure_name=name.substring(name.indexOf("##")+2);
      Message msg=new Message(pure_name,rep.name,text);
      rep.addMessage(msg);
    }
  }

	/**
	 * Reads one chat message and applies it to the room with its chat id. Only the get-text and
	 * get-users types write a reply; the other types change the room silently, and a type matching
	 * no branch does nothing.
	 */
	public void processChatMessage(BufferedReader reader,PrintWriter pw)throws Exception{
		ChatMessage msg=ChatMessage.readMessage(reader);

		// only a chat room creation may refer to an unknown chat id
		if (!server.chatrooms.containsKey(msg.chat_id) && msg.msg_type!=ChatMessage.Create_Message) {
			// Only a create message may name an unknown chat id. This guarantees room is non-null
			// in every branch below that uses it.
			CSServer.err("processChatMessage: UNNKOWN CHATROOM ID "+msg.chat_id);
			return;
		}
		ChatRoom room=(ChatRoom)server.chatrooms.get(msg.chat_id);
		if (msg.msg_type==ChatMessage.Enter_Message){ // user entered
			room.enterUser(msg.sender);
		} else if (msg.msg_type==ChatMessage.Close_Message){ // user exits
			room.exitUser(msg.sender);
		} else if (msg.msg_type==ChatMessage.TextAdd_Message){ // add text
			room.addText(msg);
		}
		else if (msg.msg_type==ChatMessage.Create_Message){ // sender makes chat room
        // Create replaces any room with the same id and enters its creator as the first user.
        ChatRoom new_room=new ChatRoom(msg.chat_id,msg.sender);
        new_room.enterUser(msg.sender);
		server.chatrooms.put(msg.chat_id,new_room);
      } else if (msg.msg_type==ChatMessage.TextGet_Message){ // send text
		// Passes the message's msg_value through to the room, which writes the reply lines itself.
		room.sendMessages(pw,msg.msg_value);
	  } else if (msg.msg_type==ChatMessage.UsersGet_Message){ // send users
		room.sendUsers(pw);
	  }
	}
}
