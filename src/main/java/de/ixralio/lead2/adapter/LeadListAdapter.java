/*
 * Turns a list of Lead records into rows built from the lead_list_item layout for an Android
 * adapter view. getView inflates a row only when no recycled view is passed in, and keeps the
 * looked-up child views in a ViewHandler stored as the row's tag. On every call it first clears
 * all fields, then fills them from the lead at that position. Text views whose source value is
 * null or empty are hidden. The preview shows either a thumbnail file loaded through Ion or a
 * bundled placeholder image.
 */
package de.ixralio.lead2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import de.ixralio.lead2.R;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.util.FileHelper;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LeadListAdapter extends BaseAdapter {

    /**
     * Held by reference and read on every call, so adapter positions index straight into this
     * list.
     */
    private final List<Lead> leads;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Holds the child views of one row so that a recycled row skips the findViewById lookups; one
     * instance lives in each row's tag.
     */
    private static class ViewHandler {

        TextView name;
        TextView country;
        TextView company;
        TextView email;
        TextView comment;
        TextView date;
        ImageView preview;
    }

    public LeadListAdapter(Context context, List<Lead> leads) {
        this.leads = leads;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return leads.size();
    }

    @Override
    public Object getItem(int position) {
        return leads.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the lead's own id as the row id, not the position.
        return leads.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Lead item = (Lead) getItem(position);

        ViewHandler viewHandler;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lead_list_item, parent, false);
            viewHandler = new ViewHandler();
            viewHandler.name = convertView.findViewById(R.id.name);
            viewHandler.company = convertView.findViewById(R.id.company);
            viewHandler.email = convertView.findViewById(R.id.email);
            viewHandler.country = convertView.findViewById(R.id.country);
            viewHandler.comment = convertView.findViewById(R.id.comment);
            viewHandler.date = convertView.findViewById(R.id.date);
            viewHandler.preview = convertView.findViewById(R.id.preview);
            convertView.setTag(viewHandler);
        } else {
            // A recycled row already carries the ViewHandler set in the inflate branch, so this
            // cast holds as long as only this adapter builds these rows.
            viewHandler = (ViewHandler) convertView.getTag();
        }

        // Clearing every field first keeps the text and image of a previously shown lead off a
        // recycled row.
        viewHandler.name.setText("");
        viewHandler.company.setText("");
        viewHandler.email.setText("");
        viewHandler.country.setText("");
        viewHandler.comment.setText("");
        viewHandler.date.setText("");
        viewHandler.preview.setImageBitmap(null);

        // Starts from the lead's name or an empty string, then appends markers. For example, an
        // empty name with a non-empty priority icon gives a space followed by the icon, so the
        // name view still shows.
        String name = item.getName() != null && !item.getName().isEmpty() ? item.getName() : "";

        String sPriority = item.getPriorityIcon(context);
        if (!sPriority.isEmpty()) {
            name += " " + sPriority;
        }

        // A survey value of exactly "[]" counts as no survey; any other non-null value appends a
        // fixed marker character.
        if (item.getSurvey() != null && !Objects.equals(item.getSurvey(), "[]")) {
            name += " \uD83D\uDCCB";
        }

        if (name == null || name.isEmpty()) {
            viewHandler.name.setVisibility(View.GONE);
        } else {
            viewHandler.name.setVisibility(View.VISIBLE);
            viewHandler.name.setText(name);
        }

        if (item.getCompany() == null || item.getCompany().isEmpty()) {
            viewHandler.company.setVisibility(View.GONE);
        } else {
            viewHandler.company.setVisibility(View.VISIBLE);
            viewHandler.company.setText(item.getCompany());
        }

        if (item.getEmail() == null || item.getEmail().isEmpty()) {
            viewHandler.email.setVisibility(View.GONE);
        } else {
            viewHandler.email.setVisibility(View.VISIBLE);
            // Email and country are inserted into localized template strings, formatted with the
            // device's default locale.
            viewHandler.email.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.title_email), item.getEmail()));
        }

        if (item.getCountry() == null || item.getCountry().isEmpty()) {
            viewHandler.country.setVisibility(View.GONE);
        } else {
            viewHandler.country.setVisibility(View.VISIBLE);
            viewHandler.country.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.title_country), item.getCountry()));
        }

        if (item.getComment() == null || item.getComment().isEmpty()) {
            viewHandler.comment.setVisibility(View.GONE);
        } else {
            viewHandler.comment.setVisibility(View.VISIBLE);
            viewHandler.comment.setText(item.getComment().trim());
        }
        // The date is always set and its visibility is never changed here, so the view shows
        // whatever getDateString returns.
        viewHandler.date.setText(item.getDateString(context));

        // A filename is resolved inside the photo thumbnail directory and loaded asynchronously
        // with a short fade-in. Without a filename, the placeholder is decoded from resources on
        // each bind.
        if (item.getFilename() != null) {
            File file = new File(FileHelper.getPhotoThumbPath(context), item.getFilename());
            Ion.with(viewHandler.preview).animateIn(R.anim.fadein_fast).load(file.getAbsolutePath());
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.noimage);
            viewHandler.preview.setImageBitmap(bitmap);
        }

        return convertView;
    }
}
