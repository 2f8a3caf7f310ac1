/*
 * Uploads locally stored feedback that has not been sent yet. It opens a Database, reads the
 * un-uploaded rows, submits each one through shared.apiCare, marks each successful row as
 * uploaded, and closes the database at the end.
 */
package com.evtavo.shared.feedback

import com.evtavo.shared.SBShared
import com.evtavo.shared.helpers.Database

class Feedback(private val shared: SBShared) {
    internal suspend fun uploadFeedback() {
        val db = Database(shared.databaseDriverFactory)
        try {
            val feedbackList = db.allUnUploadedFeedback()

            if (feedbackList.isEmpty()) {
                println("No feedback to upload")
            }

            for (feedback in feedbackList){
                try {
                    shared.apiCare.submitFeedback(feedback.id, feedback.body)
                }
                catch (exception: Throwable) {
                    exception.printStackTrace()
                    println("Failed uploaded of feedback with id ${feedback.id}")
                    // A failed submission skips setUploaded, so that row stays un-uploaded and the
                    // next call to this method picks it up again.
                    continue
                }

                db.setUploaded(feedback.id)

                println("Uploaded feedback with id ${feedback.id}")
            }
        } finally {
            db.close()
        }
    }
}
