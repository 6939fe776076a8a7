/*
 * Shows a RecyclerView timeline where each entry's type picks a layout and a holder, and each bind
 * fills the row through a chain of three Firestore reads. The answer document
 * all_answers/{content_id} is read first, and its body (image, video, text or number) is shown as
 * soon as that read succeeds. The answer's project and measure ids then locate
 * measures/by_projects/{project}/{measure}, and after that projects/{project} is read, so the HTML
 * title is written only once all three reads have returned. Each row's view tag holds its answer
 * id, so late results for a recycled row are dropped. The Glide request manager is created in
 * onCreateViewHolder and reused by the image bind.
 */
package adapters

import agency.redefine.mtracker.R
import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import helpers.Answers_Model
import helpers.GetTextAsHTML
import helpers.Measures_Model
import helpers.Project_Model
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_IMAGE
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_NUMBER
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_TEXT
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_VIDEO
import helpers.Timeline_Model
import helpers.getDisplayableTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Timeline Adapter.
 *
 * Fills the timeline list with image, video, text and number answers,
 * each loaded from Firestore together with its measure and project.
 */
class Timeline_Adapter(internal val context: Context, var TimelineList: MutableList<Timeline_Model>) : RecyclerView.Adapter<Timeline_Adapter.ViewHolder>() {
    /**
     * One Firestore instance is shared by every bind, and all reads in the four binding methods go
     * through it.
     */
    private val db = FirebaseFirestore.getInstance()

    /**
     * This stays null until the first onCreateViewHolder call. RecyclerView always creates a
     * holder before binding it, so the image bind's !! finds it set.
     */
    private var mRequestManager: RequestManager? = null

    /**
     * Glide shows the placeholder drawable while an answer image loads and the launcher icon if
     * the load fails. The same options object is applied to every image row.
     */
    val ImageViewOptions = RequestOptions()
            .placeholder(R.drawable.ic_picture_icon_01)
            .error(R.mipmap.ic_launcher)

