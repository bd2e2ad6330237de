/*
 * Assembles a folder of BMP, JPG or PNG images into one video file, optionally with a WAV sound
 * track, through a Swing dialog. The browse buttons fill the text fields and write them to
 * CL_Parameters, and then call analyze, which reads the first image's size, counts the files of
 * each type and suggests seconds per image from the sound's length. Save runs controlsOK and then
 * follows one of two paths. For SWF output, images are copied to PATH_TEMP, fed to CL_SWF and
 * paired with an HTML page. For MOV, AVI or MPG output, JPG images go to CL_JPEGToMOV and then, if
 * sound is ticked, to CL_MergeMOVAndWAV. Several listings read the image folder from the stored
 * DIRECTORY_IMAGES parameter, not the field, so that parameter must be set before they run.
 */
package Video;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Parameters;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import Util.CL_AWT;
import Util.CL_Delete;
import Util.CL_File;
import Util.CL_Filter;
import Util.CL_OptionOpenPane;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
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
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The dialog passes itself to the CL_AWT button and radio factories and to the file choosers.
 * Button clicks reach actionPerformed, radio changes reach itemStateChanged, and the sound
 * checkbox has its own anonymous listener.
 */
public class CL_VideoAssemblyDialog extends JDialog implements CL_Constants, ItemListener, ActionListener, Serializable {

	
	private static final long 	serialVersionUID 				= -6972162174265326230L;
	
	/**
	 * The controller is used only in the SWF path, where its temp counter prefixes the names of
	 * the copied files.
	 */
	private CL_Controller 		m_controller 					= null;
	
	private JButton 			m_btnSave 						= null;
	private JButton 			m_btnCancel 					= null;
	private JButton				m_btnBrowseDirectoryImages 		= null;
	private JButton				m_btnBrowseFileSound 			= null;
	private JButton				m_btnBrowseFileVideo 			= null;
	
 	private JTextField			m_txtWidth 						= null;
	private JTextField			m_txtHeight 					= null;
	private JTextField 			m_txtRate 						= null;
	private JTextField 			m_txtFileNameVideo 				= null;
	private JTextField 			m_txtFileNameSound 				= null;
	private JTextField 			m_txtDirectoryImages 			= null;
 
	private JRadioButton 		m_optBMP 		 				= null;
	private JRadioButton 		m_optJPG 		 				= null;
	private JRadioButton 		m_optPNG 		 				= null;
	
	private JCheckBox 			m_chkSound 		 				= null;
	
	/**
	 * This is the same object as this; it is the parent component of the file choosers and of the
	 * overwrite question.
	 */
	private CL_VideoAssemblyDialog  m_this						= null;
	
	/**
	 * These hold the number of .bmp, .jpg and .png files last counted in the image folder,
	 * refreshed by analyze and itemStateChanged. They divide the sound length into a rate, and
	 * they stay 0 until the first refresh.
	 */
	private int 				cBMP							= 0;
	private int 				cJPG							= 0;
	private int 				cPNG							= 0;

	

