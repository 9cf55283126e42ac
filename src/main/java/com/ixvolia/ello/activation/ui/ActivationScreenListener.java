/*
 * Callback that activation fragments use to ask their host activity to start activation.
 */
package com.ixvolia.ello.activation.ui;

import android.os.Bundle;

public interface ActivationScreenListener {
    void onActivationRequested(Bundle bundle, ActivationStartActivity.ActivationFlow flow);
}
