package Video;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * Writes JPEG files as the frames of a QuickTime movie through JMF, or of an AVI (encoding MJPG)
 * when the output's name ends with .avi, since JMF reads a file back by its extension. JMF reads
 * an AVI's frames back as JPEG only in sizes that are multiples of 8, so AVI frames of another
 * size are scaled down to the nearest such size.
 */
public class CL_JPEGToMOV implements ControllerListener, DataSinkListener
{
	private Object waitSync = new Object();
	private boolean stateTransitionOK = true;
	private Object waitFileSync = new Object();
	private boolean fileDone = false;
	private boolean fileSuccess = true;

	/**
	 * @param width the frames' width
	 * @param height the frames' height
	 * @param frameRate images per second
	 * @param inFiles the JPEG files, in the movie's order
	 * @param outputURL the movie's path
	 * @return true when the movie is written
	 */
	public boolean doIt(int width, int height, float frameRate, Vector<String> inFiles, String outputURL)
	{
		boolean avi = isAVI(outputURL);
		Processor p = null;
		DataSink sink = null;
		try
		{
			Dimension size = avi ? new Dimension(width/8*8, height/8*8) : new Dimension(width, height);
			p = Manager.createProcessor(new ImageDataSource(new VideoFormat(VideoFormat.JPEG, size, Format.NOT_SPECIFIED, Format.byteArray, frameRate), inFiles, size.width != width || size.height != height));
			p.addControllerListener(this);
			p.configure();
			if (!waitForState(p, Processor.Configured)) return false;
			p.setContentDescriptor(new ContentDescriptor(avi ? FileTypeDescriptor.MSVIDEO : FileTypeDescriptor.QUICKTIME));
			// AVI's muxer takes the same frames under the encoding MJPG
			TrackControl track = p.getTrackControls()[0];
			Format wanted = new VideoFormat(avi ? VideoFormat.MJPG : VideoFormat.JPEG);
			boolean set = false;
			for (Format f : track.getSupportedFormats())
			{
				if (!set && f.matches(wanted)) set = (track.setFormat(f) != null);
			}
			if (!set) return false;
			p.realize();
			if (!waitForState(p, Processor.Realized)) return false;
			sink = Manager.createDataSink(p.getDataOutput(), new MediaLocator("file:" + outputURL));
			sink.addDataSinkListener(this);
			fileDone = false;
			sink.open();
			sink.start();
			p.start();
			return waitForFileDone();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (sink != null) sink.close();
			if (p != null) p.close();
		}
	}

	/**
	 * @return true when the movie is to be written as AVI
	 */
	protected boolean isAVI(String outputURL)
	{
		return outputURL.toLowerCase().endsWith(".avi");
	}

	private boolean waitForState(Processor p, int state)
	{
		synchronized (waitSync)
		{
			try
			{
				while (p.getState() < state && stateTransitionOK) waitSync.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		return stateTransitionOK;
	}

	private boolean waitForFileDone()
	{
		synchronized (waitFileSync)
		{
			try
			{
				while (!fileDone) waitFileSync.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		return fileSuccess;
	}

	public void controllerUpdate(ControllerEvent evt)
	{
		if (evt instanceof ConfigureCompleteEvent || evt instanceof RealizeCompleteEvent || evt instanceof PrefetchCompleteEvent)
		{
			synchronized (waitSync)
			{
				stateTransitionOK = true;
				waitSync.notifyAll();
			}
		}
		else if (evt instanceof ResourceUnavailableEvent || evt instanceof ControllerErrorEvent)
		{
			synchronized (waitSync)
			{
				stateTransitionOK = false;
				waitSync.notifyAll();
			}
		}
		else if (evt instanceof EndOfMediaEvent)
		{
			evt.getSourceController().stop();
			evt.getSourceController().close();
		}
	}

	public void dataSinkUpdate(DataSinkEvent evt)
	{
		if (evt instanceof EndOfStreamEvent || evt instanceof DataSinkErrorEvent)
		{
			synchronized (waitFileSync)
			{
				fileDone = true;
				fileSuccess = evt instanceof EndOfStreamEvent;
				waitFileSync.notifyAll();
			}
		}
	}

	/**
	 * A source of one video track whose frames are the bytes of the JPEG files, in order
	 */
	static class ImageDataSource extends PullBufferDataSource
	{
		private ImageSourceStream[] streams;

		ImageDataSource(VideoFormat format, Vector<String> files, boolean scale)
		{
			streams = new ImageSourceStream[] { new ImageSourceStream(format, files, scale) };
		}
		public PullBufferStream[] getStreams() { return streams; }
		public String getContentType() { return ContentDescriptor.RAW; }
		public void connect() {}
		public void disconnect() {}
		public void start() {}
		public void stop() {}
		public Time getDuration() { return DURATION_UNKNOWN; }
		public Object[] getControls() { return new Object[0]; }
		public Object getControl(String type) { return null; }
	}

	static class ImageSourceStream implements PullBufferStream
	{
		private VideoFormat format;
		private Vector<String> files;
		private boolean scale;
		private int next = 0;

		ImageSourceStream(VideoFormat format, Vector<String> files, boolean scale)
		{
			this.format = format;
			this.files = files;
			this.scale = scale;
		}
		public boolean willReadBlock() { return false; }
		/**
		 * Each frame is a key frame; after the last one comes the end of media
		 */
		public void read(Buffer buf) throws IOException
		{
			if (next >= files.size())
			{
				buf.setEOM(true);
				buf.setOffset(0);
				buf.setLength(0);
				return;
			}
			byte[] data = Files.readAllBytes(new File(files.elementAt(next)).toPath());
			if (scale)
			{
				BufferedImage scaled = new BufferedImage(format.getSize().width, format.getSize().height, BufferedImage.TYPE_INT_RGB);
				scaled.getGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(data)), 0, 0, scaled.getWidth(), scaled.getHeight(), null);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(scaled, "jpg", out);
				data = out.toByteArray();
			}
			buf.setData(data);
			buf.setOffset(0);
			buf.setLength(data.length);
			buf.setFormat(format);
			buf.setSequenceNumber(next);
			buf.setTimeStamp((long)(next * 1000000000L / format.getFrameRate()));
			buf.setFlags(buf.getFlags() | Buffer.FLAG_KEY_FRAME);
			next++;
		}
		public Format getFormat() { return format; }
		public ContentDescriptor getContentDescriptor() { return new ContentDescriptor(ContentDescriptor.RAW); }
		public long getContentLength() { return 0; }
		public boolean endOfStream() { return next >= files.size(); }
		public Object[] getControls() { return new Object[0]; }
		public Object getControl(String type) { return null; }
	}
}
