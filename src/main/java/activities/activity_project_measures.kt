/*
 * Shows one project's measures from Firestore in a searchable list. onCreate reads ProjectID and
 * ProjectName from the intent extras, then LoadProjectMeasures attaches a live listener that
 * stores each snapshot in ProjectMeasuresList and draws it through initViews. Each change to the
 * search text calls filter, which rebuilds FilteredProjectMeasuresList from ProjectMeasuresList
 * and draws that instead. filter depends on a snapshot having arrived first. The listener handle
 * is kept so onDestroy can detach it.
 */
package activities

import adapters.MeasuresBinder
import agency.redefine.mtracker.R
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import com.ahamed.multiviewadapter.SimpleRecyclerAdapter
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import helpers.Measures_Model
import helpers.showtoast
import java.util.Locale

class activity_project_measures : AppCompatActivity() , SearchView.OnQueryTextListener {

    private val db = FirebaseFirestore.getInstance()

    private var searchView: SearchView? = null
    private var searchMenuItem: MenuItem? = null
    private var ProjectID:String? = null
    private var ProjectName:String? = null
    /**
     * Full list from the latest snapshot, and null until the first snapshot arrives; a later
     * snapshot replaces the shown list even while a search is active.
     */
    var ProjectMeasuresList: List<Measures_Model>? = null
    /**
     * Reused buffer that filter clears and refills on each call.
     */
    var FilteredProjectMeasuresList = ArrayList<Measures_Model>()
    private var measuresListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_measures)
        // Both extras must be present or the activity throws here; ProjectID is later used as a
        // Firestore collection name.
        ProjectID=intent.extras!!.getString("ProjectID")
        ProjectName=intent.extras!!.getString("ProjectName")
        setTitle(ProjectName)
        LoadProjectMeasures()
    }

    override fun onDestroy() {
        // Detaching the listener stops snapshot callbacks from redrawing the views of a destroyed
        // activity.
        measuresListener?.remove()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchMenuItem = menu.findItem(R.id.search)
        // The cast holds only if the menu resource gives this item a SearchView as its action
        // view.
        searchView = searchMenuItem!!.actionView as SearchView
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView!!.isSubmitButtonEnabled = true
        searchView!!.setOnQueryTextListener(this)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit to SearchView's default handling; filtering happens on
        // text change instead.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        filter(newText!!)
        return true
    }

    /**
     * Matches titles by case-insensitive substring in the default locale: for example "pump" keeps
     * "Main PUMP" and "pump check". Empty text restores the full list. An exception, such as no
     * snapshot yet or a null title, is logged, and the shown list stays as it was.
     */
    fun filter(charText: String) {
        try {
            FilteredProjectMeasuresList.clear()
            val lowerCaseText = charText.toLowerCase(Locale.getDefault())
            if (lowerCaseText.isEmpty()) {
                FilteredProjectMeasuresList.addAll(ProjectMeasuresList!!)
            } else {
                for (measure in ProjectMeasuresList!!.filter {
                    it.title!!.toLowerCase(Locale.getDefault()).contains(lowerCaseText)
                }) {
                    FilteredProjectMeasuresList.add(measure)
                }
            }
            initViews(FilteredProjectMeasuresList)
        }catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Listens to measures/by_projects/<ProjectID>. Firestore calls onEvent again on every change,
     * so the list is redrawn each time the data changes, until onDestroy removes the listener.
     */
    fun LoadProjectMeasures(){
        val docRef1 = db.collection("measures").document("by_projects")
        measuresListener = docRef1.collection(ProjectID!!).addSnapshotListener(object : com.google.firebase.firestore.EventListener<QuerySnapshot> {
            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Crashlytics.logException(e)
                    return
                }
                // An empty result only shows a toast; the code continues and draws an empty list.
                if (snapshot!!.isEmpty){
                    resources.getString(R.string.NoDataToDisplay).showtoast(this@activity_project_measures)
                }
                val source = if (snapshot != null && snapshot.metadata.isFromCache)
                    "Local"
                else
                    "Server"
                if (snapshot != null) {
                    // toObjects maps each document onto Measures_Model and replaces the previous
                    // list.
                    ProjectMeasuresList = snapshot.toObjects(Measures_Model::class.java)
                    initViews(ProjectMeasuresList!!)
                }
            }
        })
    }

    /**
     * Each call installs a new adapter and layout manager rather than updating the existing ones,
     * so the list is rebuilt from scratch.
     */
    fun initViews(myMeasuresList: List<Measures_Model>) {
        val adapter = SimpleRecyclerAdapter(MeasuresBinder())
        val recyclerView1 = findViewById<RecyclerView>(R.id.recyclerView_project_measures)
        recyclerView1.layoutManager = LinearLayoutManager(this)
        val recyclerView2 = findViewById<RecyclerView>(R.id.recyclerView_project_measures)
        recyclerView2.adapter = adapter
        adapter.setData(myMeasuresList)
    }
}
