import common.text.Licence;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Class local to SecureData.
 * Includes the main method of the application.
 */
@SuppressWarnings("serial")
public class SecureData

extends JFrame

implements

ListSelectionListener,
MouseMotionListener,
DocumentListener

{
	final static String
	VERSION = "1.4",
	BUILD = "101";
    
	// Battleship grey and dark blue
	final static Color
	SENEX_DOMUM = new Color(0, 0, 100),
	SENEX_DOMUM_TEXT = new Color(192, 192, 192);

	/**
	 * Key given to each entry added through "Add Entry".
	 */
	final static String
	NEW = "** NEW **";
	
	final static Border
	LIST_BORDER = BorderFactory.createEmptyBorder(5, 10, 5, 10);	
	
	final static Insets
	TEXT_INSETS = new Insets(5, 5, 5, 5);
	
	/**
	 * Initialization properties.
	 */
	final static String
	DEFAULT_PROPERTIES_FILE = "SecureData.xml",
	CURRENT_DIRECTORY_KEY   = "currentdirectory",
	LAST_DATA_KEY           = "lastdata",
	IDLE_TIME_KEY           = "idletime";

	final static String[]
	IDLE_TIMES = { "1", "2", "5", "10" };
	
	/**
	 * IDLE_VALUES and IDLE_TIMES are parallel arrays in the same order, and idleTime indexes both.
	 * IDLE_DEFAULT is an index, so the default is 5 minutes, not 2.
	 */
	final static int
	IDLE_VALUES[] = { 1, 2, 5, 10 },
	IDLE_DEFAULT = 2,
	
	CHECK_INTERVAL = 20*500; // in milliseconds
	
	static JPanel
	main, // pane for all data groups and records
	data; // pane for selected group
	
	static JTextArea
	text;
	
	static JTextArea
	notes = new JTextArea(4, 0);
	
	static JTable
	currentTable; // table for selected group
	
	private static String
	group; // currently selected group
	
	private static JLabel
	currentGroup = null; // name of current group
	
	private static Box
	groups; // box in which group list is displayed
	
	private static JTextArea
	report; // panel for error & success messages
	
	static Data
	database = new Data();

	/* Idle time */
	static int
	idleTime = IDLE_DEFAULT;	
	
	/** Time of the last recorded user activity. */
	static long
	time = 0;
	
	private Component
	table = null;

	private JLabel
	noteLabel = null;
	
	private Component list; // display of groups
	
	JLabel
	banner = new JLabel(new ImageIcon(getClass().getResource("securedata.png"))),	
	defaultList = new JLabel("[No groups specified]");

	/**
	 * Reference to SecureData object.
	 */
	static SecureData
	window;

	/**
	 * Contains user-specific data values about the execution environment.
	 */
	static Properties
	properties = new Properties();

	/**
	 * Name of user-specific properties file.
	 */
	static String
	userPropertiesFile = DEFAULT_PROPERTIES_FILE;
	
	static JCheckBoxMenuItem
	loadLastData;
	
	static JMenuItem
	previousFile,
	saveFile,
	saveAsFile,
	showReminderFile,
	addEntry,
	removeGroup,
	renameGroup;	
	
	/**
	 * Tracks copyright and licensing.
	 */
	static Licence
	licence;
	
	
	/**
	 * Create a new SecureData instance.
	 *
	 * Construct a representation of the GUI and
	 * attach event listeners.
	 */
	SecureData()
	{
		super();

		// licence is used by setTitle, setUpMenus (About menu) and the notes text below, so it
		// must be set before them.
		licence = new Licence(this, "SecureData", "2006-2013", VERSION, BUILD);
		
		setTitle(licence.getFullSpec());
		
		// error() and IdleChecker use window as their dialog parent and target.
		window = this;

		/* start idle timeout checker */
		(new Timer()).schedule(new IdleChecker(), CHECK_INTERVAL, CHECK_INTERVAL);
		
	    /* record time when any significant event happens */
		recordTime();
		addMouseMotionListener(this);

		setUpMenus();
		
		main = new JPanel(new BorderLayout());
		main.setBackground(SENEX_DOMUM);
		
		main.addMouseMotionListener(this);
		
		data = new JPanel(new BorderLayout());
		data.setPreferredSize(new Dimension(600, 450));
		data.setBorder(LIST_BORDER);
		data.add(table = banner, BorderLayout.CENTER);
		data.addMouseMotionListener(this); // perhaps unnecessary but the icon prevents event bubbling to panel
		
		Box notesBox = Box.createHorizontalBox();
		
		noteLabel = new JLabel();
		noteLabel.setBorder(LIST_BORDER);
		notesBox.add(noteLabel);
		
		notes.setEditable(false);
		notes.setText(licence.getShortConditions());
		notes.setMargin(new Insets(0, 5, 0, 5));
		notes.getDocument().addDocumentListener(this);
		notes.setLineWrap(true);
		notes.setWrapStyleWord(true);
		
		notesBox.setBorder(LIST_BORDER);
		notesBox.add(new JScrollPane(notes));
		
		data.add(notesBox, BorderLayout.SOUTH);
		
		// This must follow the creation of data above, because setCurrentGroup adds its label to
		// that pane.
		setCurrentGroup(null);
		
		text = new JTextArea();
		text.addMouseMotionListener(this);
		
		report = new JTextArea();
		report.setMargin(TEXT_INSETS);
		report.setEditable(false);
		report.addMouseMotionListener(this);
		JScrollPane reportPane = new JScrollPane(report);
		reportPane.setPreferredSize(new Dimension(600, 80));
		
		groups = Box.createVerticalBox();
		groups.setBorder(LIST_BORDER);
		groups.setBackground(SENEX_DOMUM);
		groups.setOpaque(true);
		
		JScrollPane groupsPane = new JScrollPane(groups);
		groupsPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		groupsPane.setBackground(SENEX_DOMUM);
		
		JLabel title = new JLabel("Groups");
		title.setForeground(SENEX_DOMUM_TEXT);
		title.setHorizontalAlignment(SwingConstants.LEFT);
				
		Box titleBox = Box.createHorizontalBox();
		titleBox.add(title);
		titleBox.add(Box.createHorizontalGlue());
		titleBox.setForeground(SENEX_DOMUM_TEXT);
		groups.add(titleBox);
		
		defaultList.setForeground(SENEX_DOMUM_TEXT);
		list = defaultList;
		groups.add(list);
		groups.addMouseMotionListener(this);
		
		main.add(reportPane, BorderLayout.SOUTH);
		main.add(data, BorderLayout.CENTER);
		main.add(groupsPane, BorderLayout.WEST);
		
		add(main);
	}

	
	/**
	 * @return String containing application name and version for display.
	 */
	static String getVersion()
	{
		return licence.getFullSpec();
	}

	
	/**
	 * @return String containing the name of the current group.
	 */
	private static String getCurrentGroup()
	{
		return group;
	}
	
	
	/**
	 * Set the label which indicates the current group to that
	 * specified, or to indicate no group is currently selected.
	 * @param groupSelected String containing the name of the group or null.
	 */
	private static void setCurrentGroup(String groupSelected)
	{
		// The label is created and added to the top of the data pane on first use, so data must
		// already exist when this is first called.
		if (currentGroup == null)
		{
			currentGroup = new JLabel(); 
			currentGroup.setHorizontalAlignment(JLabel.CENTER);
			data.add(currentGroup, BorderLayout.NORTH);
		}
		currentGroup.setText
		(
			groupSelected == null
			?
			database.isEmpty()
			?
			"No database loaded"
			:
			"No group selected"
			:
			"Group: " + groupSelected
		);
		SecureData.group = groupSelected;
	}


	/**
	 * Set the title of the program according to
	 * its version and any open database file.
	 */
	void setTitle()
	{
		StringBuffer title = new StringBuffer(getVersion());
		if (database != null)
		{
			title.append(" - ");
			// A database with no file has never been saved to disk.
			if (database.getFile() == null)
				title.append("[new unsaved database]");
			else
			{
				title.append(database.getFile().getName());
				if (!database.isSaved()) title.append(" [not saved]");
			}
		}
		super.setTitle(title.toString());
	}


	/**
	 * Display the data for the first group.
	 */
	void setFirstGroup()
	throws DataException
	{
		if (database != null)
		{
			// With no current table, changeToGroup skips writing the previously shown table into
			// the newly loaded database.
			currentTable = null;
			String groupSelected = database.getFirstGroup();
			changeToGroup(groupSelected);
			/* select first group, and thence display */
		  	((JList) list).setSelectedValue(groupSelected, true);
		}
	}
	
	
	/**
	 * Create main SecureData window and components.
	 *
	 * @param args array of arguments passed from command line:
	 * only the first is used, and if present is the name of
	 * the user properties file
	 */
	public static void main(final String[] args)
	{
		if (args.length > 0) userPropertiesFile = args[0];
		EventQueue.invokeLater
		(
			new Runnable()
			{
				public void run()
				{
					// The look-and-feel is set before any component is created, so every component
					// picks it up.
					setLookAndFeel("Metal");
					final SecureData secureData = new SecureData();
					
					secureData.addWindowListener
					(
						new WindowAdapter()
						{
							public void windowClosing(WindowEvent event)
							{
								// When close() returns false the window stays open. When it
								// succeeds the process has already exited.
								secureData.close();
							}
						}
					);
					// Closing is left to close(), which can refuse when the user cancels the
					// unsaved-data warning.
					secureData.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

					secureData.pack();
					// This must follow pack(), because centring uses the frame's final width and
					// height.
					secureData.centre();
					secureData.setVisible(true);
					
					// Properties are read after the window is shown, so the pass-phrase prompt for
					// previous data appears over a visible frame.
					try
					{
						// A missing properties file is ignored below, so the first run starts with
						// the defaults.
						FileInputStream userPropertiesSource = new FileInputStream(userPropertiesFile);
						if (userPropertiesSource != null) properties.loadFromXML(userPropertiesSource);
						
						/* Last directory used by user */
						String directory = properties.getProperty(CURRENT_DIRECTORY_KEY);
						if (directory != null) OpenFile.currentDirectory = new File(directory);
						
						/* Name of last data used by user */
						String lastData = properties.getProperty(LAST_DATA_KEY);
						if (lastData != null)
						{
							/*
							 * An asterisk means the previous database
							 * should not be loaded and the option is disabled.
							 */
							loadLastData.setState(!(lastData.equals("*")));
							// The same "*" marker also disables the "Load previous data" menu
							// item.
							previousFile.setEnabled(!(lastData.equals("*")));
							if (loadLastData.getState()) // previous data should be loaded on start-up
								OpenFile.loadDataFromFile(secureData, new File(OpenFile.currentDirectory, properties.getProperty(LAST_DATA_KEY)), OpenFile.getPassPhrase(secureData));					
						}
						
						String idleTime = properties.getProperty(IDLE_TIME_KEY);
						for (int i = 0; i< IDLE_TIMES.length; i++)
							if (IDLE_TIMES[i].equals(idleTime))
							{
								// The index of the matching string is stored, keeping idleTime in
								// range for both arrays. A value that matches none, or no value,
								// leaves the current index unchanged.
								SecureData.idleTime = i;
								break;
							}
					}
					catch (FileNotFoundException e)
					{}
					catch (IOException e)
					{
						SecureData.error("exception while reading properties - " + e.getMessage());
					}
					catch (DataException e)
					{
						SecureData.error("exception while reading data - " + e.getMessage());
					}
				} // run
			} // Runnable
		);
	}


	/**
	 * Ensure instance of SecureData is centred on the user's screen.
	 */
	private void centre()
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();		
		// For example, a 1280-pixel-wide screen and an 800-pixel frame give x = 240.
		setLocation
		(
			(int) Math.floor((screenSize.getWidth() - getWidth())/2),
			(int) Math.floor((screenSize.getHeight() - getHeight())/2)
		);
	}


	/**
	 * Initialize menu items and effects.
	 */
	private void setUpMenus()
	{
		JMenuBar menuBar = new JMenuBar();

	    /* load menu of commands */
	    
		/*
		  Menu of file commands.
		*/
	    
		JMenu fileMenu = new JMenu("File");
			fileMenu.setMnemonic(KeyEvent.VK_F);
			menuBar.add(fileMenu);

			JMenuItem openFile = new JMenuItem("Open", KeyEvent.VK_O);
				openFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
				fileMenu.add(openFile);
				openFile.addActionListener(new OpenFile(this, false));
				
			previousFile = new JMenuItem("Load previous data", KeyEvent.VK_D);
				previousFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
				fileMenu.add(previousFile);
				previousFile.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							String lastDataFilePath = properties.getProperty(LAST_DATA_KEY);
							try
							{
								// A missing entry or "*" means there is no previous database, and
								// nothing is loaded.
								if (lastDataFilePath != null && !lastDataFilePath.equals("*")) OpenFile.loadDataFromFile(SecureData.this, new File(OpenFile.currentDirectory, lastDataFilePath), OpenFile.getPassPhrase(SecureData.this));
							}
							catch (DataException e)
							{
								error("exception while opening previous data\n" + e.getMessage());
							}
						}
					}
				);

			saveFile = new JMenuItem("Save", KeyEvent.VK_S);
				saveFile.setEnabled(false);
				saveFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
				fileMenu.add(saveFile);
				saveFile.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							if (database != null)
							{
								// A database without a file is sent to the save-as dialog.
								if (database.getFile() == null)
									(new OpenFile(SecureData.this, true)).actionPerformed(event);
								else
									try
									{
										OpenFile.writeDataToFile(SecureData.this, null);
									}
									catch (DataException e)
									{
										error("saving data to file aborted\n" + e.getMessage());
									}
							}
						}
					}
				);

			JMenuItem clearFile = new JMenuItem("Clear");
				fileMenu.add(clearFile);					
				clearFile.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							// The unsaved-data warning comes first. An empty database is left as
							// it is and no message is shown.
							if (!isSaved(database)) return;
							if (database.isEmpty()) return;
			      			
							if (JOptionPane.showConfirmDialog
							(
								SecureData.this,
								"About to clear database - continue?",
								"Confirmation required",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE
							) 
							> 0 
							) return;
							
							clear();
						}
					}
				);

			saveAsFile = new JMenuItem("Save as", KeyEvent.VK_A);
				saveAsFile.setEnabled(false);
				fileMenu.add(saveAsFile);
				saveAsFile.addActionListener(new OpenFile(this, true));
				
			JMenuItem setPassPhrase = new JMenuItem("Set pass phrase", KeyEvent.VK_P);
				setPassPhrase.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
				fileMenu.add(setPassPhrase);
				
				setPassPhrase.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							PasswordDialogue passwordDialogue = new PasswordDialogue(SecureData.this, true);
			
							passwordDialogue.showIn(SecureData.this);
							
							try
							{
								if (database != null) database.initializeEncryption(passwordDialogue);
							}
							catch (DataException e)
							{
								error("failed to set pass phrase\n" + e.getMessage());
							}
						}
					}
				);
			
			showReminderFile = new JMenuItem("Show reminder", KeyEvent.VK_R);
				showReminderFile.setEnabled(false);
				fileMenu.add(showReminderFile);
				
				showReminderFile.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							try
							{
								File file = OpenFile.getLastFileSelected();
								if (file != null)
								{
									JTextArea reminder = new JTextArea(5, 30);
									reminder.setLineWrap(true);
									reminder.setWrapStyleWord(true);
									reminder.setBackground(getBackground());
									reminder.setText(Data.getReminder(file));
									JOptionPane.showMessageDialog(SecureData.this, reminder, "Reminder for data file " + file.getName(), JOptionPane.INFORMATION_MESSAGE);
								}
							}
							catch (DataException e)
							{
								error("failed to read data file\n" + e.getMessage());
							}
						}
					}
				);
		
			JMenuItem printFile = new JMenuItem("Print");
				fileMenu.add(printFile);

				printFile.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							if (JOptionPane.showConfirmDialog
							(
								SecureData.this,
								"About to print database - continue?",
								"Warning - printing is insecure",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE
							) 
							> 0) return;
							database.print();
						}
					}
				);
	
			JMenuItem close = 
				new JMenuItem
				(
					"Exit",
					KeyEvent.VK_X
				);
			close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.ALT_MASK));
			close.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						close();
					}
				}
			);

			fileMenu.add(close);

		JMenu groupMenu = new JMenu("Group");
			groupMenu.setMnemonic(KeyEvent.VK_G);
			menuBar.add(groupMenu);
	
			JMenuItem newGroup =
			new JMenuItem
			(
				"Add New",
				KeyEvent.VK_N
			);
			newGroup.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
			groupMenu.add(newGroup);

			newGroup.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						main.validate();
						main.repaint();
						if (database != null)
						{
							try
							{
								String newGroupName = JOptionPane.showInputDialog(SecureData.this, "Type the name of the group:", "");
				      	
								if ((newGroupName != null) && !(newGroupName.equals("")))
								{
									database.addGroup(newGroupName);
									setGroupList();
									changeToGroup(newGroupName);
									success("added group '" + newGroupName + "'");
								}
							}
							catch (DataException e)
							{
								error("failed to add group\n" + e.getMessage());
							}
							setTitle();
							main.validate();
							main.repaint();
						}
					}
				}
			);
		
			renameGroup =
				new JMenuItem
				(
					"Rename",
					KeyEvent.VK_R
				);
				renameGroup.setEnabled(false);
				renameGroup.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
				groupMenu.add(renameGroup);
	
			renameGroup.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						main.validate();
						main.repaint();
						if (database != null)
						{
							try
							{
								String oldGroup = getCurrentGroup();
								String newGroup = JOptionPane.showInputDialog(SecureData.this, "Type the new name of the group:", "");
							
								if ((newGroup != null) && !(newGroup.equals("")))
								{
									// Table edits not yet written back would be lost with the
									// old table.
									synchronizeData();
									database.renameGroup(oldGroup, newGroup);
						      	
									setGroupList();
						      	
									// The old name no longer exists in the database, so the
									// current group is cleared first. Otherwise changeToGroup
									// would try to update the group under its old name.
									setCurrentGroup(null);
									changeToGroup(newGroup);
									success("renamed group '" + oldGroup + "' to '" + newGroup + "'");
								}
							}
							catch (DataException e)
							{
								error("failed to rename group\n" + e.getMessage());
							}
							setTitle();
							main.validate();
							main.repaint();
						}
					}
				}
			);
		
			removeGroup = 
				new JMenuItem
				(
					"Remove",
					KeyEvent.VK_M
				);
				removeGroup.setEnabled(false);
				removeGroup.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK));
				groupMenu.add(removeGroup);
			
				removeGroup.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							if (database == null) return;
							if (getCurrentGroup() == null) return;
					    
							/* cannot remove only group */
							if (database.hasOnlyOneGroup())
							{
								JOptionPane.showMessageDialog(SecureData.this, "The last group cannot be deleted.\nPlease use the Clear option. ", "Information", JOptionPane.INFORMATION_MESSAGE);
								return;
							}
					    	
							try
							{
								String removedGroup = getCurrentGroup();
								if (JOptionPane.showConfirmDialog
								(
									SecureData.this,
									"About to delete group "+ removedGroup +" - continue?",
									"Confirmation required",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.INFORMATION_MESSAGE
								)
								> 0) return;
						      	
								database.removeGroup(removedGroup);
								
								setGroupList();
						      	
								// The removed group must not be written back by changeToGroup, so
								// the current group is cleared before switching.
								setCurrentGroup(null);
								changeToGroup(database.getFirstGroup());
								success("group '" + removedGroup + "' removed");
							}
							catch (DataException e)
							{
								error("failed to remove group\n" + e.getMessage());
							}
							setTitle();
							main.validate();
							main.repaint();
						}
					}
				);
		
			addEntry = new JMenuItem ("Add Entry", KeyEvent.VK_E);
				addEntry.setEnabled(false);
				addEntry.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
				groupMenu.add(addEntry);
			
				addEntry.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							if (database != null)
							{
								try
								{
									String groupName = getCurrentGroup();
									if (groupName == null) throw new DataException("no group currently selected");
									synchronizeData();
									database.get(groupName).addEntry(NEW, "");
									// Clearing the current group stops changeToGroup from writing
									// the old table back over the group that now holds the new
									// entry. Table edits were already kept by synchronizeData
									// above.
									setCurrentGroup(null);
									changeToGroup(groupName);
								}
								catch (DataException e)
								{
									error("failed to add entry\n" + e.getMessage());
								}
								
								main.validate();
								main.repaint();
							}
						}
					}
				);
		
		JMenu setMenu = new JMenu ("Option");
			setMenu.setMnemonic(KeyEvent.VK_O);
			menuBar.add(setMenu);
			
			loadLastData = new JCheckBoxMenuItem ("Load previous data on opening");
				loadLastData.setSelected(true);
				setMenu.add(loadLastData);

			JMenuItem setIdleTime = new JMenuItem("Set maximum idle time", KeyEvent.VK_I);
				setIdleTime.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
				setMenu.add(setIdleTime);
				
				setIdleTime.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							int idle = JOptionPane.showOptionDialog
							(
								SecureData.this,
								"Choose idle time (minutes) - current value is " + IDLE_TIMES[idleTime],
								"Input",
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.INFORMATION_MESSAGE,
								null, IDLE_TIMES,
								IDLE_TIMES[idleTime]				
							);
							
							// showOptionDialog returns -1 when the dialog is closed without a
							// choice, which keeps the current index.
							if (idle >= 0) idleTime = idle;
							
							main.validate();
							main.repaint();
						}
					}
				);
		
		menuBar.add(licence.getAboutMenu());
		
		JMenu helpMenu = new JMenu ("Help");
			helpMenu.setMnemonic(KeyEvent.VK_H);
			menuBar.add(helpMenu);

			JMenuItem help = new JMenuItem("View documentation with your Internet browser");
				helpMenu.add(help);
				help.addActionListener
				(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							try
							{
								// The relative path is resolved from the process's working
								// directory.
								Runtime.getRuntime().exec("doc\\help.bat");
							}
							catch (IOException e)
							{
								error("could not open help file" + "\n" + e.getMessage());
							}
						}
					}
				);
		
		setJMenuBar(menuBar);
	}


	/**
	 * Adopt a specified look-and-feel: if it cannot be found,
	 * report the error.
	 *
	 * @param lookAndFeelName String name of the look-and-feel as provided in this class.
	 */
	static void setLookAndFeel(String lookAndFeelName)
	{		
		UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
		
		String lookAndFeelClass = null;
		/* find any look-and-feel with a name matching that specified */
		for (int i = 0; i < lookAndFeels.length; i++)
			if (lookAndFeels[i].getName().equals(lookAndFeelName))
				lookAndFeelClass = lookAndFeels[i].getClassName();
		/* report a non-empty name that matched no installed look-and-feel */
		if (lookAndFeelClass == null && !lookAndFeelName.equals(""))
			error("There is no available look-and-feel called '" + lookAndFeelName + "'"); 
		
		try
		{
			if (lookAndFeelClass != null) UIManager.setLookAndFeel(lookAndFeelClass);
		}
		catch (Exception e)
		{
			error("Could not find look-and-feel class " + lookAndFeelClass);
		}

	}


	/**
	 * Enable and disable buttons for options to save.
	 *
	 * @param enable boolean if true saving options enabled
	 */
	static void enableSaves(boolean enable)
	{
	    saveFile.setEnabled(enable);
	    saveAsFile.setEnabled(enable);
	}


	/**
	 * Enable group options.
	 *
	 * @param enable boolean if true group options enabled
	 */
	static void enableGroupActions(boolean enable)
	{ 
		removeGroup.setEnabled(enable);
		renameGroup.setEnabled(enable);
		addEntry.setEnabled(enable);
	}


   /**
	* Enable display of reminder.
	*
	* @param enable boolean if true display of reminder is enabled
	*/
	static void enableReminderDisplay(boolean enable)
	{ 
		showReminderFile.setEnabled(enable);
	}


	/**
	 * Empty database from memory and clear display.
	 */
	void clear()
	{
		// A new empty Data replaces the current one rather than emptying it in place.
		database = new Data();	
		enableSaves(false);
		enableReminderDisplay(false);
		enableGroupActions(false);
		// Same reason as in setFirstGroup: no stale table is written into the fresh database by
		// changeToGroup.
		currentTable = null;
		try
		{
			changeToGroup(null);
			setTitle();
			setGroupList();
			success("cleared");
		}
		catch (DataException e)
		{
			error("clearing aborted - " + e.getMessage());
		}
		main.validate();
		main.repaint();
	}

	
	/**
	 * Check if saved or overwrite acceptable.
	 */
	static boolean isSaved(Data database)
	{
		// Databases that are null, already saved or empty pass without a prompt.
		if (database != null && !database.isSaved() && !database.isEmpty())
		{
			Object[] options = { "Continue", "Cancel" };
	          
			// Only "Continue" (index 0, equal to YES_OPTION) returns true. "Cancel", which is also
			// the default, and closing the dialog both return false.
			return
			JOptionPane.showOptionDialog
			(
				window,
				"Current database has not been saved",
				"Warning",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null, options,
				options[1]
			)
			==
			JOptionPane.YES_OPTION;
		}
		return true;
	}
	

	/**
	 * Easily permit clean closing of the frame.
	 */
	boolean close()
	{
		if (isSaved(database))
		{
			try
			{
				if (OpenFile.currentDirectory != null)
					properties.setProperty(CURRENT_DIRECTORY_KEY, OpenFile.currentDirectory.getPath());
				
				// While load-on-start is on, the last-data entry is replaced only when the
				// database has a file. Otherwise the earlier entry is kept.
				if (loadLastData.getState())
				{
					if (database != null && database.getFile() != null)
						properties.setProperty(LAST_DATA_KEY, loadLastData.getState() ? database.getFile().getName() : "*");
				}
				else properties.setProperty(LAST_DATA_KEY, "*");
	
				properties.setProperty(IDLE_TIME_KEY, IDLE_TIMES[idleTime]);
	
				FileOutputStream userPropertiesSink = new FileOutputStream(userPropertiesFile);
				properties.storeToXML(userPropertiesSink, "SecureData user properties");
			}
			catch (IOException e)
			{
				error("exception while writing user properties" + "\n" + e.getMessage());
			}
			// Exit happens even when writing the properties failed. The error dialog is shown
			// first and blocks until dismissed.
			System.exit(0);
			return true;
		}
		return false;
	}

	/**
	 * Update display of list of groups.
	 */
	void setGroupList()
	{
		JComponent newList; // either actual listing or empty message
		
		if (database.isEmpty())
			newList = defaultList;
		else
		{
			JList groupList = database.list();
			// Every JList built by database.list() needs this frame as its listener, because a new
			// list replaces the old one on each refresh.
			groupList.addListSelectionListener(this);
			groupList.setBorder(LIST_BORDER);
			newList = groupList;
		}
		
		// The old group display is removed before the new one is added, so the box holds one list,
		// or the empty message, at a time.
		if (list != null) groups.remove(list);
		groups.add(newList);
		list = newList;
		
		/* update label for current group */
		setCurrentGroup(group);
	}
	

	/**
	 * Respond to list selection in groups pane.
	 * @param event ListSelectionEvent required to preserve format of listener
	 */
	public void valueChanged(ListSelectionEvent event)
	{
		// Intermediate events during a selection gesture are ignored, so the group changes once
		// per selection.
		if (!event.getValueIsAdjusting())
		{
			String groupName = (String) ((JList) event.getSource()).getSelectedValue();
			try
			{
				changeToGroup(groupName);
				data.validate();
				data.repaint();
				success("Selected group '" + groupName + "'");
			}
			catch (DataException e)
			{
				/* should only ever receive null group name if database is empty */
				error(e.getMessage());
			}
		}
	}


	/**
	 * Display data for specified group (or indicate none selected).
	 *
	 * @param groupName String name of group.
	 * @throws DataException if attempt made to change to an invalid group
	 */
	private void changeToGroup(String groupName)
	throws DataException
	{
		// Writes edits from the outgoing group's table and notes back into the database. This only
		// happens when both a group and a table are current, which is why callers null one of them
		// first when the old group must not be written back.
		if (getCurrentGroup() != null && currentTable != null) database.updateGroup(getCurrentGroup(), currentTable, notes);
		// Swapping the notes text below fires this frame's document listener, which calls
		// database.dataChanged(). Capturing the saved flag here and restoring it at the end keeps
		// plain navigation from marking the database unsaved.
		boolean saved = database.isSaved();
		if (groupName != null)
		{
			// The table width is three quarters of the data pane's preferred width, for example
			// 600 * 3 / 4 = 450.
			currentTable = database.entries(groupName, (3 * data.getPreferredSize().width)/4);
			setCurrentGroup(groupName);
			if (table != null) data.remove(table);
			data.add(table = new JScrollPane(currentTable), BorderLayout.CENTER);
			noteLabel.setText("Notes for " + groupName);
			notes.setText(database.get(groupName).getNotes());
			notes.setEditable(true);
		}
		else
		{
			currentTable = null;
			
			setCurrentGroup(groupName);
			
			if (table != null) data.remove(table);
			// No constraint is given, so BorderLayout places the banner in the centre, where the
			// table was.
			data.add(table = banner);
			
			noteLabel.setText("");
			notes.setText(licence.getShortConditions());
			notes.setEditable(false);		
		}
		// Restores the flag captured before the notes text was replaced, so only real user edits
		// leave the database unsaved.
		database.setSaved(saved);
	}

  	
	/**
	 * Copy data from group tables into records.
	 */
	static void synchronizeData()
	{
		// This does nothing while no group is selected.
		if (getCurrentGroup() != null) database.updateGroup(getCurrentGroup(), currentTable, notes);		
	}
	

	/**
	 * Write a message in the error pane.
	 * Also beep the speaker.
	 *
	 * @param message String to be displayed
	 */
	static void error(String message)
	{
		Toolkit.getDefaultToolkit().beep();
		// The dialog is modal, so the report pane is updated only after it is dismissed.
		JOptionPane.showMessageDialog(window, capitalize(message), "Error", JOptionPane.ERROR_MESSAGE);
		report.setText("Error: " + message);
	}


	/**
	 * Return a string with its first character in
	 * upper case.
	 *
	 * @param text String to be capitalized.
	 */
	static String capitalize(String text)
	{
		// Null or empty input returns null. Passed to setText, this empties the report pane.
		return text == null || text.length() <= 0 ? null : (text.substring(0, 1).toUpperCase() + text.substring(1));
	}

	
	/**
	 * Clear any error message.
	 */
	static void success()
	{
		// A null message clears whatever the report pane showed.
		success(null);
	}
	
	
	/**
	 * Write a message in the error pane.
	 *
	 * @param message String to be displayed
	 */
	static void success(String message)
	{
		report.setText(capitalize(message));
	}
	
	
	/**
	 * Track when user moves mouse.
	 */
	public void mouseMoved(MouseEvent event)
	{
		recordTime();
	}
	
	
	/**
	 * Track when user moves mouse.
	 */
	public void mouseDragged(MouseEvent event)
	{
		recordTime();
	}
	
	
	/**
	 * Ensure that current time recorded.
	 */
	static void recordTime()
	{
		time = System.nanoTime();
	}
	
	
	/**
	 * Check for idle user time and cancel timeout and close database and program
	 * if the user has displayed no activity for a specified threshold duration.
	 */
	static class IdleChecker
	extends TimerTask
	{
		public void run()
		{
			// nanoTime has an arbitrary origin, so it is only meaningful as a difference from the
			// value stored by recordTime.
			long difference = System.nanoTime() - time; // the idle time so far in nanoseconds
			
			// Integer division truncates to whole seconds, for example 125,900,000,000 ns becomes
			// 125 s.
			difference = difference/1000000000L; // convert to seconds
			
			// idleTime is an index, not minutes. With the default index 2 the limit is 5 minutes,
			// so the app closes once the idle time exceeds 300 s. Checks run every 10 s, so
			// closing can come up to about 10 s after the limit.
			if (difference > IDLE_VALUES[idleTime] * 60)
			{
				// Stops this task from running again.
				cancel(); // stop the timer
				// The event thread, which owns the database and the components, clears and warns.
				EventQueue.invokeLater
				(
					new Runnable()
					{
						public void run()
						{
							// The database is dropped from memory before the dialog appears, so the
							// data is gone even if nobody dismisses it.
							window.clear();
							JOptionPane.showMessageDialog
							(
								window,
								"Exceeded permissible idle time - SecureData will close",
								"alert"
								,
								JOptionPane.WARNING_MESSAGE
							);
							System.exit(1); // system is secure
						}
					}
				);
			}
		}
	}
	
	
	/* Note Changes */
	public void changedUpdate(DocumentEvent e)
	{
		noteChange();
	}
	
	public void insertUpdate(DocumentEvent e)
	{
		noteChange();		
	}
	
	public void removeUpdate(DocumentEvent e)
	{
		noteChange();
	}

	private void noteChange()
	{
		/*
		  Since this is triggered when other questionable navigation happens (with the banner)
		  potential for multiplicity of notices.
		  
		  Also must be mindful of insertions not stemming from user.
		  Thus this happens at Database level.
		*/
		if (database != null) database.dataChanged();
	}
	
}
