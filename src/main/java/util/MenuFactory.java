/*
 * Builds Swing menus for text components: an edit popup with clipboard, select-all and undo/redo
 * items, and font menus that change family, size or style. For the popup, EditPopupMenu owns one
 * UndoManager that is shared by an UndoAction, a RedoAction and a document listener. Every edit
 * the document reports is recorded there, and each undo, redo or new edit makes both actions
 * refresh their enabled state and label. A PopupListener on the component shows the popup on the
 * platform's trigger click. The font builders give each menu one shared listener that reads the
 * clicked item's text and applies it either as character attributes on a JTextPane selection or as
 * a new font for the whole component.
 */
package util;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

// -----------------------------------------------------------------------------------
// MenuFactory
//
// Utility class for creating Swing-related objects, including
// Font Menus, Edit PopupMenus, and Undo/Redo Actions.
//
// Edit Popup Menus can be added to any JTextComponent, and handle Undo/Redo Actions
// and Menu items for (e.g.) Cut/Copy/Paste/Select-All.
//
// Font menus can be used to change the font of a JTextPane text selection, as well
// as for other JTextComponents.
//
// -----------------------------------------------------------------------------------

public class MenuFactory {
    /**
     * Menu action that undoes the latest edit in the shared UndoManager. It starts disabled and
     * labelled "Undo" because nothing has been recorded yet.
     */
    static class UndoAction extends AbstractAction {
        /**
         * Partner action that is refreshed after each undo, since undoing makes an edit redoable.
         * It must be set before the first undo fires, because the constructor may receive null.
         */
        RedoAction redo_act;
        UndoManager undo;
        
        public UndoAction(RedoAction redo_act, UndoManager undo) {
            super("Undo");
            super.setEnabled(false);
            this.redo_act = redo_act;
            this.undo = undo;
        }
        
        /**
         * Lets the pair be linked after both exist, since each constructor takes the other
         * instance.
         */
        public void setRedoAction(RedoAction redo_act) {
            this.redo_act = redo_act;
        }
        
        // Runs undo()
        public void actionPerformed(ActionEvent e) {
            // A failed undo is logged and swallowed so the menu keeps working. Both states are
            // refreshed afterwards either way.
            try {
                undo.undo();
            } catch (CannotUndoException cantdoit) {
                Util.debugln("Unable to undo: " + cantdoit);
                cantdoit.printStackTrace();
            }
            // Both actions are refreshed: a successful undo may leave nothing more to undo, and it
            // makes that edit available to redo.
            updateUndoState();
            redo_act.updateRedoState();
        }
        
        // Updates UndoAction when stuff happens
        protected void updateUndoState() {
            // The label comes from the manager, so the menu names the edit it will undo. When
            // nothing is left, the action falls back to the plain "Undo" text and is disabled.
            if (undo.canUndo()) {
                this.setEnabled(true);
                this.putValue(AbstractAction.NAME, undo.getUndoPresentationName());
            } else {
                this.setEnabled(false);
                this.putValue(AbstractAction.NAME, "Undo");
            }
        }
    }
    
    /**
     * Mirror of UndoAction for redo on the same manager; it also starts disabled.
     */
    static class RedoAction extends AbstractAction {
        UndoAction undo_act;
        UndoManager undo;
        
        public RedoAction(UndoAction undo_act, UndoManager undo) {
            super("Redo");
            super.setEnabled(false);
            this.undo_act = undo_act;
            this.undo = undo;
        }
        
        public void setUndoAction(UndoAction undo_act) {
            this.undo_act = undo_act;
        }
        
        // Runs redo()
        public void actionPerformed(ActionEvent e) {
            // As with undo, a failed redo is only logged, and the refreshes below still run.
            try {
                undo.redo();
            } catch (CannotRedoException cantdoit) {
                Util.debugln("Unable to redo: " + cantdoit);
                cantdoit.printStackTrace();
            }
            updateRedoState();
            // A redo makes the edit undoable again, so the undo action must be refreshed too.
            undo_act.updateUndoState();
        }
        
