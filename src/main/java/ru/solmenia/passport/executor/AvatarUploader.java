/*
 * Uploads a picked image as the current user's avatar on its own thread. doing() resolves the Uri
 * to a file and writes a scaled copy into a new timestamped file in the public Pictures folder. If
 * scaling or file creation fails, it uploads the original file instead. It then uploads with the
 * stored token and reports through the listener. resultUrl and the volatile uploadFailed flag
 * record the outcome, so setListener can replay it to a later listener. run() hands a token
 * failure to AuthentificateUtils.authenticate, while repeat() reports it as an error.
 */
package ru.solmenia.passport.executor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;
import ru.obnolio.utilcommons.filesystem.FileOperations;
import ru.obnolio.utilcommons.image.ImageUtils;

public class AvatarUploader implements Runnable, Repeatable<Void> {

	private AuthentificateService authService;
	private AuthNetworkManagementService networkMS;

	private Uri imageUri;

	private AvatarUploadListener listener;
	
	private String resultUrl;
	
	private Context context;
	
	/**
	 * When true, the source is deleted after a successful scale, and the uploaded copy after
	 * upload. Every fallback to the original file sets it false, so the original is not deleted on
	 * those paths.
	 */
	private boolean deleteFile = false;

	/**
	 * volatile because it is written on the upload thread and may be read by setListener from
	 * another thread.
	 */
	private volatile boolean uploadFailed = false;
	

	public AvatarUploader(Uri imageUri, Context context, AvatarUploadListener listener, boolean deleteFile) {
		this.listener = listener;
		this.networkMS = AuthNetworkManagementService.getInstance();
		this.authService = AuthentificateService.getInstance(context);
		this.imageUri = imageUri;
		this.context = context;
		this.deleteFile = deleteFile;
	}
	
	@Override
	public Void repeat() {
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			uploadFailed = true;
			if(listener != null){
				listener.avatarUploadError();
			}
		}
		
		return null;
	}


	@Override
	public void run() {
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			AuthentificateUtils.authenticate(authService, this, listener);
		}
	}

	public void setListener(AvatarUploadListener listener) {
		this.listener = listener;
		if (listener != null) {
			// No failure and no URL yet means in progress, including before start. Otherwise a
			// null resultUrl means error, and a set one means success.
			if (!uploadFailed && resultUrl == null)
				listener.avatarUploadProcess();
			else if (resultUrl == null)
				listener.avatarUploadError();
			else
				listener.avatarUploadSuccess(resultUrl);
		}
	}
	
	public void start()
	{
		// Listener callbacks from doing() therefore arrive on this worker thread, not the Android
		// main thread.
		Thread thread = new Thread(this);
		thread.start();
	}


	

	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The timestamp has one-second resolution, so two calls in the same second share a name,
		// and createNewFile then leaves the existing file as it is.
		String imageFileName = timeStamp + "_small.jpg";
		File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + imageFileName);

		image.createNewFile();
		return image;
	}
	
	private void doing() throws TokenInvalidException{
		if (listener != null)
			listener.avatarUploadProcess();
		File smallImage = null;
		File bigImage = null;
		File tempImage = null;
		try {
			smallImage = createImageFile();
			// tempImage keeps the created target even after smallImage is reassigned, so failure
			// paths can still delete it.
			tempImage = smallImage;
			bigImage = FileOperations.getFileFromUri(context, imageUri);

			// A Uri that resolves to no existing file ends the task here, before any upload, after
			// removing the empty target file.
			if (bigImage == null || !bigImage.exists()) {
				tempImage.delete();
				uploadFailed = true;
				if (listener != null)
					listener.avatarUploadError();
				return;
			} else {

				// The source's EXIF orientation is passed to the scaling call together with the
				// 400 by 400 size.
				Integer orientation = ImageUtils.getExifOrientation(bigImage.getPath());

				smallImage = ImageUtils.makeSmallImage(bigImage, orientation, 400, 400, smallImage);

				// If scaling produced no file, the empty target is removed and the original file
				// is uploaded instead, with deletion turned off.
				if (smallImage == null || !smallImage.exists()) {
					tempImage.delete();
					deleteFile = false;
					smallImage = FileOperations.getFileFromUri(context, imageUri);
				} else {
					if(deleteFile){
						bigImage.delete();
					}
					
				}
			}

		} catch (IOException e) {
			// An IOException, for example from creating the Pictures file, takes the same fallback
			// to the original file.
			e.printStackTrace();
			if (tempImage != null)
				tempImage.delete();
			deleteFile = false;
			smallImage = FileOperations.getFileFromUri(context, imageUri);
		}

		if (smallImage == null || !smallImage.exists()) {
			uploadFailed = true;
			if (listener != null)
				listener.avatarUploadError();
		} else {
			try {
				// Requires a stored user; the returned address is kept for setListener replays.
				resultUrl = networkMS.uploadAvatar(authService.getUser().getToken(), smallImage);
				if(deleteFile){
					smallImage.delete();
				}
			} catch (AbstractAuthentificateException e) {
				e.printStackTrace();
				// tempImage is null only when createImageFile itself threw, so there is nothing to
				// remove then.
				if (tempImage != null)
					tempImage.delete();
				uploadFailed = true;
				if (listener != null) {
					listener.avatarUploadError();
					return;
				}
			}
			if (listener != null)
				listener.avatarUploadSuccess(resultUrl);

		}
	}

	public static interface AvatarUploadListener extends AuthServerListener {
		public void avatarUploadSuccess(String success);

		public void avatarUploadError();

		public void avatarUploadProcess();
	}

}
