package Codec;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.VideoFormat;

/**
 * STAND-IN for the JPEG codec of JMF's native build, which the Java build served by Maven Central
 * lacks. JPEG and MJPG frames hold the same bytes, so this pass-through codec relabels JPEG frames
 * as MJPG (for the AVI muxer) and MJPG frames as JPEG (when an AVI is read back). The program's
 * start registers it with JMF's PlugInManager.
 */
public class CL_JPEGCodec implements Codec
{
	private static final Format[] FORMATS = { new VideoFormat(VideoFormat.JPEG), new VideoFormat(VideoFormat.MJPG) };
	private Format m_output = null;

	public Format[] getSupportedInputFormats()
	{
		return FORMATS;
	}
	/**
	 * @return the other label for the same frames, or every label when _input is null
	 */
	public Format[] getSupportedOutputFormats(Format _input)
	{
		if (_input == null) return FORMATS;
		if (!(_input instanceof VideoFormat) || (!_input.matches(FORMATS[0]) && !_input.matches(FORMATS[1]))) return new Format[0];
		VideoFormat in = (VideoFormat)_input;
		String encoding = in.matches(FORMATS[0]) ? VideoFormat.MJPG : VideoFormat.JPEG;
		return new Format[] { new VideoFormat(encoding, in.getSize(), in.getMaxDataLength(), in.getDataType(), in.getFrameRate()) };
	}
	public Format setInputFormat(Format _format)
	{
		return (_format.matches(FORMATS[0]) || _format.matches(FORMATS[1])) ? _format : null;
	}
	public Format setOutputFormat(Format _format)
	{
		m_output = setInputFormat(_format);
		return m_output;
	}
	public int process(Buffer _in, Buffer _out)
	{
		byte[] data = new byte[_in.getLength()];
		System.arraycopy((byte[])_in.getData(), _in.getOffset(), data, 0, data.length);
		_out.setData(data);
		_out.setOffset(0);
		_out.setLength(data.length);
		_out.setFormat(m_output);
		_out.setTimeStamp(_in.getTimeStamp());
		_out.setDuration(_in.getDuration());
		_out.setSequenceNumber(_in.getSequenceNumber());
		_out.setFlags(_in.getFlags());
		return BUFFER_PROCESSED_OK;
	}
	public String getName()
	{
		return "JPEG/MJPG pass-through";
	}
	public void open()
	{
	}
	public void close()
	{
	}
	public void reset()
	{
	}
	public Object[] getControls()
	{
		return new Object[0];
	}
	public Object getControl(String _sType)
	{
		return null;
	}
}
