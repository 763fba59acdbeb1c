/*
 * Shows a Swing window that opens a PDF, renders each page into an icon on a left-side button, and
 * puts any embedded ZUGFeRD XML into a read-only editor pane. The file-open listener is the only
 * writer of the shared per-file state: the document, importer, raw XML bytes, preview icons and
 * current file. The search, quick-info and validation listeners read that state. Three
 * ComponentEnabler groups keep search, quick info and validation disabled until XML has been
 * found. main must swap the static label strings to German before it builds the panel, because the
 * constructor reads those strings only once. A caret listener keeps the status bar showing the
 * file path and the caret's line number.
 */
package a.simpleMustangGui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.mustangproject.ZUGFeRD.ZUGFeRDImporter;
import org.mustangproject.validator.ZUGFeRDValidator;

/**
 * @brief A simple Java SWING GUI for Mustang Pdf ZUGFeRDValidator.
 * <p>
 * This class shows the pages of the current .pdf file as preview, shows the extracted (ZUGFeRD) XML
 * from the .pdf file in textArea, allows to call ZUGFeRDValidator validation for .pdf files,
 * provides a quick info dialog showing some important invoice data like amount, BIC, Iban, holder,
 * provides a search input field to search for text in the current XML.
 * <p>
 * @see <a href="https://mustangproject.org/">Mustangproject GitHub</a>
 * @see <a href="https://pdfbox.apache.org/">Apache PDFBox</a>
 *
 */
