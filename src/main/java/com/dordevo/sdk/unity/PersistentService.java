/*
 * Stores one encrypted user-list string in the private SharedPreferences file PREFS, under either
 * a single legacy key or a key chosen by environment. Saving encodes the value as UTF-8, encrypts
 * it with a key that Encryptor.getKey derives from the password bytes, and stores the ciphertext
 * in the Arrays.toString text form. Loading reverses that: it strips the brackets, splits on ", ",
 * parses the bytes, decrypts them and decodes them as UTF-8. IsConvertedV024, RemoveV024UserList
 * and SetV024IsConverted let callers clear the legacy key once and record that they did. Every
 * method catches its exceptions and logs them; the loaders then return null.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

public class PersistentService {

	/**
	 * Constant PREFS.
	 */
	static final String PREFS = "fgc_user_preferences";

	/**
	 * Legacy key, used by loadUserList and saveUserList and removed by RemoveV024UserList.
	 */
	private static final String KEY_USERLIST = "key_fgc_userlist";
	
	/**
	 * environment 0 selects the production key; any other value selects the development key.
	 */
	private static final String KEY_USERLIST_PRODUCTION = "key_fgc_userlist_production";
	private static final String KEY_USERLIST_DEVELOPMENT = "key_fgc_userlist_development";
	/**
	 * Boolean flag recording that the legacy list has been handled.
	 */
	private static final String KEY_USERLIST_V024_CONVERTED = "key_fgc_userlist_024_cleared";

    /**
     * Method loadUserList.
     * @param password String
     * @return String
     * @throws GeneralSecurityException
     */
    public static String loadUserList(String password) throws GeneralSecurityException {
    	String value = null;
        try {
        	SharedPreferences preferences =
        			UnityPlayer.currentActivity.getApplicationContext()
        			  .getSharedPreferences(PREFS, Activity.MODE_PRIVATE);

	        String saved_encrypted = preferences.getString(KEY_USERLIST, null);

	        if (saved_encrypted != null) {
	        	// Parses the Arrays.toString form: "[12, -3, 40]" becomes "12, -3, 40", then
	        	// {"12","-3","40"}. A stored "[]" yields {""}, so parseByte throws and null is
	        	// returned.
	        	String[] vs = saved_encrypted.substring(1, saved_encrypted.length()-1).split(", ");
	
	        	byte[] data = new byte[vs.length];
	        	for(int i=0; i<vs.length;i++){
	        		data[i] = Byte.parseByte(vs[i]);
	        	}
	
	        	// getBytes() without a charset uses the platform default charset, so the same
	        	// password must reach saveUserList in the same form.
	        	Key key = Encryptor.getKey(password.getBytes());
	        	byte[] raw = Encryptor.decrypt(data, key);
	        	// Any exception while parsing, decrypting or decoding is caught below, leaving
	        	// value null.
	        	value = new String(raw, "UTF-8");
	        }
		}
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
		}
        return value;
    }
    
    /**
     * Method loadUserListWithEnvironment.
     * @param password String
     * @param environment int
     * @return String
     * @throws GeneralSecurityException
     */
    public static String loadUserListWithEnvironment(String password, int environment) throws GeneralSecurityException {
    	String value = null;
        try {
        	SharedPreferences preferences =
        			UnityPlayer.currentActivity.getApplicationContext()
        			  .getSharedPreferences(PREFS, Activity.MODE_PRIVATE);

	        // For example, 1 or -1 both select the development key.
	        String key = (environment == 0) ? KEY_USERLIST_PRODUCTION : KEY_USERLIST_DEVELOPMENT;
	        String saved_encrypted = preferences.getString(key, null);

	        if (saved_encrypted != null) {
	        	// Same parsing as loadUserList: "[1, 2]" yields bytes {1, 2}.
	        	String[] vs = saved_encrypted.substring(1, saved_encrypted.length()-1).split(", ");
	
	        	byte[] data = new byte[vs.length];
	        	for(int i=0; i<vs.length;i++){
	        		data[i] = Byte.parseByte(vs[i]);
	        	}
	
	        	Key cipherKey = Encryptor.getKey(password.getBytes());
	        	byte[] raw = Encryptor.decrypt(data, cipherKey);
	        	value = new String(raw, "UTF-8");
	        }
		}
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
		}
        return value;
    }

    /**
     * Method saveUserList.
     * @param value String
     * @param password String
     * @throws GeneralSecurityException
     */
    public static void saveUserList(String value, String password) throws GeneralSecurityException {
        try {
	    	SharedPreferences.Editor editor =
	    			UnityPlayer.currentActivity.getApplicationContext()
	    			   .getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit();

	    	Key key = Encryptor.getKey(password.getBytes());
	        byte[] data = value.getBytes("UTF-8");
	        byte[] value_encrypted = Encryptor.encrypt(data, key);
	        // Produces the "[b1, b2, ...]" text that the load methods parse back.
	        String saveThis = Arrays.toString(value_encrypted);
	        editor.putString(KEY_USERLIST, saveThis);
	        // commit writes synchronously, so a load that follows sees the new value.
	        editor.commit();
        }
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
		}
    }
    
    /**
     * Method saveUserListWithEnvironment.
     * @param value String
     * @param password String
     * @param environment int
     * @throws GeneralSecurityException
     */
    public static void saveUserListWithEnvironment(String value, String password, int environment) throws GeneralSecurityException {
        try {
	    	SharedPreferences.Editor editor =
	    			UnityPlayer.currentActivity.getApplicationContext()
	    			   .getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit();

	    	Key key = Encryptor.getKey(password.getBytes());
	        byte[] data = value.getBytes("UTF-8");
	        byte[] value_encrypted = Encryptor.encrypt(data, key);
	        String saveThis = Arrays.toString(value_encrypted);
	        
	        // Must match the key choice in loadUserListWithEnvironment, or a saved list cannot be
	        // found.
	        String encKey = (environment == 0) ? KEY_USERLIST_PRODUCTION : KEY_USERLIST_DEVELOPMENT;
	        		
	        editor.putString(encKey, saveThis);
	        editor.commit();
        }
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
		}
    }
    
    /**
     * Method IsConvertedV024.
     * @return boolean
     */
    public static boolean IsConvertedV024(){
    	boolean isConverted = false;
        try {
	    	SharedPreferences prefs = 
	    			UnityPlayer.currentActivity.getApplicationContext()
	    			   .getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	
	    	// false when the flag was never set.
	    	isConverted = prefs.getBoolean(KEY_USERLIST_V024_CONVERTED, false);
        }
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
		}
		return isConverted;
    }
    
    /**
     * Method RemoveV024UserList.
     */
    public static void RemoveV024UserList(){
        try {
	    	SharedPreferences.Editor editor =
	    			UnityPlayer.currentActivity.getApplicationContext()
	    			   .getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit();
	    	
	    	// Removes only the legacy key; the per-environment lists stay.
	    	editor.remove(KEY_USERLIST);
	    	editor.commit();
        }
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
		}
    }
    
    /**
     * Method SetV024IsConverted.
     */
    public static void SetV024IsConverted()
    {
        try {
	    	SharedPreferences.Editor editor =
	    			UnityPlayer.currentActivity.getApplicationContext()
	    			   .getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit();
	    	
	    	editor.putBoolean(KEY_USERLIST_V024_CONVERTED, true);
	    	editor.commit();
        }
		catch (Exception e) {
			android.util.Log.d("Unity", e.toString());
		}
    }
}
