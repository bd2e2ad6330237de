/*
 * Combines a video file and a sound file into one AVI file using the Java Media Framework. doMerge
 * opens one processor per input, choosing the processor model by the file's ending, and joins
 * their raw outputs through a merging data source. That source feeds an output processor whose
 * data sink writes the result file. The listener callbacks pass results back to the blocked
 * doMerge thread through two monitors: waitSync for processor states and waitFileSync for the end
 * of writing. Callers construct the object with the three paths and call doMerge, which returns
 * false when any step throws or the sink reports an error.
 */
package Video;

import java.util.Vector;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;

/**
 * Merges 2 files (video and audio) into 1 video with sound.
 */

public class CL_MergeAVIAndWAV implements ControllerListener, DataSinkListener {
	  /**
	   * Input URLs in the order video then sound. doMerge picks a processor model from each URL's
	   * ending.
	   */
	  private Vector<String>         sourcesURLs              = new Vector<String>();
	  /**
	   * Parallel to sourcesURLs: index i holds the processor and raw output for source i, and the
	   * finally block of doMerge releases them.
	   */
	  private Processor         []  processors               = null;
	  private String                outputFile               = null;
	  /**
	   * These encodings build the lazily created videoFormat and audioFormat that every processor
	   * model's isFormatAcceptable tests tracks against.
	   */
	  private String                videoEncoding            = VideoFormat.JPEG;
	  private String                audioEncoding            = AudioFormat.LINEAR;

	  private DataSource        []  dataOutputs              = null;
	  /**
	   * Single data source combining the outputs of all input processors. It is the input of
	   * outputProcessor.
	   */
	  private DataSource            merger                   = null;
	  private DataSource            outputDataSource         = null;
	  private Processor             outputProcessor          = null;
	  private ProcessorModel        outputPM                 = null;
	  private DataSink              outputDataSink           = null;
	  private MediaLocator          outputLocator            = null;


	  /**
	   * Created on the first isFormatAcceptable call by whichever model asks first, then shared by
	   * all three models.
	   */
	  VideoFormat                   videoFormat              = null;
	  AudioFormat                   audioFormat              = null;

	  int					        m_iWidth					= 0;
	  int					        m_iHeight					= 0;
	  float					        m_fFrameRate				= 1f;

	  /**
	   * Constructor
	   * @param String _sVideo
	   * @param String _Sound
	   * @param String _sResult
	   */

	  public CL_MergeAVIAndWAV(int width, int height, float frameRate, String _sVideo, String _Sound, String _sResult){
	    // The "file:" prefix makes each path a file URL for MediaLocator, so "/tmp/a.avi" becomes
	    // "file:/tmp/a.avi".
	    sourcesURLs.addElement("file:" + _sVideo);
	    sourcesURLs.addElement("file:" + _Sound);
	    outputFile = "file:" + _sResult;
	    m_iWidth = width;
	    m_iHeight = height;
	    m_fFrameRate = frameRate;
	  }

	  /**
	   * Guarded by waitFileSync: dataSinkUpdate sets both fields and waitForFileDone reads them.
	   */
	  boolean fileDone = false;
	  boolean fileSuccess = true;
	  Object waitFileSync = new Object();

	  /**
	   * Guarded by waitSync. A ResourceUnavailableEvent sets it false, which makes waitForState
	   * stop waiting and report failure.
	   */
	  boolean stateTransitionOK = true;

	  Object waitSync = new Object();

	  /**
	   * waitForState
	   * @param Processor p
	   * @param int state
	   * @return boolean
	   */

	  boolean waitForState(Processor p, int state) {
	    synchronized (waitSync) {
	      try {
	        // Loops until the processor reaches the target state or a transition fails. An
	        // interrupt is swallowed and ends the wait, and the current flag is returned.
	        while (p.getState() < state && stateTransitionOK)
	          waitSync.wait();
	      } catch (Exception e) {}
	    }
	    return stateTransitionOK;
	  }

	  /**
	   * waitForFileDone
	   * @return boolean
	   */

	  boolean waitForFileDone() {
	    synchronized (waitFileSync) {
	      try {
	    	  // Exits only after dataSinkUpdate sets fileDone, or on an interrupt. The returned
	    	  // fileSuccess tells end of stream (true) from a sink error (false).
	    	  while (!fileDone)
	  	        waitFileSync.wait();
	      } catch (Exception e) {}
	    }
	    return fileSuccess;
	  }

	  /**
	   * doMerge
	   * @return boolean
	   */