	/**
	 * The constructor builds a two-column grid of labels and inputs plus a button row, loads the
	 * stored values, and packs the dialog. It leaves the dialog hidden, so the caller has to show
	 * it.
	 */
	public CL_VideoAssemblyDialog(CL_Controller _controller) {
		
		super();
		this.setFont(FONT_ARIAL_PLAIN_12);
		this.setTitle(CL_Translations.translateByID(51, CL_Application.m_sLang));
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
		
		m_this = this;
		
		m_controller = _controller;
		
    	
    	JPanel pnlDatas = new JPanel();
    	pnlDatas.setLayout(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	// With fill NONE, each cell keeps its preferred size, and ipadx/ipady add 10 px of inner
    	// padding to every component.
    	c.fill = GridBagConstraints.NONE;
		c.ipadx = 10;
		c.ipady = 10;
    	c.gridx = 0; c.gridy = 0;
    	pnlDatas.add(CL_AWT.createLabel300B(CL_Translations.translateByID(38, CL_Application.m_sLang)+" (0.05s-120s)"),c);
    	c.gridx = 1; c.gridy = 0;
    	// The rate field holds seconds per image, written with a comma decimal, such as "1,00".
    	// controlsOK enforces the 0.05 to 120 range shown in the label.
    	pnlDatas.add(m_txtRate = CL_AWT.createDecimal40("0.00","1,00"),c);
    	// A gridwidth of 2 makes the cell span both columns, and it stays 2 for the rows below
    	// until it is reset to 1 at the width row.
    	c.gridx = 0; c.gridy = 1; c.gridwidth = 2;
    	pnlDatas.add(CL_AWT.createLabel400B(CL_Translations.translateByID(15, CL_Application.m_sLang)),c);
    	c.gridx = 0; c.gridy = 2;
    	JPanel pnlBrowseDirectory = new JPanel();
    	pnlBrowseDirectory.add(m_txtDirectoryImages = CL_AWT.createTextField300());
    	pnlBrowseDirectory.add(m_btnBrowseDirectoryImages = CL_AWT.createButton120(this, CL_Translations.translateByID(9, CL_Application.m_sLang)));
    	pnlDatas.add(pnlBrowseDirectory,c);
    	c.gridx = 0; c.gridy = 3; 
    	JPanel pnlChoice = new JPanel();
    	// Each radio label shows a file count, starting at 0 and rewritten after each count. JPG
    	// starts selected.
    	pnlChoice.add(m_optBMP = CL_AWT.createRadio120(this,"BMP (0)",false));
    	pnlChoice.add(m_optJPG = CL_AWT.createRadio120(this,"JPG (0)",true));
    	pnlChoice.add(m_optPNG = CL_AWT.createRadio120(this,"PNG (0)",false));
    	pnlDatas.add(pnlChoice,c);   
     	c.gridx = 0; c.gridy = 4; c.gridwidth = 1;
    	pnlDatas.add(CL_AWT.createLabel300B(CL_Translations.translateByID(36, CL_Application.m_sLang)+" (px)"),c);
       	c.gridx = 1; c.gridy = 4;
    	pnlDatas.add(m_txtWidth = CL_AWT.createDecimal40("0","0"),c);
    	// Width and height are display-only: they show "???" until a first image is read, and Save
    	// later compares every image against these texts.
    	m_txtWidth.setEnabled(false);
    	m_txtWidth.setText("???");
     	c.gridx = 0; c.gridy = 5;
    	pnlDatas.add(CL_AWT.createLabel300B(CL_Translations.translateByID(37, CL_Application.m_sLang)+" (px)"),c);
       	c.gridx = 1; c.gridy = 5;
    	pnlDatas.add(m_txtHeight = CL_AWT.createDecimal40("0","0"),c);
    	m_txtHeight.setEnabled(false);
    	m_txtHeight.setText("???");
       	c.gridx = 0; c.gridy = 7; c.gridwidth = 2;
     	pnlDatas.add(m_chkSound = CL_AWT.createCheckBox400B(CL_Translations.translateByID(47, CL_Application.m_sLang)),c);
    	// This acts only when the box becomes ticked; unticking changes nothing. Setting the box
    	// from code, as restoreParameters and the sound browse do, also triggers it when the state
    	// changes.
    	m_chkSound.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent e) {
    		if (e.getStateChange() == ItemEvent.SELECTED) {
    			m_txtFileNameSound.setBackground(Color.WHITE);
    			// The existence test uses the field's text, but the stream below opens the stored
    			// DIRECTORY_SOUND path. The two agree after restoreParameters or a sound browse,
    			// which stores the field.
    			if (new File(m_txtFileNameSound.getText()).exists()) {
    				AudioInputStream ais = null;
    				FileInputStream fis = null;
                	try {
                		fis = new FileInputStream(new File(CL_Parameters.get("DIRECTORY_SOUND")));
    					ais = AudioSystem.getAudioInputStream(new BufferedInputStream(fis));
						// The sound's length in seconds (its frames over its frames per second) is
						// divided by the image count of the selected type to suggest seconds per image.
						double durationInSecs = ais.getFrameLength() / ais.getFormat().getFrameRate();
						// The value stays 1.00 only if no radio is selected. Otherwise the
						// selected type's count divides the duration, so a 30 s sound over 12 JPG
						// files gives 2.5.
						float fRate = 1.00f;
						if (m_optBMP.isSelected()) fRate = (float)(durationInSecs/cBMP);
						if (m_optJPG.isSelected()) fRate = (float)(durationInSecs/cJPG);
						if (m_optPNG.isSelected()) fRate = (float)(durationInSecs/cPNG);
						// The float text goes through CL_String.maxDigits with 3 and then has its
						// dot replaced by a comma, so 2.5 is shown as "2,5" to match the field's
						// comma format.
						String sRate = ""+fRate;
						sRate = CL_String.maxDigits(sRate,3);
						m_txtRate.setText(sRate.replace(".", ","));
					} catch (Exception e1) {
						e1.printStackTrace();
					} finally {
						// The audio stream is closed before the file stream it wraps; close errors
						// are ignored.
						try {
							if (ais != null) ais.close();
							if (fis != null) fis.close();
						} catch (IOException e1) {}
					}
    			} else {
    				// A red background marks a sound path that does not exist while the box is
    				// ticked.
    				m_txtFileNameSound.setBackground(Color.RED);
    			}
    		}
    	}});
       	c.gridx = 0; c.gridy = 8; c.gridwidth = 2;
    	JPanel pnlSound = new JPanel();
    	pnlSound.add(m_txtFileNameSound = CL_AWT.createTextField300());
    	pnlSound.add(m_btnBrowseFileSound = CL_AWT.createButton120(this, CL_Translations.translateByID(9, CL_Application.m_sLang)));
    	pnlDatas.add(pnlSound,c);
       	c.gridx = 0; c.gridy = 9; c.gridwidth = 2;
    	pnlDatas.add(CL_AWT.createLabel400(CL_Translations.translateByID(39, CL_Application.m_sLang)),c);
       	c.gridx = 0; c.gridy = 10;
    	JPanel pnlBrowseVideo = new JPanel();
    	pnlBrowseVideo.add(m_txtFileNameVideo = CL_AWT.createTextField300());
    	pnlBrowseVideo.add(m_btnBrowseFileVideo = CL_AWT.createButton120(this, CL_Translations.translateByID(9, CL_Application.m_sLang)));
    	pnlDatas.add(pnlBrowseVideo,c);
      	c.gridx = 0; c.gridy = 11; c.gridwidth = 2;
     	pnlDatas.add(CL_AWT.createLabel400R(CL_Translations.translateByID(45, CL_Application.m_sLang)),c);
    	this.getContentPane().add(pnlDatas,BorderLayout.CENTER);
    	
    	// The three radios share one group, so exactly one stays selected once JPG is preselected,
    	// and each switch fires itemStateChanged.
    	ButtonGroup bg = new ButtonGroup(); 
    	bg.add(m_optBMP);
    	bg.add(m_optJPG);
    	bg.add(m_optPNG);

    	
    	JPanel pnlButtons = new JPanel();
    	pnlButtons.add(m_btnSave   = CL_AWT.createButton120(this, CL_Translations.translateByID(40, CL_Application.m_sLang)));
    	pnlButtons.add(m_btnCancel = CL_AWT.createButton120(this, CL_Translations.translateByID(32, CL_Application.m_sLang)));
    	this.getContentPane().add(pnlButtons,BorderLayout.SOUTH);
 

    	// The stored values are loaded before pack so the fields are filled when sizes are
    	// computed. If the stored flag is true, ticking the box here also runs the checkbox
    	// listener, while the counts are still 0.
    	restoreParameters();
    	

    	this.pack();
    	this.setResizable(false);
    	this.setLocationRelativeTo(null);
    	this.setVisible(false);
 	}
 	
 	/**
 	 * This loads the same four keys that updateParameters writes. Boolean.parseBoolean gives false
 	 * for any text other than "true" in any case, including null, so a missing CHKSOUND leaves the
 	 * box clear.
 	 */
 	public void restoreParameters() {
		m_txtFileNameVideo.setText(CL_Parameters.get("DIRECTORY_VIDEO"));
		m_txtFileNameSound.setText(CL_Parameters.get("DIRECTORY_SOUND"));
    	m_chkSound.setSelected(Boolean.parseBoolean(CL_Parameters.get("CHKSOUND")));
    	m_txtDirectoryImages.setText(CL_Parameters.get("DIRECTORY_IMAGES"));
 	}

 	/**
 	 * This writes the four fields back under the keys restoreParameters reads; the checkbox is
 	 * stored as "true" or "false".
 	 */
 	public void updateParameters() {
		CL_Parameters.set("DIRECTORY_VIDEO",m_txtFileNameVideo.getText());
		CL_Parameters.set("DIRECTORY_SOUND",m_txtFileNameSound.getText());
		CL_Parameters.set("CHKSOUND",""+m_chkSound.isSelected());
		CL_Parameters.set("DIRECTORY_IMAGES",m_txtDirectoryImages.getText());
 	}
 	
 	/**
 	 * Run after a folder or sound browse, this resets the size fields to "???" and reads the size
 	 * of the first file of the selected type. It then recounts all three types from the field's
 	 * folder and, if sound is ticked, refreshes the suggested rate. An empty selected type ends it
 	 * early with an error message.
 	 */
 	public void analyze() {
		m_txtWidth.setText("???");
	   	m_txtHeight.setText("???");
	   	m_txtWidth.setBackground(Color.WHITE);
	   	m_txtHeight.setBackground(Color.WHITE);
	   	m_txtFileNameSound.setBackground(Color.WHITE);
 	    if(m_optBMP.isSelected()) {
   			Vector<String> inputFiles = new Vector<String>();
			// The folder test uses the field, but the listing uses the stored DIRECTORY_IMAGES;
			// the directory browse stores the path just before calling this.
			if (new File(m_txtDirectoryImages.getText()).exists()) {
				File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
				for (int i = 0; i < fFiles.length; i++) {
					if (fFiles[i].getName().toLowerCase().endsWith(".bmp")) inputFiles.addElement(fFiles[i].getPath());
				}
			}
			// Returning here skips the recount below, so the radio labels and cBMP, cJPG and cPNG
			// keep their previous values.
			if (inputFiles.size() == 0) {
				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(BMP)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// -1 marks "not read yet". If the first image never decodes in 10 passes, the fields
			// show "-1".
			int width = -1;
			int height = -1;
			// The first image is read on at least two passes, and the loop keeps going until both
			// width and height are no longer -1, for 10 passes at most: an image that can't be read
			// or decoded leaves them at -1.
			for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
				FileInputStream fis = null;
				try {
					fis= new FileInputStream(new File(inputFiles.elementAt(0)));
					BufferedImage bi = ImageIO.read(fis);
					if (bi == null) throw new IOException();
					width  = bi.getWidth();
					height = bi.getHeight();
				} catch (IOException e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch(Exception e2) {}
					}
				}
			}
    		// These texts become the reference size that Save checks every image against.
    		m_txtWidth.setText(width+"");
    		m_txtHeight.setText(height+"");
      	}
 	    else if(m_optJPG.isSelected()) {
   			Vector<String> inputFiles = new Vector<String>();
			if (new File(m_txtDirectoryImages.getText()).exists()) {
				File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
				for (int i = 0; i < fFiles.length; i++) {
					// This test has no dot, so any name ending in jpg matches, while the count
					// below requires ".jpg".
					if (fFiles[i].getName().toLowerCase().endsWith("jpg")) inputFiles.addElement(fFiles[i].getPath());
				}
			}
			if (inputFiles.size() == 0) {
				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(JPG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
				return;
			}
			int width = -1;
			int height = -1;
			for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
				FileInputStream fis = null;
				try {
					fis= new FileInputStream(new File(inputFiles.elementAt(0)));
					BufferedImage bi = ImageIO.read(fis);
					if (bi == null) throw new IOException();
					width  = bi.getWidth();
					height = bi.getHeight();
				} catch (IOException e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch(Exception e2) {}
					}
				}
			}
    		m_txtWidth.setText(width+"");
    		m_txtHeight.setText(height+"");
    	}
 	    else if(m_optPNG.isSelected()) {
   			Vector<String> inputFiles = new Vector<String>();
			if (new File(m_txtDirectoryImages.getText()).exists()) {
				File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
				for (int i = 0; i < fFiles.length; i++) {
					if (fFiles[i].getName().toLowerCase().endsWith(".png")) inputFiles.addElement(fFiles[i].getPath());
				}
			}
			if (inputFiles.size() == 0) {
				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(PNG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
				return;
			}
			int width = -1;
			int height = -1;
			for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
				FileInputStream fis = null;
				try {
					fis= new FileInputStream(new File(inputFiles.elementAt(0)));
					BufferedImage bi = ImageIO.read(fis);
					if (bi == null) throw new IOException();
					width  = bi.getWidth();
					height = bi.getHeight();
				} catch (IOException e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch(Exception e2) {}
					}
				}
			}
    		m_txtWidth.setText(width+"");
    		m_txtHeight.setText(height+"");
    	}

		// The counts are taken from the field's folder. Names are lowercased first, so "A.JPG"
		// counts as JPG, and a file adds to at most one count because the three suffixes differ.
		cBMP = 0;
		cJPG = 0;
		cPNG = 0;
		File[] fFiles = new File(m_txtDirectoryImages.getText()).listFiles();
		for (int i = 0; i < fFiles.length; i++) {
			if (fFiles[i].getName().toLowerCase().endsWith(".bmp")) cBMP++;
			if (fFiles[i].getName().toLowerCase().endsWith(".jpg")) cJPG++;
			if (fFiles[i].getName().toLowerCase().endsWith(".png")) cPNG++;
		}
		// Only the labels change, for example to "JPG (12)"; the selection stays as it was.
		m_optBMP.setText("BMP ("+cBMP+")");
		m_optJPG.setText("JPG ("+cJPG+")");
		m_optPNG.setText("PNG ("+cPNG+")");
 	   	
		// This repeats the checkbox listener's rate suggestion with the fresh counts, so a 12 s
		// sound and 24 PNG files give "0,5".
		if (m_chkSound.isSelected()) {
			if (new File(m_txtFileNameSound.getText()).exists()) {
				AudioInputStream ais = null;
				FileInputStream fis = null;
		    	try {
		    		fis = new FileInputStream(new File(CL_Parameters.get("DIRECTORY_SOUND")));
					ais = AudioSystem.getAudioInputStream(new BufferedInputStream(fis));
					double durationInSecs = ais.getFrameLength() / ais.getFormat().getFrameRate();
					float fRate = 1.00f;
					if (m_optBMP.isSelected()) fRate = (float)(durationInSecs/cBMP);
					if (m_optJPG.isSelected()) fRate = (float)(durationInSecs/cJPG);
					if (m_optPNG.isSelected()) fRate = (float)(durationInSecs/cPNG);
					String sRate = ""+fRate;
					sRate = CL_String.maxDigits(sRate,3);
					m_txtRate.setText(sRate.replace(".", ","));
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					try {
						if (ais != null) ais.close();
						if (fis != null) fis.close();
					} catch (IOException e1) {}
				}
			} else {
				m_txtFileNameSound.setBackground(Color.RED);
			}
 	    } 
 	}
 	
    /**
     * The four backgrounds are reset, and then every check runs without stopping early, so all
     * faulty fields turn red together. The method returns true only if no check failed. A rate
     * that is not a number makes Float.parseFloat throw, and the exception is not caught here.
     */
    public boolean controlsOK() {
    	boolean ok = true;
      	m_txtRate.setBackground(Color.WHITE);
      	m_txtFileNameVideo.setBackground(Color.WHITE);
      	m_txtFileNameSound.setBackground(Color.WHITE);
      	m_txtDirectoryImages.setBackground(Color.WHITE);
    	// The comma is turned back into a dot before parsing, so "0,5" reads as 0.5 seconds per
    	// image.
    	if (m_txtRate.getText().equals("")) {
    		m_txtRate.setBackground(Color.RED);
    		ok = false;
    	} else {
    		// The bounds are inclusive: 120 and 0.05 pass, while "120,5" or "0,04" turn the field
    		// red.
    		if (Float.parseFloat(m_txtRate.getText().replace(",", ".")) > 120.00f) {
    			m_txtRate.setBackground(Color.RED);
    			ok = false;
    		}
    		if (Float.parseFloat(m_txtRate.getText().replace(",", ".")) < 0.05f) {
    			m_txtRate.setBackground(Color.RED);
    			ok = false;
    		}
    	}
      	if (m_txtDirectoryImages.getText().equals("")) {
    		m_txtDirectoryImages.setBackground(Color.RED);
    		ok = false;
       	} else {
   			// Only existence is checked here, not that the path is a folder.
   			if (!new File(m_txtDirectoryImages.getText()).exists()) {
        		m_txtDirectoryImages.setBackground(Color.RED);
        		ok = false;
        	}
       	}
       	if (m_txtFileNameVideo.getText().equals("")) {
    		m_txtFileNameVideo.setBackground(Color.RED);
    		ok = false;
       	} else {
       		// The parent folder is taken as the text minus the file name. For "C:/out/clip.swf"
       		// the name "clip.swf" has 8 characters, so "C:/out/" must exist.
       		if (!new File(m_txtFileNameVideo.getText().substring(0,m_txtFileNameVideo.getText().length()-new File(m_txtFileNameVideo.getText()).getName().length())).exists()) {
       			m_txtFileNameVideo.setBackground(Color.RED);
        		ok = false;
        	}
       		// An existing output file triggers a yes/no question naming the file.
       		if (new File(m_txtFileNameVideo.getText()).exists()) {
				int n = CL_OptionPane.showConfirmDialog(m_this, CL_AWT.createLabel(CL_Translations.translateByID(44, CL_Application.m_sLang)+" ("+new File(m_txtFileNameVideo.getText()).getName()+")"),"ClicCapture",JOptionPane.YES_NO_OPTION);
				// Answering No or closing the overwrite question marks the field red and fails
				// validation; only Yes lets Save delete the existing file.
				if (n != JOptionPane.YES_OPTION) {
					m_txtFileNameVideo.setBackground(Color.RED);
	        		ok = false;
				}
       		}    
       	}
       	// The sound path is required only while the box is ticked.
       	if (m_chkSound.isSelected()) {
       		if (m_txtFileNameSound.getText().equals("")) {
        		m_txtFileNameSound.setBackground(Color.RED);
        		ok = false;
           	} else {
       			if (!new File(m_txtFileNameSound.getText()).exists()) {
            		m_txtFileNameSound.setBackground(Color.RED);
            		ok = false;
            	}
           	}
       	}
    	return ok;
    }

    /**
     * This writes an HTML page beside the video with the same base name: dropping the last 4
     * characters turns "/v/clip.swf" into "/v/clip.html". Any older page is deleted first. The
     * embed src is only the file name, so the page works only next to the video. On an IOException
     * it returns without a page, and the finally block still closes the writer.
     */
    public void createHTML(String _s,int _w,int _h) {
    	File file = new File(_s.substring(0,_s.length()-4)+".html");
		if (file.exists()) CL_Delete.delete(file);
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
			// The width and height come from the size fields, so the page embeds the video at the
			// image size.
			out.println("<embed src='"+new File(_s).getName()+"' width='"+_w+"' height='"+_h+"' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />");
			out.println("</body>");
			out.println("</html>");
 		} catch (IOException e) {
			return;
		} finally {
			if (out != null) out.close();
			out = null;
		}
    }
    

	
    /**
     * The handler is chosen by the event source. The video browse test is a separate if, and the
     * other buttons form one else-if chain, so only one branch matches per click.
     */
    public void actionPerformed(ActionEvent e) {
    	if(e.getSource()==m_btnBrowseFileVideo) {
    		ArrayList<CL_Filter> alFiltersVideo = new ArrayList<CL_Filter>();
    		alFiltersVideo.add(new CL_Filter("swf","SWF - Macromedia Flash (BMP, JPG, PNG)"));
    		alFiltersVideo.add(new CL_Filter("mov","MOV - QuickTime Movie (JPG)"));
    		// The save chooser offers SWF and MOV filters and starts in the stored video path. A
    		// null result, such as on cancel, leaves everything unchanged.
    		File file = CL_OptionSavePane.showSaveDialogFileWithFilters(m_this, new JFileChooser(), alFiltersVideo, CL_Translations.translateByID(39, CL_Application.m_sLang), CL_Translations.translateByID(24, CL_Application.m_sLang), new File(CL_Parameters.get("DIRECTORY_VIDEO")));
    		if (file != null) {
    			m_txtFileNameVideo.setText(file.getPath());
   				// The choice is stored at once, together with the other three fields.
   				updateParameters();
    		}
    	}
    	if(e.getSource()==m_btnBrowseDirectoryImages) {
    		// The chosen folder is stored in DIRECTORY_IMAGES before analyze, because analyze
    		// lists the files from that parameter.
    		File file = CL_OptionOpenPane.showOpenDialogDirectory(m_this, new JFileChooser(), CL_Translations.translateByID(15, CL_Application.m_sLang), CL_Translations.translateByID(26, CL_Application.m_sLang), new File(CL_Parameters.get("DIRECTORY_IMAGES")));
    		if (file != null) {
	    		if (file.exists()) {
	    			m_txtDirectoryImages.setBackground(Color.WHITE);
	    			m_txtDirectoryImages.setText(file.getPath());
	    			CL_Parameters.set("DIRECTORY_IMAGES",file.getPath());
	    			analyze();
	    		} 
    		}
    	} else if(e.getSource()==m_btnBrowseFileSound) {
    		ArrayList<CL_Filter> alFiltersSound = new ArrayList<CL_Filter>();
    		alFiltersSound.add(new CL_Filter("wav","WAV - Audio WAVE"));
    		File file = CL_OptionOpenPane.showOpenDialogFileWithFilters(m_this, new JFileChooser(), alFiltersSound, CL_Translations.translateByID(47, CL_Application.m_sLang), CL_Translations.translateByID(26, CL_Application.m_sLang), new File(CL_Parameters.get("DIRECTORY_SOUND")));
    		if (file != null) {
    			// Ticking the box runs its listener before the new path is stored.
    			// updateParameters then stores the path, and analyze repeats the rate suggestion
    			// with it.
    			m_chkSound.setSelected(true);
    			m_txtFileNameSound.setBackground(Color.WHITE);
    			m_txtFileNameSound.setText(file.getPath());
    			updateParameters();
    			analyze();
    		}
    	} else if(e.getSource()==m_btnSave) {
    		// This clears any red left on the size fields by an earlier size mismatch.
    		m_txtWidth.setBackground(Color.WHITE);
    		m_txtHeight.setBackground(Color.WHITE);
    		if(controlsOK()) {
    			// The images are listed from the stored folder below, so the folder the field shows,
    			// typed or browsed to, is stored first.
    			CL_Parameters.set("DIRECTORY_IMAGES",m_txtDirectoryImages.getText());
    			
				// A leftover temp.mov, temp.avi or temp.mpg in the image directory is deleted; the
				// other files with that extension stay.
				if (new File(m_txtDirectoryImages.getText()+"/temp.mov").exists()) CL_Delete.delete(new File(m_txtDirectoryImages.getText()+"/temp.mov"));
				if (new File(m_txtDirectoryImages.getText()+"/temp.avi").exists()) CL_Delete.delete(new File(m_txtDirectoryImages.getText()+"/temp.avi"));
				if (new File(m_txtDirectoryImages.getText()+"/temp.mpg").exists()) CL_Delete.delete(new File(m_txtDirectoryImages.getText()+"/temp.mpg"));
    			
	    		// Frames per second are the inverse of seconds per image: "0,5" gives 2 frames per
	    		// second and "2" gives 0.5.
	    		float frameRate = 1f / Float.parseFloat(m_txtRate.getText().replace(",","."));

	    		// A sound without the .wav suffix only turns red and returns, with no message, and
	    		// the dialog stays open.
	    		if (m_chkSound.isSelected()) {
	    			if (!m_txtFileNameSound.getText().toLowerCase().endsWith(".wav")) {
	    				m_txtFileNameSound.setBackground(Color.RED);
	    				return;
	    			}
	    		}
	    		
	    		// The output must end in .mov, .avi, .mpg or .swf; otherwise the field turns red
	    		// and Save stops here.
	    		if (!(m_txtFileNameVideo.getText().toLowerCase().endsWith(".mov") 
    			   || m_txtFileNameVideo.getText().toLowerCase().endsWith(".avi")
    			   || m_txtFileNameVideo.getText().toLowerCase().endsWith(".mpg")
    			   || m_txtFileNameVideo.getText().toLowerCase().endsWith(".swf"))) {
	    			m_txtFileNameVideo.setBackground(Color.RED);
	    			return;
	    		}
				// The existing output file is deleted here, after the extension checks above. An
				// overwrite was already confirmed in controlsOK.
				if (new File(m_txtFileNameVideo.getText()).exists()) CL_Delete.delete(new File(m_txtFileNameVideo.getText()));
		    	// inputFiles collects the sorted image paths, and frame becomes the "please wait"
		    	// window shown during the work.
		    	Vector<String> inputFiles = new Vector<String>();
		    	JDialog frame = new JDialog();
		    	// Having passed the suffix check, a name outside MOV, MPG and AVI takes the SWF
		    	// path, which accepts all three image types.
		    	if (!(m_txtFileNameVideo.getText().toLowerCase().endsWith(".mov") 
			       || m_txtFileNameVideo.getText().toLowerCase().endsWith(".mpg")
			       || m_txtFileNameVideo.getText().toLowerCase().endsWith(".avi"))) {
					if (m_optBMP.isSelected()) {
						File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
						// File sorting compares path names, so "img10.bmp" comes before
						// "img2.bmp"; images are assembled in this order.
						Arrays.sort(fFiles);
						for (int i = 0; i < fFiles.length; i++) {
							if (fFiles[i].getName().toLowerCase().endsWith(".bmp")) inputFiles.addElement(fFiles[i].getPath());
						}
						if (inputFiles.size() == 0) {
							CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(BMP)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
							return;
						} else {
					    	// The dialog is hidden and an always-on-top window is shown. The work
					    	// runs inside this listener call, so update with getGraphics paints
					    	// the window at once.
					    	this.setVisible(false);
					    	frame.setTitle("ClicCapture");
							frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
							frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(48, CL_Application.m_sLang)),BorderLayout.CENTER);
							frame.setSize(300,80);
							frame.setResizable(false);
							frame.setLocationRelativeTo(null);
							frame.setAlwaysOnTop(true);
							frame.setVisible(true);
							frame.update(frame.getGraphics());
						}
						// The first image sets the reference size in the fields, and then every
						// file, the first included, is read again and compared to it.
						int width = -1;
						int height = -1;
						for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
							FileInputStream fis = null;
							try {
								fis= new FileInputStream(new File(inputFiles.elementAt(0)));
								BufferedImage bi = ImageIO.read(fis);
								if (bi == null) throw new IOException();
								width  = bi.getWidth();
								height = bi.getHeight();
							} catch (IOException e1) {
							} finally {
								if (fis != null) {
									try {
										fis.close();
									} catch(Exception e2) {}
								}
							}
						}
						m_txtWidth.setText(width+"");
			    		m_txtHeight.setText(height+"");
			    		for (int f = 0; f < inputFiles.size(); f++) {
							width = -1;
							height = -1;
			    			for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
			    				FileInputStream fis = null;
								try {
									fis= new FileInputStream(new File(inputFiles.elementAt(f)));
									BufferedImage bi = ImageIO.read(fis);
									if (bi == null) throw new IOException();
									width  = bi.getWidth();
									height = bi.getHeight();
								} catch (IOException e2) {
								} finally {
									if (fis != null) {
										try {
											fis.close();
										} catch(Exception e2) {}
									}
								}
							}
			    			// If the first image is 640x480 and any file is 800x600, the fields
			    			// turn red, the wait window closes, an error is shown and the dialog
			    			// reappears. A file that never decodes keeps -1 and fails unless the
			    			// first one also failed.
			    			if (!((Integer.parseInt(m_txtWidth.getText()) == width) && (Integer.parseInt(m_txtHeight.getText()) == height))) {
			    				m_txtWidth.setBackground(Color.RED);
			    				m_txtHeight.setBackground(Color.RED);
			    				frame.setVisible(false);
			    				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(45, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
			    				this.setVisible(true);
			    				return;
			    			}
			    		}
				   	}
		 			// These type blocks are plain ifs rather than else-ifs; because the radios
		 			// share a ButtonGroup, only one of them adds files.
		 			if (m_optJPG.isSelected()) {
						File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
						Arrays.sort(fFiles);
						for (int i = 0; i < fFiles.length; i++) {
							if (fFiles[i].getName().toLowerCase().endsWith(".jpg")) inputFiles.addElement(fFiles[i].getPath());
						}
						if (inputFiles.size() == 0) {
							CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(JPG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
							return;
						} else {
					    	this.setVisible(false);
					    	frame.setTitle("ClicCapture");
							frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
							frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(48, CL_Application.m_sLang)),BorderLayout.CENTER);
							frame.setSize(300,80);
							frame.setResizable(false);
							frame.setLocationRelativeTo(null);
							frame.setAlwaysOnTop(true);
							frame.setVisible(true);
							frame.update(frame.getGraphics());
						}
						int width = -1;
						int height = -1;
						for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
							FileInputStream fis = null;
							try {
								fis= new FileInputStream(new File(inputFiles.elementAt(0)));
								BufferedImage bi = ImageIO.read(fis);
								if (bi == null) throw new IOException();
								width  = bi.getWidth();
								height = bi.getHeight();
							} catch (IOException e1) {
							} finally {
								if (fis != null) {
									try {
										fis.close();
									} catch(Exception e2) {}
								}
							}
						}
						m_txtWidth.setText(width+"");
			    		m_txtHeight.setText(height+"");
			    		for (int f = 0; f < inputFiles.size(); f++) {
							width = -1;
							height = -1;
			    			for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
			    				FileInputStream fis = null;
								try {
									fis= new FileInputStream(new File(inputFiles.elementAt(f)));
									BufferedImage bi = ImageIO.read(fis);
									if (bi == null) throw new IOException();
									width  = bi.getWidth();
									height = bi.getHeight();
								} catch (IOException e2) {
								} finally {
									if (fis != null) {
										try {
											fis.close();
										} catch(Exception e2) {}
									}
								}
							}
			    			if (!((Integer.parseInt(m_txtWidth.getText()) == width) && (Integer.parseInt(m_txtHeight.getText()) == height))) {
			    				m_txtWidth.setBackground(Color.RED);
			    				m_txtHeight.setBackground(Color.RED);
			    				frame.setVisible(false);
			    				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(45, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
					    		this.setVisible(true);
				    			return;
			    			}
			    		}
	 				}
		 			if (m_optPNG.isSelected()) {
						File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
						Arrays.sort(fFiles);
						for (int i = 0; i < fFiles.length; i++) {
							if (fFiles[i].getName().toLowerCase().endsWith(".png")) inputFiles.addElement(fFiles[i].getPath());
						}
						if (inputFiles.size() == 0) {
							CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(PNG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
							return;
						} else {
					    	this.setVisible(false);
					    	frame.setTitle("ClicCapture");
							frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
							frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(48, CL_Application.m_sLang)),BorderLayout.CENTER);
							frame.setSize(300,80);
							frame.setResizable(false);
							frame.setLocationRelativeTo(null);
							frame.setAlwaysOnTop(true);
							frame.setVisible(true);
							frame.update(frame.getGraphics());
						}
						int width = -1;
						int height = -1;
						for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
							FileInputStream fis = null;
							try {
								fis= new FileInputStream(new File(inputFiles.elementAt(0)));
								BufferedImage bi = ImageIO.read(fis);
								if (bi == null) throw new IOException();
								width  = bi.getWidth();
								height = bi.getHeight();
							} catch (IOException e1) {
							} finally {
								if (fis != null) {
									try {
										fis.close();
									} catch(Exception e2) {}
								}
							}
						}
						m_txtWidth.setText(width+"");
			    		m_txtHeight.setText(height+"");
			    		for (int f = 0; f < inputFiles.size(); f++) {
							width = -1;
							height = -1;
			    			for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
			    				FileInputStream fis = null;
								try {
									fis= new FileInputStream(new File(inputFiles.elementAt(f)));
									BufferedImage bi = ImageIO.read(fis);
									if (bi == null) throw new IOException();
									width  = bi.getWidth();
									height = bi.getHeight();
								} catch (IOException e2) {
								} finally {
									if (fis != null) {
										try {
											fis.close();
										} catch(Exception e2) {}
									}
								}
							}
			    			if (!((Integer.parseInt(m_txtWidth.getText()) == width) && (Integer.parseInt(m_txtHeight.getText()) == height))) {
			    				m_txtWidth.setBackground(Color.RED);
			    				m_txtHeight.setBackground(Color.RED);
			    				frame.setVisible(false);
			    				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(45, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
			    				this.setVisible(true);
				    			return;
			    			}
			    		}
	 				}
		 			
		    		// Bumping the counter first gives this run's copies a new prefix: with count
		    		// 3, "img01.jpg" is copied to PATH_TEMP/TMP3_img01.jpg.
		    		m_controller.incTempCount();
					
					for (int i = 0; i < inputFiles.size(); i++) 
						CL_File.copy(new File(inputFiles.get(i)), new File(PATH_TEMP+"/TMP"+m_controller.getTempCount()+"_"+new File(inputFiles.get(i)).getName()));

				    // The sound is copied as TMP<count>_temp.wav whether or not the box is ticked;
				    // only the tick decides whether it is added below.
				    CL_File.copy(new File(m_txtFileNameSound.getText()), new File(PATH_TEMP+"/TMP"+m_controller.getTempCount()+"_temp.wav"));
					
			    	// CL_SWF is fed in a fixed order: the first image with the frame rate, then
			    	// the optional sound, then the remaining images numbered from 2 (index i plus
			    	// 1), then encode to the chosen path. Each false return is turned into an
			    	// exception so the catch handles it.
			    	CL_SWF swf = new CL_SWF();
			    	try {
						if (!swf.addFirstImage(PATH_TEMP+"/TMP"+m_controller.getTempCount()+"_"+new File(inputFiles.elementAt(0)).getName(),frameRate)) throw new Exception();
						if (m_chkSound.isSelected()) {
							if (!swf.addSound(PATH_TEMP+"/TMP"+m_controller.getTempCount()+"_temp.wav")) throw new Exception();
		    			}
						for (int i = 1; i < inputFiles.size(); i++) {
							if (!swf.addImage(PATH_TEMP+"/TMP"+m_controller.getTempCount()+"_"+new File(inputFiles.elementAt(i)).getName(),i+1)) throw new Exception();
			    		}
			    		swf.encode(m_txtFileNameVideo.getText());
						swf.close();
						// The page is written only after a successful encode and uses the
						// reference size from the fields.
						createHTML(m_txtFileNameVideo.getText(),Integer.parseInt(m_txtWidth.getText()),Integer.parseInt(m_txtHeight.getText()));
			    	} catch (Exception e1) {
			    		e1.printStackTrace();
	                    frame.setVisible(false);
	                    CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
	                    return;
			    	} finally {
			    		// The finally block closes the encoder on every path, including a success
			    		// that already closed it above.
			    		if (swf != null) {
			    			swf.close();
			    		}
			    	}
			    	// On success the fields are stored and a message is shown; the dialog remains
			    	// hidden.
			    	frame.setVisible(false);
					updateParameters();
                    CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)), "ClicCapture", JOptionPane.INFORMATION_MESSAGE);
			    	return;
		    	} else {
		    		// The MOV, AVI and MPG path accepts only JPG. Any other choice shows a message
		    		// and selects JPG, which fires itemStateChanged to refresh the size for JPG,
		    		// and the user must press Save again.
		    		if (!m_optJPG.isSelected()) {
						CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(42, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
						m_optJPG.setSelected(true);
		    		} else {
			    		File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
			    		Arrays.sort(fFiles);
			    		for (int i = 0; i < fFiles.length; i++) {
							if (fFiles[i].getName().toLowerCase().endsWith(".jpg")) inputFiles.addElement(fFiles[i].getPath());
						}
						if (inputFiles.size() == 0) {
							CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(JPG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
							return;
						} 
		    			String outputURL = null;
						// With sound ticked, the image-only movie goes to temp plus the output's
						// suffix in the image folder, so "/img" and "/v/clip.mov" give
						// "/img/temp.mov", which is merged later. Without sound it is written
						// straight to the output.
						if (m_chkSound.isSelected()) outputURL = m_txtDirectoryImages.getText()+"/temp"+m_txtFileNameVideo.getText().substring(m_txtFileNameVideo.getText().lastIndexOf("."),m_txtFileNameVideo.getText().length());
						else outputURL = m_txtFileNameVideo.getText();
				    	this.setVisible(false);
				    	frame.setTitle("ClicCapture");
						frame.setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault()+"Images/splashimage.gif"));
						frame.getContentPane().add(CL_AWT.createLabel300BC(CL_Translations.translateByID(48, CL_Application.m_sLang)),BorderLayout.CENTER);
						frame.setSize(300,80);
						frame.setResizable(false);
						frame.setLocationRelativeTo(null);
						frame.setAlwaysOnTop(true);
						frame.setVisible(true);
						frame.update(frame.getGraphics());
						// As on the SWF path, the first JPG sets the reference size and every file
						// must match it.
						int width = -1;
						int height = -1;
						for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
							FileInputStream fis = null;
							try {
								fis= new FileInputStream(new File(inputFiles.elementAt(0)));
								BufferedImage bi = ImageIO.read(fis);
								if (bi == null) throw new IOException();
								width  = bi.getWidth();
								height = bi.getHeight();
							} catch (IOException e1) {
							} finally {
								if (fis != null) {
									try {
										fis.close();
									} catch(Exception e2) {}
								}
							}
						}
						m_txtWidth.setText(width+"");
			    		m_txtHeight.setText(height+"");
			    		for (int f = 0; f < inputFiles.size(); f++) {
							width = -1;
							height = -1;
			    			for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
			    				FileInputStream fis = null;
								try {
									fis= new FileInputStream(new File(inputFiles.elementAt(f)));
									BufferedImage bi = ImageIO.read(fis);
									if (bi == null) throw new IOException();
									width  = bi.getWidth();
									height = bi.getHeight();
								} catch (IOException e2) {
								} finally {
									if (fis != null) {
										try {
											fis.close();
										} catch(Exception e2) {}
									}
								}
							}
			    			if (!((Integer.parseInt(m_txtWidth.getText()) == width) && (Integer.parseInt(m_txtHeight.getText()) == height))) {
			    				m_txtWidth.setBackground(Color.RED);
			    				m_txtHeight.setBackground(Color.RED);
			    				frame.setVisible(false);
			    				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(45, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
			    				this.setVisible(true);
				    			return;
			    			}
			    			// The size text must end in the digit 0, which makes width and height
			    			// multiples of 10. 640 passes, 645 fails, and an unread -1 ends in 1
			    			// and fails.
			    			if (!(Integer.parseInt(m_txtWidth.getText().substring(m_txtWidth.getText().length()-1,m_txtWidth.getText().length())) == 0)) {
			    				m_txtWidth.setBackground(Color.RED);
			    				frame.setVisible(false);
			    				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(50, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
			    				this.setVisible(true);
			    				return;
			    			}
			    			if (!(Integer.parseInt(m_txtHeight.getText().substring(m_txtHeight.getText().length()-1,m_txtHeight.getText().length())) == 0)) {
			    				m_txtHeight.setBackground(Color.RED);
			    				frame.setVisible(false);
			    				CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(50, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
			    				this.setVisible(true);
			    				return;
			    			}
			    		}
			    		// CL_JPEGToMOV gets the checked size, the frame rate, the sorted JPG list
			    		// and the target path, and its boolean result chooses success or error
			    		// below.
			    		CL_JPEGToMOV imageToMovie = new CL_JPEGToMOV();
				    	if (imageToMovie.doIt(width,height,frameRate,inputFiles,outputURL)) {
                            // These are fixed waits on this thread: 3 s here, then 1 s before and
                            // 1 s after the copy when sound is ticked.
                            try {Thread.sleep(3000);} catch (Exception e1) {}
						    if (m_chkSound.isSelected()) {
								try {Thread.sleep(1000);} catch (Exception e1) {}
							    // The image-only movie is copied to temp2 with the same suffix,
							    // and the merge reads that copy, not temp.*.
							    if (m_txtFileNameVideo.getText().toLowerCase().endsWith(".avi")) CL_File.copy(new File(m_txtDirectoryImages.getText()+"/temp.avi"), new File(m_txtDirectoryImages.getText()+"/temp2.avi"));
							    else if (m_txtFileNameVideo.getText().toLowerCase().endsWith(".mpg")) CL_File.copy(new File(m_txtDirectoryImages.getText()+"/temp.mpg"), new File(m_txtDirectoryImages.getText()+"/temp2.mpg"));
							    else if (m_txtFileNameVideo.getText().toLowerCase().endsWith(".mov")) CL_File.copy(new File(m_txtDirectoryImages.getText()+"/temp.mov"), new File(m_txtDirectoryImages.getText()+"/temp2.mov"));
	                            try {Thread.sleep(1000);} catch (Exception e1) {}
							    CL_MergeMOVAndWAV merge = null;
							    
							    System.gc();
							    
							    // The merge takes the temp2 copy, the sound field's path and the
							    // chosen output path. The suffix was checked above, so one of
							    // these three lines always sets merge.
							    if (m_txtFileNameVideo.getText().toLowerCase().endsWith(".avi")) merge = new CL_MergeMOVAndWAV(m_txtDirectoryImages.getText()+"/temp2.avi",m_txtFileNameSound.getText(),m_txtFileNameVideo.getText());
							    else if (m_txtFileNameVideo.getText().toLowerCase().endsWith(".mpg")) merge = new CL_MergeMOVAndWAV(m_txtDirectoryImages.getText()+"/temp2.mpg",m_txtFileNameSound.getText(),m_txtFileNameVideo.getText());
							    else if (m_txtFileNameVideo.getText().toLowerCase().endsWith(".mov")) merge = new CL_MergeMOVAndWAV(m_txtDirectoryImages.getText()+"/temp2.mov",m_txtFileNameSound.getText(),m_txtFileNameVideo.getText());
							    
						    	// Both outcomes store the fields and close the wait window; only
						    	// success waits another 3 s and shows the done message.
						    	if (merge.doMerge()) {
		                            try {Thread.sleep(3000);} catch (Exception e1) {}
									updateParameters();
									frame.setVisible(false);
		                            CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)), "ClicCapture", JOptionPane.INFORMATION_MESSAGE);
						    	} else {
						    		updateParameters();
									frame.setVisible(false);
			                        CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
						    	}
							    merge = null;
							    System.gc();
						    } else {
						    	updateParameters();
								frame.setVisible(false);
			                    CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(41, CL_Application.m_sLang)), "ClicCapture", JOptionPane.INFORMATION_MESSAGE);
						    }
					    } else {
					    	frame.setVisible(false);
		                    CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(49, CL_Application.m_sLang)), "ClicCapture", JOptionPane.ERROR_MESSAGE);
					    }
			    	}
		    	}
    		}
    	} else if (e.getSource()==m_btnCancel) {
    		// Cancel only resets the size fields and hides the dialog; the text fields keep their
    		// values, and nothing is written to the parameters.
    		m_txtHeight.setText("???");
    	   	m_txtWidth.setText("???");
    		this.setVisible(false);
    	}
    }
	
    /**
     * A radio switch sends DESELECTED for the old button and SELECTED for the new one, and only
     * the latter acts. This refreshes the size and counts from the stored DIRECTORY_IMAGES, unlike
     * analyze it does not touch the rate, and it stops with "???" if the stored path is not a
     * folder.
     */
    public void itemStateChanged(ItemEvent e) {
    	if (e.getStateChange() == ItemEvent.SELECTED) {
    		m_txtWidth.setText("???");
    		m_txtHeight.setText("???");
    		m_txtWidth.setBackground(Color.WHITE);
    		m_txtHeight.setBackground(Color.WHITE);
    		if (!new File(CL_Parameters.get("DIRECTORY_IMAGES")).isDirectory()) return;
			if(m_optBMP.isSelected()) {
	   			Vector<String> inputFiles = new Vector<String>();
	   			File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
				for (int i = 0; i < fFiles.length; i++) {
					if (fFiles[i].getName().toLowerCase().endsWith(".bmp")) inputFiles.addElement(fFiles[i].getPath());
				}
				// With no files of the chosen type, a message is shown and the recount below is
				// skipped.
				if (inputFiles.size() == 0) {
						CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(BMP)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
						return;
				}
				int width = -1;
				int height = -1;
				for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
					FileInputStream fis = null;
					try {
						fis= new FileInputStream(new File(inputFiles.elementAt(0)));
						BufferedImage bi = ImageIO.read(fis);
						if (bi == null) throw new IOException();
						width  = bi.getWidth();
						height = bi.getHeight();
					} catch (IOException e1) {
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch(Exception e2) {}
						}
					}
				}
	    		m_txtWidth.setText(width+"");
	    		m_txtHeight.setText(height+"");
	    	}
	 	    else if(m_optJPG.isSelected()) {
	   			Vector<String> inputFiles = new Vector<String>();
	   			File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
				for (int i = 0; i < fFiles.length; i++) {
					// As in analyze, this suffix has no dot, so any name ending in jpg is taken.
					if (fFiles[i].getName().toLowerCase().endsWith("jpg")) inputFiles.addElement(fFiles[i].getPath());
				}
				if (inputFiles.size() == 0) {
						CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(JPG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
						return;
				}
				int width = -1;
				int height = -1;
				for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
					FileInputStream fis = null;
					try {
						fis= new FileInputStream(new File(inputFiles.elementAt(0)));
						BufferedImage bi = ImageIO.read(fis);
						if (bi == null) throw new IOException();
						width  = bi.getWidth();
						height = bi.getHeight();
					} catch (IOException e1) {
					} finally { 
						if (fis != null) {
							try {
								fis.close();
							} catch(Exception e2) {}
						}
					}
				}
	    		m_txtWidth.setText(width+"");
	    		m_txtHeight.setText(height+"");
	    	}
	 	    else if(m_optPNG.isSelected()) {
	   			Vector<String> inputFiles = new Vector<String>();
	   			File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
				for (int i = 0; i < fFiles.length; i++) {
					if (fFiles[i].getName().toLowerCase().endsWith(".png")) inputFiles.addElement(fFiles[i].getPath());
				}
				if (inputFiles.size() == 0) {
					CL_OptionPane.showMessageDialog(null, CL_AWT.createLabel(CL_Translations.translateByID(43, CL_Application.m_sLang)+"(PNG)"), "ClicCapture", JOptionPane.ERROR_MESSAGE);
					return;
				}
				int width = -1;
				int height = -1;
				for (int k = 0; ((width == -1) || (height == -1) || (k < 2)) && (k < 10); k++) {
					FileInputStream fis = null;
					try {
						fis= new FileInputStream(new File(inputFiles.elementAt(0)));
						BufferedImage bi = ImageIO.read(fis);
						if (bi == null) throw new IOException();
						width  = bi.getWidth();
						height = bi.getHeight();
					} catch (IOException e1) {
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch(Exception e2) {}
						}
					}
				}
	    		m_txtWidth.setText(width+"");
	    		m_txtHeight.setText(height+"");
	    	}
	
			// The three counts are rebuilt from the stored folder and shown on the radio labels.
			cBMP = 0;
			cJPG = 0;
			cPNG = 0;
			File[] fFiles = new File(CL_Parameters.get("DIRECTORY_IMAGES")).listFiles();
			for (int i = 0; i < fFiles.length; i++) {
				if (fFiles[i].getName().toLowerCase().endsWith(".bmp")) cBMP++;
				if (fFiles[i].getName().toLowerCase().endsWith(".jpg")) cJPG++;
				if (fFiles[i].getName().toLowerCase().endsWith(".png")) cPNG++;
			}
			m_optBMP.setText("BMP ("+cBMP+")");
			m_optJPG.setText("JPG ("+cJPG+")");
			m_optPNG.setText("PNG ("+cPNG+")");
    	}
    }
}
