/*
 * Plays the quiz screen through key presses, checking its private fields by reflection and the
 * record stores the game writes. There is no @Before, because each test starts its own phone at
 * the menu or at the quiz through Phone.start or startQuiz. The field keeps that phone so @After
 * can quit it. Quiz states seen here are 1 for category choice, 2 for asking, 3 for a right
 * answer, 4 for a wrong one, 5 for a passed level and 9 for the confirm step after the
 * million-point answer.
 */
package CalriNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** A game from NEW GAME to its end: jobs 7 to 13. */
public class QuizTest {

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void newGameShowsInstructionsFirstThenStartsAtOnceAndDropsTheSavedGame() throws Exception {
        phone = Phone.start();
        phone.press(Phone.KEY_SELECT);
        // At first start, select on NEW GAME opens the instructions (menu state 3) rather than the
        // quiz.
        assertEquals(3, Phone.number(phone.waitFor(MainCanvas.class), "state"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.number(phone.waitFor(QuizCanvas.class), "state"));

        // In category choice, left soft opens the pause menu. '8' steps to its next item, and
        // select goes back to the menu and saves the game, so the flag byte at the start of record
        // 1 in store "b" becomes 1.
        phone.press(Phone.LEFT_SOFT, '8', Phone.KEY_SELECT);
        phone.waitFor(MainCanvas.class);
        assertEquals(1, Phone.record("b", 1).readByte());

        // The instructions are not shown again: select goes straight to the quiz and clears that
        // flag to 0.
        phone.press(Phone.KEY_SELECT);
        phone.waitFor(QuizCanvas.class);
        assertEquals(0, Phone.record("b", 1).readByte());
    }

    @Test
    public void aCategoryKeyLoadsItsPoolForTheLevel() throws Exception {
        phone = Phone.startQuiz();
        // question() presses the category key and waits until questionReady is 1.
        QuizCanvas quiz = phone.question('2');
        assertEquals(2, Phone.number(quiz, "category"));
        String[] pool = (String[]) Phone.get(quiz, "questions");
        assertEquals(60, pool.length);
        // Pool resources are named by category, then level, so "/21" is category 2 at level 1, and
        // it holds one readUTF string per question.
        assertEquals(new DataInputStream(QuizCanvas.class.getResourceAsStream("/21")).readUTF(), pool[0]);
        // Record 4 of store "c" is the asked-question bitmap of that pool, because record n
        // belongs to the n-th pool in the order /11, /12, /13, /21 … /41. After one question, only
        // that question's bit is set.
        assertEquals(RulesTest.onlyBit(Phone.number(quiz, "questionIndex"), 8), RulesTest.bitmap(4, 8));
    }

    @Test
    public void aQuestionIsMarkedAskedAndScoredByItsAnswer() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.question('1');
        // Category 1 at level 1 is record 1.
        assertEquals(RulesTest.onlyBit(Phone.number(quiz, "questionIndex"), 8), RulesTest.bitmap(1, 8));
        for (String line : (String[]) Phone.get(quiz, "qShownAns"))
            assertFalse(line.isEmpty());
        assertNotNull(((String[]) Phone.get(quiz, "qTitle"))[0]);

        phone.answer(quiz, true);
        assertEquals(3, Phone.number(quiz, "state"));
        int score = Phone.number(quiz, "score");
        assertTrue("score " + score, score > 0 && score <= 1000 && score % 100 == 0);

        phone.nextQuestion();
        // answer(false) presses the slot after the right one, with 3 wrapping to 1, so it is
        // always wrong. The score is unchanged, answered counts both questions, and right counts
        // one.
        phone.answer(quiz, false);
        assertEquals(4, Phone.number(quiz, "state"));
        assertEquals(score, Phone.number(quiz, "score"));
        assertEquals(1, Phone.number(quiz, "right"));
        assertEquals(2, Phone.number(quiz, "answered"));
    }

