package com.elvanex.video;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Runs the camera and draws each preview frame through EGL to the preview surface and, while
 * buffering, to the input surface of a BufferedEncoder.
 * <p>
 * To be used from the UI thread, whose looper delivers the camera frames.
 */
public class VideoRecorder {
    private static final String TAG = "VideoRecorder";

    public interface EventListener {
        /**
         * Called on the UI thread once buffering holds the requested time.
         */
        void readyForRecord();
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 tex_matrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 tex_coord;\n" +
            "varying vec2 frag_tex_coord;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    frag_tex_coord = (tex_matrix * tex_coord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 frag_tex_coord;\n" +
            "uniform samplerExternalOES camera_texture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(camera_texture, frag_tex_coord);\n" +
            "}\n";
    /* full-viewport triangle strip: x, y, s, t per vertex */
    private static final float[] QUAD = {
            -1, -1, 0, 0,
            1, -1, 1, 0,
            -1, 1, 0, 1,
            1, 1, 1, 1 };

    private AspectFrameLayout aspect_frame_layout;
    private EventListener event_listener;
    private final Handler ui_handler = new Handler(Looper.getMainLooper());

    private Camera camera;
    private int video_width;
    private int video_height;
    private int frame_rate;
    private boolean focus_area_supported;
    private boolean metering_area_supported;

    private EGLDisplay egl_display;
    private EGLConfig egl_config;
    private EGLContext egl_context;
    private EGLSurface preview_egl_surface;
    private EGLSurface encoder_egl_surface;
    private int preview_width;
    private int preview_height;
    private SurfaceTexture surface_texture;
    private FloatBuffer quad;
    private int tex_matrix_location;
    private final float[] tex_matrix = new float[16];

    BufferedEncoder buffered_encoder;
    private int buffering_ms;
    private volatile boolean codec_ready;
    private volatile boolean ready_for_record;
    private volatile long start_pts_in_us = -1;
    private volatile long total_time_buffered_in_us = -1;

    private final Runnable notify_ready = new Runnable() {
        @Override
        public void run() {
            // Buffering may have stopped since this was posted.
            if (ready_for_record && event_listener != null) event_listener.readyForRecord();
        }
    };

    final BufferedEncoder.Callback encoder_callback = new BufferedEncoder.Callback() {
        @Override
        public void mediaCodecReady(int status) {
            codec_ready = true;
        }

        @Override
        public void recordStarted(long start_offset_us, long buffered_span_us) {
            start_pts_in_us = start_offset_us;
            total_time_buffered_in_us = buffered_span_us;
        }

        @Override
        public void bufferStatus(long total_time_us) {
            if (codec_ready && !ready_for_record && total_time_us >= buffering_ms * 1000L) {
                ready_for_record = true;
                ui_handler.post(notify_ready);
            }
        }
    };

    private final SurfaceTexture.OnFrameAvailableListener frame_listener =
            new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            // A frame may still be delivered after stopPreview.
            if (egl_display == null) return;
            EGL14.eglMakeCurrent(egl_display, preview_egl_surface, preview_egl_surface, egl_context);
            surface_texture.updateTexImage();
            surface_texture.getTransformMatrix(tex_matrix);
            drawFrame(preview_width, preview_height);
            EGL14.eglSwapBuffers(egl_display, preview_egl_surface);

