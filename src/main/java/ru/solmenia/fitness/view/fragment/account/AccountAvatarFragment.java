/*
 * Shows the user's avatar and lets the user replace it with a camera photo or a gallery image,
 * chosen from a popup menu. The chosen image goes to AvatarUploader, whose three callbacks switch
 * between progress, error and updated-image states on the UI thread. The camera path first creates
 * a target file and records its Uri in currentPhotoUri. That Uri is saved in the instance state so
 * onActivityResult can still find the photo after the fragment is recreated. The fragment is
 * retained across configuration changes, and onResume re-attaches it as the listener of any upload
 * still running.
 */
package ru.solmenia.fitness.view.fragment.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.executor.AvatarUploader;
import ru.solmenia.fitness.view.utils.ImageLoaderUtils;
import ru.obnolio.utilcommons.StringUtils;

public class AccountAvatarFragment extends Fragment implements AvatarUploader.AvatarUploadListener {

	protected static final int GET_CAMERA_PHOTO_REQUEST_CODE = 1000;
	protected static final int GET_GALLERY_PHOTO_REQUEST_CODE = 1001;
	
	private LocalContext lContext;
	private NetworkManagementService networkMS;
	private ImageLoader imageLoader;
	
	private ImageView avatarIV;
	private View changeAvatarBtn;
	private ProgressBar loadAvatarProgressBar;
	
	private String avatarUrl;
	private AvatarUploader avatarUploader;
	
	private Uri currentPhotoUri;

	private static final String CURRENT_PHOTO_URI_KEY = "currentPhotoUri";

	/**
	 * Starts the activity for the chosen menu item. The camera writes into a freshly created file
	 * given via EXTRA_OUTPUT; the gallery picker is limited to image types. The click is always
	 * reported as handled.
	 */
	private PopupMenu.OnMenuItemClickListener checkPhotoSourceListener = new PopupMenu.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.camera_menu_item:
				Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				
				try{
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
					startActivityForResult(takePictureIntent, GET_CAMERA_PHOTO_REQUEST_CODE);
				}catch (IOException e) {
					e.printStackTrace();
					// If the target file cannot be created, the camera is never launched and the
					// user sees a generic error.
					Toast.makeText(getActivity(), R.string.abstract_error, Toast.LENGTH_LONG).show();
				}
				
