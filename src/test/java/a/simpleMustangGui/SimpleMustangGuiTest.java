/*
 * Tests the Swing window that SimpleMustangGui.main builds by finding its components in the
 * component tree and clicking them from the test thread. A class-level setup writes three fixture
 * files into a temporary folder once. Before each test, main runs and the showing JFrame, its
 * status label, text pane and preview button are located; after each test the frame is disposed.
 * Clicks that open a dialog go through answer, where a polling helper thread fills in or closes
 * the dialog and returns the chooser's starting folder or the message, so a test can check both
 * the dialog and the window afterwards.
 */
package a.simpleMustangGui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mustangproject.BankDetails;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.Product;
import org.mustangproject.TradeParty;
import org.mustangproject.ZUGFeRD.Profiles;
import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromA3;

/**
 * Drives the window as SimpleMustangGui.main builds it, one test a job.
 */
public class SimpleMustangGuiTest
{
  /**
   * A class rule must be static; the folder exists before makeFiles runs and is deleted after the
   * last test.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Two pages and no embedded XML, used for page stepping and for the no-XML case.
   */
  private static File plainPdf;
  /**
   * Built by the exporter from plainPdf, so it also has two pages but carries invoice XML.
   */
  private static File invoicePdf;
  /**
   * Text bytes under a .pdf name, so the chooser accepts it but rendering it fails.
   */
  private static File notPdf;

  /**
   * These are set again in start for each test, because each test gets a new window from main.
   */
  private JFrame frame;
  private JLabel status;
  private JEditorPane textArea;
  private JButton preview;

  /**
   * Makes a two-page PDF, a ZUGFeRD invoice from it and a text file named .pdf.
   */
  @BeforeClass
  public static void makeFiles() throws Exception
  {
    // newFile creates an empty file that document.save then overwrites.
    plainPdf = folder.newFile("plain.pdf");
    try (PDDocument document = new PDDocument()) {
      // Two pages, so the preview wraps back to page one after two clicks.
      for (int page = 1; page <= 2; page++) {
        PDPage pdPage = new PDPage();
        document.addPage(pdPage);
        try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
          content.beginText();
          content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
          content.newLineAtOffset(72, 700);
          content.showText("Page " + page);
          content.endText();
        }
      }
      document.save(plainPdf);
    }

    // The item is price 10.00 times quantity 2 at 19 percent VAT: net 20.00 plus tax 3.80 gives
    // the 23.80 that quickInfoShowsPaymentData expects as Amount.
    Invoice invoice = new Invoice().setNumber("RE-4711")
        .setIssueDate(new Date()).setDueDate(new Date()).setDeliveryDate(new Date())
        .setSender(new TradeParty("Seller GmbH", "Street 1", "12345", "Town", "DE")
            .addVATID("DE136695976")
            .addBankDetails(new BankDetails("DE88200800000970375700", "COBADEFFXXX")))
        .setRecipient(new TradeParty("Buyer AG", "Road 2", "54321", "City", "DE"))
        .addItem(new Item(new Product("Widget", "", "C62", new BigDecimal(19)),
                          new BigDecimal("10.00"), new BigDecimal(2)));
    // The PDF made above has no PDF/A metadata, so PDF/A errors are ignored in order to load it.
    ZUGFeRDExporterFromA3 exporter = new ZUGFeRDExporterFromA3().setZUGFeRDVersion(2)
        .setProfile(Profiles.getByName("EN16931")).ignorePDFAErrors().load(plainPdf.getPath());
    exporter.setTransaction(invoice);
    // A plain File rather than newFile, since export writes the file itself.
    invoicePdf = new File(folder.getRoot(), "invoice.pdf");
    exporter.export(invoicePdf.getPath());

