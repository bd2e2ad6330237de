/*
 * Stores and checks the user's name and licence code under the Java user Preferences root, and
 * keeps encrypted copies of them plus a machine identifier in CL_Licences. insertKEYS writes both
 * stores and sets isLicenceOK; resetKEYS blanks them. verifyKEYS first covers the case where
 * CL_Licences holds an encrypted name but Preferences holds none. It decrypts the three values,
 * rechecks the pair, the machine and the registration count, and restores Preferences, showing a
 * result image for three seconds. It then sets isLicenceOK from the Preferences pair alone.
 */
package Licence;

import Application.CL_Application;
import Application.Model.CL_Licences;
import Application.Model.CL_Parameters;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import IP.CL_IP;
import IP.CL_IPPirates;

import Pirates.CL_PiratesDlg;

import Util.CL_AWT;
import Util.CL_Crypto;
import Util.CL_Mac;
import Util.CL_OptionPane;
import Util.CL_Path;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Class of methods to manage the registry for the user
 */
public class CL_RegistryUser implements CL_Constants
{
    /**
     * Last outcome set by insertKEYS, resetKEYS or verifyKEYS.
     */
    public static boolean isLicenceOK = false;	
    /**
     * Insert the name and licence into the registry
     * @param _strName the name
     * @param _strLicence the licence
     */
    public static void insertKEYS(String _strName, String _strLicence) 
    {
    	// The Preferences keys hold plain text. CL_Licences holds the name passed through
    	// CL_Crypto.cr with 24, the licence with 22, and the machine identifier with 24.
    	// verifyKEYS decrypts with the same numbers, so both places must stay matched.
    	Preferences p = Preferences.userRoot();
    	p.put("CCNAMEKEY",_strName);
    	p.put("CCLICENCEKEY",_strLicence);
    	CL_Licences.set("CRYPTO_A",CL_Crypto.cr(_strName,24));
    	CL_Licences.set("CRYPTO_B",CL_Crypto.cr(_strLicence,22));
    	CL_Licences.set("CRYPTO_C",CL_Crypto.cr(getLocalHostName(),24));
    	isLicenceOK = true;
    }
    /**
     * remove the name and licence from the registry
     */
    public static void resetKEYS() 
    {
        // Values are set to empty strings rather than removed, and verifyKEYS treats an empty name
        // or licence as absent.
        Preferences p = Preferences.userRoot();
    	p.put("CCNAMEKEY","");
    	p.put("CCLICENCEKEY","");
    	CL_Licences.set("CRYPTO_A","");
    	CL_Licences.set("CRYPTO_B","");
    	CL_Licences.set("CRYPTO_C","");
    	isLicenceOK = false;
    }
    /**
     * Verify the name and licence
     * @return true if ok and false otherwise
     */
    public static boolean verifyKEYS() 
    {
    	Preferences p = Preferences.userRoot();
    	// All three values are decrypted up front, even when the restore branch below is not
    	// taken.
    	String sCryptoA = CL_Crypto.decr(CL_Licences.get("CRYPTO_A"),24);
    	String sCryptoB = CL_Crypto.decr(CL_Licences.get("CRYPTO_B"),22);
    	String sCryptoC = CL_Crypto.decr(CL_Licences.get("CRYPTO_C"),24);
    	JDialog f;
        JLabel lblImg;
    	// The restore branch runs only when an encrypted name exists but the Preferences name is
    	// empty or missing.
    	if (!CL_Licences.get("CRYPTO_A").equals("") && p.get("CCNAMEKEY", "").equals(""))
    	{
	    	if (CL_Licence.controlLicence(null, sCryptoA, sCryptoB))
	    	{
	    		// The decrypted machine identifier must equal the current one from
	    		// getLocalHostName; otherwise the failure image is shown and nothing is restored.
	    		if (getLocalHostName().equals(sCryptoC))
	    		{
	        		int result = CL_IPPirates.forceTest(sCryptoA);
	        		if (result==0)
	        		{
		    			// Names with SI or EN prefixes are restored without calling
		    			// CL_IP.insertIP.
		    			if ( (sCryptoA.substring(0, 2).equals("SI")) || (sCryptoA.substring(0, 2).equals("EN")) )
		    			{
		    				insertKEYS(sCryptoA,sCryptoB);
		        			// Each outcome shows a 100 by 100 image that the user cannot close,
		        			// keeps it up for three seconds on the calling thread, then hides it.
		        			f = new JDialog();
		        			f.setTitle("LICENCE.XML");
		        			f.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		        			lblImg = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/ok.gif")));
		        			lblImg.setPreferredSize(new Dimension(100,100));
		        			f.add(lblImg,BorderLayout.CENTER);	
		        			f.pack();
		        			f.setLocationRelativeTo(null);
		        			f.setResizable(false);
		        			f.setVisible(true);
		        			try
		        			{
		        				Thread.sleep(3000);
		        			}
		        			catch (InterruptedException e)
		        			{
		        			}
		        			f.setVisible(false);
		    			}
		    			else
		    			{
		    				int iResult = CL_IP.insertIP(sCryptoA, sCryptoB);
		    				if (iResult == 9999)
			    			{
			    				CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(83,CL_Application.m_sLang)+" >>> 48H !"),"ClicCapture",JOptionPane.ERROR_MESSAGE);
				        		System.exit(0);
			    			}
		    				// Here a count from 0 up to the limit minus one is accepted. With a
		    				// limit of 3, counts 0, 1 and 2 restore the licence, and 3 shows the
		    				// failure image. The dialog's save path accepts 1 up to the limit.
		    				if (iResult >= 0 && iResult<Integer.parseInt(sCryptoA.substring(2,sCryptoA.indexOf("-"))))
			    			{
				    			// register the licence
				    			insertKEYS(sCryptoA,sCryptoB);
				    			
				    			f = new JDialog();
				        		f.setTitle("LICENCE.XML");
				        		f.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				        		lblImg = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/ok.gif")));
				        		lblImg.setPreferredSize(new Dimension(100,100));
				        		f.add(lblImg,BorderLayout.CENTER);	
				        		f.pack();
				        		f.setLocationRelativeTo(null);
				        		f.setResizable(false);
				        		f.setVisible(true);
				        		try
				        		{
				        			Thread.sleep(3000);
				        		}
				        		catch (InterruptedException e)
				        		{
				        		}
				        		f.setVisible(false);
			    			}
			    			else
				    		{
		        				f = new JDialog();
		        		        f.setTitle("LICENCE.XML");
		        		        f.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		        		        lblImg = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/notok.gif")));
		        		        lblImg.setPreferredSize(new Dimension(100,100));
		        		        f.add(lblImg,BorderLayout.CENTER);	
		        		        f.pack();
		        		        f.setLocationRelativeTo(null);
		        		        f.setResizable(false);
		        		        f.setVisible(true);
		        		        try
		    	        		{
		    	        			Thread.sleep(3000);
		    	        		}
		    	        		catch (InterruptedException e)
		    	        		{
		    	        		}
		        		        f.setVisible(false);
				    		}
		    			}	
	        		}
	        		else if (result==1)
					{
						CL_OptionPane.showMessageDialog((JFrame)null,CL_AWT.createLabel(CL_Translations.translateByID(96,CL_Application.m_sLang)),"ClicCapture",JOptionPane.INFORMATION_MESSAGE);
			        	System.exit(0);
					}
					else if (result==2)
					{
						// This matches the dialog's save path: TRYS is set and a blocking dialog
						// is shown for 30 seconds, then the process exits.
						CL_Parameters.set("TRYS", "true");
						CL_PiratesDlg piratesDlg = new CL_PiratesDlg();
						piratesDlg.setVisible(true);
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
	    		else
	    		{
	    			f = new JDialog();
		        	f.setTitle("LICENCE.XML");
		        	f.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		        	lblImg = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/notok.gif")));
		        	lblImg.setPreferredSize(new Dimension(100,100));
		        	f.add(lblImg,BorderLayout.CENTER);	
		        	f.pack();
		        	f.setLocationRelativeTo(null);
		        	f.setResizable(false);
		        	f.setVisible(true);
		        	try
	    			{
	    				Thread.sleep(3000);
	    			}
	    			catch (InterruptedException e)
	    			{
	    			}
		        	f.setVisible(false);
	    		}	
	    	}
	    	else
	    	{
	    		f = new JDialog();
	        	f.setTitle("LICENCE.XML");
	        	f.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	        	lblImg = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/notok.gif")));
	        	lblImg.setPreferredSize(new Dimension(100,100));
	        	f.add(lblImg,BorderLayout.CENTER);	
	        	f.pack();
	        	f.setLocationRelativeTo(null);
	        	f.setResizable(false);
	        	f.setVisible(true);
	        	try
    			{
    				Thread.sleep(3000);
    			}
    			catch (InterruptedException e)
    			{
    			}
	        	f.setVisible(false);
	    	}
    	}    
    	// Whatever the restore branch did, the result comes only from the Preferences pair: both
    	// values must be non-empty and accepted by controlLicence.
    	if (!p.get("CCNAMEKEY", "").equals("") && !p.get("CCLICENCEKEY", "").equals(""))
    	{
    		isLicenceOK = CL_Licence.controlLicence(null, p.get("CCNAMEKEY", ""),p.get("CCLICENCEKEY", ""));
    	}
    	else
    	{
    		isLicenceOK = false;
    	}
		return (isLicenceOK);
    }
    /**
     * Get the name 
     * @return the name
     */
    public static String getName() 
    {
    	Preferences p = Preferences.userRoot();
    	// Returns an empty string when no name is stored.
    	return (p.get("CCNAMEKEY", ""));
    }
    /**
     * Get the licence 
     * @return the licence
     */
    public static String getLicence()
    {
    	Preferences p = Preferences.userRoot();
    	return (p.get("CCLICENCEKEY", ""));
    }
    /**
     * Get an identifier of the machine built from its MAC address and the OS properties
     * @return the identifier
     */
    public static String getLocalHostName()
    {   		
		// Joins the MAC address with the OS name, version and architecture, with no separators. A
		// change in any of them, such as a new OS version, changes the identifier and fails the
		// machine match in verifyKEYS.
		return (CL_Mac.getMacAddress()+System.getProperty("os.name")+System.getProperty("os.version")+System.getProperty("os.arch"));
    }
}
