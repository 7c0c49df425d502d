// Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry here serves.
// Told the old and the new current item whenever a WheelView's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
