/*
 * Loads the tag list from the server and shows one editable row fragment per tag under the
 * toolbar. getTags shows a progress dialog, fetches off the main thread and hands the result back
 * on the main thread. The result is stored in tags, then createTagView turns it into fragments. If
 * the fetch fails, the dialog closes and a network error dialog appears whose confirm button ends
 * the screen. The layout must be set before the fetch so the row container exists when results
 * arrive.
 */
package com.dratefen.stressscan.view.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.errorDialogCloseListener
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.entity.TagEntity
import com.dratefen.stressscan.view.fragments.tagedit.CustomTagFragment
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class TagEditActivity : BaseActivity() {

    /**
     * The last list delivered by getTags; it stays null until a response arrives, so readers must
     * handle null.
     */
    var tags: List<TagEntity>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_edit)

        val toolbar = findViewById<Toolbar>(R.id.toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_back_green)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.tag_edit_bar_title)

        // Runs after setContentView because createTagView adds fragments into vg_tag_list from
        // this layout.
        getTags()
    }

    fun getTags() {
        // Captured here because inside the anonymous Observer below, this refers to the observer,
        // while the error dialog needs the activity.
        val activity: TagEditActivity = this
        ComProgressDialog.showDialog(this)

        val api = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
        // The request runs on a new thread and its events come back on the main thread, so
        // fragment transactions and dialog calls happen on the UI thread.
        subscriptions.add(api.getTags("tags")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<TagEntity>> {
                    override fun onNext(tagList: List<TagEntity>?) {
                        tags = tagList

                        createTagView(tagList!!)
                    }

                    override fun onCompleted() {
                        Timber.i("success::")
                        // RxJava ends a stream with either onCompleted or onError, never both, so
                        // each terminal path closes the progress dialog once.
                        ComProgressDialog.dismissDialog()
                    }

                    override fun onError(e: Throwable?) {
                        Timber.e("TagEditActivity getTags error = " + e?.message, e)
                        ComProgressDialog.dismissDialog()

                        // Confirming closes the screen, so a failed fetch never leaves an empty or
                        // partial tag editor open.
                        NetworkErrorDialog.showErrorDialog(activity, object :errorDialogCloseListener{
                            override fun onPositiveClick() {
                                finish()
                            }
                        })
                    }
                }))
    }

    /**
     * Replaces everything the fragment manager holds with one CustomTagFragment per entry, in list
     * order. For example, three tags give three add transactions, with rows appearing in the same
     * order as the list.
     */
    fun createTagView(list: List<TagEntity>) {
        // Rows restored with a recreated screen have no tag; the fetched list replaces them.
        for (old in supportFragmentManager.fragments) {
            // This removes every fragment the manager holds, not only tag rows, and each removal
            // is committed on its own.
            supportFragmentManager.beginTransaction().remove(old).commit()
        }
        for(item in list) {
            // The chained setters give the fragment this activity and its tag before it is added.
            val fragment = CustomTagFragment().setActivity(this).setTagEntity(item)
            supportFragmentManager.beginTransaction().add(R.id.vg_tag_list, fragment).commit()
            Timber.i("create view")
        }
    }

}
