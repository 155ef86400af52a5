/**
 * Writes and checks a tail in which every byte holds the tail's length.
 */
public final class Padding
{
	public final int addPadding( byte[]	data, int off)
	{
		// Tail length is block length minus off; 16 and 13 give three bytes of 3.
		int padValue = (byte)(data.length - off);
	
		while (off < data.length)
		{
			data[off] = (byte)padValue;
		
			off++;
		}
	
		return padValue;
	}

	public final int removePadding( byte[]	data) throws PaddingException
	{
		int	pad = data[data.length - 1] & 0xff;
	
		if (pad > data.length || pad == 0)
			throw new PaddingException("pad block corrupted");

		for (int i = 1; i <= pad; i++)
		{
			if (data[data.length - i] != pad)
				throw new PaddingException("pad block corrupted");
		}
	
		return pad;
	}
}
