/*
 * Decompresses an input byte stream into an output buffer through a state machine driven by
 * repeated fill calls; the decompressor is created only on the first call that finds input
 * available.
 */
package SyriVex;

class InflaterStreamReader extends InflaterBase
{
	private InflaterStream inflater      = null;
	private ByteSource     source        = null;
	private InputBuffer    compressedInput = null;

	public InflaterStreamReader()
	{
		super();
	}

	// states: 0 not started, 1 inflating, 7 end of data, 14 finish requested
	@Override
	protected boolean fill()
	{
		try
		{
			switch (this.state)
			{
			case 0:
				if (input.available() < 1) {
					return false;
				}

				compressedInput = new InputBuffer(input, source);
				inflater     = new InflaterStream(compressedInput);
				inflater.initialize();

				this.state = 1;
				break;

			case 1:
				break;

			case 7:
				return false;

			// A finish request makes the next fill return true once without reading, and every
			// call after that returns false from state 7.
			case 14:
				this.state = 7;
				return true;

			default:
				throw new ApiException(199, "End of case statement!");
			}

			while (output.remaining() > 0) 
			{
				int c = inflater.read();

				if (c == -1) {
					this.state = 7;
					return true;
				}

				output.write(c);
			}
		}
		catch (ApiException ex) 
		{
			// Code 130 is swallowed and reported as false; other ApiExceptions propagate, and any
			// other exception becomes code 104.
			if (ex.getCode() == 130)
				return false;
			
			throw ex;
		}
		catch (Exception ex) 
		{
			throw new ApiException(104, "Error decoding compressed data.");
		}

		return false;
	};

	@Override
	public void finish() {
		state = 14;
	}

	public void setSource(ByteSource source) {
		this.source = source;
	}
}
