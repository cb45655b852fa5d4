/*
 * Keeps app settings, profile values, three notification slots, timers and secrets in one private
 * preferences file named "settings". Token, user id and database key are passed through
 * KeyUtil.encrypt before storage and KeyUtil.decrypt on read, and the token and key are stored as
 * two parts split at 192 characters. The token and id getters move a plain value still held under
 * the older key into the encrypted keys, then blank the plain key. The time-gated getters record
 * the current time on their first call and afterwards report whether a fixed interval has passed.
 * Several getters write as a side effect, so reading can change what is stored.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.google.gson.Gson

import java.security.SecureRandom
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Holds no mutable state of its own; every value lives in the preferences file, so all callers
 * with any Context see the same data.
 */
object SharedPreferencesUtil {

	// Preferenceオブジェクト
	private fun getSharedPreferences(context: Context): SharedPreferences {
		// Every key in this object goes to this single file, so key names must stay unique across
		// all the groups below.
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
	}

	// 前回同期日の保存
	fun setLastSync(context: Context, lastSyncDate: String) {
		// Preferenceに各項目をセットする
		getSharedPreferences(context).edit().putString(PREF_LASTSYNC, lastSyncDate).commit()
	}

	// 前回同期日の取得
	fun getLastSync(context: Context): String {
		// Preferenceから日付を取得する
		return getSharedPreferences(context).getString(PREF_LASTSYNC, "")
	}

	// TOKEN
	fun setToken(context: Context, token: String) {
		// Preferenceに各項目をセットする
		if (token.isNotEmpty()) {
			// The token is split so each encrypted piece stays at most 192 characters; for example
			// a 300-character token becomes a 192-character first part and a 108-character second
			// part, while a 192-character token stays whole with an empty second part.
			var token1 = token
			var token2 = ""
			if (token1.length > 192) {
				token1 = token.substring(0, 192)
				token2 = token.substring(192,token.length)
			}

			val encryptToken1 = KeyUtil.encrypt(token1, context)
			// An empty second part is stored as an empty string, not encrypted, so getToken can
			// skip decrypting it.
			val encryptToken2 = if (token2.isNotEmpty()) KeyUtil.encrypt(token2, context) else ""
			setEncryptToken(context,encryptToken1,encryptToken2)
			// Blanks the plain-text key once the encrypted parts are written, so only the
			// encrypted copy remains.
			getSharedPreferences(context).edit().putString(COM_TOKEN, "").commit()
		} else {
			// An empty token clears the plain key and both encrypted parts, removing any stored
			// token.
			getSharedPreferences(context).edit().putString(COM_TOKEN, "").commit()
			getSharedPreferences(context).edit().putString(COM_TOKEN_ENC1, "").commit()
			getSharedPreferences(context).edit().putString(COM_TOKEN_ENC2, "").commit()
		}
	}
	/**
	 * Overwrites both parts together; passing an empty second part clears a stale second part left
	 * by an earlier, longer token.
	 */
	fun setEncryptToken(context: Context, encryptToken1: String, encryptToken2: String) {
		// Preferenceに各項目をセットする
		getSharedPreferences(context).edit().putString(COM_TOKEN_ENC1, encryptToken1).commit()
		getSharedPreferences(context).edit().putString(COM_TOKEN_ENC2, encryptToken2).commit()
	}
	fun getToken(context: Context): String {
		var token = getSharedPreferences(context).getString(COM_TOKEN, "")
		val encryptToken1 = getSharedPreferences(context).getString(COM_TOKEN_ENC1, "")
		val encryptToken2 = getSharedPreferences(context).getString(COM_TOKEN_ENC2, "")
		// No encrypted parts yet: the plain value, possibly empty, is handed to setToken, which
		// encrypts it and blanks the plain key, while this call still returns the plain value.
		if (encryptToken1.isEmpty() && encryptToken2.isEmpty()) {
			setToken(context,token)
		} else {
			// Each part is decrypted on its own and empty parts are skipped, because setToken
			// encrypted them separately.
			val decryptToken1 = if (encryptToken1.isNotEmpty())
				KeyUtil.decrypt(encryptToken1, context) else ""
			val decryptToken2 = if (encryptToken2.isNotEmpty())
				KeyUtil.decrypt(encryptToken2, context) else ""
			// A leftover plain token is only blanked; the encrypted parts are kept.
			if (token.isNotEmpty()) {
				getSharedPreferences(context).edit().putString(COM_TOKEN, "").commit()
			}
			// Joining the parts in order rebuilds the full token that setToken split at 192
			// characters.
			token = decryptToken1 + decryptToken2
		}
		// Preferenceから情報を取得する
		return token
	}

