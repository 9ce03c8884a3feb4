/*
 * An activity subclass that adds no behavior to what AppCompatActivity already provides.
 */
package th.go.obvivex.app.contactus

import androidx.appcompat.app.AppCompatActivity

class FollowContactusDetail : AppCompatActivity()
