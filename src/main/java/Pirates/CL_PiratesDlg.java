/*
 * Builds a dialog titled with text 20 that shows text 95 in a red 400-pixel label, centred and
 * fixed in size; its close button does nothing, and the constructor does not show it.
 */
package Pirates;

import Application.CL_Application;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import Util.CL_AWT;

import java.awt.BorderLayout;

import javax.swing.JDialog;

/**
 * Dialog shown to a pirate (text 95)
 */
public class CL_PiratesDlg extends JDialog implements CL_Constants
{
	private static final long serialVersionUID = 1L;

	public CL_PiratesDlg()
	{
		super();
		this.setFont(FONT_ARIAL_PLAIN_12);
		this.setTitle(CL_Translations.translateByID(20, CL_Application.m_sLang));
		this.getContentPane().add(CL_AWT.createLabel400R(CL_Translations.translateByID(95, CL_Application.m_sLang)), BorderLayout.CENTER);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(null);
	}
}
