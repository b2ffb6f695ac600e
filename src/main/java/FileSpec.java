/**
 * Records one input file's layout: segment offsets, cell count, cells clipped from the front,
 * cells retained and bytes per cell. The constructor copies the preamble and header arrays element
 * by element, so the caller's arrays can be reused.
 */
public class FileSpec {
    public String pathname;
    public int hdrStrt, hdrEnd, dataStrt, dataEnd,
		total, clip, retain, pBytes;
    public byte[] header, preamble;
    public FileSpec(String pathname, int hdrStrt, int hdrEnd, int dataStrt, int dataEnd,
		    int total, int clip, int retain, int pBytes, byte[] preamble, byte[] header) {
	this.pathname=pathname;
	this.hdrStrt=hdrStrt;
	this.hdrEnd=hdrEnd;
	this.dataStrt=dataStrt;
	this.dataEnd=dataEnd;
	this.total=total;
	this.clip=clip;
	this.retain=retain;
	this.pBytes=pBytes;

	if (preamble==null)
	    this.preamble=null;
	else{
	    this.preamble=new byte[preamble.length];
	    for (int i=0; i<preamble.length; i++)
		this.preamble[i]=preamble[i];
	}

	if (header==null)
	    this.header=null;
	else{
	    this.header=new byte[header.length];
	    for (int i=0; i<header.length; i++)
		this.header[i]=header[i];
	}
    }
}
