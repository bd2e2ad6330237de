package Util;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 * Save chooser: it returns the chosen file, with the chosen filter's extension added to a name
 * that has none, or null when cancelled
 */
public class CL_OptionSavePane
{
	public static File showSaveDialogFileWithFilters(Component _parent, JFileChooser _fc, ArrayList<CL_Filter> _filters, String _sTitle, String _sApprove, File _current)
	{
		_fc.setDialogType(JFileChooser.SAVE_DIALOG);
		CL_OptionOpenPane.setFilters(_fc, _filters);
		File file = CL_OptionOpenPane.show(_parent, _fc, _sTitle, _sApprove, _current);
		if (file != null && !file.getName().contains(".")) file = new File(file.getPath()+"."+((CL_Filter)_fc.getFileFilter()).getExtension());
		return file;
	}
}
