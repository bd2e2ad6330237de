package Support;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Util.CL_Path;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helpers: a fresh store, the program's window and texts, the dialogs' private fields, answers to the message boxes, a trap
 * for System.exit and ffprobe
 */
public class Gui
{
	/** Messages shown so far, and titles of the other windows shown */
	public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	public final Set<String> titles = Collections.synchronizedSet(new java.util.HashSet<String>());
	/** Answers to the questions, in order; Yes when none is left */
	public final ConcurrentLinkedQueue<Integer> answers = new ConcurrentLinkedQueue<Integer>();
	private final Set<JOptionPane> m_answered = Collections.synchronizedSet(new java.util.HashSet<JOptionPane>());
	private volatile boolean m_bRunning = true;

	/** Start with nothing stored, and answer every message box from now on */
	public Gui()
	{
		clearStore();
		Thread t = new Thread(this::answer);
		t.setDaemon(true);
		t.start();
	}
	/** The settings and the licence copy of the program's folder go too: no test's paths stay for the next start */
	public void stop()
	{
		clearStore();
		m_bRunning = false;
		for (Window w : Window.getWindows()) SwingUtilities.invokeLater(w::dispose);
	}
	private static void clearStore()
	{
		new File(CL_Path.getDefault()+"PARAMETERS.XML").delete();
		new File(CL_Path.getDefault()+"LICENCE.XML").delete();
		for (String key : new String[] { "CCTRIALKEY", "CCNAMEKEY", "CCLICENCEKEY" }) Preferences.userRoot().remove(key);
	}
	private void answer()
	{
		while (m_bRunning)
		{
			for (Window w : Window.getWindows())
			{
				if (!w.isShowing() || !(w instanceof JDialog)) continue;
				titles.add(((JDialog)w).getTitle());
				JOptionPane pane = find(w);
				if (pane == null || !m_answered.add(pane)) continue;
				Object message = pane.getMessage();
				messages.add(message instanceof JLabel ? ((JLabel)message).getText() : ""+message);
				Integer answer = (pane.getOptionType() == JOptionPane.DEFAULT_OPTION) ? Integer.valueOf(JOptionPane.OK_OPTION) : answers.poll();
				Integer value = (answer == null) ? JOptionPane.YES_OPTION : answer;
				SwingUtilities.invokeLater(() -> pane.setValue(value));
			}
			sleep(100);
		}
	}
	private static JOptionPane find(java.awt.Container c)
	{
		for (java.awt.Component child : c.getComponents())
		{
			if (child instanceof JOptionPane) return (JOptionPane)child;
			if (child instanceof java.awt.Container && find((java.awt.Container)child) != null) return find((java.awt.Container)child);
		}
		return null;
	}
	/** @return the first message shown that starts with the text, waiting up to the time given */
	public String waitFor(String _sStart, long _lMillis)
	{
		for (long end = System.currentTimeMillis()+_lMillis; System.currentTimeMillis() < end; sleep(100))
		{
			synchronized (messages)
			{
				for (String m : messages) if (m.startsWith(_sStart)) return m;
			}
		}
		throw new AssertionError("no message '"+_sStart+"' in "+messages);
	}
	public static void sleep(long _lMillis)
	{
		try { Thread.sleep(_lMillis); } catch (InterruptedException e) {}
	}
	@SuppressWarnings("unchecked")
	public static <T> T field(Object _o, String _sName) throws Exception
	{
		Field f = _o.getClass().getDeclaredField(_sName);
		f.setAccessible(true);
		return (T)f.get(_o);
	}
	/** A text of the translations, in the program's language */
	public static String text(int _iID)
	{
		return CL_Translations.translateByID(_iID, CL_Application.m_sLang);
	}
	/** The program's window, opened as after the licence dialog, with the media the start registers */
	public static CL_Controller openController() throws Exception
	{
		CL_Application.registerMedia();
		CL_Controller controller = new CL_Controller();
		edt(controller::initialize);
		return controller;
	}
	/** Run on the event thread and wait */
	public static void edt(Runnable _r) throws Exception
	{
		SwingUtilities.invokeAndWait(_r);
	}

	/** Turns System.exit into a SecurityException and keeps its status */
	@SuppressWarnings("removal")
	public static class ExitTrap extends SecurityManager
	{
		public volatile Integer status = null;
		public void checkPermission(Permission _p) {}
		public void checkExit(int _iStatus)
		{
			// JFrame.setDefaultCloseOperation asks too: only Runtime.exit is trapped
			boolean exit = false;
			for (StackTraceElement e : Thread.currentThread().getStackTrace()) exit |= e.getClassName().equals("java.lang.Runtime") && e.getMethodName().equals("exit");
			if (!exit) return;
			status = _iStatus;
			throw new SecurityException("exit "+_iStatus);
		}
	}

	/**
	 * @return ffprobe's view of a movie: "video.frames", "video.width", "video.height",
	 * "video.duration", "audio.duration"
	 */
	public static Map<String, String> probe(File _file) throws Exception
	{
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_type,nb_read_frames,width,height,duration", "-of", "csv=p=0:nk=0", _file.getPath()).redirectErrorStream(true).start();
		Map<String, String> info = new HashMap<String, String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
		{
			for (String line; (line = in.readLine()) != null; )
			{
				Map<String, String> stream = new HashMap<String, String>();
				for (String kv : line.split(",")) if (kv.contains("=")) stream.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=')+1));
				String type = stream.get("codec_type");
				if (type == null) continue;
				info.put(type+".duration", stream.get("duration"));
				if (type.equals("video"))
				{
					info.put("video.frames", stream.get("nb_read_frames"));
					info.put("video.width", stream.get("width"));
					info.put("video.height", stream.get("height"));
				}
			}
		}
		p.waitFor();
		return info;
	}
	/** @return the bytes of each frame of a movie's video track, in order */
	public static List<byte[]> frames(File _movie, File _folder) throws Exception
	{
		_folder.mkdirs();
		new ProcessBuilder("ffmpeg", "-v", "error", "-i", _movie.getPath(), "-map", "0:v", "-c:v", "copy", "-f", "image2", _folder.getPath()+"/f%03d.jpg").inheritIO().start().waitFor();
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 1; new File(_folder, String.format("f%03d.jpg", i)).exists(); i++) frames.add(java.nio.file.Files.readAllBytes(new File(_folder, String.format("f%03d.jpg", i)).toPath()));
		return frames;
	}
}
