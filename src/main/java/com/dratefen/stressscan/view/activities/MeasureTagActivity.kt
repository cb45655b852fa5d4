/*
 * Lets the user pick tags for a measurement, starting from the KarteTagData passed in the
 * launching intent and handing back the edited selection. onCreate copies the incoming common and
 * custom lists and collects their ids into nowSelectedList, which the grid adapter receives. The
 * adapter then calls back to add or remove entries in the two lists, or to save a new custom tag,
 * after which the grid is rebuilt. getTagList merges tags defined in resources with custom tags
 * stored in Realm, and dbAddTag writes one stored tag.
 */
package com.dratefen.stressscan.view.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.model.data.KarteTagData
import com.dratefen.stressscan.model.data.TagData
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.model.entity.TagEntity
import com.dratefen.stressscan.model.enumerate.BaseSetting
import com.dratefen.stressscan.view.adapters.MeasureTagAdapter

import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_measure_tag.*

class MeasureTagActivity : BaseActivity(), View.OnClickListener, MeasureTagAdapter.MeasureTagCallback {

    // Replaced in onCreate by the list from the intent, edited by the adapter callbacks, and
    // returned unchanged in structure on completion.
    private var mCommonSelectedList = arrayListOf<TagData>()
    private var mCustomSelectedList = arrayListOf<TagData>()
    // Ids of all selected tags, both kinds mixed in one list; it is rebuilt only in onCreate and
    // addTag, not on each select or unselect.
    private val nowSelectedList = arrayListOf<Int>()