public class SimpleMustangGui extends JPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Read once when the class loads. main, HtmlHelpPanel and QuickInfoListener compare it with the
   * German language code to choose texts.
   */
  private static final String lang = Locale.getDefault().getLanguage();
  private static final String lang_de = Locale.GERMAN.getLanguage();

  /**
   * Assigned only after a file has loaded without an IOException. The caret listener uses it for
   * the status text, and validation uses it as the path to validate.
   */
  private File currentFile = null;
  /**
   * Starts at the user.dir system property on the first open. After each successful PDF load it
   * becomes the parent folder of that file, so the next chooser starts there.
   */
  private File openDirectory = null;
  /**
   * When non-null, the open dialog shows only files whose names start with this prefix.
   */
  private String filePrefix = null;

  private JMenuBar  menubar;
  private JToolBar  toolbar;
  private JLabel    status;
  private JButton   pdfPreviewButton;
  private JTextField searchTextField;

  private JDialog   helphelpDialog;

  private JEditorPane   textArea;

  /**
   * Each enabler holds one group of controls and starts disabled. The controls are added in
   * createMenubar and createToolbar, and their state is switched in FileOpenListener.
   */
  private ComponentEnabler searchEnabler    = new ComponentEnabler(false);
  private ComponentEnabler quickInfoEnabler = new ComponentEnabler(false);
  private ComponentEnabler validateEnabler  = new ComponentEnabler(false);

  /**
   * Stays open while the file is shown. The next open closes it before loading another file.
   */
  private PDDocument pdfDocument  = null;
  /**
   * Importer for the current file. Quick info reads its values; it is reset to null whenever a new
   * file is opened.
   */
  private ZUGFeRDImporter zi              = null;
  /**
   * Raw embedded XML bytes. Null means there is no XML or no file, and both validation and the
   * enable logic test for that.
   */
  private byte[] xmlContent               = null;

  /**
   * Holds one rendered icon per PDF page, in page order. The index is -1 when no page is shown,
   * and otherwise 0 up to size minus 1.
   */
  private List<ImageIcon> pdfPreviewImageIconList   = new ArrayList<ImageIcon>();
  private int currentPreviewImageIconIndex          = -1;

  private final static int appSizeX        = 1440;
  private final static int appSizeY        = 810;
  private final static int helpSizeX       = 640;
  private final static int helpSizeY       = 360;
  private final static int defaultAppFontSize = 14;

  /**
   * Mnemonic keys are not final because main replaces them with German keys before any menu is
   * built.
   */
  private static char cFile         = 'F';
  private static char cOpen         = 'O';
  private static char cExit         = 'x';
  private static char cHelp         = 'H';
  private static char cAbout        = 'A';
  private static char cValidate     = 'V';
  private static char cQuickInfo    = 'Q';

  private static String sFile         = "File";
  private static String sOpen         = "Open";
  private static String sExit         = "Exit";
  private static String sHelp         = "Help";
  private static String sAbout        = "About";
  private static String sValidate     = "Validate";
  private static String sQuickInfo    = "QuickInfo";

  private static String sTitle        = "Simple Mustang GUI";
  /**
   * Derived strings are built from the English parts when the class loads, so main has to rebuild
   * them after it changes sTitle or sAbout.
   */
  private static String sHelpTitle    = sTitle + " " + sHelp;
  private static String sAboutDialogText = sTitle + ". (C) Copyright 2024, 2025 Sample Author";
  private static String sAboutDialogTitle = sAbout + " " + sTitle;

  private static String sTipOpen        = "Open (PDF)";
  private static String sTipValidate    = "Call ZUGFeRDValidator";
  private static String sTipQuickInfo   = "Show QuickInfo";
  private static String sTipHelp        = "Show help";

  private static String sTipPdfNextPage = "[click for next page ...]";

  private static String sInitialSearchText = "enter search text here (overwrite)";
  private static String sSearchButtonText  = "Search >>> ";

  private static String sPDF              = "PDF";
  private static String sTextXmlLine      = "Text/XML Line";
  private static String sNoZugferdXml     = "No ZUGFeRD XML found in PDF file.";

  /**
   * Fallback help page, used when no help resource is found on the classpath. It embeds
   * sSearchButtonText and sQuickInfo as they are when it is built.
   */
  private static String sHtmlHelpText =
          "<!DOCTYPE html><html><head><title>Help</title></head><body>"
              + "<h1>Help</h1>"
              + "Simple tool to view and validate (ZUGFeRD) PDF files and show optional XML content."
              + "<p>"
              + "If PDF has multiple pages, you can click on the current PDF page, to switch to the next page."
              + "<p>"
              + "To <b>search</b> in XML, overwrite search input field with search text and press the [" + sSearchButtonText + "] button."
              + "<p>"
              + sQuickInfo + " gives values like BIC, IBAN, etc.<p>"
              + "Note: The validation messages are subject to the Mustangproject method ZUGFeRDValidator."
          + "</body>"
        + "</html>";

  /**
   * Main constructor of the GUI.
   */
  SimpleMustangGui()
  {
    // true asks the JPanel for double buffering.
    super(true);

    // The look and feel is set before any child component exists so that all of them use it. If it
    // fails, a dialog shows the error and construction goes on with the default look.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(null, ex.toString());
    };

    setLayout(new BorderLayout());

    textArea = new JEditorPane();
    textArea.setEditable(false);
    textArea.setFont(new Font("Monospaced", Font.PLAIN, defaultAppFontSize));
    // Every caret move, whether from a click, setText or search, refreshes the line number in the
    // status bar.
    textArea.addCaretListener(new TextCaretListener());
    // The panel keeps its current font name and style and only changes the size to defaultAppFontSize.
    setFont(new Font(getFont().getFontName(), getFont().getStyle(), defaultAppFontSize));

    JScrollPane scrollPaneMessageArea = new JScrollPane(textArea);

    menubar = createMenubar();

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    // BorderLayout string constraints: the toolbar goes above the XML pane and the page preview
    // button goes to its left.
    panel.add("North", createToolbar());
    panel.add("Center", scrollPaneMessageArea);
    panel.add("West", createPdfPreview());

    // The menu bar is placed in the panel's North region rather than set on the frame, so it sits
    // inside the content pane.
    add("North", menubar);
    add("Center", panel);
    add("South", createStatusbar());
  } // end constructor

  /**
   * Main method.
   * Sets the frame icon and calls JFrame construction.
   * @param args program arguments (unused)
   */
  public static void main (String[] args)
  {
    try
    {
      // The German branch runs before new SimpleMustangGui(), because createMenubar, createToolbar
      // and the preview button copy these strings when they are built.
      if (lang_de.equals(lang)) {
        cFile = 'D';
        cOpen = 'Ö';
        cExit = 'B';
        cHelp = 'H';
        cAbout = 'P';
        cValidate = 'Ü';
        cQuickInfo = 'K';

        sFile   = "Datei";
        sOpen   = "Öffnen";
        sExit   = "Beenden";
        sHelp   = "Hilfe";
        sAbout  = "Programminfo";
        sValidate = "Überprüfung";
        sQuickInfo = "KurzInfo";

        sTitle  = "Simple Mustang GUI";
        sHelpTitle  = sTitle + " " + sHelp;
        sAboutDialogText = sTitle + ". (C) Copyright 2024, 2025 Sample Author";
        sAboutDialogTitle = sAbout + " " + sTitle;

        sTipOpen      = "PDF-Datei öffnen";
        sTipValidate  = "ZUGFeRDValidator Prüfung";
        sTipQuickInfo = "KurzInfos anzeigen";
        sTipHelp      = "Hilfe anzeigen";

        sTipPdfNextPage = "[Drücken für nexte Seite ...]";

        sInitialSearchText = "Suchtext hier eingeben (überschreiben)";
        sSearchButtonText  = "Suchen >>> ";
        sPDF = "PDF";
        sTextXmlLine = "Text/XML Zeile";
        sNoZugferdXml = "No ZUGFeRD XML found in PDF file.";

        // Rebuilt so that the help text quotes the German search button label and QuickInfo name
        // set just above.
        sHtmlHelpText =
          "<!DOCTYPE html><html><head><title>Hilfe</title></head><body>"
          + "<h1>Hilfe</h1>"
          + "Ein einfach gehaltenes Programm zur Ansicht und Überprüfung von (ZUGFeRD) PDF-Dateien."
          + "<br>"
          + "Sofern vorhanden, zeigt das Programm auch die XML Daten aus der PDF-Datei."
          + "<p>"
          + "Besteht die <b>PDF-Datei aus mehreren Seiten</b>, kann man mittels Maus-Click weiter blättern."
          + "<p>"
          + "Zur einfachen <b>Text-Suche</b> in den XML Daten, den Suchtext in das Suchfeld eingeben und die Suche mittels [" +
              sSearchButtonText + "] starten."
          + "<p>"
          + "Mit " + sQuickInfo + " werden Werte wie BIC, IBAN usw. angezeigt."
          + "<p>"
          + "Hinweis: Die Meldungen der Überprüfung unterliegen der Mustangproject Methode ZUGFeRDValidator."
          + "</body>"
          + "</html>";
      } // end if (lang_de.equals(lang))

      JFrame frame = new JFrame();
      SimpleMustangGui appPane = new SimpleMustangGui();
      // The icon is looked up at the classpath root. If the resource is missing, the frame keeps
      // its default icon.
      URL urlAppPaneIcon = appPane.getClass().getResource("/simpleMustangGui.png");
      if (urlAppPaneIcon != null) {
          frame.setIconImage(Toolkit.getDefaultToolkit().getImage(urlAppPaneIcon));
      }
      frame.setFont(new Font(appPane.getFont().getFontName(), appPane.getFont().getStyle(), defaultAppFontSize));
      frame.setTitle(sTitle);
      frame.setBackground(Color.lightGray);
      frame.getContentPane().setLayout(new BorderLayout());
      frame.getContentPane().add("Center", appPane);
      frame.addWindowListener(new AppWindowAdapter());
      // pack lays out the components first; setSize then fixes the window at appSizeX by appSizeY,
      // 1440 by 810, whatever size pack chose.
      frame.pack();
      frame.setSize(appSizeX, appSizeY);
      frame.setVisible(true);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(null, ex.toString());
    }
  } // main

  /**
   * JFrame Adapter, calls Close and repaints
   *
   */
  private static final class AppWindowAdapter extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent e)    { Close(); }
    @Override
    public void windowActivated(WindowEvent e)  { e.getWindow().repaint(); }
  }

  /**
   *  calls System.exit(0)
   */
  private static void Close()
  {
    System.exit(0);
  } // end Close()

  /**
   *
   * @return the frame of our GUI
   */
  private Frame getTopFrame() {
    // Walks up the container parents until it finds a Frame. It returns null when the panel is not
    // inside one; the help dialog then simply has no owner.
    Container p = getParent();
    while(p != null) {
      if (p instanceof Frame) {
        return ((Frame) p);
      } // end if (p instanceof Frame)
      p = p.getParent();
    } // end while
    return null;
  } // end getTopFrame()

