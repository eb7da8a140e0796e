/* Replacement for the kankan wheel widget library (not served by a registry): a small working
 * vertical picker written for WheelFragment.
 * Told each time the current item changes. */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
