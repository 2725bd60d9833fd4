package CalriNex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The game started in MicroEmulator's headless mode, driven by key presses as on a phone. */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, RIGHT = -4,
        KEY_SELECT = '5';

    final CalriNex_2 midlet;
    private final DisplayAccess display;

    private Phone(boolean again) throws Exception {
        if (again)
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        else
            Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system",
                                        "CalriNex.CalriNex_2"});
        midlet = (CalriNex_2) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Phone start() throws Exception {
        Phone phone = new Phone(false);
        phone.waitFor(MainCanvas.class);
        return phone;
    }

    /** Starts the game again on the same phone, its record stores kept, as when a call ends. */
    static Phone restart() throws Exception {
        Phone phone = new Phone(true);
        phone.waitFor(MainCanvas.class);
        return phone;
    }

    /** Starts the game and goes through NEW GAME and the first-start instructions to the quiz. */
    static Phone startQuiz() throws Exception {
        Phone phone = start();
        phone.press(KEY_SELECT, LEFT_SOFT);
        phone.waitFor(QuizCanvas.class);
        return phone;
    }

    Displayable screen() {
        return display.getCurrent();
    }

    /** Presses and releases each key, leaving time for the game's threads and paints. */
    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display.keyPressed(key);
            Thread.sleep(100);
            display.keyReleased(key);
            Thread.sleep(100);
        }
    }

    /** Another program (a call) takes the screen. */
    void takeScreen() {
        display.getDisplay().setCurrent(new Form("call"));
    }

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    <T> T waitFor(Class<T> screenClass) throws InterruptedException {
        for (int i = 0; i < 100 && !screenClass.isInstance(screen()); ++i)
            Thread.sleep(50);
        assertTrue("expected " + screenClass.getSimpleName() + ", got " + screen(),
                   screenClass.isInstance(screen()));
        return screenClass.cast(screen());
    }

    /** Waits up to five seconds for a field of the current screen to reach a value. */
    void waitFor(String field, int value) throws Exception {
        for (int i = 0; i < 100 && number(screen(), field) != value; ++i)
            Thread.sleep(50);
        assertTrue(field + " is " + number(screen(), field) + ", not " + value,
                   number(screen(), field) == value);
    }

    /** Picks a category and waits for its first question. */
    QuizCanvas question(int categoryKey) throws Exception {
        QuizCanvas quiz = waitFor(QuizCanvas.class);
        press(categoryKey);
        waitFor("questionReady", 1);
        return quiz;
    }

    /** Presses the digit of the right answer's slot, or of a wrong one. */
    void answer(QuizCanvas quiz, boolean right) throws Exception {
        int slot = number(quiz, "correctAnswer");
        press('0' + (right ? slot : slot % 3 + 1));
    }

    /** Answers the fifth question of a level with two right so far. */
    void fifthAnswer(QuizCanvas quiz, boolean right) throws Exception {
        set(quiz, "answered", (byte) 4);
        set(quiz, "right", (byte) 2);
        answer(quiz, right);
    }

    /** Waits for the quiz to move on from the shown answer to its next question. */
    void nextQuestion() throws Exception {
        waitFor("state", 2);
        Thread.sleep(50);
        waitFor("questionReady", 1);
    }

    void quit() {
        if (!destroyed())
            midlet.quit();
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static int number(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Calls a method of the game: target is the object, or the class for a static method. */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Class<?> owner = target instanceof Class ? (Class<?>) target : target.getClass();
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target instanceof Class ? null : target, args);
    }

    static void setRecord(String store, int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        rs.setRecord(id, data, 0, data.length);
        rs.closeRecordStore();
    }

    static DataInputStream record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
        }
        finally {
            rs.closeRecordStore();
        }
    }
}