	  public boolean doMerge() {
	    boolean bOK=true;

	    try {
	      /////////////////////////////////////////////////////////////////////
	      //  Create and realize one processor for each source URL
	      /////////////////////////////////////////////////////////////////////

	      processors = new Processor[sourcesURLs.size()];
	      dataOutputs = new DataSource[sourcesURLs.size()];

	      for (int i = 0; i < sourcesURLs.size(); i++) {
	        String source = sourcesURLs.elementAt(i);
	        // The test runs on the lowercased URL, so "CLIP.AVI" matches. A source matching
	        // neither ending leaves processors[i] null, the configure call below then throws, and
	        // doMerge returns false.
	        if (source.toLowerCase().endsWith("avi")) {
	          MediaLocator ml = new MediaLocator(source);
	          ProcessorModel pm = new MyPMVF( ml );
	          // createRealizedProcessor blocks until the processor is realized, so getDataOutput
	          // can be called right away.
	          processors[i] = Manager.createRealizedProcessor(pm);
	          dataOutputs[i] = processors[i].getDataOutput();
	        }
	        if (source.toLowerCase().endsWith("wav")) {
	          MediaLocator ml = new MediaLocator(source);
	          ProcessorModel pm = new MyPMAF( ml );
	          processors[i] = Manager.createRealizedProcessor(pm);
	          dataOutputs[i] = processors[i].getDataOutput();
	        }
	        // The processor is already realized, which is past Configured. Both wait loops
	        // therefore find their state reached and return at once.
	        processors[i].configure();

	        if (!waitForState(processors[i], Processor.Configured))
	          throw new Exception();
	        processors[i].realize();
	        if (!waitForState(processors[i], Processor.Realized))
	          throw new Exception();
	        // Starting each input processor lets data flow into its output before the merger reads
	        // it.
	        processors[i].start();
	      }


	      /////////////////////////////////////////////////////////////////////
	      //  Merge the data sources into one
	      /////////////////////////////////////////////////////////////////////


	      merger = Manager.createMergingDataSource(dataOutputs);
	      // The merged source must be connected and started before the output processor is created
	      // on it.
	      merger.connect();
	      merger.start();



	      /////////////////////////////////////////////////////////////////////
	      //  Create a direct data source processor using a ProcessorModel
	      /////////////////////////////////////////////////////////////////////


	      outputPM = new MyPMOut( merger );

	      // MyPMOut accepts only JPEG video or linear audio tracks and requests MSVIDEO content,
	      // so the output processor produces an AVI stream.
	      outputProcessor = Manager.createRealizedProcessor(outputPM);
	      outputDataSource = outputProcessor.getDataOutput();





	      /////////////////////////////////////////////////////////////////////
	      //  Create a data sink and open it
	      /////////////////////////////////////////////////////////////////////

	      outputLocator = new MediaLocator(outputFile);
	      outputDataSink = Manager.createDataSink(outputDataSource, outputLocator);
	      outputDataSink.open();




	      /////////////////////////////////////////////////////////////////////
	      //  Set up a listener for the processor controller and for the data sink
	      ///////////////////////////////////////////////////////////////////////

	      outputProcessor.addControllerListener(this);
	      // Both listeners are registered before anything starts, so no end-of-media or
	      // end-of-stream event can be missed.
	      outputDataSink.addDataSinkListener(this);

	      System.err.println("Merging...");
	      // Reset so that a repeated doMerge on this object waits for its own end-of-stream event
	      // instead of the previous one.
	      fileDone = false;



	      /////////////////////////////////////////////////////////////////////
	      //   Start the data sink first, then the processor
	      /////////////////////////////////////////////////////////////////////

	      outputDataSink.start();
	      outputProcessor.start();
	      // Blocks until dataSinkUpdate reports. A sink error turns into an exception, so doMerge
	      // returns false.
	      if (!waitForFileDone())
	        throw new Exception();
	      System.err.println("...done processing.");

	      // Waits one second after end of stream before the finally block closes everything.
	      Thread.sleep(1000);
	      bOK=true;
	    }
	    catch(Exception ex){
	      // Every failure, including a null processor for an unknown ending, becomes a plain false
	      // with no detail kept.
	      bOK=false;
	    }
	    finally {
	    	// Cleanup runs on both paths. Each reference is null-checked because a failure can
	    	// happen before it is assigned.
	    	if (merger != null) merger.disconnect();
	          if (outputDataSink != null) outputDataSink.close();
		      synchronized(this) {
		    	  if (outputProcessor != null) outputProcessor.close();
		      }

		    // Both arrays are created first in the try block, so these loops always have arrays to
		    // walk.
		    for(int k=0; k < dataOutputs.length; k++) {
		          if (dataOutputs[k] != null) dataOutputs[k].disconnect();
		    }
		    for(int k=0; k < processors.length; k++) {
		          if (processors[k] != null) { processors[k].close(); processors[k] = null; }
		    }
	    }
	    return bOK;
	  }

	  /**
	   * controllerUpdate
	   * @param ControllerEvent evt
	   */

	  public void controllerUpdate(ControllerEvent evt) {
	    // In the code shown, only outputProcessor registers this listener. Any completion event
	    // marks the transition good and wakes waitForState.
	    if (evt instanceof ConfigureCompleteEvent ||
	        evt instanceof RealizeCompleteEvent ||
	        evt instanceof PrefetchCompleteEvent) {
	      synchronized (waitSync) {
	        stateTransitionOK = true;
	        waitSync.notifyAll();
	      }
	    }
	    else if (evt instanceof ResourceUnavailableEvent) {
	      synchronized (waitSync) {
	        stateTransitionOK = false;
	        waitSync.notifyAll();
	      }
	    }
	    else if (evt instanceof EndOfMediaEvent) {
	      // The controller that ran out of media is stopped and closed here, on the event thread.
	      evt.getSourceController().stop();
	      evt.getSourceController().close();
	    }
	  }

