/*
 * Tests a Swing viewer for OFF mesh files end to end. Each test launches it through its main
 * method, finds the frame by its title, and paints the panel into an offscreen image to measure
 * what was drawn. Mouse, wheel and key input are synthetic events dispatched to the panel on the
 * event dispatch thread. Menu items are found by their text. Every test calls start first, which
 * disposes any earlier frame so the shared frame and panel fields always point at the current
 * viewer. Load errors end the program, so they are checked in a separate JVM.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the viewer as main builds it (run under a display, e.g. xvfb-run) and reads what the panel draws. */
public class Rotator3DOFFMouseTest {

    // 8 vertices ±1, 6 outward-facing quads; face i gets hue (i % 6) + 1, so the front face (z = +1) is green.
    static final String CUBE = "OFF\n8 6 0\n-1 -1 -1\n1 -1 -1\n1 1 -1\n-1 1 -1\n-1 -1 1\n1 -1 1\n1 1 1\n-1 1 1\n"
        + "4 0 3 2 1\n4 4 5 6 7\n4 0 1 5 4\n4 2 3 7 6\n4 1 2 6 5\n4 0 4 7 3\n";
    // Near quad (red, z = 0.5) first, far quad (green, z = -0.5) second; both cover the centre.
    static final String TWO_QUADS = "OFF\n8 2 0\n-1 -1 .5\n.6 -1 .5\n.6 1 .5\n-1 1 .5\n"
        + "-.6 -1 -.5\n1 -1 -.5\n1 1 -.5\n-.6 1 -.5\n4 0 1 2 3\n4 4 5 6 7\n";
    /**
     * A vertex at (±1, ±1, ±1) lies sqrt(1 + 1 + 1) from the centre, so the bounding radius is
     * about 1.732.
     */
    static final double R3 = Math.sqrt(3); // the cube's radius

    /**
     * Each test gets a fresh directory for its OFF files, the child process's error log and the
     * default preferences root.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both fields are set by start and replaced on every call; helpers read them from any thread.
     */
    private JFrame frame;
    private Rotator3DOFFMouse panel;

    @After
    public void close() throws Exception {
        // The null check covers a test that failed before start found a frame.
        if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
    }

    // Startup

    @Test
    public void startOpensTheMenusAndFitsTheModelInTheCentre() throws Exception {
        start(write("cube.off", CUBE));
        assertTrue(frame.getTitle().endsWith(" OFF Viewer"));
        String menus = "";
        // JMenu extends JMenuItem, so the cast holds for top-level menus. Each name is followed by
        // a space, which is why the expected string ends in one.
        for (MenuElement m : frame.getJMenuBar().getSubElements()) menus += ((JMenuItem) m).getText() + " ";
        assertEquals("File View Help ", menus);

        BufferedImage img = snap();
        int[] b = assertCentred(img, 2);
        int w = img.getWidth(), h = img.getHeight();
        // Only the front face shows: half size = scale * Zeye / (Zeye - (1 + modelZ)), scale = 0.4 min(w, h) / R.
        assertEquals(2 * Math.min(w, h) * 0.4 / R3 * 10 / (9 + 2 * R3), b[2] - b[0], 3);
    }

    @Test
    public void startWithoutAFileShowsAnEmptyPanel() throws Exception {
        start(null);
        // A null box means every pixel is white, so nothing but the background was painted.
        assertNull(box(snap()));
    }

    // OFF loading rules and errors

    @Test
    public void loaderSkipsCommentsAndBadRowsAndCentresTheMesh() throws Exception {
        // The valid vertex rows (10,10), (12,10), (12,12) and (10,12) form a 2-unit square around
        // (11,11). The test expects it moved to the panel centre. Short and non-numeric rows are
        // skipped, extra tokens after a vertex are ignored, and both a lowercase header and
        // comment lines before it are accepted.
        start(write("rules.off", "# comment before the header\n\noff\n# counts\n4 3 0\n"
            + "1 2\n10 10 0\na b c\n12 10 0 extra\n12 12 0\n10 12 0\n"
            + "2 0 1\n4 0 1 2 x\n4 0 1 2 3 9 9\n3 0 1 2\n"));
        BufferedImage img = snap();
        int[] b = assertCentred(img, 2);
        // Equal width and height show the square kept its aspect ratio after fitting.
        assertEquals(b[2] - b[0], b[3] - b[1], 2);
        // One red quad (face 0); the triangle after the face count would be the green face 1.
        assertEquals(0xf50000, centre(img));
        // Red shades and greys all have equal green and blue bytes, so any green face in the image
        // would fail here.
        for (int c : pixels(img)) assertEquals((c >> 8) & 0xff, c & 0xff);
    }

