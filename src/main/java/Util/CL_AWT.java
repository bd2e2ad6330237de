/*
 * Builds the dialogs' Swing components in Arial 12, plain or bold, most with a fixed preferred
 * width. Each sized factory goes through size, which sets the font and then the preferred width
 * while keeping the height the component asks for with that font. Labels, radio buttons, buttons,
 * a check box, text fields and a decimal field are made this way, and buttons and one kind of
 * radio button get their listener attached here.
 */
package Util;

import Constants.CL_Constants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Factories of the Swing components used by the dialogs. The name gives the width in pixels and
 * the look: B bold, C centred, R red text, L left aligned.
 */
public class CL_AWT implements CL_Constants
{
	private static final Font FONT_ARIAL_BOLD_12 = FONT_ARIAL_PLAIN_12.deriveFont(Font.BOLD);

	/**
	 * The font is set before the preferred size is read, so the height fits the font; a layout
	 * that honours preferred sizes then gives the component exactly the named width.
	 */
	private static <T extends JComponent> T size(T _c, int _iWidth, Font _font)
	{
		_c.setFont(_font);
		_c.setPreferredSize(new Dimension(_iWidth, _c.getPreferredSize().height));
		return _c;
	}
	/**
	 * Label of a message box
	 */
	public static JLabel createLabel(String _s)
	{
		// No fixed width here: the label keeps its natural size.
		JLabel lbl = new JLabel(_s);
		lbl.setFont(FONT_ARIAL_PLAIN_12);
		return lbl;
	}
	public static JLabel createLabel300(String _s) { return size(new JLabel(_s), 300, FONT_ARIAL_PLAIN_12); }
	public static JLabel createLabel300B(String _s) { return size(new JLabel(_s), 300, FONT_ARIAL_BOLD_12); }
	public static JLabel createLabel300BC(String _s) { return size(new JLabel(_s, SwingConstants.CENTER), 300, FONT_ARIAL_BOLD_12); }
	public static JLabel createLabel400(String _s) { return size(new JLabel(_s), 400, FONT_ARIAL_PLAIN_12); }
	public static JLabel createLabel400B(String _s) { return size(new JLabel(_s), 400, FONT_ARIAL_BOLD_12); }
	public static JLabel createLabel400R(String _s)
	{
		JLabel lbl = size(new JLabel(_s), 400, FONT_ARIAL_PLAIN_12);
		lbl.setForeground(Color.RED);
		return lbl;
	}
	/**
	 * A 40 px decimal field that keeps the text as typed, with a decimal comma
	 * @param _sPattern the DecimalFormat pattern, such as "0.00"
	 * @param _sValue the first text, such as "1,00"
	 */
	public static JTextField createDecimal40(String _sPattern, String _sValue)
	{
		// France's symbols make the decimal separator a comma, so "1,00" parses and "1.00" does
		// not.
		JFormattedTextField txt = new JFormattedTextField(new DecimalFormat(_sPattern, DecimalFormatSymbols.getInstance(Locale.FRANCE)));
		// PERSIST keeps whatever was typed when focus leaves, neither committing nor reverting it,
		// so the text stays as typed even if it does not parse.
		txt.setFocusLostBehavior(JFormattedTextField.PERSIST);
		txt.setHorizontalAlignment(SwingConstants.RIGHT);
		txt.setText(_sValue);
		return size(txt, 40, FONT_ARIAL_PLAIN_12);
	}
	public static JRadioButton createRadio120(ItemListener _listener, String _s, boolean _bSelected)
	{
		JRadioButton opt = size(new JRadioButton(_s, _bSelected), 120, FONT_ARIAL_PLAIN_12);
		// The listener is added after the selected state is set, so it is not called for the
		// initial state.
		opt.addItemListener(_listener);
		return opt;
	}
	public static JRadioButton createRadio300B(String _s, boolean _bSelected) { return size(new JRadioButton(_s, _bSelected), 300, FONT_ARIAL_BOLD_12); }
	public static JButton createButton120(ActionListener _listener, String _s) { return createButton(_listener, _s, 120); }
	public static JButton createButton200(ActionListener _listener, String _s) { return createButton(_listener, _s, 200); }
	private static JButton createButton(ActionListener _listener, String _s, int _iWidth)
	{
		JButton btn = size(new JButton(_s), _iWidth, FONT_ARIAL_PLAIN_12);
		btn.addActionListener(_listener);
		return btn;
	}
	public static JCheckBox createCheckBox400B(String _s) { return size(new JCheckBox(_s), 400, FONT_ARIAL_BOLD_12); }
	public static JTextField createTextField300() { return size(new JTextField(), 300, FONT_ARIAL_PLAIN_12); }
	public static JTextField createTextField300L()
	{
		JTextField txt = createTextField300();
		// The 300-pixel text field with its text aligned left.
		txt.setHorizontalAlignment(SwingConstants.LEFT);
		return txt;
	}
}
