import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen run by the host canvas (AppResources.display): the host passes it keys, taps,
 * commands and a tick every 100 ms, and has it paint itself.
 */
public abstract class BaseCanvas {

    protected byte state;

    /** Changes the state at once. */
    public void requestState(byte newState) {
        changeState(newState);
    }

    public abstract void changeState(byte newState);

    public abstract boolean startScreen(Object[] arguments);

    public abstract void layoutScreen();

    public abstract void releaseResources();

    public abstract void tick();

    public abstract void paintScreen(Graphics g);

    /** 1 select, 2 back, 3 right, 4 left, 5 up, 6 down, 48 the '0' key. */
    public abstract void handleAction(int key);

    public abstract void handleKey(int key);

    public abstract void onCommand(Command command);

    public abstract boolean allowsBackKey();

    /** The outcome of the screen's request to the host. */
    public abstract void setPendingAction(int action);

    protected abstract void onPointerPressed(int x, int y);

    protected abstract void onPointerDragged(int x, int y);
}
