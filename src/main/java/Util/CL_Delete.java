package Util;

import java.io.File;

/**
 * Deletion helpers
 */
public class CL_Delete
{
	public static void delete(File _file)
	{
		_file.delete();
	}
	/**
	 * Delete the files of a folder whose name ends with the extension
	 * @param _sFolder the folder
	 * @param _sExtension the extension, such as ".jpg"
	 */
	public static void deleteFilesWithExtension(String _sFolder, String _sExtension)
	{
		for (File file : listFilesWithExtension(_sFolder, _sExtension)) delete(file);
	}
	/**
	 * @return true when the folder holds 20 files or more with the extension, so a long deletion is announced
	 */
	public static boolean existsAtLeast20(String _sFolder, String _sExtension)
	{
		return listFilesWithExtension(_sFolder, _sExtension).length >= 20;
	}
	private static File[] listFilesWithExtension(String _sFolder, String _sExtension)
	{
		File[] files = new File(_sFolder).listFiles((dir, name) -> name.toLowerCase().endsWith(_sExtension.toLowerCase()));
		return (files == null) ? new File[0] : files;
	}
}
