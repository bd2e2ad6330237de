package Video;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieAttributes;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place2;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.WebPalette;
import com.flagstone.transform.image.ImageTag;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.sound.SoundInfo;
import com.flagstone.transform.sound.StartSound;
import com.flagstone.transform.util.image.BufferedImageDecoder;
import com.flagstone.transform.util.image.ImageFactory;
import com.flagstone.transform.util.image.ImageShape;
import com.flagstone.transform.util.sound.SoundFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.DataFormatException;

import javax.imageio.ImageIO;

/**
 * Builds a Flash movie of one image per frame (JPG, PNG or BMP), frames numbered from 1, with an
 * optional WAV sound that starts on frame 1. The frame size is the first image's size.
 */
public class CL_SWF
{
	private static final int TWIPS = 20;
	private static final int LAYER = 1;
	private MovieHeader m_header = null;
	private TreeMap<Integer, List<MovieTag>> m_frames = new TreeMap<Integer, List<MovieTag>>();
	private int m_iIdentifier = 0;

	/**
	 * Start the movie with the first image, on frame 1
	 * @param _sPath the image
	 * @param _fFrameRate images per second
	 */
	public boolean addFirstImage(String _sPath, float _fFrameRate)
	{
		try
		{
			ImageTag image = defineImage(_sPath);
			m_header = new MovieHeader();
			m_header.setVersion(8);
			m_header.setFrameRate(_fFrameRate);
			m_header.setFrameSize(new Bounds(0, 0, image.getWidth()*TWIPS, image.getHeight()*TWIPS));
			placeImage(image, 1);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Show an image on a frame
	 */
	public boolean addImage(String _sPath, int _iFrame)
	{
		try
		{
			placeImage(defineImage(_sPath), _iFrame);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Play a WAV (16-bit PCM) from frame 1, once
	 */
	public boolean addSound(String _sPath)
	{
		try
		{
			SoundFactory factory = new SoundFactory();
			factory.read(new File(_sPath));
			DefineSound sound = factory.defineSound(++m_iIdentifier);
			frame(1).add(sound);
			frame(1).add(new StartSound(new SoundInfo(sound.getIdentifier(), SoundInfo.Mode.CONTINUE, 1, null)));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Write the movie
	 */
	public void encode(String _sPath) throws IOException, DataFormatException
	{
		Movie movie = new Movie();
		m_header.setFrameCount(m_frames.lastKey());
		movie.add(m_header);
		movie.add(new MovieAttributes());
		movie.add(new Background(WebPalette.WHITE.color()));
		for (int i = 1; i <= m_frames.lastKey(); i++)
		{
			for (MovieTag tag : frame(i)) movie.add(tag);
			movie.add(ShowFrame.getInstance());
		}
		movie.encodeToFile(new File(_sPath));
	}
	public void close()
	{
		m_frames.clear();
		m_header = null;
	}
	private List<MovieTag> frame(int _iFrame)
	{
		return m_frames.computeIfAbsent(_iFrame, k -> new ArrayList<MovieTag>());
	}
	private ImageTag defineImage(String _sPath) throws IOException, DataFormatException
	{
		if (_sPath.toLowerCase().endsWith(".bmp"))
		{
			// The library's own BMP decoder gives wrong pixels: the image goes through ImageIO
			BufferedImage bmp = ImageIO.read(new File(_sPath));
			BufferedImage rgb = new BufferedImage(bmp.getWidth(), bmp.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.getGraphics().drawImage(bmp, 0, 0, null);
			BufferedImageDecoder decoder = new BufferedImageDecoder();
			decoder.read(rgb);
			return decoder.defineImage(++m_iIdentifier);
		}
		ImageFactory factory = new ImageFactory();
		factory.read(new File(_sPath));
		return factory.defineImage(++m_iIdentifier);
	}
	/**
	 * The image's shape takes the layer on this frame, in place of the former one
	 */
	private void placeImage(ImageTag _image, int _iFrame)
	{
		frame(_iFrame).add(_image);
		frame(_iFrame).add(new ImageShape().defineShape(++m_iIdentifier, _image));
		frame(_iFrame).add(_iFrame == 1 ? Place2.show(m_iIdentifier, LAYER, 0, 0) : Place2.replace(m_iIdentifier, LAYER));
	}
}
