/*
 * Runs the program's main window and the screen capture. initialize opens a frame whose two
 * buttons show the creation and assembly dialogs. startVideo picks the area (the whole screen, the
 * focused X11 window, or a dragged rectangle), may trim it, frames it in red, starts the creation
 * dialog's clock and the optional sound recording, then starts a thread that saves numbered JPEGs
 * at a fixed period. stopVideo must come after startVideo: it clears the volatile flag the capture
 * thread polls, waits for both threads, removes the frame and asks the dialog to build the movie.
 */
package Application.Controller;

import Application.CL_Application;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import Util.CL_AWT;
import Util.CL_Path;

import Video.CL_VideoAssemblyDialog;
import Video.CL_VideoCreationDialog;

import com.sun.jna.Native;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * The controller: the program's window, the export counter, and the screen capture with its sound
 */
public class CL_Controller implements CL_Constants
{
	private int m_iTempCount = 0;
	private boolean m_bVideoCompat = false;
	private boolean m_bCreateSuiteVideo = false;
	private JFrame m_frame = null;
	private CL_VideoCreationDialog m_videoCreationDlg = null;
	private CL_VideoAssemblyDialog m_videoAssemblyDlg = null;
	/**
	 * Volatile because the capture thread polls it while stopVideo, running on another thread,
	 * clears it.
	 */
	private volatile boolean m_bCapturing = false;
	private Thread m_captureThread = null;
	private TargetDataLine m_line = null;
	private Thread m_soundThread = null;
	/**
	 * Starts empty so that stopVideo's dispose loop does nothing when no frame was drawn.
	 */
	private JWindow[] m_borders = new JWindow[0];

	/**
	 * Xlib's call for the window that has the input focus, beside those of JNA's X11
	 */
	interface XLib extends X11
	{
		/**
		 * Fills focus with the window holding the input focus, which may be a child of a top-level
		 * window; revertTo receives the revert mode, which this code does not read.
		 */
		int XGetInputFocus(Display display, WindowByReference focus, IntByReference revertTo);
	}

	/**
	 * Open the program's window; closing it ends the program
	 */
	public void initialize()
	{
		// Created before the buttons below, whose listeners show them.
		m_videoCreationDlg = new CL_VideoCreationDialog(this);
		m_videoAssemblyDlg = new CL_VideoAssemblyDialog(this);
		m_frame = new JFrame(CL_Translations.translateByID(1, CL_Application.m_sLang));
		m_frame.setFont(FONT_ARIAL_PLAIN_12);
		m_frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
		m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel pnl = new JPanel();
		pnl.add(CL_AWT.createButton200(e -> m_videoCreationDlg.setVisible(true), CL_Translations.translateByID(35, CL_Application.m_sLang)));
		pnl.add(CL_AWT.createButton200(e -> m_videoAssemblyDlg.setVisible(true), CL_Translations.translateByID(51, CL_Application.m_sLang)));
		m_frame.getContentPane().add(pnl);
		m_frame.pack();
		m_frame.setResizable(false);
		m_frame.setLocationRelativeTo(null);
		m_frame.setVisible(true);
	}
	public int getTempCount()
	{
		return m_iTempCount;
	}
	/**
	 * Adds one each call; nothing in this class resets the count.
	 */
	public void incTempCount()
	{
		m_iTempCount++;
	}
	public boolean getVideoCompat()
	{
		return m_bVideoCompat;
	}
	/**
	 * While on, the captured area is cut down to multiples of 10, the sizes MOV and AVI accept
	 */
	public void setVideoCompat(boolean _bVideoCompat)
	{
		m_bVideoCompat = _bVideoCompat;
	}
	public void setCreateSuiteVideo(boolean _bCreateSuiteVideo)
	{
		m_bCreateSuiteVideo = _bCreateSuiteVideo;
	}

	/**
	 * Capture an area of the screen every _fSecondsPerImage seconds into the folder, as .jpg files
	 * whose names sort in capture order, until stopVideo; with sound, record the default capture
	 * line into the folder's temp.wav meanwhile
	 */
	public void startVideo(String _sFolder, float _fSecondsPerImage, boolean _bFullScreen, boolean _bActive, boolean _bSelection, boolean _bFrame, boolean _bSound)
	{
		// Set on every start, so stopVideo builds the movie unless setCreateSuiteVideo(false) is
		// called in between.
		m_bCreateSuiteVideo = true;
		Rectangle area = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		if (_bActive) area = getActiveWindow(area);
		if (_bSelection || _bFrame) area = selectArea(area);
		if (m_bVideoCompat)
		{
			// For example 1366 x 768 becomes 1360 x 760.
			area.width -= area.width % 10;
			area.height -= area.height % 10;
		}
		// Shown after the trim so the frame surrounds the area that is really captured.
		if (_bFrame) showBorders(area);
		m_videoCreationDlg.displayTime();
		m_videoCreationDlg.startTime();
		if (_bSound) startSound(new File(_sFolder, "temp.wav"));
		final Rectangle captured = area;
		m_bCapturing = true;
		// Seconds become a period in milliseconds: 0.5 gives 500.
		m_captureThread = new Thread(() -> capture(captured, new File(_sFolder), (long)(_fSecondsPerImage*1000)));
		m_captureThread.start();
	}

