/*
 * Shows a dialog that edits one Server: a Settings tab for its name and invisible flag, and a
 * Users tab that adds or removes representatives from it and toggles guest access. The constructor
 * builds every control through jbInit, then centers and shows the dialog. Moving a user changes
 * that Representative's servers string at once. The name, invisible and guest values are written
 * back only by apply when OK is pressed, after which the shared server saves settings and users. A
 * rename rewrites the old name in every representative and customer and re-keys the server map.
 */
package NorleNex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * ServerEdit dialog edits the properties of a Server
 */
public class ServerEdit extends JDialog {
  /**
   * Owner window, also used to reach the shared CSServer (manager.server) whose reps, cust and srv
   * tables apply edits.
   */
  ServerManager manager;
  /**
   * The Server being edited; apply writes into this object directly.
   */
  Server server;
  JPanel mainP = new JPanel();
  JPanel usersP = new JPanel();
  /**
   * Fixed dialog size, used both by setSize and by the centering arithmetic in the constructor.
   */
  int w = 395, h = 360;

  JTabbedPane tabbedPane = new JTabbedPane ();
  JLabel ipL = new JLabel ();
  JTextField ipTF = new JTextField ();
  JTextField nameTF = new JTextField ();
  JLabel nameL = new JLabel ();
  JLabel queueL = new JLabel ();
  JRadioButton localCB = new JRadioButton ();
  JRadioButton globalCB = new JRadioButton ();
  JLabel localQueueL1 = new JLabel ();
  JLabel localQueueL2 = new JLabel ();
  JLabel globalQueueL2 = new JLabel ();
  JLabel globalQueueL1 = new JLabel ();
  JLabel globalQueueL3 = new JLabel ();
  JButton okB = new JButton ();
  JButton cancelB = new JButton ();
  /**
   * Groups the two queue radio buttons so that only one can be selected.
   */
  ButtonGroup bg = new ButtonGroup ();

  JLabel selectedL = new JLabel ();
  JList selectedJL = new JList ();
  JList allJL = new JList ();
  JScrollPane selectedArea = new JScrollPane ();
  JScrollPane allArea = new JScrollPane ();
  /**
   * The arrow icons come from static fields of CSServer.
   */
  JButton leftB = new JButton (CSServer.leftIcon);
  JButton rightB = new JButton (CSServer.rightIcon);
  JLabel availableL = new JLabel ();

