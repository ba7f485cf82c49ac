/*
 * Creates and tracks background tasks that write small JPEG previews of images, and works out
 * where those previews live on disk. A preview's path is the account's directory, a ".thumbnail"
 * folder and a name hashed from the message uid, the file name and an optional content id. A
 * static SparseArray keyed by the hash of each preview path holds at most one task per path.
 * Starting a new task for a path cancels the older one, and cancelAllCompressTasks cancels every
 * entry and drops the array.
 */
package com.solnerio.helper;

import android.util.SparseArray;

import com.solnerio.CrashReport;
import com.solnerio.adapter.FileThumbnailAdapter;
import com.solnerio.task.GenerateImagePreviewTask;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.SolnerioUtil;

public class ImagePreviewHelper {
    private static final String TAG = "ImagePreviewHelper";

    /**
     * Created lazily by the first newGenerateImagePreviewTask call and set back to null by
     * cancelAllCompressTasks; the keys are String.hashCode of the preview path.
     */
    public static SparseArray<GenerateImagePreviewTask> compressTasks;

    public static final String IMAGE_PREVIEW_DIR = ".thumbnail";
    public static final String IMAGE_PREVIEW_SUFFIX = ".jpg";

    /**
     * The returned task is only created and registered here, not started; the caller runs it.
     */
    public static GenerateImagePreviewTask newGenerateImagePreviewTask(FileThumbnailAdapter.ViewHolder holder, String srcPath, String compressedImagePath){
        GenerateImagePreviewTask generateImagePreviewTask = new GenerateImagePreviewTask(holder, srcPath, compressedImagePath);
        if (compressTasks == null) {
            compressTasks = new SparseArray<GenerateImagePreviewTask>();
        }
        // A task already registered under the same preview path is cancelled with interruption, so
        // two tasks never write the same file, and the new task then takes its key.
        GenerateImagePreviewTask task = compressTasks.get(compressedImagePath.hashCode());
        if (task != null) {
            task.cancel(true);
        }
        compressTasks.put(compressedImagePath.hashCode(), generateImagePreviewTask);
        return generateImagePreviewTask;
    }

    public static void cancelAllCompressTasks() {
        if (compressTasks != null) {
            for (int i = 0; i < compressTasks.size(); ++i) {
                int hashCode = compressTasks.keyAt(i);
                GenerateImagePreviewTask task = compressTasks.get(hashCode);
                if (task != null) {
                    task.cancel(true);
                }
            }
            // Clearing and nulling the array means the next newGenerateImagePreviewTask call
            // starts with a fresh one.
            compressTasks.clear();
            compressTasks = null;
        }
    }

    public static void generatePreviewImage(String account,
                                            String folder,
                                            long uid,
                                            String filename,
                                            String srcImagePath){
        String image_path =  ImagePreviewHelper.getPreviewImagePath(account,
                folder,
                uid,
                filename);
        // Any failure is reported as a handled exception and printed, so callers of this overload
        // never see it.
        try {
            generatePreviewImage(image_path, srcImagePath);
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            e.printStackTrace();
        }
    }

    public static void generatePreviewImage(String compressedImagePath,
                                            String srcImagePath) throws Exception{
        DebugLogger.d("preview image generated!!! - image_path: " + compressedImagePath);
        // The parent directory of the target file has to exist before the scaled image can be
        // written there.
        FileUtil.makeDirIfNotExist(compressedImagePath);
        ImageUtil.generateScaleDownImage(srcImagePath,
                compressedImagePath,
                200,
                133);
    }

    public static String getPreviewImagePath(String account, String folder, long uid, String filename) {
        String solnerioDir = SolnerioUtil.getSolnerioDirectory(account);
        return solnerioDir + IMAGE_PREVIEW_DIR + "/" + getPreviewImageName(uid, filename);
    }

    public static String getPreviewImageName(long uid, String filename) {
        return getPreviewImageName(uid, filename, "");
    }

    public static String getPreviewImageName(long uid, String filename, String contentId) {
        // Example: uid 42 with filename "a.png" and no content id hashes the text "42a.png";
        // String.hashCode can be negative, which gives names such as "p-123.jpg".
        return "p" + (uid + filename + contentId).hashCode() + IMAGE_PREVIEW_SUFFIX;
    }
}
