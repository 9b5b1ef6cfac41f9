/*
 * Shows the header of a shared program: the owner's name and avatar, a title chosen by device
 * location, an HTML description, the download count and the cost. It also has buttons to browse
 * the program's workouts or to share it. getInstance stores the program as a Serializable argument
 * and onCreateView reads it back, so the fragment must be created through that factory. The avatar
 * is loaded through the ImageLoader singleton fetched in onCreate, using display options built
 * once in the constructor.
 */
package ru.solmenia.fitness.view.fragment.shared;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.synchronize.SharedProgram;
import ru.solmenia.fitness.impl.utils.Location;
import ru.solmenia.passport.utils.ResizeBitmapRoundedCornerDisplayer;
import ru.solmenia.fitness.impl.utils.ViewUtils;
import ru.solmenia.passport.AuthURLHolder;
import ru.obnolio.utilcommons.StringUtils;

public class SharedProgramTitleFragment extends Fragment {
    private SharedProgram program;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private static final String PARAM_PROGRAM = "program";

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha. IN_SAMPLE_INT lets the
     * decoder downsample by whole factors. The custom displayer draws the result with rounded
     * corners.
     */
    public SharedProgramTitleFragment() {
        super();
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new ResizeBitmapRoundedCornerDisplayer())
                .build();
    }

    public static SharedProgramTitleFragment getInstance(SharedProgram program) {
        SharedProgramTitleFragment result = new SharedProgramTitleFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_PROGRAM, program);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so imageLoader is already set when the avatar is
        // requested.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.shared_program_title_fragment_layout, container, false);
        program = (SharedProgram) getArguments().getSerializable(PARAM_PROGRAM);

        TextView ownerNameTV = (TextView) result.findViewById(R.id.ownerName);
        ownerNameTV.setText(program.getUser().getName());
        ImageView avatar = (ImageView) result.findViewById(R.id.avatar);
        // The avatar is requested only when the user has one. Otherwise the image view keeps its
        // layout default.
        if (program.getUser().getAvatar() != null) {
            avatar.setTag(program.getUser());
            // The image address is the base from AuthURLHolder, then the public user-images path,
            // then the avatar file name.
            imageLoader.displayImage(AuthURLHolder.url("http://fitness-app.example") + "/public_images/users/" + program.getUser().getAvatar(), avatar, options);
        }

        TextView programTitleTV = (TextView) result.findViewById(R.id.programTitle);
        // getName is the fallback. It is replaced only when the location matches a language and
        // that language's name is non-empty. For example, with ENGLISH and a non-empty English
        // name, the English name is shown; with RUSSIAN and an empty Russian name, or with any
        // other location, getName stays.
        String name = program.getName();
        if (Location.getCurrentLocation(getActivity()).equals(Location.RUSSIAN) && !StringUtils.isEmpty(program.getNameRus())) {
            name = program.getNameRus();
        } else if (Location.getCurrentLocation(getActivity()).equals(Location.ENGLISH) && !StringUtils.isEmpty(program.getNameEng())) {
            name = program.getNameEng();
        }
        programTitleTV.setText(name);

        TextView programDescriptionTV = (TextView) result.findViewById(R.id.programDescription);
        // The description is parsed as HTML, so markup in it shows as styled text.
        programDescriptionTV.setText(Html.fromHtml(program.getDescription()));

        TextView downloadCountTV = (TextView) result.findViewById(R.id.downloadCount);
        // Concatenating with an empty string turns the count into text for setText.
        downloadCountTV.setText("" + program.getDownloadCount());

        TextView costTV = (TextView) result.findViewById(R.id.cost);
        // A cost of zero shows a fixed free label. Any other value is shown as the number plus a
        // currency suffix, so 150 becomes "150 руб.".
        if (program.getCost() == 0) {
            costTV.setText("бесплатно");
        } else {
            costTV.setText(program.getCost() + " руб.");
        }

        View viewBtn = result.findViewById(R.id.viewButton);
        ViewUtils.setGreenBackground(viewBtn, getActivity());
        viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the workouts list over this header in the same container, with a back-stack
                // entry so Back returns here.
                SharedWorkoutsFragment fragment = SharedWorkoutsFragment.getInstance(program);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.fragment, fragment);
                ft.addToBackStack("workouts_fragment");
                ft.commit();
            }
        });

        View shareBtn = result.findViewById(R.id.shareButton);
        ViewUtils.setBlueBackground(shareBtn, getActivity());
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a plain-text message to any app that handles ACTION_SEND. The text comes
                // from the share_program_link format resource. Its arguments, in order, are the
                // program's default name (not the localized title shown above), the program's
                // share link built from getLink (twice) and the store link (twice).
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_program_link, program.getName(), "http://fitness-app.example/users/share/programs/" + program.getLink(), "http://fitness-app.example/users/share/programs/" + program.getLink(), "https://play.google.com/store/apps/details?id=ru.solmenia.fitness", "https://play.google.com/store/apps/details?id=ru.solmenia.fitness"));
                startActivity(sendIntent);
            }
        });

        return result;
    }
}
