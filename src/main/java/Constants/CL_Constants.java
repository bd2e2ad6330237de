package Constants;

import java.awt.Font;

/**
 * Constants shared by the dialogs
 */
public interface CL_Constants
{
	public static final Font FONT_ARIAL_PLAIN_12 = new Font("Arial", Font.PLAIN, 12);
	/**
	 * Temp folder where the SWF exports copy their files
	 */
	public static final String PATH_TEMP = System.getProperty("java.io.tmpdir");
}