        // Updates RedoAction when stuff happens.
        protected void updateRedoState() {
            // Enabled only while the manager holds an undone edit; the label then names that edit.
            if (undo.canRedo()) {
                setEnabled(true);
                putValue(Action.NAME, undo.getRedoPresentationName());
            } else {
                setEnabled(false);
                putValue(Action.NAME, "Redo");
            }
        }
    }
    
    /** Listens for undoable events */
    static class PopupUndoableEditListener implements UndoableEditListener {
        UndoAction undo_act;
        RedoAction redo_act;
        UndoManager undo;
        
        /**
         * All three must refer to the same manager the actions use, or their states would not
         * match the recorded edits.
         */
        public PopupUndoableEditListener(UndoAction undo_act, RedoAction redo_act, UndoManager undo) {
            this.undo_act = undo_act;
            this.redo_act = redo_act;
            this.undo = undo;
        }
        
        public void undoableEditHappened(UndoableEditEvent e) {
            // Record change to undo queue
            undo.addEdit(e.getEdit());
            // Update states of undo/redo actions
            undo_act.updateUndoState();
            // Redo must be refreshed as well, because the manager drops any redoable edits when a
            // new edit is added. Typing after an undo therefore disables Redo.
            redo_act.updateRedoState();
        }
    }
    
    /** Listens for PopupMenu triggering events on listened to components.
     *  The popup trigger is checked on both press and release. **/
    static class PopupListener extends MouseAdapter {
        JPopupMenu popup;
        
        public PopupListener(JPopupMenu popup) {
            this.popup = popup;
        }
        
        /**
         * The trigger is tested on both press and release because platforms differ on which of the
         * two is the popup trigger.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }
        
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }
        
        private void maybeShowPopup(MouseEvent e) {
            // The popup is shown at the click point relative to the clicked component, so the same
            // listener works for whichever component it is added to.
            if (e.isPopupTrigger()) {
                // Show this JPopupMenu at mouse position
                // upon triggering mouse event occurrence
                popup.show(e.getComponent(),
                           e.getX(), e.getY());
            }
        }
    }
    
    /** Class that represents a JPopupMenu with edit/undo
     *  functions, which can be added to most JTextComponents. **/
    public static class EditPopupMenu extends JPopupMenu {
        /**
         * One manager per popup, shared by both actions and by the document listener registered in
         * the constructor.
         */
        UndoManager undo = new UndoManager();
        /**
         * Created with no redo partner; the constructor links it through setRedoAction before any
         * edit can reach it.
         */
        UndoAction undoAct = new UndoAction(null, undo);
        RedoAction redoAct = new RedoAction(undoAct, undo);
        JMenuItem copyMI;
        JMenuItem cutMI;
        JMenuItem pasteMI;
        JMenuItem selectMI;
        JMenuItem undoMI;
        JMenuItem redoMI;
        JTextComponent TC;
        /**
         * Maps action names to the component's own editing actions. It is filled from TC in the
         * constructor, and addAction depends on it.
         */
        HashMap actions;
        MouseListener trigger;
        
        public EditPopupMenu(JTextComponent TC) {
            super("Edit");
            
            // component associated with PopupMenu
            this.TC = TC;
            // Must be built before the addAction calls below, which look up their actions here.
            actions = Util.createActionTable(TC);
            
            // Standard Edit functions.
            cutMI = addAction("cut-to-clipboard", "Cut");
            copyMI = addAction("copy-to-clipboard", "Copy");
            pasteMI = addAction("paste-from-clipboard", "Paste");
            selectMI = addAction("select-all", "Select All");
            addSeparator();
            // Adding the actions directly makes these items follow the actions' enabled state and
            // name, so Undo and Redo grey out and relabel as edits happen.
            undoMI = add(undoAct);
            redoMI = add(redoAct);
            
            // Set Redo/Undo Actions
            undoAct.setRedoAction(redoAct);
            // Every edit of the component's current document now goes into this menu's manager. A
            // document set on the component later is not watched.
            TC.getDocument().addUndoableEditListener(
                new PopupUndoableEditListener(undoAct,
                redoAct, undo));
            
            // Add MouseListener to associated component
            PopupListener listener = new PopupListener(this);
            // The platform's popup click on the component now opens this popup.
            TC.addMouseListener(listener);
        }
        
