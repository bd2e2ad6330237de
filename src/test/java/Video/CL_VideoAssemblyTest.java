/*
 * Checks the video assembly dialog end to end. setUp opens the program's window, takes its dialog
 * through a private field, and writes eight JPG images and a three-second WAV into a temporary
 * folder. save fills the dialog's fields on the event thread, runs the same analysis the dialog
 * does, sets the rate and clicks Save, then waits for the message that ends the run. Results are
 * read back with the Flash library's decoder for SWF, and with ffprobe and ffmpeg for MOV, AVI and
 * MPG. Meanwhile Gui's thread answers every message box, with Yes unless answers holds a queued
 * reply.
 */
package Video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static Support.Gui.text;

import Support.Gui;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.image.ImageTag;
import com.flagstone.transform.sound.DefineSound;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Video assembly: a movie from a folder of images, through the dialog as the program's window opens it
 */
public class CL_VideoAssemblyTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	private Gui m_gui = null;
	private CL_VideoAssemblyDialog m_dlg = null;
	private File m_images = null;
	private File m_wav = null;

	@Before
	public void setUp() throws Exception
	{
		m_gui = new Gui();
		m_dlg = Gui.field(Gui.openController(), "m_videoAssemblyDlg");
		m_images = images("jpg", 8, 320, 240);
		m_wav = m_tmp.newFile("sound.wav");
		// 3 s of a 16-bit 22050 Hz mono tone
		byte[] pcm = new byte[3*22050*2];
		// Little-endian 16-bit, so byte 2i+1 is the high byte of sample i: 40 there is about 10240
		// in the sample, with the low byte left at zero.
		for (int i = 0; i < pcm.length/2; i++) pcm[2*i+1] = (byte)(40*Math.sin(i*0.12));
		AudioFormat format = new AudioFormat(22050f, 16, 1, true, false);
		// The stream length is in frames of one 2-byte sample each: 132300 / 2 = 66150 frames,
		// which at 22050 Hz is 3 s.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length/2), AudioFileFormat.Type.WAVE, m_wav);
	}
	@After
	public void tearDown()
	{
		m_gui.stop();
	}
	/** A folder of images of different colours, img1 to imgN */
	private File images(String _sType, int _iCount, int _iWidth, int _iHeight) throws Exception
	{
		File folder = m_tmp.newFolder();
		for (int i = 1; i <= _iCount; i++)
		{
			BufferedImage img = new BufferedImage(_iWidth, _iHeight, BufferedImage.TYPE_INT_RGB);
			img.getGraphics().setColor(new Color(Color.HSBtoRGB(i/10f, 1f, 1f)));
			img.getGraphics().fillRect(0, 0, _iWidth, _iHeight);
			// The format name also gives the extension, so a bmp folder holds .bmp files.
			ImageIO.write(img, _sType, new File(folder, "img"+i+"."+_sType));
		}
		return folder;
	}
	/** Fill the dialog as the user would, then Save; @return the message that ends it */
	private String save(File _images, String _sRate, File _sound, File _video, String _sMessage) throws Exception
	{
		// Cleared first so waitFor finds only a message shown by this Save, not one left from an
		// earlier call.
		m_gui.messages.clear();
		Gui.edt(() -> {
			try
			{
				((JTextField)Gui.field(m_dlg, "m_txtDirectoryImages")).setText(_images.getPath());
				((JTextField)Gui.field(m_dlg, "m_txtFileNameSound")).setText(_sound == null ? "" : _sound.getPath());
				((JCheckBox)Gui.field(m_dlg, "m_chkSound")).setSelected(_sound != null);
				((JTextField)Gui.field(m_dlg, "m_txtFileNameVideo")).setText(_video.getPath());
				// updateParameters, then analyze, as after browsing; analyze can fill the rate
				// from the sound, so the rate is typed after it to keep the caller's value.
				m_dlg.updateParameters();
				m_dlg.analyze();
				((JTextField)Gui.field(m_dlg, "m_txtRate")).setText(_sRate);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		JButton save = Gui.field(m_dlg, "m_btnSave");
		// invokeLater, not invokeAndWait: the click may open modal message boxes that hold the
		// event thread until Gui's thread answers, and the test thread must stay free to poll for
		// the message.
		javax.swing.SwingUtilities.invokeLater(save::doClick);
		// Up to two minutes, as a whole movie is encoded before the message comes.
		return m_gui.waitFor(_sMessage, 120000);
	}
	private static double seconds(String _s)
	{
		return Double.parseDouble(_s);
	}

	@Test
	public void swfAndMovWithSound() throws Exception
	{
		File swf = new File(m_tmp.getRoot(), "out.swf");
		// The rate is typed with a decimal comma, the form the dialog itself writes into the
		// field.
		save(m_images, "0,5", m_wav, swf, text(41));
		Movie movie = new Movie();
		movie.decodeFromFile(swf);
		int frames = 0, images = 0, sounds = 0;
		for (MovieTag tag : movie.getObjects())
		{
			if (tag instanceof ShowFrame) frames++;
			if (tag instanceof ImageTag) images++;
			if (tag instanceof DefineSound) sounds++;
		}
		// One ShowFrame and one image definition per image, and the sound defined once.
		assertEquals(8, frames);
		assertEquals(8, images);
		assertEquals(1, sounds);
		// Save also writes an HTML page named after the SWF, embedding it at the images' pixel
		// size.
		String html = new String(Files.readAllBytes(new File(m_tmp.getRoot(), "out.html").toPath()));
		assertTrue(html.contains("<embed src='out.swf' width='320' height='240'"));

		File mov = new File(m_tmp.getRoot(), "out.mov");
		save(m_images, "0,5", m_wav, mov, text(41));
		Map<String, String> info = Gui.probe(mov);
		assertEquals("8", info.get("video.frames"));
		// 8 images at 0,5 s each give 4 s of video, while the audio keeps its own 3 s.
		assertEquals(4.0, seconds(info.get("video.duration")), 0.1);
		assertEquals(3.0, seconds(info.get("audio.duration")), 0.1);
	}

	@Test
	public void framesFollowTheImageNames() throws Exception
	{
		// a temp.mov left in the folder goes, the user's own movies stay
		Files.write(new File(m_images, "temp.mov").toPath(), new byte[] { 1 });
		Files.write(new File(m_images, "mine.mov").toPath(), new byte[] { 2 });
		File mov = new File(m_tmp.getRoot(), "order.mov");
		save(m_images, "0,5", null, mov, text(41));
		List<byte[]> frames = Gui.frames(mov, m_tmp.newFolder());
		assertEquals(8, frames.size());
		// Gui.frames copies the video stream without re-encoding, so each frame must equal its
		// source file byte for byte, in the order of the numbers in the names.
		for (int i = 0; i < 8; i++) assertArrayEquals(Files.readAllBytes(new File(m_images, "img"+(i+1)+".jpg").toPath()), frames.get(i));
		assertTrue(new File(m_images, "mine.mov").exists());

		// names in capitals
		File upper = m_tmp.newFolder();
		// Upper-case names and extensions, IMG1.JPG to IMG3.JPG, must still be found.
		for (int i = 1; i <= 3; i++) Files.copy(new File(m_images, "img"+i+".jpg").toPath(), new File(upper, "IMG"+i+".JPG").toPath());
		File movUpper = new File(m_tmp.getRoot(), "upper.mov");
		save(upper, "0,5", null, movUpper, text(41));
		assertEquals(3, Gui.frames(movUpper, m_tmp.newFolder()).size());

		// a folder typed in the field, not browsed to, is the one Save takes
		JTextField folder = Gui.field(m_dlg, "m_txtDirectoryImages");
		JButton save = Gui.field(m_dlg, "m_btnSave");
		Gui.edt(() -> folder.setText(m_images.getPath()));
		m_gui.messages.clear();
		// Only the text changed, with no updateParameters or analyze, so Save must read the field
		// itself; upper.mov already exists, and the overwrite question gets Gui's default Yes.
		javax.swing.SwingUtilities.invokeLater(save::doClick);
		m_gui.waitFor(text(41), 120000);
		// The same output file now holds all 8 frames of the first folder.
		assertEquals(8, Gui.frames(movUpper, m_tmp.newFolder()).size());
	}

	@Test
	public void aviAndMpgWithSoundReadBackForTheMerge() throws Exception
	{
		// The file name goes into each assertion message, so a failure shows which format broke.
		for (String name : new String[] { "out.avi", "out.mpg" })
		{
			File video = new File(m_tmp.getRoot(), name);
			save(m_images, "0,5", m_wav, video, text(41));
			Map<String, String> info = Gui.probe(video);
			assertEquals(name, "8", info.get("video.frames"));
			// The sound track is present at the WAV's full 3 s.
			assertEquals(name, 3.0, seconds(info.get("audio.duration")), 0.1);
		}
	}

	@Test
	public void soundLengthSuggestsTheRate() throws Exception
	{
		File six = images("jpg", 6, 320, 240);
		Gui.edt(() -> {
			try
			{
				((JTextField)Gui.field(m_dlg, "m_txtDirectoryImages")).setText(six.getPath());
				((JTextField)Gui.field(m_dlg, "m_txtFileNameSound")).setText(m_wav.getPath());
				((JCheckBox)Gui.field(m_dlg, "m_chkSound")).setSelected(true);
				m_dlg.updateParameters();
				m_dlg.analyze();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// 3 s of sound over 6 images gives 0,5 s per image, written with a decimal comma.
		assertEquals("0,5", ((JTextField)Gui.field(m_dlg, "m_txtRate")).getText());
	}

	@Test
	public void imagesOfTwoSizesOrNotInTensAreRefused() throws Exception
	{
		File mixed = images("jpg", 3, 320, 240);
		// A fourth image of 200 x 100 after three of 320 x 240.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(mixed, "img4.jpg"));
		File swf = new File(m_tmp.getRoot(), "mixed.swf");
		save(mixed, "1,00", null, swf, text(45));
		assertFalse(swf.exists());
		File mov = new File(m_tmp.getRoot(), "odd.mov");
		// 325 is not a multiple of ten, unlike 320, and ends on message 50 instead.
		save(images("jpg", 3, 325, 240), "1,00", null, mov, text(50));
		assertFalse(mov.exists());

		// a first image that can't be read, cut short or not an image at all, gives a message and no movie
		File broken = images("jpg", 3, 320, 240);
		File brokenSwf = new File(m_tmp.getRoot(), "broken.swf");
		// img0 comes before img1, so this file, only the first 20 bytes of a JPG, becomes the
		// first image.
		Files.write(new File(broken, "img0.jpg").toPath(), Arrays.copyOf(Files.readAllBytes(new File(broken, "img1.jpg").toPath()), 20));
		save(broken, "1,00", null, brokenSwf, text(45));
		Files.write(new File(broken, "img0.jpg").toPath(), "not an image".getBytes());
		save(broken, "1,00", null, brokenSwf, text(45));
		assertFalse(brokenSwf.exists());

		// closing the overwrite question keeps the file
		File kept = m_tmp.newFile("kept.swf");
		Files.write(kept.toPath(), new byte[] { 1, 2, 3 });
		// Queued for the next question, the overwrite one: CLOSED_OPTION acts as closing the box
		// without an answer.
		m_gui.answers.add(JOptionPane.CLOSED_OPTION);
		save(m_images, "1,00", null, kept, text(44));
		// An empty task on the event thread waits until the work queued before it has run,
		// including the answer Gui posts with invokeLater.
		Gui.edt(() -> {});
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(kept.toPath()));
		// The refused file name is marked red in its field.
		assertEquals(Color.RED, ((JTextField)Gui.field(m_dlg, "m_txtFileNameVideo")).getBackground());
	}

	@Test
	public void bmpMakesSwfButNotMov() throws Exception
	{
		File bmp = images("bmp", 4, 320, 240);
		JRadioButton optBMP = Gui.field(m_dlg, "m_optBMP");
		JTextField folder = Gui.field(m_dlg, "m_txtDirectoryImages");
		Gui.edt(() -> { folder.setText(bmp.getPath()); m_dlg.updateParameters(); optBMP.setSelected(true); });
		File swf = new File(m_tmp.getRoot(), "bmp.swf");
		save(bmp, "0,5", m_wav, swf, text(41));
		Movie movie = new Movie();
		movie.decodeFromFile(swf);
		// One image definition per BMP file.
		assertEquals(4, movie.getObjects().stream().filter(t -> t instanceof ImageTag).count());
		File mov = new File(m_tmp.getRoot(), "bmp.mov");
		// With BMP chosen, a MOV ends on message 42 instead of 41.
		save(bmp, "0,5", null, mov, text(42));
		// the radio switches once the message is answered
		Gui.edt(() -> {});
		assertFalse(mov.exists());
		assertTrue(((JRadioButton)Gui.field(m_dlg, "m_optJPG")).isSelected());
	}
}
