/*
 * Builds small FCS 2.0 list-mode files in a temporary folder, feeds them to Hackit through Add
 * with queued dialog answers, and checks the text area, the buttons and the file list. For Write,
 * it reads the output back and compares offsets, $TOT, the rest of the text segment and the joined
 * cell bytes. Each test runs after start installs the fake chooser and starts the answering timer.
 * Answers must be queued before a button is clicked, because the click returns only once every
 * modal dialog it opens is closed.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Drives the real window: buttons are pressed from the test's thread, and each modal dialog the
 * program opens is answered on the event thread by the next queued step. Only the operating
 * system's file chooser is replaced.
 */
public class HackitTest {
    /** Bytes per cell of the files with two 16-bit parameters. */
    static final int CELL=4;

    /**
     * The folder and its files are deleted after each test.
     */
    @Rule public TemporaryFolder tmp=new TemporaryFolder();
    /**
     * Stops a test whose dialog no queued step answers, since that click would otherwise never
     * return.
     */
    @Rule public Timeout guard=Timeout.seconds(30);

    Hackit hackit;
    Chooser chooser;
    /**
     * Filled on the test thread and drained by the timer on the event thread, so it has to be a
     * concurrent queue; seen is synchronized for the same reason.
     */
    final Queue<Consumer<JDialog>> steps=new ConcurrentLinkedQueue<>();
    final List<String> seen=Collections.synchronizedList(new ArrayList<>());
    /**
     * The step is only peeked until a showing JDialog exists, so an answer is not spent before its
     * dialog opens; at most one step runs per 100 ms tick.
     */
    final Timer answerer=new Timer(100, e -> {
	Consumer<JDialog> step=steps.peek();
	if (step!=null)
	    for (Window w : Window.getWindows())
		if (w.isShowing() && w instanceof JDialog) {
		    steps.poll();
		    step.accept((JDialog)w);
		    return;
		}
    });

    /** Stands in for the file chooser: show() returns at once with the file the test names. */
    static class Chooser extends FileDialog {
	/**
	 * Split into directory and name, whose concatenation gives back this path because the
	 * directory ends with a separator.
	 */
	File next;
	Chooser(Hackit hackit) { super(hackit); }
	public void show() {}
	public String getFile() { return next.getName(); }
	public String getDirectory() { return next.getParent()+File.separator; }
    }

    @Before public void start() {
	hackit=new Hackit();
	chooser=new Chooser(hackit);
	hackit.reader.fd=chooser;
	answerer.start();
    }

    @After public void stop() {
	answerer.stop();
	// Disposing every window keeps a leftover dialog from being answered by the next test's steps.
	for (Window w : Window.getWindows()) w.dispose();
    }

    /** An FCS 2.0 list-mode file: $TOT says tot, the data holds cells cells, pad follows the text. */
    File fcs(String name, int pars, int tot, int cells, String pad) throws IOException {
	// The text segment uses "/" as its delimiter and declares integers, list mode and 16-bit
	// parameters with range 1024.
	StringBuilder text=new StringBuilder("/$BYTEORD/1,2/$DATATYPE/I/$MODE/L/$PAR/"+pars+"/$TOT/"+tot+"/");
	for (int p=1; p<=pars; p++) text.append("$P"+p+"B/16/$P"+p+"R/1024/$P"+p+"N/FL"+p+"/");
	// Padding leaves spare room after the last key, so a $TOT that gains a digit can fit without
	// moving the data.
	text.append(pad);
	// Two bytes per 16-bit value, so a 2-parameter cell takes CELL bytes.
	byte data[]=new byte[cells*pars*2];
	for (int i=0; i<data.length; i++) data[i]=(byte)(name.hashCode()+i*7);
	// The preamble is 58 bytes: "FCS2.0", four spaces and six 8-wide fields. With 2 parameters and
	// $TOT 9, the text is 102 characters, so the data starts at 160.
	int ds=58+text.length();
	// End offsets are inclusive, hence the -1; the two zero fields declare no analysis segment.
	String head=String.format("FCS2.0    %8d%8d%8d%8d%8d%8d", 58, ds-1, ds, ds+data.length-1, 0, 0);
	ByteArrayOutputStream out=new ByteArrayOutputStream();
	out.write((head+text).getBytes());
	out.write(data);
	File f=new File(tmp.getRoot(), name);
	Files.write(f.toPath(), out.toByteArray());
	return f;
    }

