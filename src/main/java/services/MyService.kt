/*
 * Runs as a foreground service for a signed-in user that tracks location and pushes GPS fixes and
 * queued survey data from Firestore to an HTTP API. onStartCommand posts the notification, records
 * a start document, registers fused location updates and a pending-files listener, then schedules
 * a five-minute timer that re-queries the answer queues and posts each entry. Each location fix is
 * geocoded into shared prefs and written to Firestore, and it is posted to the API only once that
 * write succeeds. A response code of 1 marks the source documents inactive, marks them uploaded or
 * deletes them. onDestroy records a stop document and tears down the timer, the location callback
 * and the listener.
 */
package services

import activities.activity_main

import agency.redefine.mtracker.R

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage

import helpers.Answers_Model
import helpers.ApiServerConnection
import helpers.FIREBASE_STORAGE_REFERENCE
import helpers.GetCurrentDate
import helpers.GetCurrentTime
import helpers.GetUserID
import helpers.INTERVIEW_UPLOADED
import helpers.Interview_Answers_Model
import helpers.STATUS_ACTIVE
import helpers.STATUS_INACTIVE
import helpers.Service_Status_Model
import helpers.SingletonServiceManager
import helpers.User_Location_Model
import helpers.geoPointFromLocation
import helpers.mySharedPrefs

import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

/**
 * Bound clients reach the instance through MyLocalBinder, and started clients drive it through
 * onStartCommand; both share the timer, location callback and listener registration held in the
 * fields.
 */
class MyService : Service() {
    // Binder given to clients
    private val myBinder = MyLocalBinder()
    /**
     * Checked on start, on destroy and on each fix; with no signed-in user, none of these paths
     * writes to Firestore.
     */
    private val auth = FirebaseAuth.getInstance()
    /**
     * Built by getNotification in one of two platform branches and then handed to startForeground.
     */
    private var mNotification: Notification? = null
    /**
     * Both lateinit fields are assigned only when onStartCommand finds a signed-in user, so
     * onDestroy checks isInitialized before removing the callback.
     */
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mLocationCallback: LocationCallback
    /**
     * Held so onDestroy can detach the snapshot listener added by UploadPendingFiles; it stays
     * null if that never ran.
     */
    private var pendingFilesRegistration: ListenerRegistration? = null
    /**
     * Counts timer passes for the log only and is never reset for the life of this instance.
     */
    private var timeCounter = 0

    override fun onBind(intent: Intent): IBinder? {
        // Return the communication channel to the service.
        return myBinder
    }

