/**
 * Constructing one starts a separate worker Thread wrapping this object, which calls enterState
 * with TycoonCanvas.loadTarget once and then ends.
 */
final class GameThread extends Thread {

    private Thread worker;
    private TycoonCanvas game;

    public GameThread(TycoonCanvas game) {
        this.game = game;
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        game.enterState(TycoonCanvas.loadTarget);
    }
}