    /** Header start, header end, data start and data end from a file's preamble. */
    static int[] offsets(byte b[]) {
	int o[]=new int[4];
	// Each offset is an 8-character field starting at byte 10, padded with spaces, which trim
	// removes.
	for (int i=0; i<4; i++) o[i]=Integer.parseInt(new String(b, 10+8*i, 8).trim());
	return o;
    }

    static byte[] cells(File f, int from, int count) throws IOException {
	byte b[]=Files.readAllBytes(f.toPath());
	int ds=offsets(b)[2];
	// Example: from 2, count 6 copies bytes ds+8 up to ds+32.
	return Arrays.copyOfRange(b, ds+from*CELL, ds+(from+count)*CELL);
    }

    static String labels(Container c) {
	String s="";
	// Label texts are joined with no separator, so a single-label dialog yields exactly its
	// message.
	for (Component k : c.getComponents())
	    s+=k instanceof JLabel ? ((JLabel)k).getText() : k instanceof Container ? labels((Container)k) : "";
	return s;
    }

    static Consumer<JDialog> clip(String first, String last) {
	return d -> {
	    // The field values are counts of cells dropped from each end; empty fields are listed as
	    // 0.
	    ClipBox c=(ClipBox)d;
	    c.clipStartT.setText(first);
	    c.clipEndT.setText(last);
	    c.okF.doClick();
	};
    }

    Consumer<JDialog> ack() {
	// Records the message before closing it, so seen keeps the dialogs in the order they appeared.
	return d -> { seen.add(labels(d.getContentPane())); ((Message)d).ackButton.doClick(); };
    }

    /** Presses Add with the chooser on f; the steps answer the dialogs that follow, in order. */
    @SafeVarargs
    final void add(File f, Consumer<JDialog>... answers) {
	chooser.next=f;
	steps.addAll(Arrays.asList(answers));
	hackit.addB.doClick();
	// An unused step means a dialog the test expected never opened.
	assertTrue("every expected dialog came up", steps.isEmpty());
    }

    String text() {
	return hackit.textA.getText();
    }

    @Test public void startShowsWindowReady() {
	assertTrue(hackit.isShowing());
	assertTrue(text().endsWith(Hackit.READY));
	assertTrue(hackit.addB.isEnabled());
	assertFalse(hackit.writeB.isEnabled());
	assertFalse(hackit.resetB.isEnabled());
    }

    @Test public void addListsEachFile() throws IOException {
	File a=fcs("a.fcs", 2, 9, 9, ""), b=fcs("b.fcs", 2, 7, 7, "");
	add(a, clip("2", "1"));
	add(b, clip("", ""));
	assertTrue(text().contains(a.getPath()+" Total: 9 Clip first 2 Clip last 1\n"));
	assertTrue(text().contains(b.getPath()+" Total: 7 Clip first 0 Clip last 0\n"));
	assertTrue(hackit.writeB.isEnabled() && hackit.resetB.isEnabled());
    }

    /**
     * The first file fixes a width of two parameters. A 3-parameter file and 100 zero bytes are
     * refused. A $TOT of 6 over 5 cells only warns, then still asks for clipping.
     */
    @Test public void addRefusesOtherWidthAndNonFcsButOnlyWarnsOfSize() throws IOException {
	add(fcs("a.fcs", 2, 9, 9, ""), clip("", ""));
	File wide=fcs("wide.fcs", 3, 5, 5, ""), junk=new File(tmp.getRoot(), "junk.fcs");
	Files.write(junk.toPath(), new byte[100]);
	add(wide, ack());
	add(junk, ack());
	File odd=fcs("odd.fcs", 2, 6, 5, "");
	add(odd, ack(), clip("", ""));
	assertEquals(Arrays.asList("This file incompatible with previous", "File is not FCS type",
				   "Warning: Total Cells vs Data Size Discrepancy"), seen);
	assertFalse(text().contains(wide.getPath()) || text().contains(junk.getPath()));
	assertTrue(text().contains(odd.getPath()+" Total: 6"));
	assertEquals(2, hackit.files.size());
    }

