/*
 * Holds a data value whose text comes from an XML DOM text node, keeping that text in a temporary
 * file instead of a byte array. The constructor copies the node into the file.
 * getBase64EncodedData reads the file back whole, toXML re-indents it line by line, and writeXML
 * streams it straight to a Writer. The file path is the only state these methods share. Byte
 * access, length, equality, hashing and the binary and ASCII output forms all throw
 * UnsupportedOperationException.
 */
package com.dd.plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Text;

public class NSDataLarge extends NSData {

	/**
	 * Absolute path of the temp file that holds the node's text; it is set once by the constructor
	 * and read by finalize, getBase64EncodedData and writeXML.
	 */
	private String tmpFilePath;
	
	public NSDataLarge(Text txtNode) throws IOException {
		super(new byte[0]); // dd-plist has no empty NSData(); the bytes live in the temp file
		// Copy the node's text into a temp file in chunks instead of holding it in memory.
		File f = File.createTempFile("bytes", ".bin");
		// Registers the file for deletion at JVM exit, so it is removed even if finalize never
		// runs.
		f.deleteOnExit();
		FileWriter fw = new FileWriter(f);
		
        // getLength counts UTF-16 units, so each chunk holds up to 1024 units; a 2500-unit node is
        // written as 1024, 1024 and 452.
        int num16Units = txtNode.getLength();
    	for (int i=0; i<num16Units; i+=1024) {
    		int toChunk = Math.min(num16Units-i, 1024);
    		String thisData = txtNode.substringData(i, toChunk);
    		fw.write(thisData);	
    	}
    	
    	// Closing flushes the buffered text. The path is stored only after every write succeeds,
    	// and an IOException from any step goes to the caller.
    	fw.close();
    	tmpFilePath = f.getAbsolutePath();
	}
	
	@Override
	protected void finalize() {
		// Deletes the temp file when the object is collected.
		File f = new File(tmpFilePath);
		if (f!=null)
			f.delete();
	}
	
	@Override
	public byte[] bytes() {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

	@Override
	public int length() {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

	@Override
	public void getBytes(ByteBuffer buf, int length) {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

	@Override
	public void getBytes(ByteBuffer buf, int rangeStart, int rangeStop) {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

	@Override
	public String getBase64EncodedData() {
		try {
			FileInputStream fis = new FileInputStream(tmpFilePath);
			// Returns the file's whole content decoded as UTF-8, which is the node's text as
			// stored, with no further encoding applied.
			String retVal = IOUtils.toString(fis, Charset.forName("UTF-8"));
			fis.close();
			return retVal;
		}
		catch (IOException ioe) {
			// Wraps the failure unchecked because the overridden signature declares no exception.
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public boolean equals(Object obj) {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

	@Override
	public int hashCode() {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

	@Override
    void toXML(StringBuilder xml, int level) {
        indent(xml, level);
        xml.append("<data>");
        xml.append(NSObject.NEWLINE);
        String base64 = getBase64EncodedData();
        // Each newline-separated line goes one level deeper than the tags; a trailing newline adds
        // no empty line, because split drops trailing empty strings.
        for (String line: base64.split("\n")) {
            indent(xml, level+1);
            xml.append(line);
            xml.append(NSObject.NEWLINE);
        }
        indent(xml, level);
        xml.append("</data>");
    }
	
    /**
     * Copies the file into the writer without loading it into a string, so, unlike toXML, the
     * content goes out verbatim with no indentation per line.
     */
    void writeXML(Writer w, int level) throws IOException  {
        indent(w, level);
        w.write("<data>");
        w.write(NSObject.NEWLINE);
        FileInputStream fis = new FileInputStream(tmpFilePath);
        IOUtils.copy(fis, w, Charset.forName("UTF-8"));
        fis.close();
        indent(w, level);
        w.write("</data>");
	}
	
	/**
	 * Builds the indentation through the inherited StringBuilder indent, so Writer output matches
	 * the StringBuilder form.
	 */
	private void indent(Writer w, int level) throws IOException {
		StringBuilder sb = new StringBuilder();
		indent(sb, level);
		w.write(sb.toString());
	}

	@Override
    void toBinary(BinaryPropertyListWriter out) throws IOException {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

	@Override
    protected void toASCII(StringBuilder ascii, int level) {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

	@Override
	protected void toASCIIGnuStep(StringBuilder ascii, int level) {
		throw new UnsupportedOperationException("Do I need to implement this?");
	}

}
