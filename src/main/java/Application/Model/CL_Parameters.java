package Application.Model;

import Util.CL_Path;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings, kept in PARAMETERS.XML in the program's folder so they last from one start to the next
 */
public class CL_Parameters
{
	private static final String FILE = "PARAMETERS.XML";

	/**
	 * @return the value, or "" for an unknown key
	 */
	public static String get(String _sKey)
	{
		return get(FILE, _sKey);
	}
	public static void set(String _sKey, String _sValue)
	{
		set(FILE, _sKey, _sValue);
	}
	/**
	 * @return the value in a properties file of the program's folder, or "" for an unknown key
	 */
	static String get(String _sFile, String _sKey)
	{
		return load(_sFile).getProperty(_sKey, "");
	}
	static void set(String _sFile, String _sKey, String _sValue)
	{
		Properties p = load(_sFile);
		p.setProperty(_sKey, _sValue);
		store(p, _sFile);
	}
	/**
	 * Read a properties file of the program's folder; a missing file gives no properties
	 */
	static Properties load(String _sFile)
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(CL_Path.getDefault()+_sFile))
		{
			p.loadFromXML(in);
		}
		catch (IOException e)
		{
		}
		return p;
	}
	private static void store(Properties _p, String _sFile)
	{
		try (OutputStream out = new FileOutputStream(CL_Path.getDefault()+_sFile))
		{
			_p.storeToXML(out, null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
