package com.dratefen.stressscan.view.widgets

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.dratefen.stressscan.R
import com.dratefen.stressscan.controller.helper.listener.VideoAdPlayerViewListener

import java.io.IOException

import timber.log.Timber

/**
 * view : RelativeLayout

 */

class VideoAdPlayerView : RelativeLayout, TextureView.SurfaceTextureListener {

    //ファイル系
    /** ビデオのURL */
    private lateinit var mVideoUrl : Uri
    /** バナーのDrawable */
    private lateinit var mBanner : Drawable
    /** バナークリック時のURL */
    private lateinit var mLink : Uri
    /** Observer */
    private lateinit var mListener : VideoAdPlayerViewListener
    /** MediaPlayer */
    lateinit var mMediaPlayer : MediaPlayer

    //View系
    /** バナー画像 */
    private lateinit var mBannerImage : ImageView
    /** 動画テクスチャ */
    private lateinit var mTextureView : TextureView
    /** 動画の終了ボタン */
    private lateinit var mCloseImage : ImageView
    /** 消音・再生ボタン */
    private lateinit var mVolumeImage : ImageView

    //インフラ系
    private lateinit var mContext : Context

    //スイッチ系
    /** 動画player の再生中か */
    var nowPlaying = false
    /** 消音・有効フラグ */
    private var soundFlg = false

    constructor(context : Context) : super(context)

    constructor(context : Context, attrs : AttributeSet) : super(context, attrs)

    constructor(context : Context, attrs : AttributeSet, defStyle : Int) : super(context, attrs, defStyle)

    fun setListener(listener : VideoAdPlayerViewListener) : VideoAdPlayerView {
        mListener = listener

        return this
    }

    /**
     * Call this before show(), which reads mBanner, and before the surface appears, which reads
     * mVideoUrl.
     */
    fun loadAd(videoUrl : Uri, banner : Drawable, link : Uri) : VideoAdPlayerView {
        mVideoUrl = videoUrl
        mBanner = banner
        mLink = link

        return this

    }

    /**
     * 画面に配置する
     * */
    fun show(context : Context) {
        // Kept for setDataSource(), which runs later once the surface is available.
        mContext = context

        // Windowマネージャからディスプレイサイズを取得
        val disp = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val point = Point()
        disp.getSize(point)

        // 16:9の比率で高さ調整
        val width = point.x
        // Dividing before multiplying truncates, e.g. width 1080 gives 67 * 9 = 603, not 607.
        val height = width / 16 * 9

        layoutParams = LinearLayout.LayoutParams(width, height)


        // バナー画像作成
        mBannerImage = ImageView(context)
        mBannerImage.setImageDrawable(mBanner) // バナー画像設定
        mBannerImage.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) // 横幅fullサイズ


        //バナーに対するOnClickaListener
        mBannerImage.setOnClickListener {
            // Listenerが許可した場合のみリンクを開く
            if (mListener.onBannerTapped()) {
                context.startActivity(Intent(Intent.ACTION_VIEW, mLink))
            }
        }

        //最初はバナーは隠しておく
        mBannerImage.visibility = View.GONE


        // 周囲のViewGroupに登録
        this@VideoAdPlayerView.addView(mBannerImage)

