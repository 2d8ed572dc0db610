/*
 * Lets Unity pick an image from the gallery, pick a video, take a camera photo, or save image
 * bytes to external storage. Each static launcher first sets the shared SHOWMODE and then starts
 * this activity on the UI thread. onCreate reads that mode, asks for the write-storage permission
 * where needed, and Show starts the matching picker or camera intent. onActivityResult stores the
 * chosen Uri or video path in static fields, reports the outcome to the Unity object named by
 * gameObjectName through "OnImagePicked", and finishes. Unity then calls CreateBitmap or
 * CreateVideoThumbnail to fill the static bitmap and pixels, reads them through GetWidth,
 * GetHeight and GetPixels, and clears them with ReleaseBitmap.
 */
package com.dordevo.sdk.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Suppresses lint warnings about constants inlined from newer API levels, such as
 * ACTION_OPEN_DOCUMENT, which is only used behind SDK_INT checks.
 */
@SuppressLint("InlinedApi") 
public class ImagePickerActivity extends Activity{
	
	/**
	 * Constant REQUEST_GALLERY.
	 */
	public static final int REQUEST_GALLERY = 0;
	/**
	 * Constant REQUEST_VIDEO_GALLERY.
	 */
	public static final int REQUEST_VIDEO_GALLERY = 200;
	/**
	 * Constant REQUEST_CAMERA.
	 */
	public static final int REQUEST_CAMERA = 100;
	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult branches on them, and
	 * they are kept apart from the REQUEST_* codes used with startActivityForResult.
	 */
	private static final int REQUEST_PERMISSION_CAMERA = 12345;
	private static final int REQUEST_PERMISSION_SAVE = 12346;
	
	/**
	 * Values for SHOWMODE, which onCreate and Show use to decide what the freshly started activity
	 * does.
	 */
	private static final int SHOW_GALLERY = 0;
	private static final int SHOW_CAMERA = 1;
	private static final int SHOW_VIDEO_GALLERY = 2;
	private static final int SHOW_SAVE_PERMISSION = 3;
	
	/**
	 * Shared between the static launchers and the activity instance, so it must be set before
	 * startActivity; a second launch before onCreate runs overwrites the first mode.
	 */
	private static int SHOWMODE = SHOW_GALLERY;
	/**
	 * Variable instance.
	 */
	public static ImagePickerActivity instance;
	/**
	 * Variable gameObjectName.
	 */
	public static String gameObjectName;
	/**
	 * Result of the last CreateBitmap or CreateVideoThumbnail; both fields are null after
	 * ReleaseBitmap or after a failed decode.
	 */
	private static Bitmap bitmap;
	/**
	 * Row-major ARGB ints, width*height long, filled by Bitmap.getPixels.
	 */
	private static int[] pixels;	
	/**
	 * Set by ShowCamera to the capture target file, or by onActivityResult to the gallery
	 * selection; CreateBitmap decodes whatever it holds.
	 */
	private static Uri imageUri;
	private static Uri videoUri;
	/**
	 * Variable maxWidth.
	 */
	public static int maxWidth = 512;
	/**
	 * Variable maxHeight.
	 */
	public static int maxHeight = 512;
	
	/**
	 * Filled from the media store DATA column after a video is picked; stays "" until a pick
	 * succeeds.
	 */
	private static String videoFilePath = "";
	
	/**
	 * Held only while a permission request is pending, so onRequestPermissionsResult can replay
	 * SaveImageData; cleared after the write or on denial.
	 */
	static byte[] saveData;
	static String saveFileName;
	
	/**
	 * Method ShowGallery.
	 */
	public static void ShowGallery(){
		// The mode is set on the calling thread before the launch is posted, so onCreate already
		// sees it.
		SHOWMODE = SHOW_GALLERY;
		// The launch is posted to the UI thread of Unity's current activity, and the new activity
		// is started from there.
		UnityPlayer.currentActivity.runOnUiThread(new  Runnable() {
			@Override
			public void  run() {
				Intent intent = new  Intent(UnityPlayer.currentActivity.getApplicationContext(), ImagePickerActivity.class);
				UnityPlayer.currentActivity.startActivity(intent);
			}
		});
				
	}
	