// ----------------------------------------------------------------------------
//   Create methods for menus and toolbar and other GUI elements.
// ----------------------------------------------------------------------------

  /**
   *
   * Create the Menus or Menubar.
   *
   * @return the generated and configured menubar
   */
  private JMenuBar createMenubar()
  {
    JMenuBar mb = new JMenuBar();

    JMenu menuFile  = new JMenu(sFile);
    // The char mnemonic is widened to the int key code that the JMenuItem(String, int) constructor
    // takes.
    JMenuItem itemFileOpen     = new JMenuItem(sOpen, cOpen);
    JMenuItem itemFileQuickInfo= new JMenuItem(sQuickInfo, cQuickInfo);
    JMenuItem itemFileValidate = new JMenuItem(sValidate, cValidate);
    JMenuItem itemFileExit     = new JMenuItem(sExit, cExit);

    JMenu menuHelp  = new JMenu(sHelp);
    JMenuItem itemHelpHelp      = new JMenuItem(sHelp, cHelp);
    JMenuItem itemHelpAbout     = new JMenuItem(sAbout, cAbout);

    menuFile.setMnemonic(cFile);
    menuHelp.setMnemonic(cHelp);

    itemFileOpen.setToolTipText(sTipOpen);
    itemFileQuickInfo.setToolTipText(sTipQuickInfo);
    itemFileValidate.setToolTipText(sTipValidate);
    itemHelpHelp.setToolTipText(sTipHelp);

    // The menu and the toolbar each get their own FileOpenListener. Both act only on the outer
    // panel's fields, so they behave identically.
    itemFileOpen.addActionListener(new FileOpenListener());

    itemFileValidate.addActionListener(new ZUGFeRDValidationListener());

    itemFileQuickInfo.addActionListener(new QuickInfoListener());

    itemFileExit.addActionListener(new FileExitListener());

    itemHelpHelp.addActionListener(new HelpHelpListener());
    itemHelpAbout.addActionListener(new HelpAboutListener());

    // update is called right after add because the enabler was created disabled. Without it the
    // item would stay enabled until the first file was opened.
    validateEnabler.add(itemFileValidate);
    validateEnabler.update();

    quickInfoEnabler.add(itemFileQuickInfo);
    quickInfoEnabler.update();

    menuFile.add(itemFileOpen);
    menuFile.add(itemFileQuickInfo);
    menuFile.add(itemFileValidate);
    menuFile.addSeparator();
    menuFile.add(itemFileExit);

    menuHelp.add(itemHelpHelp);
    menuHelp.add(itemHelpAbout);

    mb.add(menuFile);
    mb.add(menuHelp);

    return mb;
  } // end createMenubar()

  /**
   * create the toolbar (to be placed above the contentcontainer)
   * @return the generated and configured toolbar
   */
  private Component createToolbar()
  {
    toolbar = new JToolBar();

    // The field starts out filled with the hint text. If searched as-is, that text is looked for
    // literally in the XML.
    searchTextField = new JTextField(sInitialSearchText);

    JButton searchButton = new JButton(sSearchButtonText);
    searchButton.addActionListener(new SearchListener());

    JButton tbuttonOpen = new JButton(sOpen);
    tbuttonOpen.setToolTipText(sTipOpen);
    tbuttonOpen.addActionListener(new FileOpenListener());

    // The button and the field share one enabler, so they are enabled and disabled together.
    searchEnabler.add(searchButton);
    searchEnabler.add(searchTextField);
    searchEnabler.update();

    toolbar.add(tbuttonOpen);
    toolbar.addSeparator();
    toolbar.add(searchButton);
    toolbar.add(searchTextField);

    return toolbar;
  } // end createToolbar()

  /**
   * generate the (initially empty) statusbar
   * @return the generated and configured JLabel
   */
  private JLabel createStatusbar()
  {
    status = new JLabel();
    return status;
  } // end createStatusbar()

  /**
   * generate the preview button to preview the pages of a pdf
   * @return the generated and configured JButton
   */
  private JButton createPdfPreview()
  {
    // Shows the text "PDF" and no icon until a file's pages have been rendered.
    pdfPreviewButton = new JButton(sPDF, null);
    pdfPreviewButton.addActionListener(new PreviewButtonActionListener());

    return pdfPreviewButton;
  } // end createPdfPreview()

