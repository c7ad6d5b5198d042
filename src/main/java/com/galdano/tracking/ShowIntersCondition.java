package com.galdano.tracking;

import com.mar.sdk.MARSDK;

/**
 * Counts the host's shown interstitials (custom_event_type 4) and reports each count.
 */
public class ShowIntersCondition extends Condition {

    public ShowIntersCondition() {
        // The name keys the saved state, so renaming it loses counts.
        super("ShowIntersCondition");
    }

    @Override
    protected void create() {
        watch(MARSDK.EVENT_SHOW_INTERS);
    }
}
