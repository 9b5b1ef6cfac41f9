/*
 * Dialog that steps one at a time through a list of news items passed in its arguments, with a
 * "current/total" counter. currentNews starts at -1 and nextNews advances it, so the first item
 * appears as the view is built and stepping past the last item dismisses the dialog. The OK button
 * also records the shown item's id in LocalContext through setMaxNewsId before moving on.
 */
package ru.solmenia.fitness.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.news.News;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;

public class NewsFragment extends DialogFragment implements View.OnClickListener {

	private static final String PARAM_NEWS = "news";

	private LocalContext lContext;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM ''yy");

	private TextView dateTV;
	private TextView textTV;
	private TextView titleTV;
	private TextView countTV;
	private Button okBtn;

	private ImageButton previousBtn;
	private ImageButton nextBtn;

	private List<News> news;

	/**
	 * Index into news of the item on screen; it is -1 only before the first nextNews call.
	 */
	private Integer currentNews;

	public static NewsFragment getInstance(ArrayList<News> news) {
		NewsFragment fragment = new NewsFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList(PARAM_NEWS, news);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.okBtn:
				// Acknowledging stores this item's id as the max news id, then advances; on the
				// last item this dismisses the dialog.
				News news = this.news.get(currentNews);
				lContext.setMaxNewsId(news.getId());
				nextNews();
				break;
			case R.id.previousBtn:
				previousNews();
				break;
			case R.id.nextBtn:
				nextNews();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FactoryService fs = FactoryService.getInstance(getActivity());
		lContext = fs.getContext();

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.news_title);

		View view = inflater.inflate(R.layout.news_layout, container, false);

		dateTV = (TextView) view.findViewById(R.id.date);
		titleTV = (TextView) view.findViewById(R.id.title);
		textTV = (TextView) view.findViewById(R.id.text);
		countTV = (TextView) view.findViewById(R.id.count);
		okBtn = (Button) view.findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);
		previousBtn = (ImageButton) view.findViewById(R.id.previousBtn);
		previousBtn.setOnClickListener(this);
		nextBtn = (ImageButton) view.findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);

		// The list is read again from the arguments and the position reset each time the view is
		// built, so a recreated view restarts at the first item.
		news = getArguments().getParcelableArrayList(PARAM_NEWS);
		currentNews = -1;
		nextNews();

		return view;
	}

	private void nextNews() {
		currentNews++;
		// With 3 items, advancing from index 2 makes currentNews 3, which is not below the size,
		// so the dialog closes; an empty list closes at once.
		if (news.size() <= currentNews) {
			dismiss();
		} else {
			News current = news.get(currentNews);

			dateTV.setText(dateFormat.format(current.getDate()));
			titleTV.setText(current.getTitle());
			textTV.setText(current.getText());
			countTV.setText((currentNews + 1) + "/" + news.size());
		}
	}

	private void previousNews() {
		// Does nothing on the first item, so the index never goes below 0.
		if (currentNews > 0) {
			currentNews--;
			News current = news.get(currentNews);

			dateTV.setText(dateFormat.format(current.getDate()));
			titleTV.setText(current.getTitle());
			textTV.setText(current.getText());
			countTV.setText((currentNews + 1) + "/" + news.size());
		}
	}

}