	// ME_ID
	fun setMeId(context: Context, id: String) {
		// Preferenceに各項目をセットする
		if (id.isNotEmpty()) {
			// Unlike setToken, an empty id leaves any existing encrypted id in place; only the
			// plain key below is blanked.
			val encryptID = KeyUtil.encrypt(id, context)
			setEncryptMeId(context,encryptID)
		}

		// Runs for empty and non-empty ids alike, so the plain key is always blank after this
		// call.
		getSharedPreferences(context).edit().putString(ME_ID, "").commit()
	}
	fun setEncryptMeId(context: Context, encryptID: String) {
		// Preferenceに各項目をセットする
		getSharedPreferences(context).edit().putString(ME_ID_ENC, encryptID).commit()
	}
	fun getMeId(context: Context): String {
		var id = getSharedPreferences(context).getString(ME_ID, "")
		val encryptID = getSharedPreferences(context).getString(ME_ID_ENC, "")
		// No encrypted id yet: the plain value is migrated through setMeId and still returned for
		// this call.
		if (encryptID.isEmpty()) {
			setMeId(context, id)
		} else {
			val decryptID = KeyUtil.decrypt(encryptID, context)
			if (id.isNotEmpty()) {
				// Passing an empty id only blanks the leftover plain key; the encrypted id is
				// kept.
				setMeId(context, "")
			}
			id = decryptID
		}
		return id
	}

	// 生年月
	fun setBirth(context: Context, birth: String) {
		// Preferenceに各項目をセットする
		getSharedPreferences(context).edit().putString(ME_BIRTH, birth).commit()
	}
	fun getBirth(context: Context): String {
		// Preferenceから情報を取得する
		return getSharedPreferences(context).getString(ME_BIRTH, "")
	}

	// 性別
	fun setGender(context: Context, gender: String) {
		// Preferenceに各項目をセットする
		getSharedPreferences(context).edit().putString(ME_GENDER, gender).commit()
	}
	fun getGender(context: Context): String {
		// Preferenceから情報を取得する
		return getSharedPreferences(context).getString(ME_GENDER, "")
	}

	// 通知設定
	fun setNotificationPermission(context: Context, permission: String, no: Int) {
		// Preferenceに各項目をセットする
		when (no) {
			1 -> {
				getSharedPreferences(context).edit().putString(NOTIFICATION_PERMISSION, permission).commit()
			}
			2 -> {
				getSharedPreferences(context).edit().putString(NOTIFICATION_PERMISSION2, permission).commit()
			}
			3 -> {
				getSharedPreferences(context).edit().putString(NOTIFICATION_PERMISSION3, permission).commit()
			}
		}
	}
	fun getNotificationPermission(context: Context, no: Int): String {
		// Preferenceから情報を取得する
		return when (no) {
			1 -> {
				getSharedPreferences(context).getString(NOTIFICATION_PERMISSION, "")
			}
			2 -> {
				getSharedPreferences(context).getString(NOTIFICATION_PERMISSION2, "")
			}
			3 -> {
				getSharedPreferences(context).getString(NOTIFICATION_PERMISSION3, "")
			}
			else -> {
				getSharedPreferences(context).getString(NOTIFICATION_PERMISSION, "")
			}
		}
	}

	// 通知時間
	fun setNotificationTime(context: Context, time: String, no: Int) {
		// Preferenceに各項目をセットする
		when (no) {
			1 -> {
				getSharedPreferences(context).edit().putString(NOTIFICATION_TIME, time).commit()
			}
			2 -> {
				getSharedPreferences(context).edit().putString(NOTIFICATION_TIME2, time).commit()
			}
			3 -> {
				getSharedPreferences(context).edit().putString(NOTIFICATION_TIME3, time).commit()
			}
		}
	}
	fun getNotificationTime(context: Context, no: Int): String {
		// Preferenceから情報を取得する
		return when (no) {
			1 -> {
				getSharedPreferences(context).getString(NOTIFICATION_TIME, "")
			}
			2 -> {
				getSharedPreferences(context).getString(NOTIFICATION_TIME2, "")
			}
			3 -> {
				getSharedPreferences(context).getString(NOTIFICATION_TIME3, "")
			}
			else -> {
				getSharedPreferences(context).getString(NOTIFICATION_TIME, "")
			}
		}
	}

