package com.galdano.tracking;

import com.mar.sdk.MARSDK;

/**
 * Counts the host's shown videos (custom_event_type 5) and reports each count.
 */
public class ShowVideoCondition extends Condition {

    public ShowVideoCondition() {
        // The name keys the saved state, so renaming it loses counts.
        super("ShowVideoCondition");
    }

    @Override
    protected void create() {
        watch(MARSDK.EVENT_SHOW_VIDEO);
    }
}
