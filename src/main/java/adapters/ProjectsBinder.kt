/*
 * Shows each Project_Model as a card in a multi-view list and gives its two image buttons actions.
 * The adapter first calls canBindData to route items here, then create to inflate the card, then
 * bind to fill it. bind puts the name in a TextView and builds an HTML summary that
 * DisplayProjectDetails loads into a WebView. Both click listeners use the shared Firestore
 * instance db to count a project's documents. If there are any, they open an activity; if there
 * are none, they show a dialog.
 */
package adapters

import activities.activity_project_measures
import activities.activity_survey_details
import agency.redefine.mtracker.R
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.ahamed.multiviewadapter.ItemBinder
import com.ahamed.multiviewadapter.ItemViewHolder
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import helpers.Project_Model
import helpers.getDisplayableTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

internal class ProjectsBinder : ItemBinder<Project_Model, ProjectsBinder.ViewHolder>() {
    /**
     * One Firestore handle per binder, shared by the survey and measure click listeners of every
     * card it binds.
     */
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * The multi-view adapter asks each binder in turn, so this binder claims only Project_Model
     * items and leaves every other type to other binders.
     */
    override fun canBindData(item: Any?): Boolean {
        return item is Project_Model
    }

    override fun create(inflater: LayoutInflater?, parent: ViewGroup?): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the card itself; passing parent
        // still gives the card the layout params of that parent.
        val view = inflater!!.inflate(R.layout.item_projects, parent, false)
        return ViewHolder(view)
    }
    private val auth = FirebaseAuth.getInstance()

    override fun bind(holder: ViewHolder?, item: Project_Model?) {
        val sb = StringBuilder()
        // Stored dates are read as midnight UTC and then moved to the device zone, so in a zone
        // five hours behind UTC a stored day becomes 19:00 of the day before, and the dd-MMMM-yyyy
        // text shows that earlier day.
        val dtf = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC)
        // A null holder, item or name throws a NullPointerException during binding; capitalize
        // upper-cases only the first character.
        holder!!.wtextView_ProjectName!!.text = item!!.name!!.capitalize()
        // The text from getDisplayableTime for start_date fills the Started segment, with the
        // converted startDate shown after it in parentheses.
        val time = getDisplayableTime("yyyy-MM-dd", item.start_date!!)
        val startDate = dtf.parseDateTime(item.start_date).toDateTime(DateTimeZone.getDefault())

        // Each detail is a small HTML segment followed by a red pipe separator, and the segments
        // are joined in order: description, start, end, version.
        sb.append("<small> Description:<b> " + item.description + " </b>" + "<font color=\"#e51c23\">" + " | " + "</font>" + "</small")
                .append(("<small> Started:<b> " + time + " </b> (" + startDate.toString("dd-MMMM-yyyy") + ") " + "<font color=\"#e51c23\">" + " | " + "</font>" + "</small"))

        getDisplayableTime("yyyy-MM-dd", item.end_date!!)
        val endDate = dtf.parseDateTime(item.end_date).toDateTime(DateTimeZone.getDefault())
        val endDateDetails = ("<small> End date:<b> " + time + " </b> (" + startDate.toString("dd-MMMM-yyyy") + ") " + "<font color=\"#e51c23\">" + " | " + "</font>" + "</small")
        // The end date segment shows only the converted endDate, formatted the same way as the
        // start date.
        sb.append(("<small> End date:<b> " + endDate.toString("dd-MMMM-yyyy") + " " + "<font color=\"#e51c23\">" + " | " + "</font>" + "</small"))
                .append(("<small><font color=\"#e51c23\">" + " Version:<b> " + item.version + " | " + "</font>" + "</small"))



        // Runs on every bind, so a recycled card's WebView is reloaded with this item's HTML.
        DisplayProjectDetails(sb, holder.wwebView_ProjectContent!!)

        // Take action on the survey button
        holder.wimageView_Survey!!.setOnClickListener(View.OnClickListener {
            // The query reads the collection questions/by_projects/<project id>; a null id throws
            // only when the button is clicked, not when the card is bound.
            val projectRef=   db.collection("questions").document ("by_projects").collection(item.id!!)
            // The get is asynchronous, so the listeners run later; inside them `it` is still the
            // clicked ImageView and supplies the Context.
            projectRef.get ()
                    .addOnCompleteListener { task ->
                        // A failed read has no result; the failure listener below logs it.
                        if (!task.isSuccessful) return@addOnCompleteListener
                        // Check if the tasks contain any questions
                        if (task.result!!.size() > 0) {
                            // Reached only when the collection holds at least one document.
                            val intent = Intent(it.context, activity_survey_details::class.java)
                            intent.putExtra("ProjectID", item.id)
                            intent.putExtra("ProjectName", item.name)
                            intent.putExtra("ProjectVersion", item.version)
                            // The document count is passed on, so a project with 5 question
                            // documents sends numberOfQuestions = 5.
                            intent.putExtra("numberOfQuestions", task.result!!.size())

                            it.context.startActivity(intent)
                        } else {
                            // The dialog is not cancelable, so only its OK button closes it, and
                            // OK does nothing else.
                            val builder = MaterialDialog.Builder(it.context)
                                    .title(R.string.AlertDialog_Projects_NoMeasures_Title)
                            builder
                                    .titleColor(ContextCompat.getColor(it.context, R.color.colorWhite))
                                    .cancelable(false)
                                    .content(R.string.AlertDialog_Projects_NoSurvey_Content)
                                    .contentColor(ContextCompat.getColor(it.context, R.color.colorWhite))
                                    .backgroundColor(ContextCompat.getColor(it.context, com.firebase.ui.auth.R.color.colorPrimaryDark))
                                    .positiveText(R.string.Ok)
                                    .onPositive(MaterialDialog.SingleButtonCallback { _: MaterialDialog, _: DialogAction -> })
                                    .show()
                        }
                    }
                    .addOnFailureListener { e ->

                        Crashlytics.logException(e)
                    }
        })
        // Take action on the measure button
        holder.wimageView_Measures!!.setOnClickListener(View.OnClickListener {
            // The same pattern as the survey button, reading measures/by_projects/<project id>
            // instead.
            val projectRef=   db.collection("measures").document ("by_projects").collection(item.id!!)
            projectRef.get ()
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) return@addOnCompleteListener
                        // Check if the tasks contain any measures
                        if (task.result!!.size() > 0) {
                            // Unlike the survey screen, the measures screen receives only the
                            // project's ID and name.
                            val intent = Intent(it.context, activity_project_measures::class.java)
                            intent.putExtra("ProjectID", item.id)
                            intent.putExtra("ProjectName", item.name)

                            it.context.startActivity(intent)
                        } else {
                            // Here the OK callback also writes a breadcrumb to the Crashlytics log
                            // before the dialog closes.
                            val builder = MaterialDialog.Builder(it.context)
                                    .title(R.string.AlertDialog_Projects_NoMeasures_Title)
                            builder
                                    .titleColor(ContextCompat.getColor(it.context, R.color.colorWhite))
                                    .cancelable(false)
                                    .content(R.string.AlertDialog_Projects_NoMeasures_Content)
                                    .contentColor(ContextCompat.getColor(it.context, R.color.colorWhite))
                                    .backgroundColor(ContextCompat.getColor(it.context, com.firebase.ui.auth.R.color.colorPrimaryDark))
                                    .positiveText(R.string.Ok)
                                    .onPositive(MaterialDialog.SingleButtonCallback { _: MaterialDialog, _: DialogAction ->
                                        Crashlytics.log(" fun LoadProjects(context: Context):: 0 -> { //Something went wrong")
                                    })
                                    .show()
                        }
                    }
                    .addOnFailureListener { e ->

                        Crashlytics.logException(e)
                    }


        })
    }

    /**
     * The text is loaded with MIME type text/html and UTF-8 encoding. loadData would read the
     * first '#' of the colour attributes as the start of a URL fragment and cut the text there.
     */
    fun DisplayProjectDetails(details: StringBuilder, webView: WebView) {
        // Base URL and history URL are both null, so the page has no origin for relative links.
        webView.loadDataWithBaseURL(null, details.toString(), "text/html", "utf-8", null)
    }

    /**
     * The views are looked up once per inflated card and then reused on every bind. If an id is
     * missing from item_projects, findViewById returns null and the cast throws while the card is
     * being created.
     */
    internal class ViewHolder(itemView: View) : ItemViewHolder<Project_Model>(itemView) {
        internal var wtextView_ProjectName: TextView? = itemView.findViewById(R.id.textView_ProjectName) as TextView
        internal var wcard_view: CardView? = itemView.findViewById(R.id.card_view) as CardView
        internal var wwebView_ProjectContent: WebView? = itemView.findViewById(R.id.webView_ProjectContent) as WebView
        internal var wimageView_Measures: ImageView? = itemView.findViewById(R.id.imageView_Measures) as ImageView
        internal var wimageView_Survey: ImageView? = itemView.findViewById(R.id.imageView_Survey) as ImageView
        internal var wimageView_ProjectProfilePhoto: ImageView? = itemView.findViewById(R.id.imageView_ProjectProfilePhoto) as ImageView

    }

}