    /**
     * Runs on the main thread for each start request. Without a signed-in user nothing is set up
     * and foreground state is dropped; START_STICKY asks the system to recreate the service if it
     * is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        if (auth.currentUser != null) {
            // Moves the service to the foreground before any Firestore or location work begins.
            getNotification(applicationContext)
            SingletonServiceManager.isMyServiceRunning = true
            // write document that you have started the service
            val new_service_status = db.collection("service_status").document("by_user").collection(GetUserID()!!).document()
            val createDoc = Service_Status_Model(new_service_status.id, "Service started", STATUS_ACTIVE, GetCurrentTime(), GetUserID())
            new_service_status.set(createDoc)
                    .addOnSuccessListener { }
                    .addOnFailureListener { exception -> exception.printStackTrace() }

            // Called from onStartCommand on the main thread, so the location callback registered
            // inside uses the main looper.
            startLocationUpdates()
            UploadPendingFiles()


            //make timer tasks every 5 minutes
            val task = object : TimerTask() {
                override fun run() {
                    // Runs on the timer's own background thread. Both calls only start
                    // asynchronous Firestore queries, so the pass ends quickly and results arrive
                    // on their listeners.
                    Get_Measures_Answers()
                    Get_Question_Interview_Answers()
                    Log.i(TAG, timeCounter.toString())
                    timeCounter++
                }
            }
            // Delay 0 runs the first pass immediately, and the period 60 * 5000 * 1 = 300000 ms is
            // five minutes. Each start schedules one more task on the same timer.
            timer.schedule(task, 0, 60 * 5000 * 1)

        } else {
            // leave the foreground if not logged in
            stopForeground(true);
        }
        return Service.START_STICKY
    }

    /**
     * Reached after stopSelf in onTaskRemoved or when the system stops the service. The running
     * flag is cleared first, so it reads false even if the status write below fails.
     */
    override fun onDestroy() {
        super.onDestroy()
        SingletonServiceManager.isMyServiceRunning = false

        if (auth.currentUser != null) {
            // write document that the service has been destroyed
            val new_service_status = db.collection("service_status").document("by_user").collection(GetUserID()!!).document()
            val createDoc = Service_Status_Model(new_service_status.id, "Service destroyed", STATUS_INACTIVE, GetCurrentTime(), GetUserID())
            new_service_status.set(createDoc)
                    .addOnSuccessListener { }
                    .addOnFailureListener { exception -> exception.printStackTrace() }
        }

        stopForeground(true);
        // Stop the upload passes, the location updates and the pending-files listener that the starts
        // registered.
        timer.cancel()
        // isInitialized guards the case where onStartCommand ran without a signed-in user and
        // never created the callback.
        if (::mLocationCallback.isInitialized) LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback)
        pendingFilesRegistration?.remove()
    }

    /**
     * Swiping the app away stops the service, which runs onDestroy and its teardown.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf();//It will stop your service here.
    }

    /**
     * Needed only on Android O and later, where a notification must name an existing channel.
     * Later starts call it again, and creating a channel with an existing ID keeps the user's
     * settings for it.
     */
    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val importance = NotificationManager.IMPORTANCE_HIGH

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)

            // Configure the notification channel.
            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true) // Set if badge should be shown on this channel's launcher icon
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.parseColor("#e8334a")

            notificationChannel.description = "notification channel description"
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Builds the persistent notification and promotes the service to the foreground. Tapping the
     * notification opens activity_main in a new task, with the title, the message and a
     * notification flag as extras.
     */
    private fun getNotification(context: Context) {
        val Value_Title = "Running in the background"
        val Value_Message = "This is to able to keep you updated with the latest in your projects"
        createChannel(context)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(context, activity_main::class.java)
        intent.putExtra("title", Value_Title)//Value_Title
        intent.putExtra("message", Value_Message)
        intent.putExtra("notification", true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        val pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // On O and later, priority comes from the channel's IMPORTANCE_HIGH; older versions take
        // it from the PRIORITY_MAX set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification: Notification.Builder = Notification.Builder(context, CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_logo_png_01)
                    .setAutoCancel(true)
                    .setContentTitle(Value_Title)
                    .setStyle(Notification.BigTextStyle().bigText(Value_Message))
                    .setContentText(Value_Message)
            mNotification = notification.build()
        } else {
            // If earlier version channel ID is not used
            val notification: Notification.Builder = Notification.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_logo_png_01)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(Value_Title)
                    .setStyle(Notification.BigTextStyle().bigText(Value_Message))
                    .setContentText(Value_Message)

            mNotification = notification.build()
        }

        // The same ID 999 is used on every start, so a repeated start replaces the notification
        // rather than adding a second one.
        startForeground(999, mNotification!!)
    }

    /**
     * Watches files_pending_upload/by_user/{uid} for active entries and passes this service to the
     * listener's constructor. The registration is kept so onDestroy can remove it.
     */
    fun UploadPendingFiles() {
        //listen for new pending files to be uploaded
        pendingFilesRegistration = db.collection("files_pending_upload").document("by_user").collection(GetUserID()!!)
                .whereEqualTo("status_is_active", STATUS_ACTIVE)
                .addSnapshotListener(UploadPendingFilesListener(this))

    }

    /**
     * Builds the request from the interval constants at the bottom of the class. The settings
     * check is started, but its Task is not observed, so updates are registered whatever it
     * reports.
     */
    protected fun startLocationUpdates() {

        mLocationRequest = LocationRequest.create()
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest.interval = UPDATE_INTERVAL
        mLocationRequest.fastestInterval = FASTEST_INTERVAL
        mLocationRequest.smallestDisplacement = SMALLEST_DISPLACEMENT
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        val locationSettingsRequest = builder.build()

        LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest)

        registerLocationListner()
    }

    /**
     * No permission check is made here, so the location permission must already be granted before
     * the service starts.
     */
    @SuppressLint("MissingPermission")
    private fun registerLocationListner() {
        // The !! on the result assumes the provider never delivers a null LocationResult; only
        // lastLocation is passed on.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                onLocationChanged(locationResult!!.lastLocation)
            }
        }

        // Updates are requested only on API 23 and later; below that, the callback is created but
        // never registered.
        if (Build.VERSION.SDK_INT >= 23) {
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
        }
    }

    /**
     * The geocoder call stores the address under prefs key "3" before AddMemberGeoPoint reads it
     * back. Its returned string is discarded, so this call order is what attaches the address to
     * the fix.
     */
    private fun onLocationChanged(location: Location) {
        val geoPoint = geoPointFromLocation(location)
        getAddressFromLocation(this, geoPoint.latitude, geoPoint.longitude)
        AddMemberGeoPoint(geoPoint)
    }

    /**
     * Reverse-geocodes a single result using English names. IOException is reported to Crashlytics
     * and returned as an error string without touching prefs.
     */
    fun getAddressFromLocation(context: Context, latitude: Double, longitude: Double): String {
        val geocoder = Geocoder(context, Locale.ENGLISH)
        try {
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)

            if (addresses != null && addresses.isNotEmpty()) {
                val returnedAddress = addresses[0]
                val strReturnedAddress: StringBuilder = StringBuilder("")
                var i = 0 // get address full
                while (i <= returnedAddress.maxAddressLineIndex) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(",")
                    i++
                } // add city

                // A null part is appended as the text null. With one address line "1 Main St" and
                // parts A, B, C and D, the stored value is "1 Main St,A,B,C,D".
                strReturnedAddress.append(returnedAddress.subAdminArea).append(",").append(returnedAddress.subLocality).append(",").append(returnedAddress.locality).append(",").append(returnedAddress.countryName)
                // key "3" holds the current address
                mySharedPrefs.setValues(context, "3", strReturnedAddress.toString())

                return strReturnedAddress.toString()
            } else {
                // Prefs are left unchanged here, so AddMemberGeoPoint reuses the previously stored
                // address.
                return "Searching Current Address"
            }
        } catch (e: IOException) {
            Crashlytics.logException(e)
            return "error:" + e.toString()
        }

    }

    /**
     * Caches the fix in prefs, then, for a signed-in user, writes it to
     * user_locations/{uid}/{current date}/{auto ID}. The API post runs only after that write
     * succeeds, so the server never receives a fix that has no Firestore document.
     */
    fun AddMemberGeoPoint(geoPoint: GeoPoint) {
        // keys: "1" latitude, "2" longitude, "4" update time, "3" address
        mySharedPrefs.setValues(this, "1", geoPoint.latitude.toString())
        mySharedPrefs.setValues(this, "2", geoPoint.longitude.toString())
        mySharedPrefs.setValues(this, "4", GetCurrentTime())
        val currentAddress = mySharedPrefs.getValues(this, "3")
        if (auth.currentUser != null) {
            db.collection("user_locations").document(GetUserID()!!).collection(GetCurrentDate()).document()
                    .run {
                        // The auto ID goes into the model so that Upload_User_Locations can find
                        // this document again and mark it inactive.
                        val userGeoPointData = User_Location_Model(this.id, this@MyService.GetUserID(), geoPoint, currentAddress, STATUS_ACTIVE, GetCurrentTime(), this@MyService.GetUserID())
                        this.set(userGeoPointData)
                                .addOnSuccessListener {
                                    //call to api
                                    Upload_User_Locations(userGeoPointData)
                                }
                                .addOnFailureListener { exception -> exception.printStackTrace() }
                    }
        }
    }

    /**
     * Fetches every active document in all_answers and posts each one. An answer stays active
     * until the server answers code 1, so unacknowledged answers are sent again on the next
     * five-minute pass; a failed query is dropped without logging.
     */
    fun Get_Measures_Answers() {
        db.collection("all_answers")
                .whereEqualTo("status_is_active", STATUS_ACTIVE)
                .get()
                .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                    override fun onComplete(task: Task<QuerySnapshot>) {
                        if (task.isSuccessful) {
                            if (!task.result!!.isEmpty) {
                                // upload answer to server side
                                task.result!!.toObjects(Answers_Model::class.java)
                                        .forEach { measureAnswer: Answers_Model ->
                                            //upload to api server
                                            Upload_Measures_Answers(measureAnswer)
                                        }
                            }
                        }
                    }
                })

    }

    /**
     * Posts one measure answer as form fields, and a null or blank local file URL is sent as the
     * literal string null. On code 1, both the copy under
     * answers/by_user/{project}/{createdby}/{measure}/{id} and the queue entry all_answers/{id}
     * are set inactive, which drops the answer from the next query.
     */
    fun Upload_Measures_Answers(measureAnswer: Answers_Model) {
        // Every field read with !! must be set on a queued answer; a missing one throws before any
        // request is built.
        val m_id = measureAnswer.id!!
        val m_project = measureAnswer.project!!
        val m_measure = measureAnswer.measure!!
        val m_answer = measureAnswer.answer
        val m_local_file_url = if
                (measureAnswer.local_file_url != null &&
                !measureAnswer.local_file_url.isNullOrBlank()) measureAnswer.local_file_url else "null"
        val m_datecreated = measureAnswer.datecreated!!
        val m_createdby = measureAnswer.createdby!!
        // An answer saved before the first GPS fix has no coordinates, so these may be null.
        val m_latitude = measureAnswer.latitude
        val m_longitude = measureAnswer.longitude
        val m_date_gps_update = measureAnswer.date_gps_update
        val firebaseAnswer = db.collection("answers").document("by_user").collection(measureAnswer.project!!)
                .document(measureAnswer.createdby!!).collection(measureAnswer.measure!!)
                .document(measureAnswer.id!!)
        val firebaseAnswerPending = db.collection("all_answers").document(measureAnswer.id!!)

        // The tag includes the answer ID, so the request for each answer carries its own tag.
        AndroidNetworking.post(ApiServerConnection.Api_Url("process_measure_answers"))
                .addBodyParameter("id", m_id)
                .addBodyParameter("project", m_project)
                .addBodyParameter("measure", m_measure)
                .addBodyParameter("answer", m_answer)
                .addBodyParameter("local_file_url", m_local_file_url)
                .addBodyParameter("datecreated", m_datecreated)
                .addBodyParameter("createdby", m_createdby)
                .addBodyParameter("latitude", m_latitude)
                .addBodyParameter("longitude", m_longitude)
                .addBodyParameter("date_gps_update", m_date_gps_update)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("Upload_Measures_Answers_${measureAnswer.id}")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // on success mark the answer as uploaded
                        if (response.getInt("code") == 1) {
                            firebaseAnswer.update("status_is_active", STATUS_INACTIVE)
                                    .addOnFailureListener { exception -> exception.printStackTrace() }
                            firebaseAnswerPending.update("status_is_active", STATUS_INACTIVE)
                                    .addOnFailureListener { exception -> exception.printStackTrace() }
                        }
                    }

                    override fun onError(error: ANError) {
                        // handle error
                        error.printStackTrace()
                        Crashlytics.logException(error)
                    }
                })
    }

    fun Get_Question_Interview_Answers() {
        // There is no status filter, so every queued interview's answers are posted on each run
        // until a code 1 response deletes its queue document.
        db.collection("interview_answers_upload")
                .get()
                .addOnCompleteListener(GetQuestionInterviewAnswersListener(this))
    }

    /**
     * Posts one interview answer. On code 1, success is recorded on the interview: uploaded is set
     * on both interview copies, by project and by user, and the queue document
     * completedInterviewID is deleted. Any other code or a network error leaves the queue document
     * for the next pass.
     */
    fun upload_Question_Interview_Answer(newInterviewAnswer: Interview_Answers_Model, completedInterviewID: String) {
        val c_project = newInterviewAnswer.project!!
        val c_question = newInterviewAnswer.question!!
        val c_interview = newInterviewAnswer.interview!!
        val c_local_file_url = if (newInterviewAnswer.local_file_url != null && !newInterviewAnswer.local_file_url.isNullOrBlank())
            newInterviewAnswer.local_file_url
        else
            "null"
        val c_latitude = newInterviewAnswer.latitude
        val c_longitude = newInterviewAnswer.longitude
        val c_date_gps_update = newInterviewAnswer.date_gps_update
        val c_date_created = newInterviewAnswer.datecreated
        val c_answer = newInterviewAnswer.answer

        AndroidNetworking.post(ApiServerConnection.Api_Url("process_survey_answers"))
                .addBodyParameter("project", c_project)
                .addBodyParameter("question", c_question)
                .addBodyParameter("interview", c_interview)
                .addBodyParameter("local_file_url", c_local_file_url)
                .addBodyParameter("latitude", c_latitude)
                .addBodyParameter("longitude", c_longitude)
                .addBodyParameter("date_gps_update", c_date_gps_update)
                .addBodyParameter("date_created", c_date_created)
                .addBodyParameter("answer", c_answer)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("upload_Question_Interview_Answer_${newInterviewAnswer.id}")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // do anything with response
                        if (response.getInt("code") != 0) {
                            when (response.getInt("code")) {
                                1 -> {//if  success, delete_pending_upload && upload_success
                                    db.collection("survey_interviews").document("by_projects").collection(c_project).document(c_interview).update("uploaded", INTERVIEW_UPLOADED)
                                            .addOnFailureListener { exception -> exception.printStackTrace() }
                                    db.collection("survey_interviews").document("by_user").collection(GetUserID()!!).document(c_project).collection("all")
                                            .document(c_interview).update("uploaded", INTERVIEW_UPLOADED)
                                            .addOnFailureListener { exception -> exception.printStackTrace() }
                                    db.collection("interview_answers_upload").document(completedInterviewID).delete()
                                            .addOnFailureListener { exception -> exception.printStackTrace() }
                                }
                            }
                        }
                    }

                    override fun onError(error: ANError) {
                        // handle error
                        error.printStackTrace()
                        Crashlytics.logException(error)
                    }
                })
    }

    /**
     * Posts a fix that is already saved in Firestore, and its creation time serves as the request
     * tag.
     */
    fun Upload_User_Locations(userLocations: User_Location_Model) {
        val pushedKey = userLocations.datecreated
        AndroidNetworking
                .post(ApiServerConnection.Api_Url("process_gps_data"))
                .addBodyParameter("id", userLocations.id)
                .addBodyParameter("firebaseuid", userLocations.user)
                .addBodyParameter("latitude", userLocations.geoPoint!!.latitude.toString())
                .addBodyParameter("longitude", userLocations.geoPoint!!.longitude.toString())
                .addBodyParameter("address", userLocations.address)
                .addBodyParameter("datecreated", userLocations.datecreated)
                .addBodyParameter("createdby", userLocations.createdby)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag(pushedKey)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // do anything with response
                        if (response.getInt("code") != 0) {
                            when (response.getInt("code")) {
                                1 -> {//if  success, mark the location as inactive
                                    // The day collection is the first 10 characters of
                                    // datecreated. These must equal the GetCurrentDate() value the
                                    // fix was filed under in AddMemberGeoPoint, or the update
                                    // targets a document that does not exist.
                                    db.collection("user_locations").document(GetUserID()!!).collection(userLocations.datecreated!!.take(10)).document(userLocations.id!!)
                                            .update("status_is_active", STATUS_INACTIVE)
                                            .addOnSuccessListener { }
                                            .addOnFailureListener { exception -> exception.printStackTrace() }
                                }
                            }
                        }
                    }

                    override fun onError(error: ANError) {
                        // handle error
                        error.printStackTrace()
                        Crashlytics.logException(error)
                    }
                })

    }

    /**
     * Diagnostic only: a one-off read logs a failure, and a snapshot listener logs how many active
     * pending files exist each time that set changes.
     */
    fun logPendingFiles() {

        //listen to on empty collection
        db.collection("files_pending_upload").document("by_user").collection(GetUserID()!!).get()
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) task.exception?.printStackTrace()
                }


        // Listen for new pending upload
        db.collection("files_pending_upload").document("by_user").collection(GetUserID()!!)
                .whereEqualTo("status_is_active", STATUS_ACTIVE)
                .addSnapshotListener { snapshots, exception ->
                    if (exception != null) {
                        Log.w(TAG, "Listen failed.", exception)
                        return@addSnapshotListener
                    }
                    Log.i(TAG, "Pending files: " + snapshots?.size())
                }

    }

    // Binder given to clients
    inner class MyLocalBinder : Binder() {
        /**
         * Clients bound in the same process cast the IBinder from onBind to MyLocalBinder and call
         * this to reach the running instance.
         */
        fun getService(): MyService {
            // Return this instance of MyService so clients can call public methods
            return this@MyService
        }
    }

    /**
     * Shared by createChannel and the O+ notification builder; changing the ID would create a
     * separate channel on devices where the app is installed.
     */
    companion object {
        const val CHANNEL_ID = "samples.notification.devdeeds.com.CHANNEL_ID"
        const val CHANNEL_NAME = "Sample Notification"
    }

    /**
     * Initialized when the instance is constructed, before any lifecycle callback runs, so every
     * method above can use it.
     */
    val db = FirebaseFirestore.getInstance()
    val TAG: String = "MyService"
    val mStorageRef = FirebaseStorage.getInstance(FIREBASE_STORAGE_REFERENCE).reference

    /**
     * Fixes are requested every 10 s but may arrive as often as every 2 s, and only after the
     * device moves at least 5 m.
     */
    private val UPDATE_INTERVAL: Long = 10000  /* 10 sec */
    private val FASTEST_INTERVAL: Long = 2000 /* 2 sec */
    private val SMALLEST_DISPLACEMENT = 5f /* 5 m */

    /**
     * Each service instance has one timer, which onDestroy cancels; a cancelled Timer rejects new
     * tasks, so it must not be scheduled again on this instance.
     */
    private val timer = Timer()
}
