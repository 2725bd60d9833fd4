package CalriNex;

final class WatchThread extends Thread {

    private final QuizCanvas owner;

    WatchThread(QuizCanvas owner) {
        this.owner = owner;
    }

    public final void run() {

        while (QuizCanvas.getStopped(owner) == 0) {

            try {
                Thread.sleep(1000L);
            }
            catch (Exception e) {}

            if (QuizCanvas.getMenuShown(owner) == 0
                && QuizCanvas.getTimerPaused(owner) == 0) {

                QuizCanvas.stopSounds(owner);
                QuizCanvas.getBgSound(owner).play(1);

                QuizCanvas.decrementTime(owner);
            }
        }
    }
}