  JCheckBox invisCB = new JCheckBox ();
  JCheckBox guestCB = new JCheckBox ();

//------------------------------------------------------------------------------
  public ServerEdit(ServerManager m, Server s) {
    // The manager is passed as the dialog's owner.
    super(m);
    manager=m;
    server = s;
        
    // Any exception while building the UI is only printed, and because setVisible comes last in
    // this block the dialog is then not shown.
    try {
      jbInit ();
      setSize(w,h);
      setTitle(s.name+" "+CSServer.getLocalizedString("Properties"));
      setResizable(false);
      //center on screen
      Dimension cd=Toolkit.getDefaultToolkit().getScreenSize();
      // Example: on a 1280x1024 screen, cx = (1280-395)/2 = 442 and cy = (1024-360)/2 = 332.
      int cx=(cd.width - w)/2;
      int cy=(cd.height - h)/2;
      
      setLocation(cx,cy);
      
      setVisible(true);
    }
    
    catch(Exception e){e.printStackTrace();}
  }

//------------------------------------------------------------------------------
  private void jbInit() throws Exception {
    // With a null layout, every component is placed by the explicit bounds set below, so moving a
    // control means editing its Rectangle.
    this.getContentPane().setLayout(null);
    manager.makeTextEvents(ipTF);
    manager.makeTextEvents(nameTF);

    tabbedPane.setBounds(new Rectangle(5, 5, 380, 290));
    mainP.setLayout(null);
    ipL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    ipL.setForeground(Color.black);
    ipL.setText(CSServer.getLocalizedString("Server IP"));
    ipL.setBounds(new Rectangle(9, 4, 152, 20));
    ipTF.setBounds(new Rectangle(163, 4, 200, 20));
    nameTF.setBounds(new Rectangle(164, 28, 200, 20));
    nameL.setBounds(new Rectangle(9, 28, 151, 20));
    nameL.setText(CSServer.getLocalizedString("Server Name"));
    nameL.setForeground(Color.black);
    nameL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    queueL.setForeground(Color.black);
    queueL.setText(CSServer.getLocalizedString("Customer Queue"));
    queueL.setBounds(new Rectangle(19, 62, 167, 20));
    // Local queue starts selected, and the button group keeps it selected when
    // globalCB.setSelected(false) runs later.
    localCB.setSelected(true);
    localCB.setText(CSServer.getLocalizedString("Local Queue"));
    localCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    localCB.setBounds(new Rectangle(15, 85, 340, 22));
    globalCB.setBounds(new Rectangle(15, 145, 340, 18));
    globalCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    globalCB.setText(CSServer.getLocalizedString("Global Queue"));
    localQueueL1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
    localQueueL1.setForeground(Color.black);
    localQueueL1.setText(CSServer.getLocalizedString("Each representative will have their own Customer Queue"));
    localQueueL1.setBounds(new Rectangle(25, 103, 340, 20));
    localQueueL2.setBounds(new Rectangle(25, 120, 340, 20));
    localQueueL2.setText("(" + CSServer.getLocalizedString("No overlaps")+ ")");
    localQueueL2.setForeground(Color.black);
    localQueueL2.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
    globalQueueL2.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
    globalQueueL2.setForeground(Color.black);
    globalQueueL2.setText(CSServer.getLocalizedString("The customers will talk to the first available representative"));
    globalQueueL2.setBounds(new Rectangle(25, 181, 340, 20));
    globalQueueL1.setBounds(new Rectangle(25, 164, 340, 20));
    globalQueueL1.setText(CSServer.getLocalizedString("Every representative will share the same Customer Queue"));
    globalQueueL1.setForeground(Color.black);
    globalQueueL1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
    globalQueueL3.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
    globalQueueL3.setForeground(Color.black);
    // This label has empty text but is still placed, and later disabled, along with the other
    // queue labels.
    globalQueueL3.setText("");
    globalQueueL3.setBounds(new Rectangle(25, 198, 316, 20));
    usersP.setLayout(null);
    selectedL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
    selectedL.setForeground(Color.black);
    selectedL.setText(CSServer.getLocalizedString("Selected Users")+":");
    availableL.setText(CSServer.getLocalizedString("Available Users")+":");
    selectedL.setBounds(new Rectangle(20, 15, 183, 20));
    selectedArea.setBounds(new Rectangle(20, 48, 140, 171));
    availableL.setBounds(new Rectangle(210, 15, 158, 20));
    allArea.setBounds(new Rectangle(210, 48, 140, 170));
    leftB.setBounds(new Rectangle(170, 97, 30, 20));
    // The left arrow adds the user chosen in the available list to this server, and the right
    // arrow removes the user chosen in the selected list.
    leftB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        leftB_actionPerformed(e);
      }
    });
    rightB.setBounds(new Rectangle(170, 136, 30, 20));

    rightB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        rightB_actionPerformed(e);
      }
    });
    // Both lists use UsersModel over the shared CSServer. The available list passes null as the
    // server, while the selected list passes this server, and both render with UserRenderer for
    // this server.
    allJL.setModel(new UsersModel(manager.server, null, "reps list"));
    allJL.setCellRenderer(new UserRenderer(server));
    selectedJL.setModel(new UsersModel(manager.server, server, "reps list"));
    selectedJL.setCellRenderer(new UserRenderer(server));
    selectedJL.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        selectedJL_mouseClicked(e);
      }
    });
    allJL.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        allJL_mouseClicked(e);
      }
    });
    selectedArea.getViewport().setView(selectedJL);
    selectedArea.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    selectedArea.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    selectedArea.getViewport().setBackground(Color.white);
    allArea.getViewport().setView(allJL);
    allArea.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    allArea.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    allArea.getViewport().setBackground(Color.white);
    leftB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    leftB.setMargin(new Insets(1, 1, 1, 1));
    rightB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    rightB.setMargin(new Insets(1, 1, 1, 1));
    availableL.setForeground(Color.black);
    availableL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
    invisCB.setText(CSServer.getLocalizedString("Make this virtual server invisible"));
    invisCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    invisCB.setBounds(new Rectangle(23, 233, 345, 16));
    // The initial guest state comes from the server, and the changeGuestLook call at the end of
    // jbInit hides the user lists to match it.
    guestCB.setSelected(server.guest);
    // guestCB sits on the Users tab and invisCB on the Settings tab, so their similar bounds do
    // not overlap on screen.
    guestCB.setBounds(new Rectangle(18, 230, 341, 16));
    guestCB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        guestCB_actionPerformed(e);
      }
    });

    guestCB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    guestCB.setText(CSServer.getLocalizedString("Enable guest access (for Global Reps)"));
    bg.add(localCB);
    bg.add(globalCB);
    okB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    okB.setText("OK");
    okB.setBounds(new Rectangle(200, 305, 80, 24));
    okB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okB_actionPerformed(e);
      }
    });
    cancelB.setBounds(new Rectangle(300, 305, 80, 24));
    cancelB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelB_actionPerformed(e);
      }
    });
    cancelB.setText(CSServer.getLocalizedString("Cancel"));
    cancelB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
    this.getContentPane().add(tabbedPane, null);
    mainP.add(ipL, null);
    mainP.add(ipTF, null);
    mainP.add(nameL, null);
    mainP.add(nameTF, null);
    mainP.add(queueL, null);
    mainP.add(localCB, null);
    mainP.add(globalCB, null);
    mainP.add(localQueueL2, null);
    mainP.add(localQueueL1, null);
    mainP.add(globalQueueL1, null);
    mainP.add(globalQueueL3, null);
    mainP.add(globalQueueL2, null);
    mainP.add(invisCB, null);
    nameTF.setText(server.name);
    // The IP is shown for reference only and cannot be edited.
    ipTF.setText(String.join(", ", CSServer.ip_addresses));
    ipTF.setEditable(false);

    globalCB.setSelected(false);
    invisCB.setSelected(server.invisible);

    tabbedPane.add(mainP, CSServer.getLocalizedString("Settings"));
    tabbedPane.add(usersP, CSServer.getLocalizedString("Users"));
    usersP.add(selectedArea, null);
    usersP.add(selectedL, null);
    usersP.add(rightB, null);
    usersP.add(allArea, null);
    usersP.add(availableL, null);
    usersP.add(leftB, null);
    usersP.add(guestCB, null);
    this.getContentPane().add(cancelB, null);
    this.getContentPane().add(okB, null);

    // All queue controls are disabled, so the queue choice is shown but cannot be changed, and
    // apply never reads it.
    globalCB.setEnabled(false);
    localCB.setEnabled(false);
    queueL.setEnabled(false);
    localQueueL1.setEnabled(false);
    localQueueL2.setEnabled(false);
    globalQueueL2.setEnabled(false);
    globalQueueL1.setEnabled(false);
    globalQueueL3.setEnabled(false);    

    changeGuestLook();
  }

