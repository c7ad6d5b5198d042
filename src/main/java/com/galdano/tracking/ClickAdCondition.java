package com.galdano.tracking;

import com.mar.sdk.MARSDK;

/**
 * Counts the host's clicked ads (custom_event_type 3) and reports each count.
 */
public class ClickAdCondition extends Condition {

    public ClickAdCondition() {
        // The name is the preferences key, so renaming it loses saved counts.
        super("ClickAdCondition");
    }

    @Override
    protected void create() {
        watch(MARSDK.EVENT_CLICK_AD);
    }
}
