/*
 * Builds and runs the server's main management window: a list of virtual servers with Add, Edit,
 * Delete and Status buttons, a global settings button, and status and about panels shown inside
 * option dialogs. Every change goes into the shared CSServer object passed to the constructor,
 * whose srv table holds the servers by name and whose save methods persist settings, users and
 * sort orders. The constructor calls jbInit to lay out components with absolute bounds before
 * sizing, centering and showing the frame. The frame itself is the ActionListener for F1 help and
 * for the Ctrl+C/X/V bindings added by makeTextEvents. The sorting helpers keep one saved sort
 * mode per list name in server.sortSettingsTable and rebuild a right-click "Arrange By" menu from
 * it on each click.
 */
package NorleNex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class ServerManager extends JFrame implements ActionListener
{
	/**
	 * Shared server state; the list models, the save calls and the server table operations all go
	 * through this reference.
	 */
	CSServer server;

	JPanel serversP = new JPanel();
	TitledBorder blankBorder;
	Border etchedBorder;
	TitledBorder serversBorder;
	JList serversJL = new JList();
	JButton addB = new JButton();
	JButton editB = new JButton();
	JButton copyB = new JButton();
	JButton deleteB = new JButton();
	JButton statusB = new JButton();
	JScrollPane srvArea = new JScrollPane();
	JButton globalSettingsB = new JButton();
	/**
	 * Fixed frame size; the constructor uses it both for setSize and to center the window on
	 * screen.
	 */
	int w = 310,
		h = 350;
	/**
	 * Status panel never added to the frame; statusB_actionPerformed refills it and shows it as
	 * the message of an option dialog, reusing the same instance each time.
	 */
	JPanel statusP = new JPanel();
	JScrollPane repsArea = new JScrollPane();
	JScrollPane queueArea = new JScrollPane();
	/**
	 * Global settings dialog, created once in the constructor and refilled from the server each
	 * time globalSettingsB is pressed.
	 */
	GlobalEdit gb;
	JLabel titleL = new JLabel();
	JLabel serverStatusL = new JLabel();
	JLabel repsOnlineL = new JLabel();
	JList repsJL = new JList();
	JList queueJL = new JList();
	JLabel queueL = new JLabel();
	JLabel queueNoteL1 = new JLabel();
	JLabel queueNoteL2 = new JLabel();
	JLabel statusL = new JLabel();
	JPanel separatorP1 = new JPanel();
	Border separatorBorder;
	JPanel separatorP2 = new JPanel();
	JButton startB = new JButton(CSServer.startIcon);
	JButton stopB = new JButton(CSServer.stopIcon);
	/**
	 * About panel, like statusP, is only shown inside a dialog by showAbout.
	 */
	JPanel aboutP = new JPanel();
	JLabel aboutLogoIcon = new JLabel();
	JLabel aboutL = new JLabel();
	JLabel aboutL1 = new JLabel();
	JLabel aboutL2 = new JLabel();

	/**
	 * Ctrl+C, Ctrl+V, Ctrl+X and F1 bindings; makeTextEvents and jbInit map them to the command
	 * strings below, which actionPerformed compares against.
	 */
	KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK, false);
	KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK, false);
	KeyStroke cut = KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK, false);
	KeyStroke help = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
	public final String COPY_CMD = "Copy",
					HELP_CMD = "Help",
					CUT_CMD = "Cut",
					PASTE_CMD = "Paste";

	/**
	 * Stores the server and creates the settings dialog before jbInit runs, because jbInit and the
	 * list models read server. The window is centered from the screen size, e.g. a 1024x768 screen
	 * gives x = (1024-310)/2 = 357 and y = (768-350)/2 = 209. The server's wait dialog is hidden
	 * just before this frame appears. The frame icon is set only when the logo image exists. Any
	 * exception is printed and the frame is left as far as it got.
	 */
	public ServerManager(CSServer s)
	{
		super();
		server = s;
		gb = new GlobalEdit(this);
		try
		{
			jbInit();
			setSize(w, h);
			setTitle("VueChat Server v"+CSServer.ver);
			setResizable(false);
			Dimension cd = Toolkit.getDefaultToolkit().getScreenSize();
			int cx = (cd.width - w)/2,
					cy = (cd.height - h)/2;
			setLocation(cx, cy);
			server.wait_dlg.hide();
			setVisible(true);
			if (CSServer.logoIcon != null && CSServer.logoIcon.getImage() != null) setIconImage(CSServer.logoIcon.getImage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Lays out every component with null layouts and fixed rectangles, so moving anything means
	 * editing its bounds by hand. The server list gets a model and renderer built on server and a
	 * sort popup offering NAME_DIRECT and NAME_INVERT. F1 is bound on the root pane for the whole focused
	 * window, so it reaches actionPerformed from any child. Edit, Copy, Delete and Status start
	 * disabled; the selection listener enables Edit, Delete and Status once a server is picked.
	 * DO_NOTHING_ON_CLOSE leaves closing to this_windowClosing.
	 */
	private void jbInit() throws Exception
	{
		blankBorder = new TitledBorder("");
		etchedBorder = BorderFactory.createEtchedBorder(Color.white,new Color(142, 142, 142));
		serversBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(142, 142, 142)),"Virtual Servers in this Profile:");
		separatorBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(142, 142, 142),new Color(99, 99, 99));
		serversBorder.setTitleColor(Color.black);
		serversBorder.setTitleFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		getContentPane().setLayout( null );
		serversJL.setModel(new ServersModel(server, "servers list"));
		serversJL.setCellRenderer(new ServerRenderer(server));
		int[] menu_types = {ListComparator.NAME_DIRECT, ListComparator.NAME_INVERT};
		registerSortingPopup(serversJL, menu_types);
		serversJL.addListSelectionListener(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					serversJL_valueChanged(e);
				}
			});
		serversJL.addMouseListener(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					serversJL_mouseClicked(e);
				}
			});
		getRootPane().registerKeyboardAction(this, HELP_CMD, help, JComponent.WHEN_IN_FOCUSED_WINDOW);
		srvArea.getViewport().add(serversJL);
		srvArea.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		srvArea.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		srvArea.getViewport().setBackground(Color.white);
		addWindowListener(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					this_windowClosing();
				}
			});
		serversP.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		serversP.setBorder(serversBorder);
		serversP.setBounds(new Rectangle(5, 50, 278, 195));
		serversP.setLayout(null);
		srvArea.setBounds(new Rectangle(16, 31, 150, 146));
		addB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		addB.setMargin(new Insets(1, 1, 1, 1));
		addB.setText("Add..");
		addB.setBounds(new Rectangle(175, 30, 85, 24));
		addB.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					addB_actionPerformed(e);
				}
			});
		editB.setBounds(new Rectangle(175, 60, 85, 24));
		editB.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					editB_actionPerformed(e);
				}
			});
		editB.setText("Edit..");
		editB.setMargin(new Insets(1, 1, 1, 1));
		editB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		copyB.setBounds(new Rectangle(175, 90, 85, 24));
		copyB.setText("Copy..");
		copyB.setMargin(new Insets(1, 1, 1, 1));
		copyB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		deleteB.setBounds(new Rectangle(175, 120, 85, 24));
		deleteB.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					deleteB_actionPerformed(e);
				}
			});
		deleteB.setText("Delete");
		deleteB.setMargin(new Insets(1, 1, 1, 1));
		deleteB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		statusB.setBounds(new Rectangle(175, 150, 85, 24));
		statusB.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					statusB_actionPerformed(e);
				}
			});
		statusB.setText("Status");
		statusB.setMargin(new Insets(1, 1, 1, 1));
		statusB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		globalSettingsB.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		globalSettingsB.setSelected(true);
		globalSettingsB.setText("Server Global Settings");
		globalSettingsB.setBounds(new Rectangle(65, 254, 160, 30));
		globalSettingsB.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					globalSettingsB_actionPerformed(e);
				}
			});
		titleL.setFont(new java.awt.Font("Dialog", Font.BOLD | Font.ITALIC, 17));
		titleL.setForeground(new Color(40, 40, 170));
		titleL.setText("VueChat Server");
		titleL.setBounds(new Rectangle(11, 11, 180, 23));
		statusP.setLayout(null);
		serverStatusL.setForeground(Color.black);
		serverStatusL.setToolTipText("");
		serverStatusL.setText("Virtual Server Status:");
		serverStatusL.setBounds(new Rectangle(22, 9, 129, 24));
		repsOnlineL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		repsOnlineL.setForeground(Color.black);
		repsOnlineL.setText("Current Reps Online:");
		queueL.setText("Global Queue:");
		queueL.setBounds(new Rectangle(184, 52, 192, 21));
		repsOnlineL.setBounds(new Rectangle(20, 52, 161, 21));
		repsArea.getViewport().setView(repsJL);
		repsArea.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		repsArea.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		repsArea.getViewport().setBackground(Color.white);
		queueArea.getViewport().setView(queueJL);
		queueArea.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		queueArea.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		queueArea.getViewport().setBackground(Color.white);
		repsArea.setBounds(new Rectangle(20, 85, 125, 130));
		queueArea.setBounds(new Rectangle(184, 85, 125, 130));
		queueL.setForeground(Color.black);
		queueL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		queueNoteL1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		queueNoteL1.setForeground(Color.black);
		queueNoteL1.setText("* Global Queue is disabled when the");
		queueNoteL1.setBounds(new Rectangle(19, 225, 296, 16));
		queueNoteL2.setBounds(new Rectangle(20, 239, 289, 17));
		queueNoteL2.setText("Virtual Server Settings is set to Local Queue");
		queueNoteL2.setForeground(Color.black);
		queueNoteL2.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		statusP.setPreferredSize(new Dimension(310, 220));
		statusL.setForeground(new Color(33, 140, 103));
		statusL.setBounds(new Rectangle(156, 10, 87, 22));
		statusL.setText("Running");
		separatorP1.setBorder(separatorBorder);
		separatorP1.setLayout(null);
		separatorP2.setLayout(null);
		separatorP2.setBorder(separatorBorder);
		separatorP1.setBounds(new Rectangle(245, 13, 3, 19));
		separatorP2.setBounds(new Rectangle(325, 13, 3, 19));
		startB.setBorder(null);
		startB.setBounds(new Rectangle(260, 10, 25, 25));
		startB.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					startB_actionPerformed(e);
				}
			});
		stopB.setBorder(null);
		stopB.setBounds(new Rectangle(290, 10, 25, 25));
		stopB.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					stopB_actionPerformed(e);
				}
			});
		editB.setEnabled(false);
		copyB.setEnabled(false);
		deleteB.setEnabled(false);
		statusB.setEnabled(false);
		getContentPane().add(serversP, null);
		serversP.add(srvArea, null);
		serversP.add(addB, null);
		serversP.add(editB, null);
		serversP.add(copyB, null);
		serversP.add(deleteB, null);
		serversP.add(statusB, null);
		getContentPane().add(globalSettingsB, null);
		getContentPane().add(titleL, null);
		statusP.add(serverStatusL, null);
		statusP.add(repsOnlineL, null);
		statusP.add(repsArea, null);
		statusP.add(queueArea, null);
		statusP.add(queueL, null);
		statusP.add(queueNoteL1, null);
		statusP.add(queueNoteL2, null);
		statusP.add(statusL, null);
		statusP.add(separatorP1, null);
		statusP.add(separatorP2, null);
		statusP.add(startB, null);
		statusP.add(stopB, null);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		aboutP.setLayout(null);
		aboutLogoIcon.setIcon(CSServer.logoIcon);
		aboutLogoIcon.setBounds(new Rectangle(1, 1, 65, 67));
		aboutL.setBounds(new Rectangle(80, 5, 223, 22));
		aboutL1.setBounds(new Rectangle(80, 25, 223, 22));
		aboutL2.setBounds(new Rectangle(80, 45, 223, 22));
		aboutL.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
		aboutL1.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
		aboutL2.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
		aboutL.setForeground(Color.black);
		aboutL1.setForeground(Color.black);
		aboutL2.setForeground(Color.black);
		aboutL.setVerticalAlignment(SwingConstants.TOP);
		aboutL1.setVerticalAlignment(SwingConstants.TOP);
		aboutL2.setVerticalAlignment(SwingConstants.TOP);
		aboutP.add(aboutLogoIcon, null);
		aboutP.add(aboutL, null);
		aboutP.add(aboutL1, null);
		aboutP.add(aboutL2, null);
		aboutP.setPreferredSize(new Dimension(280, 85));
	}
	/**
	 * Asks before quitting; only the first option, Exit, returns 0. Closing the dialog returns a
	 * negative value and so acts like Cancel. finishWork runs before System.exit so the server can
	 * wind down first.
	 */
	void this_windowClosing()
	{
		Object[] oa = {CSServer.getLocalizedString("Exit"),
					   CSServer.getLocalizedString("Cancel")
					   };
		int result = JOptionPane.showOptionDialog(this, CSServer.getLocalizedString("This will stop all running servers"),
				CSServer.getLocalizedString("Would you like to exit VueChat ?"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, oa, oa[0]);
		if (result == 0)
		{
			server.finishWork();
			System.exit(0);
		}
	}
	/**
	 * Prompts for a new server name in a small panel whose field supports the clipboard keys. The
	 * name is trimmed, and an empty name or one already in server.srv is ignored without a
	 * message. Otherwise the server is added under that name, the list is repainted, settings and
	 * users are saved, and the server is told to refresh its list.
	 */
	void addB_actionPerformed(ActionEvent e)
	{
		JPanel qP = new JPanel();
		qP.setLayout(null);
		JLabel lab = new JLabel();
		lab.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
		lab.setText(CSServer.getLocalizedString("Server Name")+":");
		lab.setForeground(Color.black);
		lab.setBounds(0, 0, 150, 20);
		qP.add(lab);
		JTextField tf = new JTextField();
		makeTextEvents(tf);
		tf.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
		tf.setBounds(0, 20, 230, 20);
		qP.add(tf);

		qP.setPreferredSize(new Dimension(240, 50));

		Object[] oa = {"Ok", CSServer.getLocalizedString("Cancel")
					   };
		int result = JOptionPane.showOptionDialog(this, qP,
				CSServer.getLocalizedString("New Virtual Server"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, oa, oa[0]);
		if (result == 0)
		{
			String new_name = tf.getText().trim();
			if (new_name.length() > 0 && !server.srv.containsKey(new_name))
			{
				Server new_srv = new Server(new_name);
				server.srv.put(new_name, new_srv);
				serversJL.updateUI();
				server.saveSettings();
				server.saveUsers();
				server.updateServersList();
			}
		}
	}
	void editB_actionPerformed(ActionEvent e)
	{
		// The cast relies on the list model holding Server objects.
		if (!serversJL.isSelectionEmpty()) new ServerEdit(this, (Server)serversJL.getSelectedValue()).show();
	}
	/**
	 * Removes the selected server after a warning dialog, keyed by its name as in the add path.
	 * The order is remove, save both files, then repaint and refresh the server list, so the saved
	 * files no longer contain the server.
	 */
	void deleteB_actionPerformed(ActionEvent e)
	{
		if (serversJL.isSelectionEmpty()) return;

		Server s = (Server)serversJL.getSelectedValue();
		Object[] oa = {CSServer.getLocalizedString("Remove"),
			CSServer.getLocalizedString("Cancel")
			};
		int result = JOptionPane.showOptionDialog(this, "'"+s.name+"' "+CSServer.getLocalizedString("server will be fully removed."),
				CSServer.getLocalizedString("Removing Server"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, oa, oa[0]);
		if (result == 0)
		{
			server.srv.remove(s.name);
			server.saveSettings();
			server.saveUsers();
			serversJL.updateUI();
			server.updateServersList();
		}
	}
	/**
	 * Fills the shared status panel for the selected server: a reps list built from a UsersModel
	 * on that server and an empty queue list in dark green. The Running/Stopped text and the
	 * start/stop buttons follow s.running, so only the meaningful action is enabled. The dialog is
	 * modal, so the serversJL selection stays the same while startB and stopB act on it.
	 */
	void statusB_actionPerformed(ActionEvent e)
	{
		if (serversJL.isSelectionEmpty())return;
		Server s = (Server)serversJL.getSelectedValue();
		serverStatusL.setText(s.name+" :");
		repsJL.setModel(new UsersModel(server, s, true, "reps list"));
		repsJL.setCellRenderer(new UserRenderer(s));
		queueJL.setListData(new Vector());
		queueJL.setForeground(new Color(0, 100, 0));
		queueJL.setSelectionForeground(new Color(0, 100, 0));

		statusL.setText(s.running? CSServer.getLocalizedString("Running"):CSServer.getLocalizedString("Stopped"));
		startB.setEnabled(!s.running);
		stopB.setEnabled(s.running);
		statusP.updateUI();
		Object[] oa = {CSServer.getLocalizedString("Close")};
		JOptionPane.showOptionDialog(this, statusP, "Virtual Server Status",
			JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, oa, oa[0]);
	}
	/**
	 * Reloads proxy and SMS settings from the server and copies them into the reused GlobalEdit
	 * fields before showing it, so the dialog never keeps values typed earlier and not saved. The
	 * proxy type is used directly as a combo index and the port is turned into text.
	 */
	void globalSettingsB_actionPerformed(ActionEvent e)
	{
		server.readProxySettings();
		gb.useProxyCB.setSelectedIndex(server.typeProxy);
		gb.proxyHostTF.setText(server.proxyHost);
		gb.proxyPortTF.setText(""+server.proxyPort);
		server.readSMSSettings();
		gb.smsCB.setSelectedItem(server.smsProvider);
		gb.smsID.setText(server.smsID);
		gb.smsPsw.setText(server.smsPassword);
		gb.gatewayIP.setText(server.gateway);
		gb.show();
	}
	/**
	 * Marks the selected server as running and saves settings; the panel's buttons and label are
	 * flipped first to match the new state.
	 */
	void startB_actionPerformed(ActionEvent e)
	{
		if (serversJL.isSelectionEmpty()) return;
		Server srv = (Server)serversJL.getSelectedValue();
		startB.setEnabled(false);
		stopB.setEnabled(true);
		statusL.setText(CSServer.getLocalizedString("Running"));
		srv.running = true;
		server.saveSettings();
	}
	/**
	 * Mirror of startB_actionPerformed: clears the running flag, updates the panel and saves
	 * settings.
	 */
	void stopB_actionPerformed(ActionEvent e)
	{
		if (serversJL.isSelectionEmpty()) return;
		Server srv = (Server)serversJL.getSelectedValue();
		startB.setEnabled(true);
		stopB.setEnabled(false);
		statusL.setText(CSServer.getLocalizedString("Stopped"));
		srv.running = false;
		server.saveSettings();
	}
	/**
	 * Binds Ctrl+C, Ctrl+X and Ctrl+V on the given text component to this frame while it has
	 * focus; actionPerformed then handles them through the system clipboard.
	 */
	public void makeTextEvents(JTextComponent txt_comp)
	{
		txt_comp.registerKeyboardAction(this, COPY_CMD, copy, JComponent.WHEN_FOCUSED);
		txt_comp.registerKeyboardAction(this, CUT_CMD, cut, JComponent.WHEN_FOCUSED);
		txt_comp.registerKeyboardAction(this, PASTE_CMD, paste, JComponent.WHEN_FOCUSED);
	}
	/**
	 * Handles F1 and the clipboard keys. Help is checked first; the root pane source is not a text
	 * component, so help never reaches the clipboard branch. Copy and cut place the component's
	 * whole text on the clipboard, not only the selection, and cut then empties it if editable or
	 * beeps if not. Any clipboard failure, such as non-text contents, is reported through
	 * server.say.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		String action_cmd = evt.getActionCommand();
		if (action_cmd.equals(HELP_CMD)) showAbout();
		if (evt.getSource() instanceof JTextComponent)
		{
			JTextComponent txt_comp = (JTextComponent)evt.getSource();
			try
			{
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				if (action_cmd.equals(COPY_CMD))
				{
					StringSelection data = new StringSelection(txt_comp.getText());
					clipboard.setContents(data, data);
				}
				else if (action_cmd.equals(CUT_CMD))
				{
					StringSelection data = new StringSelection(txt_comp.getText());
					clipboard.setContents(data, data);
					if (txt_comp.isEditable())	txt_comp.setText("");
					else Toolkit.getDefaultToolkit().beep();
				}
				else if (action_cmd.equals(PASTE_CMD))
				{
					// Paste into a read-only field beeps and changes nothing.
					if (!txt_comp.isEditable())
					{
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					// Deleting the selection first puts the caret where the paste goes. With
					// "abcdef" and "cd" selected, the text becomes "abef" with caret 2; pasting
					// "XY" gives "abXYef" and the caret moves to 4.
					txt_comp.replaceSelection("");
					Transferable clipData = clipboard.getContents(clipboard);
					String clip_data = (String)clipData.getTransferData(DataFlavor.stringFlavor);
					String txt = txt_comp.getText();
					int caret = txt_comp.getCaretPosition();
					String new_txt = txt.substring(0, caret)+clip_data+txt.substring(caret);
					txt_comp.setText(new_txt);
					txt_comp.setCaretPosition(caret+clip_data.length());
				}
			}
			catch(Exception exc)
			{
				server.say("Clipboard: "+exc);
			}
		}
	}

	/**
	 * Keeps the selection-dependent buttons in step with whether any server is selected.
	 */
	public void serversJL_valueChanged(ListSelectionEvent e)
	{
		boolean sel = !serversJL.isSelectionEmpty();
		editB.setEnabled(sel);
		deleteB.setEnabled(sel);
		statusB.setEnabled(sel);
	}
	/**
	 * Fills the about labels each time and shows the panel in a parentless dialog. The version
	 * comes from CSServer.ver.
	 */
	void showAbout()
	{
		aboutL.setText("VueChat Enterprise Server");
		aboutL1.setText("(c) Northwind Labs, 2000 - 2005");
		aboutL2.setText(""+CSServer.ver);
		JOptionPane.showConfirmDialog(null, aboutP, "About", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * A double click on a selected server opens its editor, the same as the Edit button.
	 */
	void serversJL_mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 2 && !serversJL.isSelectionEmpty()) new ServerEdit(this, (Server)serversJL.getSelectedValue()).show();

	}
	/**
	 * Each call makes a new comparator whose mode the name sync sets. A null name skips the sync.
	 */
	public Comparator getComparator(String comp_name)
	{
		ListComparator comp = new ListComparator(ListComparator.NAME_DIRECT);
		if (comp_name != null)	synSortOrder(comp, comp_name);
		return comp;
	}
	/**
	 * Two-way sync: a saved mode for this list name becomes the comparator's mode; if none is
	 * saved, the comparator's mode is stored under the name so the next call finds it.
	 */
	public void synSortOrder(ListComparator comp, String comp_name)
	{
		if (server.sortSettingsTable.containsKey(comp_name))
		{
			Integer intgr = (Integer)server.sortSettingsTable.get(comp_name);
			int m = intgr.intValue();
			comp.mode = m;
		}
		else
		{
			updateSortOrder(comp_name, comp.mode);
		}
	}
	/**
	 * Replaces any saved mode for the name and writes the whole sort table to disk at once.
	 */
	public void updateSortOrder(String comp_name, int val)
	{
		if (server.sortSettingsTable.containsKey(comp_name)) server.sortSettingsTable.remove(comp_name);
		server.sortSettingsTable.put(comp_name, new Integer(val));
		server.saveSortSettings();
	}
	/**
	 * Returns 0 for an unknown name, which matches none of the sort type codes, so no menu item
	 * shows as selected.
	 */
	public int getSortOrder(String comp_name)
	{
		if (server.sortSettingsTable.containsKey(comp_name))
		{
			Integer intgr = (Integer)server.sortSettingsTable.get(comp_name);
			return intgr.intValue();
		}
		return 0;
	}
	/**
	 * Builds an "Arrange By" submenu with one radio item for each requested sort type, checked
	 * when it equals the list's saved mode. For serversJL, NAME_DIRECT and NAME_INVERT give "Names A to Z"
	 * and "Names Z to A". A type not in the chain gets a null label. Each item captures its type
	 * and list in final locals for its listener.
	 */
	public void addSortingMenu(JPopupMenu menu, final JList comp, int[] sort_types)
	{

		JMenu sortMenu = new JMenu();
		sortMenu.setText("Arrange By");

		int cur_mode = getSelectedSorting(comp);

		for (int i = 0; i < sort_types.length; i++)
		{
			final int srt_type = sort_types[i];
			String menu_name = null;

			if (srt_type == ListComparator.NAME_DIRECT) menu_name = CSServer.getLocalizedString("Names A to Z");
			else if (srt_type == ListComparator.NAME_INVERT) menu_name = CSServer.getLocalizedString("Names Z to A");
			else if (srt_type == ListComparator.LOGIN_DIRECT) menu_name = CSServer.getLocalizedString("Login names A to Z");
			else if (srt_type == ListComparator.LOGIN_INVERT) menu_name = CSServer.getLocalizedString("Login names Z to A");
			else if (srt_type == ListComparator.DATE_DIRECT) menu_name = CSServer.getLocalizedString("Dates from oldest to recent");
			else if (srt_type == ListComparator.DATE_INVERT) menu_name = CSServer.getLocalizedString("Dates from recent to oldest");
			else if (srt_type == ListComparator.FIRST_NAME_DIRECT) menu_name = CSServer.getLocalizedString("First names A to Z");
			else if (srt_type == ListComparator.FIRST_NAME_INVERT) menu_name = CSServer.getLocalizedString("First names Z to A");
			else if (srt_type == ListComparator.SECOND_NAME_DIRECT) menu_name = CSServer.getLocalizedString("Last names A to Z");
			else if (srt_type == ListComparator.SECOND_NAME_INVERT) menu_name = CSServer.getLocalizedString("Last names Z to A");
			else if (srt_type == ListComparator.AMOUNT_DIRECT) menu_name = CSServer.getLocalizedString("Amounts asc");
			else if (srt_type == ListComparator.AMOUNT_INVERT) menu_name = CSServer.getLocalizedString("Amounts desc");
			else if (srt_type == ListComparator.QTY_DIRECT) menu_name = CSServer.getLocalizedString("Quantities asc");
			else if (srt_type == ListComparator.QTY_INVERT) menu_name = CSServer.getLocalizedString("Quantities desc");
			else if (srt_type == ListComparator.THEME_DIRECT) menu_name = CSServer.getLocalizedString("Themes A to Z");
			else if (srt_type == ListComparator.THEME_INVERT) menu_name = CSServer.getLocalizedString("Themes Z to A");

			JRadioButtonMenuItem sortMI = new JRadioButtonMenuItem(menu_name);
			sortMI.setSelected(srt_type == cur_mode);
			sortMI.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) { changeSortOrder(comp, srt_type); }
			});
			sortMenu.add(sortMI);
		}
		menu.add(sortMenu);
	}
	/**
	 * Saves the new mode under the list model's sorting name and repaints the list. A model that
	 * is neither a ServersModel nor a UsersModel saves nothing but is still repainted.
	 */
	public void changeSortOrder(JList lst, int sort_mode)
	{
		ListModel mdl = lst.getModel();
		if (mdl != null)
		{
			if (mdl instanceof ServersModel) updateSortOrder(((ServersModel)mdl).sorting_name, sort_mode);
			else if(mdl instanceof UsersModel) updateSortOrder(((UsersModel)mdl).sorting_name, sort_mode);

			lst.updateUI();
		}
	}
	/**
	 * Looks up the saved mode by the model's sorting name, giving 0 when there is no model, a
	 * model of another type, or no saved entry.
	 */
	public int getSelectedSorting(JList lst)
	{
		int cur_mode = 0;
		ListModel mdl = lst.getModel();
		if (mdl != null)
		{
			if (mdl instanceof ServersModel) cur_mode = getSortOrder(((ServersModel)mdl).sorting_name);
			else if (mdl instanceof UsersModel) cur_mode = getSortOrder(((UsersModel)mdl).sorting_name);
		}
		return cur_mode;
	}
	/**
	 * The popup is rebuilt on every click, so its checked item always matches the saved mode.
	 */
	public void registerSortingPopup(JList listComp, final int[] menu_types)
	{
		//Add listener to components that can bring up popup menus.
		MouseListener listMouseListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Counts as left only when the modifiers are exactly BUTTON1_MASK. A right click,
				// or a left click with a key such as Ctrl held, opens the menu.
				boolean is_left = (e.getModifiers() == InputEvent.BUTTON1_MASK);
				Object obj = e.getSource();
				if (!is_left && (obj instanceof JList))
				{
					JList comp = (JList)obj;
					JPopupMenu popupMenu = new JPopupMenu();
					addSortingMenu(popupMenu, comp, menu_types);
					popupMenu.doLayout();
					popupMenu.updateUI();
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		};
		listComp.addMouseListener(listMouseListener);
	}
}
