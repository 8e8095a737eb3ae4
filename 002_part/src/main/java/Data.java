import common.XML.XMLException;
import common.XML.XMLTree;
import common.XML.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************************************************
 * The class that holds the data in the database.  More accurately, a database is an object of type Data.
 * Keeps track of whether unsaved changes have been made to the database.  The data in the database is held in
 * a TreeMap data structure, using a special sort comparator, to sort its entries alphabetically.
 ******************************************************************************************************************/

class Data implements TableModelListener
  {static final String[] HEADS = new String[] {"Entries", "Values"};       //headings for table columns
   static final String XML_ROOT = "secure";                                //name of the root element of database XML file
   static final String XML_VERSION = "version";                            //name of the version attribute of root element
   static final String XML_SALT = "salt";                                  //name of the root element's attribute for the salt of the key
   static final String XML_GROUP = "group";                                //tag name for group element in database XML file
   static final String XML_ENTRY = "entry";                                //tag name for entry element in database XML file
   static final String XML_NOTES = "notes";                                //tag name for notes element in database XML file
   static final String XML_REMINDER = "reminder";                          //tag name for reminder element in database XML file
   private TreeMap<String,EntryMap> data;                                  //holds the database, maps group names to EntryMaps
   private boolean saved;                                                  //true if the database has no unsaved changes in it
   private boolean dataEdited;                                             //true if the database has been edited, but not saved
   private String reminder;                                                //database reminder
   private File xmlFile;                                                   //file where this database is saved
   private Encrypter encrypter;                                            //encrypter for group names, entries, and notes

   Data()                                                            //CONSTRUCTOR
    {super();
     saved = true;                     //nothing has been entered into the database yet, so it is trivially saved and unedited
     dataEdited = false;
     reminder = null;                  //no reminder has been set yet
     xmlFile = null;                   //no file has been associated with this database yet
     encrypter = null;                 //encryption has not been initialised
     SecureData.recordTime();          //so user cannot time out immediately
     data = new TreeMap<String,EntryMap>(new Sorter());          //tree map for the database, sorted by the following comparator...
     encrypter = new Encrypter();      //new encrypter for this database
    }

   static class Sorter implements Comparator<String>                 //comparator for the sort order of the database trees
    {public int compare(String s1, String s2) {return s1.compareToIgnoreCase(s2);}
     public boolean equals(Object s1, Object s2) {return ((String)s1).equalsIgnoreCase((String)s2);}
    }

   void read(File file) throws DataException                         //reads database in from a file
    {xmlFile = file;                                                 //open the file
     Node root = getRoot(xmlFile);                                   //get the root node of the XML tree
     if (root.getNodeName().equals(XML_ROOT))                        //root node should have correct name
      {configureEncrypter(XMLTree.attributeValue(root, XML_VERSION));//configure the encrypter based on the version number
       encrypter.setSalt(XMLTree.attributeValue(root, XML_SALT));    //and derive its key with the salt saved, if any
       NodeList childNodes = root.getChildNodes();                   //get the children
       for (int i=0; i<childNodes.getLength(); i++)                  //consider each child
        {Node child = childNodes.item(i);
         if (child.getNodeName().equals(XML_GROUP))                  //ignore non group nodes, except for the reminder string
          try {addGroup(child);}                                     //parse each group
          catch (DataException e)                                    //group could not be parsed
           {throw new DataException("failed to decrypt group\n"+e.getMessage());}
         else if (child.getNodeName().equals(XML_REMINDER)) setReminder(XMLTree.getText(child));
         else if (!child.getNodeName().equals("#text"))             //text nodes are inserted by the XML parser
          throw new DataException("node with unrecognised name - "+child.getNodeName());
        }
      }
     else throw new DataException("root node of XML file has incorrect name");
    }

   private static Node getRoot(File file) throws DataException       //get the root node of the XML tree in the database file
    {XMLTree xmlTree = null;
     try {xmlTree = new XMLTree(file, true);}                        //open and parse the file
     catch (XMLException e)                                                   //this exception is thrown if XML parsing fails
      {throw new DataException("badly constructed XML file\n"+e.getMessage());}
     return xmlTree.getRoot();
    }

   static String getReminder(File file) throws DataException         //extract the reminder string from a database file
    {Node root = getRoot(file);
     NodeList childNodes = root.getChildNodes();                     //get the children
     for (int i=0; i<childNodes.getLength(); i++)                    //consider each child
      {Node child = childNodes.item(i);
       if (child.getNodeName().equals(XML_REMINDER))
        return XMLTree.getText(child);
      }
     return null;
    }

   void configureEncrypter(String versionNumber) throws DataException //make encrypter consistent with version in which database created 
    {String[] version = versionNumber.split("\\.");                  //must be of the form x.y
     if (version.length!=2) throw new DataException("Data created with version which is not of the form x.y");
     int major = Integer.parseInt(version[0]);
     int minor = Integer.parseInt(version[1]);
     encrypter.setRandomPrefixLength((major<1 || (major==1&&minor<3))?0:Encrypter.RANDOM_PREFIX_LENGTH);
    }

   boolean isEncryptionInitialized()  //determine if encryption has been initialised - will be initialised when database empty
    {return encrypter.initialized();
    }

   void initializeEncryption(PasswordDialogue dialogue) throws DataException
    {if (!dialogue.isSet()) throw new DataException("pass phrase dialogue failed or was cancelled");
     encrypter.initialize(dialogue);                                                               //initialize encrypter
     setReminder(dialogue.getReminder());                                                    //initialize the reminder string
    }

   File getFile(){return xmlFile;}

   private void setReminder(String str) {reminder = str; if (reminder!=null) SecureData.enableReminderDisplay(true);}

   String getFirstGroup() {return data.firstKey();} //get the first group name in sorted order

   boolean hasOnlyOneGroup() {return data.size()==1;}

   boolean isEmpty() {return data.size()==0;}

   void write(File file) throws DataException                        //writes database out to an XML file
    {XMLWriter writer = null;
     try
      {SecureData.synchronizeData(); //synchronize with tables in case the tableChanged method has not yet been called to do so
       File newFile = (file==null)?xmlFile:file;                    //file to be written to by XMLWriter
       writer = new XMLWriter(newFile, XML_ROOT, "securedata.dtd");
       writer.openTag(XML_ROOT);
       writer.attribute("generator", "SecureData");
       writer.attribute(XML_VERSION, SecureData.VERSION);
       writer.attribute(XML_SALT, encrypter.getSalt());
       writer.closeTag();
       writer.textElement(XML_REMINDER, reminder);
       Set<String> allGroups = getKeys();
       for (String group : allGroups) writeGroup(writer, group);    //call method to write out each group
       writer.endTag(XML_ROOT);
       writer.close(); //closes the file, releasing the associated system resources
       setSaved(true);
       xmlFile = newFile;
      }
     catch (IOException ex) {throw new DataException("I/O error while saving database\n"+ex.getMessage());}
     catch (DataException ex) {throw new DataException("failed to save database\n"+ex.getMessage());}
     finally {try {if (writer!=null) writer.close();} catch (IOException ex) {}} //the file is closed also when writing failed
    }

   private void writeGroup(XMLWriter writer, String groupName) throws DataException    //write out a single group
    {try
      {EntryMap entries = get(groupName);       //get the entries for the group
       Set<String> entryNames = entries.getMap().keySet(); //get the names or labels of the entries for this group
       if (entryNames.isEmpty())                                                   //but do not save empty groups
        {SecureData.error("Group "+groupName+" has no entries and has not been saved");
         return;
        }
       writer.openTag(XML_GROUP);
       writer.attribute("name", encrypter.hexEncrypt(groupName));
       writer.closeTag();
       for (String entryName : entryNames)             //write the entries for this group
        {writer.openTag(XML_ENTRY);
         writer.attribute("name", encrypter.hexEncrypt(entryName));
         writer.closeTag();
         writer.escapeWrite(encrypter.hexEncrypt(entries.get(entryName)));
         writer.endTag(XML_ENTRY);
        }
       writer.textElement(XML_NOTES, encrypter.hexEncrypt(entries.getNotes()));      //write out the notes
       writer.endTag(XML_GROUP);
      }
     catch (IOException ex) {throw new DataException("I/O error: "+ex.getMessage());}
    }

   void print()                                                               //print out the entire database
    {SecureData.synchronizeData(); //synchronize with tables in case the tableChanged method has not yet been called to do so
     new Printer(this, (xmlFile==null)?"SecureData":xmlFile.getName()); //a database never saved has no file name
    }

   private void addGroup(Node group) throws DataException   //add a new group, given its XML tree root node
    {SecureData.recordTime();
     EntryMap entries = addGroup(encrypter.decryptHex(XMLTree.attributeValue(group, "name")));
     NodeList childNodes = group.getChildNodes();                     //now parse the XML tree below the group node
     for (int i=0; i<childNodes.getLength(); i++)                    //consider each child
      {Node child = childNodes.item(i);
       if (child.getNodeName().equals(XML_ENTRY)) entries.addEntry(child);     //add an entry
       else if (child.getNodeName().equals(XML_NOTES))                                   //add the notes
        entries.setNotes(encrypter.decryptHex(XMLTree.getText(child)));
       else if (!child.getNodeName().equals("#text"))                //text nodes are inserted by the parser
        throw new DataException("node with unrecognised name - "+child.getNodeName());
      }
     SecureData.enableSaves(true);
     SecureData.enableGroupActions(true);
    }

   private EntryMap addGroup(String groupName, EntryMap entries) throws DataException //add a new group
    {SecureData.recordTime();
     if (data.containsKey(groupName)) throw new DataException("group '"+groupName+"' already exists");
     if (entries == null) entries = new EntryMap(this);                      //create a new group with no entries
     data.put(groupName, entries);
     saved = false;
     SecureData.enableSaves(true);
     SecureData.enableGroupActions(true);
     return data.get(groupName);
    }

   EntryMap addGroup(String groupName) throws DataException             //add a new empty group
    {return addGroup(groupName, null);}

   void removeGroup(String groupName)                              //remove a group
    {SecureData.recordTime();
     data.remove(groupName);
    }

   void renameGroup(String oldname, String newname) throws DataException                     //rename a group
    {addGroup(newname, data.get(oldname));
     removeGroup(oldname);
    }

   EntryMap clearGroup(String groupName)                    //remove all entries from a group
    {EntryMap map = new EntryMap(this);                   //GC will remove old group
     data.put(groupName, map);
     return map;
    }

   JTable entries(String groupName, int width) throws DataException      //table of entries for a group
    {SecureData.recordTime();
     EntryMap group = data.get(groupName);
     if (group == null) throw new DataException("no group called '"+groupName+"'");
     TreeMap<String,String> entries = group.getMap();
     Set<String> labels = entries.keySet();
     String[][] labelsAndEntries = new String[labels.size()][2]; //two columns for entry labels and the entries themselves
     int i = 0;
     for (String label : labels)
      {labelsAndEntries[i][0] = label;
       labelsAndEntries[i++][1] = entries.get(label);
      }
     JTable table = new JTable(labelsAndEntries, HEADS);          //creates a table with heads as column headings - not sortable
     table.getModel().addTableModelListener(this);
     dataEdited = false;
     table.getColumn(HEADS[1]).setPreferredWidth(width);                  //set the width of the entry value column
     return table;
    }

   public void tableChanged(TableModelEvent e) {dataChanged();}    //for users of JTables

   void dataChanged()
    {SecureData.recordTime();
     dataEdited = true;                //cleared again when the group is updated from its table
     setSaved(false);
    }

   JList list(){return new JList<String>(data.keySet().toArray(new String[0]));} //list of all group names

   Set<String> getKeys() {return data.keySet();}       //get all the group names

   EntryMap get(String groupName) {return data.get(groupName);}                       //get a group by its name

   void updateGroup(String groupName, JTable table, JTextArea notes)   //update an edited group
    {SecureData.recordTime();
     TableCellEditor tce = table.getCellEditor(); //finish any edit still in progress in the table
     if (tce!=null) {tce.stopCellEditing();}
     EntryMap group = clearGroup(groupName);         //replace the database entry with a new one
     boolean s = isSaved();
     for (int i=0; i<table.getRowCount(); i++)    //copy in each entry, in the order in which they appear in the table
      {String label = (String)table.getValueAt(i, 0);
       if (!label.equals("")) //entries with empty labels are ignored
        {boolean duplicateLabel = false;
         while (group.contains(label)) {label+="*"; duplicateLabel = true;} //associated value would be overwritten
         if (duplicateLabel)
          SecureData.error("duplicate entry in group "+groupName+" has been renamed to "+label);
         group.addEntry(label, (String)table.getValueAt(i, 1));
        }
       else SecureData.error("unamed entry in group "+groupName+" has been ignored");
      }
     if (notes != null) group.setNotes(notes.getText());
     dataEdited = false;
     setSaved(s);
    }

   boolean isSaved() {return saved;}

   void setSaved(boolean b) {saved = b; SecureData.window.setTitle();}

/*******************************************************************************************************************************
 * Holds the data in a group of the database.  This data consists of a number of labelled entries and optional notes.
 *******************************************************************************************************************************/

   static class EntryMap
    {private TreeMap<String,String> entries;                            //holds the entries in a single group
     private Data data;                                             //database to which this entrymap belongs
     private String notes;                                              //any notes associated with this group

     EntryMap(Data d)
      {entries = new TreeMap<String,String>();
       data = d;
       notes = "";
      }

     TreeMap<String,String> getMap(){return entries;}

     void addEntry(Node entry) throws DataException
      {SecureData.recordTime();
       addEntry(data.encrypter.decryptHex(XMLTree.attributeValue(entry, "name")),
                data.encrypter.decryptHex(XMLTree.getText(entry)));
      }

     void addEntry(String name, String value)
      {entries.put(name, value);
       data.setSaved(false);
      }

     boolean contains(String key) {return entries.containsKey(key);}

     String get(String name) {return entries.get(name);}

     String getNotes() {return notes;}

     void setNotes(String notes) {this.notes = notes;}
    }
  }