	// IS_MEMBER
	fun setMember(context: Context, isMember: Boolean) {
		// Stored as one of two Const strings; isMember compares for equality, so an unset or
		// unknown value reads as not a member.
		val memberStr = if (isMember) Const.MEMBER else Const.NOT_MEMBER
		// Preferenceに各項目をセットする
		getSharedPreferences(context).edit().putString(IS_MEMBER, memberStr).commit()
	}

	/**
	 *  会員ステータス
	 *  @return true： 会員　　false: 非会員
	 */
	fun isMember(context: Context): Boolean =
		getSharedPreferences(context).getString(IS_MEMBER, "") == Const.MEMBER

	// NOTICE_COUNT
	fun setNoticeCount(context: Context, noticeCount: Int) {
		// Preferenceに各項目をセットする
		getSharedPreferences(context).edit().putInt(NOTICE_COUNT, noticeCount).commit()
	}
	fun getNoticeCount(context: Context): Int {
		// Preferenceから情報を取得する
		return getSharedPreferences(context).getInt(NOTICE_COUNT, 0)
	}

	// PLAYED_ID_LIST
	fun getPlayedCreativesID(context: Context): ArrayList<String> {
		// The list is stored as JSON of a CastStringList wrapper; a blank or missing value gives a
		// new empty list.
		val data = getSharedPreferences(context).getString(PLAYED_ID_LIST, "")
		return if(data.isBlank()) {
			ArrayList<String>()
		} else {
			val listClass = Gson().fromJson(data, CastStringList::class.java)
			listClass.getPlayedCreativeList()
		}
	}
	fun setPlayedCreativesID(context: Context, id: String?) {
		// Preferenceに各項目をセットする
		if (id.isNullOrBlank()) return
		// 再生済みID取得
		val listData = getPlayedCreativesID(context)
		// IDが存在していなければ更新
		var duplicate = false
		// Linear scan keeps ids unique and in insertion order; the list is rewritten even when the
		// id was already present.
		for (playedID in listData) {
			if (playedID == id) {
				duplicate = true
				break
			}
		}
		if (!duplicate) {
			listData.add(id)
		}

		// リストの形でCacheに保存できないのでCastStringListを介して保存
		val listClass = CastStringList()
		listClass.setPlayedCreativeList(listData)
		// The whole list is serialized again on each call, replacing the previous JSON.
		getSharedPreferences(context).edit().putString(PLAYED_ID_LIST, Gson().toJson(listClass)).commit()
	}


	// PREPARE_FLG (初回フラグ)
	fun setPrepareFlg(context: Context) {
		// Flags in this object that are set without an argument only ever become true.
		getSharedPreferences(context).edit().putBoolean(PREPARE_FLG, true).commit()
	}
	fun getPrepareFlg(context: Context): Boolean {
		return getSharedPreferences(context).getBoolean(PREPARE_FLG, false)
	}

	// EVALUATION_FLG (評価したフラグ)
	fun setEvaluationFlg(context: Context) {
		getSharedPreferences(context).edit().putBoolean(EVALUATION_FLG, true).commit()
	}
	fun getEvaluationFlg(context: Context): Boolean {
		return getSharedPreferences(context).getBoolean(EVALUATION_FLG, false)
	}

	// EVALUATION_TIME (評価しないで閉じた時刻）
	fun setEvaluationTime(context: Context) {
		getSharedPreferences(context).edit().putLong(EVALUATION_TIME, Date().time).commit()
	}
	/**
	 * Returns false on the first call and records the time; afterwards true only once more than
	 * three calendar days have passed, e.g. a time stored Monday 10:00 gives true after Thursday
	 * 10:00.
	 */
	fun getEvaluationTime(context: Context): Boolean {
		var result = false
		val setTime = getSharedPreferences(context).getLong(EVALUATION_TIME, 0)
		if (setTime == 0L) {
			// 時刻保存
			setEvaluationTime(context)
		} else {
			val nowCal = Calendar.getInstance()
			nowCal.time = Date()
			val checkCal = Calendar.getInstance()
			checkCal.time = Date(setTime)
			// 3日後
			checkCal.add(Calendar.DATE, 3)
			// Strictly later, so the exact three-day moment still returns false.
			if (checkCal.time < nowCal.time) {
				result = true
			}
		}
		return result
	}

