package Util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter on one extension
 */
public class CL_Filter extends FileFilter
{
	private String m_sExtension = null;
	private String m_sDescription = null;

	/**
	 * @param _sExtension the extension without its point, such as "swf"
	 * @param _sDescription the text of the chooser's list
	 */
	public CL_Filter(String _sExtension, String _sDescription)
	{
		m_sExtension = _sExtension;
		m_sDescription = _sDescription;
	}
	public boolean accept(File _file)
	{
		return _file.isDirectory() || _file.getName().toLowerCase().endsWith("."+m_sExtension.toLowerCase());
	}
	public String getDescription()
	{
		return m_sDescription;
	}
	public String getExtension()
	{
		return m_sExtension;
	}
}
