package CalriNex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends FullCanvas implements Runnable {

    private Thread thread = null;
    private Display display = null;
    private CalriNex_2 midlet = null;
    private byte stopped, tickCounter;
    private Sound sound = null;
    private Image helpImage = null;

    private short[] titlePixels, msgPixels, arrowLeftPixels,
        arrowRightPixels, captionPixels;
    private Font font;
    private byte state, menuIndex, hasSavedGame, arrowOffset,
        scrollDir, firstRun, painting, hidden;
    private short scrollY;
    private String[] menuItems = {"RESUME GAME", "NEW GAME", "HIGH SCORE",
                                  "INSTRUCTIONS", "ABOUT", "QUIT GAME"};
    private String uploadResult = "FAILED", uploadStatus = "";

    protected MainCanvas(Display display, CalriNex_2 midlet) {

        this.display = display;
        this.midlet = midlet;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                            Font.SIZE_SMALL);

        byte[] startTune = new byte[] {2,74,58,81,-99,-83,-71,-120,4,0,-104,-40,
            -28,-104,65,-122,40,-61,18,97,-118,48,-60,-104,98,-116,49,38,24,
            97,-122,-48,-94,40,73,-124,24,98,-116,49,38,24,-93,12,73,-122,40,
            -61,18,97,-122,24,109,5,-112,97,6,24,-93,12,73,-122,40,-61,18,97,
            -118,48,-60,-104,97,-122,27,66,-120,-95,38,16,97,-118,48,-60,-104,
            98,-116,49,38,24,-93,12,73,-122,24,97,-76,22,65,-126,0,0,0,};

        sound = new Sound(0, 100L);
        sound.init(startTune, 1);
        System.gc();

        try {
            titlePixels = grabPixels(Image.createImage("/ts"));
            arrowLeftPixels = grabPixels(Image.createImage("/al"));
            arrowRightPixels = grabPixels(Image.createImage("/ar"));
            msgPixels = grabPixels(Image.createImage("/ms"));
            captionPixels = grabPixels(Image.createImage("/tc"));
        }
        catch (IOException e) { }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("a", false);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) {

            initScoreRecords();
            firstRun = 1;
        }
        hasSavedGame = 1;
        state = 1;
        menuIndex = 1;
        scrollY = 32;

        rs = null;
        try {
            rs = RecordStore.openRecordStore("b", false);
            byte[] buffer = new byte[128];
            rs.getRecord(1, buffer, 0);

            DataInputStream dInput =
                new DataInputStream(new ByteArrayInputStream(buffer));
            try {
                hasSavedGame = dInput.readByte();
            }
            catch (IOException e) { }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) { hasSavedGame = 0; }

        rs = null;
        try {
            rs = RecordStore.openRecordStore("c", false);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) { initStatsRecords(); }

        System.gc();

        display.setCurrent(this);
        sound.play(1);

        thread = new Thread(this);
        thread.start();
        System.gc();
    }

    private static short[] grabPixels(Image img) {

        int width = img.getWidth(), height = img.getHeight();

        final short[] buffer = new short[width * height];

        Image temp = DirectUtils.createImage(width, height, 0x0);
        Graphics graphic = temp.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphic);

        dg.drawImage(img, 0, 0, 20, 0);
        dg.getPixels(buffer, 0, width, 0, 0, width, height,
                     DirectGraphics.TYPE_USHORT_4444_ARGB);
        return buffer;
    }

    private final void initScoreRecords() {

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("a", true);

            final String defaultName = "PLAYER  ";
            final int defaultScore = 1000;

            for (byte i = 0; i < 10; ++i) {
                byte[] buffer = CalriNex_2.encodeRecord(defaultName, defaultScore);
                rs.addRecord(buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) { }
    }

    private final void initStatsRecords() {

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("c", true);

            short[] questionUsage = new short[] {0,0,0,0,0,0,0,0};

            for (byte x = 0; x < 9; ++x) {
                byte[] buffer = CalriNex_2.encodeShorts(questionUsage);
                rs.addRecord(buffer, 0, buffer.length);
            }

            short[] questionAmount = new short[] {0,0,0,0,0,0,0};
            byte[] buffer = CalriNex_2.encodeShorts(questionAmount);
            rs.addRecord(buffer, 0, buffer.length);

            rs.closeRecordStore();
        }
        catch (RecordStoreException e) { }
    }

    public final void hideNotify() {
        if (hidden == 0)
            midlet.quit();
    }

    public final void paint(Graphics g) {

        if (painting == 0 && stopped == 0) {

            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setFont(font);

            if (state != 1) {
                painting = 1;

                dg.drawPixels(msgPixels, true, 0, 128, 0, 0, 128, 128, 0,
                              DirectGraphics.TYPE_USHORT_4444_ARGB);
                dg.drawPixels(captionPixels, true, 0, 73, 28, 4, 73, 13, 0,
                              DirectGraphics.TYPE_USHORT_4444_ARGB);

                if (state != 6) {
                    g.setColor(0x222222);
                    g.drawString("OK", 4, 126, 0x24);

                    g.setColor(0xffffff);
                    g.drawString("OK", 3, 125, 0x24);
                }
                painting = 0;
            }

            if (state == 1) {
                painting = 1;

                dg.drawPixels(titlePixels, true, 0, 128, 0, 0, 128, 128, 0,
                              DirectGraphics.TYPE_USHORT_4444_ARGB);

                g.setColor(0xfffe16);

                dg.drawPixels(arrowLeftPixels, true, 0, 9, 10 - arrowOffset,
                              114, 9, 11, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                dg.drawPixels(arrowRightPixels, true, 0, 9, 109 + arrowOffset,
                              114, 9, 11, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

                g.setColor(0x222222);
                g.drawString(menuItems[menuIndex], 65, 124, 0x21);

                g.setColor(0xfffe16);
                g.drawString(menuItems[menuIndex], 64, 123, 0x21);

            }
            else if (state == 2) {
                painting = 1;

                g.setColor(0x111111);
                g.drawString("HIGH SCORE", 64, 29, 0x21);

                g.setClip(8, 32, 112, 70);
                g.drawImage(helpImage, 64, scrollY, 17);
                g.setClip(0, 0, 128, 128);
            }
            else if (state == 3) {
                painting = 1;

                g.setColor(0x111111);
                g.drawString("INSTRUCTIONS", 64, 29, 0x21);

                g.setClip(8, 32, 112, 70);
                g.drawImage(helpImage, 64, scrollY, 17);
                g.setClip(0, 0, 128, 128);
            }
            else if (state == 4) {
                painting = 1;

                g.setColor(0x111111);
                g.drawString("ABOUT", 64, 29, 0x21);

                g.setColor(0x111111);
                g.drawString("Game KNB?", 64, 56, 0x21);

                g.drawString("v1.0", 64, 65, 0x21);
            }
            else if (state == 6) {
                painting = 1;

                g.setColor(0xff0000);
                g.fillRect(39, 70, 0, 5);

                g.setColor(0x111111);
                g.drawString("SENDING...", 64, 65, 0x21);
                g.drawRect(38, 69, 52, 5);

            }
            else {
                if (state != 7) return;

                painting = 1;
                g.setColor(0x111111);
                if (uploadStatus.equals("&&2")) {
                    g.drawString("YOUR SCORE DID", 64, 65, 0x21);
                    g.drawString(uploadResult, 64, 75, 0x21);
                }
                else {
                    g.drawString("UPLOADING OF", 64, 65, 0x21);
                    g.drawString("SCORE " + uploadResult, 64, 75, 0x21);
                }
            }
            painting = 0;
        }
    }

    public final void run() {

        while (stopped == 0) {

            if (state == 1) {

                if (tickCounter++ >= 30) {
                    arrowOffset = (byte) ((arrowOffset + 1) % 3 + 1);
                    repaint(0, 114, 128, 11);
                    tickCounter = 0;
                }
            }
            else if (state == 2) {

                if ((scrollY < 32 && scrollDir == 1)
                    || (scrollY > -142 && scrollDir == -1))  {

                    scrollY += scrollDir * 3;
                    repaint(8, 32, 112, 72);
                }
            }
            else if (state == 3) {

                if ((scrollY < 32 && scrollDir == 1)
                    || (scrollY > -15 && scrollDir == -1))  {

                    scrollY += scrollDir * 3;
                    repaint(8, 32, 112, 72);
                }
            }
            serviceRepaints();
            try {
                Thread.sleep(1);
            }
            catch (Exception e) { }
        }
    }

    protected final void keyPressed(int keyCode) {

        if (midlet.screen == null)
            handleKey(keyCode, (byte)0);
    }

    protected final void keyReleased(int keyCode) {

        if (midlet.screen == null)
            handleKey(keyCode, (byte)1);
    }

    // eventType: 0 = pressed, 1 = released.
    // Menu indices: 0 resume, 1 new game, 2 high score, 3 instructions, 4 about, 5 quit.
    private void handleKey(int keyCode, byte eventType) {

        if (painting == 0) {
            if (eventType == 0) {

                if (state == 1) {

                    switch (keyCode) {
                        case KEY_NUM4: case -3: {

                            if (menuIndex > 1)
                                --menuIndex;

                            else if (menuIndex == 1) {

                                if (hasSavedGame == 1)
                                    --menuIndex;

                                else menuIndex = 5;
                            }
                            else menuIndex = 5;

                            return;
                        }
                        case KEY_NUM6: case -4: {

                            if (menuIndex < 5)
                                ++menuIndex;

                            else if (menuIndex == 5) {

                                if (hasSavedGame == 1)
                                    menuIndex = 0;
                                else menuIndex = 1;
                            }
                            return;
                        }
                        case -6: case -7: case KEY_NUM5: {

                            sound.stop();
                            state = menuIndex;

                            scrollY = 32;
                            if (menuIndex == 0) {

                                if (midlet.screen == null) {

                                    shutdown();
                                    midlet.screen =
                                        new QuizCanvas(display, midlet, 1);
                                    System.gc();
                                }
                            }
                            else if (menuIndex == 1) {

                                if (firstRun == 1) {

                                    buildHelpImage();
                                    state = 3;
                                }
                                else {
                                    if (midlet.screen == null) {

                                        shutdown();
                                        midlet.screen =
                                            new QuizCanvas(display, midlet, 0);
                                        System.gc();
                                    }
                                }
                            }
                            else if (menuIndex == 2) {

                                helpImage = null;
                                helpImage = DirectUtils.createImage(100, 270, 0x0);
                                Graphics tableGraphics = helpImage.getGraphics();
                                tableGraphics.setFont(font);
                                tableGraphics.setColor(0x000000);

                                RecordStore rs = null;
                                try {
                                    rs = RecordStore.openRecordStore("a", false);

                                    for (byte x = 0; x < 10; ++x) {

                                        byte[] buffer = new byte[128];
                                        rs.getRecord(x + 1, buffer, 0);

                                        DataInputStream dInput =
                                            new DataInputStream(new ByteArrayInputStream(buffer));

                                        String name = null;
                                        try {
                                            name = dInput.readUTF();
                                            String sc = CalriNex_2.formatNumber(dInput.readInt());

                                            tableGraphics.drawString((x + 1) + ".", 20, x * 25, 0x18);

                                            tableGraphics.drawString(name, 25, x * 25, 0x14);
                                            tableGraphics.drawString(sc, 25, x * 25 + 11, 0x14);
                                        }
                                        catch (IOException e) {}
                                    }
                                    rs.closeRecordStore();
                                }
                                catch (RecordStoreException e) { }
                            }
                            else if (menuIndex == 3)
                                buildHelpImage();

                            else if (menuIndex == 5)
                                midlet.quit();

                            repaint(0, 0, 128, 128);
                            return;
                        }
                    }
                }
                else if (state == 2 || state == 3) {

                    switch (keyCode) {

                        case -6: {

                            hidden = 0;

                            if (menuIndex == 0 || menuIndex == 1) {

                                if (midlet.screen == null) {

                                    shutdown();
                                    midlet.screen =
                                        new QuizCanvas(display, midlet, 0);
                                    System.gc();
                                }
                            }
                            else {
                                state = 1;
                                sound.play(1);
                            }
                            repaint(0, 0, 128, 128);
                            break;
                        }
                        case KEY_NUM2: case -1: {
                            scrollDir = 1;
                            break;
                        }
                        case KEY_NUM8: case -2: {
                            scrollDir = -1;
                        }
                    }

                    if (state == 2)
                        return;
                }
                else if (state == 4) {

                    if (keyCode == -6) {
                        state = 1;
                        sound.play(1);
                        repaint(0, 0, 128, 128);
                    }
                }
                else if (state == 7)
                    if (keyCode == -6) {
                        state = 2;
                        repaint(0, 0, 128, 128);
                    }
            }
            else if ((state == 2 || state == 3)
                && (keyCode == KEY_NUM2 || keyCode == -1 || keyCode == KEY_NUM8 || keyCode == -2))
                scrollDir = 0;
        }
    }

    private final void buildHelpImage() {

        String[] text = {"You must get at", "least 3 correct",
                         "answers out of 5", "questions to ",
                         "proceed to the next", "level. There are 3",
                         "levels to complete", "the game. Just press",
                         "1, 2, or 3 to select", "your answer.", "GAME KNB?", "GAME NA!" };

        helpImage = null;
        helpImage = DirectUtils.createImage(100, 120, 0x0);
        Graphics helpGraphics = helpImage.getGraphics();
        helpGraphics.setFont(font);
        helpGraphics.setColor(0x000000);

        for (byte x = 0; x < text.length; ++x)
            helpGraphics.drawString(text[x], 50, x * 10, 0x11);
    }

    protected final void shutdown() {

        stopped = 1;
        hidden = 1;

        captionPixels = null;
        arrowRightPixels = null;
        arrowLeftPixels = null;
        msgPixels = null;
        titlePixels = null;
        helpImage = null;

        midlet.gameCanvas = null;
        midlet.screen = null;

        font = null;
        thread = null;
        menuItems = null;
        sound = null;
        System.gc();
    }
}
