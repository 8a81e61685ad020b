/*
 * Shows a read-only view of one lead passed in through the launching intent, including the raw OCR
 * text it was built from. onCreate unpacks the Lead parcelable and, for each field, either fills
 * its TextView from a labelled format string or hides the view when the value is null or empty.
 * Each time the screen resumes it sends the user to LoginActivity if no exhibitor id is stored.
 * Settings.resetTime is called on every resume and pause. The home button in the action bar acts
 * like the back button.
 */
package de.ixralio.lead2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.model.Lead;

import java.util.Locale;

public class LeadOcrViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, otherwise they would find no
		// views and return null.
		setContentView(R.layout.activity_lead_ocr_view);

		TextView name = findViewById(R.id.name);
		TextView firstname = findViewById(R.id.firstname);
		TextView lastname = findViewById(R.id.lastname);
		TextView company = findViewById(R.id.company);
		TextView jobtitle = findViewById(R.id.jobtitle);
		TextView address = findViewById(R.id.address);
		TextView street = findViewById(R.id.street);
		TextView zip = findViewById(R.id.zip);
		TextView city = findViewById(R.id.city);
		TextView email = findViewById(R.id.email);
		TextView phone = findViewById(R.id.phone);
		TextView fax = findViewById(R.id.fax);
		TextView mobile = findViewById(R.id.mobile);
		TextView web = findViewById(R.id.web);
		TextView ocrText = findViewById(R.id.ocr_text);

		// The action bar can be null when the theme has none, so each use is guarded.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
		}

		// If the intent has no lead extra, or the extra unpacks to null, every view keeps whatever
		// visibility and text the layout gives it.
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(Lead.EXTRA_LEAD)) {
			// The lead's class loader is set so the framework can rebuild the Lead object from the
			// extras bundle.
			intent.setExtrasClassLoader(Lead.class.getClassLoader());
			Lead lead = intent.getParcelableExtra(Lead.EXTRA_LEAD);
			if (lead != null) {
				// Each field follows the same rule: a null or empty value hides its row with GONE,
				// so it takes no space and no empty label is shown. Otherwise the field's title
				// string resource is used as a format pattern, and the value is filled in as its
				// single argument.
				if (lead.getName() != null && !lead.getName().isEmpty()) {
					name.setVisibility(View.VISIBLE);
					name.setText(String.format(Locale.getDefault(), getString(R.string.title_name), lead.getName()));
				} else {
					name.setVisibility(View.GONE);
				}

				if (lead.getFirstname() != null && !lead.getFirstname().isEmpty()) {
					firstname.setVisibility(View.VISIBLE);
					firstname.setText(String.format(Locale.getDefault(), getString(R.string.title_firstname), lead.getFirstname()));
				} else {
					firstname.setVisibility(View.GONE);
				}

				if (lead.getLastname() != null && !lead.getLastname().isEmpty()) {
					lastname.setVisibility(View.VISIBLE);
					lastname.setText(String.format(Locale.getDefault(), getString(R.string.title_lastname), lead.getLastname()));
				} else {
					lastname.setVisibility(View.GONE);
				}

				if (lead.getCompany() != null && !lead.getCompany().isEmpty()) {
					company.setVisibility(View.VISIBLE);
					company.setText(String.format(Locale.getDefault(), getString(R.string.title_company), lead.getCompany()));
				} else {
					company.setVisibility(View.GONE);
				}

				if (lead.getJobtitle() != null && !lead.getJobtitle().isEmpty()) {
					jobtitle.setVisibility(View.VISIBLE);
					jobtitle.setText(String.format(Locale.getDefault(), getString(R.string.title_jobtitle), lead.getJobtitle()));
				} else {
					jobtitle.setVisibility(View.GONE);
				}

				if (lead.getAddress() != null && !lead.getAddress().isEmpty()) {
					address.setVisibility(View.VISIBLE);
					address.setText(String.format(Locale.getDefault(), getString(R.string.title_address), lead.getAddress()));
				} else {
					address.setVisibility(View.GONE);
				}

				if (lead.getStreet() != null && !lead.getStreet().isEmpty()) {
					street.setVisibility(View.VISIBLE);
					street.setText(String.format(Locale.getDefault(), getString(R.string.title_street), lead.getStreet()));
				} else {
					street.setVisibility(View.GONE);
				}

				if (lead.getZip() != null && !lead.getZip().isEmpty()) {
					zip.setVisibility(View.VISIBLE);
					zip.setText(String.format(Locale.getDefault(), getString(R.string.title_zip), lead.getZip()));
				} else {
					zip.setVisibility(View.GONE);
				}

				if (lead.getCity() != null && !lead.getCity().isEmpty()) {
					city.setVisibility(View.VISIBLE);
					city.setText(String.format(Locale.getDefault(), getString(R.string.title_city), lead.getCity()));
				} else {
					city.setVisibility(View.GONE);
				}

				if (lead.getEmail() != null && !lead.getEmail().isEmpty()) {
					email.setVisibility(View.VISIBLE);
					email.setText(String.format(Locale.getDefault(), getString(R.string.title_email), lead.getEmail()));
				} else {
					email.setVisibility(View.GONE);
				}

				if (lead.getPhone() != null && !lead.getPhone().isEmpty()) {
					phone.setVisibility(View.VISIBLE);
					phone.setText(String.format(Locale.getDefault(), getString(R.string.title_phone), lead.getPhone()));
				} else {
					phone.setVisibility(View.GONE);
				}

				if (lead.getFax() != null && !lead.getFax().isEmpty()) {
					fax.setVisibility(View.VISIBLE);
					fax.setText(String.format(Locale.getDefault(), getString(R.string.title_fax), lead.getFax()));
				} else {
					fax.setVisibility(View.GONE);
				}

				if (lead.getMobile() != null && !lead.getMobile().isEmpty()) {
					mobile.setVisibility(View.VISIBLE);
					mobile.setText(String.format(Locale.getDefault(), getString(R.string.title_mobile), lead.getMobile()));
				} else {
					mobile.setVisibility(View.GONE);
				}

				if (lead.getWeb() != null && !lead.getWeb().isEmpty()) {
					web.setVisibility(View.VISIBLE);
					web.setText(String.format(Locale.getDefault(), getString(R.string.title_web), lead.getWeb()));
				} else {
					web.setVisibility(View.GONE);
				}

				// The OCR text is shown as is, with no label format, unlike the fields above.
				if (lead.getOcrText() != null && !lead.getOcrText().isEmpty()) {
					ocrText.setVisibility(View.VISIBLE);
					ocrText.setText(lead.getOcrText());
				} else {
					ocrText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// An exhibitor id of 0 counts as not logged in. finish() removes this screen from the back
		// stack, so pressing back after login does not return here.
		if (settings.getExhibitorId() == 0) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}

		// This still runs in the logged-out case, because finish() does not end onResume early.
		settings.resetTime();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Calling it here as well as in onResume means it runs whenever the screen leaves the
		// foreground, not only when it returns.
		settings.resetTime();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With a single case and no break, nothing falls through. Returning true marks every menu
		// selection as handled, including items other than home.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
		}

		return true;
	}
}