//------------------------------------------------------------------------------
  void okB_actionPerformed(ActionEvent e) {
    // apply must run before the saves so that the saved settings and users include the new flags
    // and any rename.
    apply();
    manager.server.saveSettings();
    manager.server.saveUsers();
    this.setVisible(false);
  }

//------------------------------------------------------------------------------
  void apply() {
    // Both flags are copied every time OK is pressed, even when the name is unchanged.
    server.invisible = invisCB.isSelected();
    server.guest = guestCB.isSelected();

    // The name is trimmed, so a blank or all-space entry keeps the old name.
    String new_name = nameTF.getText().trim();
    
    if(new_name.length() > 0 && !server.name.equals(new_name)) { //rename the server everywhere
      // Each representative's currentServer is replaced only on an exact match. Its servers string
      // is searched as plain text, and only the first occurrence of the old name is replaced.
      Enumeration enumeration = manager.server.reps.keys();
      while(enumeration.hasMoreElements()) {
        Representative rep = (Representative)manager.server.reps.get(enumeration.nextElement());
        if(rep.currentServer.equals(server.name)) //change server for rep
          rep.currentServer = new_name;
        // Example: with servers "AlphaBeta" and a rename from "Beta" to "Gamma", ind = 5, which
        // gives "Alpha" + "Gamma" + "" = "AlphaGamma".
        int ind = rep.servers.indexOf(server.name); //change possible server for rep
        if(ind != -1) 
          rep.servers = rep.servers.substring(0, ind)+new_name+rep.servers.substring(ind+server.name.length());
      }
      // Customers get the same two replacements as representatives.
      enumeration = manager.server.cust.keys();
      while(enumeration.hasMoreElements()) {
        Customer cust = (Customer)manager.server.cust.get(enumeration.nextElement());
        if(cust.currentServer.equals(server.name)) //change server for customer
          cust.currentServer = new_name;
        int ind = cust.servers.indexOf(server.name); //change possible server for customer
        if(ind != -1) 
          cust.servers = cust.servers.substring(0, ind)+new_name+cust.servers.substring(ind+server.name.length());
      }
      // The map is keyed by name, so the old key must be removed before server.name changes and
      // the new key added afterwards.
      manager.server.srv.remove(server.name);
      server.name = new_name;
      manager.server.srv.put(new_name, server);
    }
  }

