package Application;

import Application.Controller.CL_Controller;

import Codec.CL_JPEGCodec;

import Licence.CL_LicenceDialog;

import com.sun.media.MimeManager;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.media.PlugInManager;

/**
 * The program's start
 */
public class CL_Application
{
	/**
	 * The language of the translations and of the download address
	 */
	public static String m_sLang = "en";

	public static void main(String[] args)
	{
		registerMedia();
		new CL_LicenceDialog(new CL_Controller()).start();
	}

	/**
	 * Tell JMF of the JPEG/MJPG codec, and that this program's .mpg files hold QuickTime (JMF
	 * writes no MPEG, so they are written as QuickTime)
	 */
	public static void registerMedia()
	{
		CL_JPEGCodec codec = new CL_JPEGCodec();
		PlugInManager.addPlugIn(CL_JPEGCodec.class.getName(), codec.getSupportedInputFormats(), codec.getSupportedOutputFormats(null), PlugInManager.CODEC);
		// MimeManager refuses to change one of its default entries, such as mpg, until it is taken out of its defaults
		try
		{
			Field defaults = MimeManager.class.getDeclaredField("defaultHashTable");
			defaults.setAccessible(true);
			((Hashtable<?, ?>)defaults.get(null)).remove("mpg");
		}
		catch (ReflectiveOperationException e)
		{
			e.printStackTrace();
		}
		MimeManager.removeMimeType("mpg");
		MimeManager.addMimeType("mpg", "video/quicktime");
	}
}
