/*
 * onCreate reads the extras, decodes the image and puts a CropView into p_crop_container; a
 * missing or undecodable image shows a toast and finishes. CropView keeps its frame in view
 * coordinates, and save() maps it back to bitmap pixels through getCroppedBitmap, writes it under
 * a name not yet taken, and sets the result before close(). Cancel closes without calling
 * setResult, so the caller gets RESULT_CANCELED.
 */
package com.peldalor.memo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.exifinterface.media.ExifInterface;

import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Crops an image of the photo folder. Extras: "imageName" (a file name in DIRECTORY_PHOTO),
 * "mode" (1 a memo photo, with its block "index"; 2 a new drawing, with "isWB" true when it is
 * an opaque white board). Done saves the crop as a new file there and returns its name as
 * "saveName" with "mode" and "index".
 */
public class CropActivity extends BaseActivity {

    private int mode, index;
    private boolean isWB;
    private String imageName;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_crop_activity);

        Intent intent = getIntent();
        // Missing extras default to mode 1 and index -1.
        mode = intent.getIntExtra("mode", 1);
        index = intent.getIntExtra("index", -1);
        isWB = intent.getBooleanExtra("isWB", false);
        imageName = intent.getStringExtra("imageName");

        // A missing name is handled like an image that cannot be decoded.
        Bitmap bitmap = imageName == null ? null : decode(PathUtils.DIRECTORY_PHOTO + imageName);
        if (bitmap == null) {
            Utils.showToast(this, getString(R.string.file_08));
            finish();
            return;
        }
        cropView = new CropView(this, bitmap);
        ((FrameLayout) findViewById(R.id.p_crop_container)).addView(cropView);

        findViewById(R.id.p_crop_cancel).setOnClickListener(v -> close());
        findViewById(R.id.p_crop_done).setOnClickListener(v -> save());
    }

    /**
     * Decodes at most about 2048 px on the long side, turned upright by the EXIF orientation that
     * the photo copies keep.
     */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first decode reads only the size and allocates no pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 2048) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        int rotation = 0;
        try {
            // An EXIF read error leaves rotation at 0, and the image stays as decoded.
            rotation = new ExifInterface(path).getRotationDegrees();
        } catch (IOException ignored) {
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // With filtering on, the rotated copy is smoothed.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * A drawing that is not a white board keeps its transparency as PNG; a white board is saved
     * as JPEG. A memo photo keeps its own kind (PNG or JPEG).
     */
    private void save() {
        // Outside mode 2 the kind comes from the file extension, compared case-insensitively.
        boolean png = mode == 2 ? !isWB : imageName.toLowerCase(Locale.US).endsWith(".png");
        String ext = png ? ".png" : ".jpg";
        String saveName = Utils.getTime() + ext;
        // If the name is taken, "_1", "_2" and so on are appended until no file has that name,
        // with the time taken again on each try.
        for (int n = 1; new File(PathUtils.DIRECTORY_PHOTO + saveName).exists(); n++) {
            saveName = Utils.getTime() + "_" + n + ext;
        }

        Bitmap cropped = cropView.getCroppedBitmap();
        try (OutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + saveName)) {
            // Quality 90 applies to JPEG, while PNG is lossless and ignores it.
            cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On a write error the activity stays open and sets no result.
            Utils.showToast(this, getString(R.string.file_08));
            return;
        }

        Intent data = new Intent();
        data.putExtra("saveName", saveName);
        data.putExtra("mode", mode);
        data.putExtra("index", index);
        setResult(RESULT_OK, data);
        close();
    }

    private void close() {
        finish();
        // Replaces the default exit animation with a fade.
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    /**
     * The image fitted in the view with a crop frame over it. Dragging inside the frame moves it;
     * dragging a corner resizes it.
     */
    static class CropView extends View {
        private final Bitmap bitmap;
        private final RectF imageRect = new RectF();
        private final RectF crop = new RectF();
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        /**
         * -1 means no corner is held; 0 to 3 follow the order of corners().
         */
        private int corner = -1;
        private boolean moving;
        /**
         * The previous touch point, which gives the drag delta when moving the frame.
         */
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            density = context.getResources().getDisplayMetrics().density;
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the bitmap inside the view minus a 16 dp margin, keeping its aspect ratio. For
            // a 1080x1920 view at density 3 with a 2000x1000 bitmap, pad is 48, scale is 0.492 and
            // imageRect becomes (48, 714, 1032, 1206).
            float pad = 16 * density;
            float scale = Math.min((w - 2 * pad) / bitmap.getWidth(), (h - 2 * pad) / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
            imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            // Every size change resets the frame to the whole image.
            crop.set(imageRect);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
            // Dims the four bands around the frame, with the top and bottom bands spanning the
            // full image width and the side bands only the frame's height.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, crop.top, dimPaint);
            canvas.drawRect(imageRect.left, crop.bottom, imageRect.right, imageRect.bottom, dimPaint);
            canvas.drawRect(imageRect.left, crop.top, crop.left, crop.bottom, dimPaint);
            canvas.drawRect(crop.right, crop.top, imageRect.right, crop.bottom, dimPaint);
            canvas.drawRect(crop, framePaint);
            float r = 6 * density;
            for (float[] p : corners()) canvas.drawCircle(p[0], p[1], r, framePaint);
        }

        // Top left, top right, bottom left, bottom right.
        private float[][] corners() {
            return new float[][]{{crop.left, crop.top}, {crop.right, crop.top}, {crop.left, crop.bottom}, {crop.right, crop.bottom}};
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch within 24 dp of a handle grabs it. If two handles are that close,
                    // the later index wins.
                    corner = -1;
                    float[][] corners = corners();
                    for (int i = 0; i < 4; i++) {
                        if (Math.hypot(x - corners[i][0], y - corners[i][1]) < 24 * density) corner = i;
                    }
                    // The frame moves only when no corner was grabbed and the touch starts inside
                    // it.
                    moving = corner == -1 && crop.contains(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each dragged edge is held between the image edge and the opposite edge,
                    // keeping the frame at least 48 dp wide and tall. At density 2 a left edge can
                    // come no nearer than 96 px to the right edge.
                    float min = 48 * density;
                    if (corner == 0 || corner == 2) crop.left = Math.max(imageRect.left, Math.min(x, crop.right - min));
                    if (corner == 1 || corner == 3) crop.right = Math.min(imageRect.right, Math.max(x, crop.left + min));
                    if (corner == 0 || corner == 1) crop.top = Math.max(imageRect.top, Math.min(y, crop.bottom - min));
                    if (corner == 2 || corner == 3) crop.bottom = Math.min(imageRect.bottom, Math.max(y, crop.top + min));
                    if (moving) {
                        // The delta is clamped so that the frame stays inside the image. If the
                        // frame is 10 px from the left edge and the drag is -30, it moves only
                        // -10.
                        float dx = Math.max(imageRect.left - crop.left, Math.min(x - lastX, imageRect.right - crop.right));
                        float dy = Math.max(imageRect.top - crop.top, Math.min(y - lastY, imageRect.bottom - crop.bottom));
                        crop.offset(dx, dy);
                    }
                    invalidate();
                    break;
            }
            // Updated on every event, including the touch-down, so the first move's delta is
            // measured from where the touch began.
            lastX = x;
            lastY = y;
            // Returning true keeps the view receiving the rest of the gesture.
            return true;
        }

        /** The part of the bitmap under the frame, in the bitmap's own pixels. */
        Bitmap getCroppedBitmap() {
            // One factor serves both axes, because the fit in onSizeChanged scales width and
            // height alike.
            float scale = bitmap.getWidth() / imageRect.width();
            Rect r = new Rect(
                    Math.round((crop.left - imageRect.left) * scale),
                    Math.round((crop.top - imageRect.top) * scale),
                    Math.round((crop.right - imageRect.left) * scale),
                    Math.round((crop.bottom - imageRect.top) * scale));
            // Clips any rounding overshoot past the bitmap edge, and each size is kept at least 1
            // px.
            r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
        }
    }
}
