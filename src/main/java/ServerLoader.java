/*
 * Checks for and installs a newer server library before starting the server, then launches it.
 * main applies optional SOCKS proxy settings first, then check() reads the settings file, fetches
 * the latest version string from a URL and compares it with the recorded version and the local
 * jar. When an update is needed, updateLib downloads the jar and rewrites the settings file's
 * version line. The static status field carries the outcome back to main, which either restarts
 * through a batch file or constructs CSServer with the current version. The dialog shows progress
 * text while this runs.
 */
import NorleNex.CSServer;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class ServerLoader extends JDialog {
    /**
     * Gates say(); loadSettings can replace it from the "debug" key, so messages printed before
     * settings are read always appear.
     */
    static boolean DEBUG = true;
    /**
     * The three status codes are only compared for equality; their numeric values carry no
     * meaning.
     */
    static final int NO_CHANGES = 109;
    static final int UPLOADED = 107;
    static final int FAILED = 105;

    /**
     * Replaced by the "base host" key when loadSettings finds it.
     */
    String base_host = "203.0.113.10";
    /**
     * Both file names are relative to the working directory.
     */
    final String settingsFile = "loader_settings";
    final String libraryFile = "server_classes.jar";
    String libraryUrl = "";
    String versionUrl = "";
    /**
     * Filled from the "version" key, replaced after a successful update, and passed to CSServer.
     */
    String current_version = "";
    /**
     * Dialog width and height in pixels, used for sizing and centring in jbInit.
     */
    int w = 270, h = 60;
    int size = 250 * 1000;
    JLabel statusL = new JLabel();
    Border emptyBorder1;
    Border emptyBorder2;
    Border labelBorder;
    JProgressBar progressBar = new JProgressBar();
    Border progressBorder;
    /**
     * Static so main can read the result that check() stores.
     */
    static int status = 0;

    public static void main(String[] args) {
        System.out.println("Starting Server...");
        ServerLoader loader = new ServerLoader();
        // Proxy properties go in before check() so the later URL connections see them.
        loader.takeProxySettings();
        loader.check();
        say("checked, " + status);
        try {
            // After an update the process relaunches through the batch file; exit happens only if
            // exec did not throw, otherwise execution falls through and starts the server in this
            // process.
            if (status == UPLOADED) {
                JOptionPane.showMessageDialog(null,
                                              "Update has been completed. The program will now restart.",
                                              "Update has been completed",
                                              JOptionPane.INFORMATION_MESSAGE);
                try {
                    Runtime.getRuntime().exec("runServer.bat");
                    System.exit(0);
                } catch (Exception exc) {
                    System.out.println("restart Exception: " + exc);
                }
            } else if (status == FAILED) {
                System.out.println("Warning: software updating failed");
                JOptionPane.showOptionDialog(null,
                                             "Upload failed: server is unreachable now. Check your [settings] file.",
                                             "Error: unable to upload",
                                             JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
                                             null, null, null);
            }
            say("starting...");
            loader.setVisible(false);
            try {
                // Throwable is caught here so that errors, not only exceptions, from the server
                // constructor are reported.
                new CSServer(loader.
                    current_version, 4);
            } catch (Throwable exc) {
                say("can't start: " + exc);
                exc.printStackTrace();
            }
        }
        catch (Exception exc) {
            say("Exception: " + exc.toString());
        }
        catch (Error err) {
            say("Error: " + err.toString());
        }
    }

    /**
     * A readable file holding more than 100 bytes counts as present; a missing file throws, is
     * logged, and yields false.
     */
    private boolean isLibExists() {
        boolean b = false;
        try {
            FileInputStream fis = new FileInputStream(libraryFile);
            int num = fis.available();
            if (num > 100) {
                b = true;
            }
            fis.close();
        } catch (Exception exc) {
            say("isLibExists Exc: " + exc.toString());
        }
        return b;
    }

    /**
     * The dialog is built and shown at once; an exception from jbInit is printed and the dialog is
     * still shown.
     */
    public ServerLoader() {
        setTitle("Vuechat Server Loader");
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setVisible(true);
        setResizable(false);
    }

    private void jbInit() throws Exception {

        emptyBorder1 = BorderFactory.createEmptyBorder();
        emptyBorder2 = BorderFactory.createEmptyBorder();
        labelBorder = BorderFactory.createEmptyBorder(5, 5, 5, 0);
        progressBorder = BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white,
                                                     new Color(142, 142, 142)),
                                                     BorderFactory.
                                                     createEmptyBorder(0, 0, 0, 0));
        statusL.setBackground(new Color(200, 215, 230));
        statusL.setBorder(labelBorder);
        statusL.setHorizontalAlignment(SwingConstants.LEFT);
        statusL.setHorizontalTextPosition(SwingConstants.CENTER);
        statusL.setText("Loading files...");

        getContentPane().setBackground(new Color(200, 215, 230));
        Dimension scr_dim = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(w, h);
        // Centres the dialog, e.g. a 1920x1080 screen gives cw=960, ch=540, so the location is
        // (960-135, 540-30) = (825, 510).
        int cw = scr_dim.width / 2;
        int ch = scr_dim.height / 2;
        setLocation(cw - w / 2, ch - h / 2);
        // Two rows: status label on top, progress bar below, and the bar stays hidden until a
        // download starts.
        getContentPane().setLayout(new GridLayout(2, 1));
        progressBar.setBackground(new Color(200, 215, 230));
        progressBar.setBorder(progressBorder);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        this.getContentPane().add(this.statusL);
        this.getContentPane().add(this.progressBar);
        progressBar.setVisible(false);

    }

    /**
     * Decides the status. "net" marks a failed version fetch and leaves NO_CHANGES. Otherwise,
     * e.g. recorded version 1.2 against remote 1.3, or a missing or tiny jar, triggers updateLib.
     */
    public void check() {
        loadSettings();
        // Reset before deciding, so the status never reflects an earlier call.
        status = NO_CHANGES;
        String net_v = readNetVersion();
        boolean exists = isLibExists();
        if (!net_v.equals("net")) {
            if (!net_v.equals(current_version) || !exists) {
                try {
                    System.out.println("loading library...");
                    updateLib(net_v);
                    System.out.println("ok.");
                    status = UPLOADED;
                } catch (Exception exc) {
                    say("uploading exc: " + exc.toString());
                    status = FAILED;
                }
            }
        }
    }

    /**
     * Reads "key: value" lines, splitting at the first colon and trimming both sides, e.g.
     * "version: 2.1" gives param "version", value "2.1". A URL value keeps its own colons because
     * only the first one splits. Lines without a colon and unknown keys are skipped, and a
     * repeated key keeps its last value.
     */
    private void loadSettings() {
        try {
            FileInputStream fis = new FileInputStream(settingsFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String str;
            while ( (str = br.readLine()) != null) {
                int num = str.indexOf(":");
                if (num == -1) {
                    continue;
                }
                String param = str.substring(0, num).trim();
                String value = str.substring(num + 1).trim();

                if (param.equals("lib_url")) {
                    libraryUrl = value;
                }
                else if (param.equals("ver_url")) {
                    versionUrl = value;
                }
                else if (param.equals("debug")) {
                    // Any value other than exactly "yes" turns debug output off.
                    DEBUG = value.equals("yes");
                }
                else if (param.equals("version")) {
                    current_version = value;
                }
                else if (param.equals("base host")) {
                    base_host = value;
                }
            }
            fis.close();
        } catch (Exception exc) {
            say("readSettings: " + exc.toString());
        }
    }

    /**
     * Returns the first line of the response, or "net" when the URL is empty, malformed or
     * unreachable.
     */
    private String readNetVersion() {
        String ver = "net";
        try {
            DataInputStream dis = new DataInputStream(new URL(versionUrl).openStream());
            ver = dis.readLine();
            dis.close();
        } catch (Exception exc) {
            say("readLocalVer: " + exc.toString());
        }
        return ver;
    }

    /**
     * Reads the whole jar into memory before opening the local file, so a network failure during
     * the download throws before the existing jar is touched. The version is recorded only after
     * the jar is written, so a failed write leaves the old version and the next run tries again.
     */
    private void updateLib(String new_ver) throws Exception {
        DataInputStream dis = new DataInputStream(new URL(libraryUrl).openStream());
        say("uploading..");
        this.statusL.setText("Loading updates from the server...");
        this.progressBar.setVisible(true);
        // the whole library is downloaded before the old file is replaced
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i;
        try {
            while ( (i = dis.read()) >= 0) {
                bos.write(i);
            }
        } finally {
            dis.close();
        }
        FileOutputStream fos = new FileOutputStream(libraryFile);
        try {
            bos.writeTo(fos);
        } finally {
            fos.close();
        }
        say("library saved");
        this.statusL.setText("New library is uploaded.");
        this.progressBar.setVisible(false);

        // modify version
        Vector strs = new Vector();
        FileInputStream fis = new FileInputStream(settingsFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String str;
        int num;
        // Every line whose trimmed key is "version" is dropped; all other lines, including blank
        // or colon-less ones, are kept verbatim and in order.
        while ( (str = br.readLine()) != null) {
            num = str.indexOf(":");
            if (num != -1) {
                String param = str.substring(0, num).trim();
                if (param.equals("version")) {
                    continue;
                }
            }
            strs.addElement(str);
        }
        fis.close();
        fos = new FileOutputStream(settingsFile);
        PrintWriter pw = new PrintWriter(fos);
        for (i = 0; i < strs.size(); i++) {
            pw.println(strs.elementAt(i));
            pw.flush();
        }
        // The new version goes last, so any number of earlier version lines collapses into one.
        pw.println("version: " + new_ver);
        pw.flush();
        fos.close();
        // Updating the field lets main pass the new version to CSServer without rereading the
        // file.
        current_version = new_ver;
    }

    /**
     * Reads "key=value" lines with no trimming, so only exact keys such as "proxy host" match.
     * SOCKS maps to 1, HTTP or HTTPS to 2, any other value is parsed as a number, and an
     * unparsable value leaves the earlier one. Only type 1 is applied, as java.net SOCKS system
     * properties; a missing file is logged and no proxy is set.
     */
    public void takeProxySettings() { // from file "proxy"
        try {
            int typeProxy = 0;
            String proxyHost = "";
            int proxyPort = 0;

            FileInputStream fis = new FileInputStream("proxy");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String str;
            while ( (str = br.readLine()) != null) {
                int num = str.indexOf("=");
                if (num == -1) {
                    continue;
                }
                String key = str.substring(0, num);
                String value = str.substring(num + 1);
                if (key.equals("proxy type")) {
                    if (value.toUpperCase().equals("SOCKS")) {
                        typeProxy = 1;
                    }
                    else if (value.toUpperCase().equals("HTTP") ||
                             value.toUpperCase().equals("HTTPS")) {
                        typeProxy = 2;
                    }
                    else {
                        try {
                            typeProxy = Integer.parseInt(value);
                        } catch (Exception e) {}
                    }
                }
                else if (key.equals("proxy host")) {
                    proxyHost = value;
                }
                else if (key.equals("proxy port")) {
                    try {
                        // An unparsable port leaves the earlier value, initially 0.
                        proxyPort = Integer.parseInt(value);
                    } catch (Exception e) {}
                }
            }
            fis.close();
            if (typeProxy == 1) {
                Properties sprop = System.getProperties();
                sprop.put("socksProxySet", "true");
                sprop.put("socksProxyHost", proxyHost);
                sprop.put("socksProxyPort", "" + proxyPort);
                say("proxy server settings applied: " + proxyHost + ":" + proxyPort);
                System.setProperties(sprop);
            }
        } catch (Exception e) {
            say("Exception in proxy file read: " + e.toString());
        }
    }

    /**
     * Prints only while DEBUG is set.
     */
    public static void say(String msg) {
        if (DEBUG) {
            System.out.println(msg);
        }
    }

    /**
     * Unlike say, always prints.
     */
    public static void err(String msg) {
        System.out.println(msg);
    }

}