				break;
			case R.id.gallery_menu_item:
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, GET_GALLERY_PHOTO_REQUEST_CODE); 
				break;
			}
			
			return true;
		}
	};

	/**
	 * Keeps the small progress bar visible only while the image loader is fetching the avatar, and
	 * hides it on completion, failure or cancellation.
	 */
	private ImageLoadingListener avatarLoadListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String url, View view) {
			loadAvatarProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onLoadingFailed(String url, View view, FailReason failReason) {
			loadAvatarProgressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onLoadingComplete(String url, View view, Bitmap bitmap) {
			loadAvatarProgressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onLoadingCancelled(String url, View view) {
			loadAvatarProgressBar.setVisibility(View.INVISIBLE);
		}
	};
	
	public static AccountAvatarFragment getInstance() {
		AccountAvatarFragment fragment = new AccountAvatarFragment();
		return fragment;
	}
	
	/**
	 * Hides the avatar and shows the change button again so the user can retry. Nothing happens
	 * when the fragment has no activity.
	 */
	@Override
	public void avatarUploadError() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					avatarIV.setVisibility(View.INVISIBLE);
					loadAvatarProgressBar.setVisibility(View.GONE);
					changeAvatarBtn.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), R.string.abstract_error, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void avatarUploadProcess() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					avatarIV.setVisibility(View.INVISIBLE);
					changeAvatarBtn.setVisibility(View.INVISIBLE);
					loadAvatarProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * An empty url is ignored entirely, leaving the UI and avatarUploader as they were. Otherwise
	 * the new path is stored on the shared user in lContext before the view is refreshed. The
	 * uploader reference is cleared even when the fragment is detached and the UI is not updated.
	 */
	@Override
	public void avatarUploadSuccess(final String url) {
		if (!StringUtils.isEmpty(url)) {
			this.avatarUrl = url;
			lContext.getUser().setAvatar(url);
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadAvatarProgressBar.setVisibility(View.GONE);
						changeAvatarBtn.setVisibility(View.VISIBLE);
						
						avatarIV.setVisibility(View.VISIBLE);
						// The uploaded path gets the same public_images/users prefix as the stored
						// avatar in onCreateView.
						imageLoader.displayImage("http://app-server.example/public_images/users//" + url, avatarIV, ImageLoaderUtils.OPTIONS, avatarLoadListener);
					}
				});
			}
			avatarUploader = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resCode, Intent intent) {
		switch (requestCode) {
		// The photo is taken from currentPhotoUri rather than the result intent, since
		// EXTRA_OUTPUT told the camera where to write. The camera file is passed with
		// deleteOriginal true and gallery picks with false.
		case GET_CAMERA_PHOTO_REQUEST_CODE:
			if (resCode == Activity.RESULT_OK) {
				putPhoto(currentPhotoUri, true);
			}
			break;
		case GET_GALLERY_PHOTO_REQUEST_CODE:
			if (resCode == Activity.RESULT_OK) {
				Uri uri = intent.getData();
				putPhoto(uri, false);
			}
			break;
		}
		
		super.onActivityResult(requestCode, resCode, intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FactoryService fs = FactoryService.getInstance(getActivity());
		lContext = fs.getContext();
		networkMS = fs.getNetworkMS();
		imageLoader = ImageLoader.getInstance();
		
		if (savedInstanceState != null) {
			currentPhotoUri = savedInstanceState.getParcelable(CURRENT_PHOTO_URI_KEY);
		}
		
		// Keeping the instance across configuration changes preserves avatarUploader, which
		// onResume then points back at this fragment.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_avatar_fragment_layout, container, false);

		loadAvatarProgressBar = (ProgressBar)view.findViewById(R.id.loadAvatarProgressBar);
		
		avatarIV = (ImageView)view.findViewById(R.id.avatar);
		// The avatar shown here is a path relative to the public user-images folder; with no
		// stored avatar the image view keeps its layout default.
		avatarUrl = lContext.getUser().getAvatar();
		if (avatarUrl != null) {
			imageLoader.displayImage("http://app-server.example/public_images/users//" + avatarUrl, avatarIV, ImageLoaderUtils.OPTIONS, avatarLoadListener);
		}
		
		changeAvatarBtn = view.findViewById(R.id.changeAvatarBtn);
		changeAvatarBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChangeAvatarMenu(v);
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (avatarUploader != null) {
			avatarUploader.setListener(this);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(CURRENT_PHOTO_URI_KEY, currentPhotoUri);
	}
	
	/**
	 * Names the file with the pattern yyyyMMdd_HHmmss plus ".jpg" in the public Pictures
	 * directory. It creates the empty file and records its Uri in currentPhotoUri before returning
	 * it. Two photos taken in the same second map to the same name.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp + ".jpg";
		File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
	                + File.separator + imageFileName);
		image.createNewFile();
		
		currentPhotoUri = Uri.fromFile(image);

		return image;
	}
	
	/**
	 * Each call replaces avatarUploader with a new uploader that reports back to this fragment.
	 */
	private void putPhoto(Uri uri, boolean deleteOriginal) {
		avatarUploader = new AvatarUploader(uri, networkMS, lContext, getActivity(), this, deleteOriginal);
		avatarUploader.start();
	}

	private void showChangeAvatarMenu(View v) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.inflate(R.menu.edit_avatar_menu);
		popupMenu.setOnMenuItemClickListener(checkPhotoSourceListener);
		popupMenu.show();
	}
	
}
