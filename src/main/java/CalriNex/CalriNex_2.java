package CalriNex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CalriNex_2 extends MIDlet {
    protected MainCanvas gameCanvas = null;
    protected QuizCanvas screen = null;

    private Display display = null;

    public CalriNex_2() {
        if (display == null)
            display = Display.getDisplay(this);
    }

    protected void startApp() {
        if (gameCanvas == null)
            gameCanvas = new MainCanvas(display, this);
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) {

        if (screen != null) {
            screen.releaseResources();
            screen = null;
        }
        else if (gameCanvas != null) {
            gameCanvas.shutdown();
            gameCanvas = null;
        }
        display = null;
        System.gc();
    }

    protected final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    // Inserts a ',' between every group of three digits.
    protected static String formatNumber(int value) {

        StringBuffer in = new StringBuffer(Integer.toString(value));
        StringBuffer out = new StringBuffer("");

        byte count = 0;

        final int length = in.length();
        for (int i = length - 1; i >= 0; --i) {
            out.insert(0, in.charAt(i));
            if (++count >= 3 && i > 0 && in.charAt(i - 1) != '-') {
                out.insert(0, ',');
                count = 0;
            }
        }
        return out.toString();
    }

    protected static byte[] encodeRecord(String name, int score) {

        ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
        DataOutputStream dOutput = new DataOutputStream(bOutput);

        try {
            dOutput.writeUTF(name);
            dOutput.writeInt(score);
        }
        catch (IOException e) { }
        return bOutput.toByteArray();
    }

    protected static byte[] encodeShorts(short[] values) {

        ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
        DataOutputStream dOutput = new DataOutputStream(bOutput);

        try {
            for (int x = 0; x < values.length; ++x)
                dOutput.writeShort(values[x]);
        }
        catch (IOException e) { }
        return bOutput.toByteArray();
    }
}