    private lateinit var mRealmWrapper : RealmWrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_tag)
        mRealmWrapper = RealmWrapper(applicationContext)
        //インテントで選択されたタグを取得
        val karteTagData : KarteTagData = intent.getSerializableExtra(BaseSetting.IntentExtraName.MEASURE_TAG_LIST.intentName) as KarteTagData
        // The deserialized lists are used directly, so later adds and removes change these same
        // objects.
        mCommonSelectedList = karteTagData.tagCommonList
        mCustomSelectedList = karteTagData.tagCustomList
        mCommonSelectedList.forEach { nowSelectedList.add(it.id) }
        mCustomSelectedList.forEach { nowSelectedList.add(it.id) }
        initView()
    }

    /**
     * 画面の初期表示
     */
    private fun initView() {
        ly_measure_tag_complete.setOnClickListener(this)
        //リストの場合
        ly_measure_tag_list.setHasFixedSize(true)
        // Tags are laid out three per row.
        ly_measure_tag_list.layoutManager = GridLayoutManager(this,3)

        setList()
    }

    // Rebuilds the whole adapter; the extra cell offered for adding a tag depends only on how many
    // custom tags are stored, not on the common ones. For example, 8 common tags plus 2 stored
    // tags under the limit give 11 cells.
    private fun setList() {
        //タグリストの取得
        val settingTag = getTagList(this, mRealmWrapper)
        //追加できるかチェック
        val tagAddFlg = (Const.TAG_MAXCNT > settingTag.dbTagSize)
        //上限未満だったらセル数+1,上限に達していたらそのまま
        ly_measure_tag_list.adapter = MeasureTagAdapter(this,
                (settingTag.tagDataList.size + if(tagAddFlg) 1 else 0),
                settingTag.tagDataList, nowSelectedList, tagAddFlg,this)
    }

    // Only the complete button is registered with this listener, so any click here ends the screen
    // with RESULT_OK.
    override fun onClick(v: View?) {
        //選択されたタグの情報を戻す
        val intent = Intent()
        intent.putExtra(BaseSetting.IntentExtraName.MEASURE_TAG_LIST.intentName, KarteTagData(mCommonSelectedList,mCustomSelectedList))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // No duplicate check is made, so the same tag can be added twice if the adapter reports it
    // twice.
    override fun onClickSelected(tagData: TagData, customFlg: Boolean) {
        if(customFlg) {
            mCustomSelectedList.add(tagData)
        } else {
            mCommonSelectedList.add(tagData)
        }
    }

    override fun onClickUnSelect(tagData: TagData, customFlg: Boolean) {
        if(customFlg) {
            // On an empty list the range 0..-1 is empty and nothing runs; only the first entry
            // with a matching id is removed.
            for (i in 0..mCustomSelectedList.size-1) {
                if(mCustomSelectedList[i].id == tagData.id) {
                    mCustomSelectedList.removeAt(i)
                    break
                }
            }
        } else {
            for (i in 0..mCommonSelectedList.size-1) {
                if(mCommonSelectedList[i].id == tagData.id) {
                    mCommonSelectedList.removeAt(i)
                    break
                }
            }
        }
    }

    /**
     * タグリストを追加する
     * @param value 追加するIDと設定
     */
    override fun addTag(value : TagEntity) {
        // After saving, nowSelectedList is refilled from the current lists so selections made on
        // this screen survive the new adapter.
        dbAddTag(value, mRealmWrapper)
        //もう一度設定する
        nowSelectedList.clear()
        mCommonSelectedList.forEach { nowSelectedList.add(it.id) }
        mCustomSelectedList.forEach { nowSelectedList.add(it.id) }
        setList()
    }

    companion object {

        /**
         * タグリストを取得する
         * @param context 使用するコンテキスト
         * @param realmWrapper 使用するラッパークラス
         * @return タグ表示に必要なリスト類一式
         */
        fun getTagList(context: Context, realmWrapper : RealmWrapper) : SettingTagData {
            val tagDataList = arrayListOf<TagData>()
            // The number, icon and name arrays are read by the same index, so they must be the
            // same length and order.
            val tagCommonArray: List<Int> = context.resources.getIntArray(R.array.common_tag_no).asList()
            val tagCommonIcon = context.resources.obtainTypedArray(R.array.common_tag_icon)
            val tagCommonWord = context.resources.obtainTypedArray(R.array.common_tag_name)
            //共通タグを追加
            for (i in tagCommonArray.indices) {
                val no : Int = tagCommonArray[i]
                val icon : Int = tagCommonIcon.getResourceId(i, -1)
                val word : String = context.resources.getString(tagCommonWord.getResourceId(i, -1))
                tagDataList.add(TagData(no, icon, word, false))
            }
            // Both TypedArrays are recycled once the loop has read every entry.
            tagCommonIcon.recycle()
            tagCommonWord.recycle()
            //追加されたものがあるかないか
            val result: RealmResults<TagEntityDB>? = realmWrapper.realm.where(TagEntityDB::class.java)?.findAllSorted("id")
            val dbTagSize = result?.size ?: 0
            if (dbTagSize > 0) {
                (result as RealmResults<TagEntityDB>).forEach {
                    // A stored row with a null id or name throws here.
                    tagDataList.add(TagData(it.id!!.toInt(),R.drawable.ic_tag_custom, it.tagName!!, true))
                }
            }
            return SettingTagData(tagDataList, dbTagSize)
        }

        /**
         * タグリストを追加する
         * @param value 追加するIDと設定
         * @param realmWrapper 使用するクラス
         */
        fun dbAddTag(value : TagEntity, realmWrapper: RealmWrapper) {
            // use closes the Realm instance when the block ends, and executeTransaction commits
            // the insert as one transaction.
            realmWrapper.realm.use {
                //データの更新
                it.executeTransaction { realm ->
                    val db = TagEntityDB()
                    db.id = value.id
                    db.created = DateFormatUtil.getDateFromString(value.created)
                    db.modified = DateFormatUtil.getDateFromString(value.modified)
                    db.tagName = value.tagName
                    db.user = value.user
                    realm.insertOrUpdate(db)
                }
            }
        }

        /**
         * dbTagSize counts stored custom tags only and drives the add limit in setList.
         */
        data class SettingTagData(val tagDataList  : ArrayList<TagData>,
                                  val dbTagSize : Int)
    }

    // Back returns RESULT_CANCELED with an empty intent, so edits to the selection are not passed
    // back.
    override fun onBackPressed() {
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

}
