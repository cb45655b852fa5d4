// Stands in for the device camera: a fingertip held over the back camera and its torch.
// A Robolectric shadow of the legacy android.hardware.Camera (register it with
// @Config(shadows = HostCamera.class)) that feeds 640x480 NV21 preview frames through
// ShadowCamera's preview callback, one every 33 ms of the main looper's clock, while the camera
// previews and a callback buffer is queued. Finger on: mid-high luma whose level dips with each
// heartbeat at about the given rate, and a high red chroma (V/Cr). Finger off: dark, grey frames.
package stub.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static final int WIDTH = 640, HEIGHT = 480, FRAME_MS = 33;

    /** Pulse rate of the fingertip, beats per minute. */
    public static volatile int bpm = 72;
    /** False: the finger is off the camera. */
    public static volatile boolean fingerOn = true;

    private static Camera camera;
    private static Looper cameraLooper;
    private static Handler clock;
    private int buffersUsed;

    /** A back camera with a torch; frames start once the app opens and previews it. */
    public static void start(int beatsPerMinute) {
        bpm = beatsPerMinute;
        fingerOn = true;
        camera = null;
        cameraLooper = null;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        clock = new Handler(Looper.getMainLooper());
        clock.post(HostCamera::frame);
    }

    public static void stop() {
        clock.removeCallbacksAndMessages(null);
    }

    @Implementation
    protected static Camera open() {
        Camera opened = ShadowCamera.open();
        Camera.Parameters parameters = opened.getParameters();
        parameters.set("focal-length", "4.0");
        ShadowParameters shadowParameters = Shadow.extract(parameters);
        shadowParameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // The camera's work (preview start and stop, release) runs on the thread that opened it.
        cameraLooper = Looper.myLooper();
        camera = opened;
        return opened;
    }

    private static void frame() {
        clock.postDelayed(HostCamera::frame, FRAME_MS);
        if (cameraLooper != null && cameraLooper != Looper.getMainLooper()) {
            Shadows.shadowOf(cameraLooper).idle();
        }
        if (camera == null) {
            return;
        }
        HostCamera shadow = Shadow.extract(camera);
        List<byte[]> buffers = shadow.getAddedCallbackBuffers();
        // A frame needs a running preview and a queued buffer (each buffer carries one frame).
        if (!shadow.isPreviewing() || shadow.isReleased() || buffers.size() <= shadow.buffersUsed) {
            return;
        }
        byte[] frame = buffers.get(shadow.buffersUsed++);
        fill(frame, SystemClock.uptimeMillis());
        shadow.invokePreviewCallback(frame);
    }

    /** One NV21 frame at time t (ms): the Y plane, then interleaved V and U at half resolution. */
    static void fill(byte[] frame, long t) {
        int pixels = WIDTH * HEIGHT;
        if (!fingerOn) {
            Arrays.fill(frame, 0, pixels, (byte) 16);
            Arrays.fill(frame, pixels, frame.length, (byte) 128);
            return;
        }
        // Blood arriving with each beat absorbs light: a quick dip in luma, a slower recovery. The
        // rate swings 3 % with a 4 s breath, as a resting heart's does.
        double breath = 2 * Math.PI / 4000;
        double beats = bpm / 60000.0 * (t + 0.03 / breath * (1 - Math.cos(breath * t)));
        double phase = 2 * Math.PI * (beats % 1.0);
        double luma = 150 - 3 * (Math.sin(phase) + 0.25 * Math.sin(2 * phase));
        int base = (int) Math.floor(luma);
        int fraction = (int) ((luma - base) * 256);
        // Dithering spreads the fraction over the pixels so the mean keeps it.
        for (int i = 0; i < pixels; i++) {
            frame[i] = (byte) (base + (((i * 157) & 255) < fraction ? 1 : 0));
        }
        for (int i = pixels; i < frame.length; i += 2) {
            frame[i] = (byte) 200;
            frame[i + 1] = (byte) 110;
        }
    }
}
