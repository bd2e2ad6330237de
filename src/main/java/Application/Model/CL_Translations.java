package Application.Model;

import java.util.Properties;

/**
 * The texts of the program, read from TRANSLATIONS.XML in the program's folder, where each key is
 * the language code, a point and the text's id (such as "en.9")
 */
public class CL_Translations
{
	private static Properties m_texts = null;

	public static String translateByID(int _iID, String _sLang)
	{
		if (m_texts == null) m_texts = CL_Parameters.load("TRANSLATIONS.XML");
		return m_texts.getProperty(_sLang+"."+_iID, "");
	}
}
