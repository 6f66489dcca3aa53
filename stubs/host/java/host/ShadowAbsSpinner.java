package host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host stand-in: Robolectric's own AbsSpinner shadow calls the item-selected listener on every setSelection, even for
 * the item already selected. Android tells the listener only when the selection changes, at the next layout; this
 * shadow leaves setSelection to Android's own code so the app sees the device's behaviour.
 */
@Implements(AbsSpinner.class)
public class ShadowAbsSpinner extends ShadowAdapterView {
    @RealObject
    private AbsSpinner realSpinner;

    @Implementation
    protected void setSelection(int position) {
        reflector(AbsSpinnerReflector.class, realSpinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
