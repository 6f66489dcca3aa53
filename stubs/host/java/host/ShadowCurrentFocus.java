package host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host stand-in: Robolectric's own Activity shadow answers getCurrentFocus with a view a test set, not the view that
 * has the focus. Android answers with the focused view of the activity's window (a tapped text field, say); this
 * shadow does the same and keeps the rest of Robolectric's shadow.
 */
@Implements(Activity.class)
public class ShadowCurrentFocus extends ShadowActivity {
    @Implementation
    @Override
    protected View getCurrentFocus() {
        return realActivity.getWindow() == null ? null : realActivity.getWindow().getCurrentFocus();
    }
}
