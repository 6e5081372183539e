package de.obvenix.epaper.CostomControls;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. The activity creates a screen with the no-argument constructor, puts
 * the two int arguments into its Bundle and hands over the screen's data object in mObject
 * (an issue, a URL, a gallery, ...), which the screen reads in onCreate.
 */
public class M31FragmentExt extends Fragment {
    public Object mObject;

    public M31FragmentExt() {
        super();
    }

    /**
     * Back to the overview the screen was opened from. Screens that have one override this.
     */
    public void zuruebersicht() {
    }

    /**
     * Tells the screen whether it is in view for opening single articles on a tap (false while an
     * article is shown over it). Screens that open articles on a tap override this; the others
     * have nothing to switch.
     */
    public void toggleEinzelartikel(boolean inView) {
    }
}
