import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

//-----------------------------------------------------------
/** A dialogue window to add/check a password */
class PasswordDialogue extends JDialog implements ActionListener, PropertyChangeListener
{
  // Constants
  static final String OK = "OK";

  // Fields
  private JPasswordField password = new JPasswordField(30);
  private JPasswordField repeat = new JPasswordField(30);
  private JTextArea reminder = new JTextArea(5, 30);
  private JOptionPane pwdPane;
  private char[] typed = null;

  private boolean check = false;      // If true we need to check 2 password fields are the same


  //===========================================================
  /** Constructor
   * @param f     - the frame for the dialogue
   * @param check - set if the reminder and 2 password fields are to be used
   */
  PasswordDialogue(JFrame f, boolean check)
  {
    super(f, true);
    setTitle("Pass Phrase");
    this.check = check;

    // Arrange for reminder to wrap lines
    reminder.setLineWrap(true);
    reminder.setWrapStyleWord(true);

    // Form the fields
    password.addActionListener(this);
    Object[] oSimple =
      {
        "Type pass phrase:", password,
      };
    Object[] oCheck =
      {
        "Type pass phrase:", password,
        "Type pass phrase again:", repeat,
        "You may provide a reminder (which will not be encrypted)", reminder
      };
    Object[] o;
    if (!check)
    {
      o = oSimple;
    }
    else
    {
      o = oCheck;
      // Trigger OK on return in repeat field
      repeat.addActionListener(this);
      reminder.setBorder(BorderFactory.createEtchedBorder());
    }

    // Buttons
    Object[] options =
      {
        OK,
        "Cancel"
      };

    // Construct the option pane and add to the diaogue
    pwdPane = new JOptionPane(o, JOptionPane.QUESTION_MESSAGE,
        JOptionPane.YES_NO_OPTION, null, options, options[0]);
    setContentPane(pwdPane);

    // Prevent unintended close in all cases except the Cancel Button
    pwdPane.addPropertyChangeListener(this);
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        pwdPane.setValue(new Integer(-1));
      }
    });

    // Give focus to the main password field when shown
    addComponentListener(new ComponentAdapter()
    {
      public void componentShown(ComponentEvent ce)
      {
        password.requestFocusInWindow();
      }
    });
  }

  //===========================================================
  /** Handle message sent from the password field */
  public void actionPerformed(ActionEvent e)
  {
    pwdPane.setValue(OK);
  }

  //===========================================================
  /** Handle value change in the password pane (which triggers the close this dialogue) */
  public void propertyChange(PropertyChangeEvent e)
  {
    String prop = e.getPropertyName();
    if (isVisible() && (e.getSource() == pwdPane) &&
        (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop)))
    {
      Object v = pwdPane.getValue();
      if (v == JOptionPane.UNINITIALIZED_VALUE)
      {
        // ignore reset
        return;
      }

      // Reset the JOptionPane's value so a second button click will be
      // recognized.
      pwdPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

      if (OK.equals(v))
      {
        typed = password.getPassword();
        // If needed check the 2 passwords match
        if (check)
        {
          char[] repeated = repeat.getPassword();
          if (!same(typed, repeated))
          {
            JOptionPane.showMessageDialog(this, "Pass phrase mismatch - please try again", "Error",
                JOptionPane.ERROR_MESSAGE);
            typed = null;
          }
        }

        // Ensure at least one character is entered - otherwise report no password
        if ((typed != null) && (typed.length == 0))
        {
          typed = null;
        }
      }
      else
      {
        // Cancel - no password
        typed = null;
      }
      // Zero and close
      password.setText(null);
      setVisible(false);
    }
  }

  //===========================================================
  /** Show this dialogue
   * @param parent - the appllication frame for centring this dialogue on */
  void showIn(JFrame parent)
  {
    pack();
    setLocationRelativeTo(parent);
    setVisible(true);
  }

  //===========================================================
  /** @return true if a password has been set */
  boolean isSet()
  {
    return (typed != null);
  }

  //===========================================================
  /** @return true if 2 passwords are the same */
  private boolean same(char[] p1, char[] p2)
  {
    if (p1.length != p2.length)
    {
      return false;
    }
    for (int n = 0; n < p1.length; n++)
    {
      if (p1[n] != p2[n])
      {
        return false;
      }
    }
    return true;
  }

  //===========================================================
  /** @return a salt for encryption
   * The salt is taken from the odd characters in the password, padded with index values for shorter passwords
   */
  byte[] getSalt()
  {
    if (typed == null)
    {
      return null;
    }
    byte[] salt = new byte[8];
    for (int n = 0; n < salt.length; n++)
    {
      // Take the odd characters of the password as the salt.
      // For short passwords fill the rest with the index

      if ((n * 2 + 1) >= typed.length)
      {
        // Last part of short string. Don't have corresponding odd part so just copy character index
        salt[n] = (byte) n;
      }
      else
      {
        // Take character from odd position
        salt[n] = (byte) typed[n * 2 + 1];
      }
    }
    return salt;
  }

  //===========================================================
  /** @return the count for encryption */
  int getIterations()
  {
    // Get theh salt
    byte[] salt = getSalt();
    if (salt == null)
    {
      // Just use a fixed value
      return 10;
    }

    // Derive 'iterations' from salt
    int it = 0;
    for (int n = 0; n < salt.length; n++)
    {
      it += salt[n];
    }

    // Reduce to a small count, at least 1 as the JCE requires
    it = it % 20;
    return (it < 1) ? 1 : it;
  }

  //===========================================================
  /** @return the key for encryption */
  char[] getPassword()
  {
    // Form a key from the even characters of the password, plus the last character of an odd-length password
    if (typed == null)
    {
      return null;
    }
    char[] key = new char[typed.length / 2 + typed.length % 2];
    for (int n = 0; n < typed.length / 2; n++)
    {
      // Take the even characters of the password as the key
      key[n] = typed[n * 2];
    }
    if ((typed.length % 2) > 0)
    {
      // Last character of an odd-length password
      key[key.length - 1] = typed[typed.length - 1];
    }
    return key;
  }

  //===========================================================
  /** @return the pass phrase as typed, for the key of a database saved with a salt */
  char[] getPassPhrase()
  {
    return typed;
  }

  //===========================================================
  /** @return the reminder */
  String getReminder()
  {
    return check ? reminder.getText() : null;
  }
}
