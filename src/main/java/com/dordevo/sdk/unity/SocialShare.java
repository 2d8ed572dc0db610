/*
 * Static share helpers called from Unity. Each share method asks isShareAppInstall whether the
 * package at its index in sharePackages is installed. If it is, the method builds an intent
 * restricted to that package and starts it from Unity's current activity; if not, shareAppDl opens
 * that package's store page. The YouTube path first scans the video file into the media store,
 * then in the scan callback builds an upload intent with YouTubeIntents and starts it on the UI
 * thread.
 */
package com.dordevo.sdk.unity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.youtube.player.YouTubeIntents;
import com.unity3d.player.UnityPlayer;

public class SocialShare {

	/**
	 * Constant GMAIL_ID.
	 */
	private static final int GMAIL_ID = 0;
	/**
	 * Constant LINE_ID.
	 */
	private static final int LINE_ID = 1;
	/**
	 * Constant FACEBOOK_ID.
	 */
	private static final int FACEBOOK_ID = 2;
	/**
	 * Constant TWITTER_ID.
	 */
	private static final int TWITTER_ID = 3;
	
	/**
	 * Indexed by the *_ID constants, so the order here must match their values.
	 */
	private static final String[] sharePackages = {
		"com.google.android.gm",
		"jp.naver.line.android",
		"com.facebook.katana",
		"com.twitter.android"
	};
	