    @Test
    public void loadErrorsEndTheProgramWithExitCodeOne() throws Exception {
        // Each case runs in its own process. A missing file must report an error message that
        // contains the file name.
        assertLoadFails(write("noheader.off", "# no header\n3 1 0\n0 0 0\n"), "OFF header not found");
        assertLoadFails(write("counts.off", "OFF\n3\n"), "Counts line incomplete");
        assertLoadFails(new File(tmp.getRoot(), "missing.off"), "missing.off");
    }

    // File > Open…

    @Test
    public void openLoadsTheChosenFileWithDefaultsAndRemembersItsFolder() throws Exception {
        // Two folders let the test tell which directory the chooser starts in.
        File a = write("a/cube.off", CUBE), b = write("b/cube.off", CUBE);
        start(a);
        BufferedImage fresh = snap();
        // Changing the colour scheme, orientation and wheel direction lets the reload prove that
        // all three return to their defaults.
        click("Rainbow");
        drag(30, 20);
        key(0, KeyEvent.VK_H);

        // The chooser first opens in the folder of the file given on the command line.
        assertEquals(a.getParentFile(), choose(b));
        assertArrayEquals(pixels(fresh), pixels(snap()));
        int w0 = width();
        wheel(0, -1);
        // Growth on an upward notch shows the inverted wheel was also reset by the reload.
        assertTrue(width() > w0);
        // A file that fails to load is reported and the shown model stays.
        BufferedImage shown = snap();
        choose(write("b/bad.off", "OFF\n3\n"));
        JOptionPane error = child(waitDialog("Load Error"), JOptionPane.class);
        assertTrue(error.getMessage().toString().contains("Counts line incomplete"));
        // Setting the pane's value closes the modal error dialog from the test thread's side.
        SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
        assertArrayEquals(pixels(shown), pixels(snap()));
        // Both the good and the failing file were in b, so the chooser now starts there. Passing
        // null cancels without loading anything.
        assertEquals(b.getParentFile(), choose(null));
    }

    // Mouse

    @Test
    public void leftDragTurnsTheModelAboutTheCurrentCentre() throws Exception {
        start(write("cube.off", CUBE));
        int[] b0 = box(snap());
        // A horizontal drag turns the cube about the vertical axis, bringing side faces into view
        // and widening the box by more than 20 percent.
        drag(40, 0);
        int[] b1 = box(snap());
        assertTrue(b1[2] - b1[0] > 1.2 * (b0[2] - b0[0]));
        drag(-40, 0);
        // Dragging back by the same amount must restore the exact pixel box, so the rotation is
        // fully reversible.
        assertArrayEquals(b0, box(snap()));
        drag(0, 40);
        int[] b2 = box(snap());
        assertTrue(b2[3] - b2[1] > 1.2 * (b0[3] - b0[1]));

        // After a resize the model must stay centred, both before and after another turn. The
        // 15-pixel tolerance allows for the new fit.
        SwingUtilities.invokeAndWait(() -> { frame.setSize(600, 500); frame.validate(); });
        assertCentred(snap(), 15);
        drag(30, 20);
        assertCentred(snap(), 15);
    }

    @Test
    public void wheelZoomsByStepsWithinTheLimits() throws Exception {
        start(write("cube.off", CUBE));
        double w0 = width();
        // Negative notches zoom in: one plain notch is ×1.03, and one Shift notch is ×1.01 the
        // other way.
        wheel(0, -1);
        assertEquals(1.03, width() / w0, 0.006);
        wheel(InputEvent.SHIFT_DOWN_MASK, 1);
        assertEquals(1.03 / 1.01, width() / w0, 0.006);
        // 1.03^200 far exceeds the limit, so zoom clamps at 6 times the initial fit. Fifty notches
        // back then give 6 / 4.38 = 1.37.
        wheel(0, -200);
        wheel(0, 50);
        assertEquals(6 / Math.pow(1.03, 50), width() / w0, 0.01);
        // Zooming out clamps at 0.15 of the fit, and one notch in then gives 0.1545.
        wheel(0, 200);
        wheel(0, -1);
        assertEquals(0.15 * 1.03, width() / w0, 0.01);
    }