	/**
	 * Method ShowCamera.
	 */
	public static void ShowCamera(){	
		SHOWMODE = SHOW_CAMERA;
		
		Date date = new Date(System.currentTimeMillis());
        // Pattern gives the literal IMG, an underscore, the date, an underscore and the time to
        // the second, so two captures within the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String filename = dateFormat.format(date) + ".jpg";
        
        // The camera writes to this file through EXTRA_OUTPUT in Show; the camera branch of
        // onActivityResult leaves imageUri as is, so CreateBitmap later reads this same file.
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera", filename));//ファイル名
        
		UnityPlayer.currentActivity.runOnUiThread(new  Runnable() {
			@Override
			public void  run() {
				Intent intent = new  Intent(UnityPlayer.currentActivity.getApplicationContext(), ImagePickerActivity.class);
				UnityPlayer.currentActivity.startActivity(intent);
			}
		});

	}
	
	/**
	 * Method ShowVideoGallery.
	 */
	public static void ShowVideoGallery(){
		SHOWMODE = SHOW_VIDEO_GALLERY;
		UnityPlayer.currentActivity.runOnUiThread(new  Runnable() {
			@Override
			public void  run() {
				Intent intent = new  Intent(UnityPlayer.currentActivity.getApplicationContext(), ImagePickerActivity.class);
				UnityPlayer.currentActivity.startActivity(intent);
			}
		});

	}
	
	/**
	 * Method GetPixels.
	 * @return int[]
	 */
	public static int[] GetPixels()
	{
		// Returns the shared array itself; it is null before any decode and after ReleaseBitmap.
		return pixels;
	}
	
	/**
	 * Method GetWidth.
	 * @return int
	 */
	public static int GetWidth()
	{
		// Returns 0 when there is no bitmap, so callers can detect a missing or failed decode.
		return (bitmap != null) ? bitmap.getWidth() : 0;
	}
	
	/**
	 * Method GetHeight.
	 * @return int
	 */
	public static int GetHeight()
	{
		return (bitmap != null) ? bitmap.getHeight() : 0;
	}
	
	/**
	 * Method ReleaseBitmap.
	 */
	public static void ReleaseBitmap()
	{
		// Only drops the references so the garbage collector can reclaim them; recycle is not
		// called.
		bitmap = null;
		pixels = null;
	}
	
