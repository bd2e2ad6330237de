package Video;

/**
 * Writes the AVI that CL_MergeAVIAndWAV then merges with the sound
 */
public class CL_JPEGToAVIWithMerge extends CL_JPEGToAVI
{
}
