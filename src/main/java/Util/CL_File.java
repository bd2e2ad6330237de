package Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers
 */
public class CL_File
{
	/**
	 * Copy a file, replacing the target. A missing source copies nothing.
	 * @param _from the source
	 * @param _to the target
	 */
	public static void copy(File _from, File _to)
	{
		if (!_from.isFile()) return;
		try
		{
			Files.copy(_from.toPath(), _to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
