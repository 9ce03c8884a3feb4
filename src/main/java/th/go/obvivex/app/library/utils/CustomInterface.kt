package th.go.obvivex.app.library.utils

import android.content.Intent

/**
 * Callbacks through which list adapters hand a tap back to the screen that owns them.
 */
interface CustomInterface {

    /** A row of a category list was picked; position carries the row's id. */
    interface OnItemSelectedListener {
        fun onItemSelected(position: Int)
    }

    /** A row built the intent of its detail screen; the owner starts it. */
    interface OnItemClickRCVListener {
        fun onItemClickRCV(intent: Intent)
    }
}
