/*
 * Shows a per-tag summary of saved measurement results as a list. initView reads every stored
 * result from Realm and adds each result's stress level and average heart rate into running totals
 * keyed by tag id, with key 0 collecting every result. It then turns the totals into averages and
 * gives them to HistoryTabTagListAdapter. onAttach must run first, because it creates the Realm
 * wrapper that initView reads. onResume calls initView each time the fragment returns, so the list
 * is rebuilt from the database every time.
 */
package com.dratefen.stressscan.view.fragments.history

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.db.RealmWrapper
import com.dratefen.stressscan.model.db.ResultListEntityDB
import com.dratefen.stressscan.model.db.TagEntityDB
import com.dratefen.stressscan.view.activities.MeasureTagActivity
import com.dratefen.stressscan.view.adapters.HistoryTabTagListAdapter
import com.dratefen.stressscan.view.widgets.SpacingItemDecoration

import java.util.TreeMap

import kotlin.math.ceil
import kotlin.properties.Delegates

class TagTabFragment : Fragment() {

    //メンバ
    private var mContext: Context? = null
    /**
     * Delegates.notNull throws if this is read before onAttach assigns it.
     */
    private var realmWrapper: RealmWrapper by Delegates.notNull()

    /**
     * Tracks whether the spacing decoration is already on the current RecyclerView, so that
     * resumes do not stack extra spacing.
     */
    private var isRecyclerViewInitialized = false

