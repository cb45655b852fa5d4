/*
 * Receives the computed stress level and saves the measurement through the activity's post stream.
 * On success it stores the returned record in Realm and opens the result screen. The returned
 * record's ID and timestamps are copied into mStressLists in onNext, and onCompleted then passes
 * that list, the answers, age and gender to the result screen. Every outcome ends by dismissing
 * the progress dialog.
 */
package com.dratefen.stressscan.view.activities

import android.support.v7.app.AlertDialog
import com.dratefen.ppglib.PPGLibGender
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.EventTracker
import com.dratefen.stressscan.controller.utils.LocaleUtil
import com.dratefen.stressscan.model.entity.ResultListEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting.IntentExtraName
import rx.Observer
import timber.log.Timber

internal class StressLevelHandler(val activity: MeasureActivity) : Function1<Int, Unit> {
    override fun invoke(stressLevel: Int) {
        Timber.i("calc stress level success=$stressLevel")
        // The level is stored before posting, so the posted list and the list later handed to the
        // result screen both carry it.
        activity.mStressLists.stressLevel = stressLevel

        activity.postStressResultStream(activity.mStressLists)
                .subscribe(object : Observer<ResultListEntity> {
                    // A failed post (or a record without an ID) closes the dialog and says so, as
                    // a failed calculation does; the screen stays, so the user can tap again.
                    override fun onError(e: Throwable?) {
                        Timber.e("編集更新エラー = ${e?.message}")
                        ComProgressDialog.dismissDialog()
                        AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.measure_ppglib_common_title))
                                .setMessage(activity.getString(R.string.measure_instruction_poststress_faild))
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show()
                    }

                    override fun onNext(t: ResultListEntity?) {
                        // A missing record or ID throws here, so nothing is written to Realm and
                        // the failure path takes over.
                        activity.mStressLists.id = t?.id?.toInt() ?: throw NullPointerException()
                        activity.mStressLists.created = t?.created
                        activity.mStressLists.modified = t?.modified
                        activity.mRealmWrapper.realm.executeTransaction { realm ->
                            realm.insertOrUpdate(MeasureActivity.convertResultEntityDB(t!!))
                        }
                    }

                    override fun onCompleted() {
                        EventTracker.updateUserSegmentProperty()

                        // Runs only after a successful post. The intent carries mStressLists with
                        // the server ID, plus the answer strings, age and gender, as extras.
                        val intent = LocaleUtil.getResultIntent(activity.applicationContext)

                        intent.putExtra(IntentExtraName.RESULTLIST.intentName, activity.mStressLists)
                        intent.putStringArrayListExtra(IntentExtraName.TARGETINGQALIST.intentName, activity.mAnswerStringList)
                        intent.putExtra(IntentExtraName.TARGETINGAGE.intentName, activity.currentUserAge)
                        // Gender is sent as "F" or "M". Because this when is an expression, it
                        // must cover every PPGLibGender value, so a new value needs a branch here.
                        intent.putExtra(
                                IntentExtraName.TARGETINGGENDER.intentName,
                                when (activity.currentUserGender) {
                                    PPGLibGender.Female -> {
                                        "F"
                                    }
                                    PPGLibGender.Male -> {
                                        "M"
                                    }
                                }
                        )
                        // The measure activity finishes after starting the result screen, so Back
                        // does not return to it. The dialog is dismissed last.
                        activity.startActivity(intent)
                        activity.finish()
                        ComProgressDialog.dismissDialog()
                    }
                })
    }
}
