package NorleNex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
    * A minimalistic smtp client.
    *
    */

class OMTSmtpClient {
  
  private Socket connection;
  private DataOutputStream outStream;
  private DataInputStream inStream;
  
  private String host_;
  private String from_;
  private String to_;
  private String subject_;
  private String body_;

  /**
    * Open a connection to the smtp host on port 25
    * @param host The smtp host
    * @throws Exception an exception containing a descriptive error message.
    */
  public OMTSmtpClient(String host) throws Exception {
    host_ = host;

int port = 25;

    try { 

      connection = new Socket(host, port);
      inStream = new DataInputStream(connection.getInputStream());
      outStream = new DataOutputStream(connection.getOutputStream());
      if (!checkResponse("220")) {
	connection.close();
	throw new Exception("Could not open connection on " +host+":"+port);
      }
    
    } catch (UnknownHostException e) {
      throw new Exception(e.getMessage());
    } catch (IOException e) {
      throw new Exception(e.getMessage());
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
   
  }

  /**
    * Sets the sender's address
    * @param from The sender's address
    */
  public void setFrom(String from) {
    from_ = from;
  }
  
  /**
    * Sets the recipient's address
    * @param to The recipient's address
    */
  public void setTo(String to) {
    to_ = to;
  }

  /**
    * Sets the email's subject
    * @param subject The email's subject
    */  
  public void setSubject(String subject) {
    subject_ = subject;
  }
  
  /**
    * Sets the email's body text
    * @param body The email's body text
    */  
  public void setBody(String body) {
    body_ = body;
  }
  
  /**
    * Sends the email to the recipient(s)
    * @throws Exception
    */  
  public void send() throws Exception {
    
    if (from_ == null) {
      throw new Exception("SEND: failed because from_ is null");
    }
    if (to_ == null) {
      throw new Exception("SEND: failed because to_ is null");
    }
    if (subject_ == null) {
      throw new Exception("SEND: failed because subject_ is null");
    }
    if (body_ == null) {
      throw new Exception("SEND: failed because body_ is null");
    }
    
    try {
    
      outStream.writeBytes("HELO mail.example\r\n");
      outStream.flush();
      if (!checkResponse("250")) {
	shutDown();
	throw new Exception("HELO: failed, closing connection.");
      }
      
       outStream.writeBytes("MAIL FROM: <"+from_+">"+"\r\n");
       outStream.flush();
       if (!checkResponse("250")) {
        shutDown();
 	throw new Exception("MAIL FROM: failed, closing connection.");
       }
      
      // send RCPT TO for each comma-separated recipient
      StringTokenizer st = new StringTokenizer(to_, ",");
      while(st.hasMoreTokens()) {
	String rcpt = st.nextToken();
	outStream.writeBytes("RCPT TO: <" + rcpt + ">" +"\r\n");
        outStream.flush();
        if (!checkResponse("250")) {
          shutDown();
	  throw new Exception("RCPT TO: failed, closing connection.");
	}
      }
      
      // prior to sending the message body, we send the DATA
      // command to the server.
      outStream.writeBytes("DATA"+"\r\n");
      outStream.flush();
      
      // make sure the server responds with the correct
      // intermediate reply code. 
      if (!checkResponse("354")) {
        shutDown();
	throw new Exception("DATA: failed, closing connection.");
      }

      // send the actual email
      outStream.writeBytes("To:      " + to_ + "\r\n");
      outStream.writeBytes("From:    " + from_ + "\r\n");
      outStream.writeBytes("Subject: " + subject_ + "\r\n");
      outStream.writeBytes("\r\n");
      outStream.writeBytes(body_ + "\r\n");
      outStream.writeBytes(".\r\n");
      outStream.flush();
      
      if (!checkResponse("250")) {
        shutDown();
	throw new Exception("MSG DATA: failed, closing connection.");
      }
      
      // quit
      quit();
      shutDown();
      
    } catch (Exception e) {      
      throw new Exception(e.getMessage());
    }

  }

  /**
    * Sends the smtp "QUIT" command to the server
    * @throws Exception
    */
  private void quit() throws Exception {
    
    try {
      
      outStream.writeBytes("QUIT" + "\n");
      
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
    
  }

  /**
    * Closes the connection, to the smtp host
    * @throws Exception
    */  
  private void shutDown() throws Exception {
    try {
      connection.close();
    } catch (IOException e) {
      throw new Exception(e.getMessage());
    }
  }

  /**
    * Checks the reply code from the smtp server to see
    * if it matches the expected value. 
    *
    * @param returnCode The expected return code.
    * @return boolean - true if the codes match, false otherwise.
    * @throws Exception
    */  
  private boolean checkResponse(String returnCode) throws Exception {
    
    String response = null;

    try {
      response = inStream.readLine();
      if(response.startsWith(returnCode)) {
	return true;
      } else {
	return false;
      }
    } catch (IOException e) {
      throw new Exception(e.getMessage());
    }
    
  }

}