	/**
	 * End the capture and the recording, then build the movie while the dialog asks for it
	 */
	public void stopVideo()
	{
		// The flag is cleared before the interrupt, so a capture thread that is between images
		// ends its loop even if the interrupt misses its sleep.
		m_bCapturing = false;
		try
		{
			// Throws NullPointerException if startVideo never ran, since m_captureThread is still
			// null.
			m_captureThread.interrupt();
			m_captureThread.join();
			if (m_line != null)
			{
				// Stopping and closing the line ends the AudioInputStream, so AudioSystem.write in
				// the sound thread returns; the join waits until temp.wav is fully written.
				m_line.stop();
				m_line.close();
				m_soundThread.join();
			}
		}
		catch (InterruptedException e)
		{
		}
		// Cleared so that a later capture without sound does not touch this line again.
		m_line = null;
		for (JWindow border : m_borders) border.dispose();
		m_borders = new JWindow[0];
		m_videoCreationDlg.stopTime();
		if (m_bCreateSuiteVideo) m_videoCreationDlg.createVideoSuite();
	}

	private void capture(Rectangle _area, File _folder, long _lPeriod)
	{
		try
		{
			Robot robot = new Robot();
			long start = System.currentTimeMillis();
			for (int i = 0; m_bCapturing; i++)
			{
				// Names run 000000.jpg, 000001.jpg and so on; the six padded digits keep name
				// order equal to capture order.
				ImageIO.write(robot.createScreenCapture(_area), "jpg", new File(_folder, String.format("%06d.jpg", i)));
				m_videoCreationDlg.inc();
				m_videoCreationDlg.refreshTime();
				// Deadlines count from start, not from the previous image, so slow writes do not
				// add up: with a 500 ms period, if image 2 is done 1200 ms after start the wait is
				// 1500 - 1200 = 300 ms; a negative wait skips the sleep and the next image is
				// taken at once.
				long wait = start + (i+1)*_lPeriod - System.currentTimeMillis();
				if (wait > 0) Thread.sleep(wait);
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (AWTException | IOException e)
		{
			e.printStackTrace();
		}
	}

	private void startSound(File _file)
	{
		// 22050 Hz, 16 bits, one channel, signed, little-endian.
		AudioFormat format = new AudioFormat(22050f, 16, 1, true, false);
		try
		{
			// On failure m_line stays null, so the capture runs without sound and stopVideo skips
			// the sound join.
			m_line = AudioSystem.getTargetDataLine(format);
			m_line.open(format);
			m_line.start();
		}
		catch (LineUnavailableException | IllegalArgumentException e)
		{
			e.printStackTrace();
			m_line = null;
			return;
		}
		final AudioInputStream ais = new AudioInputStream(m_line);
		// AudioSystem.write blocks until the line is closed, so it runs on its own thread.
		m_soundThread = new Thread(() -> {
			try
			{
				AudioSystem.write(ais, AudioFileFormat.Type.WAVE, _file);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		});
		m_soundThread.start();
	}

	/**
	 * @return the bounds of the top-level window that has the input focus, read from X11, or the
	 * screen when no window has it
	 */
	private Rectangle getActiveWindow(Rectangle _screen)
	{
		XLib x;
		try
		{
			// Where no X11 library loads, the whole screen is used.
			x = Native.load("X11", XLib.class);
		}
		catch (UnsatisfiedLinkError e)
		{
			return _screen;
		}
		// A null name opens the display named by the DISPLAY environment variable.
		X11.Display display = x.XOpenDisplay(null);
		if (display == null) return _screen;
		// Xlib's default handler ends the process on an error
		X11.XErrorHandler handler = (d, event) -> 0;
		// Kept so the finally block can put it back.
		X11.XErrorHandler former = x.XSetErrorHandler(handler);
		try
		{
			X11.WindowByReference focus = new X11.WindowByReference();
			x.XGetInputFocus(display, focus, new IntByReference());
			X11.Window root = x.XDefaultRootWindow(display);
			X11.Window window = focus.getValue();
			// 0 is None and 1 is PointerRoot
			if (window == null || window.longValue() <= 1 || window.longValue() == root.longValue()) return _screen;
			X11.WindowByReference rootRef = new X11.WindowByReference();
			X11.WindowByReference parentRef = new X11.WindowByReference();
			PointerByReference children = new PointerByReference();
			IntByReference count = new IntByReference();
			// Climbs from the focused window through its parents until the parent is the root, so
			// the result is the top-level window, a direct child of the root; each step frees the
			// child list XQueryTree allocates.
			while (true)
			{
				if (x.XQueryTree(display, window, rootRef, parentRef, children, count) == 0) return _screen;
				if (children.getValue() != null) x.XFree(children.getValue());
				X11.Window parent = parentRef.getValue();
				if (parent == null || parent.longValue() == 0 || parent.longValue() == root.longValue()) break;
				window = parent;
			}
			X11.XWindowAttributes attributes = new X11.XWindowAttributes();
			if (x.XGetWindowAttributes(display, window, attributes) == 0) return _screen;
			IntByReference left = new IntByReference();
			IntByReference top = new IntByReference();
			// The window's origin 0,0 translated into root coordinates gives its place on the
			// screen.
			x.XTranslateCoordinates(display, window, root, 0, 0, left, top, new X11.WindowByReference());
			return new Rectangle(left.getValue(), top.getValue(), attributes.width, attributes.height);
		}
		finally
		{
			// XSync first so that errors still pending reach the silent handler before the former
			// one is restored.
			x.XSync(display, false);
			x.XSetErrorHandler(former);
			x.XCloseDisplay(display);
		}
	}

	/**
	 * The user drags a rectangle on a full-screen view of the screen
	 * @return the rectangle, or the screen when nothing was dragged
	 */
	private Rectangle selectArea(Rectangle _screen)
	{
		BufferedImage shot;
		try
		{
			// The still image is the backdrop, so the user drags over a frozen screen.
			shot = new Robot().createScreenCapture(_screen);
		}
		catch (AWTException e)
		{
			return _screen;
		}
		final Rectangle selection = new Rectangle();
		final Point origin = new Point();
		// Modal, so setVisible below blocks until mouseReleased disposes the dialog.
		JDialog overlay = new JDialog((JFrame)null, true);
		overlay.setUndecorated(true);
		overlay.setBounds(_screen);
		JComponent view = new JComponent()
		{
			private static final long serialVersionUID = 1L;
			protected void paintComponent(Graphics g)
			{
				g.drawImage(shot, 0, 0, null);
				g.setColor(Color.RED);
				g.drawRect(selection.x, selection.y, selection.width, selection.height);
			}
		};
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				origin.setLocation(e.getPoint());
			}
			public void mouseDragged(MouseEvent e)
			{
				// setFrameFromDiagonal accepts any drag direction: pressing at (300,200) and
				// dragging to (100,50) gives x 100, y 50, width 200, height 150.
				selection.setFrameFromDiagonal(origin, e.getPoint());
				view.repaint();
			}
			public void mouseReleased(MouseEvent e)
			{
				overlay.dispose();
			}
		};
		view.addMouseListener(mouse);
		view.addMouseMotionListener(mouse);
		view.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		overlay.setContentPane(view);
		overlay.setVisible(true);
		// A click without a drag leaves the selection empty, so the whole area passed in is used.
		return selection.isEmpty() ? _screen : selection;
	}

	/**
	 * Draw a red frame around the area, outside it, so that it stays out of the images
	 */
	private void showBorders(Rectangle _area)
	{
		// Frame thickness in pixels. For area (100,100,200,150) the sides are (97,97,206,3),
		// (97,250,206,3), (97,100,3,150) and (300,100,3,150), all just outside the area.
		int t = 3;
		Rectangle[] sides = { new Rectangle(_area.x-t, _area.y-t, _area.width+2*t, t), new Rectangle(_area.x-t, _area.y+_area.height, _area.width+2*t, t),
			new Rectangle(_area.x-t, _area.y, t, _area.height), new Rectangle(_area.x+_area.width, _area.y, t, _area.height) };
		// Kept so that stopVideo can dispose them.
		m_borders = new JWindow[sides.length];
		for (int i = 0; i < sides.length; i++)
		{
			m_borders[i] = new JWindow();
			m_borders[i].getContentPane().setBackground(Color.RED);
			m_borders[i].setBounds(sides[i]);
			m_borders[i].setAlwaysOnTop(true);
			m_borders[i].setVisible(true);
		}
	}
}
