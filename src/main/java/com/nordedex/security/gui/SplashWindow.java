/*
 * Undecorated startup frame that shows a randomly chosen background image, a centred overlay
 * image, a status line and a minimise button, placed over the area the main window last occupied.
 * Startup code reports progress through fireStatusChange, which fans out to registered listeners;
 * the constructor registers one that copies the text into the status label. The overlay can be a
 * user-chosen file stored in preferences or an image fetched over HTTP in the background, which
 * then takes over. stop interrupts the idle helper thread and hides and disposes the frame on the
 * event thread.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.ReleaseStatus;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.utilities.EasedAnimator;
import com.nordedex.utilities.EasedValueIterator;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.WindowHelper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import org.virion.jam.framework.JeblFrame;

/**
 * A splash window for displaying progress on loading plugins to the user.
 */
public final  class SplashWindow extends JeblFrame {
    /**
     * Receives status text from the listener registered in the constructor and also parents the
     * image chooser dialog.
     */
    protected JLabel statusLabel;
    protected JLabel customIconLabel;
    /**
     * Offset of the mouse press from the frame's top-left corner; non-null only between press and
     * release, and dragging uses it to keep the same point under the cursor.
     */
    protected Point relativeMouseLocation;
    /**
     * Idles for up to 1000 seconds and is interrupted by stop.
     */
    Thread splashThread;
    /**
     * True while the overlay shows a user-chosen image; together with overrideSplash or a
     * control-hover it decides whether the overlay paints.
     */
    boolean customSplash = false;
    /**
     * Set once the web image has loaded; from then on control-clicks are ignored and the overlay
     * always paints.
     */
    boolean overrideSplash = false;

