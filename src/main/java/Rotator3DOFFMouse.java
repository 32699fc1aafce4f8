import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Rotator3DOFFMouse extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

    // World object
    private Objects3D obj;
    private String offFile;

    // Mouse orbit
    private int lastX, lastY;
    private boolean dragging = false;

    private int w, h; // panel size

    // Zoom/dolly sensitivity per notch
    private static final double ZOOM_STEP        = 0.03;  // 3% per notch (normal)
    private static final double ZOOM_STEP_FINE   = 0.01;  // 1% per notch (shift)
    private static final double DOLLY_STEP       = 0.12;  // 12% per notch (normal)
    private static final double DOLLY_STEP_FINE  = 0.04;  // 4% per notch (shift)

    // Depth sort (on by default)
    boolean depthSortEnabled = true;

    // Remember last directory via Preferences
    private final Preferences prefs =
        Preferences.userNodeForPackage(Rotator3DOFFMouse.class);
    private static final String PREF_LAST_DIR = "lastOpenDir";

    public Rotator3DOFFMouse(String offFile) {
        this.offFile = offFile;
        setBackground(Color.white);
        setDoubleBuffered(true);
        setPreferredSize(new Dimension(1000, 800));

        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        setFocusable(true);
        addKeyListener(this);

        // Remember initial directory if provided
        if (this.offFile != null) {
            File f = new File(this.offFile);
            File dir = f.getParentFile();
            if (dir != null && dir.isDirectory()) {
                prefs.put(PREF_LAST_DIR, dir.getAbsolutePath());
            }
        }
    }

    // Public API for menu

    public void loadFile(String path) {
        // The file is read here, so a load failure shows the dialog below and the current model
        // and file stay. The new Objects3D returns colour scheme, wheel inversion and orientation
        // to their defaults.
        try {
            // Reset world from file; Objects3D auto-fits to the panel's current size
            obj = new Objects3D(path, Math.min(getWidth(), getHeight()));
            obj.setDepthSortEnabled(depthSortEnabled);
            this.offFile = path;
            rememberChosenFile(new File(path));
            repaint();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Failed to load OFF file:\n" + ex.getMessage(),
                                          "Load Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void setDepthSortEnabled(boolean enabled) {
        this.depthSortEnabled = enabled;
        if (obj != null) {
            obj.setDepthSortEnabled(enabled);
            repaint();
        }
    }

    public void resetView() {
        if (obj != null) {
            // Scale and distance return to their auto-fit values; the current orientation is kept.
            obj.resetView();          // restore to auto-fit scale & camera
            repaint();
        }
    }

    // File chooser helpers

    private File getInitialDirForChooser() {
        // Stored directory first, then the current file's folder, then user.home, then user.dir.
        // Only existing directories are returned, except the final fallback.
        String last = prefs.get(PREF_LAST_DIR, null);
        if (last != null) {
            File d = new File(last);
            if (d.isDirectory()) return d;
        }
        // Fall back: the directory of the current file, else $HOME, else the working dir
        if (offFile != null) {
            File f = new File(offFile);
            File dir = f.getParentFile();
            if (dir != null && dir.isDirectory()) return dir;
        }
        File home = new File(System.getProperty("user.home"));
        if (home.isDirectory()) return home;
        return new File(System.getProperty("user.dir"));
    }

    private void rememberChosenFile(File file) {
        if (file == null) return;
        // A bare file name has no parent, so nothing is stored for it.
        File dir = file.getParentFile();
        if (dir != null && dir.isDirectory()) {
            prefs.put(PREF_LAST_DIR, dir.getAbsolutePath());
        }
    }

    // Rendering

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing on a copy keeps the antialiasing hint from leaking into Swing's shared Graphics;
        // the copy is disposed below.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        w = getWidth();
        h = getHeight();

        // The file given at start is built lazily on first paint, when the panel's real size is
        // known for centring and auto-fit.
        if (obj == null && offFile != null) {
            // Auto-fit: scale is computed from model geometry when loading
            try {
                obj = new Objects3D(offFile, Math.min(w, h));
            } catch (IllegalArgumentException e) {
                System.exit(1); // a file given at start that fails to load ends the program
            }
            // The panel keeps the depth-sort choice, so it carries over into each newly loaded
            // model.
            obj.setDepthSortEnabled(depthSortEnabled);
            // Ensure keyboard shortcuts work right away
            requestFocusInWindow();
        }

        if (obj != null) {
            // Points are projected only here, at the panel's current centre, so every change and
            // a resize show on the next paint.
            obj.CalcScrPts(w / 2.0, h / 2.0);
            obj.render(g2);
        }
        g2.dispose();
    }

    // Mouse input: orbit

    @Override
    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            dragging = true;
            lastX = e.getX();
            lastY = e.getY();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Any button release ends the drag, not just the left one.
        dragging = false;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!dragging || obj == null) return;
        int dx = e.getX() - lastX;
        int dy = e.getY() - lastY;
        obj.applyDragRotation(dx, dy);
        lastX = e.getX();
        lastY = e.getY();
        repaint();
    }

    // Mouse wheel: zoom (normal) and Ctrl+wheel dolly (fast + fine)

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (obj == null) return;
        double notches = e.getPreciseWheelRotation(); // +down, -up
        boolean fine = e.isShiftDown();
        boolean ctrl = e.isControlDown();

        // Optional invert
        if (obj.invertWheel) notches = -notches;

        if (ctrl) {
            // Dolly along Z (faster feel; shift makes it finer)
            double s = fine ? DOLLY_STEP_FINE : DOLLY_STEP;
            obj.dolly(notches, s);
        } else {
            // Scale-only zoom (lens)
            double step = fine ? ZOOM_STEP_FINE : ZOOM_STEP;
            // A notch down (+1) gives 1/1.03 ≈ 0.971, zooming out; a notch up gives 1.03.
            // Fractional trackpad rotations scale smoothly through pow.
            double factor = Math.pow(1.0 + step, -notches);
            obj.zoomScaleOnly(factor);
        }

        repaint();
    }

    // Right double-click to reset (quick UX)

    @Override
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 2 && obj != null) {
            resetView();
        }
    }
    @Override public void mouseEntered(MouseEvent e) {}
    @Override public void mouseExited(MouseEvent e) {}
    @Override public void mouseMoved(MouseEvent e) {}

    // Keys: H invert wheel, R reset

    @Override
    public void keyPressed(KeyEvent e) {
        if (obj == null) return;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_H:
                obj.invertWheel = !obj.invertWheel;
                System.out.println("Invert wheel: " + (obj.invertWheel ? "ON" : "OFF"));
                // Keep the menu accelerator from toggling it back
                e.consume();
                break;
            
            case KeyEvent.VK_R:
                // R is also the Reset View accelerator with no modifier. resetView gives the same
                // result when run twice, so both paths firing does no harm.
                resetView();
                break;
            default:
                break;
        }
    }
    @Override public void keyReleased(KeyEvent e) {}
    @Override public void keyTyped(KeyEvent e) {}

    // Core world / software renderer

    private static class Objects3D {
        // Mesh data
        private int[][] polygons; private int npoly;
        private double[][] points; private int npoint;
        private int[][] faces; private int nface;
        private final int ncolour = 10;
        private final Color[][] colours = new Color[ncolour][7];

        private double[] lightvec = {0,1,1};
        private final double Zeye = 10;

        // Camera / world transforms
        private final Matrix3D orient = new Matrix3D();
        private final Matrix3D yaw = new Matrix3D();
        private final Matrix3D pitch = new Matrix3D();

        // NOTE: Camera distance and zoom scale:
        //   modelZ — relative distance from model center; more negative = farther
        //   scale  — projection zoom (perspective). Larger scale => more zoomed-in look.
        private double scale;
        private double modelZ;

        // Auto-fit baseline values (from initial camera framing)
        private double baseScale;
        private double baseModelZ;

        // Geometry bounds to keep things sensible
        private double maxRadius;

        // Projected points
        private double[][] rotPts; private int[][] scrPts;
        private int[] xx=new int[4096], yy=new int[4096];

        private final double panelMin; // min(panelWidth, panelHeight) for auto-fit

        // Limits
        private double MIN_SCALE, MAX_SCALE;
        private double NEAR_MODELZ, FAR_MODELZ;

        // Option: invert mouse wheel direction via keyboard toggle
        boolean invertWheel = false;

        // Option: enable per-frame depth sort (helps with occlusion)
        private boolean depthSortEnabled = true;

        private enum ColourScheme { LIGHTING, RAINBOW, VIRIDIS, HEAT, DEPTH }
        private ColourScheme colourScheme = ColourScheme.LIGHTING;

        public Objects3D(String offFile, double panelMinDim) {
            this.panelMin = panelMinDim;

            loadFromOFF(offFile);

            // Projected arrays sized to total points (face normals followed by vertices)
            rotPts = new double[npoint][3];
            scrPts = new int[npoint][2];

            // Grey plus 6-colour palette (used for lighting mode)
            for(int i = 0; i < ncolour; i++) {
                // Integer arithmetic gives v = 165 for i = 0, rising by 10 per step to 255 for i =
                // 9. Even the darkest shade stays visible.
                int v = 255 - (9-i) * 100/ncolour;
                colours[i][0] = new Color(v, v, v);
                colours[i][1] = new Color(v, 0, 0);
                colours[i][2] = new Color(0, v, 0);
                colours[i][3] = new Color(0, 0, v);
                colours[i][4] = new Color(v, v, 0);
                colours[i][5] = new Color(0, v, v);
                colours[i][6] = new Color(v, 0, v);
            }

            // Normalize light
            double len = Math.sqrt(lightvec[0]*lightvec[0] + lightvec[1]*lightvec[1] + lightvec[2]*lightvec[2]);
            // {0, 1, 1} becomes about {0, 0.707, 0.707}, so a normal dotted with it stays within
            // [-1, 1].
            if (len > 0) { lightvec[0]/=len; lightvec[1]/=len; lightvec[2]/=len; }

            // Build face normals from the first vertices of each face using raw coordinates
            recenterToCentroid();   // center the shape at origin
            computeFaceNormals();

            // Normalize face normals
            for (int i = 0; i < nface; i++) {
                double nx = points[i][0], ny = points[i][1], nz = points[i][2];
                double mag = Math.sqrt(nx*nx + ny*ny + nz*nz);
                // A zero-length normal is left unnormalised to avoid a division by zero.
                if (mag > 0) { points[i][0]/=mag; points[i][1]/=mag; points[i][2]/=mag; }
            }

            // Compute bounding radius (ignore face normals by starting at nface)
            maxRadius = 0.0;
            for (int i = nface; i < npoint; i++) {
                double r = Math.sqrt(points[i][0]*points[i][0] + points[i][1]*points[i][1] + points[i][2]*points[i][2]);
                if (r > maxRadius) maxRadius = r;
            }

            // Auto-fit: choose a relative zoom + distance that keeps the model centered
            baseScale = panelMin * 0.40 / Math.max(1e-6, maxRadius); // relative zoom (larger => more zoom)
            // Start camera a bit farther back along -Z so the shape is fully in view
            baseModelZ = -2.0 * maxRadius;

            // Apply auto-fit
            this.scale  = baseScale;
            // Worked auto-fit with maxRadius 1 and panelMin 800: scale 320 and modelZ -2. The
            // limits below then give scale within [48, 1920] and modelZ within [-10, -0.25]. An
            // empty or single-point mesh has maxRadius 0, so modelZ and both modelZ limits are 0.
            this.modelZ = baseModelZ;

            // Limits derived from model size
            MIN_SCALE  = baseScale * 0.15;   // zoom-out limit
            MAX_SCALE  = baseScale * 6.0;    // zoom-in limit
            NEAR_MODELZ = -0.25 * maxRadius;  // near limit
            FAR_MODELZ = -10.0 * maxRadius;  // far limit
        }

        public void setDepthSortEnabled(boolean enabled) { this.depthSortEnabled = enabled; }
        public void setColourScheme(ColourScheme scheme) { this.colourScheme = scheme; }

        // OFF loader with robust header/skip rules and error reporting
        private void loadFromOFF(String filename) {
            List<double[]> verts = new ArrayList<>();
            List<int[]> faceIndices = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
                String line;

                // Find "OFF" header (skip comments)
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // The header must be a line of its own reading OFF in any case. Other lines
                    // before it are skipped.
                    if (line.equalsIgnoreCase("OFF")) break;
                    // Any other line is skipped; keep scanning.
                }
                if (line == null) throw new IOException("OFF header not found");

                // Read counts line: nVertices nFaces nEdges
                int nv = 0, nf = 0;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\s+");
                    if (parts.length < 2) throw new IOException("Counts line incomplete");
                    // Only the first two numbers are read; the edge count is ignored. If no counts
                    // line is found, nv and nf stay 0 and the mesh is empty.
                    nv = Integer.parseInt(parts[0]);
                    nf = Integer.parseInt(parts[1]);
                    break;
                }

                // Read vertices
                while (verts.size() < nv && (line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\s+");
                    // Rejected rows do not count toward nv, so reading continues until nv good
                    // rows are found or the file ends.
                    if (parts.length < 3) continue; // skip malformed rows
                    try {
                        double x = Double.parseDouble(parts[0]);
                        double y = Double.parseDouble(parts[1]);
                        double z = Double.parseDouble(parts[2]);
                        verts.add(new double[]{x, y, z});
                    } catch (NumberFormatException ignore) {
                        // skip malformed line
                    }
                }

                // Read faces
                int read = 0;
                while (read < nf && (line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\s+");
                    try {
                        int count = Integer.parseInt(parts[0]);
                        // A degenerate face still counts toward nf, so one fewer later face line
                        // is read.
                        if (count < 3) { read++; continue; } // skip degenerate
                        int[] idxs = new int[count];
                        int k = 0;
                        for (int i = 1; i < parts.length && k < count; i++) {
                            try { idxs[k] = Integer.parseInt(parts[i]); if (idxs[k] >= 0 && idxs[k] < verts.size()) k++; }
                            catch (NumberFormatException ignore) { /* skip malformed idx */ }
                        }
                        // A face with fewer parseable in-range indices than its count is dropped but
                        // still counted as read. Extra tokens after count indices are ignored.
                        if (k == count) faceIndices.add(idxs);
                    } catch (NumberFormatException ignore) {
                        // malformed face count; skip
                    }
                    read++;
                }

            } catch (Exception e) {
                System.err.println("Error loading OFF file: " + e.getMessage());
                // Any read or parse failure is passed on to the caller.
                throw new IllegalArgumentException(e.getMessage(), e);
            }

            // Setup arrays
            nface  = faceIndices.size();
            npoly  = nface;
            // The first nface rows of points hold face normals and the vertices follow, so vertex
            // k of the file is stored at points[nface + k]. rotPts and scrPts use the same layout.
            npoint = nface + verts.size();

            points = new double[npoint][3];
            polygons = new int[npoly][];
            faces = new int[nface][];

            // Fill vertices (raw)
            for (int i = 0; i < verts.size(); i++) {
                double[] v = verts.get(i);
                points[nface + i][0] = v[0];
                points[nface + i][1] = v[1];
                points[nface + i][2] = v[2];
            }

            // Fill faces (store face indices into polygons)
            for (int i = 0; i < nface; i++) {
                int[] f = faceIndices.get(i);
                int[] poly = new int[f.length + 2];
                poly[0] = f.length;            // number of face points
                // Picks one of the six hue columns 1..6 of colours in turn. Column 0, the grey, is
                // never chosen here.
                poly[1] = (i % 6) + 1;         // colour 1..6 (used in lighting mode)
                for (int j = 0; j < f.length; j++) {
                    poly[j+2] = f[j] + nface;  // offset indices to account for face normals
                }
                polygons[i] = poly;
                // Layout is {number of polygons, polygon index...}. Each face owns exactly one
                // polygon with the same index, and render and getColour read
                // faces[i][1..faces[i][0]].
                faces[i] = new int[] { 1, i }; // index of polygon
            }
        }

        // Translate all vertices so their centroid is at the origin
        private void recenterToCentroid() {
            double sx = 0, sy = 0, sz = 0;
            int count = npoint - nface;
            for (int i = nface; i < npoint; i++) {
                sx += points[i][0];
                sy += points[i][1];
                sz += points[i][2];
            }
            // With no vertices the sums stay 0, so nothing is shifted.
            if (count > 0) { sx /= count; sy /= count; sz /= count; }

            for (int i = nface; i < npoint; i++) {
                points[i][0] -= sx;
                points[i][1] -= sy;
                points[i][2] -= sz;
            }
        }

        // Face normal from the cross product of the first two edges at the first vertex, in model space
        private void computeFaceNormals() {
            for (int i = 0; i < nface; i++) {
                if (polygons[i][0] < 3) { points[i][0]=0; points[i][1]=0; points[i][2]=0; continue; }
                // Only the first three vertices are used, so a non-planar polygon takes the normal
                // of that triangle. Collinear points yield a zero normal, which the normalisation
                // loop leaves at zero.
                int a = polygons[i][2];
                int b = polygons[i][3];
                int c = polygons[i][4];

                // IMPORTANT: use raw model-space coordinates for normals/culling
                double[] ab = { points[b][0] - points[a][0],
                                points[b][1] - points[a][1],
                                points[b][2] - points[a][2] };
                double[] ac = { points[c][0] - points[a][0],
                                points[c][1] - points[a][1],
                                points[c][2] - points[a][2] };

                points[i][0] = ab[1]*ac[2] - ab[2]*ac[1];
                points[i][1] = ab[2]*ac[0] - ab[0]*ac[2];
                points[i][2] = ab[0]*ac[1] - ab[1]*ac[0];
            }
        }

        // ===== Color mapping helpers =====
        private static Color lerp(Color c0, Color c1, double t) {
            t = Math.max(0,Math.min(1,t));
            int r = (int)Math.round(c0.getRed()   + (c1.getRed()   - c0.getRed())   * t);
            int g = (int)Math.round(c0.getGreen() + (c1.getGreen() - c0.getGreen()) * t);
            int b = (int)Math.round(c0.getBlue()  + (c1.getBlue()  - c0.getBlue())  * t);
            return new Color(r,g,b);
        }

        private static final Color[] VIRIDIS_STOPS = new Color[] {
            new Color( 68,  1, 84),   // 0.00
            new Color( 59, 82,139),   // 0.25-ish
            new Color( 33,144,141),   // 0.50-ish
            new Color( 94,201, 98),   // 0.75-ish
            new Color(253,231, 37)    // 1.00
        };

        private static final Color[] HEAT_STOPS = new Color[] {
            new Color(  0,  0,  0),
            new Color(128,  0,  0),
            new Color(255,  0,  0),
            new Color(255,165,  0),
            new Color(255,255,  0),
            new Color(255,255,255)
        };

        private static Color gradient(Color[] stops, double t) {
            t = Math.max(0, Math.min(1, t));
            int n = stops.length;
            if (n == 0) return Color.GRAY;
            if (n == 1) return stops[0];
            // With 5 stops and t 0.6, x is 2.4, so the result lies 40% of the way from stop 2 to
            // stop 3. t = 1 returns the last stop through the i >= n-1 check.
            double x = t * (n - 1);
            int i = (int)Math.floor(x);
            double u = x - i;
            if (i >= n - 1) return stops[n-1];
            return lerp(stops[i], stops[i+1], u);
        }

        private static Color rainbow(double t) {
            t = Math.max(0, Math.min(1, t));
            // HSB hue wraps, so t = 0 and t = 1 both give red.
            return Color.getHSBColor((float)t, 1f, 1f);
        }

        // Map a normalized scalar t in [0,1] to a color based on current scheme
        private Color colorFromScalar(double t, int colourIndex /*1..6 for RGB lighting*/) {
            switch (colourScheme) {
                case LIGHTING: {
                    // Quantized palette similar to ambient shading
                    int idx = (int)Math.round(t * (ncolour - 1));
                    idx = Math.max(0, Math.min(ncolour - 1, idx));
                    return colours[idx][colourIndex]; // index 1..6 used to pick hue slot
                }
                case RAINBOW:
                    return rainbow(t);
                case VIRIDIS:
                    return gradient(VIRIDIS_STOPS, t);
                case HEAT:
                    return gradient(HEAT_STOPS, t);
                case DEPTH:
                    return rainbow(t);
                default:
                    return Color.GRAY;
            }
        }

        // Scalar metric (0..1) derived from either lighting (normal·light) or radius or depth, depending on scheme
        private double computeScalarForFace(int i) {
            switch (colourScheme) {
                case LIGHTING: {
                    // rotPts[i] is the rotated unit normal of face i, since normals occupy the
                    // first nface rows.
                    double l = rotPts[i][0]*lightvec[0] + rotPts[i][1]*lightvec[1] + rotPts[i][2]*lightvec[2];
                    // A normal facing the light maps to 1, a perpendicular one to 0.5 and a
                    // facing-away one to 0.
                    return Math.max(0.0, Math.min(1.0, 0.5*(l + 1.0))); // -1..1 -> 0..1
                }
                case RAINBOW:
                case VIRIDIS:
                case HEAT: {
                    // average vertex radius of the face in model space
                    int polyIndex = faces[i][1];
                    int nPolyVertices = polygons[polyIndex][0];
                    double sum = 0;
                    for (int j=0; j<nPolyVertices; j++) {
                        int pidx = polygons[polyIndex][j+2];
                        double x = points[pidx][0], y = points[pidx][1], z = points[pidx][2];
                        sum += Math.sqrt(x*x + y*y + z*z);
                    }
                    double avgR = (nPolyVertices>0) ? sum/nPolyVertices : 0.0;
                    // normalize by maxRadius to 0..1
                    return Math.max(0.0, Math.min(1.0, avgR / Math.max(1e-6, maxRadius)));
                }
                case DEPTH: {
                    // rotPts z + modelZ in roughly [-maxRadius, +maxRadius] around negative modelZ offset
                    double z = avgDepthOfPoly(faces[i][1]);
                    // Map depth: near (less negative) -> 1, far (more negative) -> 0
                    double zNear = -0.5 * maxRadius;
                    double zFar  = -8.0 * maxRadius;
                    // zNear -0.5R maps to 1 and zFar -8R maps to 0. A face averaging -2R gives t =
                    // 6/7.5 = 0.8; anything outside that range is clamped.
                    double t = (z - zFar) / Math.max(1e-6, (zNear - zFar));
                    return Math.max(0.0, Math.min(1.0, t));
                }
                default:
                    return 0.5;
            }
        }

        // Per-face-corner color (takes advantage of existing structure)
        private Color getColour(int i, int j) {
            // scalar determined by face winding normal when using LIGHTING/others
            int colourIndex = polygons[faces[i][j]][1]; // 1..6 (for RGB lighting mode compatibility)
            double t = computeScalarForFace(i);
            return colorFromScalar(t, colourIndex);
        }

        // Project points each frame
        public void CalcScrPts(double cx, double cy) {
            // Rotate all points (face normals and vertices)
            for (int p=0; p<npoint; p++) {
                // Rotates every entry, face normals included, because faceUp and LIGHTING read the
                // rotated normals at indices below nface. rotPts = orient.M · point, and y is
                // negated so that +y in the model points up on a screen whose y grows downward.
                rotPts[p][2] = points[p][0]*orient.M[2][0] + points[p][1]*orient.M[2][1] + points[p][2]*orient.M[2][2];
                rotPts[p][0] = points[p][0]*orient.M[0][0] + points[p][1]*orient.M[0][1] + points[p][2]*orient.M[0][2];
                rotPts[p][1] = -points[p][0]*orient.M[1][0] - points[p][1]*orient.M[1][1] - points[p][2]*orient.M[1][2];
            }
            // Project screen-space
            for (int p = nface; p < npoint; p++) {
                // z_after_model = rotPts[p][2] + modelZ, then project
                double dz = (rotPts[p][2] + modelZ); // should be negative for points in front of camera
                // Perspective divisor: with maxRadius 1, panelMin 800, scale 320 and modelZ -2, a
                // vertex at rotated z 0 gives dz -2, zpe 12 and z 12/3200 = 0.00375. A model x of
                // 1 then lands about 267 px right of cx. Larger scale or nearer dz shrinks z and
                // enlarges the image.
                double zpe = (Zeye - dz); // Zeye + |dz|
                // Avoid singularities if any vertex sits exactly at the camera plane
                double z = zpe / (scale * Zeye);
                if (Math.abs(z) < 1e-6) z = (z<0) ? -1e-6 : 1e-6;
                scrPts[p][0] = (int)(rotPts[p][0]/z + cx);
                scrPts[p][1] = (int)(rotPts[p][1]/z + cy);
            }
        }

        // Back-face test of the face normal against the eye position
        private boolean faceUp(int i) {
            // Face index i doubles as its polygon index because faces[i] is always {1, i}. d is
            // the rotated normal dotted with the vector from the eye at (0, 0, Zeye) to the face's
            // first vertex; negative means the face points toward the eye.
            int v = polygons[i][2];
            double vy = rotPts[v][1];
            double vx = rotPts[v][0];
            double vz2 = rotPts[v][2] + modelZ; // pull model relative to eye
            double d = rotPts[i][0]*vx + rotPts[i][1]*vy + rotPts[i][2] * (vz2 - Zeye);
            return d < 0;
        }

        // Scale-only zoom, clamped to the scale limits
        public void zoomScaleOnly(double factor) {
            // Written as !(factor > 0) so that zero, negative and NaN factors are all ignored.
            if (!(factor > 0)) return;
            scale *= factor;               // larger => more zoomed
            if (scale < MIN_SCALE) scale = MIN_SCALE;
            if (scale > MAX_SCALE) scale = MAX_SCALE;
        }
        public void dolly(double notches, double step) {
            // Convert to meaningful Z movement relative to model size and notch step
            // Positive notches (wheel down) => move "away" (modelZ decreases); negative => "closer" (increases)
            double delta = (-notches) * step * maxRadius; // scale by radius for consistent feel
            // One wheel-down notch with step 0.12 and maxRadius 2 gives delta -0.24, moving the
            // model farther away.
            modelZ += delta;
            // NEAR_MODELZ is the larger, less negative bound, so modelZ always ends within
            // [FAR_MODELZ, NEAR_MODELZ], that is [-10R, -0.25R].
            if (modelZ > NEAR_MODELZ) modelZ = NEAR_MODELZ; // nearer bound (less negative)
            if (modelZ < FAR_MODELZ) modelZ = FAR_MODELZ; // farther bound (more negative)
        }

        public void resetView() {
            // Restore auto-fit baseline
            scale = baseScale;
            modelZ = baseModelZ;
        }

        // Rotation
        public void applyDragRotation(int dx, int dy) {
            // Radians per pixel: a 100 px drag turns about 1.8 rad, roughly 103 degrees.
            double sens = 0.018;
            double angH = dx * sens;
            double angV = -dy * sens;
            // yaw
            yaw.Rotation(2, 0, angH);
            // pitch (after yaw)
            pitch.Rotation(1, 2, angV);
            // The result is pitch · yaw, and it is multiplied onto the right of orient. The new
            // turn therefore acts on model coordinates before the accumulated orientation.
            orient.multiplyRightInPlace(pitch.multiply(yaw.M));
        }

        // Returns average depth Z' (view-space) of a polygon by index (uses rotPts only)
        private double avgDepthOfPoly(int polyIdx) {
            int nPolyVertices = polygons[polyIdx][0];
            double sum = 0.0;
            for (int j=0; j<nPolyVertices; j++) {
                int pidx = polygons[polyIdx][j+2];
                sum += (rotPts[pidx][2] + modelZ);
            }
            return (nPolyVertices>0) ? sum/nPolyVertices : 0.0;
        }

        // Render
        public void render(Graphics2D g) {
            // Without sorting, visible faces draw in file order. When none pass faceUp, every face
            // is drawn instead.
            if (!depthSortEnabled) {
                // Simple loop, no depth sort (cheaper, often reveals occlusion quirks)
                int npolyrender = 0;
                for (int i=0; i<nface; i++) {
                    if (faceUp(i)) {
                        for (int j=1; j <faces[i][0]+1; j++) DrawPoly(g, faces[i][j], getColour(i,j));
                        npolyrender += 1;
                    }
                }
                // If no faces are visible, draw all of them
                if (npolyrender == 0) {
                    for (int i=0; i<nface; i++) {
                        for (int j=1; j <faces[i][0]+1; j++) DrawPoly(g, faces[i][j], getColour(i,j));
                    }
                }
                return;
            }

            // Collect visible polygons + depth
            class DrawItem {
                int polyIndex; Color colour; double depth;
                DrawItem(int polyIndex, Color colour, double depth){this.polyIndex=polyIndex;this.colour=colour;this.depth=depth;}
            }
            ArrayList<DrawItem> list = new ArrayList<>();

            for (int i=0; i<nface; i++) {
                if (faceUp(i)) {
                    for (int j=1; j <faces[i][0]+1; j++) {
                        int poly = faces[i][j];
                        Color c = getColour(i,j);
                        double d = avgDepthOfPoly(poly);
                        list.add(new DrawItem(poly, c, d));
                    }
                }
            }

            // If everything got culled (e.g. due to inverted mesh winding), fall back to painter anyway
            if (list.isEmpty()) {
                for (int i=0; i<nface; i++) {
                    for (int j=1; j <faces[i][0]+1; j++) {
                        int poly = faces[i][j];
                        Color c = getColour(i,j);
                        double d = avgDepthOfPoly(poly);
                        list.add(new DrawItem(poly, c, d));
                    }
                }
            }

            // Sort ascending by depth (farther first -> painter's algorithm)
            list.sort((a, b) -> Double.compare(a.depth, b.depth));

            // Draw
            for (DrawItem it : list) {
                // ArrayList.sort is stable, so polygons of equal depth keep face order.
                DrawPoly(g, it.polyIndex, it.colour);
            }
        }

        private void DrawPoly(Graphics2D g, int poly, Color c) {
            int nPolyVertices = polygons[poly][0];
            // Polygons with more vertices than the 4096-slot xx and yy buffers are not drawn.
            if (nPolyVertices < 1 || nPolyVertices > xx.length) return;
            for (int j=0; j<nPolyVertices; j++) {
                int pidx = polygons[poly][j+2];
                xx[j] = scrPts[pidx][0];
                yy[j] = scrPts[pidx][1];
            }
            g.setColor(c);
            g.fillPolygon(xx,yy,nPolyVertices);
            // Translucent black outline, with alpha 60 of 255.
            g.setColor(new Color(0,0,0,60));
            g.drawPolygon(xx,yy,nPolyVertices);
        }
    }

    // Simple 3x3 rotation matrix

    private static class Matrix3D {
        public double[][] M = {{1,0,0},{0,1,0},{0,0,1}};

        public void Rotation(int axis1, int axis2, double ang){
            // identity
            for(int i=0;i<3;i++)for(int j=0;j<3;j++)M[i][j]=i==j?1:0;
            double c = Math.cos(ang), s = Math.sin(ang);
            // Rotation in the plane of axis1 and axis2; the other axis keeps its identity row and
            // column.
            M[axis1][axis1] = M[axis2][axis2] = c;
            M[axis1][axis2] = s;
            M[axis2][axis1] = -s;
        }

        public double[][] multiply(double[][] B){
            double[][] r=new double[3][3];
            for(int i=0;i<3;i++)for(int j=0;j<3;j++){
                double s=0; for(int k=0;k<3;k++)s+=M[i][k]*B[k][j];
                r[i][j]=s;
            }
            return r;
        }

        public void multiplyRightInPlace(double[][] B){
            // Replaces M with a new array rather than writing into the old one, so any earlier
            // reference to M keeps the previous values.
            M = multiply(B);
        }
    }

    // Menu wiring

    private static JMenuBar buildMenuBar(JFrame frame, Rotator3DOFFMouse panel) {
        JMenuBar bar = new JMenuBar();

        // File menu
        JMenu file = new JMenu("File");
        JMenuItem open = new JMenuItem("Open…");
        open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        open.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Open OFF file");
            chooser.setFileFilter(new FileNameExtensionFilter("OFF files", "off", "txt"));
            chooser.setCurrentDirectory(panel.getInitialDirForChooser());
            int result = chooser.showOpenDialog(frame);
            if (result == JFileChooser.APPROVE_OPTION) {
                File f = chooser.getSelectedFile();
                panel.rememberChosenFile(f);
                panel.loadFile(f.getAbsolutePath());
            }
        });

        JMenuItem reset = new JMenuItem("Reset View");
        reset.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
        reset.addActionListener(e -> panel.resetView());

        JMenuItem exit = new JMenuItem("Exit");
        exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        exit.addActionListener(e -> frame.dispose());

        file.add(open);
        file.add(reset);
        file.addSeparator();
        file.add(exit);

        // View menu
        JMenu view = new JMenu("View");
        JMenuItem depthToggle = new JMenuItem("Toggle Depth Sorting");
        depthToggle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 0));
        // The toggle reads the panel's flag, which stays current even while no model is loaded.
        depthToggle.addActionListener(e -> panel.setDepthSortEnabled(!panel.depthSortEnabled));

        JMenuItem invert = new JMenuItem("Invert Wheel");
        invert.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, 0));
        invert.addActionListener(e -> {
            if (panel.obj != null) {
                panel.obj.invertWheel = !panel.obj.invertWheel;
                panel.repaint();
            }
        });
        
        // Color scheme submenu
        JMenu colorMenu = new JMenu("Color Scheme");
        JMenuItem schemeLighting = new JMenuItem("Lighting (Lambert)");
        schemeLighting.addActionListener(e -> { if (panel.obj!=null){ panel.obj.setColourScheme(Objects3D.ColourScheme.LIGHTING); panel.repaint(); }});
        JMenuItem schemeRainbow = new JMenuItem("Rainbow");
        schemeRainbow.addActionListener(e -> { if (panel.obj!=null){ panel.obj.setColourScheme(Objects3D.ColourScheme.RAINBOW); panel.repaint(); }});
        JMenuItem schemeViridis = new JMenuItem("Viridis-like");
        schemeViridis.addActionListener(e -> { if (panel.obj!=null){ panel.obj.setColourScheme(Objects3D.ColourScheme.VIRIDIS); panel.repaint(); }});
        JMenuItem schemeHeat = new JMenuItem("Heat");
        schemeHeat.addActionListener(e -> { if (panel.obj!=null){ panel.obj.setColourScheme(Objects3D.ColourScheme.HEAT); panel.repaint(); }});
        JMenuItem schemeDepth = new JMenuItem("Depth-based");
        schemeDepth.addActionListener(e -> { if (panel.obj!=null){ panel.obj.setColourScheme(Objects3D.ColourScheme.DEPTH); panel.repaint(); }});
        colorMenu.add(schemeLighting);
        colorMenu.add(schemeRainbow);
        colorMenu.add(schemeViridis);
        colorMenu.add(schemeHeat);
        colorMenu.add(schemeDepth);
                
        view.add(depthToggle);
        view.add(invert);
        view.add(colorMenu);

        // Help menu
        JMenu help = new JMenu("Help");
        JMenuItem controls = new JMenuItem("Controls…");
        controls.addActionListener(e -> JOptionPane.showMessageDialog(
            frame,
            "Controls:\n\n" +
            "Left‑drag: tumble (yaw/pitch)\n" +
            "Mouse wheel: zoom (scale)\n" +
            "Ctrl + wheel: dolly (move along Z)\n" +
            "Shift: fine step for wheel\n" +
            "Right‑button double‑click: Reset view\n" +
            "Keys: R reset, H invert wheel, D toggle depth sorting\n" +
            "Menu: View → Color Scheme for palette switching",
            "Controls",
            JOptionPane.INFORMATION_MESSAGE
        ));
        help.add(controls);

        bar.add(file);
        bar.add(view);
        bar.add(help);
        return bar;
    }

    // Entry point

    public static void main(String[] args) {
        String offPath = (args.length >= 1) ? args[0] : null;

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("POGO 3D Rotator - demo.example OFF Viewer");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            Rotator3DOFFMouse panel = new Rotator3DOFFMouse(offPath);
            frame.setJMenuBar(buildMenuBar(frame, panel));

            frame.add(panel);
            frame.pack();
            // Overrides the packed size. The 1000x800 includes the frame decorations and menu bar,
            // so the panel ends up smaller than its preferred size.
            frame.setSize(1000, 800);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
