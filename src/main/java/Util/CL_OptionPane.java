/*
 * Thin wrappers that pass their arguments unchanged to JOptionPane's message and confirm dialogs,
 * returning the confirm dialog's option code.
 */
package Util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message and question boxes, as JOptionPane's
 */
public class CL_OptionPane
{
	public static void showMessageDialog(Component _parent, Object _message, String _sTitle, int _iType)
	{
		JOptionPane.showMessageDialog(_parent, _message, _sTitle, _iType);
	}
	public static int showConfirmDialog(Component _parent, Object _message, String _sTitle, int _iOptions)
	{
		return JOptionPane.showConfirmDialog(_parent, _message, _sTitle, _iOptions);
	}
}