    public SplashWindow(boolean show) {
        super("Geneious");
        // Holds the chosen overlay path, while the application frame's store on the next line
        // holds the last window geometry used for placement.
        final Preferences preferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(getClass());
        final Preferences prefs = ISeekFrame.getPrefs();
        // Has to come before pack or setVisible, since decoration cannot change once the frame is
        // displayable.
        this.setUndecorated(true);

        WindowHelper.setupFrame(this);

        Icon i = getSplashBackgroundImage();
        JLabel statusBar = new JLabel(i);
        this.getContentPane().add(statusBar);
        setPreferredSize(statusBar.getPreferredSize());
        // With a null layout every child needs explicit bounds, and the background label's
        // preferred size fixes the frame size.
        getContentPane().setLayout(null);
        int pw = statusBar.getPreferredSize().width;
        int ph = statusBar.getPreferredSize().height;
        statusBar.setBounds(0, 0, pw, ph);

        if (!SystemUtilities.isMac()) {
            statusBar.setBorder(new LineBorder(new Color(188, 84, 35)));
        }

        // True only while the mouse hovers the overlay with control held, so the default overlay
        // is visible just then.
        final AtomicBoolean drawMe = new AtomicBoolean(false);
        {
            String defaultSplashImage = preferences.get("splashScreenImage", "");
            // A stored path counts only if the file still exists; an empty or stale path falls
            // back to the bundled default image.
            customSplash = (defaultSplashImage.length() > 0 && new File(defaultSplashImage).exists());
            Icon splashImg = IconUtilities.getIcons(customSplash ? defaultSplashImage : "splashole.png").getOriginalIcon();
            // Skipping super.paintComponent leaves the label invisible while its bounds and mouse
            // listener stay active, so the hidden default image can still receive the
            // control-click.
            customIconLabel = new JLabel() {
                @Override
                protected void paintComponent(Graphics g) {
                    if (drawMe.get() || customSplash || overrideSplash) {
                        super.paintComponent(g);
                    }
                }
            };
            customIconLabel.setOpaque(false);
            getContentPane().add(customIconLabel);
            setCustomImage(splashImg);
            customIconLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Once a web image has taken over, choosing an image is disabled.
                    if (overrideSplash) {
                        return;
                    }
                    if (e.isControlDown()) {
                        JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
                        fileChooser.setFileFilter(new ImageFileFilter(this));
                        fileChooser.setDialogTitle("Choose a custom image");
                        int result = fileChooser.showOpenDialog(statusLabel);
                        // Approving stores the absolute path so the next start shows the same
                        // image; cancelling clears the preference and restores the default image.
                        if (result == JFileChooser.APPROVE_OPTION) {
                            customSplash = true;
                            preferences.put("splashScreenImage", fileChooser.getSelectedFile().getAbsolutePath());
                            Icon img = new Icons(new ImageIcon(fileChooser.getSelectedFile().getAbsolutePath())).getOriginalIcon();
                            setCustomImage(img);
                            repaint();
                        } else {
                            customSplash = false;
                            preferences.remove("splashScreenImage");
                            Icon img = IconUtilities.getIcons("splashole.png").getOriginalIcon();
                            setCustomImage(img);
                            repaint();
                        }
                    }

                }

                public void mouseEntered(MouseEvent e) {
                    // The image is revealed only if control is already held when the mouse enters;
                    // leaving always clears the flag again.
                    if (e.isControlDown()) {
                        drawMe.set(true);
                        repaint();
                    }
                }

                public void mouseExited(MouseEvent e) {
                    drawMe.set(false);
                    repaint();
                }

            });
        }
        statusLabel = new JLabel(ProductInfo.getProductName() + " by Example Vendor");
        // Scaled inset shared by the status label's padding and the minimise button's x position.
        int leftBorder = GuiUtilities.getScaledValue(24);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(1, leftBorder, 1, leftBorder));
        statusLabel.setForeground(Color.white);
        addStartupProcessListener(new StartupProcessListener() {
            public void statusChanged(String status) {
                statusLabel.setText(status);
            }
        });

        GButton minimiseButton = new GButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setState(ICONIFIED);
            }
        });
        minimiseButton.setBorderPainted(false);
        minimiseButton.setContentAreaFilled(false);
        minimiseButton.setFocusPainted(false);
        Icon originalIcon = IconUtilities.getIcons("splashMinimize.png").getOriginalIcon();
        minimiseButton.setIcon(originalIcon);
        minimiseButton.setRolloverEnabled(true);
        Icon originalIcon1 = IconUtilities.getIcons("splashMinimize_roll.png").getOriginalIcon();
        minimiseButton.setRolloverIcon(originalIcon1);
        minimiseButton.setBounds(leftBorder, 0, originalIcon.getIconWidth(), originalIcon.getIconHeight());
        getContentPane().add(minimiseButton);

        getContentPane().add(statusLabel);
        // A lower z-order index is drawn on top. After these four calls the order is minimise
        // button, status label, overlay, background; setting the button to 0 last shifts the
        // status label to 1.
        getContentPane().setComponentZOrder(statusLabel, 0);
        getContentPane().setComponentZOrder(customIconLabel, 1);
        getContentPane().setComponentZOrder(statusBar, 2);
        getContentPane().setComponentZOrder(minimiseButton, 0);
        // The status line spans the full frame width at a scaled vertical offset of 252.
        statusLabel.setBounds(0, GuiUtilities.getScaledValue(252), getPreferredSize().width, statusLabel.getPreferredSize().height);
        statusLabel.setOpaque(false);

        // Badge opacity, written by the fade thread and read while painting; it starts at 0, so
        // the badge is invisible until the fade begins.
        final AtomicReference<Float> alpha = new AtomicReference<Float>(0f);
        if (ReleaseStatus.isBeta()) {
            Icon img = IconUtilities.getIcons("betaSplash.png").getOriginalIcon();
            final JLabel betaImage = new JLabel(img) {
                @Override
                protected void paintComponent(Graphics g) {
                    // A translucent composite is applied only below full opacity; at 1 the badge
                    // paints normally.
                    if (alpha.get() < 1) {
                        Graphics2D g2d = (Graphics2D) g;
                        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.get()));
                    }
                    super.paintComponent(g);
                }
            };
            // Placed 240 scaled pixels in from the right edge and centred vertically: with ph 300
            // and a 60-pixel-high icon, y = 150 - 30 = 120.
            betaImage.setBounds(pw - GuiUtilities.getScaledValue(240), (ph / 2) - (img.getIconHeight() / 2), img.getIconWidth(), img.getIconHeight());
            getContentPane().add(betaImage);
            getContentPane().setComponentZOrder(betaImage, 0);

            Runnable r = new Runnable() {
                public void run() {
                    // Polls every 100 ms until the frame is on screen, then waits 500 ms when
                    // running from a distribution or 3000 ms otherwise before fading.
                    while (!SplashWindow.this.isShowing()) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.sleep(PrivateApiUtilities.isRunningFromADistribution() ? 500 : 3000);


                    EasedValueIterator fadeAnim = new EasedValueIterator(0, 100, EasedAnimator.EaseType.OUT, 5, 30);
                    while (fadeAnim.hasNext()) {
                        // Each iterator value is scaled by 1/100 into an alpha, so 50 becomes 0.5;
                        // a step roughly every 33 ms animates the fade.
                        alpha.set(fadeAnim.next() / 100F);
                        betaImage.repaint();
                        ThreadUtilities.sleep(33);
                    }
                }
            };
            Thread thread = new Thread(r);
            // Daemon, so an unfinished fade does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        this.pack();

        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();

        Dimension imgSize = statusBar.getPreferredSize();

        int padding = 0;
        // A maximised main window centres the splash on its saved maximised bounds; otherwise it
        // centres on the monitor holding most of the saved window rectangle. Missing entries
        // default to the full screen at the origin. Example: mx 0, mw 1920 and an image 600 wide
        // give x = (1920 - 600) / 2 = 660.
        if (prefs.getInt("extendedState", 0) == Frame.MAXIMIZED_BOTH) {
            int mx = prefs.getInt("maximizedX", 0);
            int my = prefs.getInt("maximizedY", 0);
            int mw = prefs.getInt("maximizedWidth", s.width);
            int mh = prefs.getInt("maximizedHeight", s.height);
            setLocation(mx + (mw - imgSize.width + padding) / 2, my + (mh - imgSize.height + padding) / 2);
        } else {

            int x = prefs.getInt("x", 0);
            int y = prefs.getInt("y", 0);
            int w = prefs.getInt("width", s.width);
            int h = prefs.getInt("height", s.height);
            Rectangle rectInScreenPreviouslyIn = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(new Rectangle(x, y, w, h));
            setLocation(rectInScreenPreviouslyIn.x + (rectInScreenPreviouslyIn.width - imgSize.width + padding) / 2, rectInScreenPreviouslyIn.y + (rectInScreenPreviouslyIn.height - imgSize.height + padding) / 2);
        }

        // Sleeps 1000 * 1000 ms, about 16.7 minutes, and swallows the interruption that stop
        // sends, so the thread then just ends.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000 * 1000);
                } catch (Exception e) {
                    //do nothing
                }
            }
        };
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // getLocationOnScreen needs a showing component, so presses before the frame
                // appears are ignored.
                if (!SplashWindow.this.isShowing()) return;
                Point mouseLocation = GuiUtilities.getAbsoluteMouseLocation();
                if (mouseLocation == null) return;
                // Example: a press at screen (500,400) on a frame at (300,200) stores (200,200).
                relativeMouseLocation = new Point(mouseLocation.x - getLocationOnScreen().x, mouseLocation.y - getLocationOnScreen().y);
            }

            public void mouseReleased(MouseEvent e) {
                // Clearing the offset stops any further drag moves until the next press.
                relativeMouseLocation = null;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (relativeMouseLocation != null) {
                    Point p = GuiUtilities.getAbsoluteMouseLocation();
                    if (p == null) return;
                    // Keeps the pressed point under the cursor: with offset (200,200) and the
                    // cursor at (650,420) the frame moves to (450,220).
                    setLocation(new Point(p.x - relativeMouseLocation.x, p.y - relativeMouseLocation.y));
                }
            }
        });


        if (show) {
            setVisible(true);
        }
        // The idle thread starts whether or not the frame was shown; the web image lookup runs
        // last because it paints into the overlay label created above.
        splashThread = new Thread(r, "SplashThread");
        splashThread.start();
        loadCustomImageFromWeb();
    }

    /**
     * Picks a random file named like splash.png or splash2.png from resources/images under the
     * working directory and loads it by file name. Returns null when the folder is missing or has
     * no match, leaving the background label without an icon and the frame sized from an empty
     * label.
     */
    private Icon getSplashBackgroundImage() {
        File images = new File(System.getProperty("user.dir") + File.separator + "resources" + File.separator + "images");
        File[] possibleImages = images.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.matches("splash\\d*.png");
            }
        });
        if (possibleImages == null || possibleImages.length == 0) {
            return null;
        }
        // Math.random() is below 1, so the index stays within range: with 3 files, 0.9 maps to
        // index 2.
        File imageFile = possibleImages[(int) (Math.random() * possibleImages.length)];
        return IconUtilities.getIcons(imageFile.getName()).getOriginalIcon();
    }

    /**
     * Runs on the event thread, immediately if already there, because the web loader thread calls
     * it too. Centres the overlay on the scaled point (310,190): at scale 1 a 200×100 icon gets
     * bounds (210,140,200,100).
     */
    final void setCustomImage(final Icon img) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                customIconLabel.setIcon(img);
                customIconLabel.setBounds(GuiUtilities.getScaledValue(310) - (customIconLabel.getPreferredSize().width / 2), GuiUtilities.getScaledValue(190) - (customIconLabel.getPreferredSize().height / 2), customIconLabel.getPreferredSize().width, customIconLabel.getPreferredSize().height);
            }
        });

    }

    /**
     * On a background thread, sends a HEAD request without following redirects and downloads the
     * image only on a 200 response; production and other builds request different file names.
     */
    private void loadCustomImageFromWeb() {
        Thread t = new Thread() {
            public void run() {
                try {
                    URL url = new URL("http://desktop-links.vendor.example/assets/img/" + (ProductInfo.isProductionBuild() ? "" : "dev_") + "splash.png");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("HEAD");
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        Image img = Toolkit.getDefaultToolkit().createImage(url);
                        MediaTracker tracker = new MediaTracker(customIconLabel);
                        tracker.addImage(img, 0);
                        try {
                            // Waits up to 10 seconds; on timeout or interruption the current
                            // overlay stays and overrideSplash remains false.
                            if (tracker.waitForAll(1000 * 10)) {
                                Icon imgIcon = new Icons(new ImageIcon(img)).getOriginalIcon();
                                setCustomImage(imgIcon);
                                overrideSplash = true;
                                repaint();
                            }
                        } catch (InterruptedException e1) {
                            //ignore - no custom splash icon
                        }
                    }

                } catch (MalformedURLException e) {
                    //ignore no custom icon
                } catch (IOException e) {
                    //ignore - no custom icon
                }
            }
        };

        t.start();
    }

    public void stop() {
        // Ends the idle thread's sleep, then hides and disposes the frame on the event thread.
        splashThread.interrupt();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                SplashWindow.this.setVisible(false);
                SplashWindow.this.dispose();
            }
        });
    }


    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    protected List<StartupProcessListener> listeners = new ArrayList<StartupProcessListener>();


    public void addStartupProcessListener(StartupProcessListener listener) {
        listeners.add(listener);
    }


    /**
     * Notifies listeners in registration order on the caller's thread; the constructor's listener
     * sets the label text from that same thread.
     */
    public void fireStatusChange(String status) {
        for (StartupProcessListener listener : listeners) {
            listener.statusChanged(status);
        }
    }


    /**
     * Builds and shows the window on its own, without any startup code feeding it status updates.
     */
    public static void main(String[] args) {
        new SplashWindow(true);
    }


}
