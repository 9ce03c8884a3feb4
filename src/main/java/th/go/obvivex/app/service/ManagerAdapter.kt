/*
 * Supplies the child pager with a fixed count of two pages: a ManagerMaps fragment at position 0
 * and a ManagerGraph fragment at position 1, each with a matching tab title.
 */
package th.go.obvivex.app.service

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ManagerAdapter(fm: FragmentManager?) :
    FragmentPagerAdapter(fm!!) {

    override fun getItem(position: Int): Fragment {

        // Any position other than 0 or 1 falls back to ManagerMaps, so the adapter never fails to
        // return a fragment.
        return when (position) {
            0 -> {
                ManagerMaps()
            }
            1 -> {
                ManagerGraph()
            }
            else -> {
                ManagerMaps()
            }
        }
    }

    /**
     * Titles follow the same position mapping as getItem, including the fallback to the first
     * title.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> "แผนที่"
            1 -> "กราฟ"
            else -> "แผนที่"
        }
    }

    override fun getCount(): Int {
        return 2
    }

}
