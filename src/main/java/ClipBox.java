/*
 * Modal dialog that asks how many cells to drop from the start and the end of one input file. The
 * owner calls set with the file's name and cell total, then setVisible(true), which blocks until
 * OK on a valid range or Cancel hides the dialog. getStatus then says whether a range was
 * accepted, and only in that case do getClip and getRetain hold the user's choice.
 */
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ClipBox extends JDialog implements ActionListener {
    /**
     * ZERO fills the fields with spaces, which trim to an empty string that fails to parse and so
     * counts as 0.
     */
    private static String BLANK="        ", ILLEGAL="ILLEGAL!", ZERO="     ";
    Hackit hackit;
    JButton canF;
    JButton okF;
    JTextField clipStartT, clipEndT;
    JLabel titleL, errorL;
    private boolean statusOK;
    private int nStart, nEnd;
    private int total;
    private String name;
    
    ClipBox(Hackit hackit) {
	super(hackit,"Set Cell Clipping",true);
	JLabel clipStartL, clipEndL;
	JPanel p;
	this.hackit=hackit;
	getContentPane().setLayout(new GridLayout(4,1));
	titleL=new JLabel("File pathname, total cells");
	getContentPane().add(titleL);
	p=new JPanel();
	p.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));

	clipStartL=new JLabel("Cells to clip from beginning:");
	clipStartT=new JTextField(5); clipStartT.setText(ZERO);
	p.add(clipStartL); p.add(clipStartT);
	clipEndL=new JLabel("Cells to clip from end:");
	clipEndT=new JTextField(5); clipEndT.setText(ZERO);
	p.add(clipEndL); p.add(clipEndT);	
	getContentPane().add(p);
	errorL=new JLabel(BLANK);
	getContentPane().add(errorL);
	
	p=new JPanel();
	p.setLayout(new GridLayout(1,2));
	okF=new JButton("OK"); okF.addActionListener(this);
	canF=new JButton("Cancel"); canF.addActionListener(this);
	p.add(okF); p.add(canF);
	getContentPane().add(p);
	getRootPane().setDefaultButton(okF);
	pack();
    }

    public void actionPerformed(ActionEvent evt) {
	Object target=evt.getSource();
	boolean done=false;
	if (target!=okF && target!=canF)
	    return;

	if (target==okF) {
	    try {nStart=Integer.valueOf(clipStartT.getText().trim()).intValue();} catch (Exception e) {nStart=0;}
	    try {nEnd=Integer.valueOf(clipEndT.getText().trim()).intValue();} catch (Exception e) {nEnd=0;}
	    // At least one cell must stay: with total 100, clipping 10 and 20 is accepted, but 50 and
	    // 50 is not, since 100 is not below 100.
	    if (nStart+nEnd<total && nStart>=0 && nEnd>=0)
		done=true;
	    else {
		set(name, total);
		// set has just reset both fields and statusOK, so the user re-enters the range while the
		// dialog stays open.
		errorL.setText(ILLEGAL);
	    }
	    statusOK=done;
	}
	else {statusOK=false; done=true;}
	if (done) {
	    errorL.setText(BLANK);
	    // Hiding the modal dialog returns control to whoever called setVisible(true).
	    setVisible(false);
	}
    }

    public void set(String name, int total) {
	this.total=total;
	this.name=name;
	// Only OK on an accepted range sets this, so closing the dialog counts as a cancel.
	statusOK=false;
	titleL.setText(name+" Total cells: "+total);
	clipStartT.setText(ZERO);
	clipEndT.setText(ZERO);
	pack();
    }

    public void setVisible(boolean tf) {
	// Each showing places the dialog over the main window.
	if (tf) setLocation(hackit.getLocation());
	super.setVisible(tf);
    }

    public int getClip() {
	return nStart;
    }

    public int getRetain() {
	// Cells kept after both clips, e.g. 100-10-20 = 70.
	return total-nStart-nEnd;
    }

    public boolean getStatus() {
	return statusOK;
    }

}
