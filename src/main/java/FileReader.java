/*
 * Reads the header of an FCS list mode file picked in a file dialog, and writes several such files
 * joined into one. read calls readHeader, which fills the shared fields (offsets, preamble,
 * header, total, pBytes), then packs them into a FileSpec. write sums the retained cells of the
 * given FileSpecs and reuses the first one's preamble and header with $TOT replaced and offsets
 * recomputed. It then copies each file's kept data bytes in turn. One FileDialog serves both, with
 * its mode switched before each show, and failures are reported through Message dialogs.
 */
import java.awt.FileDialog;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FileReader {
    static final int OFFSETS=10;
    /**
     * Upper bound on the copy buffer in write; smaller outputs get a buffer of exactly their data
     * size.
     */
    static final int MAXBUFFER=1048576;
    static final String EXTENSION=".hak";

    public Hackit hackit;
    public String name, pathname, fcsVersion;
    /**
     * File byte positions with inclusive ends, so the header spans hdrEnd-hdrStrt+1 bytes.
     */
    private int hdrStrt, hdrEnd, dataStrt, dataEnd;
    public byte mode;
    private String date, btim, etim;
    public String title;
    public int total, nPars;
    /**
     * pBytes is the sum of the per-parameter bit widths divided by 8, the size of one cell's
     * record.
     */
    private int pBits[], pBytes;
    public String parname[], parstain[];
    private int readIndex;
    private byte header[], preamble[];
    FileDialog fd=null;
    Message msg;

    byte totalKey[]={'$','T','O','T'},
         systemKey[]={'$','S','Y','S'},
         parnumKey[]={'$','P','A','R'};

    /**
     * The 'n' at index BITINDEX is a placeholder that numberedKey replaces with a parameter
     * number.
     */
    byte bitKey[]={'$','P','n','B'},
         rngKey[]={'$','P','n','R'},
         grngKey[]={'$','G','n','R'},
	 parnameKey[]={'$','P','n','N'},
         dateKey[]={'$','D','A','T','E'},
         btimKey[]={'$','B','T','I','M'},
         etimKey[]={'$','E','T','I','M'},
         titleKey[]={'T','I','T','L','E'},
         title2Key[]={'S','A','M','P','L','E',' ','I','D'},
         modeKey[]={'$','M','O','D','E'},
	    acqparnumKey[]={'P','A','R','I','N'};

    final int BITINDEX=2;
    final int FCSPREAMBLESIZE=74;
    /**
     * After the version field come offset fields of FCSOFFSETSIZE characters each, held as
     * space-padded decimal text.
     */
    final int FCSVERSIONSIZE=10;
    final int FCSOFFSETSIZE=8;
    
    public FileReader(Hackit hackit) {
	this.hackit=hackit;
	if (fd==null)
	    fd=new FileDialog(hackit,"Input FCS data file");
	pBits=new int[Hackit.MAXPARS];
	parname=new String[Hackit.MAXPARS];
	parstain=new String[Hackit.MAXPARS];
    }


    /**
     * An expectedBytes of 0 or below skips the cell-size check; otherwise a file with a different
     * size per cell gives null, as does a cancelled dialog. A header failure shows a message and
     * then throws FCSFileSpecException from the finally block.
     */
    public FileSpec read(int expectedBytes) throws FCSFileSpecException {
	boolean failure=false;

	fd.setMode(FileDialog.LOAD);
	fd.show();
	if ((name=fd.getFile())==null)
	    return null;
	pathname=fd.getDirectory()+name;

	try{readHeader(pathname);}
	catch(FileNotFoundException e){failure=true; msg=new Message(hackit,"File could not be opened");}
	catch(FileNotFCSTypeException e){failure=true; msg=new Message(hackit,"File is not FCS type");}
	catch(IllegalFCSFormatException | NumberFormatException e){failure=true; msg=new Message(hackit,"File not standard FCS list mode");}
	catch(IOException e){failure=true; msg=new Message(hackit,"File could not be read");}
	catch(OutOfMemoryError e){failure=true; msg=new Message(hackit,"Memory Error reading header");}
	finally{if (failure) throw new FCSFileSpecException();}

	if (expectedBytes>0 && expectedBytes!=pBytes) {
	    msg=new Message(hackit,"This file incompatible with previous");
	    return null;
	}

	// With inclusive ends the data should stop at dataStrt+pBytes*total-1, e.g. 1000+8*500-1 =
	// 4999; a mismatch only warns.
	if (dataStrt+pBytes*total-1!=dataEnd)
	    msg=new Message(hackit,"Warning: Total Cells vs Data Size Discrepancy");
	// The spec starts with nothing clipped and every cell retained; the caller adjusts clip and
	// retain afterwards.
	return new FileSpec(pathname,
			    hdrStrt,
			    hdrEnd,
			    dataStrt,
			    dataEnd,
			    total,
			    0,
			    total,
			    pBytes,
			    preamble,
			    header);
    }


    public String write(Vector files) {
	int num;
	if (files!=null && (num=files.size())>0) {
	    fd.setMode(FileDialog.SAVE);
	    fd.setFile("*"+EXTENSION);
	    fd.show();	    
	    if ((name=fd.getFile())==null)
		return null;
	    pathname=fd.getDirectory()+extend_name(name,EXTENSION);

	    FileOutputStream foup=null;
	    FileInputStream finp=null;
	    try{
		FileSpec fs=(FileSpec)files.elementAt(0);
		// The output's bytes per cell come from the first spec; read refused any file with another
		// size, so one value serves every input.
		int total=fs.retain, pBytes=fs.pBytes;
		byte header0[]=fs.header, preamble0[]=fs.preamble;
		byte buffer[];
		int i, hdrStrt=fs.hdrStrt, hdrEnd=fs.hdrEnd, dataStrt=fs.dataStrt, dataEnd=fs.dataEnd;
		for (i=1; i<num; i++) {
		    fs=(FileSpec)files.elementAt(i);
		    total+=fs.retain;
		}
		buffer=(total*pBytes>=MAXBUFFER?
			new byte[MAXBUFFER]:
			new byte[total*pBytes]);

		foup=new FileOutputStream(pathname); 
		// readHeader rejected headers without a positive $TOT, so replaceVal finds the key.
		byte newHeader[]=replaceVal(header0,totalKey,(String.valueOf(total)).trim().getBytes());
		// A header grown by replaceVal pushes hdrEnd out, and if it now reaches the data, the data
		// start moves to the byte after it.
		if (hdrEnd<newHeader.length-1+hdrStrt)
		    hdrEnd=hdrStrt+newHeader.length-1;
		if (hdrEnd>=dataStrt)
		    dataStrt=hdrEnd+1;
		dataEnd=dataStrt+total*pBytes-1;
		modifyPreamble(preamble0,hdrStrt,hdrEnd,dataStrt,dataEnd);
		foup.write(preamble0);
		foup.write(newHeader);
		// The preamble holds hdrStrt bytes, so the stream stands at hdrStrt+newHeader.length; the
		// spaces bring it to dataStrt, e.g. 256+1000 bytes then 244 spaces for dataStrt 1500.
		writeSkip(foup,dataStrt-newHeader.length-hdrStrt);

		for (i=0; i<num; i++) {
		    fs=(FileSpec)files.elementAt(i);
		    if ((finp=new FileInputStream(fs.pathname))==null)
			throw new FileNotFoundException("Input File can't be opened");
		    // Skips the clipped cells as well as everything before the data: dataStrt 1000, clip
		    // 10 and 8 bytes per cell start the copy at byte 1080.
		    finp.skip(fs.dataStrt+fs.clip*fs.pBytes);
		    int nBytes=fs.retain*pBytes, cBytes;
		    while (nBytes>0) {
			cBytes=(nBytes>MAXBUFFER?MAXBUFFER:nBytes);
			// read may return fewer bytes than asked, so the loop continues with the remainder.
			// At the end of a file shorter than its cells it returns -1, and the write fails.
			if ((cBytes=finp.read(buffer,0,cBytes))<0)
			    throw new IOException("Input File shorter than its cells");
			foup.write(buffer,0,cBytes);
			nBytes-=cBytes;
		    }
		    finp.close();
		}
		foup.close();
	    }catch(IOException e){msg=new Message(hackit,"Error writing output file!"); return null;}
	    // Closes what an error left open. Closing a closed stream does nothing.
	    finally{
		try{if (finp!=null) finp.close(); if (foup!=null) foup.close();}catch(IOException e){}
	    }
	} 
	else {
	    msg=new Message(hackit,"No files to write");
	    return null;
	}
	return pathname;
    }


    /**
     * Replaces the byte at index with par in decimal, e.g. $PnB with par 12 gives $P12B; par above
     * 99 gives null.
     */
    private byte[] numberedKey(byte key[], int index, int par) {
	if (par>99) return null;
	int lin=key.length, lout=lin;
	if (par>9) lout++;
	byte nk[]=new byte[lout];
	int j=0;
	for (int i=0; i<lin; i++) {	
	    if (i!=index) nk[j++]=key[i];
	    else {
		if (par>9) nk[j++]=(byte)('0'+par/10);
		nk[j++]=(byte)('0'+par%10);
	    }
	}
	return nk;
    }

    

    public void readHeader(String name) 
	throws FileNotFCSTypeException,
	       IllegalFCSFormatException,
	       FileNotFoundException,
	       IOException {
	int  i, defined=0;
	byte delmtr;
	FileInputStream finp=new FileInputStream(name);

	// A first pass reads only the fixed-size start of the file, for the version and the four
	// offsets.
	preamble=new byte[FCSPREAMBLESIZE];
	int got=finp.read(preamble);
	finp.close();
	if (got!=FCSPREAMBLESIZE)
	    throw new IllegalFCSFormatException("IllegalFCSFormat");
	int offset=0;
	fcsVersion=new String(preamble,offset,FCSVERSIONSIZE);
	if ((fcsVersion.indexOf("FCS"))<0) 
	    throw new FileNotFCSTypeException("FileNotFCSType");
	offset+=FCSVERSIONSIZE;
	hdrStrt=Integer.parseInt((new String(preamble,offset,FCSOFFSETSIZE)).trim());
	offset+=FCSOFFSETSIZE;
	hdrEnd=Integer.parseInt((new String(preamble,offset,FCSOFFSETSIZE)).trim());
	offset+=FCSOFFSETSIZE;
	dataStrt=Integer.parseInt((new String(preamble,offset,FCSOFFSETSIZE)).trim());
	offset+=FCSOFFSETSIZE;
	dataEnd=Integer.parseInt((new String(preamble,offset,FCSOFFSETSIZE)).trim());
	offset+=FCSOFFSETSIZE;

	// A second pass keeps everything before the text segment as the preamble, so write can copy
	// it, and then reads the text segment.
	finp=new FileInputStream(name);
	preamble=new byte[hdrStrt];
	if (finp.read(preamble)!=hdrStrt) {
	    finp.close();
	    throw new IllegalFCSFormatException("IllegalFCSFormat");
	}

	header=new byte[hdrEnd-hdrStrt+1];
	got=finp.read(header);
	finp.close();
	if (got!=header.length)
	    throw new IllegalFCSFormatException("IllegalFCSFormat");

	// The text segment's first byte is its delimiter, which ends every keyword value.
	delmtr=header[0];
	// A missing $PAR allows up to MAXPARS; the count is later cut to the parameters that have bit
	// widths.
	if ((nPars=extractI(header,parnumKey,delmtr))<=0) nPars=Hackit.MAXPARS;
	if (nPars>Hackit.MAXPARS) 
	    throw new IllegalFCSFormatException("IllegalFCSFormat");
	if ((total=extractI(header,totalKey,delmtr))<=0)
	    throw new IllegalFCSFormatException("IllegalFCSFormat");
	// Sums the bit widths of each parameter 1 to MAXPARS with a positive $PnB, and defined ends
	// one past the highest such parameter; four parameters of 16 bits give 64 bits, so pBytes
	// becomes 8.
	for (i=pBytes=0; i<Hackit.MAXPARS; i++){ 
	    if ((pBits[i]=extractI(header,numberedKey(bitKey,BITINDEX,i+1),delmtr))>0
		&& i>=defined) {
		defined=i+1;
		pBytes+=pBits[i];
	    }
	}
	pBytes/=8;
	if (defined<=0)
	    throw new IllegalFCSFormatException("IllegalFCSFormat");
	if (nPars>defined) nPars=defined;
	// Only a $MODE value starting with L is accepted; a missing key yields -1 and fails too.
	if ((mode=extractB(header,modeKey,delmtr))!='L')
	    throw new IllegalFCSFormatException("IllegalFCSFormat");

	date=extractS(header, dateKey, delmtr);
	btim=extractS(header, btimKey, delmtr);
	etim=extractS(header, etimKey, delmtr);
	if ((title=extractS(header, titleKey, delmtr))==null)
	    title=extractS(header,title2Key,delmtr);
    }

    /**
     * Returns the text after the first match of key plus one byte, up to the next terminator: for
     * /$TOT/500/ with key $TOT it returns 500. Gives null if the key or a closing terminator is
     * missing.
     */
    private String find(byte[] data, byte[] key, byte terminator) {
	int j=0, i;
	for (i=0; i<=data.length-key.length; i++) {
	    for (j=0; j<key.length; j++)
		if (key[j]!=data[i+j]) break;
	    if (j==key.length) break;
	}
	if (j<key.length) return null;
	i+=j+1;  
	for (j=i; j<data.length; j++)
	    if (data[j]==terminator) break;
	if (j>=data.length) return null;
	return new String(data,i,j-i);
    }

    private String extractS(byte[] data, byte[] key, byte terminator) {
	return find(data,key,terminator);
    }    

    /**
     * Returns -1 for a missing key; a non-numeric value throws NumberFormatException to the
     * caller.
     */
    private int extractI(byte[] data, byte[] key, byte terminator) {
	String str;
	if ((str=find(data,key,terminator))==null) return -1;
	return Integer.parseInt(str.trim());
    }    

    private byte extractB(byte[] data, byte[] key, byte terminator) {
	String str;
	if ((str=find(data,key,terminator))==null) return -1;
	return (byte)str.charAt(0);
    }

    private int[] extractIA(byte[] data, byte[] key, byte terminator) {
	String str;
	int i,j,k;
	if ((str=find(data,key,terminator))==null) return null;
	int values[]=new int[2];
	for (i=k=0; i<values.length; i++) {
	    for (j=k; j<str.length() && !Character.isDigit(str.charAt(j)); j++);
	    for (k=j+1; k<str.length() && Character.isDigit(str.charAt(k)); k++);
	    if (j==str.length()) return null;
	    values[i]=Integer.parseInt(str.substring(j,k));
	}
	return values;
    }    



    /**
     * Writes num right-aligned in decimal with spaces on the left, and returns the end index so
     * calls can chain; 256 in 8 bytes becomes five spaces then 256, and 0 becomes a lone 0.
     */
    int insertInt(byte[] buffer, int start, int lngth, int num) {
	int end=start+lngth;
	int i=end;
	if (start<0 || end>buffer.length || end<=start) return -1;
	while (num>0 && i>start) { 
	    i--; 
	    buffer[i]=(byte)('0'+num%10); 
	    num/=10; 
	}
	if (i==end) buffer[--i]=(byte)'0';
	while (i>start) buffer[--i]=(byte)' ';
	return end;
    }

    /**
     * A name holding ext after its first character is kept; otherwise the part from the first dot
     * on is replaced, so run.fcs and run both become run.hak.
     */
    String extend_name(String name, String ext) {
	if (name.indexOf(ext)>0) return name;
	int index;
	if ((index=name.indexOf('.'))<=0) index=name.length();
	return name.substring(0,index).concat(ext);
    }

    byte getByte(int index, int value) {
	if (index<0 || index>=4) return -1;
	return (byte)((value>>index*8)&0xFF);
    }
 
    void writeSkip (FileOutputStream out, int count) throws IOException {
	if (count>0) {
	    byte skip[]=new byte[count]; 
	    while (count>0) skip[--count]=(byte)' ';
	    out.write(skip);
	}
    }

    /**
     * Rewrites the four offset fields after the version field, each insertInt call returning where
     * the next one begins.
     */
    private void modifyPreamble(byte preamble[], int hdrStrt, int hdrEnd, int dataStrt, int dataEnd) {
	int index=FCSVERSIONSIZE;
	index=insertInt(preamble,index,FCSOFFSETSIZE,hdrStrt);
	index=insertInt(preamble,index,FCSOFFSETSIZE,hdrEnd);
	index=insertInt(preamble,index,FCSOFFSETSIZE,dataStrt);
	index=insertInt(preamble,index,FCSOFFSETSIZE,dataEnd);
    }

    /**
     * A longer value is first fitted by shifting the rest right into the spare bytes after the
     * last delimiter, else a larger array is built; a shorter value is padded with spaces, so the
     * length stays the same.
     */
    private byte[] replaceVal(byte hdr[], byte key[], byte val[]) {
	int i, j=0, last;
	byte dlmt=hdr[0];
	for (i=0; i<=hdr.length-key.length; i++) {
	    for (j=0; j<key.length; j++)
		if (key[j]!=hdr[i+j]) break;
	    if (j==key.length) break;
	}
	if (j<key.length) return null;
	i+=key.length+1;  
	for (j=i; j<hdr.length; j++)
	    if (hdr[j]==dlmt) break;
	if (j>=hdr.length) return null;
	int oldLength=j-i;
	// hdr[0] is the delimiter, so this backward scan always stops.
	for (last=hdr.length; hdr[--last]!=dlmt;);
	// the padding after the last delimiter is too short to absorb the longer value
	if (val.length-oldLength>hdr.length-last-1) {
	    byte newB[]=new byte[hdr.length+val.length-oldLength];
	    int k;
	    for (k=0; k<i; k++) newB[k]=hdr[k];
	    for (k=i; k<i+val.length; k++) newB[k]=val[k-i];
	    for (k=i+val.length; k<newB.length; k++)
		    newB[k]=hdr[k+oldLength-val.length];
	    return newB;
	}
	else {
	    int end=j;
	    if (val.length>oldLength) {
		for (int k=hdr.length-1; k>=j; k--)
		    hdr[k]=hdr[k-val.length+oldLength];
		end=j+val.length-oldLength;
	    }
	    for (int k=i; k<end; k++) {
		if (k-i<val.length) hdr[k]=val[k-i];
		else hdr[k]=(byte)' ';
	    }
	    return hdr;
	}
    }

}
