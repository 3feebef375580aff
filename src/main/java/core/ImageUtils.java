/*
 * Handles pictures for patient profiles. Saving copies a picked or captured file to
 * files/profile_photos/<id>.jpg, using the id "1" when no id is known. loadProfileImage(Context,
 * ...) later decodes that file for the session's own patient and sets a 200-px-high JPEG on the
 * profile, and the ImageView overload shows the profile's image bytes. getPathFromUri and
 * getOrientation turn a picked Uri into the path and rotation that decodeBitmap takes. Several
 * public methods are other names that forward to the same routine.
 */
package core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.pelletix.hemo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import model.PatientProfile;

/**
 * Picture helpers: reading picked or captured images upright, and the patients' profile photos
 * (full-size copies in files/profile_photos/&lt;patient id&gt;.jpg, small JPEG bytes on the profile).
 */
public class ImageUtils
{
    private static final String TAG = "ImageUtils";
    private static final String PHOTO_DIR = "profile_photos";
    /** Height of the profile picture bytes, as the profile screen stores them. */
    private static final int PROFILE_PHOTO_HEIGHT = 200;
    /** Longest side of a decoded picture. */
    private static final int MAX_DECODE_SIZE = 1280;

    private ImageUtils()
    {
    }

    /** Shows the current patient's picture, or the add-photo placeholder. */
    public static void loadProfileImage(ImageView view, Context context)
    {
        // No session patient, no image bytes, or bytes that BitmapFactory cannot decode
        // (decodeByteArray returns null) all lead to the placeholder.
        PatientProfile patient = SessionManager.getInstance().getPatient();
        byte[] image = patient == null ? null : patient.getImage();
        Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap != null)
        {
            view.setImageBitmap(bitmap);
        }
        else
        {
            view.setImageResource(R.drawable.add_photo);
        }
    }

    /**
     * Makes the stored photo of the patient available as the image bytes of the session's
     * profile when that profile has none yet.
     */
    public static void loadProfileImage(Context context, String firstName, String lastName, String patientId)
    {
        PatientProfile patient = SessionManager.getInstance().getPatient();
        // Acts only for the session's own patient, and only while its image is unset. The name
        // arguments are not used here.
        if (patient == null || patient.getImage() != null || patientId == null || !patientId.equals(patient.getId()))
        {
            return;
        }
        File photo = photoFile(context, patientId);
        if (!photo.isFile())
        {
            return;
        }
        // Passing orientation 0 decodes the stored copy as it is, with no rotation.
        Bitmap bitmap = decodeBitmap(photo, 0);
        if (bitmap != null)
        {
            patient.setPhoto(smallJpeg(bitmap));
        }
    }

    public static void loadImage(Context context, String firstName, String lastName, String patientId)
    {
        loadProfileImage(context, firstName, lastName, patientId);
    }

    public static void preparePatientImage(Context context, String firstName, String lastName, String patientId)
    {
        loadProfileImage(context, firstName, lastName, patientId);
    }

    public static void loadProfilePhoto(Context context, String firstName, String lastName, String patientId)
    {
        loadProfileImage(context, firstName, lastName, patientId);
    }

    /** File path of a picked picture, or the Uri text when it has no local file. */
    public static String getPathFromUri(Context context, Uri uri)
    {
        if (uri == null)
        {
            return null;
        }
        // A file Uri already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            // A content Uri is asked for its DATA column. A missing column, a null value or a
            // provider exception falls through to the Uri text below.
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column >= 0 && cursor.getString(column) != null)
                    {
                        return cursor.getString(column);
                    }
                }
            }
            catch (RuntimeException e)
            {
                Log.w(TAG, "No file path for " + uri, e);
            }
        }
        // This is Uri text, not a file path. Passed to decodeBitmap as a File, it fails the isFile
        // check and yields null.
        return uri.toString();
    }

    /** Clockwise rotation in degrees that makes the picture upright (from its EXIF data). */
    public static int getOrientation(Context context, Uri uri, String path)
    {
        try
        {
            ExifInterface exif = null;
            // A readable file path is preferred. Otherwise EXIF is read from the Uri stream, using
            // the InputStream constructor of ExifInterface, which the platform provides only from
            // API 24 (N).
            if (path != null && new File(path).isFile())
            {
                exif = new ExifInterface(path);
            }
            else if (uri != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            {
                try (InputStream in = context.getContentResolver().openInputStream(uri))
                {
                    if (in != null)
                    {
                        exif = new ExifInterface(in);
                    }
                }
            }
            if (exif == null)
            {
                return 0;
            }
            // A missing tag defaults to NORMAL, and the flip and transpose values are not listed,
            // so all of these give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "No orientation for " + path, e);
            return 0;
        }
    }

    public static int getImageOrientation(Context context, Uri uri, String path)
    {
        return getOrientation(context, uri, path);
    }

    public static int getRotation(Context context, Uri uri, String path)
    {
        return getOrientation(context, uri, path);
    }

    /** Decodes a picture file (scaled down to at most 1280 px) and turns it upright; null if unreadable. */
    public static Bitmap decodeBitmap(File file, int orientation)
    {
        if (file == null || !file.isFile())
        {
            return null;
        }
        // The first pass only measures the file (inJustDecodeBounds), so no pixels are allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sample = 1;
        // The sample doubles while half the current scale still leaves a side of at least 1280.
        // For 4000×3000: sample 1 gives 2000 ≥ 1280, so sample becomes 2; 1000 and 750 stop the
        // loop. The file is then decoded at 2000×1500.
        while (bounds.outWidth / (sample * 2) >= MAX_DECODE_SIZE || bounds.outHeight / (sample * 2) >= MAX_DECODE_SIZE)
        {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // A file that BitmapFactory cannot decode returns null here, before any rotation.
        return bitmap == null ? null : rotateBitmap(bitmap, orientation);
    }

    public static Bitmap decodeCameraBitmap(File file, int orientation)
    {
        return decodeBitmap(file, orientation);
    }

    public static Bitmap decodeCameraFile(File file, int orientation)
    {
        return decodeBitmap(file, orientation);
    }

    public static Bitmap decodeRotatedFile(File file, int orientation)
    {
        return decodeBitmap(file, orientation);
    }

    /** The bitmap turned clockwise by the given degrees. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        // A multiple of 360, including 0, returns the very same Bitmap object, not a copy.
        if (bitmap == null || degrees % 360 == 0)
        {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap applies the matrix with filtering and returns a new bitmap; the input
        // bitmap is left to the caller.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Keeps a copy of a picture picked from the gallery as the current patient's photo. */
    public static void copyGalleryImage(Context context, String path) throws IOException
    {
        PatientProfile patient = SessionManager.getInstance().getPatient();
        // Without a session patient or id, the photo goes under "1", the default patient id that
        // PatientLoader also accepts.
        String patientId = patient != null && patient.getId() != null ? patient.getId() : "1";
        // An IOException, including a missing source file, reaches the caller.
        copy(new File(path), photoFile(context, patientId));
    }

    /**
     * Keeps a copy of a camera picture as the patient's photo; with deleteCapture the camera's
     * file is removed afterwards.
     */
    public static void saveCameraImage(Context context, String firstName, String lastName, String patientId,
                                       String photoPath, boolean deleteCapture)
    {
        if (photoPath == null)
        {
            return;
        }
        File capture = new File(photoPath);
        try
        {
            // The capture is deleted only after the copy succeeds. On an IOException it is kept
            // and the error is only logged.
            copy(capture, photoFile(context, patientId == null ? "1" : patientId));
            if (deleteCapture)
            {
                capture.delete();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not keep the photo of " + firstName + " " + lastName, e);
        }
    }

    private static File photoFile(Context context, String patientId)
    {
        // mkdirs runs on every call and does nothing when the folder exists. Callers pass a
        // non-null id: both save methods substitute "1", and loadProfileImage returns early on
        // null.
        File dir = new File(context.getFilesDir(), PHOTO_DIR);
        dir.mkdirs();
        // The id is trimmed, so " 12" and "12" share one file.
        return new File(dir, patientId.trim() + ".jpg");
    }

    private static void copy(File from, File to) throws IOException
    {
        // FileOutputStream truncates the target, so a new photo replaces the old one.
        // try-with-resources closes both streams, even when read or write throws.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
    }

    /** JPEG bytes (quality 80) of the picture scaled to the profile height. */
    private static byte[] smallJpeg(Bitmap bitmap)
    {
        // The width keeps the aspect ratio. For 1280×960, the ratio is 200/960 ≈ 0.2083, giving a
        // width of (int) 266.67 = 266, so the result is 266×200. Math.max keeps a very tall
        // picture from truncating to width 0, which createScaledBitmap rejects.
        float ratio = (float) PROFILE_PHOTO_HEIGHT / bitmap.getHeight();
        int width = Math.max(1, (int) (bitmap.getWidth() * ratio));
        // With filter false, the scaling samples pixels without smoothing.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, PROFILE_PHOTO_HEIGHT, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
