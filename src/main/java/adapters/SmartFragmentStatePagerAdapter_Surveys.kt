package adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

/**
 * Keeps live page fragments indexed by position so callers can reach the fragment currently shown.
 */
abstract class SmartFragmentStatePagerAdapter_Surveys(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    // Sparse array to keep track of registered fragments in memory
    private val registeredFragments = SparseArray<Fragment>()

    // Register the fragment when the item is instantiated
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        // A fragment for a reused position replaces the earlier entry.
        registeredFragments.put(position, fragment)
        return fragment
    }

    // Unregister the fragment when the pager destroys it
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    // Returns the fragment for the position (if instantiated)
    fun getRegisteredFragment(position: Int): Fragment {
        // The position must already be instantiated; a null lookup fails the non-null return type.
        return registeredFragments.get(position)
    }
}
