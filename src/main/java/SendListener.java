/**
 * Told by SmsSender when a send ends.
 */
public interface SendListener {
    void onSmsResult(boolean success);
}
