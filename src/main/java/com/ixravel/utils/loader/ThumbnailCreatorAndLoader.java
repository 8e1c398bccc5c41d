/*
 * Supplies thumbnails to an image loader and creates each one on its first request. getBitmap
 * receives a thumbnail path. When that file is absent, it decodes the source found one folder up:
 * images through ThumbUtils.getThumbnail and videos through the platform video thumbnailer. It
 * then turns JPEGs upright from EXIF and writes a quality-60 JPEG at the thumbnail path. Later
 * requests decode the stored file instead.
 */
package com.ixravel.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailCreatorAndLoader extends AbstractImageLoader {
    private static ThumbnailCreatorAndLoader loader;

    private ThumbnailCreatorAndLoader(Context context) {
        super(context);
    }

    /**
     * The context of the first call is kept, and later contexts are ignored.
     */
    public static ThumbnailCreatorAndLoader getInstance(Context context) {
        if (loader == null) {
            loader = new ThumbnailCreatorAndLoader(context);
        }
        return loader;
    }

    @Override
    protected Bitmap getBitmap(String path) {
        Bitmap bmp = null;
        File thumb = new File(path);
        if (!thumb.exists()) {// if thumbnail does not exist , create one
            Log.i("Tomas", "creating thumbnail");
            // the original encoded file sits one directory above the thumbnail's directory
            File encoded = new File(thumb.getParentFile().getParent(),
                    thumb.getName());
            String encodedPath = encoded.getAbsolutePath();
            MediaFile.MediaFileType mft = MediaFile
                    .getFileType(HIPEncoder.decodeName(encoded.getName()));

            if (MediaFile.isImageFileType(mft.fileType)) {
                // maxWidth is not declared here, so it comes from AbstractImageLoader.
                bmp = ThumbUtils.getThumbnail(encodedPath, maxWidth);
            }
            else if (MediaFile.isVideoFileType(mft.fileType)) {
                // MINI_KIND asks for a reduced frame; a null result skips both rotation and
                // saving.
                bmp = ThumbnailUtils.createVideoThumbnail(encodedPath,
                        MediaStore.Images.Thumbnails.MINI_KIND);
            }
            else {
                return null;
            }

            // 31 is the JPEG file type; only JPEGs carry EXIF orientation
            if (mft.fileType == MediaFile.FILE_TYPE_JPEG) {
                try {
                    int rotation = Utils
                            .exifOrientationToDegrees((new ExifInterface(
                                    encodedPath)).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    0));
                    // Rotation works on the already reduced bitmap, and the unrotated copy is
                    // recycled once the rotated one exists.
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.reset();
                        matrix.postRotate(rotation);
                        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                                bmp.getHeight(), matrix, true);
                        bmp.recycle();
                        bmp = rotated;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The new bitmap is returned whether or not the write succeeds; write errors are only
            // printed.
            if (bmp != null) {
                try {
                    thumb.getParentFile().mkdirs();
                    thumb.createNewFile();
                    FileOutputStream fileoutputstream = new FileOutputStream(
                            path);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 60, fileoutputstream);
                    fileoutputstream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // An existing thumbnail is decoded again under the same maxWidth bound.
            bmp = ThumbUtils.getThumbnail(path, maxWidth);
        }
        return bmp;
    }

}
