import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;

/**
 * AppFrame is a minimal application container frame for stand-alone applications
 * with a client area.
 *
 */

public class AppFrame extends Frame implements WindowListener, Serializable {
	public void windowIconified(WindowEvent event) {
	}
	
	public void windowActivated(WindowEvent event) {
	}
	
	public void windowDeiconified(WindowEvent event) {
	}
	
	public void windowClosed(WindowEvent event) {
	}
	
	public void windowOpened(WindowEvent event) {
	}
	
	public void windowClosing(WindowEvent event) {
		dispose();
	}

	public void windowDeactivated(WindowEvent event) {
	}

	/** Constructs an AppFrame with a client component, a title and command line arguments.
	 * The arguments are parsed into the system properties.
	 * @param client Component
	 * @param title String
	 * @param args String[]
	 */

	public AppFrame(Component client, String title, String[] args) {
		super(title);

		if (args != null) {
			parseArgs(args, System.getProperties());
		}

		if (client != null) {
			add(client, "Center");
		}
		addWindowListener(this);
	}

	/** Sets client area bounds of the AppFrame.
	 * @param x int
	 * @param y int
	 * @param w int
	 * @param h int
	 */
	public void setClientBounds(int x, int y, int w, int h) {
		setClientBounds(new Rectangle(x, y, w, h));
	}

	/** Sets client area bounds of the AppFrame.
	 *<p>
	 * The insets of the frame are added to the size of the client area.
	 * @param clientbounds Rectangle
	 */
	public void setClientBounds(Rectangle clientbounds) {
		Insets insets = getInsets();
		int ih = insets.bottom + insets.top;
		int iw = insets.left + insets.right ;
		super.setBounds(
		    clientbounds.x
		    ,  clientbounds.y
		    , clientbounds.width + iw
		    , clientbounds.height + ih
		);
	}
	
	/** Sets client size of the AppFrame.
	 * @param w int
	 * @param h int
	 */
	public void setClientSize(int w, int h) {
		Insets insets = getInsets();
		int ih = insets.bottom + insets.top;
		int iw = insets.left + insets.right ;

		super.setSize(w + iw, h + ih);
	}

	/** Decode command line parameters into properties.
	* @param args String[]
	* @param p Properties
	*/
	public static void parseArgs (String[] args, Properties p) {
		if (args != null && args.length != 0) {
			if (args.length > 0) {
			}
			
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg.equals("<") && (i +1) < args.length ) {
					arg = args[++i];
					p.put("stdin", arg);
					continue;
				}
				
				if (arg.equals(">") && (i + 1) < args.length) {
					arg = args[++i];
					p.put("stdout", arg);
					continue;
				}
				
				int k = arg.indexOf('=');
				if (k > -1) {
					String key = arg.substring(0, k).toLowerCase();
					arg = arg.substring(k + 1);
					if (arg.startsWith("\"")) {
						arg = arg.substring(1);
					}
					if (arg.endsWith("\"")) {
						arg = arg.substring(0, arg.length() - 1);
					}
					p.put(key, arg);
				} else {
					p.put("model", arg);
				}
			}
		}
	}
	
	/** Sets frame position on screen; coordinates out of range are reset to 10.
	 * @param x int
	 * @param y int
	 */
	public void setLocation(int x, int y) {
		if (x < 0 || x > 635) {
			x = 10;
		}
		
		if (y < 0 || y > 475) {
			y = 10;
		}
		
		super.setLocation(x, y);
	}

	/** The geometries read from the file named by the <code>model</code> property, null when none was read. */
	public static Base[] model;

	/** Starts the program stand-alone: <code>applet=ClassName</code> runs that applet in the frame,
	 * its parameters read from the other arguments; <code>width=</code> and <code>height=</code> size it.
	 * <code>model=file</code> (or a bare file name) is read with GraphicsParser into <code>model</code>;
	 * without an applet the viewer shows it with the scene read, or opens empty.
	 * @param args String[]
	 */
	public static void main(String[] args) throws Exception {
		final AppFrame frame = new AppFrame(null, "", args);
		String name = System.getProperty("applet");
		final Applet applet = name == null ? null : (Applet) Class.forName(name).getDeclaredConstructor().newInstance();
		ResourceStrings.init(applet, frame);
		String file = System.getProperty("model");
		GraphicsParser parser = new GraphicsParser();
		if (file != null && (model = parser.parseScene(new BufferedReader(new FileReader(file)))) == null) {
			System.err.println("Cannot read the plot in " + file);
		}
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				if (applet != null) {
					applet.stop();
					applet.destroy();
				}
				System.exit(0);
			}
		});
		if (applet == null) {
			// the viewer, on the plot read or empty
			ViewMapper display = new ViewMapper();
			display.show(model, parser.getScene());
			frame.setTitle(display.scene.title != null ? display.scene.title : file != null ? file : "");
			frame.add(display, "Center");
			frame.addNotify();
			frame.setClientSize(Integer.parseInt(System.getProperty("width", "600")), Integer.parseInt(System.getProperty("height", "600")));
			frame.setVisible(true);
			display.requestFocus();
			return;
		}
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String key) { return System.getProperty(key.toLowerCase()); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int w, int h) { }
		});
		frame.setTitle(name);
		frame.add(applet, "Center");
		applet.setSize(Integer.parseInt(System.getProperty("width", "760")), Integer.parseInt(System.getProperty("height", "500")));
		// Hidden and on the event thread, so that no paint reaches the applet before init has made its buffers.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				applet.setVisible(false);
				frame.addNotify();
				applet.init();
				applet.setVisible(true);
				frame.setClientSize(applet.getWidth(), applet.getHeight());
				frame.setVisible(true);
				applet.start();
				applet.repaint();
			}
		});
	}
}