	/* 回答済アンケートをキャッシュで保存 */
	fun setQuestions(context: Context,json: String) {
		getSharedPreferences(context).edit().putString(CACHE_QUESTIONS, json).commit()
	}
	fun getQuestions(context: Context): String {
		return getSharedPreferences(context).getString(CACHE_QUESTIONS, "")
	}
	// アルゴリズム
	private fun setAlgorithm(context: Context) {
		// Build.VERSION_CODES.M is API 23; devices at or above it record AES, older ones RSA.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			getSharedPreferences(context).edit().putString(ALGORITHM, KeyUtil.ALGORITHM_AES).commit()
		}else{
			getSharedPreferences(context).edit().putString(ALGORITHM, KeyUtil.ALGORITHM_RSA).commit()
		}

	}
	fun getAlgorithm(context: Context): String {
		val algorithm = getSharedPreferences(context).getString(ALGORITHM, "")
		// The algorithm is recorded only once, so it stays fixed on later reads even if the
		// device's API level changes.
		if (algorithm.isEmpty()) {
			setAlgorithm(context)
		}
		// Read again so the value just written by setAlgorithm is returned.
		return getSharedPreferences(context).getString(ALGORITHM, "")
	}
	// Realm Key
	fun setRealmKey(context: Context) {
		// 64 random bytes form the database key.
		val key = ByteArray(64)
		val secureRandom = SecureRandom()
		secureRandom.nextBytes(key)
		var key1: String
		var key2 = ""
		// Gson writes the bytes as a JSON number array, such as "[12,-5,...]"; text longer than
		// 192 characters is split the same way as the token.
		val keyString = Gson().toJson(key)
		key1 = keyString
		if (key1.length > 192) {
			key1 = keyString.substring(0,192)
			key2 = keyString.substring(192,keyString.length)
		}
		key1 = KeyUtil.encrypt(key1, context)
		key2 = if (key2.isNotEmpty()) KeyUtil.encrypt(key2, context) else ""
		getSharedPreferences(context).edit().putString(REALM_KEY1,key1).commit()
		getSharedPreferences(context).edit().putString(REALM_KEY2,key2).commit()
	}
	fun getRealmKey(context: Context): ByteArray? {
		val encryptKey1 = getSharedPreferences(context).getString(REALM_KEY1, "")
		val encryptKey2 = getSharedPreferences(context).getString(REALM_KEY2, "")
		// No key stored: a new one is generated and committed, and the second call reads those
		// committed values.
		if (encryptKey1.isEmpty() && encryptKey2.isEmpty()) {
			setRealmKey(context)
			return getRealmKey(context)
		} else {
			val key1 = if (encryptKey1.isNotEmpty())
				KeyUtil.decrypt(encryptKey1, context) else ""
			val key2 = if (encryptKey2.isNotEmpty())
				KeyUtil.decrypt(encryptKey2, context) else ""
			// The rejoined JSON text is parsed back into the byte array produced by setRealmKey.
			return Gson().fromJson(key1 + key2,ByteArray::class.java)
		}
	}
	/**
	 * Blanking both parts makes the next getRealmKey generate a fresh random key.
	 */
	fun resetRealmKey(context: Context) {
		getSharedPreferences(context).edit().putString(REALM_KEY1, "").commit()
		getSharedPreferences(context).edit().putString(REALM_KEY2, "").commit()
	}

	// REALM暗号化有無
	fun setRealmEncryptFlg(context: Context,flg: Boolean = true) {
		getSharedPreferences(context).edit().putBoolean(REALM_ENCRYPT_FLG, flg).commit()
	}
	fun getRealmEncryptFlg(context: Context): Boolean {
		return getSharedPreferences(context).getBoolean(REALM_ENCRYPT_FLG, false)
	}

	/* 新しいバージョンリリースしたかどうか保存 */
	fun setNewReleaseFlg(context: Context) {
		getSharedPreferences(context).edit().putBoolean(NEW_RELEASE_FLG, true).commit()
	}
	/* 新しいバージョンリリースしたかどうか取得 */
	fun getNewReleaseFlg(context: Context): Boolean {
		return getSharedPreferences(context).getBoolean(NEW_RELEASE_FLG, false)
	}

	// SYNC_API_TIME 初期化 (一定時間経過していれば同期)
	fun clearSyncAPITime(context: Context) {
		// Storing 0 makes the next getSyncAPITime return true and record the current time.
		getSharedPreferences(context).edit().putLong(SYNC_API_DATE, 0).commit()
	}
	// SYNC_API_TIME保存
	fun setSyncAPITime(context: Context) {
		// Uses apply, which writes to disk asynchronously, unlike the commit calls elsewhere;
		// reads in this process still see the new value at once.
		getSharedPreferences(context).edit().putLong(SYNC_API_DATE, Date().time).apply()
	}
	// 一定時間経過の比較 (一定時間経過していれば同期)
	fun getSyncAPITime(context: Context): Boolean {
		// True on the first call, which also records the time, so a call made within the next day
		// returns false; afterwards true once more than one calendar day has passed.
		var result = true
		val setTime = getSharedPreferences(context).getLong(SYNC_API_DATE, 0)
		if (setTime == 0L) {
			// 時刻保存
			setSyncAPITime(context)
		} else {
			val nowCal = Calendar.getInstance()
			nowCal.time = Date()
			val checkCal = Calendar.getInstance()
			checkCal.time = Date(setTime)
			// 24時間後
			checkCal.add(Calendar.DATE, 1)
			result = checkCal.time < nowCal.time
		}
		return result
	}

	/* Camera Permission Requested */
	fun setCameraPermissionRequestedFlag(context: Context) {
		getSharedPreferences(context).edit().putBoolean(CAMERA_PERMISSION_REQUESTED, true).commit()
	}
	fun getCameraPermissionRequestedFlag(context: Context): Boolean {
		return getSharedPreferences(context).getBoolean(CAMERA_PERMISSION_REQUESTED, false)
	}


	/* テストフラグ保存 */
	fun setTestFlg(context: Context, flg: Boolean) {
		// The key is a literal here rather than one of the constants below, so both methods must
		// use the same string.
		getSharedPreferences(context).edit().putBoolean("test_flg", flg).commit()
	}
	/* テストフラグ取得 */
	fun getTestFlg(context: Context): Boolean {
		return getSharedPreferences(context).getBoolean("test_flg", false)
	}

	/**
	 * These strings are the stored key names; renaming one makes its previously saved value
	 * unreachable.
	 */
	private val PREF_LASTSYNC = "PREF_LASTSYNC"

	// TOKEN
	private val COM_TOKEN = "COM_TOKEN"

	/**
	 * The two encrypted token parts written by setEncryptToken and joined by getToken.
	 */
	private val COM_TOKEN_ENC1 = "COM_TOKEN_ENC1"
	private val COM_TOKEN_ENC2 = "COM_TOKEN_ENC2"

	// ME_ID
	private val ME_ID = "ME_ID"
	/**
	 * Encrypted user id; the plain ME_ID key is only read to migrate and is then blanked.
	 */
	private val ME_ID_ENC = "ME_ID_ENC"
	// 生年月
	private val ME_BIRTH = "ME_BIRTH"
	// 性別
	private val ME_GENDER = "ME_GENDER"

	// 通知設定
	private val NOTIFICATION_PERMISSION = "NOTIFICATION_PERMISSION"
	// 通知設定2
	private val NOTIFICATION_PERMISSION2 = "NOTIFICATION_PERMISSION2"
	// 通知設定3
	private val NOTIFICATION_PERMISSION3 = "NOTIFICATION_PERMISSION3"
	// 通知時間
	private val NOTIFICATION_TIME = "NOTIFICATION_TIME"
	// 通知時間2
	private val NOTIFICATION_TIME2 = "NOTIFICATION_TIME2"
	// 通知時間3
	private val NOTIFICATION_TIME3 = "NOTIFICATION_TIME3"

	// IS_MEMBER
	private val IS_MEMBER = "IS_MEMBER"

	// NOTICE_COUNT
	private val NOTICE_COUNT = "NOTICE_COUNT"

	// PLAYED_ID_LIST
	private val PLAYED_ID_LIST = "PLAYED_ID_LIST"

	// 初回フラグ
	private val PREPARE_FLG = "PREPARE_FLG"

	// 評価したフラグ
	private val EVALUATION_FLG = "EVALUATION_FLG"

	// 評価キャンセル時間
	private val EVALUATION_TIME = "EVALUATION_TIME"

	// CACHE_QUESTIONS
	private val CACHE_QUESTIONS = "CACHE_QUESTIONS"

	// アルゴリズム
	private val ALGORITHM = "ALGORITHM"

	// Realm Key
	private val REALM_KEY1 = "REALM_KEY1"
	/**
	 * Second part of the serialized key; it stays empty when the text fits within 192 characters.
	 */
	private val REALM_KEY2 = "REALM_KEY2"

	// Realm暗号化有無
	private val REALM_ENCRYPT_FLG = "REALM_ENCRYPT_FLG"

	// 新しいバージョンリリースしたかどうか (リリース後最初の起動か)
	private val NEW_RELEASE_FLG = "NEW_RELEASE_FLG"

	// 一定時間経過していれば同期
	private val SYNC_API_DATE = "SYNC_API_DATE"

	/* Camera Permission Requested */
	private val CAMERA_PERMISSION_REQUESTED = "CAMERA_PERMISSION_REQUESTED"

}
