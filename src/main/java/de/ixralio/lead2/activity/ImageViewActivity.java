/*
 * Shows a single image, named by the FILENAME extra, in a TouchImageView while a spinner indicates
 * loading. The image is loaded asynchronously with Ion and faded in, and the completion callback
 * hides the spinner. On resume, a stored exhibitor id of 0 sends the user to LoginActivity
 * instead.
 */
package de.ixralio.lead2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.github.ybq.android.spinkit.SpinKitView;
import com.koushikdutta.ion.Ion;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.view.TouchImageView;

public class ImageViewActivity extends BaseActivity {
    public static final String FILENAME = "FILENAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        Intent intent = getIntent();

        // Stays null when the extra is missing. In that case nothing is loaded and the spinner
        // remains visible.
        String filename = null;
        if(intent.hasExtra(FILENAME)) {
            filename = intent.getStringExtra(FILENAME);
        }

        final SpinKitView loading = findViewById(R.id.loading);
        final TouchImageView imageView = findViewById(R.id.image);

        if(filename != null) {
            // The callback ignores its exception argument, so the spinner is hidden on success and
            // on error alike.
            Ion.with(getApplicationContext())
                .load(filename)
                .withBitmap()
                    .animateIn(R.anim.fadein_slow)
                .intoImageView(imageView)
                .setCallback((e, result) -> loading.setVisibility(View.GONE));
        }

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.drawable.ic_settings);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An id of 0 means no exhibitor is set. The activity finishes so that back navigation does
        // not return to it.
        if (settings.getExhibitorId() == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