// ----------------------------------------------------------------------------
//   GUI related ComponentEnabler.
// ----------------------------------------------------------------------------

  /**
   * ComponentEnabler can enable or disable the components of an internal vector.
   */
  private class ComponentEnabler extends Vector<Component> {
    private static final long serialVersionUID = 1L;

    /**
     * The state applied to every member by update, and by setEnabled through update.
     */
    private boolean enabled;

    ComponentEnabler(boolean enable) {
      enabled = enable;
    }

    /**
     * Overloads rather than overrides Component.setEnabled, because ComponentEnabler is a Vector.
     * It stores the flag and then pushes it to every member.
     */
    void setEnabled(boolean enable) {
      enabled = enable;
      update();
    }

    void update() {
      // elementCount is Vector's protected size field, so the loop visits every added component in
      // the order they were added.
      for (int i=0; i < elementCount; i++) {
        get(i).setEnabled(enabled);
      }
    } // end method update
  } // end class ComponentEnabler

// ----------------------------------------------------------------------------
//   The ActionListener section.
// ----------------------------------------------------------------------------

  private class TextCaretListener implements CaretListener {

    @Override
    public void caretUpdate(CaretEvent e)
    {
      // Line endings are normalized, then only the text before the caret is kept. Removing the
      // newlines shortens it by one character per line break. For example, with "ab\ncd" and the
      // caret at 4, the prefix "ab\nc" has length 4 and 3 without newlines, so line = 1 + 4 - 3 =
      // 2.
      String text = textArea.getText().replace("\r\n", "\n").substring(0, e.getDot());
      int line = 1 + e.getDot() - text.replace("\n", "").length();
      // The file path is added only once a file has been loaded.
      if (currentFile != null) {
        status.setText(sFile + ": " + currentFile.getPath() + " " + sTextXmlLine + ": " + line);
      } else {
        status.setText(sTextXmlLine + ": " + line);
      }
    }
  } // end class TextCaretListener

  /**
   * PreviewButtonActionListener for PDF preview Button
   * <p>
   * Switches to the next PDF page image of the current PDF file.
   *
   */
  private class PreviewButtonActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // With no rendered pages the click does nothing. Otherwise the index wraps around with
      // modulo, so three pages cycle 0, 1, 2, 0.
      if (!pdfPreviewImageIconList.isEmpty()) {
        currentPreviewImageIconIndex = (currentPreviewImageIconIndex + 1) % pdfPreviewImageIconList.size();
        pdfPreviewButton.setIcon(pdfPreviewImageIconList.get(currentPreviewImageIconIndex));
      }
    }
  }

  /**
   * FileExitListener
   */
  private class FileExitListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e) { Close(); }
  } // end class FileExitListener

  /**
   * Helper to find XML search text in editor pane.
   * @param editorPane where to search for text (from current caret position to end of document, then from the start)
   * @param searchTextField holds the text to search for
   */
  private void searchTextAndPositionCaret(JEditorPane editorPane, JTextField searchTextField)
  {
    try {
      // The search starts at the caret and goes to the end, then wraps to the start of the
      // document. For "abcabc" with the caret at 0, searching "bc" selects 1 to 3, and select
      // moves the caret to 3. The next search finds 4, and the one after that finds nothing from
      // caret 6, so it wraps back to 1.
      int currentCaretPos = editorPane.getCaretPosition();
      int length = editorPane.getDocument().getLength();
      String searchText = searchTextField.getText();
      String docText = editorPane.getDocument().getText(0, length);
      String docTextRest = docText.substring(currentCaretPos);
      int spos = -1;
      // An empty search text matches at offset 0 of the remaining text, so it selects an empty
      // range at the caret.
      int sposRest = docTextRest.indexOf(searchText);
      if (sposRest != -1) {
        spos = currentCaretPos + sposRest; // searching to end of file, then start at begin of file
      } else {
        spos = docText.indexOf(searchText);
      }
      // With no match anywhere, the caret and the selection are left as they were.
      if (spos != -1) {
        editorPane.setCaretPosition(spos);
        editorPane.select(spos, spos + searchText.length());
        editorPane.grabFocus();
      }
    } catch (BadLocationException e1) {
      status.setText(e1.getMessage());
    }
  } // end searchTextAndPositionCaret

  /**
   * Setup SearchListener and call searchTextAndPositionCaret
   */
  private class SearchListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      searchTextAndPositionCaret(textArea, searchTextField);
    }
  }

  /**
   * setup HelpHelpListener
   */
  private class HelpHelpListener implements ActionListener {
    public void actionPerformed(ActionEvent e)
    {
      Frame frame = getTopFrame();
      // The dialog is built once, as non-modal, and reused. Each later click only resizes it to
      // 640 by 360 and shows it again.
      if (helphelpDialog == null) {
        helphelpDialog = new JDialog(frame, sHelpTitle, false);
        helphelpDialog.getContentPane().add(new HtmlHelpPanel(), "Center");
        helphelpDialog.pack();
      } // end if (helphelpDialog == null)

      helphelpDialog.setSize(helpSizeX, helpSizeY);
      helphelpDialog.setVisible(true);
    } // end actionPerformed
  } // end class HelpHelpListener

  /**
   * generate Html Help from resource file.
   * or if not found, uses a default/fall-back from this class.
   */
  public class HtmlHelpPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    JEditorPane html;
    public HtmlHelpPanel() {
      // The help resource is chosen by the default language. The inline sHtmlHelpText is used only
      // when that resource cannot be found.
      String helpFile = "/SimpleMustangGui.html";
      if (lang.equals(lang_de)) {
        helpFile = "/SimpleMustangGui_de.html";
      }

      setLayout(new BorderLayout());

      try {
        // The leading slash makes the lookup start at the classpath root instead of this class's
        // package.
        URL urlHelpFile = getClass().getResource(helpFile);
        if (urlHelpFile != null) {
            // The URL constructor loads and parses the HTML page right away. Load errors are
            // reported by the catch blocks below.
            html = new JEditorPane(urlHelpFile);
        } else {
            html = new JEditorPane("text/html", sHtmlHelpText);
        }
        html.setEditable(false);
        JScrollPane scroller = new JScrollPane();
        scroller.getViewport().add(html);
        add(scroller, "Center");
      } catch (MalformedURLException ex) {
        JOptionPane.showMessageDialog(null, ex.toString());
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(null, ex.toString());
      }
    } // end HtmlHelpPanel
  } // end public class HtmlHelpPanel

  /**
   * setup HelpAboutListener
   */
  private class HelpAboutListener implements ActionListener {
    public void actionPerformed(ActionEvent e)
    {
      // The dialog has no parent frame, so it is placed by the default rule rather than over the
      // window.
      JOptionPane.showMessageDialog(null,
                                      sAboutDialogText
                                  , sAboutDialogTitle
                                  , JOptionPane.INFORMATION_MESSAGE);
    } // end actionPerformed()
  } // end class HelpAboutListener

  /**
   * setup FileOpenListener
   */
  private class FileOpenListener implements ActionListener {
    public void actionPerformed(ActionEvent e)
    {
      // A new chooser is made on every open. Only the folder carries over, through openDirectory.
      JFileChooser fileChooser = new JFileChooser();

      if (openDirectory == null) {
        openDirectory = new File(System.getProperty("user.dir"));
      }

      fileChooser.setCurrentDirectory(openDirectory);

      if (filePrefix != null) {

        // The filter checks only the name prefix, so folders that do not start with it are hidden
        // too.
        FileFilter openPrefixFilter = new FileFilter() {
            @Override
          public boolean accept(File f)
          {
            return f.getName().startsWith(filePrefix);
          }
            @Override
          public String getDescription()
          {
            return filePrefix + "*";
          }
        };

        fileChooser.setFileFilter(openPrefixFilter);
      } // end if (filePrefix != null)

      // The clicked menu item or toolbar button is used as the dialog's parent. Cancelling leaves
      // all current state untouched.
      if (fileChooser.showOpenDialog((Component)e.getSource()) ==
                                                  JFileChooser.APPROVE_OPTION)
      {
        File file = fileChooser.getSelectedFile();
        // All per-file state is cleared and all three groups are disabled before loading. That
        // way, a failed load cannot leave earlier XML or controls active.
        pdfPreviewImageIconList.clear();
        pdfPreviewButton.setToolTipText("");

        searchEnabler.setEnabled(false);
        quickInfoEnabler.setEnabled(false);
        validateEnabler.setEnabled(false);

        IOUtils.closeQuietly(pdfDocument);
        pdfDocument = null;
        zi = null;
        xmlContent = null;

        try {
          // The whole PDF is read through a buffered file reader. The renderer then draws each
          // page at PDFBox's default scale.
          pdfDocument = Loader.loadPDF(new RandomAccessReadBufferedFile(file.getPath()));
          PDFRenderer pdfRenderer = new PDFRenderer(pdfDocument);
            // Every page is rendered up front, so memory use and opening time grow with the number
            // of pages.
            for (int page = 0; page < pdfDocument.getNumberOfPages(); page++) {
              pdfPreviewImageIconList.add(new ImageIcon(pdfRenderer.renderImage(page)));
            }
            // For a PDF with zero pages the button shows the "PDF" text again and the index goes
            // back to -1.
            if (pdfPreviewImageIconList.size() > 0) {
              currentPreviewImageIconIndex = 0;
              pdfPreviewButton.setText(""); // remove "PDF" from button
              pdfPreviewButton.setIcon(pdfPreviewImageIconList.get(currentPreviewImageIconIndex));
              // The next-page tooltip appears only when there is a page to switch to.
              if (pdfPreviewImageIconList.size() > 1) {
                pdfPreviewButton.setToolTipText(sTipPdfNextPage);
              }
            } else {
              pdfPreviewButton.setText(sPDF);
              currentPreviewImageIconIndex = -1;
            }

          // Only a successful PDF load moves the chooser's starting folder.
          openDirectory = file.getParentFile();

          // The importer opens the file again by path on its own. getRawXML yields null when no
          // XML is embedded, and that null is what keeps quick info and validation disabled.
          zi = new ZUGFeRDImporter(file.getPath());
          if (zi != null) {
            xmlContent = zi.getRawXML();
          }

          // Quick info and validation stay disabled without XML, matching the guard in the
          // validation listener; the importer has no values to show for a plain PDF.
          if (xmlContent == null) {
            textArea.setText("");
            searchEnabler.setEnabled(false);
            status.setText(sFile + ": " + file.getName() + ". " + sNoZugferdXml);
          } else {
            // The bytes are decoded with the platform default charset.
            textArea.setText(new String(xmlContent));
            searchEnabler.setEnabled(true);
            quickInfoEnabler.setEnabled(true);
            validateEnabler.setEnabled(true);
          }
          currentFile = file;
          // Puts the caret back at the top, so searches start from the beginning and the status
          // line shows the new file.
          textArea.setCaretPosition(0);
        } catch (IOException ex) {
          textArea.setText("");
          searchEnabler.setEnabled(false);
          pdfPreviewButton.setIcon(null);
          status.setText("File: " + file.getName() + ". PDFRenderer: " + ex.getMessage());
        }
      } // end if (....
    } // end actionPerformed
  } // end class FileOpenListener


  /**
   * configure ZUGFeRDValidationListener
   */
  private class ZUGFeRDValidationListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // Both checks are needed because the XML bytes are what gets shown again above the report.
      if (currentFile != null && xmlContent != null) {

        ZUGFeRDValidator zfv = new ZUGFeRDValidator();
        // The validator reads the file by path and returns its report as text. The pane then shows
        // the XML followed by that report.
        String validationResult = zfv.validate(currentFile.getPath());
        textArea.setText(String.format("%s\n%s", new String(xmlContent), validationResult));

        // lastIndexOf picks the last summary element in the report. Only the exact self-closing
        // valid or invalid forms pop up a dialog; any other summary form shows none.
        int statusPos = validationResult.lastIndexOf("<summary status=");
        if (statusPos > 0) {
          if (validationResult.substring(statusPos).startsWith("<summary status=\"invalid\"/>")) {
            JOptionPane.showMessageDialog(null, "ZUGFeRDValidator XML summary: Status is invalid!");
          }
          if (validationResult.substring(statusPos).startsWith("<summary status=\"valid\"/>")) {
            JOptionPane.showMessageDialog(null, "ZUGFeRDValidator XML summary: Status is valid!");
          }
        }
      } // end if (currentFile != null)
    } // end actionPerformed
  } // end class ZUGFeRDValidationListener

  /**
   * configure QuickInfoListener
   */
  private class QuickInfoListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // Values come straight from the importer and are shown as returned, including null for
      // fields missing from the XML; the menu item is only enabled once XML was found.
      if ( zi != null ) {
        String quickInfo = "";
        // The German labels are chosen by the same language test used for the menus, and the
        // values are identical in both branches.
        if (lang.equals(lang_de)) {
          quickInfo = "Fälliger Betrag: " + zi.getAmount() +
                                  "\nBIC: " + zi.getBIC() +
                                 "\nIBAN: " + zi.getIBAN() +
                            "\nKontoinhaber:" + zi.getHolder() +
                            "\nRechnungsnr:" + zi.getForeignReference();
        } else {
          quickInfo = "Amount: " + zi.getAmount() +
                              "\nBIC: " + zi.getBIC() +
                             "\nIBAN: " + zi.getIBAN() +
                              "\nHolder:" + zi.getHolder() +
                     "\nForeignReference:" + zi.getForeignReference();
        }
        // The message has no parent component; its lines are separated by the embedded newlines.
        JOptionPane.showMessageDialog(null, quickInfo);
      } // end if ( zi != null )
    } // end actionPerformed()
  } // end class QuickInfoListener

}; // end public class SimpleMustangGui