            if (buffered_encoder != null) {
                if (encoder_egl_surface == null)
                    encoder_egl_surface = EGL14.eglCreateWindowSurface(egl_display, egl_config,
                            buffered_encoder.getInputSurface(), new int[] { EGL14.EGL_NONE }, 0);
                EGL14.eglMakeCurrent(egl_display, encoder_egl_surface, encoder_egl_surface, egl_context);
                drawFrame(video_width, video_height);
                buffered_encoder.frameAvailableSoon();
                EGLExt.eglPresentationTimeANDROID(egl_display, encoder_egl_surface,
                        surface_texture.getTimestamp());
                EGL14.eglSwapBuffers(egl_display, encoder_egl_surface);
            }
        }
    };

    public VideoRecorder(AspectFrameLayout aspect_frame_layout) {
        this.aspect_frame_layout = aspect_frame_layout;
    }

    public void registerEventListener(EventListener listener) {
        event_listener = listener;
    }

    /**
     * Opens the camera with the given preview size and, when supported, a frame rate range
     * ending at fps (the steadiest such range), and gives the layout the size's aspect ratio.
     */
    public void startCamera(int camera_id, int width, int height, int fps) {
        camera = Camera.open(camera_id);
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(width, height);
        int[] fps_range = null;
        for (int[] range : p.getSupportedPreviewFpsRange()) {
            if (range[1] == fps * 1000 && (fps_range == null || range[0] > fps_range[0]))
                fps_range = range;
        }
        if (fps_range != null) p.setPreviewFpsRange(fps_range[0], fps_range[1]);
        camera.setParameters(p);

        video_width = width;
        video_height = height;
        frame_rate = fps;
        focus_area_supported = p.getMaxNumFocusAreas() > 0;
        metering_area_supported = p.getMaxNumMeteringAreas() > 0;
        aspect_frame_layout.setAspectRatio((double) width / height);
    }

    public boolean isCameraStarted() {
        return camera != null;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isFocusAreaSupported() {
        return focus_area_supported;
    }

    public boolean isMeteringAreaSupported() {
        return metering_area_supported;
    }

    /**
     * Starts the camera preview into surface, which is width x height; startCamera must have run.
     */
    public void startPreview(Surface surface, int width, int height) {
        preview_width = width;
        preview_height = height;

        egl_display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(egl_display, version, 0, version, 1);
        int[] config_attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // needed for a surface that MediaCodec takes frames from
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(egl_display, config_attributes, 0, configs, 0, 1, new int[1], 0);
        egl_config = configs[0];
        egl_context = EGL14.eglCreateContext(egl_display, egl_config, EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        preview_egl_surface = EGL14.eglCreateWindowSurface(egl_display, egl_config, surface,
                new int[] { EGL14.EGL_NONE }, 0);
        EGL14.eglMakeCurrent(egl_display, preview_egl_surface, preview_egl_surface, egl_context);

        // Program, texture and vertex arrays are context state, shared by both surfaces.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        tex_matrix_location = GLES20.glGetUniformLocation(program, "tex_matrix");
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        quad.put(QUAD).position(0);
        int position_location = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(position_location, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position_location);
        quad.position(2);
        int tex_coord_location = GLES20.glGetAttribLocation(program, "tex_coord");
        GLES20.glVertexAttribPointer(tex_coord_location, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(tex_coord_location);

        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        // Frames are delivered to this (UI) thread's looper.
        surface_texture = new SurfaceTexture(texture[0]);
        surface_texture.setOnFrameAvailableListener(frame_listener);
        try {
            camera.setPreviewTexture(surface_texture);
        } catch (IOException e) {
            Log.w(TAG, "Failed to set the preview texture", e);
            return;
        }
        camera.startPreview();
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void drawFrame(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUniformMatrix4fv(tex_matrix_location, 1, false, tex_matrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void setPreviewSize(int width, int height) {
        preview_width = width;
        preview_height = height;
    }

    /**
     * Stops the camera preview and releases EGL; the camera stays open.
     */
    public void stopPreview() {
        if (camera != null) camera.stopPreview();
        if (egl_display == null) return;
        surface_texture.release();
        surface_texture = null;
        EGL14.eglMakeCurrent(egl_display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        if (encoder_egl_surface != null) EGL14.eglDestroySurface(egl_display, encoder_egl_surface);
        encoder_egl_surface = null;
        EGL14.eglDestroySurface(egl_display, preview_egl_surface);
        preview_egl_surface = null;
        EGL14.eglDestroyContext(egl_display, egl_context);
        egl_context = null;
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(egl_display);
        egl_display = null;
    }

    /**
     * Starts encoding into a circular buffer that holds at least ms (and at least 2 s); the
     * listener is told once the codec is ready and ms are buffered.
     */
    public void startBuffering(int ms) {
        buffering_ms = ms;
        start_pts_in_us = -1;
        total_time_buffered_in_us = -1;
        int span_sec = Math.max(2, (ms + 999) / 1000);
        // One bit for every 8 pixels of each frame, e.g. 7.8 Mbit/s for 1920x1080 at 30 fps.
        int bit_rate = video_width * video_height * frame_rate / 8;
        try {
            buffered_encoder = new BufferedEncoder(video_width, video_height, bit_rate, frame_rate,
                    span_sec, encoder_callback);
        } catch (IOException e) {
            Log.w(TAG, "Failed to create the encoder", e);
        }
    }

    public boolean isReadyForRecord() {
        return ready_for_record;
    }

    /**
     * Records the buffered and then the live video into output_file. The PTS and buffered time
     * getters are known once the encoder thread has started the record, and stay -1 when
     * output_file cannot be written.
     */
    public void startRecord(File output_file) {
        buffered_encoder.startRecordVideo(output_file);
    }

    /**
     * PTS offset from the oldest buffered frame to the key frame the record starts with, -1 while
     * unknown.
     */
    public long getStartPTSTimeInUs() {
        return start_pts_in_us;
    }

    /**
     * Time span buffered when the record started, -1 while unknown.
     */
    public long getTotalTimeBufferedInUs() {
        return total_time_buffered_in_us;
    }

    /**
     * Finishes any record and shuts the encoder down; the PTS and buffered time getters keep their
     * values.
     */
    public void stopBuffering() {
        if (buffered_encoder == null) return;
        if (encoder_egl_surface != null) {
            EGL14.eglMakeCurrent(egl_display, preview_egl_surface, preview_egl_surface, egl_context);
            EGL14.eglDestroySurface(egl_display, encoder_egl_surface);
            encoder_egl_surface = null;
        }
        buffered_encoder.shutdown();
        buffered_encoder = null;
        ready_for_record = false;
        codec_ready = false;
    }

    public void stop() {
        stopBuffering();
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
