package util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// --------------------------------------------
// ProgressDialog
// convenience class
// --------------------------------------------

// JDialog with a progress bar, a notes TextArea and "Cancel" JButton, where
// JProgressBar messages can be read and dialog can be canceled.
// Dialog is resizable and note area contents are scrollable.
public class ProgressDialog extends JDialog implements ActionListener {
    JProgressBar bar;
    JTextArea msgTA;
    /**
     * Set by the Cancel button or setCanceled, and read by the worker through isCanceled.
     */
    volatile boolean canceled = false;
    
    public ProgressDialog(Frame frame, String title, String note, boolean modal, int min, int max) {
        super(frame, title, modal);
        bar = new JProgressBar(min, max);
        msgTA = new JTextArea(note, 5, 30);
        JButton btn = new JButton("Cancel");
        btn.addActionListener(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(bar, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(msgTA), BorderLayout.CENTER);
        getContentPane().add(btn, BorderLayout.SOUTH);
        // Closing through the window frame disposes the dialog without setting canceled; only the
        // Cancel button sets the flag.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE); 
        pack();
        btn.grabFocus();
    }
    
    public void setCanceled(boolean boo) {
        canceled = boo;
    }
    
    public boolean isCanceled() {
        return canceled;
    }
    
    public void setValue(int i) {
        bar.setValue(i);
    }
    
    public void setIndeterminate(boolean boo) {
        bar.setIndeterminate(boo);
    }
    
    public void setLineWrap(boolean boo) {
        msgTA.setLineWrap(boo);
    }
    
    public void setNote(String str) {
        msgTA.setText(str);
    }
    
    public void appendNote(String str) {
        msgTA.append(str);
    }
    
    // Cancels dialog upon button click. NOTE: canceling a dialog this way
    // only sets the canceled flag; any worker thread has to check
    // isCanceled() itself to stop.
    public void actionPerformed(ActionEvent ae) {
        canceled = true;
        dispose();
    }
}
