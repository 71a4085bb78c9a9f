/*
 * A memory game with four colored buttons that runs as an applet or, through main, inside a
 * window. init builds the board, the options row and the New Game button, and loads five pictures
 * and the sound clips. A New Game press goes through start() to launch a thread running run(),
 * which adds one random color per round, replays the whole sequence with showColorList, then waits
 * while ButtonListener, on the AWT event thread, checks each press against colorList. The two
 * threads share colorList, colorListCounter, buttonCounter, speed, soundOn and the game field,
 * which doubles as the stop flag. After a wrong press ButtonListener calls stop() and waits for
 * gameOver before showing the score.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFrame;

public class Binger extends Applet implements Runnable {

	private static final long serialVersionUID = 7527515472137824434L;

	private final String sNewGame_en = "Start Game";
	private final String sNewGame_de = "Spiel Start";
	private final String sEndScore_en = "Game Over: Score ";
	private final String sEndScore_de = "Spiel Ende: Punkte ";
	private final String sSound_en = "Sound";
	private final String sSound_de = "Ton";
	private final String sSpeed_en = "Speed";
	private final String sSpeed_de = "Geschwindigkeit";
	private final String sStartLevel_en = "Start level";
	private final String sStartLevel_de = "Beginn in Runde";
	private final String sOptions_en = "Options";
	private final String sOptions_de = "Einstellungen";

	/**
	 * Indexed by the red, blue, yellow and green constants below, the same indices used for
	 * buttons, dials and clips.
	 */
	private final Color[] colors = { Color.red, Color.blue, Color.yellow, Color.green };
	private final int red = 0, blue = 1, yellow = 2, green = 3;
	private final int numButtons = 4, numAudioClips = 4, numImages = 5;
	private final int optionsFontSize = 10;
	private final int centerLabelNorthFontSize = 14;
	private final int newGameButtonFontSize = 18;
	/**
	 * maxSpeed caps speed, and most delays use the unit maxSpeed - speed + 1 milliseconds: speed
	 * 140 gives 61 ms, speed 200 gives 1 ms.
	 */
	private final int minApplause = 10, maxApplause = 3, maxSpeed = 200, maxStartLevel = 20;
	/**
	 * Multipliers of that delay unit.
	 */
	private final int pauseFlash = 2, pauseAfterBlink = 6, pauseBeforeBlink = 10, pauseAfterAll = 10;

	/**
	 * lang is compared with lang_de to choose the German or the English strings.
	 */
	private String lang, lang_de;
	/**
	 * run and showColorList keep looping only while this still refers to their own thread, so
	 * setting it to null ends a game.
	 */
	private Thread game;
	/**
	 * Set by run when its loop exits; ButtonListener polls it before showing the final score.
	 */
	private volatile boolean gameOver = false;

	private Button[] buttons = new Button[numButtons];
	private AudioClip audioBeep;
	private AudioClip[] dials = new AudioClip[numAudioClips];
	private Clip clipBeep;
	private Clip[] clips = new Clip[numAudioClips];
	private AudioFormat formatBeep;
	private AudioFormat[] audioFormats = new AudioFormat[numAudioClips];
	private DataLine.Info infoBeep;
	private DataLine.Info[] dlInfos = new DataLine.Info[numAudioClips];
	/**
	 * main sets this to false, which makes init load resources through the class loader and
	 * javax.sound instead of the applet methods.
	 */
	private boolean isApplet = true;

	/**
	 * Kept equal to the number of entries in colorList.
	 */
	private int colorListCounter = 0;
	private Vector<Integer> colorList = new Vector<Integer>();
	/**
	 * Index in colorList of the next color the player must press.
	 */
	private int buttonCounter = 0;
	private ButtonListener buttonListener = new ButtonListener();
	private Panel panel = new Panel();
	private Color panelBackground = Color.white;
	private Button newGameButton = new Button();
	private Panel centerPanel = new Panel();
	private Label centerLabelNorth = new Label();
	private ImageApplet imageApplet = new ImageApplet();
	private Image image;
	private Image[] images = new Image[numImages];
	private Checkbox soundOption = new Checkbox();
	private Scrollbar speedScroller;
	private Label speedValueLabel;
	private int speed = 140;
	private int startLevel = 1;
	private Scrollbar startLevelScroller;
	private Label startLevelValueLabel;
	/**
	 * startManual lets start() launch a game only after a New Game press, since a container also
	 * calls start() itself.
	 */
	private boolean startManual = false, soundOn = true;

	public static void main(String[] args) {
		Binger binger = new Binger();
		JFrame frame = new JFrame();
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		// Must be set before init(), which branches on it when loading images and sounds.
		binger.isApplet = false;
		binger.init();
		if (binger.lang.equals(binger.lang_de))
			frame.setTitle("Binger");
		else
			frame.setTitle("Binger");
		frame.getContentPane().add(binger);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}

	public void playSoundClip(AudioClip audioClip, Clip clip) {
		// An applet plays through AudioClip. A standalone run uses the javax.sound Clip loaded in
		// init(), and stays silent where that clip could not be loaded.
		if (isApplet)
			audioClip.play();
		else if (clip != null) {
			// Rewinds so each play begins at the start of the clip rather than at the position
			// where the last play stopped.
			clip.setFramePosition(0);
			clip.loop(0);
			clip.start();
		}
	}

	public void init() {

		lang = Locale.getDefault().getLanguage();
		lang_de = Locale.GERMAN.getLanguage();

		// The component font can be null here; in that case every font change in init is skipped
		// and the default fonts stay.
		Font font = this.getFont();
		if (font != null) {
			font = new Font(font.getName(), Font.BOLD, newGameButtonFontSize);
		}
		if (font != null) {
			newGameButton.setFont(font);
		}

		if (lang.equals(lang_de)) {
			newGameButton.setLabel(sNewGame_de);
		} else {
			newGameButton.setLabel(sNewGame_en);
		}

		// Loads Binger1.jpg to Binger5.jpg; images[0] is the resting picture and the others are
		// shown during applause.
		for (int im = 0; im < numImages; im++) {
			String imFile = "Binger" + (im + 1) + ".jpg";

			if (isApplet) {
				images[im] = getImage(getCodeBase(), imFile);
			} else {

				URL url = this.getClass().getClassLoader().getResource(imFile);

				images[im] = Toolkit.getDefaultToolkit().getImage(url);
			}
		}
		image = images[0];

		// dial0.wav to dial3.wav line up with the color indices. beep1.wav is loaded only during
		// the red pass, inside the same try, so a failure loading dial0 also leaves the beep
		// unloaded.
		for (int iac = 0; iac < numAudioClips; iac++) {
			String iacFile = "dial" + iac + ".wav";

			if (isApplet) {
				dials[iac] = getAudioClip(getCodeBase(), iacFile);
				if (iac == red) {
					audioBeep = getAudioClip(getCodeBase(), "beep1.wav");
				}
			} else {
				URL url = this.getClass().getClassLoader().getResource(iacFile);

				try (AudioInputStream ais = AudioSystem.getAudioInputStream(url)) {
					audioFormats[iac] = ais.getFormat();
					dlInfos[iac] = new DataLine.Info(Clip.class, audioFormats[iac]);
					clips[iac] = (Clip) AudioSystem.getLine(dlInfos[iac]);
					clips[iac].open(ais);
					if (iac == red) {
						url = this.getClass().getClassLoader().getResource("beep1.wav");
						AudioInputStream aisBeep = AudioSystem.getAudioInputStream(url);
						formatBeep = aisBeep.getFormat();
						infoBeep = new DataLine.Info(Clip.class, formatBeep);
						clipBeep = (Clip) AudioSystem.getLine(infoBeep);
						clipBeep.open(aisBeep);
						aisBeep.close();
					}
				} catch (LineUnavailableException e1) {
					e1.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (UnsupportedAudioFileException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					// No line plays this format, e.g. on a machine without a sound device.
					e.printStackTrace();
				}
			}
		}

		buttons[red] = new Button();
		buttons[blue] = new Button();
		buttons[yellow] = new Button();
		buttons[green] = new Button();

		// Put the buttons on and set their colors
		buttons[red].setBackground(colors[red]);
		buttons[blue].setBackground(colors[blue]);
		buttons[yellow].setBackground(colors[yellow]);
		buttons[green].setBackground(colors[green]);

		// Add listener objects
		buttons[red].addActionListener(buttonListener);
		buttons[blue].addActionListener(buttonListener);
		buttons[yellow].addActionListener(buttonListener);
		buttons[green].addActionListener(buttonListener);

		setLayout(new BorderLayout());

		if (font != null) {
			font = new Font(font.getName(), Font.BOLD, centerLabelNorthFontSize);
		}
		if (font != null) {
			centerLabelNorth.setFont(font);
		}
		centerLabelNorth.setAlignment(Label.CENTER);

		centerPanel.setLayout(new BorderLayout());
		centerPanel.add("Center", imageApplet);
		centerPanel.add("North", centerLabelNorth);

		// Lays out a cross: red at the top (1,0), green on the left (0,1), the image panel in the
		// middle (1,1), blue on the right (2,1) and yellow at the bottom (1,2); equal weights give
		// each cell an equal share of space.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		panel.setLayout(gridbag);

		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.ipadx = 1;
		constraints.ipady = 1;
		buildConstraints(constraints, 1, 0, 1, 1, 1, 1);
		gridbag.setConstraints(buttons[red], constraints);

		buildConstraints(constraints, 0, 1, 1, 1, 1, 1);
		gridbag.setConstraints(buttons[green], constraints);

		buildConstraints(constraints, 1, 1, 1, 1, 1, 1);
		gridbag.setConstraints(centerPanel, constraints);

		buildConstraints(constraints, 2, 1, 1, 1, 1, 1);
		gridbag.setConstraints(buttons[blue], constraints);

		buildConstraints(constraints, 1, 2, 1, 1, 1, 1);
		gridbag.setConstraints(buttons[yellow], constraints);

		panel.add(buttons[red]);
		panel.add(buttons[blue]);
		panel.add(buttons[yellow]);
		panel.add(buttons[green]);
		panel.add(centerPanel);

		panel.setBackground(panelBackground);

		// Hook up the New Game button
		newGameButton.addActionListener(new NewGameListener());

		// Create Options panel
		Panel optionsPanel = new Panel();
		Label optionsLabel = new Label();
		if (font != null) {
			font = new Font(font.getName(), Font.BOLD, optionsFontSize);
		}
		if (font != null) {
			optionsPanel.setFont(font);
		}
		if (lang.equals(lang_de)) {
			optionsLabel.setText(sOptions_de);
		} else {
			optionsLabel.setText(sOptions_en);
		}

		soundOption.setState(soundOn);
		soundOption.addItemListener(new SoundListener());
		if (lang.equals(lang_de)) {
			soundOption.setLabel(sSound_de);
		} else {
			soundOption.setLabel(sSound_en);
		}

		Label speedLabel = new Label();
		if (lang.equals(lang_de)) {
			speedLabel.setText(sSpeed_de);
		} else {
			speedLabel.setText(sSpeed_en);
		}
		// With a visible amount of 10 the reachable values are 1 to 200. The label shows a
		// percentage of maxSpeed: 140 gives 100*140/200 = 70%.
		speedScroller = new Scrollbar(Scrollbar.HORIZONTAL, 1, 10, 1, maxSpeed + 10);
		speedScroller.setValue(speed);
		speedScroller.addAdjustmentListener(new SpeedListener());
		speedValueLabel = new Label((100 * speed / maxSpeed) + "%");

		Label startLevelLabel = new Label();
		if (lang.equals(lang_de)) {
			startLevelLabel.setText(sStartLevel_de);
		} else {
			startLevelLabel.setText(sStartLevel_en);
		}
		// Values run from 1 to maxStartLevel (20).
		startLevelScroller = new Scrollbar(Scrollbar.HORIZONTAL, 1, 1, 1, maxStartLevel + 1);
		startLevelScroller.setValue(startLevel);
		startLevelScroller.addAdjustmentListener(new StartLevelListener());
		startLevelValueLabel = new Label("" + startLevel);

		// Do the layout for the options panel
		optionsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		optionsPanel.add(optionsLabel);
		optionsPanel.add(soundOption);
		optionsPanel.add(speedLabel);
		optionsPanel.add(speedScroller);
		optionsPanel.add(speedValueLabel);
		optionsPanel.add(startLevelLabel);
		optionsPanel.add(startLevelScroller);
		optionsPanel.add(startLevelValueLabel);

		// Options at the top, board in the middle, New Game button at the bottom.
		add("North", optionsPanel);
		add("Center", panel);
		add("South", newGameButton);
	}

	public void start() {

		// While there is no current game thread and
		// still need to do the startup
		if (game == null && startManual) {
			// Both controls stay disabled for the whole game; ButtonListener enables them again
			// after a wrong press.
			newGameButton.setEnabled(false);
			startLevelScroller.setEnabled(false);
			// Cleared so a later start() from the container does not begin another game.
			startManual = false;
			// Create the thread for the game and fire it off
			game = new Thread(this);
			game.start();
		}
	}

	public void stop() {
		// The thread is not interrupted: it finishes its current sleep and exits at its next check
		// of game.
		game = null; // Thread is flag to stop the game
	}

	public void run() {
		Thread currentThread = Thread.currentThread();
		Random random = new Random();

		colorList.removeAllElements();
		colorListCounter = 0;

		// Pre-fill the list up to the chosen start level
		while (colorListCounter < startLevel - 1) {
			colorList.addElement(new Integer(Math.abs(random.nextInt()) % numButtons));
			colorListCounter++;
		}

		// Start issuing color questions until somebody gets it wrong
		gameOver = false;
		while (game == currentThread) {
			centerLabelNorth.setText("");

			colorList.addElement(new Integer(Math.abs(random.nextInt()) % numButtons));
			colorListCounter++;

			panel.setBackground(panelBackground);

			// The darker shades are the idle look; showColorList lights one button at a time in
			// its full color.
			buttons[red].setBackground(colors[red].darker());
			buttons[blue].setBackground(colors[blue].darker());
			buttons[yellow].setBackground(colors[yellow].darker());
			buttons[green].setBackground(colors[green].darker());

			// Disabled while the sequence replays, so presses cannot land in the middle of the
			// replay.
			buttons[red].setEnabled(false);
			buttons[blue].setEnabled(false);
			buttons[yellow].setEnabled(false);
			buttons[green].setEnabled(false);

			showColorList(currentThread, false);
			// Reset after the replay; ButtonListener advances it on each correct press.
			buttonCounter = 0;

			buttons[red].setEnabled(true);
			buttons[blue].setEnabled(true);
			buttons[yellow].setEnabled(true);
			buttons[green].setEnabled(true);

			boolean question = true;
			// Ends when every color has been pressed correctly or when a wrong press has cleared
			// game. Each pass sleeps 10 units and toggles the "? ? ?" prompt, about 610 ms per
			// toggle at speed 140.
			while (game == currentThread && buttonCounter < colorListCounter) {
				try {
					Thread.sleep(pauseAfterAll * (maxSpeed - speed + 1));
					if (question) {
						centerLabelNorth.setText("? ? ?");
						question = false;
					} else {
						centerLabelNorth.setText("");
						question = true;
					}
				} catch (InterruptedException e) {
				}
			}

			// Applause runs after a completed round, and also after a lost round once the list
			// holds more than 10 colors. It cycles through the five pictures three times, each for
			// one delay unit, then returns to images[0].
			if (game == currentThread || colorListCounter > minApplause) {
				// Good for you, you voted, well applaud
				for (int applauses = 0; applauses < maxApplause; applauses++) {
					for (int im = 0; im < numImages; im++) {
						image = images[im];
						imageApplet.repaint();
						try {
							Thread.sleep(maxSpeed - speed + 1);
						} catch (InterruptedException e) {
						}
					}

					image = images[0];
					imageApplet.repaint();
				}
			}
		}

		// Releases ButtonListener, which waits for this before it shows the score.
		gameOver = true;
	}

	private void showColorList(Thread currentThread, boolean fast) {
		// The fast mode halves the unit with integer division: at speed 140, 61 becomes 30 ms.
		int sleepC = maxSpeed - speed + 1;
		int listOffset = 0;

		if (fast) {
			sleepC /= 2;
		}

		// Shows the sequence length as, e.g., "(7)".
		centerLabelNorth.setText("(" + colorListCounter + ")");

		// Replay the sequence, flashing each button in turn
		while (game == currentThread && listOffset < colorListCounter) {
			// For each color: 10 units dark, then lit with its sound for 6 units, then darkened
			// again; the replay stops early if game no longer matches currentThread.
			int c = colorList.elementAt(listOffset++).intValue();

			try {
				Thread.sleep(pauseBeforeBlink * sleepC);
			} catch (InterruptedException e) {
			}
			buttons[c].setBackground(colors[c]);

			if (soundOn) {
				playSoundClip(dials[c], clips[c]);
			}

			try {
				Thread.sleep(pauseAfterBlink * sleepC);
			} catch (InterruptedException e) {
			}
			buttons[c].setBackground(colors[c].darker());
		}
	}

	// The Listener that wakes up the game thread from the button panel
	private class NewGameListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			// Must be set before start(), which launches nothing without it.
			startManual = true;
			if (soundOn) {
				playSoundClip(audioBeep, clipBeep);
			}
			start();
		}
	}

	// The Listener that toggles the sound option
	private class SoundListener implements ItemListener {
		public void itemStateChanged(ItemEvent evt) {
			Checkbox source = (Checkbox) evt.getSource();
			soundOn = source.getState();
			// The beep plays on every toggle, including the one that turns sound off.
			playSoundClip(audioBeep, clipBeep);
		}
	}

	// The Listener that updates the speed
	private class SpeedListener implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent evt) {
			Scrollbar source = (Scrollbar) evt.getSource();
			// run and showColorList read speed at each sleep, so a change takes effect during a
			// game.
			speed = source.getValue();
			speedValueLabel.setText((100 * speed / maxSpeed) + "%");
		}
	}

	// The Listener that updates the start level
	private class StartLevelListener implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent evt) {
			Scrollbar source = (Scrollbar) evt.getSource();
			// Read only when run pre-fills the list, so it affects the next game.
			startLevel = source.getValue();
			startLevelValueLabel.setText("" + startLevel);
		}
	}

	// The Listener that responds to color presses
	private class ButtonListener implements ActionListener {
		/**
		 * Runs on the AWT event thread, so its sleeps and replay hold up other event handling
		 * until they finish.
		 */
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();

			// Presses after the whole sequence has been matched are ignored until run starts the
			// next round.
			if (buttonCounter < colorListCounter) {
				int c = colorList.elementAt(buttonCounter).intValue();
				if (source == buttons[c]) { // Did we hit correct button?
					// Incremented before the flash so the waiting loop in run sees the round
					// completed as soon as the last color is pressed.
					buttonCounter++;
					// Flash button
					Button button = (Button) source;
					Color bg = button.getBackground();
					button.setBackground(bg.brighter());
					if (soundOn) {
						playSoundClip(dials[c], clips[c]);
					}
					try {
						// Brightened for 2 delay units, then restored to the color it had before
						// the press.
						Thread.sleep(pauseFlash * (maxSpeed - speed + 1));
					} catch (InterruptedException e) {
					}
					button.setBackground(bg);
				} else {
					// Wrong Button
					buttons[red].setEnabled(false);
					buttons[blue].setEnabled(false);
					buttons[yellow].setEnabled(false);
					buttons[green].setEnabled(false);

					if (soundOn) {
						playSoundClip(audioBeep, clipBeep);
					}

					// Show the actual colors one more time, faster
					showColorList(game, true);

					buttons[red].setBackground(colors[red]);
					buttons[blue].setBackground(colors[blue]);
					buttons[yellow].setBackground(colors[yellow]);
					buttons[green].setBackground(colors[green]);
					if (soundOn) {
						playSoundClip(audioBeep, clipBeep);
					}

					// Gotta end the game so they can start a new one on button
					stop();

					// Wait for the game thread to finish, then update status
					while (!gameOver) {
						try {
							Thread.sleep(maxSpeed - speed + 1);
						} catch (InterruptedException e) {
						}
					}
					if (lang.equals(lang_de)) {
						// The failed round does not count: losing on a list of 7 colors shows
						// score 6.
						centerLabelNorth.setText(sEndScore_de + (colorListCounter - 1));
					} else {
						centerLabelNorth.setText(sEndScore_en + (colorListCounter - 1));
					}
					newGameButton.setEnabled(true);
					startLevelScroller.setEnabled(true);
				}
			}
		}
	}

	// Convenience Method
	private void buildConstraints(GridBagConstraints gbc, int gx, int gy, int gw, int gh, int wx, int wy) {
		gbc.gridx = gx;
		gbc.gridy = gy;
		gbc.gridwidth = gw;
		gbc.gridheight = gh;
		gbc.weightx = wx;
		gbc.weighty = wy;
	}

	// Inner class for the image in the middle of the board
	private class ImageApplet extends Applet {

		private static final long serialVersionUID = -3291046598175572506L;

		public void init() {
		}

		public void paint(Graphics screen) {
			if (image != null) {
				Dimension size = imageApplet.getSize();
				int width = size.width;
				int height = size.height;
				// Each side is clamped to the panel on its own, so a large picture is squeezed
				// rather than scaled in proportion: a 400x150 image in a 300x200 area draws
				// 300x150 at (0,25). Passing this as the ImageObserver repaints the component once
				// the image finishes loading.
				int imageWidth = image.getWidth(this);
				int imageHeight = image.getHeight(this);
				if (imageWidth > width) {
					imageWidth = width;
				}
				if (imageHeight > height) {
					imageHeight = height;
				}
				screen.drawImage(image, (width - imageWidth) / 2, (height - imageHeight) / 2, imageWidth, imageHeight,
						this);
			}
		}
	}
}
