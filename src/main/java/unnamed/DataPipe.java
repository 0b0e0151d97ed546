/*
 * Byte channel contract: report available bytes, write single bytes or ranges, read into a buffer,
 * flush.
 */
package unnamed;

public abstract interface DataPipe {
	public abstract int available();
	
	public abstract void writeByte(byte b);
	
	public abstract void writeBytes(byte[] b, int offset, int len);
	
	public abstract int readBytes(byte[] b, int offset);
	
	public abstract void flush();
}