    @Test public void clipRejectsIllegalRangeAndCancelOrCloseAddsNothing() throws IOException {
	File a=fcs("a.fcs", 2, 9, 9, "");
	// Dropping 4 and 5 of 9 cells leaves none, so the box stays open showing ILLEGAL and the next
	// step reads it; dropping 0 and 8 keeps one cell.
	add(a, clip("4", "5"), d -> seen.add(((ClipBox)d).errorL.getText()), clip("", "8"));
	assertEquals(Arrays.asList("ILLEGAL!"), seen);
	assertTrue(text().contains(a.getPath()+" Total: 9 Clip first 0 Clip last 8\n"));
	Consumer<JDialog> close=d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
	add(a, close);
	add(a, clip("9", ""), close);
	add(a, d -> ((ClipBox)d).canF.doClick());
	assertEquals(1, hackit.files.size());
	// Counts occurrences of "Total:", one per listed file.
	assertEquals(1, text().split("Total:").length-1);
    }

    @Test public void resetEmptiesListAndAcceptsAnyWidth() throws IOException {
	add(fcs("a.fcs", 2, 9, 9, ""), clip("", ""));
	hackit.resetB.doClick();
	assertTrue(hackit.files.isEmpty());
	assertFalse(hackit.writeB.isEnabled() || hackit.resetB.isEnabled());
	assertTrue(text().endsWith(Hackit.READY));
	// After reset, no width is held, so three parameters are accepted.
	add(fcs("wide.fcs", 3, 5, 5, ""), clip("", ""));
	assertEquals(1, hackit.files.size());
    }

    /** Checks the offsets, the data start moved by shift, the new $TOT, the rest of the header and the data. */
    static void written(File f, File first, int tot, int shift, byte expected[]) throws IOException {
	byte b[]=Files.readAllBytes(f.toPath()), in[]=Files.readAllBytes(first.toPath());
	int o[]=offsets(b), i[]=offsets(in);
	String header=new String(b, o[0], o[1]-o[0]+1);
	assertEquals(new String(in, i[0], i[1]-i[0]+1).trim(),
		     header.replace("/$TOT/"+tot+"/", "/$TOT/9/").trim());
	// Data must follow the text with no gap, and the inclusive end must be the file's last byte.
	assertEquals(o[1]+1, o[2]);
	assertEquals(i[2]+shift, o[2]);
	assertEquals(o[2]+expected.length-1, o[3]);
	assertEquals(o[3]+1, b.length);
	assertArrayEquals(expected, Arrays.copyOfRange(b, o[2], b.length));
    }

    byte[] join(byte[]... parts) throws IOException {
	ByteArrayOutputStream out=new ByteArrayOutputStream();
	for (byte p[] : parts) out.write(p);
	return out.toByteArray();
    }

    @Test public void writeJoinsRetainedCellsIntoChosenFolder() throws IOException {
	File a=fcs("a.fcs", 2, 9, 9, "    "), b=fcs("b.fcs", 2, 7, 7, "");
	add(a, clip("2", "1"));
	add(b, clip("", "3"));
	// The dotted folder name shows that only the file name gains the .hak extension.
	chooser.next=new File(tmp.newFolder("out.d"), "joined");
	hackit.writeB.doClick();
	File hak=new File(chooser.next.getPath()+".hak");
	assertTrue(text().contains(hak.getPath()+" Written.\n"));
	// Keeping 6 of a's 9 cells and 4 of b's 7 gives $TOT 10. Its extra digit fits in a's four
	// spaces of padding, so the data start does not move.
	written(hak, a, 10, 0, join(cells(a, 2, 6), cells(b, 0, 4)));
	assertTrue(hackit.files.isEmpty());
	// A file with fewer cells than its $TOT fails the write with a message and stays listed.
	add(fcs("short.fcs", 2, 6, 5, ""), ack(), clip("", ""));
	chooser.next=new File(tmp.getRoot(), "short");
	// The write error's acknowledgement is queued before the click, for the same blocking reason
	// as in add; index 1 skips the earlier size warning.
	steps.add(ack());
	hackit.writeB.doClick();
	assertEquals("Error writing output file!", seen.get(1));
	assertTrue(text().endsWith("No file written.\n"));
	assertEquals(1, hackit.files.size());
    }

    @Test public void writeGrowsHeaderWhenTotHasNoRoom() throws IOException {
	File a=fcs("a.fcs", 2, 9, 9, ""), b=fcs("b.fcs", 2, 9, 9, "");
	add(a, clip("", ""));
	add(b, clip("", ""));
	chooser.next=new File(tmp.getRoot(), "grow.fcs");
	hackit.writeB.doClick();
	// Two unclipped 9-cell files give $TOT 18. With no padding, the extra digit pushes the data
	// start one byte later.
	written(new File(tmp.getRoot(), "grow.hak"), a, 18, 1, join(cells(a, 0, 9), cells(b, 0, 9)));
    }
}
