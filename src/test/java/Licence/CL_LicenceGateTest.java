/*
 * Drives the licence dialog the program opens at start, as a user would. Each test gets an empty
 * store from a new Gui, and ExitTrap turns the program's System.exit into a SecurityException
 * whose status the test reads. Buttons are clicked on the event thread through the dialog's
 * private fields, and Gui's background thread answers the message boxes. The texts compared come
 * from the translations, so the tests hold in the program's language. The trial counter and the
 * licence store, with its restore, are also checked directly through CL_Registry and
 * CL_RegistryUser.
 */
package Licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static Support.Gui.text;

import Application.Controller.CL_Controller;
import Application.Model.CL_Licences;

import Support.Gui;

import Util.CL_Crypto;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The start: the trial count, Demo, licence entry and the licence store
 */
public class CL_LicenceGateTest
{
	private Gui m_gui = null;
	private Gui.ExitTrap m_exit = new Gui.ExitTrap();

	@Before
	@SuppressWarnings("removal")
	public void setUp()
	{
		m_gui = new Gui();
		// Installed after Gui has cleared the store, and anew for each test, so any System.exit
		// from a click becomes an exception instead of stopping the test JVM.
		System.setSecurityManager(m_exit);
	}
	@After
	@SuppressWarnings("removal")
	public void tearDown()
	{
		// Removed before the windows go, so exits outside these tests are no longer trapped.
		System.setSecurityManager(null);
		m_gui.stop();
	}
	private CL_LicenceDialog start() throws Exception
	{
		// A one-slot array because the lambda can't assign a local; invokeAndWait returns only
		// after the dialog exists and start ran, so dlg[0] is set here.
		CL_LicenceDialog[] dlg = new CL_LicenceDialog[1];
		Gui.edt(() -> { dlg[0] = new CL_LicenceDialog(new CL_Controller()); dlg[0].start(); });
		return dlg[0];
	}
	/** Click a button of the dialog; true when the click ended the program */
	private boolean click(CL_LicenceDialog _dlg, String _sButton) throws Exception
	{
		JButton btn = Gui.field(_dlg, _sButton);
		try
		{
			Gui.edt(btn::doClick);
			return false;
		}
		catch (InvocationTargetException e)
		{
			// invokeAndWait wraps an exception from the click in InvocationTargetException; only
			// the trap's SecurityException counts as an exit, so any other failure still fails the
			// test.
			assertTrue(e.getCause() instanceof SecurityException);
			return true;
		}
	}

	@Test
	public void trialCountStartsAt30AndLosesOneAStartDownToZero() throws Exception
	{
		// Each call to start counts one start: the first shows 30 on the Demo button, the second
		// 29.
		assertEquals("30 "+text(23), ((JButton)Gui.field(start(), "m_btnDemo")).getText());
		assertEquals("29 "+text(23), ((JButton)Gui.field(start(), "m_btnDemo")).getText());
		// With the counter at 1, one insert brings it to 0 and a second insert keeps it at 0
		// rather than going below.
		Preferences.userRoot().putInt("CCTRIALKEY", 1);
		CL_Registry.insertKEYS();
		assertEquals(0, CL_Registry.verifyKEYS());
		CL_Registry.insertKEYS();
		assertEquals(0, CL_Registry.verifyKEYS());
	}

	@Test
	public void demoOpensTheProgramWindowWhileStartsAreLeft() throws Exception
	{
		CL_LicenceDialog dlg = start();
		assertTrue(dlg.isVisible());
		assertFalse(click(dlg, "m_btnDemo"));
		JFrame window = null;
		for (Frame f : Frame.getFrames()) if (f.isShowing() && text(1).equals(f.getTitle())) window = (JFrame)f;
		assertTrue(window != null);
		assertFalse(dlg.isVisible());
	}

	@Test
	public void demoAtZeroShowsMessage25AndEnds() throws Exception
	{
		Preferences.userRoot().putInt("CCTRIALKEY", 0);
		CL_LicenceDialog dlg = start();
		assertTrue(click(dlg, "m_btnDemo"));
		m_gui.waitFor(text(25), 5000);
		// status stays null unless checkExit trapped an exit, so 0 here proves the program ended
		// with that status.
		assertEquals(Integer.valueOf(0), m_exit.status);
	}

	@Test
	public void licenceEntryNeedsNameAndCodeAndTheServerRefusesIt() throws Exception
	{
		CL_LicenceDialog dlg = start();
		JTextField name = Gui.field(dlg, "m_TxtUser");
		JTextField code = Gui.field(dlg, "m_TxtCode");
		// A name of spaces counts as empty, as does a code of one space; neither Save ends the
		// program, the dialog stays open and no message box appears.
		Gui.edt(() -> { name.setText("  "); code.setText("ABC"); });
		assertFalse(click(dlg, "m_btnSave"));
		Gui.edt(() -> { name.setText("SI5-USER"); code.setText(" "); });
		assertFalse(click(dlg, "m_btnSave"));
		assertTrue(dlg.isVisible());
		assertTrue(m_gui.messages.isEmpty());
		Gui.edt(() -> code.setText("ABC"));
		// Only with both fields filled does Save go on; the test expects message 96 and exit
		// status 0.
		assertTrue(click(dlg, "m_btnSave"));
		m_gui.waitFor(text(96), 5000);
		assertEquals(Integer.valueOf(0), m_exit.status);
	}

	@Test
	public void licenceStoreKeepsTheKeyTwiceAndRefusesTheRestore() throws Exception
	{
		CL_RegistryUser.insertKEYS("SI5-USER", "ABC");
		assertEquals("SI5-USER", CL_RegistryUser.getName());
		// The licence model keeps the name and the code too, each in its own entry that decr reads
		// back with its own number.
		assertEquals("SI5-USER", CL_Crypto.decr(CL_Licences.get("CRYPTO_A"), 24));
		assertEquals("ABC", CL_Crypto.decr(CL_Licences.get("CRYPTO_B"), 22));
		// LICENCE.XML filled and Preferences empty: the restore is tried and refused
		Preferences.userRoot().put("CCNAMEKEY", "");
		assertFalse(CL_RegistryUser.verifyKEYS());
		// titles holds the titles of the dialogs Gui's thread has seen, so this shows that a
		// window titled LICENCE.XML opened during the refused restore.
		assertTrue(m_gui.titles.contains("LICENCE.XML"));
		assertEquals("", CL_RegistryUser.getName());
		// Still null: the refused restore does not end the program.
		assertNull(m_exit.status);
		// After the reset, both the model entry and the stored licence read as empty.
		CL_RegistryUser.resetKEYS();
		assertEquals("", CL_Licences.get("CRYPTO_A"));
		assertEquals("", CL_RegistryUser.getLicence());
	}
}
