/*
 * Stores and reads the signed-in user's profile and login state as key-value pairs through the
 * static Prefs store. The constructor builds that store from the activity, so a Users must be
 * created before any getter or setter touches Prefs. Each setter writes one key and each getter
 * reads it back with a fixed default. All instances share the same store, so clearUserData wipes
 * every key for all of them.
 */
package th.go.obvivex.app.library.utils;

import android.app.Activity;
import android.content.ContextWrapper;
import android.util.Base64;

import com.pixplicity.easyprefs.library.Prefs;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Users {

   private Activity parent_view;

    public Users(Activity c) {
        parent_view = c;

        // Configures the library's static Prefs once, using the activity as context and the
        // package name as the store name. Every put and get below depends on this.
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();


    }

   public void setLogInState(Boolean logInState){
       Prefs.putBoolean("user_loged_in", logInState);
   }

   public void setLogInType(String  loged_in_type){
       Prefs.putString("user_loged_in_type", loged_in_type);
   }

   public void setUserId(String  user_id){
       Prefs.putString("user_id", user_id);
   }

    public void setUserFBId(String  user_fb_id){
        Prefs.putString("user_fb_id", user_fb_id);
    }

   public void setUserFullname(String  user_fullname){
       Prefs.putString("user_fullname", user_fullname);
   }

   public void setUserAvatar(String  user_avatar){
        Prefs.putString("user_avatar", user_avatar);
   }

   /** Keeps a salted PBKDF2 hash of the password, as "salt:hash" in Base64, never the password itself. */
   public void setPassword(String  password){
       // A new 16-byte random salt is drawn on every call, so saving the same password twice
       // stores different values.
       byte[] salt = new byte[16];
       new SecureRandom().nextBytes(salt);
       try {
           // PBKDF2WithHmacSHA1: the PBKDF2 that every Android version from the app's minimum (21) has.
           byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                   .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
           // Base64 without line wrapping turns the 16-byte salt into 24 characters and the
           // 32-byte (256-bit) hash into 44, so the stored value is 69 characters including the
           // colon.
           Prefs.putString("user_password", Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP));
       } catch (GeneralSecurityException e) {
           // Any failure to create the key factory or derive the hash is rethrown unchecked, so
           // callers do not have to catch it.
           throw new IllegalStateException(e);
       }
   }

    public void setCNumber(String  cnumber){
        Prefs.putString("user_cnumber", cnumber);
    }

    public void setUserFname(String  fname){
        Prefs.putString("user_fname", fname);
    }

    public void setUserLname(String  lname){
        Prefs.putString("user_lname", lname);
    }

    public void setUserEmail(String  email){
        Prefs.putString("user_email", email);
    }

    public void setUserAddress(String  address){
        Prefs.putString("user_address", address);
    }

    public void setUserLoginName(String  user_login_name){
       Prefs.putString("user_login_name", user_login_name);
    }

    public void setUserTitleName(String  titleid){
        Prefs.putString("user_title_name", titleid);
    }

    public void setUserTel(String  tel){
        Prefs.putString("user_tel", tel);
    }

   public String getLogInType(){
       // Returns "no_Type" when no login type has been saved.
       return Prefs.getString("user_loged_in_type", "no_Type");
   }


   public Boolean getLogInState(){
       return Prefs.getBoolean("user_loged_in", false);
   }


    public String getCNumber(){return Prefs.getString("user_cnumber", "0");}


   public String getUserId(){
       // Returns "-1" when no user id has been saved, a value callers can compare against.
       return Prefs.getString("user_id", "-1");
   }

   public String getUserFBId(){
       return Prefs.getString("user_fb_id", "0");
   }


   /** The stored "salt:hash" of the password (see setPassword), not the password. */
   public String getPassword(){
       return Prefs.getString("user_password", "");
   }

    public String getUserFullname() {
       return Prefs.getString("user_fullname", "");
    }

    public String getUserFname() {
       return Prefs.getString("user_fname", "");
    }

    public String getUserLname() {
       return Prefs.getString("user_lname", "");
    }

    public String getUserAvatar() {
        return Prefs.getString("user_avatar", "");
    }

    public String getUserEmail() {
        return Prefs.getString("user_email", "");
    }

    public String getUserAddress() {
        return Prefs.getString("user_address", "");
    }

    public String getUserLoginName() {
        return Prefs.getString("user_login_name", "");
    }

    public String getUserTitleName() {
       return Prefs.getString("user_title_name", "");
    }

    public String getUserPhone() {
        // Reads the "user_phone" key, which is separate from the "user_tel" key used by setUserTel
        // and getUserTel.
        return Prefs.getString("user_phone", "");
    }

    public String getUserTel() {
        return Prefs.getString("user_tel", "");
    }

    public void clearUserData() {
        // Removes every key in the Prefs store, including login state and the stored password
        // hash, so the getters fall back to their defaults.
        Prefs.clear();
    }

}
