/*
 * Checks the rules beneath the game's screens by calling its private methods through Phone.call
 * and by writing and reading its record stores directly. It covers number formatting, high-score
 * ranking and insertion, answer shuffling, scoring, the format of the question pools and the reuse
 * of asked-question bitmaps. The static helpers bitmap and onlyBit also serve QuizTest and compare
 * bitmaps as Arrays.toString strings. The formatting test starts no phone, so @After quits only
 * when one is set.
 */
package CalriNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null)
            phone.quit();
    }

    /** The asked-question bitmap in a "c" record. */
    static String bitmap(int recordId, int length) throws Exception {
        // Reads the first length shorts of the record. Each short carries eight question bits in
        // its low byte, as onlyBit builds them.
        DataInputStream in = Phone.record("c", recordId);
        short[] used = new short[length];
        for (int i = 0; i < length; ++i)
            used[i] = in.readShort();
        return Arrays.toString(used);
    }

    /** A bitmap of that length with the bit of one question alone, 8 bits a short. */
    static String onlyBit(int question, int length) {
        short[] used = new short[length];
        // Question q sets bit 0x80 >> q%8 of short q/8, highest bit first. For example, q = 13
        // gives short 1 = 0x04, which is "[0, 4, 0, 0, 0, 0, 0, 0]" for length 8. A q of length*8
        // or more throws.
        used[question / 8] = (short) (0x80 >> question % 8);
        return Arrays.toString(used);
    }

    @Test
    public void formatNumberPutsACommaBetweenGroupsOfThree() {
        assertEquals("0", CalriNex_2.formatNumber(0));
        assertEquals("999", CalriNex_2.formatNumber(999));
        assertEquals("1,000", CalriNex_2.formatNumber(1000));
        assertEquals("1,234,567", CalriNex_2.formatNumber(1234567));
    }

    @Test
    public void aScoreRanksAgainstTheTableAndLowerEntriesMoveDown() throws Exception {
        phone = Phone.start();
        // Fills the table best first, from record 1 (PLAYER 0 with 10000) down to record 10
        // (PLAYER 9 with 1000). encodeRecord writes the name as UTF, then the score as an int.
        for (int id = 1; id <= 10; ++id)
            Phone.setRecord("a", id, CalriNex_2.encodeRecord("PLAYER " + (id - 1), 11000 - id * 1000));
        Class<?>[] score = {int.class};
        // A score equal to the lowest entry gets no place (11), and 10001 beats all of them (1).
        // 7500 falls between 8000 at record 3 and 7000 at record 4, so it ranks 4.
        assertEquals((byte) 11, Phone.call(QuizCanvas.class, "rankOf", score, 1000));
        assertEquals((byte) 1, Phone.call(QuizCanvas.class, "rankOf", score, 10001));
        assertEquals((byte) 4, Phone.call(QuizCanvas.class, "rankOf", score, 7500));

        // Inserting at rank 4 moves records 4 to 9 down one, and PLAYER 9 drops off the bottom.
        Phone.call(QuizCanvas.class, "insertScore", new Class<?>[] {int.class, byte[].class}, 4,
                   CalriNex_2.encodeRecord("NEW     ", 7500));
        String[] names = new String[10];
        for (int id = 1; id <= 10; ++id)
            names[id - 1] = Phone.record("a", id).readUTF();
        assertEquals(Arrays.asList("PLAYER 0", "PLAYER 1", "PLAYER 2", "NEW     ", "PLAYER 3", "PLAYER 4",
                                   "PLAYER 5", "PLAYER 6", "PLAYER 7", "PLAYER 8"), Arrays.asList(names));
    }

    @Test
    public void theShuffleKnowsTheSlotOfTheRightAnswer() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.waitFor(QuizCanvas.class);
        Set<String> orders = new HashSet<String>();
        for (int i = 0; i < 200; ++i) {
            // The string holds four title lines, each ended by '|', then three answers ended by
            // '@', the first of which is right. correctAnswer gives the 1-based slot the right
            // answer was shuffled into.
            Phone.call(quiz, "parseQuestion", new Class<?>[] {String.class}, "Line one|two|||Right@Wrong@Other@");
            String[] shown = (String[]) Phone.get(quiz, "qShownAns");
            assertEquals("Right", shown[Phone.number(quiz, "correctAnswer") - 1]);
            orders.add(Arrays.toString(shown));
        }
        // All six orders must appear. If each is equally likely, the chance that 200 shuffles miss
        // one is near 6 × (5/6)^200, under 1e-15.
        assertEquals(6, orders.size());
        assertTrue(orders.contains("[Wrong, Other, Right]"));
    }

    @Test
    public void pointsAreSecondsLeftTimesTheLevelMultiplier() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.waitFor(QuizCanvas.class);
        int score = 0;
        for (int level = 2; level <= 3; ++level) {
            Phone.set(quiz, "level", (byte) level);
            // The category is chosen once, at level 2. The level-3 pass keeps it and only changes
            // the level before the next question.
            if (level == 2)
                phone.press('1');
            phone.nextQuestion();
            // A tick may fall between setting seven seconds and the key press, so six seconds are
            // accepted too. For example, 7 s give 7000 at level 2 and 70000 at level 3.
            Phone.set(quiz, "timeLeft", (byte) 7);
            phone.press('0' + Phone.number(quiz, "correctAnswer"));
            int gained = Phone.number(quiz, "score") - score;
            int multiplier = level == 2 ? 1000 : 10000;
            assertTrue("gained " + gained, gained == 7 * multiplier || gained == 6 * multiplier);
            score += gained;
        }
    }

    @Test
    public void everyPoolHoldsItsQuestionsInTheFormatTheQuizReads() throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.waitFor(QuizCanvas.class);
        short[] sizes = (short[]) Phone.get(quiz, "questionFileSizes");
        String[] pools = {"/11", "/12", "/13", "/21", "/22", "/23", "/31", "/32", "/33", "/41"};
        for (int i = 0; i < pools.length; ++i) {
            // The level is the second digit of the pool's name, except for "/41", whose second
            // digit is 1 although it is the level-4 pool.
            byte level = (byte) (i == 9 ? 4 : pools[i].charAt(2) - '0');
            Phone.call(quiz, "loadQuestions", new Class<?>[] {String.class, short.class, byte.class},
                       pools[i], sizes[i], level);
            String[] questions = (String[]) Phone.get(quiz, "questions");
            assertEquals(pools[i], level == 4 ? 50 : 60, questions.length);
            for (String question : questions)
                assertTrue(pools[i] + ": " + question,
                           question.trim().matches("([^|@]*\\|){4}([^|@]+@){3}"));
        }
    }

    /** Sets a "c" record, then lets a new quiz ask a question of that pool. */
    private int ask(int recordId, short[] used) throws Exception {
        phone = Phone.startQuiz();
        QuizCanvas quiz = phone.waitFor(QuizCanvas.class);
        // Record ids follow the pool order, so 1 is category 1 at level 1 and 10 is the level-4
        // pool.
        Phone.setRecord("c", recordId, CalriNex_2.encodeShorts(used));
        // The level-4 question is reached by faking a passed level (level 4, state 5) and pressing
        // left soft. Record 1 is reached with category key '1' at level 1.
        if (recordId == 10) {
            Phone.set(quiz, "level", (byte) 4);
            Phone.set(quiz, "state", (byte) 5);
            phone.press(Phone.LEFT_SOFT);
        }
        else phone.press('1');
        phone.waitFor("questionReady", 1);
        return Phone.number(quiz, "questionIndex");
    }

    @Test
    public void aUsedUpPoolStartsOverAndTheLastLevelFourQuestionIsAsked() throws Exception {
        // Seven full bytes plus 0xf0 mark all 60 questions as asked, so the pool starts over and
        // only the new question's bit is left.
        int asked = ask(1, new short[] {255, 255, 255, 255, 255, 255, 255, 0xf0});
        assertEquals(onlyBit(asked, 8), bitmap(1, 8));
        // ask starts a new phone into the same field, so the previous one is quit first.
        phone.quit();

        // Six full bytes plus 0xc0 mark all 50 level-4 questions, which fit in seven shorts.
        asked = ask(10, new short[] {255, 255, 255, 255, 255, 255, 0xc0});
        assertEquals(onlyBit(asked, 7), bitmap(10, 7));
        phone.quit();

        // With 0x80 in the last short, questions 0 to 48 are asked. Only question 49 (bit 0x40 of
        // short 6) is free, so it must be picked.
        assertEquals(49, ask(10, new short[] {255, 255, 255, 255, 255, 255, 0x80}));
    }
}
