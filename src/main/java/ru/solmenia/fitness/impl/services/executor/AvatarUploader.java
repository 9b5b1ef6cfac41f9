/*
 * Shrinks an image given by a Uri and uploads it as the user's avatar on a worker thread. start
 * runs run on a new thread. run creates an empty target file, resolves the source file, and writes
 * a copy at a 400 by 400 target size using the source's EXIF orientation. It uploads that copy
 * with the stored auth token, or uploads the source itself when shrinking fails. Listener
 * callbacks therefore arrive on that worker thread. failed and resultUrl are volatile because
 * setListener reads them from another thread to replay the outcome.
 */
package ru.solmenia.fitness.impl.services.executor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.obnolio.utilcommons.filesystem.FileOperations;
import ru.obnolio.utilcommons.image.ImageUtils;

public class AvatarUploader implements Runnable {
    private Context context;
    private AvatarUploadListener listener;
    private LocalContext lContext;
    private NetworkManagementService networkMS;
    private volatile String resultUrl;
    private volatile boolean failed = false;
    private Uri imageUri;
    /**
     * When true, both the uploaded copy and the source are deleted after a successful upload; run
     * sets it to false whenever the source itself is about to be uploaded.
     */
    private boolean deleteFile = false;

    public AvatarUploader(Uri imageUri, NetworkManagementService networkMS,
            LocalContext lContext, Context context, AvatarUploadListener listener,
            boolean deleteFile) {
        super();
        this.listener = listener;
        this.networkMS = networkMS;
        this.imageUri = imageUri;
        this.context = context;
        this.lContext = lContext;
        this.deleteFile = deleteFile;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.avatarUploadProcess();
        }

        File smallImage;
        File bigImage = null;
        try {
            // The empty target file is created before the source is checked; an IOException
            // anywhere in this block leads to the fallback in the catch, which uploads the source
            // directly.
            smallImage = createImageFile();
            bigImage = FileOperations.getFileFromUri(context, imageUri);
            // A source that cannot be resolved or does not exist ends the run with an error,
            // because there is nothing to shrink or to fall back to.
            if ((bigImage == null) || !bigImage.exists()) {
                failed = true;
                if (listener != null) {
                    listener.avatarUploadError();
                }
                return;
            }

            Integer orientation = ImageUtils.getExifOrientation(bigImage.getPath());
            smallImage = ImageUtils.makeSmallImage(bigImage, orientation, 400, 400, smallImage);

            // If no shrunk copy was produced, the original is uploaded instead, and deleteFile is
            // cleared so the delete step cannot remove the source file.
            if ((smallImage == null) || !smallImage.exists()) {
                deleteFile = false;
                smallImage = FileOperations.getFileFromUri(context, imageUri);
            }

        } catch (IOException e) {
            e.printStackTrace();
            deleteFile = false;
            smallImage = FileOperations.getFileFromUri(context, imageUri);
        }

        // smallImage is now either the shrunk copy or the source itself; if it is null or does not
        // exist, the run reports an error.
        if ((smallImage != null) && smallImage.exists()) {
            try {
                resultUrl = networkMS.uploadAvatar(lContext.getAuthToken(), smallImage);
                // The source and the shrunk copy are deleted only after uploadAvatar returns without throwing.
                if (deleteFile) {
                    smallImage.delete();
                    if (bigImage != null) {
                        bigImage.delete();
                    }
                }
            } catch (NetworkAvailableException e) {
                e.printStackTrace();
                failed = true;
                if (listener != null) {
                    listener.avatarUploadError();
                    return;
                }
            } catch (SynchronizeProcessException e) {
                e.printStackTrace();
                failed = true;
                if (listener != null) {
                    listener.avatarUploadError();
                    return;
                }
            }

            if (listener != null) {
                listener.avatarUploadSuccess(resultUrl);
            }
        } else {
            failed = true;
            if (listener != null) {
                listener.avatarUploadError();
            }
        }

    }

    /**
     * May be called from any thread; the new listener at once gets a single callback matching the
     * current outcome.
     */
    public void setListener(AvatarUploadListener listener) {
        this.listener = listener;
        if (listener != null) {
            // currentThread is the caller's thread and is always alive here, so the branch depends
            // only on failed and resultUrl. A failure reports an error, null reports progress;
            // otherwise success is reported.
            if (Thread.currentThread().isAlive() && !failed && (resultUrl == null)) {
                listener.avatarUploadProcess();
            } else {
                if (resultUrl == null) {
                    listener.avatarUploadError();
                } else {
                    listener.avatarUploadSuccess(resultUrl);
                }
            }
        }
    }

    /**
     * Each call starts another thread running run, so calling it twice performs two uploads.
     */
    public void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Creates an empty file named from the current time as yyyyMMdd_HHmmss plus _small.jpg in the
     * public Pictures directory. createNewFile's false result for an existing name is ignored, so
     * runs started within the same second share one file.
     */
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_small.jpg";

        File image = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + imageFileName);
        image.createNewFile();
        return image;
    }

    /**
     * avatarUploadProcess signals work in progress. avatarUploadSuccess carries the URL returned
     * by uploadAvatar. avatarUploadError reports a failure without detail.
     */
    public interface AvatarUploadListener {
        public void avatarUploadError();

        public void avatarUploadProcess();

        public void avatarUploadSuccess(String url);
    }
}