    notPdf = folder.newFile("note.pdf");
    Files.write(notPdf.toPath(), "just text".getBytes("UTF-8"));
  } // end makeFiles()

  @Before
  public void start()
  {
    // Frame.getFrames also returns frames disposed by earlier tests; the isShowing check skips
    // them, and the last showing JFrame wins.
    SimpleMustangGui.main(new String[0]);
    for (Frame f : Frame.getFrames()) {
      if (f.isShowing() && f instanceof JFrame) {
        frame = (JFrame) f;
      }
    }
    // With no text given, find returns the first JLabel in depth-first order, which is taken to be
    // the status line.
    status = find(frame, JLabel.class, null);
    textArea = find(frame, JEditorPane.class, null);
    preview = button("PDF");
  } // end start()

  @After
  public void close()
  {
    // Disposing stops the next test's start from finding this frame as showing.
    frame.dispose();
  }

  /**
   * The first component of exactly this class below the container, with the given text where one
   * is given; the items of menus are searched too.
   */
  private static <T extends Component> T find(Container container, Class<T> type, String text)
  {
    // Menu items sit in the popup, not among a JMenu's components, so getMenuComponents is needed
    // to reach them.
    Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents()
                                                      : container.getComponents();
    for (Component c : children) {
      // The exact class match keeps a JMenu, which extends JMenuItem, from being returned for
      // JMenuItem; the cast to AbstractButton happens only when text is given, so callers pass
      // text only for button types.
      if (c.getClass() == type && (text == null || text.equals(((AbstractButton) c).getText()))) {
        return type.cast(c);
      }
      if (c instanceof Container) {
        T found = find((Container) c, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  } // end find()

  private JMenuItem item(String text) { return find(frame, JMenuItem.class, text); }

  private JButton button(String text) { return find(frame, JButton.class, text); }

  /**
   * Clicks on this thread while a helper thread answers the dialog the click shows: a file
   * chooser is given the file and approved, a message is closed.
   * @return the folder the chooser showed, or the message
   */
  private static Object answer(AbstractButton clicked, File file) throws Exception
  {
    // Carries the result from the helper thread; join makes the value visible to this thread.
    AtomicReference<Object> shown = new AtomicReference<Object>();
    Thread helper = new Thread(() -> {
      // If no dialog appears, the helper gives up after 120 seconds and answer returns null, so
      // answer suits only clicks that show a dialog.
      long end = System.currentTimeMillis() + 120000;
      while (System.currentTimeMillis() < end) {
        for (Window window : Window.getWindows()) {
          // Only showing windows are searched, so dialogs closed by earlier calls are not matched
          // again.
          JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, null) : null;
          JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, null) : null;
          try {
            if (chooser != null) {
              // The folder is recorded before a file is selected, which would change it.
              shown.set(chooser.getCurrentDirectory());
              // Dialog changes run on the event thread; approving closes the chooser and lets
              // doClick return.
              SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
              });
              return;
            } else if (pane != null) {
              shown.set(pane.getMessage());
              // Setting a value on the pane closes its dialog.
              SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
              return;
            }
          } catch (Exception e) {
            // This ends only the helper thread, so answer still returns whatever was recorded
            // before the failure.
            throw new IllegalStateException(e);
          }
        }
        // Polls every 50 ms; an interrupt ends the helper.
        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
      }
    });
    helper.start();
    // A modal dialog opened by the click blocks doClick here until the helper answers it.
    clicked.doClick();
    helper.join();
    return shown.get();
  } // end answer()

  /**
   * The search button, search field, QuickInfo and Validate depend on a loaded XML, so all four
   * are checked together.
   */
  private void assertFileActionsEnabled(boolean enabled)
  {
    // The label, trailing space included, must match exactly.
    assertEquals(enabled, button("Search >>> ").isEnabled());
    assertEquals(enabled, find(frame, JTextField.class, null).isEnabled());
    assertEquals(enabled, item("QuickInfo").isEnabled());
    assertEquals(enabled, item("Validate").isEnabled());
  }

  @Test
  public void startShowsMenusToolbarPreviewAndDisabledFileActions()
  {
    assertEquals("Simple Mustang GUI", frame.getTitle());
    assertNotNull(find(frame, JMenu.class, "File"));
    assertNotNull(find(frame, JMenu.class, "Help"));
    for (String label : new String[] {"Open", "Exit", "Help", "About"}) {
      assertTrue(label, item(label).isEnabled());
    }
    assertTrue(button("Open").isEnabled());
    assertNotNull(preview);
    assertNotNull(textArea);
    assertNotNull(status);
    assertFileActionsEnabled(false);
  }

  @Test
  public void openInvoiceShowsFirstPageAndXml() throws Exception
  {
    // The first chooser starts in the working directory.
    assertEquals(new File(System.getProperty("user.dir")), answer(item("Open"), invoicePdf));
    assertNotNull(preview.getIcon());
    assertEquals("[click for next page ...]", preview.getToolTipText());
    assertTrue(textArea.getText().contains("CrossIndustryInvoice"));
    assertFileActionsEnabled(true);
  }

  @Test
  public void openPdfWithoutXmlStartsInLastFolderAndKeepsFileActionsDisabled() throws Exception
  {
    answer(item("Open"), invoicePdf);
    // After a file is opened from the temporary folder, the toolbar chooser starts there too, so
    // the menu and the toolbar share the last folder.
    assertEquals(folder.getRoot(), answer(button("Open"), plainPdf));
    assertNotNull(preview.getIcon());
    assertEquals("", textArea.getText());
    assertEquals("File: plain.pdf. No ZUGFeRD XML found in PDF file.", status.getText());
    assertFileActionsEnabled(false);
  }

  @Test
  public void openNonPdfReportsRendererAndClearsPreview() throws Exception
  {
    answer(item("Open"), invoicePdf);
    answer(item("Open"), notPdf);
    // The text after the prefix comes from the renderer's error and varies, so only the prefix is
    // checked.
    assertTrue(status.getText(), status.getText().startsWith("File: note.pdf. PDFRenderer: "));
    assertNull(preview.getIcon());
    assertFileActionsEnabled(false);
  }

  @Test
  public void previewClicksStepThroughPagesAndWrap() throws Exception
  {
    answer(item("Open"), plainPdf);
    Icon first = preview.getIcon();
    preview.doClick();
    // The second click shows page two, and the third click wraps to page one; assertSame requires
    // that page one's icon object is reused.
    assertNotSame(first, preview.getIcon());
    preview.doClick();
    assertSame(first, preview.getIcon());
  }

  @Test
  public void searchSelectsNextMatchAndWraps() throws Exception
  {
    answer(item("Open"), invoicePdf);
    // The text is read from the document model so that indexOf offsets match the selection
    // offsets.
    String text = textArea.getDocument().getText(0, textArea.getDocument().getLength());
    JTextField field = find(frame, JTextField.class, null);
    JButton search = button("Search >>> ");
    field.setText("rsm:");
    int first = text.indexOf("rsm:");
    search.doClick();
    assertEquals(first, textArea.getSelectionStart());
    // A match of "rsm:" selects 4 characters.
    assertEquals(first + 4, textArea.getSelectionEnd());
    search.doClick();
    assertEquals(text.indexOf("rsm:", first + 1), textArea.getSelectionStart());
    // The caret is placed just past the start of the last match, so no match lies ahead and the
    // search must wrap to the first one.
    textArea.setCaretPosition(text.lastIndexOf("rsm:") + 1);
    search.doClick();
    assertEquals(first, textArea.getSelectionStart());
    // A failed search must leave the previous selection as it was.
    field.setText("not in the XML");
    search.doClick();
    assertEquals(first, textArea.getSelectionStart());
    assertEquals(first + 4, textArea.getSelectionEnd());
  }

  @Test
  public void caretShowsFileAndLineInStatus() throws Exception
  {
    answer(item("Open"), invoicePdf);
    String text = textArea.getDocument().getText(0, textArea.getDocument().getLength());
    textArea.setCaretPosition(text.indexOf('\n', text.indexOf('\n') + 1) + 1);
    // This status line shows the full path, while the open messages show only the file name.
    assertEquals("File: " + invoicePdf.getPath() + " Text/XML Line: 3", status.getText());
  }

  @Test
  public void validateAppendsReportAndShowsSummary() throws Exception
  {
    answer(item("Open"), invoicePdf);
    String xml = textArea.getText();
    assertEquals("ZUGFeRDValidator XML summary: Status is invalid!", answer(item("Validate"), null));
    // The validation report is appended after the XML rather than replacing it.
    assertTrue(textArea.getText().startsWith(xml));
    assertTrue(textArea.getText().contains("<summary status=\"invalid\"/>"));
  }

  @Test
  public void quickInfoShowsPaymentData() throws Exception
  {
    answer(item("Open"), invoicePdf);
    String info = (String) answer(item("QuickInfo"), null);
    // Only the fields up to Holder are fixed; the holder value and the rest are not checked.
    assertTrue(info, info.startsWith("Amount: 23.80\nBIC: COBADEFFXXX\nIBAN: DE88200800000970375700\nHolder:"));
    assertTrue(info, info.contains("\nForeignReference:"));
  }

  private JDialog showingHelp()
  {
    for (Window window : Window.getWindows()) {
      if (window.isShowing() && window instanceof JDialog
          && "Simple Mustang GUI Help".equals(((JDialog) window).getTitle())) {
        return (JDialog) window;
      }
    }
    return null;
  }

  @Test
  public void helpShowsBuiltInTextInOneNonModalDialog()
  {
    item("Help").doClick();
    JDialog help = showingHelp();
    assertFalse(help.isModal());
    assertTrue(find(help, JEditorPane.class, null).getText().contains("<b>search</b>"));
    // The dialog is hidden, not disposed, so the next Help click must show the same dialog object
    // again.
    help.setVisible(false);
    item("Help").doClick();
    assertSame(help, showingHelp());
  }

  @Test
  public void aboutShowsCopyright() throws Exception
  {
    assertEquals("Simple Mustang GUI. (C) Copyright 2024, 2025 Sample Author", answer(item("About"), null));
  }

  @Test
  public void exitAndWindowCloseEndWithStatusZero()
  {
    SecurityManager previous = System.getSecurityManager();
    // checkExit turns System.exit into an exception that carries the status code, and
    // checkPermission allows everything else so that the previous manager can be restored.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) { }
      @Override
      public void checkExit(int code) { throw new SecurityException("exit " + code); }
    });
    try {
      try {
        item("Exit").doClick();
        // Reached only if the Exit item returns normally instead of exiting.
        fail("Exit did not end the program");
      } catch (SecurityException e) {
        assertEquals("exit 0", e.getMessage());
      }
      try {
        // dispatchEvent handles the close on this thread, so the exception from the exit attempt
        // surfaces here.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        fail("closing the window did not end the program");
      } catch (SecurityException e) {
        assertEquals("exit 0", e.getMessage());
      }
    } finally {
      // Restored in finally so later tests run with the previous manager.
      System.setSecurityManager(previous);
    }
  } // end exitAndWindowCloseEndWithStatusZero()
} // end class SimpleMustangGuiTest