        // 動画用Viewの作成
        mTextureView = TextureView(context)
        // This listener creates mMediaPlayer when the surface is ready. Until then, any method
        // that touches mMediaPlayer throws for an uninitialized lateinit.
        mTextureView.surfaceTextureListener = this // Listener登録
        mTextureView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) // 横幅fullサイズ


        // 周囲のViewGroupに登録
        this@VideoAdPlayerView.addView(mTextureView)


        // ＜＜＜＜ 閉じるボタンの設定
        val metrics = context.resources.displayMetrics

        // 画像設定
        mCloseImage = ImageView(context)
        val closeBmp = BitmapFactory.decodeResource(context.resources, R.drawable.ic_movie_close)

        mCloseImage.setImageBitmap(closeBmp)


        // レイアウトパラメータ設定
        val closeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        // The margins are in dp: at density 2.0 this gives 16 px.
        closeParams.bottomMargin = (8 * metrics.density).toInt()
        closeParams.rightMargin = (6 * metrics.density).toInt()

        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)

        mCloseImage.layoutParams = closeParams


        //終了時のOnClickListener
        mCloseImage.setOnClickListener {
            // The position is read only while playing. stopAd() clears nowPlaying before releasing
            // the player, so a released player is never queried here.
            if (nowPlaying) {
                mListener.onPlayStopped(mMediaPlayer.currentPosition.toFloat())
            }

            // 動画終了をObserverに通知
            mListener.onPlayEnd()
        }

        // 最初は表示しない
        mCloseImage.visibility = View.INVISIBLE

        // 周囲のViewGroupに登録
        this@VideoAdPlayerView.addView(mCloseImage)


        // Volume画像
        mVolumeImage = ImageView(context)

        // 画像設定
        val silentBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_movie_silent)
        val soundBitmap  = BitmapFactory.decodeResource(context.resources, R.drawable.ic_movie_sound)
        // The silent icon matches the zero volume set when the player is created.
        mVolumeImage.setImageBitmap(silentBitmap)

        // レイアウトパラメータ設定
        val volumeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        volumeParams.bottomMargin = (7 * metrics.density).toInt()
        volumeParams.rightMargin = (6 * metrics.density).toInt()

        volumeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        volumeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)

        mVolumeImage.layoutParams = volumeParams


        //消音のOnClickListener
        mVolumeImage.setOnClickListener {
            // Flips between muted and full volume and keeps the icon in step. The player must
            // exist first.
            if (soundFlg) {
                soundFlg = false
                mMediaPlayer.setVolume(0f, 0f)
                mVolumeImage.setImageBitmap(silentBitmap)
            } else {
                soundFlg = true
                mMediaPlayer.setVolume(1f, 1f)
                mVolumeImage.setImageBitmap(soundBitmap)
            }
        }

        // 最初は表示しない
        mVolumeImage.visibility = View.INVISIBLE

        // 周囲のViewGroupに登録
        this@VideoAdPlayerView.addView(mVolumeImage)
    }

    /**
     * 動画再生をする
     */
    fun playAd() {
        Timber.i("playAd video")

        // Call only after onReadyToPlay; starting an unprepared player fails.
        nowPlaying = true
        mMediaPlayer.start()

        mCloseImage.visibility = View.VISIBLE
        mVolumeImage.visibility = View.VISIBLE
    }

    /**
     * 動画再生をストップする
     */
    fun stopAd() {
        // nowPlaying is cleared before release so the close button skips currentPosition. The
        // released player cannot be reused, and with the listener removed no new player is
        // created. Only a playing player is stopped: stop throws on one that failed, and release
        // frees a player in any state.
        nowPlaying = false
        if (mMediaPlayer.isPlaying) mMediaPlayer.stop()
        mMediaPlayer.release()
        mTextureView.surfaceTextureListener = null

        mBannerImage.visibility = View.VISIBLE
        mTextureView.visibility = View.GONE
        mVolumeImage.visibility = View.GONE
    }



    //region ::SurfaceTextureListener
    override fun onSurfaceTextureAvailable(surfaceTexture : SurfaceTexture?, width : Int, height : Int) {
        val surface = Surface(surfaceTexture)

        try {
            // A fresh player is made each time the surface becomes available.
            mMediaPlayer = MediaPlayer()
            mMediaPlayer.reset()
            mMediaPlayer.setDataSource(mContext, mVideoUrl)
            mMediaPlayer.setSurface(surface)


            //再生準備が完了した時
            mMediaPlayer.setOnPreparedListener {
                Timber.i("再生準備完了")
                mListener.onReadyToPlay()
            }

            //再生終了時
            mMediaPlayer.setOnCompletionListener {
                Timber.i("再生完了")
                //動画終了をObserverに通知
                mListener.onReachEnd(mMediaPlayer.duration.toFloat())
            }

            //エラー時
            mMediaPlayer.setOnErrorListener { mp, what, extra ->
                Timber.i("what = " + what)

                // Every error code clears nowPlaying and reports onError.
                nowPlaying = false
                // エラーをObserverに通知
                mListener.onError(Exception())
                // Returning true keeps MediaPlayer from also calling the completion listener, so a
                // failed player never reports a normal end.
                true
            }

            //再生準備開始
            mMediaPlayer.prepareAsync()

            //一旦音量はゼロに
            mMediaPlayer.setVolume(0f, 0f)
            // Keeps the flag consistent with the muted volume and the silent icon.
            soundFlg = false

        } catch (e : IllegalArgumentException) {
            // onReadyToPlay never arrives for a player that failed here, so the failure is
            // reported as an error.
            e.printStackTrace()
            mListener.onError(e)

        } catch (e : SecurityException) {
            e.printStackTrace()
            mListener.onError(e)

        } catch (e : IllegalStateException) {
            e.printStackTrace()
            mListener.onError(e)

        } catch (e : IOException) {
            e.printStackTrace()
            mListener.onError(e)
        } finally {
            // The player keeps its own reference to the surface once it is set.
            surface.release()
        }

    }

    override fun onSurfaceTextureSizeChanged(surface : SurfaceTexture?, width : Int, height : Int) {}
    override fun onSurfaceTextureDestroyed(surface : SurfaceTexture?) : Boolean {
        // The player goes with its surface (a new surface makes a new player). nowPlaying is
        // cleared first, as in stopAd. Returning true lets the TextureView release the
        // SurfaceTexture.
        if (::mMediaPlayer.isInitialized) {
            nowPlaying = false
            mMediaPlayer.release()
        }
        return true
    }

    override fun onSurfaceTextureUpdated(surface : SurfaceTexture?) {}
    //endregion
}
