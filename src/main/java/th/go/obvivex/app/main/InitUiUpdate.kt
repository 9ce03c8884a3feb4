/*
 * Reads the response's "status" field to decide what happens next. On "success" it records the
 * login and replaces the activity with the screen named by redirect. On any other status it stays
 * on the screen, and on an empty response it only calls showProgress(false).
 */
package th.go.obvivex.app.main

import android.content.Intent
import android.widget.Toast
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.follow.FollowActivity
import th.go.obvivex.app.notice.NoticeActivity
import th.go.obvivex.app.safety.SafetyListActivity
import th.go.obvivex.app.setting.SettingActivity
import th.go.obvivex.app.tax.TaxLoginActivity

class InitUiUpdate(val task:InitTask, val result: String) : (RegistActivity) -> Unit {
    override fun invoke(ui: RegistActivity) {
        if (result.length>0){
            // The response must be a JSON object with a "status" field, or the cast or asString
            // throws.
            val parser = JsonParser().parse(result)
            val status = (parser as JsonObject).get("status")
            // On "success", the response is stored with update_user under "fb" before any
            // navigation happens.
            if(status.asString== "success"){//เคยลงทะเบียนแล้ว
                Toast.makeText(task.activity.applicationContext,"เข้าสู่ระบบเรียบร้อยแล้ว",Toast.LENGTH_LONG).show();
                task.activity.update_user("fb",result)
                // Each branch starts its target and calls finish, so the back button does not
                // return to this activity.
                if(task.activity.redirect=="FollowActivity") {
                    var intent = Intent(task.activity, FollowActivity::class.java)
                    task.activity.startActivity(intent)
                    task.activity.finish()
                }else if(task.activity.redirect=="SettingActivity") {
                    var intent = Intent(task.activity, SettingActivity::class.java)
                    task.activity.startActivity(intent)
                    task.activity.finish()
                }else if(task.activity.redirect=="NoticeActivity") {
                    var intent = Intent(task.activity, NoticeActivity::class.java)
                    task.activity.startActivity(intent)
                    task.activity.finish()
                }else if(task.activity.redirect=="SafetyListActivity") {
                    var intent = Intent(task.activity, SafetyListActivity::class.java)
                    task.activity.startActivity(intent)
                    task.activity.finish()
                }else if(task.activity.redirect=="TaxLoginActivity") {
                    // Both the tax and garbage redirects open TaxLoginActivity and differ only in
                    // the "menu" extra, "tax" here and "garbage" below.
                    var intent = Intent(task.activity, TaxLoginActivity::class.java);
                    intent.putExtra( "menu","tax");
                    task.activity.startActivity(intent)
                    task.activity.finish()
                }else if(task.activity.redirect=="GarbageLoginActivity") {
                    var intent = Intent(task.activity, TaxLoginActivity::class.java);
                    intent.putExtra( "menu","garbage");
                    task.activity.startActivity(intent)
                    task.activity.finish()
                }else {
                    var intent = Intent(task.activity, MainActivity::class.java)
                    task.activity.startActivity(intent)
                    task.activity.finish()
                }
            }else{
                // For any other status, fb_email, fb_avatar and fb_id are copied into ifo, and the
                // progress indicator is turned off so the user stays on this screen.
                task.activity.ifo.email = task.activity.fb_email;
                task.activity.ifo.avatar = task.activity.fb_avatar;
                task.activity.ifo.fb_id = task.activity.fb_id;
                task.activity.showProgress(false)
            }
        }else{
            // An empty response skips parsing and only calls showProgress(false).
            task.activity.showProgress(false)
        }
    }
}