    @Test
    public void ctrlWheelDolliesByStepsWithinTheLimits() throws Exception {
        start(write("cube.off", CUBE));
        double w0 = width();
        // The front face's width goes as 1 / (Zeye - 1 - modelZ); modelZ starts at -2R.
        wheel(InputEvent.CTRL_DOWN_MASK, -5);
        // Five Ctrl notches move modelZ from -2R to -1.4R, so each notch moves 0.12R. Worked:
        // 12.464 / 11.425 gives a ratio of 1.091.
        assertEquals((9 + 2 * R3) / (9 + 1.4 * R3), width() / w0, 0.01);
        // Shift makes each dolly notch 0.04R, so five notches back go from -1.4R to -1.6R.
        wheel(InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, 5);
        assertEquals((9 + 2 * R3) / (9 + 1.6 * R3), width() / w0, 0.01);
        // Dolly clamps between -0.25R (nearest) and -10R (farthest).
        wheel(InputEvent.CTRL_DOWN_MASK, -1000);
        assertEquals((9 + 2 * R3) / (9 + 0.25 * R3), width() / w0, 0.01);
        wheel(InputEvent.CTRL_DOWN_MASK, 1000);
        assertEquals((9 + 2 * R3) / (9 + 10 * R3), width() / w0, 0.01);
    }

    @Test
    public void resetViewRestoresFitButKeepsTheOrientation() throws Exception {
        start(write("cube.off", CUBE));
        drag(30, 20);
        int[] turned = box(snap());
        // The three resets are the menu item, the R key, and a right-button double click. They run
        // inside invokeAndWait, so key takes its direct on-thread branch.
        Runnable[] resets = {
            () -> find("Reset View").doClick(),
            () -> key(0, KeyEvent.VK_R),
            () -> mouse(MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON3, 2, 0, 0),
        };
        for (Runnable reset : resets) {
            wheel(0, -3);
            wheel(InputEvent.CTRL_DOWN_MASK, -3);
            // Zoom and dolly must first move the box, otherwise the reset check would prove
            // nothing.
            assertFalse(java.util.Arrays.equals(turned, box(snap())));
            SwingUtilities.invokeAndWait(reset);
            // A box identical to the turned one shows that fit was restored and rotation kept.
            assertArrayEquals(turned, box(snap()));
        }
    }

    // View menu and keys

    @Test
    public void depthSortingTogglesAndCarriesOverToTheNextModel() throws Exception {
        File quads = write("quads.off", TWO_QUADS);
        start(quads);
        assertEquals(0xf50000, centre(snap())); // sorted: near quad on top
        key(0, KeyEvent.VK_D);
        assertEquals(0x00f500, centre(snap())); // file order: far quad drawn last
        // Reopening a file keeps the sort mode, unlike scheme, rotation and wheel direction, which
        // reset.
        choose(quads);
        assertEquals(0x00f500, centre(snap()));
        click("Toggle Depth Sorting");
        assertEquals(0xf50000, centre(snap()));
    }

    @Test
    public void invertWheelReversesTheWheelByKeyAndMenu() throws Exception {
        start(write("cube.off", CUBE));
        int w0 = width();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is captured to read the toggle's printed message and restored in
        // finally, so later tests still print normally.
        System.setOut(new PrintStream(out, true));
        try {
            key(0, KeyEvent.VK_H);
        } finally {
            System.setOut(old);
        }
        assertEquals("Invert wheel: ON", out.toString().trim());
        wheel(0, -1);
        int w1 = width();
        // Inverted, an upward notch zooms out.
        assertTrue(w1 < w0);
        click("Invert Wheel");
        wheel(0, -1);
        assertTrue(width() > w1);
    }

