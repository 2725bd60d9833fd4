/*
 * Runs one quiz session on a 128×128 full-screen canvas: the player picks a category and answers
 * five timed three-choice questions on each of levels 1 to 3, then gets one final level-4
 * question. The constructor either resumes a game from record store "b" or writes a fresh default
 * record there, then builds the pixel arrays and tunes and starts run() on its own thread plus a
 * WatchThread. run() drives the state machine about every 45 ms: it draws unasked questions using
 * the bitmap kept in store "c", handles timeouts, advances levels and ends the game. keyPressed()
 * changes the same fields on input, and paint() draws from them. A finished game that ranks goes
 * through name entry and insertScore() into store "a" before run() saves, releases resources and
 * hands the display to a new MainCanvas.
 */
package CalriNex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class QuizCanvas extends FullCanvas implements Runnable{
	private Display display = null;
	private byte stopped;
	/**
	 * Screen state: 1 category choice, 2 question, 9 level-4 confirmation, 3 right answer, 4 wrong
	 * answer, 5 level summary, 6 game over, 7 won; it is saved and restored with the game.
	 */
	private byte state;
	/**
	 * This and the other byte flags below hold only 0 or 1.
	 */
	private byte menuShown;
	private byte menuIndex;
	private byte gameOver;
	/**
	 * Once set to 1 (when a high-score name is confirmed), paint() draws nothing more.
	 */
	private byte saveScreen;
	private byte leaving;
	/**
	 * First byte of the saved record: 1 when the menu or hideNotify saves, 0 when run() saves a
	 * finished game.
	 */
	private byte toBeSaved;
	private byte won;
	private byte nameEntry;
	/**
	 * 1-based name-entry position, 1 to 8.
	 */
	private byte cursorSlot;
	/**
	 * Shared frame counter, used in turn for the cursor blink, the pause on the right/wrong
	 * screens and the delay before leaving; each use resets it to 0 first.
	 */
	private byte ticks;
	private byte hideContent;
	private byte hideBackground;
	/**
	 * Index into questions of the question on screen; saveGame() stores it so a resumed game can
	 * ask it again.
	 */
	private byte questionIndex;
	private CalriNex_2 game = null;
	/**
	 * Pixel arrays in 16-bit 4444 ARGB made by toShort(), one short per pixel, row by row, drawn
	 * by paint().
	 */
	private short[] rightPixels;
	private short[] wrongPixels;
	private short[] msgPixels;
	private short[] footerPixels;
	private short[] captionPixels;
	// byte sizes of the question resources "/11" .. "/33" and "/41"
	private short[] questionFileSizes = {4614, 4649, 4906, 5001, 5233, 5580, 4218, 4624, 4733, 4031};
	// each digit is the 1-based answer shown in that slot
	private short[] answerOrders = {123, 132, 213, 231, 312, 321};
	// slot holding the first (correct) answer for each order above
	private byte[] correctPositions = {1, 1, 2, 3, 2, 3};
	private Thread mainThread = null;
	private Thread timerThread = null;
	private Sound correctSound;
	private Sound wrongSound;
	private Sound bgSound;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private String nick = "        ";
	private char[] nickLetters = {'0', '0', '0', '0', '0', '0', '0', '0'};
	private char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
			'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '.'};
	/**
	 * Seconds left on the current question: 10 on levels 1 to 3 and 30 on level 4, reset after
	 * every answer or timeout.
	 */
	private byte timeLeft;
	private byte level;
	private byte category;
	private byte answered;
	private byte lastQuestion;
	private byte right;
	private int score;
	/**
	 * Nonzero only while a resumed game still has to re-ask its saved question; run() clears it
	 * after that.
	 */
	private int restored;
	/**
	 * 1-based slot (1 to 3) in which parseQuestion() placed the correct answer.
	 */
	private byte correctAnswer;
	private byte chosenAnswer;
	private byte timerPaused;
	private byte rank;
	private byte letterIndex;
	/**
	 * 0 tells run() to pick and parse the next question; paint() shows a question only once this
	 * is 1.
	 */
	private byte questionReady;
	private String currentQuestion;
	private String[] qTitle = new String[4];
	private String[] qAns = new String[3];
	private String[] qShownAns = new String[3];
	private String[] categoryNames = {"General Info.", "Entertainment", "Health & Science"};
	/**
	 * Bitmap of asked questions for the current pool, 8 bits per short, most significant bit
	 * first; it is loaded from and written back to store "c".
	 */
	private short[] used;
	/**
	 * Points per remaining second; keyPressed raises it for levels 2 and 3, and level 4 adds a
	 * flat 1,000,000.
	 */
	private int mult = 100;
	/**
	 * Question pool for the current category and level: 60 strings, or 50 on level 4.
	 */
	private String[] questions = null;

	/**
	 * With restored nonzero the saved fields are read back before anything else is built;
	 * otherwise any saved game is discarded and a default record is written.
	 */
	protected QuizCanvas(Display d, CalriNex_2 g, int restored) {
		display = d;
		game = g;
		this.restored = restored;
		state = 1;
		cursorSlot = 1;
		category = 1;
		level = 1;
		score = 0;
		right = 0;
		rank = 11;
		answered = 0;
		lastQuestion = 0;
		if (level == 4) {timeLeft = 30;}
		else {timeLeft = 10;}
		if (restored != 0) {
			try {
				RecordStore rs = RecordStore.openRecordStore("b", false);
				// The 128-byte buffer holds the 12-byte record written by encodeGame(); getRecord
				// fails with a RecordStoreException if the record is larger.
				byte[] buffer = new byte[128];
				rs.getRecord(1, buffer, 0);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
				try {
					toBeSaved = in.readByte();
					timeLeft = in.readByte();
					level = in.readByte();
					category = in.readByte();
					answered = in.readByte();
					lastQuestion = in.readByte();
					right = in.readByte();
					score = in.readInt();
					// The read order must match the write order in encodeGame(); adding or
					// reordering a field breaks saved games.
					state = in.readByte();
				} catch (IOException e) {}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {}
			// The chosen answer is not saved, so a game saved on the level-4 confirmation asks its
			// question again. Only a game saved on a question asks the saved one.
			if (state == 9) {state = 2;}
			// Only a game resumed on a question keeps restored set, so run() re-asks lastQuestion
			// instead of drawing a new one.
			if (state != 2) {this.restored = 0;}
			if (level == 4) {
				loadQuestions("/41", questionFileSizes[9], level);
				loadUsed(10);
			} else {
				// Pools are indexed by category and level, e.g. category 2, level 3 gives resource
				// "/23", size index (2-1)*3+(3-1) = 5 (5580 bytes) and bitmap record 6.
				loadQuestions("/" + category + level, questionFileSizes[(category - 1) * 3 + (level - 1)], level);
				loadUsed((category - 1) * 3 + (level - 1) + 1);
			}
		} else {
			// Right after the delete the open without create fails, so saveGame(0) adds record 1
			// with the default fields; later saves use setRecord(1) and depend on that record
			// existing.
			try {RecordStore.deleteRecordStore("b");} catch (RecordStoreException e) {}
			try {
				RecordStore.openRecordStore("b", false).closeRecordStore();
			} catch (RecordStoreException e) {
				saveGame(0);
			}
		}
		System.gc();
		try {
			// Each image is converted once to a pixel array so paint() can draw it with
			// DirectGraphics.drawPixels.
			rightPixels = toShort(Image.createImage("/c"));
			wrongPixels = toShort(Image.createImage("/x"));
			msgPixels = toShort(Image.createImage("/ms"));
			footerPixels = toShort(Image.createImage("/h"));
			captionPixels = toShort(Image.createImage("/tc"));
		} catch (IOException e) {}
		byte[] correctTune = {
				2, 74, 58, 93, -115, -67, -55, -55, -107, -115, -48, 4, 0, 33,
				52, -60, 28, 66, 74, -96, -124, 20, 106, -124, 24, -78, 48,
				32, -61, 16, 32, -62, 112, 0, 0 };
		// Each tune is set up once here and replayed with play(1) after stopSounds().
		correctSound = new Sound(0, 200L);
		correctSound.init(correctTune, 1);
		byte[] wrongTune = {
				2, 74, 58, 93, -115, -67, -55, -55, -107, -115, -48, 4, 0, 37,
				52, -59, 23, 58, 77, 28, -63, -44, 80, -23, 46, 114, -89, 81,
				19, -92, -95, -48, 112, -32, 0, 0 };
		wrongSound = new Sound(0, 200L);
		wrongSound.init(wrongTune, 1);
		byte[] bgTune = {
				2, 74, 58, 121, -47, -91, -75, -107, -52, -127, -55, -43, -71,
				-71, -91, -71, -100, -128, 4, 0, 13, 28, -61, 44, 81, -70,
				18, -128, 0, 0 };
		bgSound = new Sound(0, 200L);
		bgSound.init(bgTune, 1);
		System.gc();
		d.setCurrent(this);
		// The timer starts paused and run() sets timerPaused to 0 only once a question is on
		// screen.
		mainThread = new Thread(this);
		mainThread.start();
		timerPaused = 1;
		timerThread = new WatchThread(this);
		timerThread.start();
		System.gc();
	}

	/**
	 * Record ids 1 to 9 hold the bitmaps of the category/level pools and id 10 that of the level-4
	 * pool; 8 shorts cover 64 bits for 60 questions, and 7 cover 56 bits for 50. On an error, used
	 * keeps its old contents or is left partly read.
	 */
	private void loadUsed(int recordId) {
		try {
			RecordStore rs = RecordStore.openRecordStore("c", false);
			byte[] buf = new byte[1024];
			rs.getRecord(recordId, buf, 0);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
			int length = 8;
			if (recordId == 10) length = 7;
			used = new short[length];
			try {
				for (byte i = 0; i < length; i++)
					used[i] = dis.readShort();
			} catch (IOException e) {}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {}
	}

	/**
	 * Reads exactly size bytes from the resource, then decodes that many bytes as consecutive
	 * writeUTF strings. If the resource is shorter, the IOException is swallowed and questions
	 * keeps its old contents or is left with null entries.
	 */
	private void loadQuestions(String path, short size, byte lev) {
		try {
			InputStream ip = getClass().getResourceAsStream(path);
			byte[] buffer = new byte[size];
			new DataInputStream(ip).readFully(buffer);
			ip.close();
			DataInputStream ips = new DataInputStream(new ByteArrayInputStream(buffer));
			if (lev != 4) {questions = new String[60];} else {questions = new String[50];}
			for (byte i = 0; i < questions.length; i++) {questions[i] = ips.readUTF();}
		} catch (IOException ioe) {}
	}

	/**
	 * Store "a" holds ranks 1–10 in records 1–10. Entries from rank down move one place, the old
	 * record 10 is dropped, and record is written at rank. Example: with rank 3, record 9 goes to
	 * 10 and so on until 3 goes to 4.
	 */
	private static void insertScore(int rank, byte[] record) {
		try {
			RecordStore rs = RecordStore.openRecordStore("a", false);
			for (int i = 10; i > rank; i--) {
				byte[] dat = new byte[128];
				rs.getRecord(i - 1, dat, 0);
				rs.setRecord(i, dat, 0, dat.length);
			}
			rs.setRecord(rank, record, 0, record.length);
			rs.closeRecordStore();
		} catch (RecordStoreException ee) {}
	}

	/**
	 * Returns 11 minus the number of table entries whose score is below score. Beating 3 entries
	 * gives rank 8; beating none gives 11, which means no place in the table.
	 */
	private static byte rankOf(int score) {
		// Starts at 10, loses one for each stored score that is beaten, and adds one at the end.
		byte rnk = 10;
		try {
			RecordStore rs = RecordStore.openRecordStore("a", false);
			for (int i = 10; i >= 1; i--) {
				byte[] dat = new byte[128];
				rs.getRecord(i, dat, 0);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(dat));
				try {
					// Each table record is expected to hold its score as an int after its first 10
					// bytes.
					in.skipBytes(10);
					// The comparison is strict, so a score equal to a stored score places below
					// it.
					if (score > in.readInt()) rnk--;
				} catch (IOException e) {}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ee) {}
		return (byte) (rnk + 1);
	}

	/**
	 * The record is 12 bytes: seven single bytes, the 4-byte score, then state; the constructor
	 * reads the fields in this order.
	 */
	private static byte[] encodeGame(byte toBeSaved, byte time, byte lev, byte cat, byte answered, byte lastQuestion, byte right, int score, byte state) {
		ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
		DataOutputStream dOutput = new DataOutputStream(bOutput);
		try {
			dOutput.writeByte(toBeSaved);
			dOutput.writeByte(time);
			dOutput.writeByte(lev);
			dOutput.writeByte(cat);
			dOutput.writeByte(answered);
			dOutput.writeByte(lastQuestion);
			dOutput.writeByte(right);
			dOutput.writeInt(score);
			dOutput.writeByte(state);
		} catch (IOException ioe) {}
		return bOutput.toByteArray();
	}

	// question text: four title lines separated by '|', then three answers separated by '@'
	private final void parseQuestion(String str) {
		// Each of the seven pieces must end with its separator, including the last answer;
		// otherwise indexOf returns -1 and substring throws.
		int k = -1;
		for (byte i = 0; i < 4; i++) {
			k++;
			int start = k;
			k = str.indexOf('|', start);
			qTitle[i] = str.substring(start, k).trim();
		}
		for (byte i = 0; i < 3; i++) {
			k++;
			int start = k;
			k = str.indexOf('@', start);
			qAns[i] = str.substring(start, k).trim();
		}
		// One of the six orders is chosen at random; e.g. i = 3 gives 231, so the slots show
		// answers 2, 3 and 1, and the correct answer 1 sits in slot 3, which is
		// correctPositions[3].
		byte i = (byte) (Math.abs(new Random().nextInt()) % 6);
		short order = answerOrders[i];
		correctAnswer = correctPositions[i];
		qShownAns[0] = qAns[order / 100 - 1];
		// Splits the order into its digits: with 231, the hundreds give 2, rest is 31, rest/10
		// gives 3 and last is 1.
		int rest = order - order / 100 * 100;
		qShownAns[1] = qAns[rest / 10 - 1];
		int last = rest - rest / 10 * 10;
		qShownAns[2] = qAns[last - 1];
	}

	/**
	 * Draws the image onto a blank DirectUtils image and reads it back with getPixels, using w as
	 * scan length, into 4444 ARGB shorts.
	 */
	private static short[] toShort(Image image) {
		int w = image.getWidth();
		int h = image.getHeight();
		short[] pixels = new short[w * h];
		Image img = DirectUtils.createImage(w, h, 0);
		Graphics g = img.getGraphics();
		DirectGraphics dgImage = DirectUtils.getDirectGraphics(g);
		dgImage.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
		dgImage.getPixels(pixels, 0, w, 0, 0, w, h, DirectGraphics.TYPE_USHORT_4444_ARGB);
		return pixels;
	}

	/**
	 * stopped = 1 ends the run() loop; the remaining references are dropped so memory can be
	 * reclaimed before the next canvas is built. leaving = 1 keeps hideNotify, which the host calls
	 * as the MIDlet is destroyed, from saving and quitting once more.
	 */
	protected final void releaseResources() {
		stopped = 1;
		leaving = 1;
		captionPixels = null;
		footerPixels = null;
		msgPixels = null;
		wrongPixels = null;
		rightPixels = null;
		bgSound = null;
		wrongSound = null;
		correctSound = null;
		questionFileSizes = null;
		answerOrders = null;
		correctPositions = null;
		timerThread = null;
		mainThread = null;
		font = null;
		nickLetters = null;
		alphabet = null;
		qTitle = null;
		qAns = null;
		qShownAns = null;
		categoryNames = null;
		used = null;
		questions = null;
		game.screen = null;
		game.gameCanvas = null;
		System.gc();
	}

	protected final void keyPressed(int keyCode) {
		if ((won == 0 || gameOver == 0) && cursorSlot < 9) {
			if (menuShown == 0) {
				// The menu opens on either soft key (-6 or -7) on category choice, a level 1 to 3
				// question, or the right/wrong screens; hideContent hides the screen behind it.
				if ((state == 1 || state == 2 && level != 4 || state == 3 || state == 4)
						&& (keyCode == -6 || keyCode == -7) && menuShown == 0) {
					menuShown = 1;
					hideContent = 1;
					repaint(0, 0, 128, 128);
				}
				if (state == 1) {
					if (keyCode == KEY_NUM1) {
						category = 1; }
					else if (keyCode == KEY_NUM2) {
						category = 2; }
					else if (keyCode == KEY_NUM3) {
						category = 3; }
					// Loads the pool and bitmap for the chosen category at the current level;
					// run() then picks the question because questionReady is still 0.
					if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
						loadQuestions("/" + category + level, questionFileSizes[(category - 1) * 3 + (level - 1)], level);
						loadUsed((category - 1) * 3 + (level - 1) + 1);
						state = 2;
					}
				}
				else if (state == 2) {
					if (keyCode == KEY_NUM1) {
						chosenAnswer = 1; }
					else if (keyCode == KEY_NUM2) {
						chosenAnswer = 2; }
					else if (keyCode == KEY_NUM3) {
						chosenAnswer = 3; }
					if (level != 4) {
						if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
							if (chosenAnswer == correctAnswer) {
								right++;
								answered++;
								if (level == 2) {mult = 1000;}
								else if (level == 3) {mult = 10000;}
								else if (level == 4) {mult = 1000000;}
								// Example: a right answer on level 2 with 7 seconds left adds 7 ×
								// 1000 = 7000 points.
								if (level != 4) {score += timeLeft * mult;}
								else {score += mult;}
								stopSounds();
								correctSound.play(1);
								state = 3;
								repaint(0, 0, 128, 128); }
							else {
								answered++;
								stopSounds();
								wrongSound.play(1);
								state = 4;
								repaint(0, 0, 128, 128); }
							// The timer is refilled and paused until run() puts the next question
							// on screen.
							if (level == 4) {timeLeft = 30;}
							else {timeLeft = 10;}
							timerPaused = 1;
						}
					}
					else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {state = 9;}
				}
				else if (state == 9) {
					// -6 is the key under the "Yes" label drawn at lower left; the answer is
					// scored as on other levels, and level 4 adds 1,000,000.
					if (keyCode == -6) {
						if (chosenAnswer == correctAnswer) {
							right++;
							answered++;
							if (level == 2) {mult = 1000;}
							else if (level == 3) {mult = 10000;}
							else if (level == 4) {mult = 1000000;}
							if (level != 4) {score += timeLeft * mult;}
							else {score += mult;}
							stopSounds();
							correctSound.play(1);
							state = 3;
							repaint(0, 0, 128, 128); }
						else {
							answered++;
							stopSounds();
							wrongSound.play(1);
							state = 4;
							repaint(0, 0, 128, 128); }
						if (level == 4) {timeLeft = 30;}
						else {timeLeft = 10;}
						timerPaused = 1; }
					else if (keyCode == -7) {state = 2;}
				}
				else if (state == 5 && keyCode == -6) {
					if (level != 4) {state = 1;}
					else {
						loadQuestions("/41", questionFileSizes[9], level);
						level = 4;
						category = 1;
						loadUsed(10);
						state = 2;
					}
					// Right and answered counts start over for each level; score carries on.
					answered = 0;
					right = 0;
					repaint(0, 0, 128, 128);
				}
			}
			else if (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM5) {
				// Resume closes the menu; Back to Menu saves a resumable game and builds a new
				// MainCanvas; Quit calls game.quit().
				if (menuIndex == 0) {menuShown = 0; hideContent = 0;}
				else if (menuIndex == 1) {
					leaving = 1;
					hideContent = 1;
					hideBackground = 1;
					toBeSaved = 1;
					saveGame(1);
					releaseResources();
					game.gameCanvas = new MainCanvas(display, game);
				}
				else if (menuIndex == 2) {
					leaving = 1;
					stopped = 1;
					hideContent = 1;
					game.quit(); }
			}
			else if (keyCode == -2 || keyCode == KEY_NUM8) {
				// Down and up step through the three entries and wrap at both ends.
				if (menuIndex < 2) {menuIndex++;}
				else {menuIndex = 0;}
				repaint(0, 0, 128, 128);
			}
			else if (keyCode == -1 || keyCode == KEY_NUM2) {
				if (menuIndex > 0) {menuIndex--;}
				else {menuIndex = 2;}
				repaint(0, 0, 128, 128);
			}
		}

		if (nameEntry == 1 && cursorSlot != 9) {
			if (keyCode == KEY_NUM2 || keyCode == -1) {
				// Up steps forward through the 28 characters and wraps from the last back to 'A'.
				if (letterIndex < 28) {letterIndex++;}
				if (letterIndex == 28) {letterIndex = 0;}
			}
			else if (keyCode == KEY_NUM8 || keyCode == -2) {
				// Down steps back and wraps from 'A' to '.'.
				if (letterIndex >= 0) {letterIndex--;}
				if (letterIndex == -1) {
					letterIndex = 27;
				}
			}
			else if (keyCode == KEY_NUM6 || keyCode == -4) {
				// cursorSlot is 1-based. Moving right commits the current letter to the
				// slot before it, so at most 7 letters are committed plus the one under the
				// cursor.
				if (cursorSlot < 8) {
					nickLetters[cursorSlot - 1] = alphabet[letterIndex];
					cursorSlot++;
				}
			}
			else if (keyCode == KEY_NUM4 || keyCode == -3) {
				if (cursorSlot > 1) {
					cursorSlot--;
					// Reloads the letter committed at the earlier slot so the cursor shows it
					// again.
					letterIndex = letterIndexOf(nickLetters[cursorSlot - 1]);
				}
			}
			else if (keyCode == -6) {
				// nick was last rebuilt in paint() from the shown characters, including the one
				// under the cursor, with blanks after it; that is the name stored at rank.
				nameEntry = 0;
				saveScreen = 1;
				hideBackground = 1;
				insertScore(rank, CalriNex_2.encodeRecord(nick, score));
			}
		}
	}

	/**
	 * Any hide not caused by this code's own exits (leaving == 0) saves the current game as
	 * resumable and quits.
	 */
	public final void hideNotify() {
		if (leaving == 0) {
			toBeSaved = 1;
			saveGame(1);
			game.quit();
		}
	}

	/**
	 * Mode 0 adds the first record to a new store; any other mode overwrites record 1.
	 */
	private void saveGame(int mode) {
		try {
			RecordStore rs = RecordStore.openRecordStore("b", true);
			// questionIndex is stored in the lastQuestion slot, so a restored game reads it back
			// as lastQuestion.
			byte[] r = encodeGame(toBeSaved, timeLeft, level, category, answered, questionIndex, right, score, state);
			if (mode == 0) {rs.addRecord(r, 0, r.length);} else {rs.setRecord(1, r, 0, r.length);}
			rs.closeRecordStore();
		} catch (RecordStoreException ee) {}
	}

	public final void paint(Graphics g) {
		if (saveScreen == 0) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setFont(font);
			if (hideBackground == 0) {
				// Background fills the whole 128×128 screen; the caption is left out on the
				// question and confirmation screens.
				dg.drawPixels(msgPixels, true, 0, 128, 0, 0, 128, 128, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				if (state != 2 && state != 9) {
					dg.drawPixels(captionPixels, true, 0, 73, 28, 4, 73, 13, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				}
				if (state == 1 || state == 3 || state == 4 || state == 8) {
					dg.drawPixels(footerPixels, true, 0, 103, 13, 107, 103, 19, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				}
			}

			if (hideContent == 0) {
				if (state == 3) {
					dg.drawPixels(rightPixels, true, 0, 73, 28, 28, 73, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				}
				if (state == 4) {
					dg.drawPixels(wrongPixels, true, 0, 73, 28, 27, 73, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				}

				if (state == 1) {
					g.setColor(0x111111);
					// Anchor 33 is HCENTER|BOTTOM and 36 is LEFT|BOTTOM, so y gives each text
					// line's baseline area.
					g.drawString("CATEGORY", 64, 29, 33);
					g.drawString("LEVEL " + level, 64, 38, 33);
					g.drawString("1. " + categoryNames[0], 16, 56, 36);
					g.drawString("2. " + categoryNames[1], 16, 74, 36);
					g.drawString("3. " + categoryNames[2], 16, 92, 36);
				} else if (state == 2 && questionReady == 1) {
					g.setColor(0x111111);
					// Pads to two digits, e.g. 7 seconds shows as "07".
					String seconds = String.valueOf(timeLeft);
					if (seconds.length() < 2) {
						seconds = "0" + seconds;
					}
					g.drawString(seconds, 64, 14, 33);
					g.drawString("QUESTION", 64, 29, 33);
					g.drawString(qTitle[0], 16, 38, 36);
					g.drawString(qTitle[1], 16, 47, 36);
					g.drawString(qTitle[2], 16, 56, 36);
					g.drawString(qTitle[3], 16, 65, 36);
					g.drawString("1. " + qShownAns[0], 16, 83, 36);
					g.drawString("2. " + qShownAns[1], 16, 92, 36);
					g.drawString("3. " + qShownAns[2], 16, 101, 36);
				} else if (state == 5) {
					g.drawString("You got", 64, 30, 33);
					g.drawString(right + " out of 5", 64, 41, 33);
					if (level != 4) {
						g.drawString("You can now", 64, 57, 33);
						g.drawString("proceed to", 64, 67, 33);
						g.drawString("LEVEL " + level, 64, 77, 33);
					} else {
						g.drawString("You can now", 64, 52, 33);
						g.drawString("proceed to the", 64, 62, 33);
						g.drawString("MILLION POINT", 64, 72, 33);
						g.drawString("Question", 64, 82, 33);
					}
					g.drawString("You now have", 64, 93, 33);
					g.drawString(CalriNex_2.formatNumber(score) + " points", 64, 103, 33);
					// Drawing the label dark one pixel down-right and then white gives it a
					// shadow.
					g.setColor(0x222222);
					g.drawString("OK", 4, 126, 36);

					g.setColor(0xffffff);
					g.drawString("OK", 3, 125, 36);
				} else if (state == 9) {
					g.setColor(0x111111);
					String seconds = String.valueOf(timeLeft);
					if (seconds.length() < 2) {
						seconds = "0" + seconds;
					}
					g.drawString(seconds, 64, 14, 33);

					g.drawString("Sure ka na ba?", 64, 64, 33);

					g.setColor(0x222222);
					// Anchor 40 is RIGHT|BOTTOM, placing "No" at the lower right.
					g.drawString("No", 125, 126, 40);
					g.setColor(0xffffff);
					g.drawString("No", 125, 125, 40);

					g.setColor(0x222222);
					g.drawString("Yes", 4, 126, 36);
					g.setColor(0xffffff);
					g.drawString("Yes", 3, 125, 36);
				}
			}

			if (menuShown != 0) {
				g.setColor(0x7FF8A02);
				g.fillRect(28, 44, 71, 36);
				g.setColor(0xFF0D0A);
				// The highlight moves 12 pixels per entry, e.g. menuIndex 1 gives the bar at y 56.
				g.fillRect(28, 44 + (menuIndex * 12), 71, 12);
				g.setColor(0xffffff);
				g.drawRect(27, 43, 72, 37);
				g.setColor(0x000000);
				g.drawString("Resume Game", 64, 54, 33);
				g.drawString("Back to Menu", 64, 66, 33);
				g.drawString("Quit Game", 64, 78, 33);
			}

			if (gameOver != 0) {
				g.setColor(0x111111);
				g.drawString("GAME OVER", 64, 29, 33);
				if (level != 4) {
					g.drawString("Sorry,you got", 64, 41, 33);
					g.drawString(right + " out of 5", 64, 52, 33);
				} else {
					g.drawString("Sorry,you did not", 64, 41, 33);
					g.drawString("get the question", 64, 52, 33);
				}
				g.drawString("Your final score is", 64, 68, 33);
				g.drawString(CalriNex_2.formatNumber(score), 64, 79, 33);
			}
			if (won != 0) {
				g.setColor(0x111111);
				g.drawString("CONGRATULATIONS!", 64, 29, 33);
				g.drawString("You've earned", 64, 41, 33);
				g.drawString("1 Million points!", 64, 52, 33);
				g.drawString("Your final score is", 64, 68, 33);
				g.drawString(CalriNex_2.formatNumber(score), 64, 79, 33);
			}
			if (nameEntry == 1) {
				g.setColor(0x222222);
				g.drawString("OK", 4, 126, 36);

				g.setColor(0xffffff);
				g.drawString("OK", 3, 125, 36);

				g.setColor(0x000000);

				// Slots before the cursor show committed letters, the cursor slot shows the letter
				// being chosen, and later slots stay blank.
				char slot8 = ' ';
				char slot7 = ' ';
				char slot6 = ' ';
				char slot5 = ' ';
				char slot4 = ' ';
				char slot3 = ' ';
				char slot2 = ' ';
				char slot1 = ' ';
				if (cursorSlot == 1) {
					slot1 = alphabet[letterIndex];
				} else if (cursorSlot == 2) {
					slot2 = alphabet[letterIndex];
					slot1 = nickLetters[0];
				} else if (cursorSlot == 3) {
					slot3 = alphabet[letterIndex];
					slot2 = nickLetters[1];
					slot1 = nickLetters[0];
				} else if (cursorSlot == 4) {
					slot4 = alphabet[letterIndex];
					slot3 = nickLetters[2];
					slot2 = nickLetters[1];
					slot1 = nickLetters[0];
				} else if (cursorSlot == 5) {
					slot5 = alphabet[letterIndex];
					slot4 = nickLetters[3];
					slot3 = nickLetters[2];
					slot2 = nickLetters[1];
					slot1 = nickLetters[0];
				} else if (cursorSlot == 6) {
					slot6 = alphabet[letterIndex];
					slot5 = nickLetters[4];
					slot4 = nickLetters[3];
					slot3 = nickLetters[2];
					slot2 = nickLetters[1];
					slot1 = nickLetters[0];
				} else if (cursorSlot == 7) {
					slot7 = alphabet[letterIndex];
					slot6 = nickLetters[5];
					slot5 = nickLetters[4];
					slot4 = nickLetters[3];
					slot3 = nickLetters[2];
					slot2 = nickLetters[1];
					slot1 = nickLetters[0];
				} else if (cursorSlot == 8) {
					slot8 = alphabet[letterIndex];
					slot7 = nickLetters[6];
					slot6 = nickLetters[5];
					slot5 = nickLetters[4];
					slot4 = nickLetters[3];
					slot3 = nickLetters[2];
					slot2 = nickLetters[1];
					slot1 = nickLetters[0];
				}
				char[] nameChars = { slot1, slot2, slot3, slot4, slot5, slot6,
						slot7, slot8 };
				int[] widths = new int[8];
				for (byte i = 0; i < 8; i++) {
					widths[i] = font.charWidth(nameChars[i]);
				}
				nick = new String(nameChars);
				g.drawString(new String(nameChars), 28, 90, 20);
				g.setColor(0x000000);
				// The cursor sits after the widths of the earlier characters, e.g. cursorSlot 3
				// gives widths[0] + widths[1].
				int cursorX = 0;
				if (cursorSlot == 2) {
					cursorX = widths[0];
				} else if (cursorSlot == 3) {
					cursorX = widths[0] + widths[1];
				} else if (cursorSlot == 4) {
					cursorX = widths[0] + widths[1] + widths[2];
				} else if (cursorSlot == 5) {
					cursorX = widths[0] + widths[1] + widths[2] + widths[3];
				} else if (cursorSlot == 6) {
					cursorX = widths[0] + widths[1] + widths[2] + widths[3] + widths[4];
				} else if (cursorSlot == 7) {
					cursorX = widths[0] + widths[1] + widths[2] + widths[3] + widths[4] + widths[5];
				} else if (cursorSlot == 8) {
					cursorX = widths[0] + widths[1] + widths[2] + widths[3] + widths[4] + widths[5]
							+ widths[6];
				}
				g.drawRect(24, 88, 80, 12);
				g.setColor(0xffffff);
				// blinking cursor
				if (ticks == 2) {
					// ticks cycles 1, 2, 0 during name entry, so the cursor shows on one frame in
					// three.
					g.drawRect(cursorX + 27, 90, 1, 7);
				}
			}
		}
	}

	public final void run() {
		while (stopped == 0) {
			// The old value is compared, so ticks is reset after it has reached 2.
			if (nameEntry == 1 && ticks++ >= 2) {
				ticks = 0;
			}

			if (state == 2 && questionReady == 0) {
				int count = 60;
				int found = 0;
				if (level == 4) {
					count = 50;
				}
				int sum = 0;
				for (byte i = 0; i < used.length; i++) {
					sum += used[i];
				}
				// every question of the pool has been asked: start over
				if (used.length == 8 && sum == 2025) {
					used = new short[] {0, 0, 0, 0, 0, 0, 0, 0};
				}
				else if (used.length == 7 && sum == 1722) {
					used = new short[] {0, 0, 0, 0, 0, 0, 0};
				}
				// A game resumed on a question asks it again without touching the bitmap, then
				// clears restored so the next question is drawn at random.
				if (restored == 0) {
					// Random picks are retried until one finds a clear bit; the reset above
					// ensures one exists.
					do {
						// Bit lookup example, 8 bits a short: questionIndex 13 gives ix 1, pos 5, so
						// bit 0x04 of used[1] marks it as asked.
						questionIndex = (byte) (Math.abs(new Random().nextInt()) % count);
						byte bit = questionIndex;
						int ix = bit / 8;
						byte pos = (byte) (bit % 8);
						int mask = 0;
						// The chain gives mask = 0x80 >> pos.
						if (pos == 0) {
							mask = 0x80; }
						else if (pos == 1) {
							mask = 0x40; }
						else if (pos == 2) {
							mask = 0x20; }
						else if (pos == 3) {
							mask = 0x10; }
						else if (pos == 4) {
							mask = 0x08; }
						else if (pos == 5) {
							mask = 0x04; }
						else if (pos == 6) {
							mask = 0x02; }
						else if (pos == 7) {
							mask = 0x01; }
						if ((used[ix] & mask) != mask) {
							currentQuestion = questions[questionIndex].trim();
							bit = questionIndex;
							ix = bit / 8;
							pos = (byte) (bit % 8);
							mask = 0;
							if (pos == 0) {
								mask = 0x80; }
							else if (pos == 1) {
								mask = 0x40; }
							else if (pos == 2) {
								mask = 0x20; }
							else if (pos == 3) {
								mask = 0x10; }
							else if (pos == 4) {
								mask = 0x08; }
							else if (pos == 5) {
								mask = 0x04; }
							else if (pos == 6) {
								mask = 0x02; }
							else if (pos == 7) {
								mask = 0x01; }
							used[ix] |= mask;
							found = 1;
						}
					} while (found == 0);
				} else {
					questionIndex = lastQuestion;
					currentQuestion = questions[questionIndex].trim();
				}
				if (restored == 0) {
					// The updated bitmap is written back to the pool's record in store "c", so a
					// question stays marked as asked across sessions.
					byte[] r = CalriNex_2.encodeShorts(used);
					try {
						RecordStore rs = RecordStore.openRecordStore("c", false);
						rs.setRecord(level == 4 ? 10 : (category - 1) * 3 + (level - 1) + 1, r, 0, r.length);
						rs.closeRecordStore();
					} catch (RecordStoreException e) {}
				} else {
					restored = 0;
				}
				parseQuestion(currentQuestion);
				questionReady = 1;
			} else if (state == 2 && questionReady == 1 || state == 9 && questionReady == 1) {
				// The timer runs during a question and its confirmation; reaching zero counts as a
				// wrong answer.
				timerPaused = 0;
				if (timeLeft <= 0) {
					state = 4;
					timerPaused = 1;
					answered++;
					stopSounds();
					wrongSound.play(1);
					if (level == 4) {timeLeft = 30;}
					else {timeLeft = 10;}
				}
			} else if ((state == 3 || state == 4) && ticks++ >= 10) {
				if (level != 4) {
					if (answered != 5) {
						state = 2;
						ticks = 0;
						questionReady = 0;
					} else {
						ticks = 0;
						questionReady = 0;
						// Passing a level needs at least 3 of 5 right; otherwise the game ends.
						if (right >= 3) {
							state = 5;
							level++;
							if (level == 4) {timeLeft = 30;}
							else {timeLeft = 10;}
						} else {
							gameOver = 1;
							hideContent = 1;
							state = 6;
							rank = rankOf(score);
							// Rank 11 means the score beats no table entry, so name entry is
							// skipped.
							if (rank != 11) {nameEntry = 1;}
						}
					}
				} else {
					ticks = 0;
					questionReady = 0;
					// Level 4 has one question, so one right answer wins.
					if (right >= 1) {
						won = 1;
						hideContent = 1;
						state = 7;
						rank = rankOf(score);
						if (rank != 11) {nameEntry = 1;}
					} else {
						gameOver = 1;
						hideContent = 1;
						state = 6;
						rank = rankOf(score);
						if (rank != 11) {nameEntry = 1;}
					}
				}
			}
			// The loop keeps drawing until the game has ended, no name is being entered, and about
			// 10 more frames have passed. Then it saves with toBeSaved = 0 and returns to the
			// menu.
			if (gameOver != 1 && won != 1 || nameEntry != 0 || ticks++ < 10) {
				repaint(0, 0, 128, 128);
				serviceRepaints();
				try {
					Thread.sleep(45L);
				} catch (Exception e) {}
				continue;
			}
			hideBackground = 1;
			toBeSaved = 0;
			saveGame(1);
			leaving = 1;
			releaseResources();
			game.gameCanvas = new MainCanvas(display, game);
			ticks = 0;
			break;
		}
		// Runs at least once to repaint; it continues only while nameEntry is 1.
		do {
			repaint(0, 0, 128, 128);
			serviceRepaints();
			try {
				Thread.sleep(45L);
			} catch (Exception e) {}
		} while (nameEntry == 1);
	}

	/**
	 * Returns the character's position in alphabet, or -1 if it is not there.
	 */
	private final byte letterIndexOf(char letter) {
		for (byte z = 0; z < 28; z++) {
			if (letter == alphabet[z]) {
				return z;
			}
		}
		return -1;
	}

	private void stopSounds() {
		// Stops all three sounds so a new one never overlaps another.
		bgSound.stop();
		correctSound.stop();
		wrongSound.stop();
	}

	/**
	 * These static accessors let other classes in the package read and drive this canvas's private
	 * state.
	 */
	static byte getStopped(QuizCanvas canvas) {
		return canvas.stopped;
	}

	static byte getMenuShown(QuizCanvas canvas) {
		return canvas.menuShown;
	}

	static byte getTimerPaused(QuizCanvas canvas) {
		return canvas.timerPaused;
	}

	static void stopSounds(QuizCanvas canvas) {
		canvas.stopSounds();
	}

	static Sound getBgSound(QuizCanvas canvas) {
		return canvas.bgSound;
	}

	// returns the remaining time before counting it down
	static byte decrementTime(QuizCanvas canvas) {
		// Example: with 10 seconds left it returns 10 and leaves 9.
		return canvas.timeLeft--;
	}
}
