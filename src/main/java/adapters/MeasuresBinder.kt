/*
 * Binds each Measures_Model into one row of a multi-view adapter, showing an icon picked by
 * measure type, the capitalized title, an HTML project summary in a WebView and a live count of
 * the signed-in user's answers. bind starts two Firestore reads. The first is a one-time fetch of
 * the project document, whose completion builds the HTML and passes it to DisplayProjectDetails.
 * The second is a snapshot listener whose registration is kept on the ViewHolder so the next bind
 * can remove it. Tapping the icon opens the answer screen that matches the same type.
 */
package adapters

import agency.redefine.mtracker.R

import android.content.Intent
import android.text.TextUtils
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.ahamed.multiviewadapter.ItemBinder
import com.ahamed.multiviewadapter.ItemViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import helpers.GetCounterFormat
import helpers.MEASURE_TYPE_IMAGE
import helpers.MEASURE_TYPE_NUMBER
import helpers.MEASURE_TYPE_TEXT
import helpers.MEASURE_TYPE_VIDEO
import helpers.Measures_Model
import helpers.Project_Model

import measures.activity_measure_answer_image
import measures.activity_measure_answer_number
import measures.activity_measure_answer_text
import measures.activity_measure_answer_video

import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class MeasuresBinder : ItemBinder<Measures_Model, MeasuresBinder.ViewHolder>() {

    /**
     * Both clients are obtained once per binder and shared by every row it binds; bind requires
     * auth.currentUser to be non-null, or the !! on it throws.
     */
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Shared by all icon loads: the placeholder shows while Glide loads and the error drawable
     * replaces it if the load fails.
     */
    val imageViewOptions = RequestOptions()
        .placeholder(R.drawable.ic_logo_svg_01)
        .error(R.mipmap.ic_launcher)

    override fun create(inflater: LayoutInflater?, parent: ViewGroup?): ViewHolder {
        // attachToRoot is false because the adapter attaches the row itself; parent only supplies
        // the layout params.
        val view = inflater!!.inflate(R.layout.item_measures, parent, false)
        return ViewHolder(view)
    }

    /**
     * Returns true only for Measures_Model instances, so only those items are routed to this
     * binder.
     */
    override fun canBindData(item: Any?): Boolean {
        return item is Measures_Model
    }

    override fun bind(holder: ViewHolder?, item: Measures_Model?) {

        // A fresh builder per bind, filled only later inside the asynchronous project callback.
        val measureContent = StringBuilder()
        val formatter: org.joda.time.format.DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC)

        // If measure_type_id is null or matches none of the four constants, no load runs and the
        // ImageView keeps whatever it showed before.
        if (item!!.measure_type_id != null && item.measure_type_id == MEASURE_TYPE_IMAGE) {
            Glide.with(holder!!.wimageView_MeasureProfilePhoto!!.context)
                .load(R.drawable.ic_picture_icon_01)
                .apply(imageViewOptions)
                .into(holder!!.wimageView_MeasureProfilePhoto!!)
        }
        else if (item!!.measure_type_id != null && item.measure_type_id == MEASURE_TYPE_VIDEO) {
            Glide.with(holder!!.wimageView_MeasureProfilePhoto!!.context)
                .load(R.drawable.ic_video_icon_02)
                .apply(imageViewOptions)
                .into(holder!!.wimageView_MeasureProfilePhoto!!)
        }
        else if (item!!.measure_type_id != null && item.measure_type_id == MEASURE_TYPE_TEXT) {
            Glide.with(holder!!.wimageView_MeasureProfilePhoto!!.context)
                .load(R.drawable.ic_icon_text)
                .apply(imageViewOptions)
                .into(holder!!.wimageView_MeasureProfilePhoto!!)
        }
        else if (item!!.measure_type_id != null && item.measure_type_id == MEASURE_TYPE_NUMBER) {
            Glide.with(holder!!.wimageView_MeasureProfilePhoto!!.context)
                .load(R.drawable.ic_number_icon_01)
                .apply(imageViewOptions)
                .into(holder!!.wimageView_MeasureProfilePhoto!!)
        }

        /** Display measure name */
        holder!!.wtextView_MeasureName!!.text = item.title!!.capitalize()

        // The fetch completes asynchronously, so the WebView is filled after bind returns; a
        // failed task is only logged and the WebView is left untouched.
        db.collection("projects").document(item.project!!).get().addOnCompleteListener { it ->
            if (it.isSuccessful) {
                val result = it.result
                // A null result skips the summary entirely.
                if (result != null) {
                    // A missing project document leaves it unchanged too.
                    val project_model = result.toObject(Project_Model::class.java) ?: return@addOnCompleteListener
                    // htmlEncode escapes the name before it is put into markup, e.g. a name of R&D
                    // is written as R&amp;D, while the tags added around it stay live HTML; a null
                    // name becomes the text "null" through toString.
                    measureContent.append("<small> Project:<b> " + TextUtils.htmlEncode(project_model.name.toString()) + " </b>" + "<font color=\"#e51c23\"> | </font></small>")
                    // The Category value comes from the measure's own description, not from the
                    // project document.
                    measureContent.append("<small> Category:<b> " + TextUtils.htmlEncode(item.description.toString()) + " </b>" + "<font color=\"#e51c23\"> | </font></small>")
                    DisplayProjectDetails(measureContent, holder!!.wwebView_MeasureContent!!)
                }
            } else {
                Crashlytics.logException(it.exception)
            }
        }

        /** Get Count of answers */
        // A recycled holder drops the listener of the measure it showed before, so only this
        // measure's answers set its counter.
        holder!!.answersListener?.remove()
        // The path is answers/by_user/{project}/{user id}/{measure id}, so item.project and
        // item.id must be non-null as well, or the !! throws before any listener is added.
        holder.answersListener = db.collection("answers").document("by_user").collection(item.project!!).document(auth.currentUser!!.uid)
                .collection(item.id!!).addSnapshotListener(object : EventListener<QuerySnapshot> {
            // This listener fires on every change under answers/by_user/{project}/{user id}/{measure id},
            // where the answer screens save, so the counter tracks new answers live rather than
            // being read once.
            override fun onEvent(querySnapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                // On an error the counter keeps its previous text.
                if (e != null) {
                    Crashlytics.logException(e)
                    return
                }

                // size() counts every answer document in the current snapshot, e.g. three saved
                // answers give 3, which GetCounterFormat turns into the shown text.
                holder!!.wtextView_Answers_Counter!!.text = querySnapshot!!.size().GetCounterFormat()
            }
        })

        // Setting the listener on every bind replaces the one from the previous item, so a tap
        // always uses the item bound last; an unknown or null type makes the tap do nothing.
        holder!!.wimageView_MeasureProfilePhoto!!.setOnClickListener {

            if (item!!.measure_type_id != null && item.measure_type_id == MEASURE_TYPE_IMAGE) {
                val intent = Intent(it.context, activity_measure_answer_image::class.java)
                // Project id, title and measure id are the only data handed to each answer screen,
                // under the same three keys for all four types.
                intent.putExtra("ProjectID", item.project)
                intent.putExtra("MeasureTitle", item.title)
                intent.putExtra("MeasureID", item.id)
                it.context.startActivity(intent)
            }
            else if (item!!.measure_type_id != null && item.measure_type_id == MEASURE_TYPE_VIDEO) {
                val intent = Intent(it.context, activity_measure_answer_video::class.java)
                intent.putExtra("ProjectID", item.project)
                intent.putExtra("MeasureTitle", item.title)
                intent.putExtra("MeasureID", item.id)
                it.context.startActivity(intent)
            }
            else if (item!!.measure_type_id != null && item.measure_type_id == MEASURE_TYPE_TEXT) {
                val intent = Intent(it.context, activity_measure_answer_text::class.java)
                intent.putExtra("ProjectID", item.project)
                intent.putExtra("MeasureTitle", item.title)
                intent.putExtra("MeasureID", item.id)
                it.context.startActivity(intent)
            }
            else if (item!!.measure_type_id != null && item.measure_type_id == MEASURE_TYPE_NUMBER) {
                val intent = Intent(it.context, activity_measure_answer_number::class.java)
                intent.putExtra("ProjectID", item.project)
                intent.putExtra("MeasureTitle", item.title)
                intent.putExtra("MeasureID", item.id)
                it.context.startActivity(intent)
            }
        }
    }

    /**
     * In this class it is called only from the project fetch callback in bind, with the summary
     * built there.
     */
    fun DisplayProjectDetails(details: StringBuilder, webView: WebView) {
        // The HTML built in bind is handed to the WebView as a string, declared as text/html with
        // utf-8 encoding. With a base URL the '#' of the colours is not read as a URL fragment.
        webView.loadDataWithBaseURL(null, details.toString(), "text/html", "utf-8", null)
    }

    /**
     * Views are looked up once when create inflates the row; each cast throws if the layout lacks
     * that id or holds another view type there, so the nullable fields are set on construction.
     */
    class ViewHolder(itemView: View) : ItemViewHolder<Measures_Model>(itemView) {
        internal var wtextView_MeasureName: TextView? = itemView.findViewById(R.id.textView_MeasureName) as TextView
        internal var wcard_view: CardView? = itemView.findViewById(R.id.card_view) as CardView
        internal var wwebView_MeasureContent: WebView? = itemView.findViewById(R.id.webView_MeasureContent) as WebView
        internal var wimageView_Answers: ImageView? = itemView.findViewById(R.id.imageView_Answers) as ImageView
        internal var wtextView_Answers_Counter: TextView? = itemView.findViewById(R.id.textView_Answers_Counter) as TextView
        internal var wimageView_MeasureProfilePhoto: ImageView? = itemView.findViewById(R.id.imageView_MeasureProfilePhoto) as ImageView
        /**
         * Null until the first bind; afterwards it holds the answers listener of the measure shown
         * last, which the next bind removes before adding its own.
         */
        internal var answersListener: ListenerRegistration? = null
    }
}
