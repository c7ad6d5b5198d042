package com.galdano.tracking;

import com.mar.sdk.MARSDK;

/**
 * Counts the host's paid (convert_type 4) and reports each count.
 */
public class PayCondition extends Condition {

    public PayCondition() {
        // The name keys the saved state, so renaming it loses counts.
        super("PayCondition");
    }

    @Override
    protected void create() {
        watch(MARSDK.EVENT_PAY);
    }
}