	/**
	 * Method Gmal.
	 * @param subject String
	 * @param body String
	 */
	public static void Gmal(String subject, String body)
	{
		if(isShareAppInstall(GMAIL_ID)){
			// ACTION_SENDTO with a bare mailto: Uri limits matches to mail handlers, and
			// setPackage narrows them further to one package.
			Intent intent = new  Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.setPackage(sharePackages[GMAIL_ID]);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);

			
			UnityPlayer.currentActivity.startActivity(intent);
		}
		else{
			shareAppDl(GMAIL_ID);
		}
	}
	
	/**
	 * Method ShareLine.
	 * @param text String
	 */
	public static void ShareLine(String text)
	{
		if(isShareAppInstall(LINE_ID)){
			Intent intent = new  Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// The message is appended to the Uri after msg/text/ and is not passed as an extra.
			intent.setData(Uri.parse("line://msg/text/" + text));
			
			UnityPlayer.currentActivity.startActivity(intent);
		}
		else{
			shareAppDl(LINE_ID);
		}
	}
	
	/**
	 * Method ShareFacebook.
	 * @param text String
	 * @param url String
	 */
	public static void ShareFacebook(String text, String url)
	{
		if(isShareAppInstall(FACEBOOK_ID)){
			Intent intent = new  Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage(sharePackages[FACEBOOK_ID]);
			intent.setType("text/plain");
			// Text and url are joined by one space.
			intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
	
			UnityPlayer.currentActivity.startActivity(intent);
		}
		else{
			shareAppDl(FACEBOOK_ID);
		}
	}
	
	/**
	 * Method ShareFacebook.
	 * @param text String
	 * @param urls String[]
	 */
	public static void ShareFacebook(String text, String[] urls)
	{
		if(isShareAppInstall(FACEBOOK_ID)){
			Intent intent = new  Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage(sharePackages[FACEBOOK_ID]);
			intent.setType("text/plain");
			
			String joinedUrls = "";
			// Each url is followed by a space, so {"a","b"} gives "a b ".
			for(int i=0;i<urls.length;i++){
				joinedUrls += urls[i] + " ";
			}
			
			intent.putExtra(Intent.EXTRA_TEXT, joinedUrls);
	
			UnityPlayer.currentActivity.startActivity(intent);
		}
		else{
			shareAppDl(FACEBOOK_ID);
		}
	}
	
	/**
	 * Method ShareTwitter.
	 * @param text String
	 * @param url String
	 */
	public static void ShareTwitter(String text, String url){
		if(isShareAppInstall(TWITTER_ID)){
			Intent intent = new  Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage(sharePackages[TWITTER_ID]);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
	
			UnityPlayer.currentActivity.startActivity(intent);
		}
		else{
			shareAppDl(TWITTER_ID);
		}
	}
	
	/**
	 * Method ShareTwitter.
	 * @param text String
	 * @param urls String[]
	 */
	public static void ShareTwitter(String text, String[] urls){
		
		if(isShareAppInstall(TWITTER_ID)){
			Intent intent = new  Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage(sharePackages[TWITTER_ID]);
			intent.setType("image/plain");
			
			String joinedUrls = "";
			// For text "hi" and urls {"a","b"}, EXTRA_TEXT is "hi a b ".
			for(int i=0;i<urls.length;i++){
				joinedUrls += urls[i] + " ";
			}
			
			intent.putExtra(Intent.EXTRA_TEXT, text + " " + joinedUrls);
	
			UnityPlayer.currentActivity.startActivity(intent);
		}
		else{
			shareAppDl(TWITTER_ID);
		}
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * leaves the result false; other exceptions propagate.
	 */
	private static boolean isShareAppInstall(int id){
		boolean isInstall = false;
		try {
			PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
			manager.getApplicationInfo(sharePackages[id], PackageManager.GET_META_DATA);
			isInstall = true;
		} catch(PackageManager.NameNotFoundException e) {
			
		}
		return isInstall;
	}
	
	private static void shareAppDl(int id){
		// The market: scheme opens the package's listing in the store app.
		Uri uri = Uri.parse("market://details?id=" + sharePackages[id]);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	/**
	 * Method isYouTubeInstalled.
	 * @return boolean
	 */
	public static boolean isYouTubeInstalled(){
		return YouTubeIntents.isYouTubeInstalled(UnityPlayer.currentActivity);
	}
	
	/**
	 * Method canUploadToYoutube.
	 * @return boolean
	 */
	public static boolean canUploadToYoutube(){
		// True when some installed activity can handle the library's upload intent.
		return YouTubeIntents.canResolveUploadIntent(UnityPlayer.currentActivity);
	}
	
	/**
	 * Method uploadToYoutube.
	 * @param filePath String
	 * @param shareText String
	 */
	public static void uploadToYoutube(String filePath, String shareText) {
		// Only starts the media scan; the upload intent is launched later from the scan callback,
		// so this catch covers only the start of the scan.
		try {
			insertSystemMediaDB(filePath);
		} catch (Exception e) {
			Log.e("Unity", "Youtube upload error.", e);
		}
	}

	/**
	 * Looks up the media store row whose DATA column equals path and builds a content Uri from its
	 * _ID, so id 42 gives the external video Uri plus "/42".
	 */
	private static Uri getUriFromPath(final String path) {
		String[] projection = new String[]{ MediaStore.Video.Media._ID };
		   
		// A null projection returns all columns; _ID is then found by name.
		Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " = ?", new String[] { path }, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(projection[0]);
		long fileId = cursor.getLong(columnIndex);
		cursor.close();
		return Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + fileId);
	}

	private static void insertSystemMediaDB(String path) {
	    String[] paths = { path };
	    String[] mimeTypes = { "video/mp4" };    		
	    // The file is scanned as video/mp4 so that it gets a media store content Uri, which the
	    // upload intent then uses.
	    MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(), paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() { 
            @Override 
            public void onScanCompleted(String path, Uri uri) { 
            	try{
                    Log.v("MediaScanWork", "file " + path + " was scanned seccessfully: " + uri); 
                    
                    // A null uri means the scan produced no media store entry, so there is nothing
                    // to upload.
                    if(uri == null){
                    	Log.v("Unity", "video uri is null.");
                    	return;
                    }
                    
                    final Intent youtubeIntent = YouTubeIntents.createUploadIntent(UnityPlayer.currentActivity.getBaseContext(), uri);
                    
                    // startActivity is posted to the UI thread of Unity's current activity instead
                    // of being called inside the scanner callback.
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
            		{
            			@Override
            			public void run() {
            				UnityPlayer.currentActivity.startActivity(youtubeIntent);
            			}
            		});
            	}
            	catch(Exception ex){
            		Log.e("Unity", "Youtube upload error.", ex);
            	}
            } 
        });
	} 
}
