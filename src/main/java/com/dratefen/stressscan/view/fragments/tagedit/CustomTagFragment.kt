/*
 * Shows one tag as a row that switches between a read-only label area and an inline EditText.
 * Pressing Enter sends a rename through a reactive REST call, and the delete button asks for
 * confirmation before calling the callback-style delete API. On success, each path copies the
 * change into the local Realm store and refreshes or hides the row. On failure, it logs the error,
 * closes the shared progress dialog and shows an alert. The network check runs before the progress
 * dialog opens, so a failed check never leaves a dialog on screen.
 */
package com.dratefen.stressscan.view.fragments.tagedit

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.ComProgressDialog
import com.dratefen.stressscan.controller.utils.NetworkErrorDialog
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.model.entity.TagEntity
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.util.Date

/**
 * One editable tag row. setActivity and setTagEntity must be called before the view is used,
 * because the network code dereferences hostActivity with !!.
 */
class CustomTagFragment : Fragment() {
	/**
	 * Used only for the connectivity check, the error dialog and hiding the keyboard; the progress
	 * dialog gets the fragment's own attached activity instead.
	 */
	var hostActivity: Activity? = null
	var entity: TagEntity? = null
	var mainview: View? = null

	override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// attachToRoot is false, so the fragment manager adds the row to the container itself.
		mainview = inflater?.inflate(R.layout.row_tag_edit, container, false)
		return mainview

	}
	var viewArea: ViewGroup? = null
	var textView: TextView? = null
	var editText: EditText? = null
	/**
	 * Built at the end of onViewCreated; later calls use ?., so while it is null the local Realm
	 * update is simply skipped.
	 */
	var mRealmWrapper: RealmWrapper? = null

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		viewArea = view.findViewById(R.id.vg_tag_edit_area) as ViewGroup

		textView = view.findViewById(R.id.tv_tag_edit_text) as TextView
		textView!!.setText(entity?.tagName)

		editText = view.findViewById(R.id.et_tag_edit_text) as EditText
		editText!!.setText(entity?.tagName)

		val editView = view.findViewById(R.id.tv_tag_edit_edit) as TextView
		editView.setOnClickListener {
			Timber.i("edit:" + entity?.id)
			// Enters edit mode by hiding the label area and showing the focused editor; losing
			// focus reverses this.
			editText!!.setVisibility(View.VISIBLE)
			viewArea!!.setVisibility(View.GONE)
			editText!!.setFocusable(true)
			editText!!.isFocusableInTouchMode = true
			editText!!.requestFocus()
		}

		editText!!.setOnFocusChangeListener { v, hasFocus ->
			if (!hasFocus) {
				Timber.i("focus out!!")
				editText!!.setVisibility(View.GONE)
				viewArea!!.setVisibility(View.VISIBLE)
			} else {
				Timber.i("focus on!!")
			}
		}

		editText!!.setOnKeyListener { v, keycode, event ->
			if (event.action == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_ENTER) {
				updateTag(editText!!.text.toString())
				true
			} else {
				false
			}
		}

		val deleteView = view.findViewById(R.id.tv_tag_edit_delete) as TextView
		deleteView.setOnClickListener {
			Timber.i("delete:" + entity?.id)
			val dialog = AlertDialog.Builder(context).create()
			dialog.setMessage(getString(R.string.tag_edit_del_msg))
			// Both buttons dismiss the dialog, and only the positive one goes on to delete.
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.tag_edit_del_cancel), { dialog, _ ->
				dialog.dismiss()
			})
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.tag_edit_del_action), { dialog, _ ->
				dialog.dismiss()
				deleteTag()
			})
			dialog.show()

		}

		Timber.i("create custom view")
		mRealmWrapper = RealmWrapper(activity as Context)

	}

	fun setActivity(activity: Activity): CustomTagFragment {
		hostActivity = activity
		return this
	}

	fun setTagEntity(_entity: TagEntity): CustomTagFragment {
		entity = _entity
		return this
	}


	fun updateTag(tagName: String) {

		if (!NetworkErrorDialog.checkNetwork(hostActivity!!.applicationContext)) {
			NetworkErrorDialog.showErrorDialog(hostActivity!!, null)
			return
		}
		ComProgressDialog.showDialog(activity)

		val service = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
		// The id is joined to an empty string, so an id of 12 becomes "12" and a null entity gives
		// "null"; the body is a form map of tag_name and user.
		service.updateTag("" + entity?.id,
				hashMapOf(Pair("tag_name", tagName),
						Pair("user", "" + entity?.user)))
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(object : Observer<TagEntity> {
					// The response body in onNext is ignored, so the screen and Realm are updated
					// with the name the user typed.
					override fun onCompleted() {
						Timber.i("success::")
						val imm: InputMethodManager = hostActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
						imm.hideSoftInputFromWindow(editText!!.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN);
						editText!!.setText(tagName)
						textView!!.setText(tagName)
						editText!!.setVisibility(View.GONE)
						viewArea!!.setVisibility(View.VISIBLE)

						// Finds the stored row by id, then sets its name and a modified timestamp
						// of now inside one transaction.
						mRealmWrapper?.realm?.executeTransaction { realm ->
							val realmQuery = realm.where(TagEntityDB::class.java)
							val storedTag = realmQuery.equalTo("id", entity?.id).findFirst()
							storedTag!!.modified = Date()
							storedTag.tagName = tagName
							realm.insertOrUpdate(storedTag)
						}

						ComProgressDialog.dismissDialog()
					}

					override fun onNext(t: TagEntity?) {
					}

					override fun onError(e: Throwable?) {
						Timber.e("CustomTagFragment updateTag error = " + e?.message,e)
						ComProgressDialog.dismissDialog()
						// Copies the label text back into the editor, so the previous name is
						// shown again.
						editText!!.setText(textView!!.text)
						editText!!.setVisibility(View.GONE)
						viewArea!!.setVisibility(View.VISIBLE)
						showErrMessage(getString(R.string.tag_edit_msg_failed_to_update_tag))
					}
				})


	}

	fun deleteTag() {

		if (!NetworkErrorDialog.checkNetwork(hostActivity!!.applicationContext)) {
			NetworkErrorDialog.showErrorDialog(hostActivity!!, null)
			return
		}
		ComProgressDialog.showDialog(activity)

		val service = StressScanModel.getRestAdapter().create(StressScanApi::class.java)
		// Uses the Retrofit callback form, so success and failure already run on the main thread
		// without any scheduler setup.
		service.deleteTag("" + entity?.id,
				object : Callback<Response> {
					override fun success(responses: Response, response: Response) {
						Timber.i("delete success:")

						mRealmWrapper?.realm?.executeTransaction { realm ->
							val realmQuery = realm.where(TagEntityDB::class.java)
							val realmResults = realmQuery.equalTo("id", entity?.id).findAll()
							// Removes every local row with this id, not only the first match.
							realmResults?.deleteAllFromRealm()
						}
						// Only hides the row; the fragment stays attached.
						this@CustomTagFragment.view?.setVisibility(View.GONE)
						ComProgressDialog.dismissDialog()
					}

					override fun failure(error: RetrofitError?) {
						Timber.e("CustomTagFragment deleteTag error = " + error?.message,error)
						ComProgressDialog.dismissDialog()
						showErrMessage(getString(R.string.tag_edit_msg_failed_to_delete_tag))
					}
				})
	}


	/**
	 * The OK button has no listener, so it only closes the dialog.
	 */
	fun showErrMessage(msg: String) {
		val builder = android.support.v7.app.AlertDialog.Builder(context).setMessage(msg);
		builder.setPositiveButton(getString(android.R.string.ok), null);
		builder.show();
	}


}
