/*
 * Shows the signed-in user's avatar and lets the user replace it. The change button opens a popup
 * offering the camera or the gallery. The chosen photo returns through onActivityResult and is
 * handed to an AvatarUploader, whose callbacks move the image, button and progress bar between
 * uploading and idle states on the UI thread. A successful upload stores the returned value on the
 * user through AuthentificateService and reloads the image. A wrong password opens the password
 * dialog, and the instance is retained across configuration changes.
 */
package ru.solmenia.passport.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.solmenia.passport.R;
import ru.solmenia.passport.AuthURLHolder;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.executor.AvatarUploader;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;
import ru.solmenia.passport.utils.ImageLoaderUtils;
import ru.obnolio.utilcommons.StringUtils;

public class AccountAvatarFragment extends Fragment implements AvatarUploader.AvatarUploadListener{
	/**
	 * Request codes that let onActivityResult tell camera results from gallery results.
	 */
	protected static final int GET_CAMERA_PHOTO_REQUEST_CODE = 1000;
	protected static final int GET_GALLERY_PHOTO_REQUEST_CODE = 1001;
	/**
	 * Set by createImageFile before the camera starts and read when its result arrives, since that
	 * result carries no data.
	 */
	private Uri currentPhotoUri;
	private String avatarUrl;
	private ProgressBar loadAvatarProgressBar;
	private ImageView avatarIV;
	private ImageLoader imageLoader;
	
	private View changeAvatarBtn;
	private AvatarUploader avatarUploader;
	private AuthentificateService authService;
	/**
	 * Camera: creates an empty file and passes its URI as EXTRA_OUTPUT so the camera writes the
	 * photo there. If the file cannot be created, an error toast is shown and nothing starts.
	 * Gallery: picks any image type. Every click is reported as consumed.
	 */
	private PopupMenu.OnMenuItemClickListener checkPhotoSourceListener = new PopupMenu.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int itemId = item.getItemId();
			if(itemId == R.id.camera_menu_item){
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
					AccountAvatarFragment.this.startActivityForResult(takePictureIntent, GET_CAMERA_PHOTO_REQUEST_CODE);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.error_abstract, Toast.LENGTH_LONG).show();
				}
              
			}
			else if(itemId == R.id.gallery_menu_item){
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			    photoPickerIntent.setType("image/*");
			    AccountAvatarFragment.this.startActivityForResult(photoPickerIntent, GET_GALLERY_PHOTO_REQUEST_CODE);
			}
			return true;
		}
	};
	
	/**
	 * The progress bar shows while the avatar loads and hides on every outcome. INVISIBLE keeps
	 * its layout space.
	 */
	private ImageLoadingListener avatarLoadListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String arg0, View arg1) {
			loadAvatarProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			loadAvatarProgressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onLoadingComplete(String arg0, View view, Bitmap arg2) {
			loadAvatarProgressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
			loadAvatarProgressBar.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Bound to the looper of the thread that constructs the fragment, the main thread when the
	 * pager creates it.
	 */
	private Handler uiHandler = new Handler();
	
	public static AccountAvatarFragment getInstance(){
		AccountAvatarFragment fragment = new AccountAvatarFragment();
		return fragment;
	}

	
	@Override
	public void avatarUploadError() {
		// Skipped when the fragment is detached. Restores the idle views and shows a generic
		// error.
		if(getActivity()!=null)
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				avatarIV.setVisibility(View.VISIBLE);
				loadAvatarProgressBar.setVisibility(View.GONE);
				changeAvatarBtn.setVisibility(View.VISIBLE);
				Toast.makeText(getActivity(), R.string.error_abstract, Toast.LENGTH_LONG).show();
			}
		});
	}


	@Override
	public void avatarUploadProcess() {
		// Hides the image and button behind the progress bar while uploading.
		if(getActivity()!=null)
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				avatarIV.setVisibility(View.INVISIBLE);
				changeAvatarBtn.setVisibility(View.INVISIBLE);
				loadAvatarProgressBar.setVisibility(View.VISIBLE);
			}
		});
	}


	@Override
	public void avatarUploadSuccess(final String url) {
		// An empty value is ignored entirely: no UI change, and the uploader reference stays.
		// Otherwise the user is saved before the UI update, even when the fragment is detached.
		if(!StringUtils.isEmpty(url)){
			this.avatarUrl = url;
			User user = authService.getUser();
			user.setAvatar(url);
			authService.updateAccount(user);
			if(getActivity()!=null){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadAvatarProgressBar.setVisibility(View.GONE);
						changeAvatarBtn.setVisibility(View.VISIBLE);
						avatarIV.setVisibility(View.VISIBLE);
						// Same base and path as in onCreateView, so both must change together.
						imageLoader.displayImage(AuthURLHolder.url("http://avatars.example") + "/public_images/users//" + url, 
								avatarIV, ImageLoaderUtils.OPTIONS, avatarLoadListener);
					}
				});
			}
			// Clearing the reference stops onResume from re-registering with a finished upload.
			avatarUploader = null;
		}
	}
	@Override
	public void invalidPassword() {
		// Posting to uiHandler shows the dialog on its thread. No listener is passed.
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				AuthentificateUtils.showEnterPasswordDialog(getFragmentManager(), null);		
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resCode, Intent intent) {
		// A camera photo is read from currentPhotoUri with deleteOriginal true, since this
		// fragment created that file. A gallery pick passes false.
		switch (requestCode) {
		case GET_CAMERA_PHOTO_REQUEST_CODE:
			if(resCode == Activity.RESULT_OK){
				putPhoto(this.currentPhotoUri, true);
			}
			break;
		case GET_GALLERY_PHOTO_REQUEST_CODE:
			if(resCode == Activity.RESULT_OK){
				Uri uri = intent.getData();
				putPhoto(uri, false);
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resCode, intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authService = AuthentificateService.getInstance(getContext());
		imageLoader = ImageLoader.getInstance();
		// Keeps this instance, with avatarUploader and currentPhotoUri, across configuration
		// changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_avatar_fragment_layout, container, false);
		loadAvatarProgressBar = (ProgressBar)view.findViewById(R.id.loadAvatarProgressBar);
		
		avatarIV = (ImageView)view.findViewById(R.id.avatar);
		// A stored user is required here. A null avatar leaves the image view unloaded.
		avatarUrl = authService.getUser().getAvatar();
		if(avatarUrl!=null){
			imageLoader.displayImage(AuthURLHolder.url("http://avatars.example") + "/public_images/users//" + avatarUrl, 
					avatarIV, ImageLoaderUtils.OPTIONS, avatarLoadListener);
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
		// Re-registers this fragment with an uploader that has not finished successfully.
		if(this.avatarUploader!=null)this.avatarUploader.setListener(this);
	}
	

	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Names use second precision, so two captures in the same second share one file.
		// createNewFile returns false for an existing file and throws IOException when the file
		// cannot be made.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp + ".jpg";
		File image = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES) + File.separator + imageFileName);
		image.createNewFile();
		this.currentPhotoUri = Uri.fromFile(image);
		return image;
	}
	
	private void putPhoto(Uri uri, boolean deleteOriginal){
		// Replaces any earlier uploader reference before starting the new one.
		avatarUploader = new AvatarUploader(uri, getActivity(), this, deleteOriginal);
		avatarUploader.start();
	}
	
	
	private void showChangeAvatarMenu(View v){
		// The popup is anchored to the tapped button.
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.inflate(R.menu.edit_avatar_menu);
		popupMenu.setOnMenuItemClickListener(checkPhotoSourceListener);
		popupMenu.show();
	}

}