    @Test
    public void colourSchemesColourTheFaceAsComputed() throws Exception {
        // A quad facing the eye, average radius √2, and two faceless vertices that make the radius 2.
        start(write("quad.off", "OFF\n6 1 0\n-1 -1 0\n1 -1 0\n1 1 0\n-1 1 0\n0 0 2\n0 0 -2\n4 0 1 2 3\n"));
        assertEquals(0xf50000, centre(snap()));   // light·normal 0.71 -> shade 8 of red
        String[] schemes = {"Rainbow", "Viridis-like", "Heat", "Depth-based", "Lighting (Lambert)"};
        int[] expected = {0x3e00ff, 0x54bf69, 0xffd500, 0xcc00ff, 0xf50000}; // radius 0.71, depth 0.8
        for (int i = 0; i < schemes.length; i++) {
            click(schemes[i]);
            // The scheme name is the assertion message, so a failure says which scheme was wrong.
            assertEquals(schemes[i], expected[i], centre(snap()));
        }
    }

    @Test
    public void backFacesAreCulledUnlessNoFaceFacesTheEye() throws Exception {
        start(write("cube.off", CUBE));
        key(0, KeyEvent.VK_D); // file order would draw the side faces over the front one
        for (int c : pixels(snap())) assertEquals((c >> 16) & 0xff, c & 0xff); // green and greys only

        // These vertices wind the opposite way from the cube's front face, so the only face points
        // away from the eye. Culling it would leave a blank panel, which the test rejects with
        // sorting both on and off.
        start(write("away.off", "OFF\n4 1 0\n-1 -1 0\n-1 1 0\n1 1 0\n1 -1 0\n4 0 1 2 3\n"));
        assertNotEquals(0xffffff, centre(snap()));
        key(0, KeyEvent.VK_D);
        assertNotEquals(0xffffff, centre(snap()));
    }

    // Help and Exit

    @Test
    public void helpShowsTheControls() throws Exception {
        start(null);
        // invokeLater is needed because the modal dialog would block invokeAndWait. The test
        // thread instead polls for the dialog.
        SwingUtilities.invokeLater(() -> find("Controls…").doClick());
        JOptionPane pane = child(waitDialog("Controls"), JOptionPane.class);
        assertTrue(pane.getMessage().toString().contains("Ctrl + wheel: dolly (move along Z)"));
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
    }

    @Test
    public void exitClosesTheWindow() throws Exception {
        start(write("cube.off", CUBE));
        key(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Q);
        // A frame that is no longer displayable has been disposed.
        assertFalse(frame.isDisplayable());
    }

