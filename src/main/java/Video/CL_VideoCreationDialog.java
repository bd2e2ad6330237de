/*
 * Collects the settings for a timed screen capture and validates them: interval, capture area,
 * sound and output path. It then prepares a "<output>_TEMP" folder for the frames and has the
 * controller start capturing. Afterwards, createVideoSuite turns the sorted JPG frames in that
 * folder into a MOV, AVI or SWF file, optionally merged with temp.wav. The output path and sound
 * choice persist through CL_Parameters under DIRECTORY_VIDEO2 and ISSOUND. m_filDirectory is set
 * only by controlsOK, and createVideoSuite reads frames from it, so controlsOK must reach its
 * folder step first. The elapsed time from m_time drives the default frame rate and the final
 * report.
 */
package Video;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Parameters;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import Time.CL_Timer;

import Util.CL_AWT;
import Util.CL_Delete;
import Util.CL_File;
import Util.CL_Filter;
import Util.CL_OptionPane;
import Util.CL_OptionSavePane;
import Util.CL_Path;
import Util.CL_String;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The dialog is its own ActionListener, so every button built with this lands in actionPerformed.
 * FONT_ARIAL_PLAIN_12 and PATH_TEMP are used unqualified through the CL_Constants interface.
 */
public class CL_VideoCreationDialog
  extends JDialog
  implements CL_Constants, ActionListener
{
  private static final long serialVersionUID = -6972162174265326230L;
  /**
   * Receives startVideo and holds the video-compatibility flag, the temp counter and the
   * create-suite flag that this dialog reads and writes.
   */
  private CL_Controller m_controller = null;
  /**
   * Points to this same dialog; it is passed as the parent of the confirmation and save dialogs.
   */
  private CL_VideoCreationDialog m_this = null;
  private JButton m_btnSave = null;
  private JButton m_btnCancel = null;
  private JButton m_btnBrowse = null;
  /**
   * Interval field. Every reader replaces a comma with a dot before parsing, so "0,5" and "0.5"
   * both mean 0.5.
   */
  private JTextField m_txtRate = null;
  private JTextField m_txtFileNameVideo = null;
  /**
   * The "<output>_TEMP" frame folder. It stays null until controlsOK builds it; actionPerformed
   * passes its path to startVideo, and createVideoSuite lists frames and temp.wav in it.
   */
  private File m_filDirectory = null;
  /**
   * Decides whether createVideoSuite waits for temp.wav, recomputes the rate from the sound's
   * length and runs a merge step.
   */
  private JCheckBox m_chkSound = null;
  private JRadioButton m_optFrame = null;
  private JRadioButton m_optSelection = null;
  private JRadioButton m_optActive = null;
  private JRadioButton m_optFullScreen = null;
  /**
   * Size of the first frame, filled in by createVideoSuite; the SWF branch passes it to
   * createHTML.
   */
  private int m_iWidth = 0;
  private int m_iHeight = 0;
  /**
   * Timer whose getValue, in milliseconds, is the recording length used for the frame rate and
   * printed by lTos in the success message.
   */
  private CL_Timer m_time = null;
  
  /**
   * Builds the form and the two buttons, loads saved values and leaves the dialog hidden; the
   * caller decides when to show it.
   */
  public CL_VideoCreationDialog(CL_Controller _controller)
  {
    setFont(FONT_ARIAL_PLAIN_12);
    



    // Labels come from CL_Translations by numeric ID in the language held in
    // CL_Application.m_sLang.
    setTitle(CL_Translations.translateByID(35, CL_Application.m_sLang));
    setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
    
    this.m_controller = _controller;
    this.m_this = this;
    // One timer per dialog, tied to the same controller; the timer methods below forward to it.
    this.m_time = new CL_Timer(this.m_controller);
    
    JPanel pnlDatas = new JPanel();
    



    // Components go into a GridBagLayout at the column and row given by c.gridx and c.gridy, with
    // 10 pixels of internal padding each.
    pnlDatas.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.NONE;
    c.ipadx = 10;
    c.ipady = 10;
    c.gridx = 0;c.gridy = 0;
    // The range printed on the label matches the bounds that controlsOK enforces, 0.05 to 120
    // inclusive.
    pnlDatas.add(CL_AWT.createLabel300B(CL_Translations.translateByID(38, CL_Application.m_sLang)+" (0.05s-120s)"), c);
    c.gridx = 1;c.gridy = 0;pnlDatas.add(this.m_txtRate = CL_AWT.createDecimal40("0.00", "1,00"), c);
    

    c.gridx = 0;c.gridy = 1;c.gridwidth = 1;
    // Full screen starts selected, so one of the four area options is always chosen.
    pnlDatas.add(this.m_optFullScreen = CL_AWT.createRadio300B(CL_Translations.translateByID(13, CL_Application.m_sLang)+" (*)", true), c);
    c.gridx = 0;c.gridy = 2;
    pnlDatas.add(this.m_optActive = CL_AWT.createRadio300B(CL_Translations.translateByID(12, CL_Application.m_sLang)+" (*)", false), c);
    c.gridx = 0;c.gridy = 3;
    pnlDatas.add(this.m_optSelection = CL_AWT.createRadio300B(CL_Translations.translateByID(11, CL_Application.m_sLang)+" (*)", false), c);
    c.gridx = 0;c.gridy = 4;
    pnlDatas.add(this.m_optFrame = CL_AWT.createRadio300B(CL_Translations.translateByID(91, CL_Application.m_sLang)+" (**)", false), c);
    

    // The group makes the four area radios mutually exclusive, so exactly one of the four booleans
    // given to startVideo is true.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(this.m_optFrame);
    buttonGroup.add(this.m_optSelection);
    buttonGroup.add(this.m_optActive);
    buttonGroup.add(this.m_optFullScreen);
    
    // Rows 5 and 6 hold nothing, so GridBagLayout gives them no height; gridwidth 2 spans the
    // label column and the field column.
    c.gridx = 0;c.gridy = 7;c.gridwidth = 2;pnlDatas.add(this.m_chkSound = CL_AWT.createCheckBox400B(CL_Translations.translateByID(47, CL_Application.m_sLang)), c);
    c.gridx = 0;c.gridy = 8;c.gridwidth = 2;pnlDatas.add(CL_AWT.createLabel400(CL_Translations.translateByID(39, CL_Application.m_sLang)), c);
    c.gridx = 0;c.gridy = 9;
    JPanel pnlBrowse = new JPanel();
    // Holds the full output path. Its extension chooses the format in actionPerformed and
    // createVideoSuite.
    pnlBrowse.add(this.m_txtFileNameVideo = CL_AWT.createTextField300());
    pnlBrowse.add(this.m_btnBrowse = CL_AWT.createButton120(this, CL_Translations.translateByID(9, CL_Application.m_sLang)));
    pnlDatas.add(pnlBrowse, c);
    




    getContentPane().add(pnlDatas, BorderLayout.CENTER);
    
    JPanel pnlButtons = new JPanel();
    

    pnlButtons.add(this.m_btnSave = CL_AWT.createButton120(this, CL_Translations.translateByID(40, CL_Application.m_sLang)));
    pnlButtons.add(this.m_btnCancel = CL_AWT.createButton120(this, CL_Translations.translateByID(32, CL_Application.m_sLang)));
    getContentPane().add(pnlButtons, BorderLayout.SOUTH);
    
    // Runs before pack so the restored path is in place when the dialog is sized.
    restoreParameters();
    
    // pack sizes the dialog to its content, and setLocationRelativeTo(null) centres it on the
    // screen.
    pack();
    setResizable(false);
    setLocationRelativeTo(null);
    






    // The dialog is built hidden; showing it is left to whoever holds it.
    setVisible(false);
  }
  

  /**
   * This method and the four below forward to m_time so the controller can drive the timer window
   * through this dialog. displayTime resets before showing, and stopTime hides after stopping.
   */
  public void displayTime()
  {
    this.m_time.reset();
    this.m_time.setVisible(true);
  }
  

  public void refreshTime()
  {
    this.m_time.refresh();
  }
  

  public void inc()
  {
    this.m_time.inc();
  }
  

  public void startTime()
  {
    this.m_time.start();
  }
  
  /**
   * Stops the count before hiding, so m_time.getValue keeps the final elapsed time for
   * createVideoSuite.
   */
  public void stopTime()
  {
    this.m_time.stop();
    this.m_time.setVisible(false);
  }
  
  /**
   * parseBoolean gives false for null or anything other than "true" in any case, so a missing
   * ISSOUND entry leaves the sound box clear.
   */
  public void restoreParameters()
  {
    this.m_txtFileNameVideo.setText(CL_Parameters.get("DIRECTORY_VIDEO2"));
    this.m_chkSound.setSelected(Boolean.parseBoolean(CL_Parameters.get("ISSOUND")));
  }
  
  /**
   * Mirror of restoreParameters. It is called after Browse and after most createVideoSuite
   * outcomes, but not after Cancel.
   */
  public void updateParameters()
  {
    CL_Parameters.set("DIRECTORY_VIDEO2", this.m_txtFileNameVideo.getText());
    CL_Parameters.set("ISSOUND", String.valueOf(this.m_chkSound.isSelected()));
  }
  
  /**
   * Checks the interval and output path and marks bad fields red. It also prepares the
   * "<output>_TEMP" folder that receives the frames. The frame folder is cleared on a Yes to the
   * overwrite question whatever ok holds; the existing movie goes only when ok still holds.
   */
  public boolean controlsOK()
  {
    // The timer is reset on every attempt, including one that then fails validation.
    this.m_time.reset();
    
    boolean ok = true;
    
    // Both fields go back to white first, so only the errors of this attempt stay red.
    this.m_txtRate.setBackground(Color.WHITE);
    this.m_txtFileNameVideo.setBackground(Color.WHITE);
    
    if (this.m_txtRate.getText().equals("")) {
      this.m_txtRate.setBackground(Color.RED);
      ok = false;
    } else {
      // Both bounds are inclusive. "120" and "0,05" pass, "150" fails here and "0,01" (0.01) fails
      // on the lower bound.
      if (Float.parseFloat(this.m_txtRate.getText().replace(",", ".")) > 120.0F) {
        this.m_txtRate.setBackground(Color.RED);
        ok = false;
      }
      if (Float.parseFloat(this.m_txtRate.getText().replace(",", ".")) < 0.05F) {
        this.m_txtRate.setBackground(Color.RED);
        ok = false;
      }
    }
    
    if (this.m_txtFileNameVideo.getText().equals("")) {
      this.m_txtFileNameVideo.setBackground(Color.RED);
      ok = false;
    }
    else {
      // Strips the file name to get its folder. For example, "C:/v/out.mov" is 12 characters and
      // "out.mov" is 7, so substring(0, 5) gives "C:/v/".
      File fVideo = new File(
        this.m_txtFileNameVideo.getText().substring(0, this.m_txtFileNameVideo.getText().length() - new File(this.m_txtFileNameVideo.getText()).getName().length()));
      
      // For .mov output while compatibility is off, the user is asked; Yes turns it on, and any
      // other answer leaves it off.
      if (this.m_txtFileNameVideo.getText().toLowerCase().endsWith(".mov")) {
        if (!this.m_controller.getVideoCompat())
        {
          int n = CL_OptionPane.showConfirmDialog(this.m_this, 
            CL_AWT.createLabel(CL_Translations.translateByID(56, CL_Application.m_sLang)+" ?"), "ClicCapture", JOptionPane.YES_NO_OPTION);
          


          if (n == JOptionPane.YES_OPTION) {
            this.m_controller.setVideoCompat(true);
          }
        }
      }
      



      // A missing folder marks the path red, but the method goes on to the overwrite question and
      // folder preparation.
      if (!fVideo.exists()) {
        this.m_txtFileNameVideo.setBackground(Color.RED);
        ok = false;
      }
      

      

      // fVideo2 is the output file itself, as opposed to fVideo, its folder.
      File fVideo2 = new File(this.m_txtFileNameVideo.getText());
      if (fVideo2.exists()) {
        int n = CL_OptionPane.showConfirmDialog(this.m_this, 
          CL_AWT.createLabel(CL_Translations.translateByID(44, CL_Application.m_sLang)+" ("+fVideo2.getName()+")"), "ClicCapture", JOptionPane.YES_NO_OPTION);
        


        // Yes deletes the existing file, when the checks above passed, and goes on to
        // prepare the frame folder. No or closing the question keeps it and fails validation.
        if (n != JOptionPane.YES_OPTION) {
          this.m_txtFileNameVideo.setBackground(Color.RED);
          ok = false;
        } else {
          this.m_txtFileNameVideo.setBackground(Color.WHITE);
          

          if (ok && fVideo2.exists())
            fVideo2.delete();
          // The suffix is appended to the whole path, extension included: "C:/v/out.mov" gives the
          // folder "C:/v/out.mov_TEMP".
          this.m_filDirectory = new File(this.m_txtFileNameVideo.getText()+"_TEMP");
          if (this.m_filDirectory.exists()) {
            // The notice dialog is created even when it is not shown, so the isVisible check after
            // the deletions works in both cases.
            JDialog frame = new JDialog();
            // The notice appears only when existsAtLeast20 returns true. update() paints it at once
            // because the deletions run on this event thread without returning to the event loop.
            if (CL_Delete.existsAtLeast20(this.m_filDirectory.getPath(), ".jpg")) {
              frame.setTitle("ClicCapture");
              
              frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
              
              frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(57, CL_Application.m_sLang)), BorderLayout.CENTER);
              frame.setSize(300, 80);
              frame.setResizable(false);
              frame.setLocationRelativeTo(null);
              frame.setAlwaysOnTop(true);
              frame.setVisible(true);
              frame.update(frame.getGraphics());
            }
            
            // Old frames, sound and intermediate movies are cleared so createVideoSuite finds only
            // what the next capture writes.
            CL_Delete.deleteFilesWithExtension(this.m_filDirectory.getPath(), ".jpg");
            CL_Delete.deleteFilesWithExtension(this.m_filDirectory.getPath(), ".mov");
            CL_Delete.deleteFilesWithExtension(this.m_filDirectory.getPath(), ".avi");
            CL_Delete.deleteFilesWithExtension(this.m_filDirectory.getPath(), ".mpg");
            CL_Delete.deleteFilesWithExtension(this.m_filDirectory.getPath(), ".wav");
            
            // The notice is visible only if existsAtLeast20 returned true above, so it is hidden
            // only in that case.
            if (frame.isVisible()) {
              frame.setVisible(false);
            }
            try {
              Thread.sleep(1000L);
            } catch (Exception e) {}
          } else {
            // mkdir creates one level only; its parent is the folder tested as fVideo.
            this.m_filDirectory.mkdir();
          }
        }
      }
      else {
        // When no output file exists yet, the folder is prepared without asking. This branch
        // clears jpg, mov and wav files but not avi or mpg.
        this.m_filDirectory = new File(this.m_txtFileNameVideo.getText()+"_TEMP");
        if (this.m_filDirectory.exists()) {
          JDialog frame = new JDialog();
          if (CL_Delete.existsAtLeast20(this.m_filDirectory.getPath(), ".jpg")) {
            frame.setTitle("ClicCapture");
            

            frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
            

            frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(57, CL_Application.m_sLang)), BorderLayout.CENTER);
            frame.setSize(300, 80);
            frame.setResizable(false);
            frame.setLocationRelativeTo(null);
            frame.setAlwaysOnTop(true);
            frame.setVisible(true);
            frame.update(frame.getGraphics());
          }
          
          CL_Delete.deleteFilesWithExtension(this.m_filDirectory.getPath(), ".jpg");
          CL_Delete.deleteFilesWithExtension(this.m_filDirectory.getPath(), ".mov");
          
          CL_Delete.deleteFilesWithExtension(this.m_filDirectory.getPath(), ".wav");
          
          if (frame.isVisible()) {
            frame.setVisible(false);
          }
          try {
            Thread.sleep(1000L);
          } catch (Exception e) {}
        } else {
          this.m_filDirectory.mkdir();
        }
      }
    }
    // By this point the frame folder may already be cleared or created, even when the result is
    // false.
    return ok;
  }
  
  /**
   * Writes an HTML page next to the output that embeds the movie. Any IOException is dropped after
   * the writer is closed in finally.
   */
  public void createHTML(String _s, int _w, int _h)
  {
    // The last four characters are treated as the extension: "C:/v/out.swf" gives "C:/v/out.html".
    File file = new File(_s.substring(0, _s.length() - 4)+".html");
    if (file.exists()) {
      CL_Delete.delete(file);
    }
    
    PrintWriter out = null;
    try {
      file.createNewFile();
      out = new PrintWriter(new FileWriter(file));
      out.println("<html>");
      out.println("<head>");
      out.println("<meta http-equiv='Content-Type' content='text/html; charset=iso-8859-1' />");
      out.println("<title>"+file.getName()+"</title>");
      out.println("</head>");
      out.println("<body>");
      // The movie is referenced by bare file name, so the page works only from the folder that
      // also holds the movie, which is where it is written.
      out.println("<embed src='"+new File(_s).getName()+"' width='"+_w+"' height='"+_h+"' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />");
      
      out.println("</body>");
      out.println("</html>");
    } catch (IOException e) {}finally {
      if (out != null) {
        out.close();
      }
    }
  }
  

  /**
   * Dispatches on which of the three buttons fired.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == this.m_btnBrowse)
    {
      // The save chooser offers only swf and mov filters, though the path field also accepts typed
      // avi names.
      ArrayList<CL_Filter> alFiltersVideo = new ArrayList<CL_Filter>();
      alFiltersVideo.add(new CL_Filter("swf", "SWF - Macromedia Flash (JPG)"));
      alFiltersVideo.add(new CL_Filter("mov", "MOV - QuickTime Movie (JPG)"));
      

      // The chooser opens at the stored DIRECTORY_VIDEO2 path, and a chosen file is saved back at
      // once so the next Browse starts there.
      File file = CL_OptionSavePane.showSaveDialogFileWithFilters(this.m_this, new JFileChooser(), alFiltersVideo, CL_Translations.translateByID(39, 
        CL_Application.m_sLang), CL_Translations.translateByID(24, CL_Application.m_sLang), new File(CL_Parameters.get("DIRECTORY_VIDEO2")));
      if (file != null) {
        this.m_txtFileNameVideo.setText(file.getPath());
        updateParameters();
      }
    }
    else if (e.getSource() == this.m_btnSave) {
      // controlsOK runs first and may delete files or create the frame folder even if the
      // extension check below then fails.
      if (controlsOK()) {
        // Only mov, avi and swf start a capture; any other extension turns the field red and
        // returns with the folder already prepared.
        if ((this.m_txtFileNameVideo.getText().toLowerCase().endsWith(".mov")) || 
          (this.m_txtFileNameVideo.getText().toLowerCase().endsWith(".avi")) || 
          (this.m_txtFileNameVideo.getText().toLowerCase().endsWith(".swf"))) {
          // The interval typed in the form, whose range the label gives in seconds, goes to
          // startVideo as its frameRate argument.
          float frameRate = Float.parseFloat(this.m_txtRate.getText().replace(",", "."));
          

          setVisible(false);
          
          try
          {
            Thread.sleep(1000L);
          } catch (Exception e1) {}
          
          // The frame folder path tells the controller where to write; createVideoSuite later
          // reads the JPG frames and temp.wav from that same folder.
          this.m_controller.startVideo(this.m_filDirectory.getPath(), frameRate, this.m_optFullScreen.isSelected(), this.m_optActive.isSelected(), this.m_optSelection.isSelected(), this.m_optFrame.isSelected(), this.m_chkSound.isSelected());
        } else
        {
          this.m_txtFileNameVideo.setBackground(Color.RED);
          return;
        }
      }
    } else if (e.getSource() == this.m_btnCancel) {
      // Cancel only hides the dialog; the form values are not saved to CL_Parameters.
      setVisible(false);
    }
  }
  


  /**
   * Builds the movie from the captured frames. ".mov" uses CL_JPEGToMOV, ".mpg" and ".avi" use the
   * AVI writers, and any other extension builds an SWF. The early returns for no frames or a size
   * not ending in 0 skip the setCreateSuiteVideo(false) call at the end.
   */
  public void createVideoSuite()
  {
    // Full paths of the JPG frames, in the sorted order in which they are encoded.
    Vector<String> inputFiles = new Vector<String>();
    // One progress notice for the whole method. It is shown only once frames are found and hidden
    // on every outcome.
    JDialog frame = new JDialog();
    
    if (this.m_txtFileNameVideo.getText().toLowerCase().endsWith(".mov"))
    {


      // listFiles gives null for a missing folder, which leaves inputFiles empty and leads to the
      // no-frames error.
      File[] fFiles = this.m_filDirectory.listFiles();
      if (fFiles != null) {
        // File sorts by path name, so frame order in the movie follows the order in which the
        // frame file names sort.
        Arrays.sort(fFiles);
        for (int i = 0; i < fFiles.length; i++) {
          // The match is case-sensitive, so files ending in ".JPG" are not picked up.
          if (fFiles[i].getName().endsWith(".jpg")) {
            inputFiles.addElement(fFiles[i].getPath());
          }
        }
      }
      


      // Without frames the method returns before showing the progress notice or changing the
      // create-suite flag.
      if (inputFiles.size() == 0) {
        CL_OptionPane.showMessageDialog(null, 
          CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(JPG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
        


        return;
      }
      // The default rate is frames over recorded seconds. For example, 50 frames and a timer of
      // 25000 ms give 50 / 25 = 2 frames per second.
      float frameRate = inputFiles.size() / (this.m_time.getValue() / 1000.0F);
      String outputURL;
      if (this.m_chkSound.isSelected()) {
        // With sound, the encoder writes "temp" plus the chosen extension inside the frame folder.
        // For "C:/v/out.mov" that is temp.mov, which the copy step below reads.
        outputURL = this.m_filDirectory.getPath()+"/temp"+this.m_txtFileNameVideo.getText().substring(this.m_txtFileNameVideo.getText().lastIndexOf("."), this.m_txtFileNameVideo.getText().length());
        File filSound = new File(this.m_filDirectory.getPath()+"/temp.wav");
        // Waits for temp.wav for up to 10 × 250 ms = 2.5 s. After that the open below is tried
        // anyway.
        int t = 0;
        while ((t < 10) && (!filSound.exists())) {
          t++;
          try {
            Thread.sleep(250L);
          } catch (Exception e) {}
          Thread.yield();
        }
        
        AudioInputStream ais = null;
        FileInputStream fis = null;
        try {
          // Any failure to read the sound prints a stack trace and keeps the timer-based rate.
          fis = new FileInputStream(filSound);
          ais = AudioSystem.getAudioInputStream(new BufferedInputStream(fis));
          
          // The rate is recomputed from the length of the sound file (its frames over its frames
          // per second), so the pictures are spread over the audio's duration rather than over
          // the timer's.
          double durationInSecs = ais.getFrameLength() / ais.getFormat().getFrameRate();
          // For example, 441000 audio frames at 44100 per second give 10 s, and 50 images over 10
          // s give a rate of 5.
          frameRate = (float)(inputFiles.size() / durationInSecs);
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          try {
            if (ais != null)
              ais.close();
            if (fis != null) {
              fis.close();
            }
          }
          catch (IOException e) {}
        }
      } else {
        outputURL = this.m_txtFileNameVideo.getText();
      }
      // The notice is built and painted before encoding starts; all encoding runs on this same
      // thread.
      frame.setTitle("ClicCapture");
      
      frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
      
      frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(48, CL_Application.m_sLang)), BorderLayout.CENTER);
      frame.setSize(300, 80);
      frame.setResizable(false);
      frame.setLocationRelativeTo(null);
      frame.setAlwaysOnTop(true);
      frame.setVisible(true);
      frame.update(frame.getGraphics());
      
      // The -1 values mark a size not read yet; the loop below replaces them once the first frame
      // decodes.
      int width = -1;
      int height = -1;
      // Reads the first frame at least twice and keeps reading until both width and height are
      // known, for 10 reads at most: a frame that can't be read leaves them at -1, which the digit
      // check below refuses. Every frame is encoded at this one size.
      for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
        FileInputStream fis = null;
        try
        {
          // Only the first frame is read; its size is taken as the size of the whole movie.
          fis = new FileInputStream(new File(inputFiles.elementAt(0)));
          BufferedImage image = ImageIO.read(fis);
          if (image == null) throw new IOException();
          width = image.getWidth();
          height = image.getHeight();
        }
        catch (IOException e) {}finally {
          if (fis != null) {
            try {
              fis.close();
            }
            catch (Exception e) {}
          }
        }
      }
      
      // Stored in the fields so the size checks and createHTML use the same numbers.
      this.m_iWidth = width;
      this.m_iHeight = height;
      
      // Width and height must end with the digit 0
      if (Integer.parseInt(String.valueOf(this.m_iWidth).substring(String.valueOf(this.m_iWidth).length() - 1, String.valueOf(this.m_iWidth).length())) != 0) {
        // The test takes the last decimal digit. A width of 1366 ends in 6 and is refused with its
        // value shown; 1280 ends in 0 and passes.
        frame.setVisible(false);
        CL_OptionPane.showMessageDialog(null, 
          CL_AWT.createLabel(CL_Translations.translateByID(50, CL_Application.m_sLang)+" ("+width+")"), "ClicCapture", 
          JOptionPane.ERROR_MESSAGE);
        

        // The settings dialog is shown again after the error so the user can change the capture
        // and retry.
        setVisible(true);
        
        return;
      }
      // The height error shows the message alone, without the value that the width error adds.
      if (Integer.parseInt(String.valueOf(this.m_iHeight).substring(String.valueOf(this.m_iHeight).length() - 1, String.valueOf(this.m_iHeight).length())) != 0) {
        frame.setVisible(false);
        CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(50, CL_Application.m_sLang)), "ClicCapture", 
          JOptionPane.ERROR_MESSAGE);
        


        setVisible(true);
        
        return;
      }
      
      // The encoder writes outputURL: the final file without sound, or temp.mov in the frame
      // folder with sound.
      CL_JPEGToMOV imageToMovie = new CL_JPEGToMOV();
      if (imageToMovie.doIt(width, height, frameRate, inputFiles, outputURL)) {
        try {
          Thread.sleep(3000L);
        } catch (Exception e) {}
        
        if (this.m_chkSound.isSelected())
        {
          try {
            Thread.sleep(1000L);
          } catch (Exception e) {}
          
          // The merge reads temp2.mov, a copy of the encoder's temp.mov, together with temp.wav,
          // and writes the path the user chose.
          CL_File.copy(new File(this.m_filDirectory.getPath()+"/temp.mov"), new File(
            this.m_filDirectory.getPath()+"/temp2.mov"));
          

          try
          {
            Thread.sleep(1000L);
          } catch (Exception e) {}
          
          CL_MergeMOVAndWAV merge = new CL_MergeMOVAndWAV(
            this.m_filDirectory.getPath()+"/temp2.mov", 
            this.m_filDirectory.getPath()+"/temp.wav", 
            this.m_txtFileNameVideo.getText());
          if (merge.doMerge()) {
            try {
              Thread.sleep(3000L);
            } catch (Exception e) {}
            

            // Parameters are saved after both merge outcomes. Only the success branch shows the
            // summary.
            updateParameters();
            
            frame.setVisible(false);
            
            // The summary shows elapsed time as hh:mm:ss, the frame count and seconds per frame
            // cut to three digits. For example, 3723000 ms, 50 frames and a rate of 2 give
            // "01:02:03/50/0.5".
            CL_OptionPane.showMessageDialog(null, 
              CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)+" ("+lTos(this.m_time.getValue())+"/"+inputFiles.size()+"/"+
              CL_String.maxDigits(String.valueOf(1.0F / frameRate), 3)+")"), "ClicCapture", 
              JOptionPane.INFORMATION_MESSAGE);
          } else {
            updateParameters();
            
            frame.setVisible(false);
            
            CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", 
              JOptionPane.ERROR_MESSAGE);
          }
          



          // The merge object is released and a garbage collection is requested before the method
          // continues.
          merge = null;
          System.gc();
        } else {
          updateParameters();
          
          frame.setVisible(false);
          
          CL_OptionPane.showMessageDialog(null, 
            CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)+" ("+lTos(this.m_time.getValue())+"/"+inputFiles.size()+"/"+
            CL_String.maxDigits(String.valueOf(1.0F / frameRate), 3)+")"), "ClicCapture", 
            JOptionPane.INFORMATION_MESSAGE);
        }
      } else
      {
        // When the encoder fails, parameters are not saved and no merge is tried.
        frame.setVisible(false);
        CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", 
          JOptionPane.ERROR_MESSAGE);
      }
    } else {
      // Both mpg and avi go through the AVI writers in this branch.
      if ((this.m_txtFileNameVideo.getText().toLowerCase().endsWith(".mpg")) || 
        (this.m_txtFileNameVideo.getText().toLowerCase().endsWith(".avi")))
      {
        File[] fFiles = this.m_filDirectory.listFiles();
        if (fFiles != null) {
          Arrays.sort(fFiles);
          for (int i = 0; i < fFiles.length; i++) {
            if (fFiles[i].getName().endsWith(".jpg")) {
              inputFiles.addElement(fFiles[i].getPath());
            }
          }
        }
        

        if (inputFiles.size() == 0) {
          CL_OptionPane.showMessageDialog(null, 
            CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(JPG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
          


          return;
        }
        // Same default rate as the MOV branch: frames over timer seconds, replaced by the
        // sound-based rate when temp.wav can be read.
        float frameRate = inputFiles.size() / (this.m_time.getValue() / 1000.0F);
        String outputURL;
        if (this.m_chkSound.isSelected()) {
          // AVI with sound is first encoded to temp.avi, then copied to temp2.avi, which the merge
          // reads.
          outputURL = this.m_filDirectory.getPath()+"/temp.avi";
          File filSound = new File(this.m_filDirectory.getPath()+"/temp.wav");
          int t = 0;
          while ((t < 10) && (!filSound.exists())) {
            t++;
            try {
              Thread.sleep(250L);
            } catch (Exception e) {}
            Thread.yield();
          }
          AudioInputStream ais = null;
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(filSound);
            ais = AudioSystem.getAudioInputStream(new BufferedInputStream(fis));
            
            double durationInSecs = ais.getFrameLength() / ais.getFormat().getFrameRate();
            frameRate = (float)(inputFiles.size() / durationInSecs);
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            try {
              if (ais != null)
                ais.close();
              if (fis != null) {
                fis.close();
              }
            }
            catch (IOException e) {}
          }
        } else {
          outputURL = this.m_txtFileNameVideo.getText();
        }
        // Unlike the MOV branch, the settings dialog is hidden before the notice appears; the size
        // errors below show it again.
        setVisible(false);
        frame.setTitle("ClicCapture");
        
        frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
        
        frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(48, CL_Application.m_sLang)), BorderLayout.CENTER);
        frame.setSize(300, 80);
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setAlwaysOnTop(true);
        frame.setVisible(true);
        frame.update(frame.getGraphics());
        
        // Same size probe and last-digit check as in the MOV branch.
        int width = -1;
        int height = -1;
        for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
          FileInputStream fis = null;
          try
          {
            fis = new FileInputStream(new File(inputFiles.elementAt(0)));
            BufferedImage image = ImageIO.read(fis);
            if (image == null) throw new IOException();
            width = image.getWidth();
            height = image.getHeight();
          }
          catch (IOException e) {}finally {
            if (fis != null) {
              try {
                fis.close();
              }
              catch (Exception e) {}
            }
          }
        }
        
        this.m_iWidth = width;
        this.m_iHeight = height;
        
        // Width and height must end with the digit 0
        if (Integer.parseInt(String.valueOf(this.m_iWidth).substring(String.valueOf(this.m_iWidth).length() - 1, String.valueOf(this.m_iWidth).length())) != 0) {
          frame.setVisible(false);
          CL_OptionPane.showMessageDialog(null, 
            CL_AWT.createLabel(CL_Translations.translateByID(50, CL_Application.m_sLang)+" ("+width+")"), "ClicCapture", 
            JOptionPane.ERROR_MESSAGE);

          setVisible(true);
          
          return;
        }
        if (Integer.parseInt(String.valueOf(this.m_iHeight).substring(String.valueOf(this.m_iHeight).length() - 1, String.valueOf(this.m_iHeight).length())) != 0) {
          frame.setVisible(false);
          CL_OptionPane.showMessageDialog(null, 
            CL_AWT.createLabel(CL_Translations.translateByID(50, CL_Application.m_sLang)), "ClicCapture", 
            JOptionPane.ERROR_MESSAGE);
          

          setVisible(true);
          
          return;
        }
        
        // With sound, CL_JPEGToAVIWithMerge writes temp.avi. Without sound, CL_JPEGToAVI writes the
        // chosen file directly.
        if (this.m_chkSound.isSelected())
        {
          CL_JPEGToAVIWithMerge imageToMovie = new CL_JPEGToAVIWithMerge();
          if (imageToMovie.doIt(width, height, frameRate, inputFiles, outputURL)) {
            try {
              Thread.sleep(3000L);
            } catch (Exception e) {}
            

            if (this.m_chkSound.isSelected())
            {
              try {
                Thread.sleep(1000L);
              } catch (Exception e) {}
              

              // temp.avi from the encoder is copied to temp2.avi. CL_MergeAVIAndWAV also receives
              // the frame size and rate, which the MOV merge does not.
              CL_File.copy(new File(this.m_filDirectory.getPath()+"/temp.avi"), new File(
                this.m_filDirectory.getPath()+"/temp2.avi"));
              

              try
              {
                Thread.sleep(1000L);
              } catch (Exception e) {}
              

              CL_MergeAVIAndWAV merge = new CL_MergeAVIAndWAV(width, height, frameRate, 
                this.m_filDirectory.getPath()+"/temp2.avi", 
                this.m_filDirectory.getPath()+"/temp.wav", 
                this.m_txtFileNameVideo.getText());
              if (merge.doMerge()) {
                try {
                  Thread.sleep(3000L);
                } catch (Exception e) {}
                

                updateParameters();
                
                frame.setVisible(false);
                
                CL_OptionPane.showMessageDialog(null, 
                  CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)+" ("+lTos(this.m_time.getValue())+"/"+inputFiles.size()+"/"+
                  CL_String.maxDigits(String.valueOf(1.0F / frameRate), 3)+")"), "ClicCapture", 
                  JOptionPane.INFORMATION_MESSAGE);
              } else {
                updateParameters();
                
                frame.setVisible(false);
                
                CL_OptionPane.showMessageDialog(null, 
                  CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", 
                  JOptionPane.ERROR_MESSAGE);
              }
              




              merge = null;System.gc();
            } else {
              updateParameters();
              
              frame.setVisible(false);
              
              CL_OptionPane.showMessageDialog(null, 
                CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)+" ("+lTos(this.m_time.getValue())+"/"+inputFiles.size()+"/"+
                CL_String.maxDigits(String.valueOf(1.0F / frameRate), 3)+")"), "ClicCapture", 
                JOptionPane.INFORMATION_MESSAGE);
            }
          } else
          {
            frame.setVisible(false);
            CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", 
              JOptionPane.ERROR_MESSAGE);
          }
        }
        else
        {
          // Reached only without sound, so CL_JPEGToAVI writes straight to the chosen path, and
          // the summary comes from the else branch below.
          CL_JPEGToAVI imageToMovie = new CL_JPEGToAVI();
          if (imageToMovie.doIt(width, height, frameRate, inputFiles, outputURL)) {
            try {
              Thread.sleep(3000L);
            } catch (Exception e) {}
            

            if (this.m_chkSound.isSelected())
            {
              try {
                Thread.sleep(1000L);
              } catch (Exception e) {}
              

              CL_File.copy(new File(this.m_filDirectory.getPath()+"/temp.avi"), new File(
                this.m_filDirectory.getPath()+"/temp2.avi"));
              

              try
              {
                Thread.sleep(1000L);
              } catch (Exception e) {}
              

              CL_MergeAVIAndWAV merge = new CL_MergeAVIAndWAV(width, height, frameRate, 
                this.m_filDirectory.getPath()+"/temp2.avi", 
                this.m_filDirectory.getPath()+"/temp.wav", 
                this.m_txtFileNameVideo.getText());
              if (merge.doMerge()) {
                try {
                  Thread.sleep(3000L);
                } catch (Exception e) {}
                

                updateParameters();
                
                frame.setVisible(false);
                
                CL_OptionPane.showMessageDialog(null, 
                  CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)+" ("+lTos(this.m_time.getValue())+"/"+inputFiles.size()+"/"+
                  CL_String.maxDigits(String.valueOf(1.0F / frameRate), 3)+")"), "ClicCapture", 
                  JOptionPane.INFORMATION_MESSAGE);
              } else {
                updateParameters();
                
                frame.setVisible(false);
                
                CL_OptionPane.showMessageDialog(null, 
                  CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", 
                  JOptionPane.ERROR_MESSAGE);
              }
              




              merge = null;System.gc();
            } else {
              updateParameters();
              
              frame.setVisible(false);
              
              CL_OptionPane.showMessageDialog(null, 
                CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)+" ("+lTos(this.m_time.getValue())+"/"+inputFiles.size()+"/"+
                CL_String.maxDigits(String.valueOf(1.0F / frameRate), 3)+")"), "ClicCapture", 
                JOptionPane.INFORMATION_MESSAGE);
            }
          } else
          {
            frame.setVisible(false);
            CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", 
              JOptionPane.ERROR_MESSAGE);
          }
        }
      }
      else
      {
        // Every extension other than mov, mpg and avi lands here and is built as SWF.
        File[] fFiles = this.m_filDirectory.listFiles();
        


        if (fFiles != null) {
          Arrays.sort(fFiles);
          for (int i = 0; i < fFiles.length; i++) {
            if (fFiles[i].getName().endsWith(".jpg")) {
              inputFiles.addElement(fFiles[i].getPath());
            }
          }
        }
        

        if (inputFiles.size() == 0) {
          CL_OptionPane.showMessageDialog(null, 
            CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(JPG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
          


          return;
        }
        // Without sound, this timer-based rate is the one passed to addFirstImage.
        float frameRate = inputFiles.size() / (this.m_time.getValue() / 1000.0F);
        // With sound, only the rate changes here. The SWF is written straight to the chosen path,
        // so there is no temporary output and no merge step.
        if (this.m_chkSound.isSelected())
        {
          File filSound = new File(this.m_filDirectory.getPath()+"/temp.wav");
          int t = 0;
          while ((t < 10) && (!filSound.exists())) {
            t++;
            try {
              Thread.sleep(250L);
            } catch (Exception e) {}
            Thread.yield();
          }
          AudioInputStream ais = null;
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(filSound);
            ais = AudioSystem.getAudioInputStream(new BufferedInputStream(fis));
            
            double durationInSecs = ais.getFrameLength() / ais.getFormat().getFrameRate();
            frameRate = (float)(inputFiles.size() / durationInSecs);
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            try {
              if (ais != null)
                ais.close();
              if (fis != null) {
                fis.close();
              }
            }
            catch (IOException e) {}
          }
          
        }
        

        setVisible(false);
        frame.setTitle("ClicCapture");
        
        frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
        
        frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(48, CL_Application.m_sLang)), BorderLayout.CENTER);
        frame.setSize(300, 80);
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setAlwaysOnTop(true);
        frame.setVisible(true);
        frame.update(frame.getGraphics());
        

        // Each run takes a new counter value, so copies get a fresh "TMP<n>_" prefix in PATH_TEMP.
        // With counter 3, frame a.jpg becomes PATH_TEMP/TMP3_a.jpg.
        this.m_controller.incTempCount();
        
        for (int i = 0; i < inputFiles.size(); i++) {
          // The encoder reads these prefixed copies in PATH_TEMP, not the originals in the frame
          // folder.
          CL_File.copy(new File(inputFiles.get(i)), 
            new File(PATH_TEMP+"/TMP"+this.m_controller.getTempCount()+"_"+new File(inputFiles.get(i)).getName()));
        }
        

        // temp.wav is copied whether or not sound is selected; addSound reads the copy only when
        // it is.
        CL_File.copy(
          new File(this.m_filDirectory.getPath()+"/temp.wav"), 
          new File(PATH_TEMP+"/TMP"+this.m_controller.getTempCount()+"_temp.wav"));
        
        CL_SWF swf = new CL_SWF();
        try {
          // The first image carries the rate. Each later image gets the number i + 1, so the
          // second file is frame 2. A false return from any step is turned into an exception and
          // reported by the catch.
          if (!swf.addFirstImage(PATH_TEMP+"/TMP"+this.m_controller.getTempCount()+"_"+new File(inputFiles.get(0)).getName(), frameRate)) {
            throw new Exception();
          }
          // The sound is added after the first image and before the remaining ones.
          if ((this.m_chkSound.isSelected()) && 
            (!swf.addSound(PATH_TEMP+"/TMP"+this.m_controller.getTempCount()+"_temp.wav"))) {
            throw new Exception();
          }
          for (int i = 1; i < inputFiles.size(); i++) {
            if (!swf.addImage(
              PATH_TEMP+"/TMP"+this.m_controller.getTempCount()+"_"+new File(inputFiles.get(i)).getName(), i + 1)) {
              throw new Exception();
            }
          }
          // encode writes the chosen file. close is also called in finally, so on success it runs
          // twice.
          swf.encode(this.m_txtFileNameVideo.getText());
          swf.close();
          
          // The HTML page uses the first frame's size, stored in m_iWidth and m_iHeight as in the MOV branch.
          BufferedImage image = ImageIO.read(new File(inputFiles.elementAt(0)));
          this.m_iWidth = image.getWidth();
          this.m_iHeight = image.getHeight();
          // The HTML page is written only after a successful encode, next to the SWF and named
          // after it.
          createHTML(this.m_txtFileNameVideo.getText(), this.m_iWidth, this.m_iHeight);
          
          frame.setVisible(false);
          
          updateParameters();
          
          CL_OptionPane.showMessageDialog(null, 
            CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)+" ("+lTos(this.m_time.getValue())+"/"+inputFiles.size()+"/"+
            CL_String.maxDigits(String.valueOf(1.0F / frameRate), 3)+")"), "ClicCapture", 
            JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e1) {
          // Any failure in the SWF steps hides the notice and shows the error, without saving
          // parameters.
          e1.printStackTrace();
          frame.setVisible(false);
          CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", 
            JOptionPane.ERROR_MESSAGE);
        } finally {
          if (swf != null) {
            swf.close();
          }
        }
      }
    }
    // Reached after every outcome that gets past the frame and size checks, success or encoder
    // failure alike.
    this.m_controller.setCreateSuiteVideo(false);
  }
  
  /**
   * This getter and the next expose two of the area choices to code holding the dialog.
   */
  public boolean getOptSelection() {
    return this.m_optSelection.isSelected();
  }
  
  public boolean getOptFrame() {
    return this.m_optFrame.isSelected();
  }
  
  /**
   * Turns milliseconds into hh:mm:ss. For 3723000 ms: h = 1, m = 62 - 60 = 2, s = 3723 - 120 -
   * 3600 = 3, giving "01:02:03". Hours above 99 print with three digits.
   */
  private String lTos(long _l) {
    long h = _l / 1000L / 60L / 60L;
    long m = _l / 1000L / 60L - h * 60L;
    long s = _l / 1000L - 60L * m - h * 60L * 60L;
    return addZero(h)+":"+addZero(m)+":"+addZero(s);
  }
  
  /**
   * Pads values below 10 to two digits, so 5 becomes "05" while 12 stays "12".
   */
  private String addZero(long _l)
  {
    if (_l < 10L) {
      return "0"+_l;
    }
    return String.valueOf(_l);
  }
}
