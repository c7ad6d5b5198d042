package com.galdano.tracking;

import com.mar.sdk.MARSDK;

/**
 * Counts the host's registered (convert_type 1) and reports each count.
 */
public class RegisterCondition extends Condition {

    public RegisterCondition() {
        // The name keys the saved state, so renaming it loses counts.
        super("RegisterCondition");
    }

    @Override
    protected void create() {
        watch(MARSDK.EVENT_REGISTER);
    }
}