    // Helpers

    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // Makes the parent folders for names such as "a/cube.off".
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    private void start(File off) throws Exception {
        close();
        // Clearing the field makes the loop below wait for the new frame instead of reusing the
        // old one.
        frame = null;
        Rotator3DOFFMouse.main(off == null ? new String[0] : new String[] {off.getPath()});
        // Polls up to 200 × 50 ms (10 s) for a showing frame with the viewer's title. The
        // isShowing check skips frames already disposed.
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                for (Frame f : Frame.getFrames())
                    if (f.isShowing() && f.getTitle().endsWith("OFF Viewer")) frame = (JFrame) f;
            });
        }
        assertNotNull(frame);
        // The viewer panel is assumed to be the content pane's first component.
        panel = (Rotator3DOFFMouse) frame.getContentPane().getComponent(0);
    }

    private BufferedImage snap() throws Exception {
        // Painting into an image on the dispatch thread makes results independent of whether the
        // window is on screen or covered.
        BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            Graphics2D g = img.createGraphics();
            panel.paint(g);
            g.dispose();
        });
        return img;
    }

    private static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    private static int centre(BufferedImage img) {
        // getRGB always sets the alpha byte, so it is masked off to compare plain RGB values.
        return img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xffffff;
    }

    /** Extent of the non-white pixels, {minX, minY, maxX, maxY}, or null when there are none. */
    private static int[] box(BufferedImage img) {
        int[] b = null;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                // Pure white counts as background. Everything else, including grey outlines,
                // extends the box.
                if ((img.getRGB(x, y) & 0xffffff) == 0xffffff) continue;
                if (b == null) b = new int[] {x, y, x, y};
                b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y);
                b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
            }
        return b;
    }

    private int width() throws Exception {
        int[] b = box(snap());
        // Throws if nothing was drawn, because box then returns null.
        return b[2] - b[0];
    }

    private static int[] assertCentred(BufferedImage img, double tolerance) {
        int[] b = box(img);
        assertEquals(img.getWidth() / 2.0, (b[0] + b[2]) / 2.0, tolerance);
        assertEquals(img.getHeight() / 2.0, (b[1] + b[3]) / 2.0, tolerance);
        return b;
    }

    private void mouse(int id, int mods, int button, int clicks, int x, int y) {
        // Events land 300 pixels into the panel. Drags depend only on the offset from the press
        // point.
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), mods, 300 + x, 300 + y, clicks, false, button));
    }

    private void drag(int dx, int dy) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, 1, 0, 0);
            // AWT reports MOUSE_DRAGGED with NOBUTTON and carries the held button in the modifier
            // mask, so this event copies that shape.
            mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON, 0, dx, dy);
            mouse(MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1, 1, dx, dy);
        });
    }

    private void wheel(int mods, int notches) throws Exception {
        // Each notch is one wheel rotation unit with a scroll amount of 3, and a negative rotation
        // means the wheel turned up.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL,
            System.currentTimeMillis(), mods, 300, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, notches)));
    }

    /** A key press as the focused panel gets it: its key listener first, then the menu accelerators. */
    private void key(int mods, int code) {
        Runnable press = () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(panel,
            new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED));
        // Calling invokeAndWait from the dispatch thread itself throws an Error, so the press runs
        // directly when already on it. Checked exceptions become AssertionError because Runnable
        // cannot throw them.
        if (SwingUtilities.isEventDispatchThread()) press.run();
        else try { SwingUtilities.invokeAndWait(press); } catch (Exception e) { throw new AssertionError(e); }
    }

    private JMenuItem find(String text) {
        return find(frame.getJMenuBar(), text);
    }

    /**
     * Depth-first search through menus and their popups. It returns the first item whose text
     * matches, or null, which makes click fail with an exception.
     */
    private static JMenuItem find(MenuElement e, String text) {
        if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) return (JMenuItem) e;
        for (MenuElement c : e.getSubElements()) {
            JMenuItem found = find(c, text);
            if (found != null) return found;
        }
        return null;
    }

    private void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(text).doClick());
    }

    /** Runs File > Open…, approves the file (or cancels when null) and returns the folder the chooser started in. */
    private File choose(File file) throws Exception {
        SwingUtilities.invokeLater(() -> find("Open…").doClick());
        JDialog dialog = waitDialog("Open OFF file");
        JFileChooser chooser = child(dialog, JFileChooser.class);
        // The chooser's active filter must accept the off and txt extensions.
        assertArrayEquals(new String[] {"off", "txt"}, ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions());
        File[] start = new File[1];
        SwingUtilities.invokeAndWait(() -> {
            // The starting directory is read before approval changes it.
            start[0] = chooser.getCurrentDirectory();
            if (file == null) chooser.cancelSelection();
            else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        while (dialog.isShowing()) Thread.sleep(20);
        // The empty task lets the dispatch thread finish the work that follows the dialog closing
        // before the caller inspects the panel.
        SwingUtilities.invokeAndWait(() -> {});
        return start[0];
    }

    private static JDialog waitDialog(String title) throws InterruptedException {
        // Polls up to 10 s for a showing JDialog with exactly this title.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Depth-first search in component order, returning the first instance of the type or null.
     */
    private static <T> T child(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            if (k instanceof Container) {
                T found = child((Container) k, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the program on the file in a child process, which must print the load error and exit with 1. */
    private void assertLoadFails(File off, String message) throws Exception {
        File err = tmp.newFile();
        // The classpath is the directory or jar that holds the compiled viewer class.
        String classes = new File(Rotator3DOFFMouse.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot", tmp.getRoot().getPath()),
            "-cp", classes, "Rotator3DOFFMouse", off.getPath()).redirectError(err).start();
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        String text = Files.readString(err.toPath());
        // The captured standard error is the failure message, so a mismatch shows what the child
        // printed.
        assertTrue(text, text.contains("Error loading OFF file: ") && text.contains(message));
    }
}