        private JMenuItem addAction(String akey, String name) {
            // The item takes its behaviour from the component's action, and only the visible text
            // is replaced; for example, "cut-to-clipboard" is shown as "Cut".
            JMenuItem mi = add((Action)actions.get(akey));
            mi.setText(name);
            return mi;
        }
        
        /**
         * Passing false greys out the items that change text. Copy and Select All stay on, since
         * they only read it.
         */
        public void setMutable(boolean mutabool) {
            // Only disable the following functions
            // upon creation of a non-mutable textcomponent.
            cutMI.setEnabled(mutabool);
            pasteMI.setEnabled(mutabool);
            undoMI.setEnabled(mutabool);
            redoMI.setEnabled(mutabool);
            
            // selectMI and copyMI always remain functional,
            // so we leave them out.
        }
        
        /**
         * Turns the undo and redo items on or off together, regardless of what the manager can
         * currently undo or redo.
         */
        public void setUndoEnabled(boolean undoBool) {
            // Disable/enable the following functions
            // depending on quantity of available undo/redo actions
            // on a specific JTextComponent
            undoMI.setEnabled(undoBool);
            redoMI.setEnabled(undoBool);
        }
    }
    
    // Builds font menu selectable items for families.
    // Applies fonts to text of active JTextComponent.
    public static JMenu createFontFamilyMenu(String title, final JTextComponent tc) {
        // Family names are the item labels and are applied exactly as written; the shared listener
        // reads them back from the clicked item.
        String[] familyStr = {"Arial", "Courier", "Times"};
        JMenu familyMenu = new JMenu(title);
        JMenuItem[] items = new JMenuItem[familyStr.length];
        
        ActionListener menuListener = new ActionListener() {
            String fam = "";
            
            public void actionPerformed(ActionEvent e) {
                JMenuItem mi = (JMenuItem)(e.getSource());
                // The listener acts only for items inside this menu, so a click from any other
                // source is ignored.
                if (familyMenu.isMenuComponent(mi)) {
                    fam = mi.getText();
                    if (tc instanceof JTextPane) {
                        SimpleAttributeSet sas;
                        sas = new SimpleAttributeSet();
                        // With replace set to false, only the family attribute changes; the other
                        // attributes of the selected text stay as they are.
                        sas.addAttribute(StyleConstants.FontFamily, fam);
                        ((JTextPane)tc).setCharacterAttributes(sas, false);
                    } else {
                        // Other text components have a single font, so a new font with the chosen
                        // family and the current style and size replaces it for all their text.
                        tc.setFont(
                                new Font(fam,
                                tc.getFont().getStyle(),
                                tc.getFont().getSize()
                                )
                                );
                    }
                }
            }
        };
        for (int i = 0; i < familyStr.length; i++) {
            items[i] = new JMenuItem(familyStr[i]);
            items[i].addActionListener(menuListener);
            familyMenu.add(items[i]);
        }
        return familyMenu;
    }
    
