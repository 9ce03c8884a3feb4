package th.go.obvivex.app.service

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import th.go.obvivex.app.R
import th.go.obvivex.app.library.utils.NoSwipeViewPager

/**
 * Hosts the two manager pages; the pager's adapter is built on this fragment's child fragment
 * manager once the view exists.
 */
class ManagerActivity : Fragment() {

    private lateinit var mFA: FragmentActivity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fm = inflater.inflate(R.layout.activity_manager, container, false)
        // Kept as a FragmentActivity reference to the host activity.
        mFA = context as FragmentActivity
        return fm
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager = requireView().findViewById<View>(R.id.viewPager) as NoSwipeViewPager
        val fragmentManager = childFragmentManager
        val adapter = ManagerAdapter(fragmentManager)
        viewPager.adapter = adapter
        val tabLayout = requireView().findViewById<View>(R.id.tabLayout) as TabLayout
        // The tabs take their count and titles from the adapter, so the adapter is set on the
        // pager before linking them.
        tabLayout.setupWithViewPager(requireView().findViewById(R.id.viewPager))
    }

}