	/**
	 * Method SaveImageData.
	 * @param saveData byte[]
	 * @param fileName String
	 */
	public static void SaveImageData(byte[] saveData, String fileName)
	{
		// Without permission, the data is stashed and this activity is started in save-permission
		// mode; if the grant arrives, onRequestPermissionsResult calls this method again and it
		// takes the write branch.
		if(!CheckWriteExternalStorage()){
			SHOWMODE = SHOW_SAVE_PERMISSION;
			ImagePickerActivity.saveData = saveData;
			ImagePickerActivity.saveFileName = fileName;
			
			UnityPlayer.currentActivity.runOnUiThread(new  Runnable() {
				@Override
				public void  run() {
					Intent intent = new  Intent(UnityPlayer.currentActivity.getApplicationContext(), ImagePickerActivity.class);
					UnityPlayer.currentActivity.startActivity(intent);
				}
			});
		}
		else{
			// Path is the external storage root plus fileName; if fileName names a subfolder that
			// does not exist, FileOutputStream throws and the catch only logs.
			String path = Environment.getExternalStorageDirectory() + "/" + fileName;
			try {
				// try-with-resources closes the stream even when write throws.
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
					bos.write(saveData);
					bos.flush();
				}
				String[] paths = { path };
	            // The file is scanned as image/png whatever its extension is, which makes it show
	            // up in the media store.
	            String[] mimeTypes = { "image/png" }; 
	            MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(), paths, mimeTypes, null);
			} catch (Exception e) {
				android.util.Log.d("Unity", "SaveImageData error");
			}
			// Cleared on both success and failure, so no stale bytes outlive the request.
			ImagePickerActivity.saveData = null;
			ImagePickerActivity.saveFileName = null;
		}
	}
	
	@Override 
	protected  void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// Static handle to the newest instance; onActivityResult and onRequestPermissionsResult
		// call finishActivity through it.
		instance = this;
		
		if(SHOWMODE == SHOW_CAMERA){
			
			// Below Android M, permissions are granted at install time, so the camera starts at
			// once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){	
				Show();
				return;
			}
			
			boolean canWrite = CheckWriteExternalStorage();
			
			if(canWrite){
				Show();
			}
			else{
				// Show is deferred until onRequestPermissionsResult reports a grant.
				requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_PERMISSION_CAMERA);
			}
		}
		else if(SHOWMODE == SHOW_SAVE_PERMISSION){
			// SaveImageData only reaches this mode when CheckWriteExternalStorage is false, which
			// it never is below M, so this branch is not reached from there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){	
			}
			else{
				requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_PERMISSION_SAVE);
			}
		}
		else{
			// The gallery and video gallery modes need no runtime permission here.
			Show();
		}
	}
	
	/**
	 * Method CheckWriteExternalStorage.
	 * @return boolean
	 */
	public static boolean CheckWriteExternalStorage(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}
		
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		// Checks the permission on the application context of Unity's current activity.
		int res = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Method Show.
	 */
	public void  Show() {
		
		// Dispatches on SHOWMODE; in SHOW_SAVE_PERMISSION mode nothing is started.
		if(SHOWMODE == SHOW_GALLERY){
			//ギャラリー画像選択
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Intent intent = new  Intent(Intent.ACTION_PICK);
	
				// The ACTION_PICK set in the constructor is replaced by ACTION_GET_CONTENT on the
				// next line.
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_GALLERY);
			}
			else{
				// ACTION_OPEN_DOCUMENT returns a document Uri for which onActivityResult takes a
				// persistable read/write grant.
				Intent intent = new  Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_GALLERY);
			}
		}
		else if(SHOWMODE == SHOW_VIDEO_GALLERY){
			//ギャラリー動画選択
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/*");
			startActivityForResult(intent, REQUEST_VIDEO_GALLERY);
		}
		else if(SHOWMODE == SHOW_CAMERA){
			//カメラ選択
			Intent intent = new  Intent(MediaStore.ACTION_IMAGE_CAPTURE);				
			// Because the camera writes the full image to imageUri, the result Intent's data is
			// not needed.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, REQUEST_CAMERA);
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_PERMISSION_CAMERA){
            // Index 0 is the only permission requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Show();
            } else {
            	// Unity is told "PermissionDenied" and the activity closes without showing the
            	// camera.
            	UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "PermissionDenied");
            	instance.finishActivity(requestCode);
            	super.finish();
            }
        }
        else if(requestCode == REQUEST_PERMISSION_SAVE){
        	if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Replays the stashed save; permission is now granted, so SaveImageData writes the
                // file directly.
                SaveImageData(saveData,saveFileName);
            } else {
            	ImagePickerActivity.saveData = null;
    			ImagePickerActivity.saveFileName = null;
            }
        	
        	// Finishes in both cases, so control returns to Unity.
        	super.finish();
        }
	}
	
	
	@Override
	protected  void onActivityResult(int requestCode , int resultCode , Intent data) {
		
	    // On a gallery pick, the Uri is stored and Unity is told "Picked"; Unity then calls
	    // CreateBitmap to decode it.
	    if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) 
	    {
            imageUri = data.getData();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            	UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Picked");
            }
            else{
            	// Keeps only the read and write grant bits that came with the result, then
            	// persists them so the Uri stays readable after this activity finishes.
            	int readFlag = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            	getContentResolver().takePersistableUriPermission(imageUri, readFlag);
            	UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Picked");
            }
	    }			
	    else if (requestCode == REQUEST_VIDEO_GALLERY && resultCode == RESULT_OK) 
	    {
	    	try {
	    		videoUri = data.getData();
	    		
	    		// Resolves the content URI to a file path through the DATA column. If the provider
	    		// has no such column or row, the exception is caught and Unity is told Cancelled.
	    		try (Cursor c = UnityPlayer.currentActivity.getContentResolver().query(videoUri, new String[]{MediaStore.MediaColumns.DATA},null,null,null)) {
			        c.moveToFirst();
			        videoFilePath = c.getString(0);
	    		}
	    		
	    		// Unity is told "VideoPicked" only after videoFilePath has been set.
	    		UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "VideoPicked");
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Cancelled");
			}
	    }
	    else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) 
	    {
	    	try {
	    		UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Picked");
	    	} catch (Exception e) {
	    		e.printStackTrace();
			}
	    }
	    else if(resultCode == RESULT_CANCELED)
	    {
	    	UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Cancelled");
	    }

	    // Closes any sub-activity still open under this request code, then finishes this activity,
	    // returning to Unity.
	    instance.finishActivity(requestCode);
	    
	    super.finish();

	    android.util.Log.d("Unity", "finish");
	}
	
	/**
	 * Method CreateVideoThumbnail.
	 * @param filePath String
	 * @param width int
	 * @param height int
	 */
	public static void CreateVideoThumbnail(String filePath, int width, int height){
		
		try {
			Bitmap video = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
			// Center-crops and scales to exactly width×height. A null thumbnail, as for an
			// unreadable file, ends in the catch, which clears the bitmap and pixels.
			bitmap = ThumbnailUtils.extractThumbnail(video, width, height);
		
			// The thumbnail is exactly the requested size, so width 256 and height 256 give a
			// pixels array of 65536 ints.
			int rWidth = bitmap.getWidth();
			int rHeight = bitmap.getHeight();
			
			pixels = new int[rWidth*rHeight];
			bitmap.getPixels(pixels, 0, rWidth, 0, 0, rWidth, rHeight);
		}
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
			e.printStackTrace();
			ReleaseBitmap();
		}
	}
	
	/**
	 * Method CreateBitmap.
	 */
	public static void CreateBitmap()
	{
		try {
			// Two passes over the stream: the first reads only the dimensions, so the stream is
			// reopened for the real decode.
			InputStream in = UnityPlayer.currentActivity.getContentResolver().openInputStream(imageUri);
		    
		    BitmapFactory.Options opt = new BitmapFactory.Options();
		    // inJustDecodeBounds fills outWidth and outHeight without allocating pixel memory.
		    opt.inJustDecodeBounds = true;
		    BitmapFactory.decodeStream(in, null, opt);
		    in.close();
		    
		    int height = opt.outHeight;
		    int width = opt.outWidth;
		    
		    in = UnityPlayer.currentActivity.getContentResolver().openInputStream(imageUri);
		    
		    // The scale is taken from the shorter side: 2000x1500 with 512 limits gives
		    // round(1500/512.0)=3. The result is not clamped to maxWidth or maxHeight.
		    if(height > maxHeight || width > maxWidth){
	            int scale;
	            if(width > height){
	                scale = Math.round((float)height / maxHeight);
	            }else{
	                scale = Math.round((float)width / maxWidth);
	            }

	            BitmapFactory.Options imgOpt = new BitmapFactory.Options();
	            imgOpt.inSampleSize = scale;
	            bitmap = BitmapFactory.decodeStream(in, null, imgOpt);
	        } else {
	            // An image within both limits is decoded at full size.
	            bitmap = BitmapFactory.decodeStream(in);
	        }
	        
	        in.close();
			
			// If decodeStream returns null, getWidth throws; the catch then clears bitmap and
			// pixels.
			int rWidth = bitmap.getWidth();
			int rHeight = bitmap.getHeight();
			
			pixels = new int[rWidth*rHeight];
			bitmap.getPixels(pixels, 0, rWidth, 0, 0, rWidth, rHeight);
		}
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
			e.printStackTrace();
			ReleaseBitmap();
		}
	}
}
