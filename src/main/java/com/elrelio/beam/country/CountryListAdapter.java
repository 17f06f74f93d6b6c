/*
 * Adapts a country list for a ListView with fast-scroll sections by first letter. The constructor
 * splits the list into contiguous Section ranges, optionally starting with a star header over the
 * first startIndex rows, and copies their titles into sectionTitles. The SectionIndexer methods
 * and getView's separator logic all read these ranges. Rows show the name, the dial code and a
 * flag drawable looked up by ISO code.
 */
package com.elrelio.beam.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elrelio.beam.R;
import com.elrelio.beam.data.Country;

import java.util.ArrayList;

public class CountryListAdapter extends ArrayAdapter<Country> implements SectionIndexer {
    Context context;
    ArrayList<Country> countries;
    ArrayList<Section> sections = new ArrayList<>();
    String[] sectionTitles;
    boolean includeHeader;
    int startIndex;
    boolean showCodes = true;

    /**
     * Expects the countries after startIndex to be grouped by the upper-cased first letter of a
     * non-empty name. An empty name throws, and a letter that reappears later yields a second
     * section with the same title.
     */
    public CountryListAdapter(Context context, int textViewResourceId,
                                   ArrayList<Country> countries, boolean includeHeader, int startIndex) {
        super(context, textViewResourceId, countries);
        this.context = context;
        sections = new ArrayList<>();
        this.includeHeader = includeHeader;
        this.countries = countries;
        this.startIndex = startIndex;

        int index = 0, position = 0;
        String section = "";

        if (this.includeHeader) {
            // The header section spans rows 0 to startIndex - 1. With startIndex 3 it covers rows
            // 0, 1 and 2, and grouping begins at row 3.
            sections.add(new Section("\u2605", 0, this.startIndex - 1));
            index = this.startIndex;
        }

        for (; index < countries.size(); index++) {
            String initial = countries.get(index).name.substring(0, 1).toUpperCase();
            // A new initial closes the previous section at the row before it; the first initial
            // has nothing to close. For example, Albania, Algeria, Bahamas gives A over rows 0 to
            // 1, then B from row 2.
            if (!initial.equals(section)) {
                if (!section.equals("")) {
                    sections.add(new Section(section, position, index - 1));
                }
                position = index;
                section = initial;
            }
        }
        // After the loop, index equals the list size, so --index closes the last section at the
        // final row, which gives B over rows 2 to 2 in the example. An empty list without a header
        // yields one section from 0 to -1.
        sections.add(new Section(section, position, --index));

        this.sectionTitles = new String[sections.size()];
        for (int i = 0; i < sections.size(); i++) {
            sectionTitles[i] = sections.get(i).title;
        }
    }

    private class Section {
        String title;
        int start;
        int end;

        public Section(String title, int start, int end) {
            this.title = title;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Read in getView on each bind; when it is false, the dial code view is set to GONE.
     */
    public void setShowCodes(boolean show){
        this.showCodes = show;
    }

    /**
     * Caches the row's child views in the view's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView separator;
        View line;
        ImageView flag;
        TextView name, code;
    }

    @Override
    public View getView(final int pos, View v, ViewGroup parent) {
        ViewHolder holder;

        if (v == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.country_item, parent, false);
            holder.separator = (TextView) v.findViewById(R.id.separator);
            holder.line = v.findViewById(R.id.line);
            holder.flag = (ImageView) v.findViewById(R.id.countryFlag);
            holder.name = (TextView) v.findViewById(R.id.countryName);
            holder.code = (TextView) v.findViewById(R.id.countryCode);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final String curCountryName = countries.get(pos).name;
        holder.name.setText(curCountryName);
        holder.code.setText(countries.get(pos).dialCode);
        if(!showCodes)
            holder.code.setVisibility(View.GONE);

        // The drawable name is "flag_" plus the lower-cased ISO code, e.g. "US" gives flag_us. An
        // id of 0 means no such drawable, and the image is cleared.
        int resId = getFlagResourceId("flag_" +
                countries.get(pos).isoCode.toLowerCase());
        holder.flag.setImageResource(resId);

        int section = getSectionForPosition(pos);

        // A row starts a section when it is the first row or its section differs from the previous
        // row's; only such rows may show a separator, and the divider line is hidden in both
        // branches.
        if (pos == 0 || (section != getSectionForPosition(pos - 1))) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.line.setVisibility(View.GONE);
            // Rows whose name does not begin with an ASCII letter show no separator, even at a
            // section start.
            if (curCountryName.length() == 0 || !curCountryName.substring(0,1).matches("^[a-zA-Z]"))
                holder.separator.setVisibility(View.GONE);
            else
                holder.separator.setText(sectionTitles[section]);
        } else {
            holder.separator.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int section) {
        // Section indexes beyond the last map to the last section's first row.
        if (section > sections.size() - 1)
            return sections.get(sections.size() - 1).start;
        else
            return sections.get(section).start;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first section whose end is at or after position, which relies on sections
        // being in ascending order; a position past every end returns 0.
        for (int i = 0; i < sectionTitles.length; i++) {
            if (position <= sections.get(i).end)
                return i;
        }
        return 0;
    }

    /**
     * Resources.getIdentifier looks the drawable up by name at runtime in the app's own package.
     */
    public int getFlagResourceId(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
