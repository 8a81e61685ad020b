/*
 * Closes itself as soon as it is created, without setting any content view.
 */
package de.ixralio.lead2.activity;

import android.os.Bundle;

import de.ixralio.lead2.activity.base.BaseActivity;

public class FakeLauncherActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