    /**
     * onAttach(activitybクラス）
     * アクティビティクラスとリンクするタイミング：
     * フラグメントがアクティビティと紐づいた時に呼ばれる。
     *
     * ここで初期化する物は何か：
     *  フラグメント間でやり取りするリソース等
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // initView reads this context with !!, so initView works only while the fragment is
        // attached.
        this.mContext = context

        //Realm
        realmWrapper = RealmWrapper(context)
    }

    /**
     * onCreateView（フラグメントクラス）：
     * 最初のフラグメント描画時に呼ばれる。
     * ここでレイアウトの設定などする
     * ここで初期化する物は何か：
     *  フラグメント内部で使用するリソース(inflaterなど)
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater?.inflate(R.layout.fragment_history_tab_tag, container, false)
        // A new view's list has no spacing decoration yet.
        isRecyclerViewInitialized = false
        // The view returned here is what initView later reaches through view!!, so initView must
        // not run before this method.
        return rootView
    }

    /*
     * Resume
     */
    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume shows results and tags that were saved while the fragment was
        // in the background.
        initView()
    }

    /**
     * 画面の初期値設定
     */
    fun initView() {
        // TreeMap keeps the keys in ascending order, so ties in the later stable sort stay in
        // ascending tag id order.
        val tagMap = TreeMap<Int, TagList>()
        //タグリスト（表示用）
        val tagDataList: ArrayList<ResultTagList> = arrayListOf()

        //Realmから保存済タグリスト取得
        val dbTagList = realmWrapper.realm.where(TagEntityDB::class.java).findAll()
        //Realmから結果リスト取得
        val results = realmWrapper.realm.where(ResultListEntityDB::class.java).findAllSorted(ResultListEntityDB::created.name)

        for (resultListDB in results) {
            //Tags集計（カスタムタグ)
            for (tag in resultListDB.tags) {
                // Tag ids are stored as strings; toInt throws on any non-numeric value.
                if (tag.tags?.isNotEmpty() == true) {
                    //有効なタグ？
                    var isSaved = false
                    for (t in dbTagList) {
                        if (tag.tags!!.toInt() == t.id) {
                            isSaved = true
                        }
                    }

                    // A custom tag counts only if its id still matches a saved TagEntityDB row, so
                    // results from deleted tags are skipped. Common tags below have no such check.
                    if (isSaved) {
                        //集計マップに無い場合
                        val id = tag.tags!!.toInt()
                        // A missing stress level or heart rate adds 0 but still raises the count,
                        // which lowers the average.
                        if (!tagMap.containsKey(id)) {
                            //マップに登録
                            tagMap[id] = TagList(id, 1, resultListDB.stressLevel?.toInt() ?: 0, resultListDB.averageHeartRate?.toFloat() ?: 0f)
                        }
                        else {
                            //既にマップに登録されている場合は値更新
                            val tagData = tagMap[id]

                            // TagList is immutable, so each update replaces the entry with new
                            // sums.
                            tagMap[id] = TagList(id, tagData!!.count + 1, tagData.allStress + (resultListDB.stressLevel?.toInt() ?: 0), tagData.allHeart + (resultListDB.averageHeartRate?.toFloat() ?: 0f))
                        }
                    }
                }
            }
            //Tags集計（共通タグ)
            for (tag in resultListDB.commonTags) {
                if (tag.commonTag?.isNotEmpty() == true) {
                    //集計マップに無い場合
                    val id = tag.commonTag!!.toInt()
                    if (!tagMap.containsKey(id)) {
                        //マップに登録
                        tagMap[id] = TagList(id, 1, resultListDB.stressLevel?.toInt() ?: 0, resultListDB.averageHeartRate?.toFloat() ?: 0f)
                    }
                    else {
                        //既にマップに登録されている場合は値更新
                        val tagData = tagMap[id]

                        tagMap[id] = TagList(id, tagData!!.count + 1, tagData.allStress + (resultListDB.stressLevel?.toInt() ?: 0), tagData.allHeart + (resultListDB.averageHeartRate?.toFloat() ?: 0f))
                    }
                }
            }

            //すべて分のデータ追加（No:０）
            if (!tagMap.containsKey(0)) {
                //マップに登録
                tagMap[0] = TagList(0, 1, resultListDB.stressLevel?.toInt() ?: 0, resultListDB.averageHeartRate?.toFloat() ?: 0f)
            }
            else {
                //既にマップに登録されている場合は値更新
                val tagData = tagMap[0]

                // Key 0 counts every result once, whatever its tags are, and so gives the overall
                // totals.
                tagMap[0] = TagList(0, tagData!!.count + 1, tagData.allStress + (resultListDB.stressLevel?.toInt() ?: 0), tagData.allHeart + (resultListDB.averageHeartRate?.toFloat() ?: 0f))
            }
        }

        //マップ分データを取り出す
        val sortedList = tagMap.entries.sortedWith(Comparator { (_, v1), (_, v2) ->
            //All除外ソート（回数ベース)
            if (v1.tagNo == 0) 1 else if (v2.tagNo == 0) -1 else v2.count.compareTo(v1.count)
        })

        //メンバへ詰め直し
        for (entry in sortedList) {
            // The comparator puts the key 0 entry last and sorts all other entries by count,
            // highest first.
            val tagData = entry.value

            val tagNo = tagData.tagNo
            val count = tagData.count
            // Example: allStress 7 with count 2 gives 3.5.
            val averageStress: Double = tagData.allStress.toDouble() / tagData.count
            // The ceiling is applied to the summed heart rate before division. For example, a
            // total of 145.2 over 2 results gives ceil 146 / 2 = 73.0.
            val averageHeart: Double = ceil(tagData.allHeart.toDouble()) / tagData.count

            tagDataList.add(ResultTagList(tagNo, count, averageStress, averageHeart))
        }

        // More than one entry means at least one real tag besides the overall entry 0, so the
        // "none" image is hidden.
        if (tagMap.size > 1) {
            //タグの集計結果がある場合
            (view!!.findViewById(R.id.iv_history_tab_tag_none) as ImageView).visibility = View.GONE
        } else {
            //タグの集計結果空の場合
            (view!!.findViewById(R.id.iv_history_tab_tag_none) as ImageView).visibility = View.VISIBLE
        }

        //設定からタグ情報取得
        val settingTagData = MeasureTagActivity.getTagList(mContext!!, realmWrapper)

        //RecyclerView
        val resultListView = view!!.findViewById(R.id.lv_history_tab_tag) as RecyclerView
        //固定（高さ、幅が動的に変化しない場合)
        resultListView.setHasFixedSize(true)
        //Adapter設定
        val lLayoutManager = LinearLayoutManager(mContext)
        resultListView.layoutManager = lLayoutManager
        // A new adapter is set on each call, which replaces the earlier data in full.
        resultListView.adapter = HistoryTabTagListAdapter(mContext!!, settingTagData.tagDataList, tagDataList)
        if (!isRecyclerViewInitialized) {
            isRecyclerViewInitialized = true
            //リストのマージン調整
            val density = resultListView.resources.displayMetrics.density
            // Converts 2 dp to pixels. For example, a density of 3.0 gives 6 px.
            val spacing = (2 * density).toInt()
            resultListView.addItemDecoration(SpacingItemDecoration(spacing))
        }

        // With no results at all, the list is hidden, even though the overall entry would be
        // absent anyway.
        if (results.size == 0) {
            //履歴ゼロの場合
            resultListView.visibility = View.GONE
        }
        else {
            resultListView.visibility = View.VISIBLE
        }
    }

    /**
     * Holds the running sums for one tag while the map is being built.
     */
    data class TagList(
            val tagNo: Int = 0,
            val count: Int = 0,
            val allStress: Int = 0,
            val allHeart: Float = 0f
    )

    /**
     * Holds the per-tag averages that the adapter displays.
     */
    data class ResultTagList(
            val tagNo: Int = 0,
            val count: Int = 0,
            val averageStress: Double = 0.0,
            val averageHeart: Double = 0.0
    )
}