	  /**
	   * dataSinkUpdate
	   * @param DataSinkEvent evt
	   */

	  public void dataSinkUpdate(DataSinkEvent evt) {
	    // Both branches set fileDone so that waitForFileDone always wakes. Only fileSuccess
	    // differs.
	    if (evt instanceof EndOfStreamEvent) {
	      synchronized (waitFileSync) {
	        fileDone = true;
	        fileSuccess = true;
	        waitFileSync.notifyAll();
	      }
	    }
	    else if (evt instanceof DataSinkErrorEvent) {
	      synchronized (waitFileSync) {
	        fileDone = true;
	        fileSuccess = false;
	        waitFileSync.notifyAll();
	      }
	    }
	  }

	  /**
	   * An inner class for a ProcessorModel. This simply implements a
	   * ProcessorModel and accepts formats matching the video or audio encoding.
	   */

	  class MyPMVF extends ProcessorModel {
	    MediaLocator inputLocator = null;

	    public MyPMVF( MediaLocator inputLocator )
	    {
	      this.inputLocator = inputLocator;
	    }

	    public boolean isFormatAcceptable( int n, Format format)
	    {
	      if (videoFormat == null)
	        videoFormat = new VideoFormat(videoEncoding);

	      if (audioFormat == null)
	        audioFormat = new AudioFormat(audioEncoding);

	      // Format.matches treats fields left unset in videoFormat as wildcards. JPEG video of any
	      // size or rate passes, linear audio passes through the second test, and an MPEG audio
	      // track matches neither and is rejected.
	      if (!format.matches(videoFormat) && !format.matches(audioFormat))
	        return false;

	      return true;
	    }

	    /**
	     * Returning null forces no output format on track n.
	     */
	    public Format getOutputTrackFormat( int n) {
	      return null;
	    }

	    /**
	     * Returns the available count n, so every track is kept.
	     */
	    public int getTrackCount(int n) {
	      return n;
	    }

	    public MediaLocator getInputLocator() {
	      return inputLocator;
	    }

	    /**
	     * Null input source tells the processor to open the media from getInputLocator instead.
	     */
	    public DataSource getInputDataSource() {
	      return null;
	    }

	    public ContentDescriptor getContentDescriptor() {
	      // Raw output is what createMergingDataSource combines in doMerge.
	      return new FileTypeDescriptor(FileTypeDescriptor.RAW);
	    }

	  }

	  /**
	   * Model for the sound input. It has the same track rules as MyPMVF and also yields raw
	   * output.
	   */
	  class MyPMAF extends ProcessorModel {
	    MediaLocator inputLocator = null;

	    public MyPMAF( MediaLocator inputLocator )
	    {
	      this.inputLocator = inputLocator;
	    }

	    public boolean isFormatAcceptable( int n, Format format)
	    {
	      if (videoFormat == null)
	        videoFormat = new VideoFormat(videoEncoding);

	      if (audioFormat == null)
	        audioFormat = new AudioFormat(audioEncoding);

	      if (!format.matches(videoFormat) && !format.matches(audioFormat))
	        return false;

	      return true;
	    }

	    public Format getOutputTrackFormat( int n) {
	      return null;
	    }

	    public int getTrackCount(int n) {
	      return n;
	    }

	    public MediaLocator getInputLocator() {
	      return inputLocator;
	    }

	    public DataSource getInputDataSource() {
	      return null;
	    }

	    public ContentDescriptor getContentDescriptor() {
	      return new ContentDescriptor(ContentDescriptor.RAW);
	    }

	  }


	  /**
	   * Model for the merged stream: it reads from a data source rather than a locator and asks
	   * for MSVIDEO (AVI) content for the data sink.
	   */
	  class MyPMOut extends ProcessorModel {
		  DataSource inputDataSource = null;

	    public MyPMOut( DataSource inputDataSource )
	    {
	      this.inputDataSource = inputDataSource;
	    }

	    public boolean isFormatAcceptable( int n, Format format)
	    {
	      if (videoFormat == null)
	        videoFormat = new VideoFormat(videoEncoding);

	      if (audioFormat == null)
	        audioFormat = new AudioFormat(audioEncoding);

	      if (!format.matches(videoFormat) && !format.matches(audioFormat))
	        return false;

	      return true;
	    }

	    public Format getOutputTrackFormat( int n) {
	      return null;
	    }

	    public int getTrackCount(int n) {
	      return n;
	    }

	    public MediaLocator getInputLocator() {
	      // Null locator, so the processor is built from inputDataSource.
	      return null;
	    }

	    public DataSource getInputDataSource() {
	      return inputDataSource;
	    }

	    public ContentDescriptor getContentDescriptor() {
	      return new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO);
	    }

	  }


}
