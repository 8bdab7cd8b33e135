/*
 * Builds a panel around a GroupList: an optional bold-italic title on top, the GroupList's own
 * member list in a scroll pane in the centre, and an optional button at the bottom. The button
 * gets no action listener here, so callers reach it through getIDButton and wire it themselves.
 * The static helpers restyle a button and paint each member cell in the member's Color.
 */
package widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class GroupListPanel extends JPanel{
  GroupList glist;
  JLabel titleLab;
  JButton idButton;

  public GroupListPanel(GroupList glist, String title){
    this(glist, title, null);
  }

  /**
   * A null title or buttonName leaves that region empty, and the matching getter then returns
   * null.
   */
  public GroupListPanel(GroupList glist, String title, String buttonName){
    super(new BorderLayout());

    if(title != null){
      titleLab = new JLabel(title);
      titleLab.setFont(titleLab.getFont().deriveFont(Font.BOLD | Font.ITALIC));
      titleLab.setHorizontalAlignment(SwingConstants.CENTER);
      add(titleLab, BorderLayout.NORTH);
    }else titleLab = null;
    
    this.glist = glist;
    // Because this is the GroupList's GUI rather than a copy, the panel shows whatever the
    // GroupList refreshes into it.
    add(new JScrollPane(glist.getGUI()), BorderLayout.CENTER);
    
    if(buttonName != null){
      add(idButton=new JButton(buttonName), BorderLayout.SOUTH);
    }else idButton = null;
  }

  public GroupList getGroupList(){return glist;}
  public JButton getIDButton(){return idButton;}
  public JLabel getTitleLabel(){return titleLab;}
  
  public void setCellRenderer(ListCellRenderer lcr){glist.setCellRenderer(lcr);}

  //Set the JButton colors
  public static void setCustom(final JButton button, Color textColor, Color normalColor){
    // Both borders carry the same 1,10,1,10 padding, so swapping them on a press never changes the
    // button's size.
    final CompoundBorder raisedBorder = new CompoundBorder(BorderFactory.createRaisedBevelBorder(), new EmptyBorder(1,10,1,10));
    final CompoundBorder loweredBorder = new CompoundBorder(BorderFactory.createLoweredBevelBorder(), new EmptyBorder(1,10,1,10));

    button.setBorder(raisedBorder);
    // With the content area left unfilled but the button opaque, the background colour set below
    // is what fills the button.
    button.setContentAreaFilled(false);
    button.setOpaque(true);
    button.setFont(button.getFont().deriveFont(Font.BOLD));
    if(textColor != null) button.setForeground(textColor);
    if(normalColor != null) button.setBackground(normalColor);

    button.addMouseListener(new MouseAdapter(){
	public void mousePressed(MouseEvent e){button.setBorder(loweredBorder);}
	public void mouseReleased(MouseEvent e){button.setBorder(raisedBorder);}
      }
      );
  }

  //The default ColorCellRenderer
  public static class ColorCellRenderer extends JLabel implements ListCellRenderer{
    GroupList.ID id;
    Border loweredBorder, raisedBorder;
    public ColorCellRenderer(){
      setOpaque(true);
      setBackground(Color.white);
      loweredBorder = BorderFactory.createLoweredBevelBorder();
      raisedBorder = BorderFactory.createRaisedBevelBorder();
    }
    
    /**
     * a1 is the selected flag, so a selected member shows the lowered border. The background is
     * reset to white on every call because this one label is reused for every cell. An ID whose
     * extraID is Color.red paints red; any other value stays white.
     */
    public Component getListCellRendererComponent(JList list, Object obj, int a0, boolean a1, boolean a2){
      setBorder(a1 ? loweredBorder : raisedBorder);
      setBackground(Color.white);
      if(obj != null) {
	setText(obj.toString());
	setToolTipText(obj.toString());
	if(obj instanceof GroupList.ID){
	  id = (GroupList.ID) obj;
	  if(id.extraID != null && id.extraID instanceof Color) setBackground((Color) id.extraID);
	}
      }
      return this;
    }
  }
}
