import java.util.Vector;

/**
 * Stand-in for the phone's text messaging (the Wireless Messaging API, sms://), which
 * MicroEmulator lacks. The more-games screen's "tell a friend" request sends through it: it
 * records the message and, a second later, reports the outcome to the screen as the phone would
 * (1, sent).
 */
final class TextMessages implements Runnable {

    /** Every message given, as "number: text", oldest first. */
    static final Vector sent = new Vector();

    private final String number;
    private final String text;
    private final BaseCanvas screen;

    private TextMessages(String number, String text, BaseCanvas screen) {
        this.number = number;
        this.text = text;
        this.screen = screen;
    }

    /** Starts sending text to number; true as the send has started. */
    static boolean send(String number, String text, BaseCanvas screen) {
        new Thread(new TextMessages(number, text, screen)).start();
        return true;
    }

    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        sent.addElement(number + ": " + text);
        System.out.println("Text message to " + number + ": " + text);
        screen.setPendingAction(1);
    }
}
