/**
 * Callback contract through which widgets pass a numeric event code to a listener.
 */
public interface ActionListener {
    void onEvent(int event);
}
