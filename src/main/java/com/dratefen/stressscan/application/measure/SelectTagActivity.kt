/*
 * Lets the user pick tags in two groups, starting from the lists the caller passed in, and returns
 * them. TagAdapter calls back through TagChangeListener to add or remove entries in firstTags and
 * secondTags. tagIds holds the ids given to the adapter as its selected set. The complete button
 * returns RESULT_OK with both lists, and back returns RESULT_CANCELED.
 */
package com.dratefen.stressscan.application.measure

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.dratefen.stressscan.R
import com.dratefen.stressscan.application.BaseActivity
import com.dratefen.stressscan.application.widgets.TagAdapter
import com.dratefen.stressscan.application.widgets.TagAdapter.TagChangeListener
import com.dratefen.stressscan.data.entity.KarteTagData
import com.dratefen.stressscan.data.entity.RecordValue
import com.dratefen.stressscan.data.entity.TagData
import app.common.core.repository.StressTagManager
import app.common.core.util.IntentExtra
import kotlinx.android.synthetic.main.activity_select_tag.*

class SelectTagActivity : BaseActivity(), TagChangeListener,View.OnClickListener {

    private var firstTags: ArrayList<TagData> = ArrayList()
    private var secondTags: ArrayList<TagData> = ArrayList()
    // Rebuilt only in onCreate and onTagAdded. Select and deselect do not touch it, so it holds
    // the ids as of the last adapter build.
    private var tagIds:ArrayList<Int> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_tag)
        val tagList = intent.getSerializableExtra(IntentExtra.MEASURE_TAG_LIST.key) as KarteTagData
        this.firstTags = tagList.firstTags
        this.secondTags = tagList.secondTags

        for (tag:TagData in this.firstTags){
            this.tagIds.add(tag.id)
        }

        for (tag:TagData in this.secondTags){
            this.tagIds.add(tag.id)
        }

        initRecyclerView()
    }

    override fun onBackPressed() {
        // KarteActivity ignores any result that is not RESULT_OK.
        this.setResult(Activity.RESULT_CANCELED, Intent())
        this.finish()
    }

    private fun initRecyclerView(){

        ly_measure_tag_complete.setOnClickListener(this)

        ly_measure_tag_list.setHasFixedSize(true)
        // Tags are laid out in three columns.
        ly_measure_tag_list.layoutManager = GridLayoutManager(this, 3)

        loadTagAdapter()
    }

    override fun onTagSelected(tagData: TagData, second: Boolean) {
        if (second) {
            this.secondTags.add(tagData)
        } else {
            this.firstTags.add(tagData)
        }
    }

    // Removes only the first entry with a matching id. If no entry matches, the list stays the
    // same.
    override fun onTagDeselected(tagData: TagData, second: Boolean) {
        if (second) {
            for (i in 0..(secondTags.size - 1)) {
                if (secondTags[i].id == tagData.id) {
                    secondTags.removeAt(i)
                    break
                }
            }
        } else {
            for (i in 0..(firstTags.size - 1)) {
                if (firstTags[i].id == tagData.id) {
                    firstTags.removeAt(i)
                    break
                }
            }
        }
    }

    // The new tag is saved, then the adapter is rebuilt from storage so it shows up. Ids of the
    // current selections replace tagIds first so the rebuilt adapter gets them.
    override fun onTagAdded(value: RecordValue) {
        StressTagManager(this).save(value)
        tagIds.clear()
        for (tagData in firstTags) {
            tagIds.add(tagData.id)
        }
        for (tagData in secondTags){
            tagIds.add(tagData.id)
        }
        loadTagAdapter()
    }

    override fun onClick(view: View?) {
        val intent = Intent()
        // Returns the same list objects that the callbacks changed.
        intent.putExtra(IntentExtra.MEASURE_TAG_LIST.key,KarteTagData(firstTags,secondTags))
        this.setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    private fun loadTagAdapter(){
        val values = StressTagManager(this).load()
        // The extra action slot appears only while there are fewer than 10 custom tags. For
        // example, 12 tags with 9 custom gives 13 adapter items, and with 10 custom it gives 12.
        val showActions = values.customTagCount < 10
        var tagNum = values.tags.size
        if (showActions) tagNum ++
        ly_measure_tag_list.adapter = TagAdapter(this, tagNum, values.tags, this.tagIds, showActions, this)
    }


}
