/*
 * Drives the program's video creation dialog end to end and checks what it writes. setUp opens the
 * controller through Gui and reads the dialog and its timer from private fields. start fills the
 * dialog on the event thread and clicks Save. stop clicks the timer's stop button and waits for
 * the closing message. The outputs are then checked through Gui.probe, Gui.frames, the captured
 * JPEGs in the _TEMP folder beside each output and, for SWF, the HTML page.
 */
package Video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static Support.Gui.text;

import Application.Controller.CL_Controller;

import Support.Gui;

import Time.CL_Timer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Video creation: a screen capture through the dialog and the controller, as the program's window
 * opens them. With sound it records from the sound stand-in (stubs/pulse-sound.sh).
 */
public class CL_VideoCreationTest
{
	/**
	 * Each test gets a fresh folder for its outputs and their _TEMP folders.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	private Gui m_gui = null;
	private CL_VideoCreationDialog m_dlg = null;
	private CL_Timer m_timer = null;
	private CL_Controller m_controller = null;

	@Before
	public void setUp() throws Exception
	{
		m_gui = new Gui();
		m_controller = Gui.openController();
		// The dialog and timer are read by their private field names, so renaming those fields in
		// the program breaks every test here.
		m_dlg = Gui.field(m_controller, "m_videoCreationDlg");
		m_timer = Gui.field(m_dlg, "m_time");
	}
	@After
	public void tearDown()
	{
		m_gui.stop();
	}
	/** Fill the dialog and Save; @return whether the capture started */
	private boolean start(File _video, String _sRate, boolean _bSound, String _sArea) throws Exception
	{
		// Messages from an earlier capture in the same test are dropped, so they can't be taken
		// for this capture's.
		m_gui.messages.clear();
		// Swing fields are set on the event thread; the lambda can't throw checked exceptions, so
		// they are wrapped.
		Gui.edt(() -> {
			try
			{
				((JTextField)Gui.field(m_dlg, "m_txtRate")).setText(_sRate);
				((JCheckBox)Gui.field(m_dlg, "m_chkSound")).setSelected(_bSound);
				((JTextField)Gui.field(m_dlg, "m_txtFileNameVideo")).setText(_video.getPath());
				((JRadioButton)Gui.field(m_dlg, _sArea)).setSelected(true);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		JButton save = Gui.field(m_dlg, "m_btnSave");
		// invokeLater does not wait for the click to be handled, so a modal question opened by
		// Save does not block this thread.
		SwingUtilities.invokeLater(save::doClick);
		// Polls at most 50 times at 100 ms, about 5 s. A refused start therefore returns false
		// only after the full wait.
		for (int i = 0; i < 50 && !m_timer.isShowing(); i++) Gui.sleep(100);
		return m_timer.isShowing();
	}
	/** Capture for a while, stop with the timer's button; @return the message that ends it */
	private String stop(long _lMillis, String _sMessage) throws Exception
	{
		Gui.sleep(_lMillis);
		JButton stop = Gui.field(m_timer, "m_btnStop");
		SwingUtilities.invokeLater(stop::doClick);
		// Encoding can take long, so the message is awaited for up to 120000 ms, two minutes.
		return m_gui.waitFor(_sMessage, 120000);
	}
	private static double seconds(Map<String, String> _info, String _sKey)
	{
		// A missing key reaches parseDouble as null and throws, failing the test.
		return Double.parseDouble(_info.get(_sKey));
	}
	/** Drag a rectangle on the selection overlay */
	private static void drag(int _x1, int _y1, int _x2, int _y2) throws Exception
	{
		// Waits for the overlay to show. The move through the midpoint makes the overlay see a
		// drag in screen coordinates, not a jump.
		Gui.sleep(2500);
		Robot robot = new Robot();
		robot.mouseMove(_x1, _y1);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove((_x1+_x2)/2, (_y1+_y2)/2);
		robot.mouseMove(_x2, _y2);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	@Test
	public void fullScreenMovWithSoundTrimmedToTens() throws Exception
	{
		File mov = new File(m_tmp.getRoot(), "out.mov");
		assertTrue(start(mov, "0,2", true, "m_optFullScreen"));
		String message = stop(3000, text(41));
		Map<String, String> info = Gui.probe(mov);
		int frames = Integer.parseInt(info.get("video.frames"));
		assertTrue(message, frames >= 10 && frames <= 22);
		// The final message must carry the probed frame count between slashes.
		assertTrue(message.contains("/"+frames+"/"));
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Sizes are trimmed down to tens: a 1366×768 screen gives 1360×760.
		assertEquals(""+(screen.width - screen.width%10), info.get("video.width"));
		assertEquals(""+(screen.height - screen.height%10), info.get("video.height"));
		// the rate comes from the sound's length: picture and sound last as long
		assertEquals(seconds(info, "audio.duration"), seconds(info, "video.duration"), 0.25);
		// The timer's value is in milliseconds; it must match the sound's length within a second.
		assertEquals(m_timer.getValue()/1000.0, seconds(info, "audio.duration"), 1.0);
	}

	@Test
	public void aviWithSoundIsMerged() throws Exception
	{
		// AVI takes sizes in tens too: the trim is on, as a former MOV capture leaves it
		m_controller.setVideoCompat(true);
		File avi = new File(m_tmp.getRoot(), "out.avi");
		assertTrue(start(avi, "0,2", true, "m_optFullScreen"));
		stop(2000, text(41));
		Map<String, String> info = Gui.probe(avi);
		assertTrue(info.containsKey("audio.duration"));
		// The sound is left as temp.wav in the _TEMP folder. Its length is frames over frame rate,
		// e.g. 88200/44100 = 2.0 s.
		AudioFileFormat wav = AudioSystem.getAudioFileFormat(new File(avi.getPath()+"_TEMP", "temp.wav"));
		assertEquals(wav.getFrameLength()/wav.getFormat().getFrameRate(), seconds(info, "video.duration"), 0.25);
	}

	@Test
	public void framesFollowTheCaptureOrder() throws Exception
	{
		File mov = new File(m_tmp.getRoot(), "order.mov");
		assertTrue(start(mov, "0,2", false, "m_optFullScreen"));
		stop(2500, text(41));
		// Captures are named like 000000.jpg, so sorting by name gives capture order.
		File[] captured = new File(mov.getPath()+"_TEMP").listFiles((d, n) -> n.endsWith(".jpg"));
		Arrays.sort(captured);
		List<byte[]> frames = Gui.frames(mov, m_tmp.newFolder());
		assertEquals(captured.length, frames.size());
		// Byte-equal frames show the MOV holds the captured JPEGs unchanged.
		for (int i = 0; i < captured.length; i++) assertArrayEquals(Files.readAllBytes(captured[i].toPath()), frames.get(i));
	}

	@Test
	public void activeWindowSelectionAndFrameSetTheArea() throws Exception
	{
		JFrame[] window = new JFrame[1];
		// Undecorated, so the window's bounds are the whole 300×200 area the active-window capture
		// should take.
		Gui.edt(() -> { window[0] = new JFrame(); window[0].setUndecorated(true); window[0].setBounds(200, 150, 300, 200); window[0].setVisible(true); window[0].toFront(); window[0].requestFocus(); });
		// a click gives it the input focus
		Gui.sleep(500);
		Robot robot = new Robot();
		robot.mouseMove(350, 250);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits up to 5 s for focus but does not fail here; the size checks below catch a wrong
		// window.
		for (int i = 0; i < 50 && !window[0].isFocused(); i++) Gui.sleep(100);
		File swf = new File(m_tmp.getRoot(), "active.swf");
		assertTrue(start(swf, "0,5", false, "m_optActive"));
		stop(1000, text(41));
		BufferedImage first = ImageIO.read(new File(swf.getPath()+"_TEMP", "000000.jpg"));
		assertEquals(300, first.getWidth());
		assertEquals(200, first.getHeight());
		// The page shares the SWF's name with .html and embeds it at the captured size.
		assertTrue(Files.readString(new File(m_tmp.getRoot(), "active.html").toPath()).contains("width='300' height='200'"));

		File mov = new File(m_tmp.getRoot(), "selection.mov");
		// start blocks while the overlay waits for the drag, so it runs on its own thread and the
		// drag goes on this one. Its exceptions are dropped; the probe checks the result.
		new Thread(() -> { try { start(mov, "0,5", false, "m_optSelection"); } catch (Exception e) {} }).start();
		drag(100, 100, 255, 187);
		stop(1500, text(41));
		Map<String, String> info = Gui.probe(mov);
		// The drag spans 155×87 pixels, trimmed to 150×80.
		assertEquals("150", info.get("video.width"));
		assertEquals("80", info.get("video.height"));

		File frame = new File(m_tmp.getRoot(), "frame.swf");
		new Thread(() -> { try { start(frame, "0,5", false, "m_optFrame"); } catch (Exception e) {} }).start();
		drag(300, 300, 500, 400);
		Gui.sleep(1000);
		// The frame dragged from (300,300) to (500,400).
		Rectangle area = new Rectangle(300, 300, 200, 100);
		int borders = 0;
		for (Window w : Window.getWindows())
		{
			// The frame's red borders must stay outside the captured area yet within 3 pixels of
			// it, the band from 297 to 503 by 297 to 403.
			if (w instanceof JWindow && w.isShowing() && ((JWindow)w).getContentPane().getBackground().equals(Color.RED))
			{
				assertFalse(w.getBounds().intersects(area));
				assertTrue(w.getBounds().intersects(new Rectangle(297, 297, 206, 106)));
				borders++;
			}
		}
		// The frame is drawn as exactly four red windows.
		assertEquals(4, borders);
		stop(500, text(41));
		first = ImageIO.read(new File(frame.getPath()+"_TEMP", "000000.jpg"));
		assertEquals(200, first.getWidth());
		assertEquals(100, first.getHeight());
		// the page follows this SWF's frames, not the MOV's before it
		assertTrue(Files.readString(new File(m_tmp.getRoot(), "frame.html").toPath()).contains("width='200' height='100'"));
	}

	@Test
	public void wrongNamesAndRatesStartNothing() throws Exception
	{
		for (String name : new String[] { "out.mpg", "out.txt", "" })
		{
			// The empty name is tried as a path of its own, not inside the temporary folder.
			File video = name.isEmpty() ? new File("") : new File(m_tmp.getRoot(), name);
			assertFalse(name, start(video, "0,2", false, "m_optFullScreen"));
			assertEquals(Color.RED, ((JTextField)Gui.field(m_dlg, "m_txtFileNameVideo")).getBackground());
		}
		// A rate of 200 must be refused with the rate field marked red.
		assertFalse(start(new File(m_tmp.getRoot(), "rate.swf"), "200", false, "m_optFullScreen"));
		assertEquals(Color.RED, ((JTextField)Gui.field(m_dlg, "m_txtRate")).getBackground());
		// closing the overwrite question keeps the file and starts nothing
		File kept = m_tmp.newFile("kept.swf");
		Files.write(kept.toPath(), new byte[] { 1, 2, 3 });
		// The queued answer closes the overwrite question that Save asks about the existing file.
		m_gui.answers.add(JOptionPane.CLOSED_OPTION);
		assertFalse(start(kept, "0,2", false, "m_optFullScreen"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(kept.toPath()));
	}
}
