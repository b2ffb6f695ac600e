/*
 * Main window for joining FCS list mode files. Add reads a file through FileReader, asks ClipBox
 * how many cells to drop and appends the accepted FileSpec to files; Write passes files to
 * FileReader.write; Reset empties the list. The pBytes field carries the first added file's bytes
 * per cell into every later read, so all listed files share one cell size, and -1 means no file
 * yet.
 */
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Hackit extends JFrame implements ActionListener {
    
	static final JMenuBar mainMenuBar = new JMenuBar();
	protected JMenu fileMenu;
	protected JMenu editMenu;
	
    public static final int MAXPARS=16;
    public static final String READY="Ready..\n";
    JButton addB, writeB, resetB;
    JScrollPane jsp;
    JTextArea textA;
    FileReader reader;
    ClipBox clipper;
    Vector files;
    int pBytes;

    public Hackit() {
		super("Hackit: FCS Concatenator");
	    
		JPanel buttons;
		// Closing the window ends the process.
		addWindowListener(new WindowAdapter() { 
			public void windowClosing(WindowEvent e) {
		   		System.exit(0);
			};
		});
	
		reader=new FileReader(this);
		clipper=new ClipBox(this);
		
		buttons=new JPanel();
		buttons.setLayout(new GridLayout(1,3));
		addB=new JButton("Add an Input File");
		addB.addActionListener(this);
		writeB=new JButton("Write Output File");
		writeB.addActionListener(this);
		resetB=new JButton("Reset");
		resetB.addActionListener(this);
		buttons.add(addB);
		buttons.add(resetB);
		buttons.add(writeB);
		textA=new JTextArea("Program for clipping and joining FCS list mode data files.\n");
		jsp=new JScrollPane(textA);
		getContentPane().add("Center",jsp);
		getContentPane().add("South",buttons);
		setSize(new Dimension(600,300));
		setLocation(new Point(400,0));
		// reset uses writeB and resetB, so it must run after they are built.
		reset();
		setVisible(true);
    }

    public void actionPerformed(ActionEvent evt) {
	if (evt.getSource()==addB) addFile();
	else if (evt.getSource()==writeB) writeFile();	
	else if (evt.getSource()==resetB) reset();
	
    }

    private void addFile() {
	FileSpec fs;
	try{
	    // read returns null on a cancelled dialog or a different cell size, and throws after
	    // showing its own message when the file is bad; the catch below drops that exception.
	    if ((fs=reader.read(pBytes))!=null) {
		clipper.set(fs.pathname, fs.total);
		clipper.setVisible(true);
		// setVisible(true) on the modal ClipBox blocked until OK or Cancel, so the status is final
		// here.
		if (clipper.getStatus()) {
		    fs.clip=clipper.getClip();
		    fs.retain=clipper.getRetain();
		    textA.append(fs.pathname+" Total: "+fs.total
				 +" Clip first "+fs.clip
				 +" Clip last "+(fs.total-fs.retain-fs.clip)+'\n');
		    files.addElement(fs);
		    pBytes=fs.pBytes;
		    writeB.setEnabled(true);
		    resetB.setEnabled(true);
		}
	    }
	}catch(Exception ex){}
    }

    private void writeFile() {
		String name;
		if ((name=reader.write(files))!=null) {
		    textA.append(name+" Written.\n");
		    reset();
		} 
		else {
		    textA.append("No file written.\n");
		}
	}
	
    private void reset() {
		files=new Vector();
		// -1 makes the expectedBytes>0 test in read fail, so the next file is not size-checked.
		pBytes=-1;
		writeB.setEnabled(false);
		resetB.setEnabled(false) ;
		textA.append(READY);
    }

	public static void main(String[] args) {
        new Hackit();
    }
}