    @Test
    public void theCountdownTicksStopsForThePauseMenuAndTimesOutAsWrong() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.question('3');
        // The countdown must drop within 2.2 s; waiting over two seconds allows for a tick that
        // fell just before the first read.
        int start = Phone.number(quiz, "timeLeft");
        Thread.sleep(2200);
        assertTrue(Phone.number(quiz, "timeLeft") < start);

        // Right soft pauses the countdown, so timeLeft holds for 1.5 s; select then resumes.
        phone.press(Phone.RIGHT_SOFT);
        int paused = Phone.number(quiz, "timeLeft");
        Thread.sleep(1500);
        assertEquals(paused, Phone.number(quiz, "timeLeft"));
        phone.press(Phone.KEY_SELECT);

        // With one second left, the next tick times out, which counts as a wrong answer: state 4,
        // one answered, none right.
        Phone.set(quiz, "timeLeft", (byte) 1);
        phone.waitFor("state", 4);
        assertEquals(1, Phone.number(quiz, "answered"));
        assertEquals(0, Phone.number(quiz, "right"));
    }

    @Test
    public void threeRightPassTheLevelAndTwoEndTheGame() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.question('1');
        // fifthAnswer sets four answered with two right, so a right answer makes three of five and
        // passes level 1, giving state 5 and level 2.
        phone.fifthAnswer(quiz, true);
        phone.waitFor("state", 5);
        assertEquals(2, Phone.number(quiz, "level"));

        // Left soft on the level-passed screen returns to category choice with the answer count
        // reset.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.number(quiz, "state"));
        assertEquals(0, Phone.number(quiz, "answered"));

        phone.question('2');
        // A wrong fifth answer leaves two of five, which ends the game; no name is asked and the
        // menu comes back.
        phone.fifthAnswer(quiz, false);
        phone.waitFor("gameOver", 1);
        assertEquals(0, Phone.number(quiz, "nameEntry"));
        phone.waitFor(MainCanvas.class);
    }

    @Test
    public void theMillionPointQuestionAsksSureAndWins() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.question('1');
        // Passing level 3 moves to level 4, the million-point question.
        Phone.set(quiz, "level", (byte) 3);
        phone.fifthAnswer(quiz, true);
        phone.waitFor("state", 5);
        assertEquals(4, Phone.number(quiz, "level"));
        int score = Phone.number(quiz, "score");

        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("questionReady", 1);
        // The level-4 pool holds 50 questions, and its countdown starts above 10 seconds.
        assertEquals(50, ((String[]) Phone.get(quiz, "questions")).length);
        assertTrue(Phone.number(quiz, "timeLeft") > 10);
        // Left soft does not open the pause menu on this question.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.number(quiz, "menuShown"));

        // A right answer goes to the confirm step, state 9. There, right soft declines and returns
        // to the question (state 2), while left soft accepts.
        phone.answer(quiz, true);
        assertEquals(9, Phone.number(quiz, "state"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.number(quiz, "state"));
        phone.answer(quiz, true);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("won", 1);
        // Winning adds exactly 1,000,000 to the score held before the question.
        assertEquals(score + 1000000, Phone.number(quiz, "score"));
    }

    @Test
    public void thePauseMenuMovesResumesAndQuits() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.waitFor(QuizCanvas.class);
        // Three presses of '8' end on index 0 and UP from 0 goes to 2, so the index wraps over
        // three items.
        phone.press(Phone.LEFT_SOFT, '8', '8', '8');
        assertEquals(1, Phone.number(quiz, "menuShown"));
        assertEquals(0, Phone.number(quiz, "menuIndex"));
        phone.press(Phone.UP);
        assertEquals(2, Phone.number(quiz, "menuIndex"));
        // '2' moves up like UP, so the two presses go from 2 back to 0, and select there closes
        // the menu.
        phone.press('2', '2', Phone.KEY_SELECT);
        assertEquals(0, Phone.number(quiz, "menuShown"));

        // Right soft, two downs and right soft again end the MIDlet.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
        assertTrue(phone.destroyed());
    }
}
