/*
 * Paints one Representative per list row as its name label inside a white panel. The label is bold
 * when the row is selected, blue when the rep is online on this renderer's server and red
 * otherwise.
 */
package NorleNex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class UserRenderer implements ListCellRenderer {
    Server server;

    public UserRenderer( Server s ){
        server = s;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        try{
        // A null value gets a prompt label instead of a rep name.
        if(value == null) return new JLabel("[please select]" );
        Representative rep = (Representative)value;
        String rep_name = rep.name;

        JLabel lab = new JLabel();

        Font f = new Font("Dialog", Font.PLAIN, 12);
        Font s_f = new Font("Dialog", Font.BOLD, 12);

        if(isSelected)
            lab.setFont(s_f);
        else
            lab.setFont(f);

        lab.setText( rep_name );

        lab.setHorizontalTextPosition(JLabel.TRAILING);
        lab.setHorizontalAlignment(JLabel.LEFT);
        lab.setVerticalTextPosition(JLabel.CENTER);

        // A null server means no server filter, so any online rep is shown blue.
        if( rep.online == true && ( server == null || server.name.equals( rep.currentServer)))
            lab.setForeground(Color.blue);
        else
            lab.setForeground(Color.red);

        JPanel rep_panel = new JPanel();
        // With no layout manager the label appears only because its bounds are set by hand below;
        // the panel is 10 pixels wider than the label so it can sit 5 pixels in.
        rep_panel.setLayout(null);

        int h = lab.getPreferredSize().height;
        int w = 10 + lab.getPreferredSize().width;

        rep_panel.setPreferredSize( new Dimension(w, h) );
        lab.setBounds(5, 0, w , h );

        rep_panel.add(lab);

        rep_panel.setBackground( Color.white );
        return rep_panel;
        } catch( Throwable exc ){
            System.err.println("cant paint user: " + exc);
            // Any failure, including a value that is not a Representative, yields a plain error
            // label instead of breaking list painting.
            return new Label( "error" );
        }
    }
}
