/*
 * Walks from a user's completed interviews to their stored answers and hands each answer to
 * MyService for upload. For each completed interview in the query result, it reads the question
 * list of that interview's project. For each question, it then reads the answers stored under the
 * current user, project, interview and question. Every read is asynchronous, so the per-interview
 * and per-question chains run independently and may finish in any order. MyService supplies both
 * the database and upload_Question_Interview_Answer, and nothing is kept between calls. A failed
 * nested read is logged to Crashlytics, while an unsuccessful outer task is ignored without
 * logging.
 */
package services

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import helpers.GetUserID
import helpers.Interview_Answers_Model
import helpers.Question_Completed_Interview_Model
import helpers.Questions_Model

class GetQuestionInterviewAnswersListener(private val service: MyService) : OnCompleteListener<QuerySnapshot>
{
    override fun onComplete(task: Task<QuerySnapshot>) {
        if(task.isSuccessful)
        {
            // An empty result means no completed interviews, so nothing is read or uploaded.
            if(!task.result!!.isEmpty)
            {
                val completed_interviews = task.result!!.toObjects(Question_Completed_Interview_Model::class.java)
                for(ci in completed_interviews)
                {
                    // ci.project names the question collection. A null project throws inside this
                    // loop, and the completed interviews after it in the same result are then not
                    // processed.
                    service.db.collection("questions").document("by_projects")
                        .collection(ci.project!!).get()
                        .addOnCompleteListener { interviewQuestionsTask ->
                            if(interviewQuestionsTask.isSuccessful)
                            {
                                if(!interviewQuestionsTask.result!!.isEmpty)
                                {
                                    val interviewQuestions = interviewQuestionsTask.result!!.toObjects(Questions_Model::class.java)
                                    for(qs in interviewQuestions)
                                    {
                                        service.db.collection("interview_answers").document("by_user")
                                            .collection(GetUserID()!!).document(ci.project!!)
                                            .collection(ci.interview!!).document(qs.id!!)
                                            .collection("answers").get()
                                            .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot>
                                            {
                                                override fun onComplete(task: Task<QuerySnapshot>)
                                                {
                                                    if(task.isSuccessful)
                                                    {
                                                        if(!task.result!!.isEmpty)
                                                        {
                                                            val interviewAnswers = task.result!!.toObjects(Interview_Answers_Model::class.java)

                                                            if(interviewAnswers.isNotEmpty())
                                                            {
                                                                for(interviewAnswer in interviewAnswers)
                                                                {
                                                                    // ci.id comes from the enclosing loop, so each
                                                                    // answer is uploaded with the id of the completed
                                                                    // interview it was found under.
                                                                    service.upload_Question_Interview_Answer(interviewAnswer, ci.id!!)
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            })
                                            .addOnFailureListener{ e->
                                                Crashlytics.logException(e)
                                            }
                                    }
                                }
                            }
                        }
                        .addOnFailureListener{ e->
                            Crashlytics.logException(e)
                        }
                }
            }
        }
    }

}
