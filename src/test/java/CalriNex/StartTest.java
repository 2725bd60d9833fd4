/*
 * Checks the first start. The title menu shows in state 1 with NEW GAME selected, store "a" holds
 * ten default high-score entries of PLAYER with 1000, and store "c" holds ten records, one
 * asked-question bitmap per pool. The finally block quits the phone even when an assertion fails.
 */
package CalriNex;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsTheMenuAndCreatesTheStores() throws Exception {
        Phone phone = Phone.start();
        try {
            MainCanvas menu = phone.waitFor(MainCanvas.class);
            assertEquals(1, Phone.number(menu, "state"));
            assertEquals("NEW GAME", ((String[]) Phone.get(menu, "menuItems"))[Phone.number(menu, "menuIndex")]);

            assertEquals(10, RecordStore.openRecordStore("a", false).getNumRecords());
            for (int id = 1; id <= 10; ++id) {
                DataInputStream entry = Phone.record("a", id);
                assertEquals("PLAYER  ", entry.readUTF());
                assertEquals(1000, entry.readInt());
            }
            assertEquals(10, RecordStore.openRecordStore("c", false).getNumRecords());
        }
        finally {
            phone.quit();
        }
    }
}
