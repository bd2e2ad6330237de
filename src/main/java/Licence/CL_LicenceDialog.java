/*
 * Shows a dialog for entering a user name and licence code, and decides at startup whether the
 * application may start. start() checks CL_Registry.isPirate and CL_RegistryUser.verifyKEYS. A
 * valid stored licence goes straight to m_controller.initialize; otherwise the dialog is shown.
 * actionPerformed handles both buttons. The demo button continues unless CL_Registry.verifyKEYS
 * reports zero. The save button checks the entered pair with CL_IPPirates.forceTest,
 * CL_Licence.controlLicence and CL_IP.insertIP before storing it with CL_RegistryUser.insertKEYS.
 * Several outcomes end the process through System.exit.
 */
package Licence;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Parameters;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import IP.CL_IP;
import IP.CL_IPPirates;

import Pirates.CL_PiratesDlg;

import Util.CL_AWT;
import Util.CL_OptionPane;
import Util.CL_Path;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog box to register the licence
 */
public class CL_LicenceDialog extends JDialog implements ActionListener, CL_Constants
{
	private static final long serialVersionUID = 8774626589910221950L;
	private JButton m_btnDemo = null;
    private JButton m_btnSave = null;
    private JTextField m_TxtUser = null; // The name
    private JTextField m_TxtCode = null; // The licence
    private CL_Controller	m_controller = null;
    /**
     * Holds this, set in the constructor, and is passed to CL_Licence.controlLicence from
     * actionPerformed.
     */
    private CL_LicenceDialog m_licenceDlg = null;
	/**
	 * Constructor
	 * @param _controller the controller
	 */
	public CL_LicenceDialog(CL_Controller _controller)
	{
		super();
		this.setFont(FONT_ARIAL_PLAIN_12); 
        this.setTitle(CL_Translations.translateByID(20,CL_Application.m_sLang));
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif")); 
        // Called before the demo button label reads CL_Registry.verifyKEYS().
        CL_Registry.insertKEYS();
        m_controller = _controller;
        m_licenceDlg = this;
        // Two rows of a label and a text field: the user name on top, the licence code below.
        JPanel licencePane = new JPanel();licencePane.setLayout(new GridLayout(2,2,3,3));
        licencePane.add(CL_AWT.createLabel300(CL_Translations.translateByID(21,CL_Application.m_sLang)));
        licencePane.add(m_TxtUser=CL_AWT.createTextField300L());
        licencePane.add(CL_AWT.createLabel300(CL_Translations.translateByID(22,CL_Application.m_sLang)));
        licencePane.add(m_TxtCode=CL_AWT.createTextField300L());
		this.getContentPane().add(licencePane,BorderLayout.CENTER);	
		JPanel pnlS = new JPanel();
		// The demo button text starts with the number returned by CL_Registry.verifyKEYS(),
		// followed by the translated caption.
		pnlS.add(m_btnDemo = CL_AWT.createButton200(this, CL_Registry.verifyKEYS()+" "+CL_Translations.translateByID(23,CL_Application.m_sLang)));
        pnlS.add(m_btnSave = CL_AWT.createButton200(this, CL_Translations.translateByID(24,CL_Application.m_sLang)));
		this.getContentPane().add(pnlS,BorderLayout.SOUTH);		
		this.addWindowListener(new WindowHandler());
        this.pack();
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        // The dialog stays hidden until start() decides that a licence must be entered.
        this.setVisible(false);
	}
    /**
     * Closing the dialog window ends the whole process rather than just hiding it, so the
     * application cannot go on without a button being chosen.
     */
    class WindowHandler extends WindowAdapter
    {
		public void windowClosing(WindowEvent e)
		{
			System.exit(0);
		}
	}
    /**
     * Start
     */
    public void start()
	{
		// Is it a pirate ?
		if (!CL_Registry.isPirate())
		{	
			// Is licence ok for the user ?
			if(CL_RegistryUser.verifyKEYS())
			{
				// A stored licence that passes the check skips the dialog entirely.
				m_controller.initialize();
			}
			else
			{
				// The web page opens only when CL_Registry.verifyKEYS() gives a value from 0 to 25
				// that is a multiple of 5. For example, 0, 5, 10, 15, 20 or 25 opens it, while 12
				// or 30 does not.
				if ( ( CL_Registry.verifyKEYS()>=0) && ( CL_Registry.verifyKEYS()<26) && ( (CL_Registry.verifyKEYS()%5)==0) )
				{
					// Browsing is tried only where the desktop supports it. Errors from opening
					// the page are ignored, and the dialog is shown either way.
					if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
					{
						try
						{
							Desktop.getDesktop().browse(new URI("http://www.vendor-site.example/shareware/download.aspx?l="+CL_Application.m_sLang));
						}
						catch (IOException | URISyntaxException e)
						{
						}
					}	
				}
				this.setVisible(true);
			}
		}
		else
		{
			// it's a pirate !
			if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				try
				{
					Desktop.getDesktop().browse(new URI("http://www.vendor-site.example/shareware/download.aspx?l="+CL_Application.m_sLang));
				}
				catch (IOException | URISyntaxException e)
				{
				}
			}
			// In the flagged case a message comes first, then the dialog, so a licence can still
			// be entered.
			CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(95,CL_Application.m_sLang)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
			this.setVisible(true);
		}	
	}
    /**
     * The demo and save buttons share this listener and are told apart by the event source.
     */
    public void actionPerformed(ActionEvent e) 
	{
    	if (e.getSource() == m_btnDemo)
		{
			setVisible(false);
			// A zero from CL_Registry.verifyKEYS() ends the demo path with a message and an exit.
			// Any other value lets the application start.
			if(CL_Registry.verifyKEYS() == 0)
	        {
	            CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(25,CL_Application.m_sLang)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
	            System.exit(0);
	        }
			m_controller.initialize();
			return;
		}
		if (e.getSource() == m_btnSave)
		{
        	// The trimmed values are written back into the fields, so later reads, including the
        	// prefix and limit parsing, see them without surrounding spaces.
        	m_TxtUser.setText(m_TxtUser.getText().trim());
        	m_TxtCode.setText(m_TxtCode.getText().trim());
        	// An empty name or code does nothing and leaves the dialog open.
        	if (m_TxtUser.getText().equals("")) return;
        	if (m_TxtCode.getText().equals("")) return;
        	// forceTest on the name gives 0 to continue checking, 1 for a message and an exit, and
        	// 2 for the blocking dialog. Any other value does nothing.
        	int result = CL_IPPirates.forceTest(m_TxtUser.getText());
			if (result==0)
			{
		        if(CL_Licence.controlLicence(m_licenceDlg, m_TxtUser.getText(), m_TxtCode.getText()))
		    	{
		        	int iResult = CL_IP.insertIP(m_TxtUser.getText(), m_TxtCode.getText());
		        	// A count of 9999 from insertIP shows an error and ends the process.
		        	if (iResult == 9999)
		        	{
		        		CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(82,CL_Application.m_sLang)+" >>> 48H !"),"ClicCapture",JOptionPane.ERROR_MESSAGE);
		        		System.exit(0);
		        	}
		        	// Names starting with SI or EN are stored without a registration limit, and
		        	// the second message shows iResult+1. This branch neither hides the dialog nor
		        	// calls initialize.
		        	if ( (m_TxtUser.getText().substring(0, 2).equals("SI")) || (m_TxtUser.getText().substring(0, 2).equals("EN")) )
		        	{
		        		CL_RegistryUser.insertKEYS(m_TxtUser.getText(),m_TxtCode.getText());
		        		CL_Registry.unblockPirate();
		    			CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(82,CL_Application.m_sLang)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
		        		CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(105,CL_Application.m_sLang)+" "+(iResult+1)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
		        	}
		        	else
		        	{
			    		// the user name holds the maximum number of registrations between its prefix and the "-"
			    		if (iResult>0 && iResult<=Integer.parseInt(m_TxtUser.getText().substring(2,m_TxtUser.getText().indexOf("-"))))
			    		{
		    				// Example: a name with a two-letter prefix followed by 3 and then a
		    				// dash has a limit of 3. An iResult of 1 to 3 is accepted, and the
		    				// message shows 3 minus iResult, for example 1 when iResult is 2.
		    				CL_RegistryUser.insertKEYS(m_TxtUser.getText(),m_TxtCode.getText());
		    	        	CL_Registry.unblockPirate();
		    				CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(82,CL_Application.m_sLang)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
		    				CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(101,CL_Application.m_sLang)+" "+(Integer.parseInt(m_TxtUser.getText().substring(2,m_TxtUser.getText().indexOf("-")))-iResult)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
		    				CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(103,CL_Application.m_sLang)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
		    				// Only this branch hides the dialog and starts the application.
		    				this.setVisible(false);
		    				m_controller.initialize();
		    			}
		    			else
		    			{
		    				// A count of zero or less, or one above the limit, ends the process.
		    				CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(102,CL_Application.m_sLang)),"ClicCapture",JOptionPane.ERROR_MESSAGE);
		    	        	System.exit(0);
		    			}
		        	}	
				}
		        else
		        {
		            // A pair rejected by controlLicence leaves the dialog open for another try.
		            CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(83,CL_Application.m_sLang)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
		        }
			}
			else if (result==1)
			{
				CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(96,CL_Application.m_sLang)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
	        	System.exit(0);
			}
			else if (result==2)
			{
				setVisible(false);
				// TRYS is set to true before the blocking dialog is shown.
				CL_Parameters.set("TRYS", "true");
				CL_PiratesDlg piratesDlg = new CL_PiratesDlg();
				piratesDlg.setVisible(true);
				// update with the dialog's own Graphics paints it at once. The following sleep
				// blocks the calling thread for 30 seconds before the exit.
				piratesDlg.update(piratesDlg.getGraphics());
				try
				{
					Thread.sleep(30000);
				}
				catch (InterruptedException e1)
				{
				}
				piratesDlg.setVisible(false);
				System.exit(0);
			}
		}
	}
}
