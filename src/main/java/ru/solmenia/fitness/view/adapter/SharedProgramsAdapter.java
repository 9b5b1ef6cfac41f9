/*
 * Binds shared programs to recycled rows through a ViewHolder stored in each row's tag. Each row
 * shows the author's avatar, the localized program name, the author name, the last modification
 * date, the download count and the price. The avatar is loaded asynchronously through the shared
 * ImageLoader from an address built from AuthURLHolder, a fixed path and the avatar file name. The
 * date uses a pattern read from string resources.
 */
package ru.solmenia.fitness.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.fitness.view.utils.ImageLoaderUtils;
import ru.solmenia.passport.AuthURLHolder;
import ru.obnolio.utilcommons.StringUtils;

public class SharedProgramsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SharedProgram> programs;
    private SimpleDateFormat dateFormat;

    private ImageLoader imageLoader;

    public SharedProgramsAdapter(Context context, LayoutInflater inflater, List<SharedProgram> complexes) {
        this.inflater = inflater;
        this.programs = complexes;
        // SimpleDateFormat uses the device's default locale, and the pattern comes from
        // R.string.date_format.
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.date_format));

        // Uses the process-wide ImageLoader instance, which has to be configured before any avatar
        // is displayed.
        imageLoader = ImageLoader.getInstance();
    }

    public int getCount() {
        return programs.size();
    }

    public SharedProgram getItem(int position) {
        return programs.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View row, final ViewGroup parent) {

        ViewHolder vh;
        // A fresh row has its child views looked up once and cached in its tag; a recycled row
        // reuses them.
        if (row == null) {
            // Passing the parent with attach false applies the list's layout parameters without
            // adding the row to it.
            row = inflater.inflate(R.layout.shared_program_item_layout, parent, false);
            vh = new ViewHolder();

            vh.dateTV = (TextView) row.findViewById(R.id.date);
            vh.nameTV = (TextView) row.findViewById(R.id.name);
            vh.userTV = (TextView) row.findViewById(R.id.user);
            vh.costTV = (TextView) row.findViewById(R.id.cost);
            vh.downloadCountTV = (TextView) row.findViewById(R.id.downloadCount);

            vh.avatarIV = (ImageView) row.findViewById(R.id.avatar);

            row.setTag(vh);
        } else {
            vh = (ViewHolder) row.getTag();
        }

        SharedProgram program = getItem(position);

        if (program.getUser().getAvatar() != null) {
            imageLoader.displayImage(AuthURLHolder.url("http://fitness-app.example") + "/public_images/users/" + program.getUser().getAvatar(), vh.avatarIV, ImageLoaderUtils.OPTIONS);
            vh.avatarIV.setTag(program.getUser());
        } else{
            // A recycled ImageView may still have a load running for another user; cancelling it
            // and clearing the image stops the old avatar from appearing in this row.
            imageLoader.cancelDisplayTask(vh.avatarIV);
            vh.avatarIV.setImageDrawable(null);
            vh.avatarIV.setTag(null);
        }

        String name = program.getName();

        if (Location.getCurrentLocation(row.getContext()).equals(Location.RUSSIAN)
                && !StringUtils.isEmpty(program.getNameRus())) {
            name = program.getNameRus();
        } else if (Location.getCurrentLocation(row.getContext()).equals(Location.ENGLISH)
                && !StringUtils.isEmpty(program.getNameEng())) {
            name = program.getNameEng();
        }

        vh.nameTV.setText(name);
        vh.userTV.setText(program.getUser().getName());
        vh.dateTV.setText(dateFormat.format(program.getModificationDate()));
        // The empty-string prefix turns the count into text before it is set.
        vh.downloadCountTV.setText("" + program.getDownloadCount());

        // A cost of 0 shows a fixed free label; any other value, such as 150, shows the number
        // followed by a currency suffix.
        if (program.getCost() == 0) {
            vh.costTV.setText("бесплатно");
        } else {
            vh.costTV.setText(program.getCost() + " руб.");
        }

        return row;
    }

    /**
     * Caches the row's child views so binding skips repeated findViewById calls.
     */
    private class ViewHolder {
        TextView nameTV;
        TextView dateTV;
        TextView userTV;
        TextView costTV;
        TextView downloadCountTV;

        ImageView avatarIV;
    }
}
