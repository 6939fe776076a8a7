/*
 * Binds each Survey_Interview_Model to one row of a multi-view list, showing a status icon loaded
 * through Glide, the interview id, an HTML summary of version and start and end times in a
 * WebView, and delete and start controls. The uploaded status drives separate checks that set the
 * icon, the start button and the delete icon, so a recycled row gets each of these views set
 * again. Delete is honoured only for not-uploaded interviews and, after a confirmation dialog,
 * removes the Firestore document under both the per-project and the per-user path. Start opens
 * activity_fill_survey with extras taken from the item and from this binder's constructor values.
 */
package adapters

import activities.activity_fill_survey

import agency.redefine.mtracker.R

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.ahamed.multiviewadapter.ItemBinder
import com.ahamed.multiviewadapter.ItemViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import helpers.GetUserID
import helpers.INTERVIEW_NOT_UPLOADED
import helpers.INTERVIEW_PENDING_UPLOAD
import helpers.INTERVIEW_UPLOADED
import helpers.Survey_Interview_Model
import helpers.getDisplayableTime

import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * ProjectName and numberOfQuestions are the same for every row this binder draws and are passed on
 * only through the start intent.
 */
class SurveyInterviewsBinder(

    val ProjectName: String,
    val numberOfQuestions: Int

) : ItemBinder<Survey_Interview_Model, SurveyInterviewsBinder.ViewHolder>() {


    /**
     * Replaced on every bind with a manager for that row's context, so the field holds only the
     * manager of the row bound last.
     */
    private var mRequestManager: RequestManager?=null

    /**
     * Used by the delete confirmation to remove the interview from both Firestore paths.
     */
    val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Inflates without attaching, with parent supplying layout params, and a null inflater throws
     * at the non-null assertion.
     */
    override fun create(inflater: LayoutInflater?, parent: ViewGroup?): ViewHolder {

        return ViewHolder(
                itemView = inflater!!.inflate(R.layout.item_survey_interview, parent, false) )

    }

    /**
     * Shared by all three status loads, showing the logo while loading and the launcher icon if
     * the drawable fails to load.
     */
    val ImageViewOptions = RequestOptions()
            .placeholder(R.drawable.ic_logo_jpg_01)
            .error(R.mipmap.ic_launcher)

    /**
     * The adapter calls this to pick a binder for an item, and it matches only
     * Survey_Interview_Model instances.
     */
    override fun canBindData(item: Any?): Boolean {
        return item is Survey_Interview_Model
    }

    /**
     * A null holder or item throws at the first non-null assertion before any view is touched.
     */
    override fun bind(holder: ViewHolder?, item: Survey_Interview_Model?) {


        mRequestManager = Glide.with(holder!!.wimageView_SurveyInterviewProfilePhoto!!.context)

        //Get Upload Status and Set Status icon accordingly
        if(item!!.uploaded == INTERVIEW_UPLOADED){
            // The three status checks are separate ifs, not an else chain, so a status equal to
            // none of the constants leaves the icon and start button as the recycled row had them.
            mRequestManager!!.load (R.drawable.ic_task_list_complete_icon_01)
                    .apply(ImageViewOptions)
                    .into(holder.wimageView_SurveyInterviewProfilePhoto!!)
            //if this interview has been uploaded, the start button becomes invisible
            holder.wbutton_start_interview!!.visibility = View.GONE



        }

        if(item.uploaded == INTERVIEW_NOT_UPLOADED){
            mRequestManager!!.load (R.drawable.ic_task_list_incomplete_icon_01)
                    .apply(ImageViewOptions)
                    .into(holder.wimageView_SurveyInterviewProfilePhoto!!)
            //if this interview has not been uploaded, the start button becomes visible

            holder.wbutton_start_interview!!.visibility = View.VISIBLE

        }

        if (item.uploaded == INTERVIEW_PENDING_UPLOAD){
            mRequestManager!!.load (R.drawable.ic_stopwatch_icon_01)
                    .apply(ImageViewOptions)
                    .into(holder.wimageView_SurveyInterviewProfilePhoto!!)
            //if interview is pending upload, the start button becomes invisible
            holder.wbutton_start_interview!!.visibility = View.GONE
        }


        //INTERVIEW DETAILS AS HTML
        val details = StringBuilder()

        // Stored times are read as UTC with this pattern, then shown in the device zone, so
        // "2021-03-05 12:30:00" on a device at UTC+2 appears as "05-March-2021 14:30".
        val formatter_old = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC)

        //Place Model Content into builder

        //INTERVIEW ID
        val InterviewID = item.id!!
        // A null id throws here, before any details are built.
        holder.wtextView_InterviewID!!.text = InterviewID

        // APP VERSION OF INTERVIEW
        val interviewVersion = "<small> Version:<b> " + item.version + " </b><font color=\"#e51c23\"> | </font></small"
        // Each detail segment is wrapped in small text and ends with a red bar used as a separator
        // in the WebView.
        details.append(interviewVersion)

        // Interview Start Date
        val StartDate = item.start_date!!
        // The start time is shown twice, the getDisplayableTime text in bold and the absolute
        // local time in parentheses, and a string not matching the pattern makes parseDateTime
        // throw.
        details.append("<small> Started:<b> " + getDisplayableTime("yyyy-MM-dd HH:mm:ss", StartDate)  + " </b>" + " (" + "" + formatter_old.parseDateTime(StartDate).toDateTime(DateTimeZone.getDefault()).toString("dd-MMMM-yyyy HH:mm") + ")" + " <font color=\"#e51c23\"> | </font></small")

        // Interview End Date
        val EndDate = item.end_date!!
        // Built the same way as the start segment, so a null end_date or one in another format
        // also stops the bind.
        details.append("<small> Ended:<b> " + getDisplayableTime("yyyy-MM-dd HH:mm:ss" , EndDate) + " </b>" +" ( " + formatter_old.parseDateTime(EndDate ).toDateTime(DateTimeZone.getDefault()).toString("dd-MMMM-yyyy HH:mm") + " )" + "<font color=\"#e51c23\"> | </font></small")

        //Load interview details into webview
        DisplayProjectDetails(details, holder.wwebView_SurveyInterviewContent!!)


        // A COMPLETED INTERVIEW SHOULD NOT BE DELETED

        if (item.uploaded == INTERVIEW_UPLOADED){
            holder.wimageView_SurveyInterview_Delete!!.visibility = View.GONE
        }
        // AN INTERVIEW PENDING UPLOAD SHOULD NOT BE DELETED EITHER
        if (item.uploaded == INTERVIEW_PENDING_UPLOAD){
            holder.wimageView_SurveyInterview_Delete!!.visibility = View.GONE
        }
        // A recycled row may come from one of the above, so a deletable interview shows it again.
        if (item.uploaded == INTERVIEW_NOT_UPLOADED){
            holder.wimageView_SurveyInterview_Delete!!.visibility = View.VISIBLE
        }

        /**
         * A DELETE BUTTON HANDLER, DELETES THIS INTERVIEW
         * TAKES THE USER TO AN ALERTDIALOG CONFIRMING THE DELETE ACTION
         */
        holder.wimageView_SurveyInterview_Delete!!.setOnClickListener(object : View.OnClickListener{
            // The status is checked again at click time, using the item captured by this bind.
            override fun onClick(view: View?) {

             //Only enable the delete on those that haven't been uploaded
                if (item.uploaded == INTERVIEW_NOT_UPLOADED){

                    // Not cancelable, so the dialog closes only through Yes or No, with white text
                    // on the primary dark colour taken from the FirebaseUI resources.
                    MaterialDialog.Builder( view!!.context )
                            .title(R.string.AlertDialog_Delete_Title)
                            .titleColor( ContextCompat.getColor(view!!.context, R.color.colorWhite))
                            .content( R.string.AlertDialog_Delete_Content  )
                            .contentColor(ContextCompat.getColor(view!!.context, R.color.colorWhite) )
                            .backgroundColor( ContextCompat.getColor(view!!.context, com.firebase.ui.auth.R.color.colorPrimaryDark))
                            .cancelable( false)
                            .positiveText(R.string.Yes)
                            .onPositive(object : MaterialDialog.SingleButtonCallback{
                                // The two deletes are sent one after the other with no listeners,
                                // so neither result is observed and nothing here removes the row
                                // from the adapter, while a null user id from GetUserID throws
                                // before the second delete is sent.
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {

                                    //Delete from survey_interviews by projects
                                    db.collection("survey_interviews")
                                            .document("by_projects")
                                            .collection( item.survey!! )
                                            .document( item.id!!)
                                            .delete()

                                    //Delete from survey_interviews by users
                                    db.collection("survey_interviews")
                                            .document("by_user")
                                            .collection( GetUserID()!!)
                                            .document(item.survey!!)
                                            .collection("all")
                                            .document(item.id)
                                            .delete()

                                }
                            })
                            .negativeText( R.string.No)
                            .onNegative(object : MaterialDialog.SingleButtonCallback{
                                // Choosing No does nothing beyond closing the dialog.
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {

                                }
                            })
                            .show()
                }

            }

        })

        /**
         * BUTTON HANDLER FOR AN INTERVIEW WHICH REOPENS THE SURVEY WITH THIS INTERVIEW
         */
        holder.wbutton_start_interview!!.setOnClickListener (object : View.OnClickListener{
            // The extra keys are the names the survey activity reads, with ProjectID holding the
            // item's survey value and ProjectVersion its version.
            override fun onClick(view: View?) {

                val intent = Intent(view!!.context, activity_fill_survey::class.java)
                intent.putExtra("ProjectID", item.survey)
                intent.putExtra("ProjectName", this@SurveyInterviewsBinder.ProjectName)
                intent.putExtra("InterviewID", item.id )
                intent.putExtra("numberOfQuestions", numberOfQuestions )
                intent.putExtra("ProjectVersion", item.version )
                view!!.context.startActivity(intent)
            }
        })

    }

    // With a base URL the '#' of the colours is not read as a URL fragment that cuts the text.
    fun DisplayProjectDetails(details: StringBuilder, webView: WebView) {
        // The data is passed as text/html in utf-8 with no history URL.
        webView.loadDataWithBaseURL(null, details.toString(), "text/html",  "utf-8", null)
    }



    /**
     * Views are looked up once when the holder is created, and a layout lacking any of these ids
     * makes the cast throw, so the nullable fields are non-null after construction.
     */
    class ViewHolder(itemView: View) :
            ItemViewHolder<Survey_Interview_Model>(itemView){

        internal var wtextView_InterviewID: TextView? = itemView.findViewById<View>(R.id.textView_InterviewID) as TextView
        internal var wcard_view: CardView? = itemView.findViewById<View>(R.id.card_view) as CardView
        internal var wimageView_SurveyInterview_Delete: ImageView? = itemView.findViewById<View>(R.id.imageView_SurveyInterview_Delete) as ImageView
        internal var wwebView_SurveyInterviewContent: WebView? = itemView.findViewById<View>(R.id.webView_SurveyInterviewContent) as WebView
        internal var wimageView_SurveyInterviewProfilePhoto: ImageView? = itemView.findViewById<View>(R.id.imageView_SurveyInterviewProfilePhoto) as ImageView
        internal var wbutton_start_interview: Button? = itemView.findViewById<View>(R.id.button_start_interview) as Button
    }

}