    val dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC)


    companion object {
        // Tag for the duration line that is logged when a video row is prepared.
        private var TAG = Timeline_Adapter::class.java.simpleName
    }

    /**
     * Inflate the layout matching the view type and return its ViewHolder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // This is reassigned on every holder creation, so later binds use the manager tied to the
        // context of the most recent parent.
        mRequestManager = Glide.with(viewGroup.context)
        val itemView: View

        // The view type comes from getItemViewType, so it is the entry's type field. Each of the
        // four known answer types gets its own layout and matching holder subclass.
        return if (viewType == TIMELINE_CONTENT_TYPE_ANSWER_IMAGE) {
            itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.timeline_answer_image, viewGroup, false)
            Answer_Image_ViewHolder(itemView)
        } else if (viewType == TIMELINE_CONTENT_TYPE_ANSWER_VIDEO) {
            itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.timeline_answer_video, viewGroup, false)
            Answer_Video_ViewHolder(itemView)
        } else if (viewType == TIMELINE_CONTENT_TYPE_ANSWER_TEXT) {
            itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.timeline_answer_text, viewGroup, false)
            Answer_Text_ViewHolder(itemView)
        } else if (viewType == TIMELINE_CONTENT_TYPE_ANSWER_NUMBER) {
            itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.timeline_answer_number, viewGroup, false)
            Answer_Number_ViewHolder(itemView)
        } else {
            // Unknown types reuse the image layout but get a ScoreViewHolder, which exposes no
            // views. A row of such a type is left exactly as it was inflated.
            itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.timeline_answer_image, viewGroup, false)
            ScoreViewHolder(itemView)
        }
    }

    /**
     * Bind the answer data to each item according to its view type.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Dispatch mirrors onCreateViewHolder. A holder keeps the view type it was created for, so
        // each branch receives the subclass the matching binder casts to.
        if (viewHolder.getItemViewType() == TIMELINE_CONTENT_TYPE_ANSWER_IMAGE) {
            Answer_Image_View(viewHolder, position)
        }
        else if (viewHolder.getItemViewType() == TIMELINE_CONTENT_TYPE_ANSWER_VIDEO) {
            Answer_Video_View(viewHolder, position)
        }
        else if (viewHolder.getItemViewType() == TIMELINE_CONTENT_TYPE_ANSWER_TEXT) {
            Answer_Text_View(viewHolder, position)
        }
        else if (viewHolder.getItemViewType() == TIMELINE_CONTENT_TYPE_ANSWER_NUMBER) {
            Answer_Number_View(viewHolder, position)
        } else {
            // Unknown types go to the image binder, whose safe cast returns at once for a
            // ScoreViewHolder, so no reads are started for them.
            Answer_Image_View(viewHolder, position)
        }

    }

    /**
     * There is one row per timeline entry. The list is a public var, so a caller that replaces or
     * changes it has to notify the adapter for rows to be redrawn.
     */
    override fun getItemCount(): Int {
        return TimelineList.size
    }

    /**
     * Every entry must carry a non-null type. A null makes the !! throw while the list is being
     * laid out, before any binding happens.
     */
    override fun getItemViewType(position: Int): Int {
        return TimelineList[position].type!!

    }

    /**
     * The image appears after the first read, and the title after the measure and project reads.
     * Each call starts a new StringBuilder, so a title holds only the text from this bind's own
     * chain.
     */
    private fun Answer_Image_View(viewHolder: ViewHolder, position: Int){
        var MyTitle = StringBuilder()
        // Other types get a ScoreViewHolder, which has no views to fill.
        val ViewHolder = viewHolder as? Answer_Image_ViewHolder ?: return

        // content_id must be non-null. It is the answer document's id, and that same id becomes
        // the row tag that later callbacks compare against.
        var AnswerRef = db.collection("all_answers").document(TimelineList[position].content_id!!)
        // The holder remembers the answer it shows; when it is recycled before the reads below
        // return, their results belong to another row and are dropped.
        ViewHolder.itemView.tag = AnswerRef.id
        // If the read fails, the row keeps whatever it showed before and no error is displayed.
        // The same happens when the snapshot is null or maps to no answer.
        AnswerRef.get()
        .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskAnswer ->
            if (taskAnswer.isSuccessful && ViewHolder.itemView.tag == AnswerRef.id) {
                val Answer = taskAnswer.result
                if (Answer != null) {
                    val MyAnswer = Answer.toObject(Answers_Model::class.java)
                    // A null or empty answer field stops the chain here. No image is loaded and no
                    // measure or project read is started.
                    if (!MyAnswer?.answer.isNullOrEmpty()){
                        // Load the answer image
                        mRequestManager!!.load(MyAnswer!!.answer)
                        .apply(ImageViewOptions)
                        .into(ViewHolder.wimageView_Timeline_Answer_Image)

                        // The measure is stored under the answer's project, at
                        // measures/by_projects/{project}/{measure}. Both ids must be set, or the
                        // !! throws inside this callback.
                        db.collection("measures").document("by_projects")
                                .collection(MyAnswer.project!!)
                                .document(MyAnswer.measure!!)
                                .get()
                                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskMeasures ->
                                    val measure = if (taskMeasures.isSuccessful) taskMeasures.result else null
                                    if (measure != null) {
                                        // If the measure document maps to null, the chain ends
                                        // here and the title stays as it was.
                                        val MyMeasure = measure.toObject(Measures_Model::class.java) ?: return@OnCompleteListener

                                        // The project id that was asserted for the measure path is
                                        // reused here, so the measure read and the project read
                                        // refer to the same project.
                                        db.collection("projects").document(MyAnswer.project).get()
                                        .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskProject ->
                                            val project = if (taskProject.isSuccessful) taskProject.result else null
                                            // The tag is checked again because two more reads have
                                            // run since the first check. The measure callback does
                                            // not check it, so this check is the only guard right
                                            // before the title is written.
                                            if (project != null && ViewHolder.itemView.tag == AnswerRef.id) {
                                                val MyProject = project.toObject(Project_Model::class.java)
                                                if(MyProject != null){
                                                    // datecreated must be non-null. It is passed to
                                                    // getDisplayableTime along with the timestamp
                                                    // pattern, and the result ends the title line.
                                                    val displayableTime = getDisplayableTime("yyyy-MM-dd HH:mm:ss", MyAnswer.datecreated!!)

                                                    MyTitle.append("<b>"+MyMeasure.title+" </b>")
                                                    // Produces HTML like "<b>Title
                                                    // </b><br><small>Project:<b> Name </b><font
                                                    // color="#e51c23"> | </font> &#127759;
                                                    // time</small>". GetTextAsHTML renders this into the
                                                    // TextView.
                                                    MyTitle.append("<br><small>Project:<b> "+MyProject.name+" </b><font color=\"#e51c23\"> | </font> &#127759; "+displayableTime+"</small>")

                                                    // Set the title of the image
                                                    ViewHolder.wtextView_Timeline_Title.text = GetTextAsHTML(MyTitle.toString())
                                                }
                                            }
                                        })

                                    }
                                })
                    }
                }
            }
        })
    }

    /**
     * Follows the same three-read chain as the image row. The body here is a VideoView fed from
     * the answer's local_file_url, and playback starts only when the user taps it.
     */
    private fun Answer_Video_View(viewHolder: ViewHolder, position: Int){
        var MyTitle = StringBuilder()
        // This is a hard cast. Only video-type rows reach here, and onCreateViewHolder always
        // pairs that type with Answer_Video_ViewHolder.
        val ViewHolder = viewHolder as Answer_Video_ViewHolder

        val AnswerRef = db.collection("all_answers").document(TimelineList[position].content_id!!)
        // Sets the row's tag before the read starts, so a rebind that happens while the read is in
        // flight replaces the tag and causes this chain's results to be dropped.
        ViewHolder.itemView.tag = AnswerRef.id
        AnswerRef.get()
        .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskAnswer ->
            if (taskAnswer.isSuccessful && ViewHolder.itemView.tag == AnswerRef.id) {
                val Answer = taskAnswer.result
                if (Answer != null) {
                    val MyAnswer = Answer.toObject(Answers_Model::class.java)
                    if (!MyAnswer?.answer.isNullOrEmpty()){

                        // The video source is the answer's local_file_url parsed into a Uri. It is
                        // set only after the answer read succeeds and the tag still matches.
                        ViewHolder.wvideoView_Timeline_Answer_Video.setVideoURI(Uri.parse(MyAnswer!!.local_file_url))

                        // init media controller
                        mediaController = MediaController(ViewHolder.wvideoView_Timeline_Answer_Video.context)
                        // The controller is anchored to this row's video so its controls appear
                        // over it. The adapter-wide field it is stored in is overwritten by every
                        // video bind.
                        mediaController?.setAnchorView(ViewHolder.wvideoView_Timeline_Answer_Video)

                        // binding media controller
                        ViewHolder.wvideoView_Timeline_Answer_Video.setMediaController(mediaController)
                        // When the video is prepared, looping is switched off so playback stops at
                        // the end, and the duration is logged under TAG.
                        ViewHolder.wvideoView_Timeline_Answer_Video.setOnPreparedListener({ mp ->
                            mp.isLooping = false
                            Log.i(TAG,"Duration = " + ViewHolder.wvideoView_Timeline_Answer_Video.duration)
                        })
                        // Moves the position to 100 ms into the video without starting it. Nothing
                        // plays until the click listener below calls start.
                        ViewHolder.wvideoView_Timeline_Answer_Video.seekTo(100)
                        // Playback starts only from this tap. Binding alone never starts a video.
                        ViewHolder.wvideoView_Timeline_Answer_Video.setOnClickListener {
                            ViewHolder.wvideoView_Timeline_Answer_Video.start()
                        }

                        // The measure lookup uses the same path and the same non-null rules for
                        // project and measure as the image row.
                        db.collection("measures").document("by_projects")
                                .collection(MyAnswer.project!!)
                                .document(MyAnswer.measure!!)
                                .get()
                                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskMeasures ->
                                    val measure = if (taskMeasures.isSuccessful) taskMeasures.result else null
                                    if (measure != null) {
                                        val MyMeasure = measure.toObject(Measures_Model::class.java) ?: return@OnCompleteListener

                                        db.collection("projects").document(MyAnswer.project!!).get()
                                        .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskProject ->
                                            val project = if (taskProject.isSuccessful) taskProject.result else null
                                            // As in the image row, this tag check is the last
                                            // guard before the title is written into a holder that
                                            // may since have been rebound.
                                            if (project != null && ViewHolder.itemView.tag == AnswerRef.id) {
                                                // A missing project document writes no title.
                                                val MyProject = project.toObject(Project_Model::class.java) ?: return@OnCompleteListener
                                                val displayableTime = getDisplayableTime("yyyy-MM-dd HH:mm:ss", MyAnswer!!.datecreated!!)

                                                MyTitle.append("<b>"+MyMeasure.title+" </b>")
                                                MyTitle.append("<br><small>Project:<b> "+MyProject.name+" </b><font color=\"#e51c23\"> | </font> &#127759; "+displayableTime+"</small>")

                                                // Set the Answer Title from HTML
                                                ViewHolder.wtextView_Timeline_Answer_Video_Title.text = GetTextAsHTML(MyTitle.toString())
                                            }
                                        })

                                    }
                                })
                    }
                }
            }
        })
    }

    /**
     * The answer string is shown as plain text right away. The HTML title follows only after the
     * measure and project reads both succeed.
     */
    private fun Answer_Text_View(viewHolder: ViewHolder, position: Int){
        // This hard cast relies on onCreateViewHolder pairing the text type with
        // Answer_Text_ViewHolder.
        val ViewHolder = viewHolder as Answer_Text_ViewHolder
        var MyTitle = StringBuilder()

        var AnswerRef = db.collection("all_answers").document(TimelineList[position].content_id!!)
        // The answer id is stored as the tag before the read, so each callback below can tell
        // whether the row still shows this answer.
        ViewHolder.itemView.tag = AnswerRef.id
        AnswerRef.get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskAnswer ->
                    if (taskAnswer.isSuccessful && ViewHolder.itemView.tag == AnswerRef.id) {
                        val Answer = taskAnswer.result
                        if (Answer != null) {
                            val MyAnswer = Answer.toObject(Answers_Model::class.java)
                            // A null or empty answer leaves both the content view and the title
                            // view with whatever they showed before.
                            if (!MyAnswer?.answer.isNullOrEmpty()){
                                // Set the Answer Content
                                ViewHolder.wtextView_Answer_Text_Content.text = MyAnswer!!.answer

                                // The measure is read from under the answer's project. A missing
                                // project or measure id throws at the !! inside this callback.
                                db.collection("measures").document("by_projects")
                                        .collection(MyAnswer.project!!)
                                        .document(MyAnswer.measure!!)
                                        .get()
                                        .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskMeasures ->
                                            val measure = if (taskMeasures.isSuccessful) taskMeasures.result else null
                                            if (measure != null) {
                                                val MyMeasure = measure.toObject(Measures_Model::class.java) ?: return@OnCompleteListener

                                                db.collection("projects").document(MyAnswer.project).get()
                                                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskProject ->
                                                    val project = if (taskProject.isSuccessful) taskProject.result else null
                                                    // The title is only written when the project
                                                    // snapshot exists and the row's tag still names this
                                                    // answer.
                                                    if (project != null && ViewHolder.itemView.tag == AnswerRef.id) {
                                                        val MyProject = project.toObject(Project_Model::class.java)
                                                        if(MyProject != null){
                                                            val displayableTime = getDisplayableTime("yyyy-MM-dd HH:mm:ss", MyAnswer.datecreated!!)

                                                            MyTitle.append("<b>"+MyMeasure.title+" </b>")
                                                            MyTitle.append("<br><small>Project:<b> "+MyProject.name+" </b><font color=\"#e51c23\"> | </font> &#127759; "+displayableTime+"</small>")

                                                            // Set the Answer Title from HTML
                                                            ViewHolder.wtextView_Timeline_Text_Title.text = GetTextAsHTML(MyTitle.toString())
                                                        }
                                                    }
                                                })

                                            }
                                        })
                            }

                        }
                    }
                })
    }

    /**
     * Follows the same flow as the text row. The answer string is written into the number view
     * unchanged, with no numeric parsing or formatting.
     */
    private fun Answer_Number_View(viewHolder: ViewHolder, position: Int){
        // This hard cast relies on onCreateViewHolder pairing the number type with
        // Answer_Number_ViewHolder.
        val ViewHolder = viewHolder as Answer_Number_ViewHolder
        var MyTitle = StringBuilder()

        var AnswerRef = db.collection("all_answers").document(TimelineList[position].content_id!!)
        ViewHolder.itemView.tag = AnswerRef.id
        AnswerRef.get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskAnswer ->
                    if (taskAnswer.isSuccessful && ViewHolder.itemView.tag == AnswerRef.id) {
                        val Answer = taskAnswer.result
                        if (Answer != null) {
                            val MyAnswer = Answer.toObject(Answers_Model::class.java)
                            // Numbers are stored in the answer as a string, so an empty value is
                            // skipped the same way as empty text.
                            if (!MyAnswer?.answer.isNullOrEmpty()){
                                // Set the Answer Content
                                ViewHolder.wtextView_Answer_Number_Content.text = MyAnswer!!.answer

                                // Same measure path as in the other rows. Both project and measure
                                // must be non-null.
                                db.collection("measures").document("by_projects")
                                        .collection(MyAnswer.project!!)
                                        .document(MyAnswer.measure!!)
                                        .get()
                                        .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskMeasures ->
                                            val measure = if (taskMeasures.isSuccessful) taskMeasures.result else null
                                            if (measure != null) {
                                                val MyMeasure = measure.toObject(Measures_Model::class.java) ?: return@OnCompleteListener

                                                db.collection("projects").document(MyAnswer.project!!).get()
                                                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot> { taskProject ->
                                                    val project = if (taskProject.isSuccessful) taskProject.result else null
                                                    // The tag check comes before the title is built, so
                                                    // a stale chain writes nothing.
                                                    if (project != null && ViewHolder.itemView.tag == AnswerRef.id) {
                                                        // A missing project document writes no title.
                                                        val MyProject = project.toObject(Project_Model::class.java) ?: return@OnCompleteListener
                                                        val displayableTime = getDisplayableTime("yyyy-MM-dd HH:mm:ss", MyAnswer!!.datecreated!!)

                                                        MyTitle.append("<b>"+MyMeasure.title+" </b>")
                                                        MyTitle.append("<br><small>Project:<b> "+MyProject.name+" </b><font color=\"#e51c23\"> | </font> &#127759; "+displayableTime+"</small>")

                                                        // Set the Answer Title from HTML
                                                        ViewHolder.wtextView_Timeline_Number_Title.text = GetTextAsHTML(MyTitle.toString())
                                                    }
                                                })

                                            }
                                        })
                            }

                        }
                    }
                })
    }



    /**
     * Open base class that lets onCreateViewHolder return any of the row holders under one adapter
     * type parameter.
     */
    open class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Both views are found once when the holder is created and reused every time the row is
     * rebound.
     */
    inner class Answer_Image_ViewHolder(v: View) : ViewHolder(v) {
        internal var wimageView_Timeline_Answer_Image: ImageView = v.findViewById(R.id.imageView_Timeline_Answer_Image) as ImageView
        internal var wtextView_Timeline_Title: TextView = v.findViewById(R.id.textView_Timeline_Title) as TextView
    }

    /**
     * There is one controller field for the whole adapter. Each video bind replaces it, so it
     * holds the controller of the last video row whose answer loaded.
     */
    private var mediaController:MediaController?=null
    /**
     * Holds the video surface and its title view. Inner classes are used so the holders share the
     * enclosing adapter instance.
     */
    inner class Answer_Video_ViewHolder(v: View) : ViewHolder(v) {
        internal var wvideoView_Timeline_Answer_Video: VideoView = v.findViewById(R.id.videoView_Timeline_Answer_Video) as VideoView
        internal var wtextView_Timeline_Answer_Video_Title: TextView = v.findViewById(R.id.textView_Timeline_Answer_Video_Title) as TextView
    }

    /**
     * Holds the plain-text answer view and its HTML title view.
     */
    inner class Answer_Text_ViewHolder(v: View) : ViewHolder(v) {
        internal var wtextView_Answer_Text_Content: TextView = v.findViewById(R.id.textView_Answer_Text_Content) as TextView
        internal var wtextView_Timeline_Text_Title: TextView = v.findViewById(R.id.textView_Timeline_Text_Title) as TextView
    }

    /**
     * Holds the number answer view and its HTML title view.
     */
    inner class Answer_Number_ViewHolder(v: View) : ViewHolder(v) {
        internal var wtextView_Answer_Number_Content: TextView = v.findViewById(R.id.textView_Answer_Number_Content) as TextView
        internal var wtextView_Timeline_Number_Title: TextView = v.findViewById(R.id.textView_Timeline_Number_Title) as TextView
    }

    /**
     * Has no view fields. Rows of any type outside the four known ones are held by it and never
     * filled.
     */
    inner class ScoreViewHolder(v: View) : ViewHolder(v) {

    }
}
