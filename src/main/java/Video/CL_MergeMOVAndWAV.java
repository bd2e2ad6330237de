/*
 * Combines a movie file and a sound file into one QuickTime file using the Java Media Framework.
 * doMerge builds one processor per input with a single shared model and merges their raw outputs
 * into one data source. It then passes that source to an output processor set to the QuickTime
 * content type and lets a data sink write the result. The callbacks controllerUpdate and
 * dataSinkUpdate wake the blocked doMerge thread through the waitSync and waitFileSync monitors.
 * Callers construct the object with three paths and call doMerge, which returns false when any
 * step throws or the sink reports an error.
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


public class CL_MergeMOVAndWAV implements ControllerListener, DataSinkListener {
	  /**
	   * Video URL first, sound URL second. Unlike the extension test elsewhere, every entry here
	   * gets the same MyPM model.
	   */
	  private Vector<String>         sourcesURLs              = new Vector<String>();
	  private Processor         []  processors               = null;
	  private String                outputFile               = null;
	  private String                videoEncoding            = VideoFormat.JPEG;
	  private String                audioEncoding            = AudioFormat.LINEAR;
	  /**
	   * Container type handed to FileTypeDescriptor by MyPMOut, which decides the format written
	   * to outputFile.
	   */
	  private String                outputType               = FileTypeDescriptor.QUICKTIME;

	  private DataSource        []  dataOutputs              = null;
	  /**
	   * The merged data source built from dataOutputs. The output processor reads it, and the
	   * finally block disconnects it.
	   */
	  private DataSource            merger                   = null;
	  private DataSource            outputDataSource         = null;
	  private Processor             outputProcessor          = null;
	  private ProcessorModel        outputPM                 = null;
	  private DataSink              outputDataSink           = null;
	  private MediaLocator          outputLocator            = null;


	  /**
	   * Built lazily from videoEncoding and audioEncoding by the first isFormatAcceptable call,
	   * then reused by both models.
	   */
	  VideoFormat                   videoFormat              = null;
	  AudioFormat                   audioFormat              = null;




	  /**
	   * Constructor
	   * @param String _sVideo
	   * @param String _Sound
	   * @param String _sResult
	   */

	  public CL_MergeMOVAndWAV(String _sVideo, String _Sound, String _sResult){
	    // Each path gets a "file:" prefix, so "/tmp/m.mov" becomes the locator "file:/tmp/m.mov".
	    sourcesURLs.addElement("file:" + _sVideo);
	    sourcesURLs.addElement("file:" + _Sound);
	    outputFile = "file:" + _sResult;
	  }

	  /**
	   * Set under waitFileSync by dataSinkUpdate and read by waitForFileDone. doMerge resets
	   * fileDone before starting the sink.
	   */
	  boolean fileDone = false;
	  boolean fileSuccess = true;
	  Object waitFileSync = new Object();

	  /**
	   * Cleared by a ResourceUnavailableEvent, which makes waitForState return false and doMerge
	   * throw.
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
	        // Waits while the processor is below the target state and no failure was reported. An
	        // interrupt ends the wait and returns the current flag.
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
	        // Returns when dataSinkUpdate marks the file done. fileSuccess then says whether that
	        // was end of stream or a sink error.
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
	        MediaLocator ml = new MediaLocator(source);
	        ProcessorModel pm = new MyPM( ml );
	        // Blocks until realized, so the raw data output can be fetched on the next line.
	        processors[i] = Manager.createRealizedProcessor(pm);
	        dataOutputs[i] = processors[i].getDataOutput();
	        // The processor is already realized, so its state is already at least Configured and
	        // Realized, and the two waits below return without blocking.
	        processors[i].configure();

	        if (!waitForState(processors[i], Processor.Configured))
	          throw new Exception();
	        processors[i].realize();
	        if (!waitForState(processors[i], Processor.Realized))
	          throw new Exception();
	        // The inputs must be running before the merger and output processor read from them.
	        processors[i].start();
	      }


	      /////////////////////////////////////////////////////////////////////
	      //  Merge the data sources into one
	      /////////////////////////////////////////////////////////////////////


	      merger = Manager.createMergingDataSource(dataOutputs);
	      // Connect and start before the output processor is built on this source.
	      merger.connect();
	      merger.start();



	      /////////////////////////////////////////////////////////////////////
	      //  Create a direct data source processor using a ProcessorModel
	      /////////////////////////////////////////////////////////////////////


	      outputPM = new MyPMOut( merger );

	      // The output processor keeps only tracks matching JPEG video or linear audio and emits
	      // the outputType container.
	      outputProcessor = Manager.createRealizedProcessor(outputPM);
	      outputDataSource = outputProcessor.getDataOutput();





	      /////////////////////////////////////////////////////////////////////
	      //  Create a data sink and open it
	      /////////////////////////////////////////////////////////////////////

	      outputLocator = new MediaLocator(outputFile);
	      // The data sink writes outputDataSource to the file named by outputFile.
	      outputDataSink = Manager.createDataSink(outputDataSource, outputLocator);
	      outputDataSink.open();




	      /////////////////////////////////////////////////////////////////////
	      //  Set up a listener for the processor controller and for the data sink
	      ///////////////////////////////////////////////////////////////////////

	      outputProcessor.addControllerListener(this);
	      // Registering before start ensures the end-of-media and end-of-stream events reach this
	      // object.
	      outputDataSink.addDataSinkListener(this);

	      System.err.println("Merging...");
	      // Cleared so a second doMerge call does not see the previous run's completion.
	      fileDone = false;



	      /////////////////////////////////////////////////////////////////////
	      //   Start the data sink first, then the processor
	      /////////////////////////////////////////////////////////////////////

	      outputDataSink.start();
	      outputProcessor.start();
	      // Returns after end of stream or a sink error. An error becomes an exception caught
	      // below.
	      if (!waitForFileDone())
	        throw new Exception();
	      System.err.println("...done processing.");

	      Thread.sleep(1000);
	      bOK=true;
	    }
	    catch(Exception ex){
	      // Any exception from any step yields false without further detail.
	      bOK=false;
	    }
	    finally {
	    	// Runs whether or not the merge worked. The null checks cover failures before a
	    	// reference was assigned.
	    	if (merger != null) merger.disconnect();
	          if (outputDataSink != null) outputDataSink.close();
		      synchronized(this) {
		    	  if (outputProcessor != null) outputProcessor.close();
		      }

		    for(int k=0; k < dataOutputs.length; k++) {
		          if (dataOutputs[k] != null) dataOutputs[k].disconnect();
		    }
		    for(int k=0; k < processors.length; k++) {
		          // Input processors are closed last, after the merger and every raw output have
		          // been disconnected.
		          if (processors[k] != null) processors[k].close();
		    }
	    }
	    return bOK;
	  }



	  /**
	   * controllerUpdate
	   * @param ControllerEvent evt
	   */

	  public void controllerUpdate(ControllerEvent evt) {
	    // A completion event sets the transition flag to true and wakes any thread blocked in
	    // waitForState.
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
	      // On end of media, the controller that sent the event is stopped and closed.
	      evt.getSourceController().stop();
	      evt.getSourceController().close();
	    }
	  }

	  /**
	   * dataSinkUpdate
	   * @param DataSinkEvent evt
	   */

	  public void dataSinkUpdate(DataSinkEvent evt) {
	    // Either event ends waitForFileDone. Only the success flag differs.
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

	  class MyPM extends ProcessorModel {
	    MediaLocator inputLocator = null;
	    public MyPM( MediaLocator inputLocator )
	    {
	      this.inputLocator = inputLocator;
	    }
	    public boolean isFormatAcceptable( int n, Format format)
	    {
	      if (videoFormat == null)
	        videoFormat = new VideoFormat(videoEncoding);

	      if (audioFormat == null)
	        audioFormat = new AudioFormat(audioEncoding);

	      // A track passes if it matches either format. With only the encoding set, JPEG video of
	      // any size passes, linear audio passes, and any other encoding is refused.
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
	   * Output model reading the merged data source instead of a locator, with the same track test
	   * and an outputType container.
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
	      return null;
	    }
	    public DataSource getInputDataSource() {
	      return inputDataSource;
	    }
	    public ContentDescriptor getContentDescriptor() {
	      return new FileTypeDescriptor(outputType);
	    }
	  }


}
