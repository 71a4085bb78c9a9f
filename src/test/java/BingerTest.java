/*
 * JUnit tests of the Binger game. Each test opens it through a runnable, finds the showing frame
 * and the applet inside it, then acts by posting action, adjustment and item events to the system
 * event queue. Results are read back from Binger's private fields by reflection, so a renamed
 * field breaks a test by name. Replay and input run apart from the test thread, so checks either
 * poll with waitFor under a ten-second limit or call sync to let the event thread catch up. After
 * each test, close undoes what open and the test set up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the real game as a user does: through Binger.main (or the applet host), its buttons, checkbox
// and scrollbars, each event posted to the AWT event queue as a press would be.
public class BingerTest {

	/**
	 * Indexed by colour number: colors[i] is the plain background of buttons[i], and (i + 1) %
	 * colors.length always names a different colour.
	 */
	private final Color[] colors = { Color.red, Color.blue, Color.yellow, Color.green };
	/**
	 * Read when the instance is built, before any test changes it, so close can put it back after
	 * the German test.
	 */
	private final Locale locale = Locale.getDefault();
	private Frame window;
	private Applet binger;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void close() {
		// The locale is restored first, so a failure below cannot leave it changed. binger and
		// window stay null if open never got that far.
		Locale.setDefault(locale);
		if (binger != null)
			binger.stop();
		if (window != null)
			window.dispose();
	}

	private void open(Runnable main) {
		main.run();
		// Frame.getFrames also returns frames from earlier tests that are already disposed, so
		// only a showing frame counts. get() fails the test if main showed none.
		window = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
		// Binger.main's window may be a JFrame, whose children sit in its content pane, while
		// AppletHost adds the applet straight to a Frame. Either way the applet must be the first
		// child.
		Container pane = window instanceof JFrame ? ((JFrame) window).getContentPane() : window;
		binger = (Applet) pane.getComponent(0);
	}

	// The game at full speed, so that every delay is 1 ms.
	private void openFast() {
		open(() -> Binger.main(new String[0]));
		scroll("speedScroller", 200);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) {
		try {
			// Uses the runtime class, so this also works when Binger was loaded by another class
			// loader and a cast to the test's Binger would fail. Only fields declared in that
			// class itself are found.
			Field field = binger.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(binger);
		} catch (ReflectiveOperationException e) {
			// Turns a wrong field name into a test failure rather than an error.
			throw new AssertionError(e);
		}
	}

	private void post(AWTEvent event) {
		// Posting queues the event for the event thread, so the handler has not run on return;
		// callers use sync or waitFor before they check anything.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
	}

	// Returns once the event thread has handled every event posted before.
	private void sync() {
		try {
			// Must not run on the event thread, where invokeAndWait throws.
			EventQueue.invokeAndWait(() -> {
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void press(Button button) {
		// Carries the label as its command, as a real press of the button would.
		post(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	private void press(int color) {
		// Index is the colour number stored in colorList, so press(sequence().get(i)) presses the
		// colour the game showed.
		press(this.<Button[]>field("buttons")[color]);
	}

	private void pressStart() {
		press(this.<Button>field("newGameButton"));
	}

	private void scroll(String scrollbar, int value) {
		Scrollbar source = field(scrollbar);
		// The value is set first so that the scrollbar itself and the event agree, whichever one
		// the handler reads.
		source.setValue(value);
		post(new AdjustmentEvent(source, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
		// The new speed or level has taken effect before the test goes on.
		sync();
	}

	private void tickSound(boolean state) {
		Checkbox source = field("soundOption");
		source.setState(state);
		post(new ItemEvent(source, ItemEvent.ITEM_STATE_CHANGED, source,
				state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		sync();
	}

	private void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before the clock, so one that already holds returns at once
		// even after the deadline.
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	private String label() {
		return this.<Label>field("centerLabelNorth").getText();
	}

	private List<Integer> sequence() {
		return new ArrayList<>(this.<Vector<Integer>>field("colorList"));
	}

	private void waitForInput(int length) {
		// A round is ready once colorList has that many entries and the label shows the "? ? ?"
		// prompt that follows the replay.
		waitFor("round " + length, () -> sequence().size() == length && label().equals("? ? ?"));
	}

	private List<String> optionLabels() {
		// The options panel must be the applet's first component. Label order puts the speed
		// percentage at index 2 and the start level at index 4.
		return Arrays.stream(((Container) binger.getComponent(0)).getComponents()).filter(c -> c instanceof Label)
				.map(c -> ((Label) c).getText()).collect(Collectors.toList());
	}

	// A clip is set halfway while it is still; a play rewinds it, so a moved position shows a play.
	private void markHalfway(Clip clip) {
		// For example, a clip of 100 frames is set to frame 50.
		clip.setFramePosition(clip.getFrameLength() / 2);
	}

	private boolean played(Clip clip) {
		return clip.getFramePosition() != clip.getFrameLength() / 2;
	}

	private Button button(Color color) {
		// Only valid while no button is flashing, since a flash changes its background.
		return Arrays.stream(this.<Button[]>field("buttons")).filter(b -> b.getBackground().equals(color)).findFirst()
				.get();
	}

	@Test
	public void mainOpensTheGameWindow() {
		open(() -> Binger.main(new String[0]));
		assertEquals("Binger", window.getTitle());
		assertEquals(640, window.getWidth());
		assertEquals(480, window.getHeight());
		// The default speed shows as 70%, and the default start level as 1.
		assertEquals(Arrays.asList("Options", "Speed", "70%", "Start level", "1"), optionLabels());
		Checkbox sound = field("soundOption");
		assertEquals("Sound", sound.getLabel());
		assertTrue(sound.getState());
		Button start = field("newGameButton");
		assertEquals("Start Game", start.getLabel());

		Component center = field("centerPanel");
		// Layout happens after the frame is shown, so positions mean nothing until the centre
		// panel has a width.
		waitFor("layout", () -> center.getWidth() > 0);
		assertTrue(button(Color.red).getY() < center.getY());
		assertTrue(button(Color.yellow).getY() > center.getY());
		assertTrue(button(Color.green).getX() < center.getX());
		assertTrue(button(Color.blue).getX() > center.getX());
		// The Start button sits flush with the applet's bottom edge.
		assertEquals(binger.getHeight(), start.getY() + start.getHeight());
		Image first = this.<Image[]>field("images")[0];
		assertSame(first, field("image"));
		// Toolkit images load in the background, and getWidth returns -1 until the size is known.
		waitFor("the first image", () -> first.getWidth(null) > 0);
	}

	@Test
	public void startGameReplaysTheFirstColourThenWaitsForInput() {
		open(() -> Binger.main(new String[0]));
		Clip beep = field("clipBeep");
		Clip[] dials = field("clips");
		markHalfway(beep);
		Arrays.stream(dials).forEach(this::markHalfway);
		// A Vector, because the listeners run on the event thread while the test thread reads.
		List<Color> flashes = new Vector<>();
		for (Button button : this.<Button[]>field("buttons"))
			button.addPropertyChangeListener("background", e -> flashes.add((Color) e.getNewValue()));

		pressStart();
		// The label reads "(1)" while the one-colour sequence replays.
		waitFor("(1)", () -> label().equals("(1)"));
		assertFalse(this.<Button>field("newGameButton").isEnabled());
		assertFalse(this.<Scrollbar>field("startLevelScroller").isEnabled());
		// Colour presses are refused while the sequence replays.
		assertFalse(Arrays.stream(this.<Button[]>field("buttons")).anyMatch(Component::isEnabled));

		waitFor("? ? ?", () -> label().equals("? ? ?"));
		assertTrue(Arrays.stream(this.<Button[]>field("buttons")).allMatch(Component::isEnabled));
		int color = sequence().get(0);
		assertTrue(flashes.contains(colors[color]));
		assertTrue(played(beep));
		assertTrue(played(dials[color]));
	}

	// Sounds are read through Binger's own class loader, so one that looks in the folder first gets
	// the red dial (and with it the beep) that cannot be decoded and the blue one that no line plays.
	@Test
	public void aGameWithSoundsThatCannotPlayGoesOnWithoutThem() throws Exception {
		folder.newFile("dial0.wav");
		// A mono 64-bit float format, 8 bytes a frame, so 100 frames fill the 800-byte array.
		AudioFormat doubles = new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, 8000, 64, 1, 8, 8000, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), doubles, 100),
				AudioFileFormat.Type.WAVE, folder.newFile("dial1.wav"));
		URL classes = Binger.class.getProtectionDomain().getCodeSource().getLocation();
		// The platform loader as parent keeps the test's own copy of Binger out, so the game is
		// loaded afresh and finds the folder's sounds first.
		ClassLoader loader = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL(), classes },
				ClassLoader.getPlatformClassLoader());
		open(() -> {
			try {
				loader.loadClass("Binger").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		scroll("speedScroller", 200);
		pressStart();
		// Reaching round 2 shows that the bad sounds neither stop the replay nor the check of a
		// press.
		waitForInput(1);
		press(sequence().get(0));
		waitForInput(2);
	}

	@Test
	public void matchingTheSequenceApplaudsAndAddsAColour() {
		open(() -> Binger.main(new String[0]));
		// 20 ms a frame, long enough for the polling below to see every applause image.
		scroll("speedScroller", 181);
		pressStart();
		waitForInput(1);
		int color = sequence().get(0);
		Button button = this.<Button[]>field("buttons")[color];
		List<Color> flashes = new Vector<>();
		button.addPropertyChangeListener("background", e -> flashes.add((Color) e.getNewValue()));

		press(color);
		Set<Object> shown = new HashSet<>();
		waitFor("round 2", () -> {
			// The image is sampled on every poll, so each one shown before round 2 is caught.
			shown.add(field("image"));
			return sequence().size() == 2;
		});
		// A pressed button shows this exact colour at some point.
		assertTrue(flashes.contains(colors[color].darker().brighter()));
		assertEquals(new HashSet<>(Arrays.asList(this.<Image[]>field("images"))), shown);

		waitForInput(2);
		for (int c : sequence())
			press(c);
		waitForInput(3);
	}

	@Test
	public void aWrongPressEndsTheGameWithTheMatchedLength() {
		openFast();
		pressStart();
		waitForInput(1);
		press(sequence().get(0));
		waitForInput(2);
		// Presses a colour other than the second one, so the matched length is 1.
		press((sequence().get(0) + 1) % colors.length);
		// The wrong press is judged by the event handler itself, so sync alone is enough here.
		sync();

		assertEquals("Game Over: Score 1", label());
		Button[] buttons = field("buttons");
		for (int c = 0; c < colors.length; c++)
			assertEquals(colors[c], buttons[c].getBackground());
		assertTrue(this.<Button>field("newGameButton").isEnabled());
		assertTrue(this.<Scrollbar>field("startLevelScroller").isEnabled());

		pressStart();
		waitForInput(1);
	}

	@Test
	public void untickedSoundPlaysNoDialUntilTickedAgain() {
		openFast();
		Clip[] dials = field("clips");
		Arrays.stream(dials).forEach(this::markHalfway);
		tickSound(false);
		pressStart();
		waitForInput(1);
		int color = sequence().get(0);
		// The replay ran with sound unticked, so the shown colour's dial never moved.
		assertFalse(played(dials[color]));

		tickSound(true);
		press(color);
		// Ticking sound again takes effect at the very next press.
		waitFor("the dial", () -> played(dials[color]));
	}

	@Test
	public void speedSetsTheLabelAndEveryDelay() {
		openFast();
		assertEquals("100%", optionLabels().get(2));
		// Timing starts before the press and covers the whole replay of round 1.
		long start = System.currentTimeMillis();
		pressStart();
		waitForInput(1);
		// At the default speed the replay of one colour alone takes about a second.
		assertTrue(System.currentTimeMillis() - start < 500);
	}

	@Test
	public void startLevelSetsTheFirstRoundsLength() {
		openFast();
		// With level 3 the first round already holds three colours.
		scroll("startLevelScroller", 3);
		assertEquals("3", optionLabels().get(4));
		pressStart();
		waitForInput(3);
	}

	@Test
	public void germanLocaleTranslatesTheInterface() {
		// Set before the game opens, so its texts are chosen in German; close restores the old
		// locale.
		Locale.setDefault(Locale.GERMAN);
		openFast();
		assertEquals(Arrays.asList("Einstellungen", "Geschwindigkeit", "100%", "Beginn in Runde", "1"),
				optionLabels());
		assertEquals("Ton", this.<Checkbox>field("soundOption").getLabel());
		assertEquals("Spiel Start", this.<Button>field("newGameButton").getLabel());
		pressStart();
		waitForInput(1);
		press((sequence().get(0) + 1) % colors.length);
		sync();
		// A wrong first entry matches nothing, so the score is 0.
		assertEquals("Spiel Ende: Punkte 0", label());
	}

	@Test
	public void appletHostPlaysTheGameUntilItStops() {
		open(() -> AppletHost.main(new String[0]));
		scroll("speedScroller", 200);
		Image first = this.<Image[]>field("images")[0];
		waitFor("the first image", () -> first.getWidth(null) > 0);
		// Sounds are AudioClips from the code base, not the standalone Clips.
		Arrays.stream(this.<Object[]>field("dials")).forEach(dial -> assertNotNull(dial));
		// In the applet, the standalone Clip slots stay empty.
		Arrays.stream(this.<Object[]>field("clips")).forEach(clip -> assertNull(clip));

		pressStart();
		waitForInput(1);
		press(sequence().get(0));
		waitForInput(2);
		// The host's window closing calls stop(); unlike main's, it does not end the VM.
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		// gameOver is read as a Boolean and unboxed by waitFor.
		waitFor("the game to end", () -> field("gameOver"));
	}

	@Test
	public void pressesAfterTheWholeSequenceAreIgnored() {
		open(() -> Binger.main(new String[0]));
		pressStart();
		waitForInput(1);
		int color = sequence().get(0);
		List<Throwable> failures = new Vector<>();
		// An exception thrown while the event thread handles either press would reach this handler
		// rather than the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
		try {
			press(color);
			press((color + 1) % colors.length);
			sync();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals(Collections.emptyList(), failures);
		// The press after the full sequence is neither counted nor judged.
		assertEquals(1, (int) field("buttonCounter"));
		assertNotEquals("Game Over: Score 0", label());
		// The game is still running, so Start stays disabled.
		assertFalse(this.<Button>field("newGameButton").isEnabled());
	}
}
