/**
 * Buffers input into four-byte blocks for processBlock, counting bytes in bitCount. On doFinal it
 * pads with 0x80, then zeros up to a block boundary, passes the byte total times eight to
 * processLength and calls finishBlock.
 */
public abstract class BlockDigest
{
	private byte[] buffer = new byte[4];
	private int bufferOffset = 0;
	private long bitCount;
	
	public final void update(final byte input)
	{
		buffer[bufferOffset++] = input;
		if (bufferOffset == buffer.length)
		{
			processBlock(buffer, 0);
			bufferOffset = 0;
		}
		bitCount++;
	}
	
	public final void update(final byte[] inBuf, int ptr, int len)
	{
		while (bufferOffset != 0 && len > 0)
		{
			update(inBuf[ptr]);
			ptr++;
			len--;
		}
		
		while (len > buffer.length)
		{
			processBlock(inBuf, ptr);
			ptr += buffer.length;
			len -= buffer.length;
			bitCount += buffer.length;
		}
		
		// load in the remainder.
		while (len > 0)
		{
			update(inBuf[ptr]);
			ptr++;
			len--;
		}
	}
	
	public final void doFinal()
	{
		// Taken before padding, so pad bytes are not counted: five input bytes give 40, and 0x80
		// plus two zeros complete the second block.
		long bitLength = bitCount << 3;
		
		//
		// add the pad bytes.
		//
		update((byte)128);
		
		while (bufferOffset != 0)
			update((byte)0);

		processLength(bitLength);
		
		finishBlock();
	}
	
	public void reset()
	{
		bitCount = 0;
		bufferOffset = 0;
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 0;
	}

	public abstract void processBlock(byte[] inBuf, int inBufOffset);
	public abstract void processLength(long bitLength);
	public abstract void finishBlock();
}