    // Builds font menu selectable items for sizes.
    // Applies fonts to text of active JTextComponent.
    public static JMenu createFontSizeMenu(String title, final JTextComponent tc) {
        // The labels double as point sizes and must stay numeric, because the listener parses the
        // clicked item's text.
        String[] sizeStr = {"8", "10", "12", "14", "16", "20", "24", "30", "42","56"};
        final JMenu sizeMenu = new JMenu(title);
        JMenuItem[] items = new JMenuItem[sizeStr.length];
        
        ActionListener menuListener = new ActionListener() {
            Integer size;
            
            public void actionPerformed(ActionEvent e) {
                JMenuItem mi = (JMenuItem)(e.getSource());
                if (sizeMenu.isMenuComponent(mi)) {
                    // For example, clicking "14" gives 14, which becomes the selection's font size
                    // or the size of the rebuilt font.
                    size = new Integer(Integer.parseInt(mi.getText()));
                    if (tc instanceof JTextPane) {
                        SimpleAttributeSet sas = new SimpleAttributeSet();
                        sas.addAttribute(StyleConstants.FontSize, size);
                        ((JTextPane)tc).setCharacterAttributes(sas, false);
                    } else {
                        tc.setFont(
                                new Font(tc.getFont().getName(),
                                tc.getFont().getStyle(),
                                size.intValue()
                                )
                                );
                    }
                }
            }
        };
        for (int i = 0; i < sizeStr.length; i++) {
            items[i] = new JMenuItem(sizeStr[i]);
            items[i].addActionListener(menuListener);
            sizeMenu.add(items[i]);
        }
        return sizeMenu;
    }
    
