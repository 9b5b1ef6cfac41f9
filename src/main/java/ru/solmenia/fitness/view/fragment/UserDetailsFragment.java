/*
 * A dialog showing a user's name and avatar, with a spinner while the avatar loads. The user
 * arrives as a Serializable argument. onCreateView builds the avatar URL from the AuthURLHolder
 * base plus the user's avatar path and hands it to Universal Image Loader, together with a
 * listener that shows and hides the progress bar.
 */
package ru.solmenia.fitness.view.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.view.utils.ImageLoaderUtils;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.AuthURLHolder;

public class UserDetailsFragment extends DialogFragment {

	private static final String PARAM_USER = "user";
	private ImageLoader imageLoader;
	private ProgressBar progressBar;
	
	public static UserDetailsFragment getInstance(User user) {
		UserDetailsFragment fragment = new UserDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable(PARAM_USER, user);
		fragment.setArguments(args);
		fragment.setStyle(STYLE_NO_TITLE, 0);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Gets the shared ImageLoader instance; its configuration is not done here.
		imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_details_fragment_layout, container, false);
		
		User user = (User) getArguments().getSerializable(PARAM_USER);
		
		TextView nickNameTV = (TextView) view.findViewById(R.id.nickName);
		nickNameTV.setText(user.getName());
		
		// Assigned before displayImage below is called, because the listener reads this field once
		// loading begins.
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		
		ImageView avatarIV = (ImageView) view.findViewById(R.id.avatar);
		
		// The URL is the resolved base, the public images path and the user's avatar value joined
		// as they stand.
		imageLoader.displayImage(AuthURLHolder.url("http://fitness-portal.example") + "/public_images/users/"+user.getAvatar(), 
				avatarIV, 
				ImageLoaderUtils.OPTIONS, 
				imageLoadListener);
		return view;
	}
	
	/**
	 * Built when the fragment is constructed, before onCreateView runs. onLoadingStarted shows the
	 * bar, and the failed, complete and cancelled callbacks hide it with INVISIBLE, which keeps
	 * its space in the layout.
	 */
	private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	};
}
