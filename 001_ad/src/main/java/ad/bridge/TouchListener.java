/*
 * Callback for touch events on a view that also receives the VideoAdPlayer involved.
 */
package ad.bridge;

import android.view.MotionEvent;
import android.view.View;

public interface TouchListener {

    boolean onTouch(VideoAdPlayer videoAdPlayer, View view, MotionEvent motionEvent);
}