    // Builds font menu selectable items for styles.
    // Applies fonts to text of active JTextComponent.
    public static JMenu createFontStyleMenu(String title, final JTextComponent tc) {
        // The order matters: the listener compares the clicked text against these entries by
        // index. On other components, the text is used as the style part of a Font.decode string.
        String[] styleStr = {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"};
        final JMenu styleMenu = new JMenu(title);
        JMenuItem[] items = new JMenuItem[styleStr.length];
        
        ActionListener menuListener = new ActionListener() {
            String styleVal;
            Boolean on = new Boolean(true);
            Boolean off = new Boolean(false);
            
            public void actionPerformed(ActionEvent e) {
                JMenuItem mi = (JMenuItem)(e.getSource());
                if (styleMenu.isMenuComponent(mi)) {
                    styleVal = mi.getText();
                    // For components other than JTextPane, the font is rebuilt by decoding
                    // name-style-size; for example, Arial at size 12 with BOLD picked decodes
                    // "Arial-BOLD-12".
                    if (tc instanceof JTextPane) {
                        SimpleAttributeSet sas = new SimpleAttributeSet();
                        // On a JTextPane the attributes merge into the selection, so BOLD sets
                        // only Bold and leaves Italic untouched; picking BOLD after ITALIC gives
                        // bold italic. PLAIN is the only choice that clears both.
                        if (styleVal.equals(styleStr[0])) {
                            sas.addAttribute(StyleConstants.Italic, off);
                            sas.addAttribute(StyleConstants.Bold, off);
                        } else if (styleVal.equals(styleStr[1])) {
                            sas.addAttribute(StyleConstants.Bold, on);
                        } else if (styleVal.equals(styleStr[2])) {
                            sas.addAttribute(StyleConstants.Italic, on);
                        } else if (styleVal.equals(styleStr[3])) {
                            sas.addAttribute(StyleConstants.Italic, on);
                            sas.addAttribute(StyleConstants.Bold, on);
                        }
                        
                        ((JTextPane)tc).setCharacterAttributes(sas, false);
                    } else {
                        // Grab the current Font Name and size and rebuild the font
                        // with Font.decode(String str);
                        tc.setFont(Font.decode(tc.getFont().getName() + "-" + styleVal + "-" + tc.getFont().getSize()));
                    }
                }
            }
        };
        for (int i = 0; i < styleStr.length; i++) {
            items[i] = new JMenuItem(styleStr[i]);
            items[i].addActionListener(menuListener);
            styleMenu.add(items[i]);
        }
        return styleMenu;
    }
    
    // Main font menu, containing JTextComponent font size, family and style submenus.
    // Applies fonts to text of active JTextComponent.
    public static JMenu createFontMenu(String title, JTextComponent tc) {        
        // The three submenus are built independently, each with its own listener on the same
        // component. A pick in one keeps the font settings the others last applied.
        JMenu mainFontMenu = new JMenu(title);
        final JMenu familyMenu = createFontFamilyMenu("Family", tc);
        final JMenu sizeMenu = createFontSizeMenu("Size", tc);
        final JMenu styleMenu = createFontStyleMenu("Style", tc);
        
        mainFontMenu.add(sizeMenu);
        mainFontMenu.add(familyMenu);
        mainFontMenu.add(styleMenu);
        return mainFontMenu;
    }
    
    // Font menu with radio button submenus for size, style and family.
    // Applies the combined selection to the whole JTextComponent.
    public static JMenu createRadioFontMenu(String title, final JTextComponent tc) {
        // Unlike the other builders, this one keeps the last pick from each submenu and applies
        // the combination to the whole component, never to a JTextPane selection.
        JMenu resultMenu = new JMenu(title);
        //Font Family Items
        String[] familyStr = {"Arial", "Courier", "Times"};
        final JMenu familyMenu = new JMenu("Family");
        // One ButtonGroup per submenu keeps at most one radio item selected in each.
        ButtonGroup familyGroup = new ButtonGroup();
        JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[familyStr.length];

        //Font Style Items
        String[] styleStr = {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"};
        final JMenu styleMenu = new JMenu("Style");
        ButtonGroup styleGroup = new ButtonGroup();
        JRadioButtonMenuItem[] items1 = new JRadioButtonMenuItem[styleStr.length];

        //Font Size Items
        String[] sizeStr = {"8", "10", "12", "14", "16", "20", "24", "30", "42", "56"};
        final JMenu sizeMenu = new JMenu("Size");
        ButtonGroup sizeGroup = new ButtonGroup();
        JRadioButtonMenuItem[] items2 = new JRadioButtonMenuItem[sizeStr.length];

        // A single listener serves all three submenus. Its fields hold the last family, style and
        // size chosen, with the style starting as PLAIN.
        ActionListener menuListener = new ActionListener() {

            String fam = "";
            String style = "PLAIN";
            String size = "";

            public void actionPerformed(ActionEvent e) {
                JMenuItem mi = (JMenuItem) (e.getSource());
                // Anything not found in the family or size submenu is taken as a style. This holds
                // because the listener is added only to items of these three submenus.
                if (familyMenu.isMenuComponent(mi)) {
                    fam = mi.getText();
                } else if (sizeMenu.isMenuComponent(mi)) {
                    size = mi.getText();
                } else {
                    style = mi.getText();
                }
                // For example, picking Courier, then 14, then BOLD decodes "Courier-BOLD-14".
                tc.setFont(Font.decode(fam + "-" + style + "-" + size));

            }
        };
        for (int i = 0; i < familyStr.length; i++) {
            items[i] = new JRadioButtonMenuItem(familyStr[i]);
            items[i].addActionListener(menuListener);
            familyMenu.add(items[i]);
            familyGroup.add(items[i]);
        }

        for (int i = 0; i < styleStr.length; i++) {
            items1[i] = new JRadioButtonMenuItem(styleStr[i]);
            items1[i].addActionListener(menuListener);
            styleMenu.add(items1[i]);
            styleGroup.add(items1[i]);
        }

        for (int i = 0; i < sizeStr.length; i++) {
            items2[i] = new JRadioButtonMenuItem(sizeStr[i]);
            items2[i].addActionListener(menuListener);
            sizeMenu.add(items2[i]);
            sizeGroup.add(items2[i]);
        }
        // Submenus are added in size, style, family order, which differs from the order they are
        // built in.
        resultMenu.add(sizeMenu);
        resultMenu.add(styleMenu);
        resultMenu.add(familyMenu);
        return resultMenu;
    }
}
