/*
 * Provides a fixed pager of three "new release" pages, each backed by a NewReleaseFragment created
 * with its page index stored in its arguments. The fragment stores its context in onAttach and
 * inflates one shared layout in onCreateView. In onStart it fills the image, title and message by
 * page index, so all three pages share a single layout and differ only in resources.
 */
package com.dratefen.stressscan.view.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dratefen.stressscan.R

class NewReleasePagerAdapter(val mFm: FragmentManager) : FragmentPagerAdapter(mFm) {

    /**
     * Only positions 0–2 produce a page. getCount returns 3, so the pager never asks for the null
     * branch.
     */
    override fun getItem(position: Int): Fragment? {
        return when(position){
            0, 1, 2 -> NewReleaseFragment.newInstance(position)
            else -> null
        }
    }

    override fun getCount(): Int {
        return 3
    }

    /************************子ページフラグメント********************/
    class NewReleaseFragment : Fragment(){
        /**
         * Set in onAttach, which runs before onStart, so the reads in onStart find it initialised.
         */
        private lateinit var mContext:Context

        override fun onAttach(context: Context) {
            super.onAttach(context)
            mContext = context
        }

        companion object {
            fun newInstance(page: Int): NewReleaseFragment{
                val fragment = NewReleaseFragment()
                val bundle = Bundle()
                // This key must match the one read in onStart.
                bundle.putInt("new_release_page", page)
                fragment.arguments = bundle
                return fragment
            }
        }

        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater?.inflate(R.layout.fragment_new_release, container, false)
        }

        /**
         * This runs on every start of the fragment, so the bitmap is decoded and the texts are set
         * again each time the page returns.
         */
        override fun onStart() {
            super.onStart()
            // getInt returns 0 when the key is absent, which would show the first page's content.
            val page = arguments.getInt("new_release_page")
            // A page value outside 0–2 leaves the layout's default content untouched.
            when(page){
                //ストレス気づけるリリース
                0 -> {
                    (view.findViewById<ImageView>(R.id.iv_new_release_image))
                            .setImageBitmap(BitmapFactory.decodeResource(mContext.resources, R.drawable.new_release_feeling_stress))
                    (view.findViewById<TextView>(R.id.tv_new_release_title))
                            .text = mContext.resources.getString(R.string.new_release_stress_title)
                    (view.findViewById<TextView>(R.id.tv_new_release_message))
                            .text = mContext.resources.getString(R.string.new_release_stress_message)
                }
                //タグ機能リリース
                1 -> {
                    (view.findViewById<ImageView>(R.id.iv_new_release_image))
                            .setImageBitmap(BitmapFactory.decodeResource(mContext.resources, R.drawable.new_release_tag))
                    (view.findViewById<TextView>(R.id.tv_new_release_title))
                            .text = mContext.resources.getString(R.string.new_release_tag_title)
                    (view.findViewById<TextView>(R.id.tv_new_release_message))
                            .text = mContext.resources.getString(R.string.new_release_tag_message)
                }
                // タグ一覧画面リリース
                2 -> {
                    (view.findViewById<ImageView>(R.id.iv_new_release_image))
                            .setImageBitmap(BitmapFactory.decodeResource(mContext.resources, R.drawable.new_release_tag_list))
                    (view.findViewById<TextView>(R.id.tv_new_release_title))
                            .text = mContext.resources.getString(R.string.new_release_tag_list_title)
                    (view.findViewById<TextView>(R.id.tv_new_release_message))
                            .text = mContext.resources.getString(R.string.new_release_tag_list_message)
                }
            }
        }
    }
}
