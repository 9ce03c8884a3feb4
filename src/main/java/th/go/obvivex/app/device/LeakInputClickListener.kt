/*
 * Validates and scores a leak reading entered in the activity held by the given timer, and every
 * view is looked up through timer.activity. An empty field gets an error and keeps focus.
 * Otherwise the text is stored as text_leak and its distance from 150 as tmp_result, block_7 is
 * hidden, and block_8 shows the value with a verdict text and colour chosen from that distance.
 * The retry button then resets leak_first and shows block_6 again in place of block_8.
 */
package th.go.obvivex.app.device

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import th.go.obvivex.app.R

class LeakInputClickListener(timer: DeviceTestActivity.MyCountDownTimer) : View.OnClickListener {

    private val timer: DeviceTestActivity.MyCountDownTimer

    init {
        this.timer = timer
    }

    override fun onClick(view: View) {

        var et_leak: EditText
        et_leak = timer.activity.findViewById(R.id.et_leak)

        var cancel = false
        var focusView: View? = null
        val tv_leak: TextView

        // The leak value is required.
        if (TextUtils.isEmpty(et_leak.text.toString())) {
            et_leak = timer.activity.findViewById(R.id.et_leak)
            et_leak.error = timer.activity.getString(R.string.error_field_required)
            focusView = timer.activity.findViewById(R.id.et_leak)
            cancel = true
        }

        if (cancel) {
            // There was an error; focus the field with the error.
            focusView?.requestFocus()
        } else {
            timer.activity.text_leak = et_leak.text.toString()
            // This is the distance from 150: an entry of 140 gives 10, and 165 gives -15, which
            // abs on the next line turns into 15.
            timer.activity.tmp_result = 150 - Integer.parseInt(timer.activity.text_leak)
            timer.activity.tmp_result = Math.abs(timer.activity.tmp_result)

            val block_8: LinearLayout
            val block_7: LinearLayout
            block_8 = timer.activity.findViewById(R.id.block_8)
            block_8.visibility = View.VISIBLE
            block_7 = timer.activity.findViewById(R.id.block_7)
            block_7.visibility = View.GONE

            tv_leak = timer.activity.findViewById(R.id.tv_leak)
            tv_leak.text = timer.activity.text_leak

            // The retry listener is set again on every successful submit, and it captures block_8
            // from this call so it can hide that block later.
            timer.activity.findViewById<Button>(R.id.again_leak).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    timer.activity.leak_first = 0
                    var block_6: LinearLayout
                    block_6 = timer.activity.findViewById(R.id.block_6)
                    block_6.visibility = View.VISIBLE
                    block_8.visibility = View.GONE
                }
            })

            // Only a distance strictly above 12 picks the orange verdict. An entry of 138 or 162
            // gives exactly 12 and still gets the green one.
            if (timer.activity.tmp_result > 12) {
                timer.activity.findViewById<TextView>(R.id.tv_leak_result).text = timer.activity.getText(R.string.ps_text_158)
                timer.activity.findViewById<TextView>(R.id.tv_leak_result_text).text = timer.activity.getText(R.string.ps_text_76)
                timer.activity.findViewById<TextView>(R.id.tv_leak_result_text).setTextColor(timer.activity.resources.getColor(R.color.orange_3))
            }
            else {
                timer.activity.findViewById<TextView>(R.id.tv_leak_result).text = timer.activity.getText(R.string.ps_text_157)
                timer.activity.findViewById<TextView>(R.id.tv_leak_result_text).text = timer.activity.getText(R.string.ps_text_84)
                timer.activity.findViewById<TextView>(R.id.tv_leak_result_text).setTextColor(timer.activity.resources.getColor(R.color.green_1))
            }
        }
    }
}
