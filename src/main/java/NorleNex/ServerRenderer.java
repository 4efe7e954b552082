/*
 * Draws each Server in a list cell as a white panel holding a blue label with the server's name,
 * bold when the cell is selected. When draw_reps is true, the name is followed by the number of
 * online representatives whose currentServer equals that name. This count is worked out again on
 * every paint by scanning all reps of the CSServer. A null value shows a "[please select]" prompt,
 * and any error gives an AWT label reading "error".
 */
package NorleNex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * ServerRenderer class draws each Server in a list appropriately
 */
public class ServerRenderer implements ListCellRenderer {
  CSServer css;
  /**
   * Set by the two-argument constructor; the one-argument constructor keeps the count shown.
   */
  boolean draw_reps = true;

//------------------------------------------------------------------------------
  public ServerRenderer(CSServer s) {
    this.css = s;
  }

//------------------------------------------------------------------------------
  public ServerRenderer(CSServer s, boolean b) {
    this.css = s;
    this.draw_reps = b;
  }


//------------------------------------------------------------------------------
  public Component getListCellRendererComponent(JList list, Object value, 
                   int index, boolean isSelected, boolean cellHasFocus) {
    try {
      // A null value can reach the renderer, for example from a combo box with nothing selected.
      if(value == null)
        return new JLabel("[please select]");

      Server srv = (Server)value; 
    
      //get server name and number of online Representatives currently on it
      String srv_name = srv.name;  
      JLabel lab = new JLabel();
      Font f = new Font("Dialog", Font.PLAIN, 11);
      Font s_f = new Font("Dialog", Font.BOLD, 11);
      if (isSelected) lab.setFont(s_f);
      else lab.setFont(f);
      // Only representatives that are online and whose currentServer matches the name exactly are
      // counted.
      int num = 0;
      Enumeration enumeration = css.reps.keys();
      while(enumeration.hasMoreElements()) {
        Representative rep = (Representative)css.reps.get(enumeration.nextElement());
        if(rep.currentServer.equals(srv_name)) {
          if(rep.online) num++;
        }
      }

      if(draw_reps)
        lab.setText(srv_name + " (" + num + ")");
      else
        lab.setText(srv_name);
      lab.setHorizontalTextPosition(JLabel.TRAILING);
      lab.setHorizontalAlignment(JLabel.LEFT);
      lab.setVerticalTextPosition(JLabel.CENTER);

      lab.setForeground(Color.blue);
      JPanel srv_panel = new JPanel();
      srv_panel.setLayout(null);

      // The panel is 10 pixels wider than the label's preferred width, and the label starts 5
      // pixels in. Example: a label preferring 60x15 gives a 70x15 panel.
      int h = lab.getPreferredSize().height; 
      int w = lab.getPreferredSize().width + 10;
      srv_panel.setPreferredSize(new Dimension(w, h));
      lab.setBounds(5, 0, w, h);
      srv_panel.add(lab);
      srv_panel.setBackground(Color.white);
      return srv_panel;
    }//end try
    catch(Throwable exc) { System.err.println("cant paint server: " + exc);
      return new Label("error"); }
  }
}
