import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;

import javax.swing.JFileChooser;

/******************************************************************************************************************************************
 * OpenFile.java:
 * Queries user for destination for database output (save = true) or for a database file to load (save=false).
 * Call getLastFileSelected() to get the file selected the last time a file was saved to or opened.
 ******************************************************************************************************************************************/

class OpenFile extends JFileChooser implements ActionListener                       //dialogue for saving or opening a database file
 {
  static File currentDirectory = null;                                  //starting directory
  private static File file = null;                                      //selected file
  private boolean save;
  private SecureData frame;

  OpenFile(SecureData frame, boolean s)                                 //CONSTRUCTOR
   {this.frame = frame;
    save = s;
    SecureData.recordTime();
   }

  public void actionPerformed(ActionEvent e)    //action for the save database and open database buttons
   {SecureData.synchronizeData();                //synchronize with tables in case the tableChanged method has not yet been called to do so  
    this.setCurrentDirectory(currentDirectory);
    if (save)
     try
      {if (!SecureData.database.isEncryptionInitialized())                     //ask for pass phrase for the first time before allowing file name
        {SecureData.main.validate(); SecureData.main.repaint();
         PasswordDialogue p = new PasswordDialogue(frame, true);
         p.showIn(frame);
         SecureData.database.initializeEncryption(p);
        }
       if (this.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
        {File f = this.getSelectedFile();
         String name = f.getName();
         if (!name.contains(".")) name+=".xml";
         setLastFileSelected(new File(f.getParent(), name));
         writeDataToFile(frame, getLastFileSelected());
        }
       }
     catch (DataException ex) {SecureData.error("creating or writing output file aborted\n"+ex.getMessage());}
    else                                                        //process occurs only if user agrees to save any current changes
     {if (!SecureData.isSaved(SecureData.database)) return;
      else
       try
        {if (this.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
          {setLastFileSelected(this.getSelectedFile());
           loadDataFromFile(frame, getLastFileSelected(), getPassPhrase(frame));
          }
        }
       catch (DataException ex) {SecureData.error("opening or reading input file aborted\n"+ex.getMessage());}
      }
    SecureData.main.validate(); SecureData.main.repaint();      //in case new file names displayed
   }

  private static void setLastFileSelected(File newFile)
   {if (newFile!=null) file = newFile;
    SecureData.enableReminderDisplay(file!=null);
   }

  static File getLastFileSelected() {return file;}
    
  static PasswordDialogue getPassPhrase(SecureData frame) throws DataException
   {SecureData.main.validate(); SecureData.main.repaint();      //in case new file names displayed
    PasswordDialogue p = new PasswordDialogue(frame, false);   //ask for a pass phrase
    p.showIn(frame);
    SecureData.main.validate(); SecureData.main.repaint();      //in case new file names displayed
    return p;
   }

  static void loadDataFromFile(SecureData frame, File from, PasswordDialogue dialogue) throws DataException
   {setLastFileSelected(from);                              //save the file that the user chose for next time
    Data newDatabase = new Data();                          //create a new empty database to load the data into
    newDatabase.initializeEncryption(dialogue);
    newDatabase.read(from);                                 //load the data into this new database
    SecureData.database = newDatabase;
    frame.setGroupList();                                         //show the groups of the new database
    currentDirectory = from.getParentFile();
    frame.setFirstGroup();
    SecureData.database.setSaved(true);
    frame.setTitle();
    SecureData.success("Database loaded from "+from.getName()+" modified on "+new Date(from.lastModified()));
   }

  static void writeDataToFile(SecureData frame, File to) throws DataException //write the database out to the given file
   {SecureData.database.write(to);
    frame.setTitle();
    currentDirectory = SecureData.database.getFile().getParentFile();
    SecureData.success("Database saved in "+SecureData.database.getFile().getName());
   }
 }
