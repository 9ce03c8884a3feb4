package th.go.obvivex.app.library.utils;

import android.app.Activity;
import android.content.ContextWrapper;

import com.pixplicity.easyprefs.library.Prefs;

public class Users {

   private Activity parent_view;

    public Users(Activity c) {
        parent_view = c;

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

   public void setPassword(String  password){
       Prefs.putString("user_password", password);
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
       return Prefs.getString("user_loged_in_type", "no_Type");
   }


   public Boolean getLogInState(){
       return Prefs.getBoolean("user_loged_in", false);
   }


    public String getCNumber(){return Prefs.getString("user_cnumber", "0");}


   public String getUserId(){
       return Prefs.getString("user_id", "-1");
   }

   public String getUserFBId(){
       return Prefs.getString("user_fb_id", "0");
   }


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
        return Prefs.getString("user_phone", "");
    }

    public String getUserTel() {
        return Prefs.getString("user_tel", "");
    }

    public void clearUserData() {
        Prefs.clear();
    }

}
