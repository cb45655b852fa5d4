/*
 * A RelativeLayout that plays a video ad on a TextureView sized as a 16:9 strip across the screen
 * width, with close and volume buttons laid over it and a clickable banner image beneath. Callers
 * call setAd, then init, because init reads the banner. The MediaPlayer is only created once the
 * TextureView reports its surface, so play and stop depend on that callback having run. Playback
 * starts muted, and stop releases the player and swaps the video for the banner.
 */
package com.dratefen.stressscan.application.measure

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.dratefen.stressscan.R

import util.log.DebugLog

import java.io.IOException

class VideoAdPlayerView : RelativeLayout, TextureView.SurfaceTextureListener {

    private lateinit var context:Context
    private lateinit var videoUrl: Uri
    private lateinit var banner: Drawable
    private lateinit var link: Uri

    private lateinit var listener: VideoAdListener
    /**
     * Reset to false whenever a player is created, matching the zero volume set there.
     */
    private var soundOn: Boolean = false
    private var position: Int = 0
    private lateinit var closeImage: ImageView
    private lateinit var volumeImage: ImageView
    private lateinit var textureView: TextureView
    private lateinit var bannerImage: ImageView
    /**
     * Assigned only in onSurfaceTextureAvailable; play or stop before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mMediaPlayer: MediaPlayer

    /**
     * Set true by play and false by stop; nothing else here changes it.
     */
    var nowPlaying: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Returns this for chaining. It must run before init, which reads the lateinit banner.
     */
    fun setAd(videoUrl: Uri, banner: Drawable, link: Uri): VideoAdPlayerView {
        this.videoUrl = videoUrl
        this.banner = banner
        this.link = link
        return this
    }

    fun setListener(listener: VideoAdListener): VideoAdPlayerView {
        this.listener = listener
        return this
    }

    /**
     * Needs the player created by the surface callback, and it reveals the overlay buttons that
     * init left invisible.
     */
    fun play() {
        DebugLog.debug("playAd video")
        nowPlaying = true
        mMediaPlayer.start()
        closeImage.visibility = VISIBLE
        volumeImage.visibility = VISIBLE
    }

    fun init(context: Context) {
        this.context = context

        val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width: Int = size.x
        // 16:9 area across the full screen width
        val height: Int = (width / 16) * 9

        // The LinearLayout params type means this view is meant to sit in a LinearLayout parent.
        this.layoutParams = LinearLayout.LayoutParams(width, height)

        this.bannerImage = ImageView(context)
        this.bannerImage.setImageDrawable(this.banner)
        this.bannerImage.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT)
        this.bannerImage.setOnClickListener(BannerClickListener(this, context))
        // Stays hidden until stop shows it in place of the video.
        this.bannerImage.visibility = GONE
        this.addView(bannerImage)


        // Added after the banner, so the video is drawn over it. The buttons added later are drawn
        // over both.
        this.textureView = TextureView(context)
        // Registering this listener is what later triggers player creation in
        // onSurfaceTextureAvailable.
        this.textureView.surfaceTextureListener = this
        this.textureView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT)
        this.addView(textureView)

        val dm: DisplayMetrics = context.resources.displayMetrics

        closeImage = ImageView(context)
        val closeBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_movie_close)
        this.closeImage.setImageBitmap(closeBitmap)

        val closeImageParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Margins are given in dp and converted to pixels, for example 8 * 2.0 density = 16 px.
        closeImageParams.bottomMargin = (8 * dm.density).toInt()
        closeImageParams.rightMargin = (6 * dm.density).toInt()
        closeImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        closeImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        this.closeImage.layoutParams = closeImageParams
        this.closeImage.setOnClickListener(CloseClickListener(this))
        this.closeImage.visibility = INVISIBLE
        this.addView(closeImage)


        volumeImage = ImageView(context)
        val silentBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_movie_silent)
        val soundBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_movie_sound)
        // Begins with the silent icon to match the muted start of playback.
        this.volumeImage.setImageBitmap(silentBitmap)

        val volumeImageParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        volumeImageParams.bottomMargin = (7 * dm.density).toInt()
        volumeImageParams.rightMargin = (6 * dm.density).toInt()
        volumeImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        volumeImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        this.volumeImage.layoutParams = volumeImageParams
        this.volumeImage.setOnClickListener(VolumeClickListener(this, silentBitmap, soundBitmap))
        this.volumeImage.visibility = INVISIBLE
        this.addView(volumeImage)

    }

    fun stop() {
        nowPlaying = false
        mMediaPlayer.stop()
        mMediaPlayer.release()
        // Once released, the player cannot be restarted. Clearing the listener keeps a new surface
        // from building another player.
        textureView.surfaceTextureListener = null
        bannerImage.visibility = VISIBLE
        textureView.visibility = GONE
        volumeImage.visibility = GONE
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture?, width: Int, height: Int) {
        // Wraps the texture so MediaPlayer can render into it.
        var surface: Surface = Surface(texture)
        try {
            mMediaPlayer = MediaPlayer()
            mMediaPlayer.reset()
            mMediaPlayer.setDataSource(this.context, videoUrl)
            mMediaPlayer.setSurface(surface)
            mMediaPlayer.setOnPreparedListener(PreparedListener(this))
            mMediaPlayer.setOnCompletionListener(CompletionListener(this))
            mMediaPlayer.setOnErrorListener(ErrorListener(this))
            // Preparation finishes later on the PreparedListener callback. Until then the player
            // is not ready to start.
            mMediaPlayer.prepareAsync()
            // Every new player starts muted.
            mMediaPlayer.setVolume(0.0f, 0.0f)
            soundOn = false
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
        } catch (se: SecurityException) {
            se.printStackTrace()
        } catch (ise: IllegalStateException) {
            ise.printStackTrace()
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
    }
}
