/*
 * Small always-on-top window placed at the bottom right of the usable screen, showing the elapsed
 * time and an image count, with a button that calls the controller's stopVideo. start and stop
 * record timestamps, and a one-second Swing timer refreshes the labels between them. inc and
 * refresh may be called from any thread, since the label changes are queued on the event thread.
 */
package Time;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import Util.CL_AWT;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The small window shown during a capture: the elapsed time, the number of images, and a button
 * that stops the capture
 */
public class CL_Timer extends JDialog implements ActionListener, CL_Constants
{
	private static final long serialVersionUID = 1L;
	private CL_Controller m_controller = null;
	private JLabel m_lblTime = null;
	private JLabel m_lblCount = null;
	private JButton m_btnStop = null;
	/**
	 * Refreshes the elapsed time every second between images
	 */
	private Timer m_tick = new Timer(1000, e -> refresh());
	/**
	 * 0 means not started, and m_lStop at 0 means still running; getValue relies on both.
	 */
	private long m_lStart = 0;
	private long m_lStop = 0;
	private int m_iCount = 0;

	public CL_Timer(CL_Controller _controller)
	{
		super();
		this.setFont(FONT_ARIAL_PLAIN_12);
		this.setTitle(CL_Translations.translateByID(35, CL_Application.m_sLang));
		m_controller = _controller;
		JPanel pnl = new JPanel();
		pnl.add(m_lblTime = CL_AWT.createLabel("00:00:00"));
		pnl.add(m_lblCount = CL_AWT.createLabel("0"));
		this.getContentPane().add(pnl, BorderLayout.CENTER);
		JPanel pnlStop = new JPanel();
		pnlStop.add(m_btnStop = CL_AWT.createButton120(this, CL_Translations.translateByID(2, CL_Application.m_sLang)));
		this.getContentPane().add(pnlStop, BorderLayout.SOUTH);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setAlwaysOnTop(true);
		this.setResizable(false);
		this.pack();
		// bottom right of the screen
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		this.setLocation(screen.x+screen.width-this.getWidth(), screen.y+screen.height-this.getHeight());
	}
	public void reset()
	{
		m_lStart = 0;
		m_lStop = 0;
		m_iCount = 0;
		refresh();
	}
	public void start()
	{
		m_lStart = System.currentTimeMillis();
		m_lStop = 0;
		m_tick.start();
	}
	public void stop()
	{
		m_lStop = System.currentTimeMillis();
		m_tick.stop();
		refresh();
	}
	public void inc()
	{
		m_iCount++;
	}
	/**
	 * Show the elapsed time and the number of images
	 */
	public void refresh()
	{
		long s = getValue()/1000;
		// Hours are not wrapped at 24: 3725 s shows 01:02:05.
		String sTime = String.format("%02d:%02d:%02d", s/3600, s/60%60, s%60);
		String sCount = ""+m_iCount;
		// The texts are built here and set on the event thread, since callers such as a capture
		// thread may be off it.
		SwingUtilities.invokeLater(() -> { m_lblTime.setText(sTime); m_lblCount.setText(sCount); });
	}
	/**
	 * @return the milliseconds between start and stop, or since start while running
	 */
	public long getValue()
	{
		if (m_lStart == 0) return 0;
		// Without a stop time the clock runs on against the current time.
		return ((m_lStop == 0) ? System.currentTimeMillis() : m_lStop) - m_lStart;
	}
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_btnStop) m_controller.stopVideo();
	}
}
