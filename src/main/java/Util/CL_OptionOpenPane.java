/*
 * Opens a caller-supplied JFileChooser either on folders only or on a set of file filters; both
 * paths then go through show, which titles the chooser, points it at the current file and returns
 * the chosen file or null.
 */
package Util;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 * Open choosers: they open at the given file and return the chosen one, or null when cancelled
 */
public class CL_OptionOpenPane
{
	public static File showOpenDialogDirectory(Component _parent, JFileChooser _fc, String _sTitle, String _sApprove, File _current)
	{
		_fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return show(_parent, _fc, _sTitle, _sApprove, _current);
	}
	public static File showOpenDialogFileWithFilters(Component _parent, JFileChooser _fc, ArrayList<CL_Filter> _filters, String _sTitle, String _sApprove, File _current)
	{
		setFilters(_fc, _filters);
		return show(_parent, _fc, _sTitle, _sApprove, _current);
	}
	static void setFilters(JFileChooser _fc, ArrayList<CL_Filter> _filters)
	{
		// The all-files choice is removed and the first filter preselected, so the list must hold
		// at least one filter.
		_fc.setAcceptAllFileFilterUsed(false);
		for (CL_Filter filter : _filters) _fc.addChoosableFileFilter(filter);
		_fc.setFileFilter(_filters.get(0));
	}
	static File show(Component _parent, JFileChooser _fc, String _sTitle, String _sApprove, File _current)
	{
		_fc.setDialogTitle(_sTitle);
		// A folder opens the chooser inside it; a file is preselected instead.
		if (_current.isDirectory()) _fc.setCurrentDirectory(_current);
		else _fc.setSelectedFile(_current);
		if (_fc.showDialog(_parent, _sApprove) != JFileChooser.APPROVE_OPTION) return null;
		return _fc.getSelectedFile();
	}
}
