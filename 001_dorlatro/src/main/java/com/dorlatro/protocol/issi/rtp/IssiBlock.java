package com.dorlatro.protocol.issi.rtp;

/*
 * IssiBlock represents the common abstraction for the different blocks
 * 
 * A block can have a variable size, with the size being specified by a field
 * within the header. It is up to the subclasses to properly implement the size()
 * function.
 * 
 *  An optimization can be done by checking if the block is modified and
 *  invalidating the content buffer. However, this is not done at this time.
 *  The same can be achieved within the subclasses
 */
abstract public class IssiBlock {

	protected IssiBlockHeader header;

	/**
	 * This constructor leaves the header null. getHeader returns null until setHeader is called.
	 */
	protected IssiBlock() {
		header = null;
	}

	protected IssiBlock(IssiBlockHeader header) {
		setHeader(header);
	}
	
	/**
	 * A null header is rejected, so a block given a header through this path always has one.
	 */
	protected void setHeader(IssiBlockHeader header) {
		if (header == null) {
			throw new IllegalArgumentException("Block header not specified");
		}
		this.header = header;
	}

	/*
	 * Get the size of the block
	 */
	protected abstract int size();

	/*
	 * Returns the raw contents of the block
	 * 
	 * The process may throw an exception if the content is not complete
	 */
	protected abstract byte[] asBytes() throws IssiRtpException;

	public IssiBlockHeader getHeader() {
		return header;
	}
}
