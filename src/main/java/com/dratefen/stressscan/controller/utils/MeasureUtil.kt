/*
 * Maps measurement answers and stress levels to display resources, and works out age and a
 * feeling-gap message. getQuestionFlg sorts answer IDs into the sleep, feeling or pose question
 * groups. The getStress* functions all use the same bands (1–25, 26–50, 51–75, 76–99 and exactly
 * 100) and return a color, string or drawable resource ID for the band. Any level outside 1..100
 * gets 0. getUserAge and getFeelingTipsText stand apart and share no state with the other
 * functions.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context

import com.dratefen.stressscan.R
import com.dratefen.stressscan.model.enumerate.BaseSetting

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object MeasureUtil {


    /**
     * Groups are checked in order (sleep, then feeling, then pose), so an ID that is in more than
     * one group gets the first group's flag; an ID in no group returns 0.
     */
    fun getQuestionFlg(id: Int):Int{

        var questionFlg = 0

        if(    (id == BaseSetting.MeasureAnswerID.SLEEP03.answerID)
            || (id == BaseSetting.MeasureAnswerID.SLEEP46.answerID)
            || (id == BaseSetting.MeasureAnswerID.SLEEP79.answerID)
            || (id == BaseSetting.MeasureAnswerID.SLEEP10.answerID)){
            questionFlg = BaseSetting.MeasureQuestionFlg.SLEEP.questionFlg

        }else if((id == BaseSetting.MeasureAnswerID.FEELINGPOSITIVE.answerID)
            || (id == BaseSetting.MeasureAnswerID.FEELINGNEGATIVE.answerID)
            || (id == BaseSetting.MeasureAnswerID.FEELINGNORMAL.answerID)){
            questionFlg = BaseSetting.MeasureQuestionFlg.FEELING.questionFlg

        }else if((id == BaseSetting.MeasureAnswerID.POSESTAND.answerID)
            || (id == BaseSetting.MeasureAnswerID.POSESIT.answerID)
            || (id == BaseSetting.MeasureAnswerID.POSELIEFLAT.answerID)){
            questionFlg = BaseSetting.MeasureQuestionFlg.POSE.questionFlg
        }

        return questionFlg
    }

    //ストレスレベルから色を返却
    fun getStressColor(stressLevel: Int):Int{
        var colorID = 0

        // Band edges are inclusive: 25 gives stress_lowest and 26 gives stress_low. A level of 0,
        // a negative level or one above 100 matches no band, so 0 is returned, which no generated
        // resource ID equals.
        if(stressLevel in 1..25){
            colorID = R.color.stress_lowest
        }else if(stressLevel in 26..50){
            colorID = R.color.stress_low
        }else if(stressLevel in 51..75){
            colorID = R.color.stress_high
        }else if(stressLevel in 76..99){
            colorID = R.color.stress_highest
        }else if(stressLevel == 100){
            colorID = R.color.stress_100
        }

        return colorID

    }

    //ストレスレベルから色を返却 --> tab_backgoundに設定するもの
    fun getStressColorTabBack(stressLevel: Int):Int{
        var colorID = 0

        // This uses the same bands as getStressColor, so the tab background for a level matches
        // the foreground color for that level.
        if(stressLevel in 1..25){
            colorID = R.color.stress_lowest_tab_back
        }else if(stressLevel in 26..50){
            colorID = R.color.stress_low_tab_back
        }else if(stressLevel in 51..75){
            colorID = R.color.stress_high_tab_back
        }else if(stressLevel in 76..99){
            colorID = R.color.stress_highest_tab_back
        }else if(stressLevel == 100){
            colorID = R.color.stress_100_tab_back
        }

        return colorID

    }

    //ストレスレベルから文字列を返却
    fun getStressString(stressLevel: Int):Int{
        var stringsID = 0

        // A level of 100 gets its own stress_max text, not the 76–99 text.
        if(stressLevel in 1..25) {
            stringsID = R.string.stress_lowest
        }else if(stressLevel in 26..50){
            stringsID = R.string.stress_low
        }else if(stressLevel in 51..75){
            stringsID = R.string.stress_high
        }else if(stressLevel in 76..99){
            stringsID = R.string.stress_highest
        }else if(stressLevel == 100){
            stringsID = R.string.stress_max
        }

        return stringsID

    }

    //ストレスレベルから顔画像を返却
    fun getStressFaceImage(stressLevel: Int):Int{
        var drawableID = 0

        // The face drawable follows the same bands as the color; outside 1..100 the result is 0.
        if(stressLevel in 1..25) {
            drawableID = R.drawable.ic_20
        }else if(stressLevel in 26..50){
            drawableID = R.drawable.ic_40
        }else if(stressLevel in 51..75){
            drawableID = R.drawable.ic_60
        }else if(stressLevel in 76..99){
            drawableID = R.drawable.ic_80
        }else if(stressLevel == 100){
            drawableID = R.drawable.icon_100
        }

        return drawableID
    }

    //ストレスレベルからカレンダー用の顔画像を返却
    fun getStressCalendarFaceImage(stressLevel: Int):Int{
        var drawableID = 0

        // These are the calendar variants of the faces, banded the same way as getStressFaceImage.
        if(stressLevel in 1..25) {
            drawableID = R.drawable.ic_cal_20
        }else if(stressLevel in 26..50){
            drawableID = R.drawable.ic_cal_40
        }else if(stressLevel in 51..75){
            drawableID = R.drawable.ic_cal_60
        }else if(stressLevel in 76..99){
            drawableID = R.drawable.ic_cal_80
        }else if(stressLevel == 100){
            drawableID = R.drawable.ic_cal_100
        }

        return drawableID
    }

    /**
     * Returns the list variants of the face drawables, banded the same way as getStressFaceImage,
     * with 0 outside 1..100.
     */
    fun getStressSelectDayFaceImage(stressLevel: Int):Int{
        var drawableID = 0

        if(stressLevel in 1..25) {
            drawableID = R.drawable.ic_list_20
        }else if(stressLevel in 26..50){
            drawableID = R.drawable.ic_list_40
        }else if(stressLevel in 51..75){
            drawableID = R.drawable.ic_list_60
        }else if(stressLevel in 76..99){
            drawableID = R.drawable.ic_list_80
        }else if(stressLevel == 100){
            drawableID = R.drawable.ic_list_100
        }

        return drawableID
    }


    //年齢算出
    fun getUserAge(birthdate: String):Int{

        // The pattern "yyyy-M-d" accepts one- or two-digit months and days. The parser is lenient
        // by default, so an out-of-range month rolls into the next year, and text it cannot read
        // throws ParseException.
        val parsedBirthdate = SimpleDateFormat("yyyy-M-d").parse(birthdate)
        val birth = Calendar.getInstance()
        birth.time = parsedBirthdate

        val cal = Calendar.getInstance()
        cal.time = Date()

        // Calendar.MONTH counts from 0 on both sides, so the comparison still holds. For example,
        // a year difference of 34 drops to 33 when today falls in the birth month but one day
        // before the birth day.
        var age = cal.get(Calendar.YEAR) - birth.get(Calendar.YEAR)

        if (cal.get(Calendar.MONTH) < birth.get(Calendar.MONTH)) {
            age--
        } else if (cal.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && cal.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            age--
        }

        return age

    }


    fun getFeelingTipsText(context: Context, expect:Int, result:Int):String {

        // Example: expect 40 and result 55 give lag 15 and prefix "+". That is over 10, so the
        // difference text is used. Expect 50 and result 45 give lag 5 with "-" and the near text.
        // Equal values use the match text, which takes no format arguments.
        var lag = Math.abs(expect-result)
        val lagText:String
        val prefix:String
        if(result > expect){
            prefix = "+"
        }else if(result < expect){
            prefix = "-"
        }else{
            prefix = ""
        }

        if(lag == 0){
            lagText = context.resources.getString(R.string.result_subjective_match)
        }else if(lag <= 10){
            lagText = context.resources.getString(R.string.result_subjective_near, prefix, lag)
        }else{
            lagText = context.resources.getString(R.string.result_subjective_difference, prefix, lag)
        }

        return lagText
    }

}
