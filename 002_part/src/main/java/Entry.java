/*
 * Builds the form panel for one entry: a "Label:" row and a "Value:" row, each a captioned text
 * field, stacked vertically inside the given dimension. Each row is centred by equal struts on
 * both sides, and the rows are placed vertically by struts above and below.
 */
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*******************************************************************************************************************************************
 * The class that hold the fields for the entry form in the entry popup window.
 *******************************************************************************************************************************************/

class Entry extends JPanel                         //the form for an entry
 {static final Dimension DEFAULT_SIZE = new Dimension(400,100);
  static JLabel labelCaption = new JLabel("Label: ");
  static JLabel valueCaption = new JLabel("Value: ");
  JTextField label, value;

  Entry(String name, String val, Dimension d)
   {super();
    super.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    super.setPreferredSize(d);

    final int PW = d.width;
    final int PH = d.height;
    
    Box labelBox = Box.createHorizontalBox();
    Box valueBox = Box.createHorizontalBox();

    label = new JTextField(40);  //will be edited after initial creation
    label.setText(name);
    value = new JTextField(40);
    value.setText(val);
    // Minimum and maximum are pinned to the preferred size so BoxLayout cannot stretch the fields
    // across the row.
    label.setMinimumSize(label.getPreferredSize());
    value.setMinimumSize(value.getPreferredSize());
    label.setMaximumSize(label.getPreferredSize());
    value.setMaximumSize(value.getPreferredSize());
    // Width left over from caption plus field is split between the two side struts, e.g. PW 400
    // and lblws 360 give 20 on each side.
    int lblws = label.getPreferredSize().width+labelCaption.getPreferredSize().width;
    labelBox.add(Box.createHorizontalStrut((PW-lblws)/2));
    labelBox.add(labelCaption);
    labelBox.add(label);
    labelBox.add(Box.createHorizontalStrut((PW-lblws)/2));
    int valws = value.getPreferredSize().width+valueCaption.getPreferredSize().width;
    valueBox.add(Box.createHorizontalStrut((PW-valws)/2));
    valueBox.add(valueCaption);
    valueBox.add(value);
    valueBox.add(Box.createHorizontalStrut((PW-valws)/2));

    int valhs = value.getPreferredSize().height; //assumed same as labels
    // Top and bottom struts are derived from the field height, e.g. PH 100 and valhs 20 give 10
    // above and 40 below.
    add(Box.createVerticalStrut(PH/2-2*valhs));
    add(labelBox);
    add(valueBox);
    add(Box.createVerticalStrut(PH/2-valhs/2));
   }
  /**
   * An empty label and value at the default 400 by 100 size.
   */
  Entry() {this("", "", DEFAULT_SIZE);}
  Entry(Dimension d) {this("", "", d);}
 }
