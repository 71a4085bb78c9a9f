// Stand-in for an applet host (Java 17 has none): it does only the host's part for Binger, a code base
// beside Binger.class, images through the Toolkit, sounds through Applet.newAudioClip, and
// init()/start() on opening, stop()/destroy() on closing. What else the interfaces require answers nothing.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletHost implements AppletStub, AppletContext {

	public static void main(String[] args) {
		Binger binger = new Binger();
		binger.setStub(new AppletHost());
		Frame frame = new Frame("Binger");
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				binger.stop();
				binger.destroy();
				frame.dispose();
			}
		});
		frame.add(binger);
		frame.setSize(640, 480);
		binger.init();
		binger.start();
		frame.setVisible(true);
	}

	public URL getCodeBase() {
		// Names resolve beside Binger.class, in the jar or the classes folder.
		return Binger.class.getResource("Binger.class");
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public String getParameter(String name) {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
