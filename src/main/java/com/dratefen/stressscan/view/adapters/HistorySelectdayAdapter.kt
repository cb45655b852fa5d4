/*
 * RecyclerView adapter that shows one card per stored stress result for a selected day, with a
 * face image, the level in its color, a date and a single tag label. On each bind it loads every
 * custom tag from Realm to sort the result's tag ids into ones that still exist and ones that do
 * not. It deletes the tag rows for the missing ones, then labels the card with the lowest existing
 * custom tag, else the lowest common tag found through parallel resource arrays, else a "no tag"
 * text. Tapping a card copies the Realm entity into a plain ResultListEntity and hands it to the
 * listener. Each Realm access goes through `use`, which closes that Realm when its block ends.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.sendToDetailListener
import com.dratefen.stressscan.controller.utils.DateFormatUtil
import com.dratefen.stressscan.controller.utils.MeasureUtil
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.db.ResultListTagsEntityDB
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.model.entity.MeasureInfoEntity
import com.dratefen.stressscan.model.entity.ResultListEntity
import timber.log.Timber
import kotlin.properties.Delegates

class HistorySelectdayAdapter : RecyclerView.Adapter<HistorySelectdayViewHolder>{
    /**
     * The four notNull fields throw if read before they are set, so the constructor must assign
     * all of them before any bind.
     */
    private var mContext:Context by Delegates.notNull()
    private var mStressList: List<ResultListEntityDB> by Delegates.notNull()
    private var mListener: sendToDetailListener by Delegates.notNull()
    private var mRealmWrapper :RealmWrapper by Delegates.notNull()

    constructor(context: Context, stressList: List<ResultListEntityDB>,realmWrapper: RealmWrapper,listener: sendToDetailListener) {
        mContext = context
        mStressList = stressList
        mListener = listener
        mRealmWrapper = realmWrapper
    }

    override fun getItemCount(): Int = mStressList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HistorySelectdayViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.card_history_selectday, parent, false)
        return HistorySelectdayViewHolder(v)
    }

    override fun onBindViewHolder(vh: HistorySelectdayViewHolder?, position: Int) {
        // MeasureUtil picks both the face drawable and the text color from the integer stress
        // level, so the two always match.
        vh?.mSelectDayFace!!.setImageBitmap(BitmapFactory.decodeResource(mContext.resources, MeasureUtil.getStressSelectDayFaceImage(mStressList[position].stressLevel as Int)))
        vh?.mSelectDayStressText!!.text = mStressList[position].stressLevel.toString()
        vh?.mSelectDayStressText!!.setTextColor(mContext.resources.getColor(MeasureUtil.getStressColor(mStressList[position].stressLevel as Int)))

        // copyFromRealm detaches the tags so they can still be read after `use` closes the Realm.
        val dbTagList = mRealmWrapper.realm.use { realm ->
            realm.copyFromRealm(realm.where(TagEntityDB::class.java).findAll())
        }
        val existsTagList:MutableList<Int> = ArrayList<Int>();
        val deletedTagList:MutableList<String> = ArrayList<String>();
        // Each tag string is parsed to an Int and compared with every stored tag id. For example,
        // tags "3","7" against stored ids {3,5} give existsTagList [3] and deletedTagList ["7"].
        for (tag in mStressList[position].tags) {
            var isSaved = false;
            for (dbTag in dbTagList) {
                if (tag.tags!!.toInt() == dbTag.id) {
                    existsTagList.add(tag.tags!!.toInt());
                    isSaved = true;
                }
            }
            if (isSaved == false) {
                //削除されたカスタムタグが含まれる場合
                deletedTagList.add(tag.tags!!);
            }
        }

        if (deletedTagList.size > 0) {
            //削除されたカスタムタグは削除されているので、その分のタグは削除する
            Timber.d("deletedTagList = " + deletedTagList.size + " " + deletedTagList);
            // All deletions run in one transaction. For each missing string only the first
            // ResultListTagsEntityDB row whose tags equals it is removed.
            mRealmWrapper.realm.use {
                it.executeTransaction { realm ->
                    for (tag in deletedTagList) {
                        realm.where<ResultListTagsEntityDB>(ResultListTagsEntityDB::class.java).equalTo("tags", tag).findFirst()?.deleteFromRealm()
                    }
                }
            }
        }
        val commonTagList = mStressList[position].commonTags

        if (existsTagList.size > 0) {
            //カスタムタグの文字列を設定
            var minTagId:Int = 0;
            for (c in existsTagList) {
                if (minTagId == 0  || minTagId > c) {
                    minTagId = c;
                }
            }
            val result = mRealmWrapper.realm.use {
                // The id is looked up again and the copy is detached before the Realm closes; the
                // null check below sends a missing match to the "no tag" text.
                it.copyFromRealm(it.where(TagEntityDB::class.java).equalTo("id", minTagId).findFirst())
            }
            if (result != null) {
                vh?.mSelectDayNewTag!!.text = result.tagName
                vh?.mSelectDayNewTag!!.setTextColor(mContext.resources.getColor(R.color.text_color))
            } else {
                showNoTag(vh);
            }
        } else if(commonTagList.size > 0) {
            //カスタムタグがない場合のみ共通タグのタグ名表示を行う
            //共通タグは数値で保存されているので、それを元に文字列を検索してタグ名を表示する
            var minTagId:Int = 0;
            // Common tags are kept as numeric strings, and parseInt throws NumberFormatException
            // on a non-numeric one. The same zero-as-unset rule picks the smallest number.
            for (c in commonTagList) {
                if (minTagId == 0  || minTagId > Integer.parseInt(c.commonTag)) {
                    minTagId = Integer.parseInt(c.commonTag);
                }
            }
            // common_tag_no and common_tag_name are read as parallel arrays. The index whose
            // number equals minTagId gives the string resource for the label.
            val IDList = mContext.resources.getIntArray(R.array.common_tag_no).asList()
            val labelResList = mContext.resources.obtainTypedArray(R.array.common_tag_name)

            var tagName: String = ""
            for (no in IDList.indices) {
                if (IDList[no] == minTagId) {
                    tagName = mContext.resources.getString(labelResList.getResourceId(no, -1))
                    break
                }
            }
            // The TypedArray is recycled once the label has been read, and before either branch
            // below.
            labelResList.recycle()

            // An empty name means no entry in common_tag_no matched, so the "no tag" text is
            // shown.
            if (tagName.isNotEmpty()) {
                vh?.mSelectDayNewTag!!.text = tagName
                vh?.mSelectDayNewTag!!.setTextColor(mContext.resources.getColor(R.color.text_color))
            } else {
                showNoTag(vh);
            }
        } else {
            //カスタムタグ、共通タグがない場合は、「タグなし」と表示する
            showNoTag(vh);
        }
        vh?.mSelectDayDate!!.setText(DateFormatUtil.getFormatDateToStr(DateFormatUtil.format3, mStressList[position].created))
        // The listener reads mStressList[position] when the card is tapped, not when it is bound,
        // and builds a detached ResultListEntity from it.
        vh?.mSelectDayLayout!!.setOnClickListener{
            val resultList = ResultListEntity()
            val value = mStressList[position]
            val commonTagList: MutableList<String> = ArrayList()
            for (commonTag in value.commonTags) {
                // Null or empty common tags are left out of the list passed on.
                if (!commonTag.commonTag.isNullOrEmpty()) {
                    commonTagList.add(commonTag.commonTag!!)
                }
            }
            resultList.commonTags = commonTagList

            value.measureInfo?.let { measure ->
                val measureInfo = MeasureInfoEntity()
                measureInfo.posture = measure.posture
                measureInfo.subjectiveStressLevel = measure.subjectiveStressLevel
                measureInfo.sleepMinutes = measure.sleep_minutes
                measureInfo.localtime = measure.localtime
                resultList.measureInfo = measureInfo
            }

            val tagList: MutableList<String> = ArrayList()
            for (tag in value.tags) {
                // Custom tags are passed on as their raw strings, including any removed above,
                // because value.tags is read again here.
                tagList.add(tag.tags as String)
            }
            resultList.tags = tagList

            resultList.appVersion = value.appVersion
            resultList.averageHeartRate = value.averageHeartRate
            resultList.stressLevel = value.stressLevel
            // created and modified are formatted with the same pattern, which ends in a numeric
            // zone offset.
            resultList.created = DateFormatUtil.getFormatDateToStr(mContext.resources, value.created, "yyyy-MM-dd'T'HH:mm:ssZ")
            resultList.gpsAltitude = value.gpsAltitude
            resultList.gpsHorizontalAccuracy = value.gpsHorizontalAccuracy
            resultList.gpsAltitude = value.gpsAltitude
            resultList.gpsLatitude = value.gpsLatitude
            resultList.gpsLongitude = value.gpsLongitude
            resultList.gpsVerticalAccuracy = value.gpsVerticalAccuracy
            resultList.hrArray = value.hrArray
            resultList.id = value.id
            resultList.memo = value.memo
            resultList.modified = DateFormatUtil.getFormatDateToStr(mContext.resources, value.modified, "yyyy-MM-dd'T'HH:mm:ssZ")
            resultList.moduleVersion = value.moduleVersion
            resultList.user = value.user
            // The fully filled entity goes to the listener, which decides what the detail step
            // does with it.
            mListener.sendToDetail(resultList)
        }
    }
    /**
     * The placeholder label uses the sub text color, so it looks different from a real tag name
     * shown in text_color.
     */
    private fun showNoTag(vh: HistorySelectdayViewHolder?) {
        vh?.mSelectDayNewTag!!.text = mContext.resources.getString(R.string.history_calendar_select_day_no_tag)
        vh?.mSelectDayNewTag!!.setTextColor(mContext.resources.getColor(R.color.sub_text_color))
    }
}
