/*
 * Draws each port number in a list as a label inside a white, null-layout panel. The label is bold
 * when selected and plain otherwise. A null value shows a "[please select]" placeholder.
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
import javax.swing.SwingConstants;

public class PortRenderer implements ListCellRenderer
{

	public PortRenderer()
	{
	}

	public Component getListCellRendererComponent(JList rep_list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		try{
			if(value==null) {
				return new JLabel("[please select]");
			}
			// A non-Integer value throws ClassCastException, which is caught and answered with an
			// AWT "error" label.
			Integer port = (Integer)value;
			
			String port_value = port.toString();		
			JLabel lab = new JLabel();
			
			Font f = new Font("Dialog",Font.PLAIN,12);
			Font s_f = new Font("Dialog",Font.BOLD,12);
			if (isSelected)
					lab.setFont(s_f);
				else
					lab.setFont(f);
			
			lab.setText(port_value);
			lab.setHorizontalTextPosition(SwingConstants.TRAILING);
			lab.setHorizontalAlignment(SwingConstants.LEFT);
			lab.setVerticalTextPosition(SwingConstants.CENTER);
			
			lab.setForeground(Color.black);
			
			JPanel rep_panel = new JPanel();
			// With no layout manager, the label is placed only by the setBounds call below.
			rep_panel.setLayout(null);
			
			int h = lab.getPreferredSize().height;
			// Ten extra pixels of width leave room for the label's 5-pixel left offset.
			int w = lab.getPreferredSize().width + 10;
			
			rep_panel.setPreferredSize(new Dimension(w, h));
			lab.setBounds(5, 0, w, h);		
			rep_panel.add(lab);
			
			rep_panel.setBackground(Color.white);
			
			return (rep_panel);
		} catch(Exception exc) {
			System.out.println("cant paint port: " + exc);
		}
		return new Label("error");
	}

}
