package Video;

/**
 * Writes JPEG files as the frames of an AVI (encoding MJPG) through JMF, whatever the output's name
 */
public class CL_JPEGToAVI extends CL_JPEGToMOV
{
	protected boolean isAVI(String outputURL)
	{
		return true;
	}
}
