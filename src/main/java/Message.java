/*
 * Modal dialog showing one line of text and an acknowledge button. The constructor displays it, so
 * creating a Message blocks until the button hides it; ok turns true only on that press, and
 * closing the window instead leaves it false.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Message extends JDialog implements ActionListener {
    JFrame hackit;
    JButton ackButton;
    boolean ok=false;

    public Message(JFrame hackit, String msg){
	this(hackit,msg,"OK?");
    }
    
    Message(JFrame hackit, String msg, String ack) {
	super(hackit,"message",true);
	this.hackit=hackit;
	JPanel p1=new JPanel();
	JLabel label=new JLabel(msg);
        p1.add(label);
	ackButton=new JButton(ack);
	ackButton.addActionListener(this);
	p1.add(ackButton);
	getRootPane().setDefaultButton(ackButton);
	getContentPane().add("North",p1);
	pack();
	setVisible(true);
    }
    
    public void setVisible(boolean t) {
	// Uses hackit, which the constructor sets before showing the dialog.
	if (t) setLocation(hackit.getLocation());
	super.setVisible(t);
    }
    
    public boolean ok(){ 
	return ok;
    }

    public void actionPerformed(ActionEvent e){
	ok=true;
	setVisible(false);
    }
}
