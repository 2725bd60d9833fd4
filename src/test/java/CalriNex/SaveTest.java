/*
 * Checks that a game survives leaving the quiz: going back to the menu and resuming, losing the
 * screen to a call, and restarting the MIDlet on the same emulator, which keeps the record stores.
 * Game fields are set by reflection to shape each case. Results are then compared field by field
 * or read back from store "b", which holds the saved game, and store "a", which holds the
 * high-score table.
 */
package CalriNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** Save and resume, high-score entry and interruption: jobs 14 to 16. */
public class SaveTest {

    /**
     * These are the QuizCanvas fields a save must bring back, compared as ints before leaving and
     * after resuming.
     */
    private static final String[] SAVED = {"timeLeft", "level", "category", "answered", "right", "score", "state"};

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void backToMenuSavesAndResumeRestoresTheGameAndQuestion() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.question('2');
        // Each value is boxed as its field's own type because Field.set widens but never narrows,
        // so score takes an Integer and the byte fields take a Byte.
        Phone.set(quiz, "score", 4200);
        Phone.set(quiz, "answered", (byte) 2);
        Phone.set(quiz, "right", (byte) 1);
        // The expected values are read with the pause menu open, just before going back.
        phone.press(Phone.LEFT_SOFT);
        int[] saved = new int[SAVED.length];
        for (int i = 0; i < SAVED.length; ++i)
            saved[i] = Phone.number(quiz, SAVED[i]);
        String question = (String) Phone.get(quiz, "currentQuestion");

        // '8' and select pick the pause menu's back item, which saves the game and shows the title
        // menu.
        phone.press('8', Phone.KEY_SELECT);
        MainCanvas menu = phone.waitFor(MainCanvas.class);
        assertEquals(1, Phone.number(menu, "hasSavedGame"));
        phone.press('4');
        assertEquals("RESUME GAME", ((String[]) Phone.get(menu, "menuItems"))[Phone.number(menu, "menuIndex")]);

        phone.press(Phone.KEY_SELECT);
        QuizCanvas resumed = phone.waitFor(QuizCanvas.class);
        // The question is loaded again, so the check waits for questionReady; currentQuestion must
        // then match the text from before.
        phone.waitFor("questionReady", 1);
        for (int i = 0; i < SAVED.length; ++i)
            assertEquals(SAVED[i], saved[i], Phone.number(resumed, SAVED[i]));
        assertEquals(question, Phone.get(resumed, "currentQuestion"));
    }

    @Test
    public void aHighScoreAsksANameAndTakesItsRank() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.question('1');
        // With four answered and none right, this wrong answer is the fifth and ends the game, and
        // 5000 must come out at rank 1, so a name is asked.
        Phone.set(quiz, "score", 5000);
        Phone.set(quiz, "answered", (byte) 4);
        phone.answer(quiz, false);
        phone.waitFor("nameEntry", 1);
        assertEquals(1, Phone.number(quiz, "rank"));

        // The keypad entry must yield BC, stored padded to eight characters with the score after
        // it as an int. The tenth entry still reads PLAYER, and the finished game leaves no save.
        phone.press('2', '6', '2', '6', '8', '4', Phone.LEFT_SOFT);
        MainCanvas menu = phone.waitFor(MainCanvas.class);
        DataInputStream entry = Phone.record("a", 1);
        assertEquals("BC      ", entry.readUTF());
        assertEquals(5000, entry.readInt());
        assertEquals("PLAYER  ", Phone.record("a", 10).readUTF());
        assertEquals(0, Phone.number(menu, "hasSavedGame"));
    }

    @Test
    public void losingTheScreenDuringTheQuizSavesAResumableGameAndQuits() throws Exception {
        phone = Phone.startQuiz();
        phone.question('3');
        // Losing the screen mid-question saves the game before the MIDlet ends. Record 1 of "b"
        // starts with the flag 1, and after two more bytes it holds 3, the category key pressed.
        phone.takeScreen();
        Thread.sleep(300);
        assertTrue(phone.destroyed());
        DataInputStream saved = Phone.record("b", 1);
        assertEquals(1, saved.readByte());
        saved.skipBytes(2);
        assertEquals(3, saved.readByte());
    }

    @Test
    public void aGameLostBeforeOrOnTheMillionPointAnswerResumesOnItsQuestion() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.question('1');
        // Passing level 3 reaches the level-passed screen for level 4, and the game is interrupted
        // there.
        Phone.set(quiz, "level", (byte) 3);
        Phone.set(quiz, "questionIndex", (byte) 55);
        phone.fifthAnswer(quiz, true);
        phone.waitFor("state", 5);
        phone.takeScreen();
        Thread.sleep(300);

        // restart() reuses the emulator and its stores; '4' and select resume the game on the
        // level-passed screen.
        phone = Phone.restart();
        phone.press('4', Phone.KEY_SELECT);
        quiz = phone.waitFor(QuizCanvas.class);
        assertEquals(5, Phone.number(quiz, "state"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("questionReady", 1);
        String question = (String) Phone.get(quiz, "currentQuestion");
        // Even a wrong answer goes to the confirm step, state 9, where the game is interrupted
        // again.
        phone.answer(quiz, false);
        assertEquals(9, Phone.number(quiz, "state"));
        phone.takeScreen();
        Thread.sleep(300);

        phone = Phone.restart();
        phone.press('4', Phone.KEY_SELECT);
        QuizCanvas resumed = phone.waitFor(QuizCanvas.class);
        phone.waitFor("questionReady", 1);
        // The unconfirmed answer is dropped, so the game resumes on the same question (state 2),
        // and left soft there wins nothing.
        assertEquals(2, Phone.number(resumed, "state"));
        assertEquals(question, Phone.get(resumed, "currentQuestion"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.number(resumed, "won"));
    }
}
