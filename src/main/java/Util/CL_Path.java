package Util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Paths of the program
 */
public class CL_Path
{
	/**
	 * The program's folder, which holds Images/ and the data files
	 * @return the folder, ending with a separator
	 */
	public static String getDefault()
	{
		try
		{
			return new File(CL_Path.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()+File.separator;
		}
		catch (URISyntaxException e)
		{
			return "";
		}
	}
}
