package com.galdano.tracking;

import com.mar.sdk.MARSDK;

/**
 * Counts the host's shown ads (custom_event_type 1) and reports each count.
 */
public class ShowAdCondition extends Condition {

    public ShowAdCondition() {
        // The name keys the saved state, so renaming it loses counts.
        super("ShowAdCondition");
    }

    @Override
    protected void create() {
        watch(MARSDK.EVENT_SHOW_AD);
    }
}
