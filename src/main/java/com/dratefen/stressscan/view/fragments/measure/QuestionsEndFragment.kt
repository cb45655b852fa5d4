/*
 * Shows the closing text of the question pages, taken by position from a list of texts handed in
 * through arguments, and keeps that list one entry ahead. On each start it shows the entry at the
 * current position. When no entry follows it, a random one is requested from the API; an id
 * already used is requested again, and a new one is appended to both lists. At position 0 a
 * delayed callback then tells the listener to move on, passing a flag that is set when a new entry
 * was appended and cleared on a failed request.
 */
package com.dratefen.stressscan.view.fragments.measure

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.utils.Const
import com.dratefen.stressscan.model.api.StressScanApi
import com.dratefen.stressscan.model.api.StressScanModel
import com.dratefen.stressscan.model.entity.RandomMameEntity
import com.dratefen.stressscan.view.adapters.MeasureQuestionsPagerAdapter

import java.util.ArrayList

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

/**
 * ストレスチェック質問の終了エリア
 *
 */
class QuestionsEndFragment : Fragment() {

    private lateinit var mContext: Context

    /**
     * Texts indexed by position: the entry at mNowRandomPosition is displayed and the one after it
     * is fetched ahead.
     */
    private var mRandomMameList: ArrayList<RandomMameEntity>? = null
    /**
     * Ids already appended, scanned by setMameRandom so the same text is not added twice.
     */
    private var mRandomSetList: ArrayList<Int>? = null
    private var mNowRandomPosition = 0
    private var mListener: MeasureQuestionsPagerAdapter.MeasureQuestionsPagerDelegate? = null
    /**
     * Starts false, becomes true only when setMameRandom appends a new entry, and becomes false
     * again on a request error.
     */
    private var nextMoveFlg = false
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * fragment; onDestroy clears its pending posts.
     */
    private val mHandler = Handler()
    private val subscriptions = CompositeSubscription()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // A fragment recreated from its arguments has no listener of its own; the pager's listener
        // is its activity.
        mListener = mListener ?: context as? MeasureQuestionsPagerAdapter.MeasureQuestionsPagerDelegate
    }

    // A move or fetch still pending when the fragment goes is dropped.
    override fun onDestroy() {
        mHandler.removeCallbacksAndMessages(null)
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    /**
     * Runs on every start, so each return to the foreground re-reads the arguments and repeats
     * initView, including its fetch check and, at position 0, another delayed move.
     */
    override fun onStart() {
        super.onStart()
        //ランダム文言一覧を取得
        mRandomMameList = arguments.getSerializable("randomMameList") as ArrayList<RandomMameEntity>
        //今まで設定したランダム文言のID一覧
        mRandomSetList = arguments.getSerializable("randomSetList") as ArrayList<Int>
        //今までのランダム文言設定数
        mNowRandomPosition = arguments.getInt("nowRandomPosition")
        //初期化
        initView(view!!)
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_measure_question_end_area, container, false)
    }

    /**
     * 初期化
     * 診断終了後 & 初回のランダム選択
     */
    private fun initView(view: View) {

        val txtQuestionEnd = view.findViewById(R.id.tv_question_end_txt) as TextView

        try {
            // If the list has no entry at this position the exception is swallowed and the
            // layout's own text stays.
            txtQuestionEnd.text = (mRandomMameList?.get(mNowRandomPosition) as RandomMameEntity).body
        } catch (e: IndexOutOfBoundsException) {
        }

        // Probes position + 1 only for its exception: with a list of size 1 and position 0, get(1)
        // throws and one new text is requested. A null list yields null here, so nothing is
        // fetched.
        try {
            //次のランダム文言が未取得なら取得
            mRandomMameList?.get(mNowRandomPosition + 1)
        } catch (e: IndexOutOfBoundsException) {
            setMameRandom()
        }

        //１番目のランダム選択の場合は
        if (mNowRandomPosition == 0) {
            delayNextMame()
        }

    }

    /**
     * 今のランダム文言から指定時間後次へ移動させる
     */
    fun delayNextMame() {

        // nextMoveFlg is read when the callback runs, so a fetch that finishes within the delay is
        // reported.
        mHandler.postDelayed({
            //delay実行後実行したい処理
            mListener?.nextRandomMame(mNowRandomPosition, nextMoveFlg)

            Timber.i("mame postDelayed")
        },
                Const.MAME_MOVE_MSEC.toLong())

        Timber.i("mame start position is = " + mNowRandomPosition)
    }

    /**
     * ランダム表示文章のランダム取得
     * バッティング時は再取得
     */
    private fun setMameRandom() {
        // The request runs on a new thread and its callbacks come back on the main thread, where
        // the lists and flag change. In RxJava 1, adding to a composite that onDestroy already
        // unsubscribed cancels the new request at once.
        subscriptions.add(StressScanModel.getRestAdapter().create(StressScanApi::class.java).getRandomMame()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<RandomMameEntity> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable?) {
                        nextMoveFlg = false
                    }

                    override fun onNext(randomMame: RandomMameEntity) {

                        //すでにそのIdで設定済みかどうかの判定
                        var setFlg = false
                        // Linear scan of used ids; a match means the API returned a text already
                        // in the list.
                        for (setId in mRandomSetList as ArrayList<Int>) {
                            if (randomMame.id == setId) {
                                setFlg = true
                                break
                            }
                        }

                        // Each duplicate starts another request, also added to subscriptions, so
                        // onDestroy cancels it too.
                        if (setFlg) {
                            //バッティング時は再取得
                            setMameRandom()
                        } else {
                            // Appended at the end. With size 1 and position 0 it lands at index 1,
                            // right after the shown entry.
                            mRandomMameList?.add(randomMame)
                            mRandomSetList?.add(randomMame.id!!)
                            nextMoveFlg = true
                        }
                    }
                }))
    }

    companion object {

        /**
         * Fragmentの生成処理
         */
        fun newInstance(randomMameList: ArrayList<RandomMameEntity>,
                        randomSetList: ArrayList<Int>,
                        nowRandomPosition: Int,
                        listener: MeasureQuestionsPagerAdapter.MeasureQuestionsPagerDelegate): QuestionsEndFragment {
            val fragment = QuestionsEndFragment()
            var bundle = Bundle()
            // The lists and position go into arguments under the keys onStart reads; the listener
            // is kept only in the field.
            bundle.putSerializable("randomMameList", randomMameList)
            bundle.putSerializable("randomSetList", randomSetList)
            bundle.putInt("nowRandomPosition", nowRandomPosition)
            fragment.setArguments(bundle)
            fragment.mListener = listener
            return fragment
        }
    }
}