//------------------------------------------------------------------------------
  void cancelB_actionPerformed(ActionEvent e) {
    // Cancel only hides the dialog. User additions and removals made on the Users tab have already
    // changed the representatives' servers strings and stay in effect.
    this.setVisible(false);
  }

//------------------------------------------------------------------------------
  void leftB_actionPerformed(ActionEvent e) {
    addUser();
  }

//------------------------------------------------------------------------------
  void rightB_actionPerformed(ActionEvent e) {
    removeUser();
  }

//------------------------------------------------------------------------------
  void addUser() {
    // Nothing happens when no user is selected.
    if(allJL.isSelectionEmpty()) return;
    Representative rep = (Representative)allJL.getSelectedValue();
    // The server name is appended only if it is not already found in the string, so a repeated add
    // does not duplicate it.
    int ind = rep.servers.indexOf(server.name);
    if(ind == -1)
      rep.servers +=server.name;
    // Refreshes the selected list's display after the representative changed.
    selectedJL.updateUI();
  }
  
//------------------------------------------------------------------------------
  void removeUser() {
    if(selectedJL.isSelectionEmpty()) return;
    Representative rep = (Representative)selectedJL.getSelectedValue();
    // Cuts the first occurrence of the server name out of the servers string. For example,
    // removing "Alpha" from "AlphaBeta" gives ind = 0 and leaves "Beta".
    int ind = rep.servers.indexOf(server.name);
    if(ind != -1)
      rep.servers = rep.servers.substring(0, ind)+rep.servers.substring(ind+server.name.length());
    selectedJL.updateUI();
  }

//------------------------------------------------------------------------------
  void guestCB_actionPerformed(ActionEvent e) {
    changeGuestLook();
  }

//------------------------------------------------------------------------------
  void changeGuestLook() {
    // When guest access is on, both user lists, their labels and the arrow buttons are hidden. The
    // checkbox itself stays visible so guest access can be turned off again.
    boolean guest_on = guestCB.isSelected();
    selectedArea.setVisible(!guest_on);
    allArea.setVisible(!guest_on);
    selectedL.setVisible(!guest_on);
    availableL.setVisible(!guest_on);
    leftB.setVisible(!guest_on);
    rightB.setVisible(!guest_on);
    // updateUI makes the panel pick up the visibility changes right away.
    usersP.updateUI();
  }

//------------------------------------------------------------------------------
  void selectedJL_mouseClicked(MouseEvent e) {
    // A double click on an entry in the selected list does the same as the right arrow button.
    if(e.getClickCount() == 2 && !selectedJL.isSelectionEmpty())
      removeUser();
  }

//------------------------------------------------------------------------------
  void allJL_mouseClicked(MouseEvent e) {
    // A double click on an entry in the available list does the same as the left arrow button.
    if(e.getClickCount() == 2 && !allJL.isSelectionEmpty())
      addUser();
  }

}
