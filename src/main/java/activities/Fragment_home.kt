package activities

import adapters.Timeline_Adapter

import agency.redefine.mtracker.R

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import helpers.GetUserID
import helpers.Timeline_Model
import helpers.showtoast

import kotlinx.android.synthetic.main.fragment_home.*

/**
 * Bundle key for the first fragment argument; private, so it does not clash with other files.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

 /**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [fragment_home.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [fragment_home.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class fragment_home : Fragment() {
    // Filled from the arguments that newInstance stores under the same keys.
    private var param1: String? = null
    private var param2: String? = null

    var mAdapter:Timeline_Adapter?= null
    private val db = FirebaseFirestore.getInstance()
    var TimelineList:MutableList<Timeline_Model>?= null
    var FilteredTimelineList= ArrayList<Timeline_Model>()
    private var listener: OnFragmentInteractionListener? = null
    private var timelineListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?):View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    // The timeline loads only once the view exists, because SetAdapter touches
    // recyclerView_Timeline.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LoadTimeline()

    }

    override fun onDestroyView() {
        timelineListener?.remove()
        super.onDestroyView()
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    // The host activity must implement OnFragmentInteractionListener, or attaching throws a
    // RuntimeException.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The listener is cleared on detach, so onButtonPressed does nothing when the fragment has
        // no host.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    fun LoadTimeline() {
        // Reads the user's timeline with the newest entries first, by datecreated. The listener
        // keeps firing on every change until onDestroyView removes it.
        timelineListener = db.collection("timeline")
                .document("by_user")
                .collection(GetUserID()!!)
                .orderBy("datecreated",Query.Direction.DESCENDING)
                .addSnapshotListener( object : EventListener<QuerySnapshot> {
                    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        if (e != null) {
                            Crashlytics.logException(e)
                            return
                        }
                        if (snapshot!!.isEmpty) {

                            // Snapshots can arrive after the fragment is detached, so the toast is
                            // shown only while an activity is attached.
                            activity?.let {
                                var message = resources.getString(R.string.NoDataToDisplay)
                                message.showtoast(it)
                            }
                        }
                        val source = if (snapshot.metadata.isFromCache) "local cache"
                        else "server"
                        // This is set just before SetAdapter runs, so the non-null assertion there
                        // holds for calls made from here.
                        TimelineList=snapshot.toObjects(Timeline_Model::class.java)

                        SetAdapter()

                    }
                })
    }

    private fun SetAdapter() {
        // The adapter is rebuilt on every snapshot, and this step is skipped when there is no
        // context.
        context?.let {
            mAdapter = Timeline_Adapter(it, TimelineList!!)
            recyclerView_Timeline.layoutManager = LinearLayoutManager(context)
            recyclerView_Timeline.adapter = mAdapter
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment fragment_home.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                fragment_home().apply {
                    // These keys must match the ones read in onCreate.
                    arguments = Bundle().apply {
                        putString("param1", param1)
                        putString("param2", param2)
                    }
                }
    }

}
