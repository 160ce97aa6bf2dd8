/**
 * Callback that receives a selected string value from a widget.
 */
public interface TextListener {
    public void onValueSelected(String value);
}
