/*
 * Shows a screen where the user picks an image from the gallery or takes one with the camera,
 * crops it to a requested aspect ratio and hands the result back as a Bitmap. A caller starts it
 * through show, which parks the callback in a static field; onCreate moves that callback into the
 * instance and clears the static. Both sources put the image in one temp file. startCropImage
 * passes that file's path to the crop screen, and onActivityResult decodes the same file once
 * cropping returns. A non-OK result, a failed decode or a caught exception finishes the activity
 * and reports a cancel instead.
 */
package com.zenvator.view.cropimg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageUtil extends Activity {
	
	private static final String classTag = "CropImageUtil";

    /**
     * Request codes that tell onActivityResult which of the three startActivityForResult calls it
     * is answering.
     */
    public static final int REQUEST_CODE_GALLERY      = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    
    /**
     * Set in onCreate; the same File is the camera's output target, the gallery copy's
     * destination, the crop screen's input and the file decoded at the end.
     */
    private File    mFileTemp;
    /**
     * Aspect ratio forwarded to the crop screen; both stay 1 (square) when the launching intent
     * has no extras.
     */
    private int     ASPECT_X  = 1;
    private int     ASPECT_Y  = 1;
    
    public interface CropImageUtilCallback {
    	public void CropImageUtilDidSelectedImage(Bitmap bitmap);
    	public void CropImageUtilDidCancel();
    }
    
	/**
	 * A callback object cannot travel inside an Intent, so show leaves it here for onCreate to
	 * pick up. A second show before onCreate runs overwrites the first callback.
	 */
	private static CropImageUtilCallback targetCallback;
    /**
     * Null when the activity was not started through show; results are then dropped without
     * notice.
     */
    private CropImageUtilCallback callback;
    
    public static void show(Context context, int aspectX, int aspectY, CropImageUtilCallback targetCallback) {
    	CropImageUtil.targetCallback = targetCallback;
    	
        Intent intent = new Intent(context, CropImageUtil.class);
        intent.putExtra("ASPECT_X", aspectX);
        intent.putExtra("ASPECT_Y", aspectY);
        context.startActivity(intent);
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_img_main);
        
        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openGallery();
			}
		});
        
        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePicture();
			}
		});

        // Uses the external storage root when it is mounted, otherwise the app's private files
        // directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
        } else {
            mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }
        
        this.ASPECT_X = this.getIntent().getIntExtra("ASPECT_X", 1);
        this.ASPECT_Y = this.getIntent().getIntExtra("ASPECT_Y", 1);
        
        // Clearing the static after copying keeps a later instance not started through show from
        // picking up a stale callback.
        if (targetCallback != null) {
        	this.callback = targetCallback;
        	targetCallback = null;
        }
    }

    
    private void takePicture() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri mImageCaptureUri = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mImageCaptureUri = Uri.fromFile(mFileTemp);
            }
            else {
                // No external storage: let the camera write through the internal content provider
                mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    mImageCaptureUri);
            intent.putExtra("return-data", true);
            // If no app handles the capture intent, the failure is only logged and this screen
            // stays open.
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            if (Constants.keepLog)
            	Log.d(Constants.logTag, classTag + " - cannot take picture", e);
        }
    }

    private void openGallery() {
        // The picked image comes back as a Uri in data.getData().
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * Callers must have filled mFileTemp before this; the crop screen reads the image from
     * "image-path", and its result is read back under the same key.
     */
    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", ASPECT_X);
        intent.putExtra("aspectY", ASPECT_Y);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any step the user backs out of ends the whole flow with a cancel.
        if (resultCode != RESULT_OK) {
        	finish();
        	if (this.callback != null) {
        		callback.CropImageUtilDidCancel();
        	}
        	return;
        }

        try {
            switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                try {
                    // The gallery hands back a content Uri, so its bytes are copied into mFileTemp
                    // to give the crop screen a file path. The nested finally blocks close both
                    // streams even if the copy throws, the output stream first.
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                        try {
                            copyStream(inputStream, fileOutputStream);
                        } finally {
                            fileOutputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                    startCropImage();
                } 
                catch (Exception e) {
                    // Failures here are handled locally and never reach the outer catch.
                    Log.e(Constants.logTag, classTag + " - Error while creating temp file", e);
                	finish();
                	if (this.callback != null) {
                		callback.CropImageUtilDidCancel();
                	}
                }

                break;
            case REQUEST_CODE_TAKE_PICTURE:
                // The camera was told to write to mFileTemp through EXTRA_OUTPUT, so there is
                // nothing to copy before cropping.
                startCropImage();
                break;
            case REQUEST_CODE_CROP_IMAGE:
                String path = data.getStringExtra("image-path");
                // When there is no path, this returns without finishing, without calling the
                // callback and without reaching super.onActivityResult.
                if (path == null) {
                    return;
                }
                // A null bitmap means the file could not be decoded, and that is reported as a
                // cancel.
                Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
        		if (bitmap == null) {
    				if (callback != null) {
    					callback.CropImageUtilDidCancel();
    				}
    			} else {
    				if (callback != null) {
    					callback.CropImageUtilDidSelectedImage(bitmap);
    				}
    			}
    			finish();
    			break;
    		default:
    			break;
            }
        } catch (Exception e) {
            Log.e(Constants.logTag, classTag + " - " + e.getMessage(), e);
            finish();
            if (this.callback != null) {
                callback.CropImageUtilDidCancel();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads up to 1024 bytes per pass and writes only bytesRead, so a 2500-byte stream goes out as
     * 1024, 1024 and 452. Neither stream is closed; the caller owns them.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
}
